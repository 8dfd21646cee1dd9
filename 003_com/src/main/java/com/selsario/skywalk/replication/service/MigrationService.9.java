package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventData;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationProcessEventData;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStates;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {

    @Autowired
    ReplicationService replicationService;

    @Autowired
    ReplicationConfigService replicationConfigService;

    @Autowired
    ClusterService clusterService;

    @Autowired
    ProjectService projectService;

    @Autowired
    SubProjectService subProjectService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    private MigrationHelperService migrationHelperService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private JdbcSystemEventLogDaoIF sysDaoIF;

    private void sendPrimeSnapshot( MigrationTask migrationTask, String lastHistoricalSnap, Map<String, String> statusMap,
            MigrationProcess process) throws Exception {
        String primeSnapshotName = "prime-snap";
        Volume dstVolume = null;
        String srcVolumeDatasetName = migrationTask.getSrcPath();
        PoolResource poolResource = poolResourceService.getPoolResource(migrationTask.getSrcPoolName());
        JdbcReplicationConfigDao replicationConfigDao = (JdbcReplicationConfigDao) poolResource.getDao(JdbcReplicationConfigDao.class);
        JdbcReplicationTaskDao replicationTaskDao = (JdbcReplicationTaskDao) poolResource.getDao(JdbcReplicationTaskDao.class);
        Volume srcVolume = (Volume) subProjectService.getSubProject(srcVolumeDatasetName);
        logger.info("Start taking prime snapshot with name {}...", primeSnapshotName);
        String migrationPeerName = migrationHelperService.scanLun(srcVolume.getPoolName(),srcVolume.getLuName());
        StmfLu srcStmflu = new StmfLu(srcVolume.getLuName());
        logger.debug("Source lu migration State :: {}",srcStmflu.getMigrationState());
        // Checked before the destination is asked to set up the prime snapshot, so a paused,
        // aborted or abandoned process does no remote work.
        checkMigrationProcessInterrupt(process);
        dstVolume = (Volume) invoke("sendPrimeSnapAtDst", new Class[] { MigrationTask.class }, new Object[] {migrationTask }, process);
        // The send is skipped when the source already has "prime-snap", so a resumed migration
        // does not start the prime snapshot send again.
        if(!libzfs_2.exists(migrationTask.getSrcPath() + "@" + primeSnapshotName)){
            LibStmf.luMigStartSend(dstVolume.getLuName(),primeSnapshotName,migrationPeerName);
        }else{
            logger.info("Prime snapshot already exist on source dataset with name {}. ", migrationTask.getSrcPath() + "@" + primeSnapshotName);
        }
        // The prime snapshot send is expected to leave the source LU in "Sync in progress"; any
        // other state stops the migration here, before any replication config or task is written.
        if(!(srcStmflu.getMigrationState().equalsIgnoreCase("Sync in progress"))){
            throw new MigrationException(MigrationException.MigrationErrorCode.UNKNOWN, "Invaild migration state detected for lu : " +srcVolume.getLuName());
        }
        ReplicationConfig replicationConfig = null;
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        // Check whether replication config in db is exist for part of migration task or not
        replicationConfig = getReplicationConfigForSourceDataset(migrationTask.getSrcPoolName(), migrationTask.getSrcProjectName(),
                new ArrayList<String>(Arrays.asList(migrationTask.getSrcDatasetName())));
        // An existing config for this source dataset means an earlier run got this far. It is
        // reused so its stored tasks are found by config id below.
        if(replicationConfig != null){
            logger.info("Since resume is true, loading replication config from  db for {}.", migrationTask.getSrcPath());
        }else{
            logger.info("Creating new replication config for prime snapshot for task {}.", migrationTask.getSrcPath());
            replicationConfig = prepareReplicationConfig(migrationTask);
            replicationConfig = replicationConfigDao.insert(replicationConfig);
        }
        replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());
        // Tasks already stored for the config are replayed as they are. A new task is built only
        // when none exist.
        if(replicationTaskList.size() > 0){
            logger.debug("Since resume is true, loading replication tasks from db for {}.", migrationTask.getSrcPath());
        }else{
            int execOrder = 0;
            ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, migrationTask.getSrcDatasetName());
            replicationTask.setDstDataSet(migrationTask.getDstPath());
            replicationTask.setExecOrder(execOrder++);
            replicationTask.setEndSnapshot(primeSnapshotName);
            // The incremental range runs from the last historical snapshot when one is given, else
            // from the snapshot the destination reports as latest, and always ends at
            // "prime-snap".
            if (lastHistoricalSnap != null) {
                replicationTask.setStartSnapshot(lastHistoricalSnap);
            } else {
                replicationTask.setStartSnapshot((String) invoke("getLatestSnapshot", new Class[] { MigrationTask.class },
                        new Object[] { migrationTask }, process));
            }
            // Force rollback lets the destination discard changes made after the start snapshot so
            // the incremental stream can be applied.
            replicationTask.setForceRollback(true);
            // Sync replication is set only when a destination dataset name is given.
            if(!StringUtil.isEmpty(migrationTask.getDstDatasetName())){
                replicationTask.setSyncrep(true);
            }
            replicationTaskList.add(replicationTask);
            logger.debug("Saving replication tasks for prime snapshot to db for {}: {}", migrationTask.getSrcPath(), replicationTaskList);
            try {
                JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                    dao.insert(replicationTaskList);
            } catch (RuntimeException e) {
                String message = "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() + "' Remote:'" + replicationConfig.getRemoteHost()
                        + "') tasks to database";
                logger.error(message);
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
            }
        }
        // Last interrupt check before replication starts. Once replication finishes, the config,
        // tasks and sync-done calls below run without further checks.
        checkMigrationProcessInterrupt(process);
        runReplicationForMigration(replicationConfig, replicationTaskList, statusMap, process, migrationTask);
        // The config and its tasks are removed only after replication returns, so a failure leaves
        // them in the database for a resume.
        logger.info("Replication completed for {}. Deleting replication config for prime snapshot from db.", migrationTask.getSrcPath());
        replicationConfigService.deleteConfig(replicationConfig);
        replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);
        logger.debug("Calling sync done for source and destination volumes.");
        // Sync done is sent on the source only if it is still syncing. The destination is then
        // always told to finish its side.
        if(srcStmflu.getMigrationState().equalsIgnoreCase("Sync in progress")){
            LibStmf.luMigSyncDone(srcVolume.getLuName());
        }
        invoke("callLuMigSyncDone", new Class[] { Volume.class, MigrationTask.class }, new Object[] { dstVolume, migrationTask },null);
    }

    private void cutOver(MigrationTask migrationTask) throws Exception{
        Volume srcVol = (Volume) subProjectService.getSubProject(migrationTask.getSrcPath());
        StmfLu srcStmflu = LibStmf.getLuByName(srcVol.getLuName());
        String migrationStatus = srcStmflu.getMigrationState();
        String remoteSyncMode = srcStmflu.getRemoteSyncMode();
        // Sync finish on the source runs only when the LU is "Giveover Ready" and holds the SOURCE
        // role. The destination cutover is attempted either way.
        if ((migrationStatus.equals("Giveover Ready")) && (remoteSyncMode.equals("SOURCE"))) {
            migrationHelperService.callLuMigSyncFinish(srcVol);
            logger.info("Successfully called migration sync finish on source array for volume {}.", srcVol);
        }
        try{
            invoke("cutOverAtDst", new Class[] { MigrationTask.class,Volume.class }, new Object[] {migrationTask,srcVol},null);
            logger.info("Successfully called migration sync finish on destination array for volume {}.", srcVol);
        }catch(Exception e){
            logger.error("Unable to do cutover at destination for migration task : {}", migrationTask);
            throw e;
        }
    }

    private byte[] getPgrFile(Volume vol){
        // The file sits at the pool root with a leading dot and the LU name in lower case, for
        // example pool "p1" and LU "ABC" give "/p1/.abc.pgr".
        String pgrFilePath = "/" + vol.getPoolName() + "/."+ vol.getLuName().toLowerCase() +".pgr";
        File f = new File(pgrFilePath);
        if(!f.exists()){
            logger.error("Unable to copy pgr file '" + pgrFilePath + "' to the destination as the pgr file does not exists on source.");
        }
        FileInputStream fis = null;
        // The buffer is sized from the file length, so the whole file is expected in one read.
        byte[] pgrByteArray = new byte[(int) f.length()];
        try {
            fis = new FileInputStream(f);
            fis.read(pgrByteArray);
        }catch(Exception e) {
            logger.error("Error while reading pgr file '"+pgrFilePath+"'.",e);
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return pgrByteArray;
    }

    // No pre-checks are performed yet.
    private void runPreChecks(MigrationTask task) {
    }

    private ReplicationConfig prepareReplicationConfig(MigrationTask task) {
        Project project = projectService.findProject(task.getSrcPoolName(), task.getSrcProjectName(), task.isLocal());
        ReplicationConfig config = new ReplicationConfig();
        config.setRemoteHost(task.getDstHostName());
        List<String> includedDataSet = new ArrayList<>();
        // An empty source dataset name leaves the included list empty.
        if(!StringUtil.isEmpty(task.getSrcDatasetName())){
            includedDataSet.add(task.getSrcDatasetName());
        }
        config.setIncludedDataSetList(includedDataSet);
        config.setProjectGuid(project.getGuid());
        config.setPoolName(task.getSrcPoolName());
        config.setProjectName(task.getSrcProjectName());
        config.setRemotePoolName(task.getDstPoolName());
        config.setRemoteProjectName(task.getDstProjectName());
        config.setBaseDataSetName(project.getZfsDataSetName());
        // The remote base dataset is always under "Local", for example pool "tank" and project
        // "proj" give "tank/Local/proj".
        config.setRemoteBaseDataSetName(task.getDstPoolName() + "/" + "Local" + "/" + task.getDstProjectName());
        config.setActiveSourceGuid(clusterService.getManagementGuid());
        // Each call makes a new config GUID, so every prepared config is distinct.
        config.setConfigGuid(UUID.randomUUID().toString());
        config.setScopeOption(ReplicationConfig.ScopeOption.MIGRATE);
        config.setChannelOption(ReplicationConfig.ChannelOption.SECURE);
        config.setCompressionOption(ReplicationConfig.CompressionOption.PLAN);
        // For migration, source is always push replication
        config.setSourceRole(true);
        return config;
    }

    public EventGeneralData getEventGeneralData(String uuid, String targetEntity, String errorMessage, MigrationConfig config, String extraInfo,
            Map<String, String> eventDescriptionParameters) {
        EventGeneralData eventGeneralData = new EventGeneralData(uuid, targetEntity, "migration-service",
                eventDescriptionParameters, errorMessage);
        eventGeneralData.setExtraInfo(extraInfo);
        // Events sent again with the same id update the existing record instead of adding a new
        // one.
        eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
        return eventGeneralData;
    }

    /**
     * Turns a "|"-separated state history into display messages in the same order. Names that are
     * not known states are kept as they are.
     */
    public static List<String> stateToMessageList(String extraInfo) {
        List<String> stateMessageList = new ArrayList<>();
        // The bar is escaped because split takes a regular expression.
        String[] split = extraInfo.split("\\|");
        for (String stateName : split) {
            MigrationStates state = MigrationStates.getState(stateName);
            if (state != null) {
                String message = state.getMessage();
                stateMessageList.add(message);
            }else {
                stateMessageList.add(stateName);
            }
        }

        return stateMessageList;
    }

    public IEventSpecificDataIF getEventSpecificData(String extraInfo, MigrationConfig config) {
        List<String> stateMessageList = stateToMessageList(extraInfo);

        MigrationProcessEventData migrationProcessEventData;
        // Project-level migration reports no dataset. Otherwise the first source dataset is used,
        // so the list must not be empty.
        if (config.isProjectLevelMigration()) {
            migrationProcessEventData = new MigrationProcessEventData(config.getSrcPoolName(), config.getSrcProjectName(),
                    config.getDstHostName(), config.getDstPoolName(), config.getDstProjectName(), stateMessageList);
        } else {
            migrationProcessEventData = new MigrationProcessEventData(config.getSrcPoolName(), config.getSrcProjectName(),
                    config.getSrcDatasetList().get(0), config.getDstHostName(), config.getDstPoolName(), config.getDstProjectName(),
                    config.getDstDatasetName(), stateMessageList);
        }

        return new MigrationEventData(migrationProcessEventData);
    }

    /**
     * Starts a new event whose history holds only this state.
     */
    private MigrationEventIF sendMigrationEvent(String uuid, String targetEntity, MigrationEventTypeIF eventTypeIF,
            MigrationStates state, String errorMessage, MigrationConfig config, Map<String, String> eventDescriptionParameters) {
        EventGeneralData eventGeneralData = getEventGeneralData(uuid, targetEntity, errorMessage, config, state.name(),
                eventDescriptionParameters);
        eventGeneralData.setSubState(state.name());
        IEventSpecificDataIF migrationEventData = getEventSpecificData(state.name(), config);
        MigrationEventIF migrationEvent = (MigrationEventIF) eventCreatorIF.createAndSendEvent(MigrationEventIF.class,
                eventTypeIF, eventGeneralData, migrationEventData);
        return migrationEvent;
    }

    /**
     * Create new event with addition state information based on previous event record.
     */
    private MigrationEventIF createMigrationEvent(SystemEventLogIF migrationEventLog, MigrationConfig config,
            MigrationEventTypeIF eventTypeIF, MigrationStates state, String errorMessage, Map<String, String> eventDescriptionParameters) {
        String extraInfo = migrationEventLog.getExtraInfo();
        // Appends the state to the history stored with the previous event, unless it is already
        // the last entry. For example "A|B" plus B stays "A|B", while "A|B" plus C becomes
        // "A|B|C".
        if (StringUtil.isEmpty(extraInfo)) {
            extraInfo = state.name();
        } else {
            String[] split = extraInfo.split("\\|");
            boolean equals = split[split.length - 1].equals(state.name());
            if (!equals) {
                extraInfo = extraInfo.concat("|").concat(state.name());
            }
        }

        // The job id and target entity come from the previous record, so the new event refers to
        // the same migration.
        EventGeneralData eventGeneralData = getEventGeneralData(migrationEventLog.getJobId(),
                migrationEventLog.getTargetEntity(), errorMessage, config, extraInfo, eventDescriptionParameters);
        eventGeneralData.setSubState(state.name());
        IEventSpecificDataIF migrationEventData = getEventSpecificData(extraInfo, config);
        return (MigrationEventIF) eventCreatorIF.createNewEvent(MigrationEventIF.class, eventTypeIF, eventGeneralData,
                migrationEventData);
    }

    /**
     * Like createMigrationEvent, but the event is also sent.
     */
    private MigrationEventIF sendMigrationEvent(SystemEventLogIF migrationEventLog, MigrationEventTypeIF eventTypeIF,
            MigrationStates state, MigrationConfig config, String errorMessage, Map<String, String> eventDescriptionParameters) {
        MigrationEventIF migrationEvent = createMigrationEvent(migrationEventLog, config, eventTypeIF, state, errorMessage,
                eventDescriptionParameters);
        migrationEvent.sendEvent();
        return migrationEvent;
    }

    /**
     * Finds the migration-category event record for a job id.
     */
    public SystemEventLogIF getMigrationEventLog(String jobId) {
        return sysDaoIF.getByJobIdAndEventType(jobId, MigrationEventCategoryIF.MIGRATION.getEventCategoryName());
    }

    /**
     * This method checks whether migration process is interrupted or not.
     * Currently supported interrupts are 1)ABORTED 2)ABONDONED 3)PAUSED
     */
    private void checkMigrationProcessInterrupt(MigrationProcess process) {
        // Checked in this order, so an aborted process reports ABORTING even when it is also
        // paused or abandoned.
        if (process.isAborted()) {
            throw new MigrationException(MigrationException.MigrationErrorCode.ABORTING, "Aborting Migration process " + process + ".");
        }
        if (process.isAbandoned()) {
            throw new MigrationException(MigrationException.MigrationErrorCode.ABANDONING, "Abandoning Migration process " + process + ".");
        }
        if (process.isPaused()) {
            throw new MigrationException(MigrationException.MigrationErrorCode.PAUSING, "Pausing Migration process " + process + ".");
        }
    }

    /**
     * This method checks whether replication process is interrupted or not. Currently supported interrupts are 1)ABORTED
     * 2)ABONDONED 3)PAUSED
     */
    private void checkReplicationProcessInterrupt(ReplicationProcess process) {
        // Same order as the migration check: abort, then abandon, then pause.
        if (process.isAborted()) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABORTING, "Aborting replication process " + process + ".");
        }
        if (process.isAbandoned()) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABANDONING, "Abandoning replication process " + process + ".");
        }
        if (process.isPaused()) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.PAUSING, "Pausing replication process " + process + ".");
        }
    }

    /**
     * The first snapshot counts its full referenced space and each later one only its used space.
     * For example 10 GB referenced plus 1 GB and 2 GB used give 13 GB.
     */
    private double getSnapshotSize(MigrationConfig migrationConfig) {
        double totalSnapshotSize = 0;
        List<Snapshot> snapshotList = getSrcFilteredSnapshotList(migrationConfig, null);
        if (snapshotList.size() > 0) {
            double refSpace = snapshotList.get(0).getRefSpaceInBytes();
            totalSnapshotSize = totalSnapshotSize + refSpace;
        }
        for (int i = 1; i < snapshotList.size(); i++) {
            totalSnapshotSize = totalSnapshotSize + snapshotList.get(i).getUsedSpaceInBytes();
        }
        return totalSnapshotSize;
    }

    @Override
    @RemotingInclude
    @Secured({ "object#data#update_replication", "method#replication#operate" })
    @AutoForward
    public void saveSnapshotData(MigrationConfig config) {
        MigrationStatus mStatus = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
        // Changes are allowed only when there is no status yet or the migration is ABORTED or in
        // ERROR.
        if (mStatus != null && mStatus.getCurrentStatus() != MigrationStatus.State.ABORTED && mStatus.getCurrentStatus() != MigrationStatus.State.ERROR) {
            throw new ZebiException("Migration status should be in aborted or error state to modify snapshot settings.");
        }

        logger.info("Saving snapshot data for config {}", config);
        migrationHelperService.saveSnapshotDataHelper(config.getSrcPoolName(), config);
    }

    @Override
    @RemotingInclude
    @Secured({ "object#data#update_replication", "method#replication#operate" })
    @AutoForward
    public void saveSettingsData(MigrationConfig config) {
        MigrationStatus mStatus = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
        // Same rule as for snapshot settings: no status, ABORTED or ERROR.
        if (mStatus != null && mStatus.getCurrentStatus() != MigrationStatus.State.ABORTED && mStatus.getCurrentStatus() != MigrationStatus.State.ERROR) {
            throw new ZebiException("Migration status should be in aborted or error state to modify migration settings.");
        }

        logger.info("Saving settings data for config {}", config);
        migrationHelperService.saveSettingsDataHelper(config.getSrcPoolName(), config);
    }

    @Override
    @Secured("auth#")
    @RemotingInclude
    @AutoForward
    public Double getEstimatedDataSize(MigrationConfig migrationConfig) {
        Double estimatedSize = new Double(0);
        // Sums the referenced bytes of every source dataset. For example 4 GB and 6 GB give 10 GB.
        for (String migrateVolume : migrationConfig.getSrcDatasetList()) {
            String path = migrationConfig.getSrcDatasetPath(migrateVolume);
            ZFSObject sourceZFS = libzfs_2.open(path);
            long referenced = sourceZFS.getZfsPropertyLong(zfs_prop_t.ZFS_PROP_REFERENCED);
            // Each handle is disposed right after its property is read, before the next dataset is
            // opened.
            sourceZFS.dispose();
            estimatedSize += referenced;
        }
        return estimatedSize;
    }

    /**
     * Total estimate is the snapshot size plus the current data size of the source datasets.
     */
    private double getEstimatedSize(MigrationConfig migrationConfig) {
        double totalSnapshotSize = getSnapshotSize(migrationConfig);

        double totalDataSize = getEstimatedDataSize(migrationConfig);

        return totalSnapshotSize + totalDataSize;

    }
}
