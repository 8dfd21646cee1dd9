package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventData;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.replication.service.MigrationHelperService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.dao.SyncRepPairPartnerDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepQuorumDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepOverviewConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStates;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.vmware.vim25.mo.Task;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Main sync replication related service.
 */
@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, ISyncReplicationService {


    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private PoolService poolService;

    @Autowired
    private SyncReplicationHelperService syncReplicationHelperService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private VMWareAccessService vmwareAccessService;

    @Autowired
    private MigrationHelperService migrationHelperService;

    @Autowired
    private SyncRepPairPartnerDao syncRepPairPartnerDao;

    public enum ConnectivityStatus{
        CONNECTED,
        NOT_CONNECTED,
        UNKNOWN
    }

    @Autowired
    private QuorumService quorumService;

    @Autowired
    private SyncRepQuorumDao syncRepQuorumDao;

    @Value("${syncrep.thread.time.interval}")
    public int syncReplicationThreadTimeInterval;


    @Override
    public void takeOverSrgOwnershipForManual(SyncReplicationConfig config, String genId) {
        // Without quorum the takeover is not attempted: the method only logs and returns, with no
        // exception and no state change.
        if(!config.isQuorumEnabled()){
            logger.info("Quorum not configured for srg {}.Cannot proceed with takeover flow.",config.getGuid());
            return;
        }
        String ownerGuid = clusterService.getManagementGuid();
        List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
        // Volumes whose remote sync mode is DISABLE are dropped through the iterator, so the list
        // can be changed while walking it. Every later step, including bring-down on failure, sees
        // only the remaining volumes.
        Iterator<Volume> volumeItr = volumeList.iterator();

        while(volumeItr.hasNext())
        {
            Volume vol = (Volume)volumeItr.next();
            if(syncReplicationHelperService.getRemoteSyncMode(vol).equalsIgnoreCase("DISABLE"))
            {
                volumeItr.remove();
            }
        }

        List<Map<VMWareServer,List<Task>>> taskVolList = new ArrayList<>();
        for (Volume v : volumeList) {
            String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
            String syncState = syncReplicationHelperService.getLunMigrationState(v);
            Map<VMWareServer,List<Task>> vcenterTaskMap = null;
            logger.info("Volume : {}, RemoteSync : {}, syncState :{}",v.getZfsDataSetName(),remoteSyncMode,syncState);
            // A VMware path failover task is started for every remaining volume, whatever its
            // mode. The task maps are collected and completed only after the quorum update and
            // status writes succeed.
            vcenterTaskMap = vmwareAccessService.startSyncRepFailOverLunPathTask(v.getLuName());
            taskVolList.add(vcenterTaskMap);
            logger.info("takeOverSrgOwnership: calling vmwareAccessService.startChangeOverLunPathTask({})", v.getLuName());
            // Only a TARGET volume in the "Takeover Ready" state is moved to out-of-sync here.
            // Other volumes just get the VMware task.
            if(remoteSyncMode.equalsIgnoreCase("TARGET") &&
                    syncState.equalsIgnoreCase("Takeover Ready")) {
                syncReplicationHelperService.callLuOutOfSyncStart(v);
            }
        }
        // The quorum must record the group as OUT_OF_SYNC under this array's management GUID
        // before any forced takeover. If that record cannot be written, the LUs are brought down
        // instead of taken over.
        try {
            logger.info("Updated srg status on quorum to out of sync for config : {}.", config);
            quorumService.updateSyncrepGroupStatus(ownerGuid,
                    SyncReplicationStatus.State.OUT_OF_SYNC.getMessage(),
                    config.getGuid(),genId);
        }catch(Exception e){
            logger.error("Unable to update the srg :{} status in quorum.",config,e);
            logger.error("Hence bring down the srg : {}.",config);
            for (Volume v : volumeList) {
                try {
                    syncReplicationHelperService.callLuSyncBringDown(v);
                }catch(Exception ex){
                    logger.error("Unable to bring the lu : " + v.getLuName() + " down.",ex);
                }finally{
                    SyncReplicationStatus projectStatus = config.getStatus();
                    List<SyncReplicationStatus> lunLevelStatusList = config.getStatusList();
                    for(SyncReplicationStatus status : lunLevelStatusList){
                        status.setCurrentState(SyncReplicationStatus.State.OUT_OF_SYNC);
                    }
                    syncReplicationHelperService.updateAllDatasetLevelStatus(config.getPoolName(),lunLevelStatusList);
                    projectStatus.setCurrentState(SyncReplicationStatus.State.OUT_OF_SYNC);
                    syncReplicationHelperService.updateProjectLevelStatus(config.getPoolName(),projectStatus);
                }
            }
            // After bring-down the caller gets a SyncRepException carrying the quorum failure
            // message, and no event is sent.
            throw new SyncRepException("Unable to take over the srg:" + config +" ownership. Reason : " + e.getMessage());
        }

        // The remote sync mode is read again here rather than reused from the first loop. Only
        // volumes now in TRANSITION are force-taken-over.
        for (Volume v : volumeList) {
            String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
            if(remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
                syncReplicationHelperService.callLuSyncForceTakeOver(v);
            }
        }
        // The group is marked active and every LU and the project are set to OUT_OF_SYNC. The
        // resync worker picks up a group only in this active, out-of-sync state.
        config.setActive(true);
        syncReplicationHelperService.updateActiveStatus(config.getPoolName(),config);
        SyncReplicationStatus projectStatus = config.getStatus();
        List<SyncReplicationStatus> lunLevelStatusList = config.getStatusList();
        for(SyncReplicationStatus status : lunLevelStatusList){
            status.setCurrentState(SyncReplicationStatus.State.OUT_OF_SYNC);
        }
        syncReplicationHelperService.updateAllDatasetLevelStatus(config.getPoolName(),lunLevelStatusList);
        projectStatus.setCurrentState(SyncReplicationStatus.State.OUT_OF_SYNC);
        syncReplicationHelperService.updateProjectLevelStatus(config.getPoolName(),projectStatus);

        logger.info("calling vmwareAccessService.completeChangeOverLunPathTask({}, true)");

        taskVolList.forEach(taskListMap -> {
            // The passed true is the success flag for each VMware task started above.
            vmwareAccessService.completeCustomTaskList(taskListMap,true);
        });

        volumeList.forEach(v -> {
            List<String> failedInitiatorList = new ArrayList<>();
            logger.info("calling migrationHelperService.rescanHbaForVolume(v) for voulme {}",v.getName());
            // HBA rescan failures are only logged and do not stop the remaining volumes or the
            // event.
            failedInitiatorList = migrationHelperService.rescanHbaForVolume(v);
            if (!failedInitiatorList.isEmpty()) {
                logger.error("rescanHBAForVolume() failed for {}",v.getName());
            }
        });
        ZebiException  result = syncReplicationHelperService.windowsRescanHbaVolumes(config, volumeList);
        // The external server storage refresh runs only if the Windows rescan reports
        // COMMAND_SUCCEED. The refresh result is not checked.
        if (result.getZebiErrorCode() == ZebiErrorCode.COMMAND_SUCCEED) {
            result = syncReplicationHelperService.refreshExternalServerStorage(config.getPoolName());
        }

        Map<String, String> eventDescriptionParameters = new HashMap<>();
        String projectName = config.getProjectName();
        String jobId = config.getJobId();
        eventDescriptionParameters.put("<project_name>", projectName);

        sendSyncRepEvent(jobId, config.getPartnerHostName(),
                SyncRepEventTypeIF.SYNC_REP_OUTOFSYNC, SyncReplicationStates.OUT_OF_SYNC,
                "",config, eventDescriptionParameters);
    }

    @Override
    public void moveSrgDown(SyncReplicationConfig config) {
        logger.info("Moving srg to down. srg : {} ",config.getGuid());
        List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
        // A failure on one LU is logged and the loop moves on. The group is still marked inactive
        // and DOWN, and the event is sent even if some LUs stayed up.
        for(Volume v :volumeList) {
            try {
                String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
                String syncState = syncReplicationHelperService.getLunMigrationState(v);
                logger.info("Volume : {}, RemoteSync : {}, syncState :{}",v.getZfsDataSetName(),remoteSyncMode,syncState);
                syncReplicationHelperService.callLuOutOfSyncStart(v);
                syncReplicationHelperService.callLuSyncBringDown(v);
            }catch(Exception e){
                logger.error("Unable to bring the lu : " + v.getLuName() + " down.",e);
            }
        }
        config.setActive(false);
        syncReplicationHelperService.updateActiveStatus(config.getPoolName(),config);
        updateSrgStateToGivenState(config, SyncReplicationStatus.State.DOWN);
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        String projectName = config.getProjectName();
        String jobId = config.getJobId();
        eventDescriptionParameters.put("<project_name>", projectName);
        eventDescriptionParameters.put("<progress_message>", " ");
        sendSyncRepEvent(jobId, config.getPartnerHostName(),
                SyncRepEventTypeIF.SYNC_REP_DOWN,SyncReplicationStates.DOWN,
                "",config, eventDescriptionParameters);
    }

    @Override
    public void bringSrgUp(SyncReplicationConfig syncReplicationConfig) {
        // This only logs. No LU or status is changed.
        logger.error("Moving srg from down status to up");
    }


    public class SyncRepSnapshotWorker implements Runnable{

        /**
         * Captured on the thread that builds the worker. It is installed in run() because the
         * security context is held per thread and would otherwise be empty in the worker thread.
         */
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        @Override
        public void run() {
            logger.info("Starting sync replication snapshot worker thread.");
            SecurityContextHolder.getContext().setAuthentication(auth);
            // Runs until the process ends. An interrupt during sleep is only logged, so it does
            // not stop the loop.
            while(true){
                try{
                    List<Pool> poolList = poolService.getLightPoolList(false);
                    for(Pool pool : poolList){
                        // Errors are caught per pool, so one failing pool does not skip the
                        // others. The outer catch covers a failure to list pools.
                        try {
                            List<SyncReplicationConfig> configList =
                                    syncReplicationHelperService.loadAllSyncrepConfig(pool.getPoolName());
                            for (SyncReplicationConfig config : configList) {
                                for(SyncReplicationStatus status : config.getStatusList()){
                                    if(status.getCurrentState().equals(SyncReplicationStatus.State.INSYNC)){
                                        // A new snapshot is taken only for an active group.
                                        // Pruning below applies to every INSYNC dataset, active or
                                        // not.
                                        if(config.isActive()) {
                                            ZFSVolume zvol = (ZFSVolume) libzfs_2.open(status.getBaseDataSetName());
                                            LibStmf.luSyncTakeSnap(zvol.getLuName(),
                                                    "syncrep-snap-" + System.currentTimeMillis());
                                            zvol.dispose();
                                        }
                                        List<Snapshot> snapshotList =
                                                snapshotService.getSnapshotListForPath(status.getBaseDataSetName());
                                        List<Snapshot> syncRepSnapshotList = new ArrayList<>();
                                        for (Snapshot snap : snapshotList) {
                                            if (snap.getSnapshotName().startsWith("syncrep-snap-")) {
                                                syncRepSnapshotList.add(snap);
                                            }
                                        }
                                        // keep the first sync rep snapshot, delete the rest
                                        if (syncRepSnapshotList.size() > 1) {
                                            // Which snapshot survives depends on the order
                                            // getSnapshotListForPath returns. The one at index 0
                                            // is kept.
                                            syncRepSnapshotList.remove(0);
                                            for (Snapshot snap : syncRepSnapshotList) {
                                                snapshotService.deleteSnapshotByName(snap.getFullPath(), true, false, null);
                                            }
                                        }
                                    }
                                }
                            }
                        }catch(Exception e){
                            logger.error("Unable to run the sync replication snapshot worker thread for {}.",
                                    pool.getPoolName(),e);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Unable to run the sync replication snapshot worker thread.",e);
                }
                try {
                    // The interval is in minutes and is converted to milliseconds in int
                    // arithmetic; for example, 5 gives 5 * 60 * 1000 = 300000 ms. Values above
                    // 35791 overflow int.
                    Thread.sleep(syncReplicationThreadTimeInterval * 60 * 1000);
                } catch (InterruptedException e) {
                    logger.error("Unable to sleep the sync replication snapshot worker thread.",e);
                }
            }
        }
    }

    public class SyncRepResyncWorker implements Runnable{
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        @Override
        public void run() {
            logger.info("Starting sync replication resync worker thread.");
            SecurityContextHolder.getContext().setAuthentication(auth);
            while(true){
                try{
                    List<Pool> poolList = poolService.getLightPoolList(false);
                    for(Pool pool : poolList){
                        try {
                            List<SyncReplicationConfig> configList =
                                    syncReplicationHelperService.loadAllSyncrepConfig(pool.getPoolName());
                            for (SyncReplicationConfig config : configList) {

                                // Resync is only tried for an active group whose project-level
                                // state is OUT_OF_SYNC.
                                if(config.getStatus().getCurrentState().equals(SyncReplicationStatus.State.OUT_OF_SYNC) &&
                                        config.isActive()) {
                                    try {
                                        logger.info("Getting heartbeat status for srg {}", config.getGuid());
                                        // A null heartbeat would throw on unboxing in the if
                                        // below. That exception is caught per group and logged, so
                                        // other groups still run.
                                        Boolean heartbeatStatus =
                                                syncReplicationHelperService.getHeartBeatStatus(config.getPoolName(), config.getGuid());
                                        logger.info("Heartbeat status for srg : {} is {}.",config.getGuid(), heartbeatStatus);
                                        if (heartbeatStatus) {
                                            startSrgResync(config);
                                        }
                                    }catch(Exception e){
                                        logger.error("Unable to resync the srg config {}.",config,e);
                                    }
                                }

                            }
                        }catch(Exception e){
                            logger.error("Unable to run the sync replication resync worker thread for {}.",
                                    pool.getPoolName(),e);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Unable to run the sync replication resync worker thread.",e);
                }
                try {
                    Thread.sleep(syncReplicationThreadTimeInterval * 60 * 1000);
                } catch (InterruptedException e) {
                    logger.error("Unable to sleep the sync replication resync worker thread.",e);
                }
            }
        }
    }

    /**
     * Fills three connectivity fields. The partner-reachability step reads the partner-quorum
     * result, so the order of these blocks matters.
     */
    private void populateConnectivityStatus(SyncRepOverviewConfig overviewConfig)
    {
        try {
            String arrayGuid = clusterService.getManagementGuid();
            // A non-null array status from the quorum means CONNECTED. A null status or any
            // exception means NOT_CONNECTED.
            if (null != quorumService.getArrayStatus(arrayGuid))
            {
                overviewConfig.setLocalQuorumReachable(ConnectivityStatus.CONNECTED);
            }
            else {
                overviewConfig.setLocalQuorumReachable(ConnectivityStatus.NOT_CONNECTED);

            }
        } catch (Exception e){
            overviewConfig.setLocalQuorumReachable(ConnectivityStatus.NOT_CONNECTED);
        }

        try {
            String partnerArrayGuid = overviewConfig.getSyncRepPairConfig().getSyncRepPartnerConfig().getPartnerArrayGUID();
            String targetHost = overviewConfig.getSyncRepPairConfig().getSyncRepPartnerConfig().getPartnerHostName();
            ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
            if (null != service.getArrayStatusAtPartner(partnerArrayGuid)) {
                overviewConfig.setPartnerQuorumReachable(ConnectivityStatus.CONNECTED);
            }else
            {
                overviewConfig.setPartnerQuorumReachable(ConnectivityStatus.NOT_CONNECTED);
            }
        }catch (Exception e){
            // UNKNOWN here means the partner itself could not be asked. It is different from the
            // partner answering that it has no quorum status.
            logger.error("unable to get the partner to quorum connectivity status",e.getMessage());
            overviewConfig.setPartnerQuorumReachable(ConnectivityStatus.UNKNOWN);
        }


        try {
            // With groups present, the partner counts as reachable only if every group's heartbeat
            // is true. The first false stops the loop.
            if(!overviewConfig.getSyncReplicationConfigList().isEmpty())
            {
                overviewConfig.setPartnerReachable(ConnectivityStatus.CONNECTED);

                for(SyncReplicationConfig syncReplicationConfig : overviewConfig.getSyncReplicationConfigList())
                {
                    if(!syncReplicationHelperService.getHeartBeatStatus(syncReplicationConfig.getPoolName(),syncReplicationConfig.getGuid()))
                    {
                        overviewConfig.setPartnerReachable(ConnectivityStatus.NOT_CONNECTED);
                        break;
                    }
                }
            }
            else
            {
                // With no groups there is no heartbeat to check, so reachability comes from the
                // partner quorum call: only UNKNOWN counts as not connected.
                if(overviewConfig.getPartnerQuorumReachable() == ConnectivityStatus.UNKNOWN)
                {
                    overviewConfig.setPartnerReachable(ConnectivityStatus.NOT_CONNECTED);
                }else
                {
                    overviewConfig.setPartnerReachable(ConnectivityStatus.CONNECTED);
                }
            }
        }catch (Exception e)
        {
            logger.error("unable to get the local to partner connectivity status",e.getMessage());
            overviewConfig.setPartnerReachable(ConnectivityStatus.NOT_CONNECTED);
        }
    }


    @RemotingInclude
    @Secured("auth#")
    public SyncRepOverviewConfig getOverview() {
        // Any failure, including in the connectivity checks that do not catch it themselves, is
        // rethrown as ZebiException. On success the result is never null.
        SyncRepOverviewConfig overviewConfig = null;
        List<SyncReplicationConfig> syncrepConfigList = new ArrayList<>();
        try {
            syncrepConfigList = loadAllSyncRepConfig();

            overviewConfig = new SyncRepOverviewConfig();
            overviewConfig.setSyncReplicationConfigList(syncrepConfigList);
            overviewConfig.setSyncRepPairConfig(getSyncRepPairConfiguration());
            populateConnectivityStatus(overviewConfig);
        } catch (Exception ex) {
            logger.error("Unable to fetch overview for sync replication.", ex);
            throw new ZebiException("Unable to fetch overview for sync replication.", ex);
        }
        return overviewConfig;
    }


    @RemotingInclude
    @Secured("auth#")
    public void syncrepRegistration(SyncRepPartnerConfig srPartner,
                                    SyncRepQuorumConfig srQuorumConfig) {
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        try {
            // Registration allows only one partner and one quorum. The partner is added before the
            // quorum is checked, so an existing quorum fails after the partner was already added
            // and relies on the rollback below.
            List<SyncRepPartnerConfig> partnerList = syncRepPairPartnerDao.listSyncRepPartner();
            if (null != partnerList && !partnerList.isEmpty()) {
                logger.error("Partner is already configured.");
                throw new ZebiException("Partner is already configured.");
            } else {
                addSyncRepPartner(srPartner.getPartnerHostName(), srPartner.getUserName(),
                        srPartner.getPassword());
            }
            List<SyncRepQuorumConfig> quorumList = syncRepQuorumDao.loadAll();
            if (null != quorumList && !quorumList.isEmpty()) {
                logger.error("Quorum is already configured.");
                throw new ZebiException("Quorum is already configured.");
            } else {
                saveSyncRepQuorumWitness(srQuorumConfig.getHostName(),
                        srQuorumConfig.getPassPhrase(),
                        srQuorumConfig.getDescription(),
                        srPartner.getPartnerHostName());
            }
            // The pair-added event is sent only after both partner and quorum are saved. Its
            // description parameters stay empty.
            SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_PAIR_ADDED;
            SyncRepEventData syncRepEventData = new SyncRepEventData();
            EventGeneralData eventGeneralData =
                    new EventGeneralData(UUID.randomUUID().toString(), srPartner.getPartnerHostName(),
                            "syncReplication-service", eventDescriptionParameters);
            eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF,
                    eventGeneralData, syncRepEventData);
        } catch (Exception e) {
            // Every failure, including the "already configured" ones, sends a failure event with
            // the message and rolls back the replication target.
            eventDescriptionParameters.put("<failure_message>", e.getMessage());
            SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_PAIR_ADD_FAILED;
            SyncRepEventData syncRepEventData = new SyncRepEventData();
            EventGeneralData eventGeneralData =
                    new EventGeneralData(UUID.randomUUID().toString(), srPartner.getPartnerHostName(),
                            "syncReplication-service", eventDescriptionParameters);
            eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF,
                    eventGeneralData, syncRepEventData);
            logger.error("Exception happened while syncrep registration." + e.getMessage());
            // roll back the replication target on both arrays
            try {
                // The partner-side delete is tried only if the local delete succeeded. A partner
                // failure is only logged.
                replicationConfigService.deleteReplicationTarget(srPartner.getPartnerHostName(), false);
                try {
                    ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", srPartner.getPartnerHostName());
                    String arrayHostname = clusterService.getManagementAddress();
                    service.deleteReplicationTargetAtPartner(arrayHostname);
                }catch(Exception exe){
                    logger.error("unable to delete replication target from partner");
                }
            }catch (Exception ex){
                logger.error("Error deleting replication target " + srPartner.getPartnerHostName(), ex);
            }
            // The original exception is rethrown after the event and rollback, whatever the
            // rollback outcome.
            throw e;
        }
    }

    @RemotingInclude
    @Secured("auth#")
    public void saveSRGConfigSettings(SyncReplicationConfig syncReplicationConfig){
        // The pool name is taken from the given config itself.
        syncReplicationHelperService.saveSRGConfigSettingsHelper(syncReplicationConfig.getPoolName(), syncReplicationConfig);
    }

}
