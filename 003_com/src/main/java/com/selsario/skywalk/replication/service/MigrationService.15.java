package com.selsario.skywalk.replication.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcMigrationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dao.MigrationPartnerDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationPartner;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStates;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationStatus.State;
import com.selsario.skywalk.replication.dto.MigrationTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements
        InitializingBean, IMigrationService {

    @Autowired
    ReplicationService replicationService;

    @Autowired
    ReplicationConfigService replicationConfigService;

    @Autowired
    MigrationPartnerDao migrationPartnerDao;

    @Autowired
    SubProjectService subProjectService;

    @Autowired
    SnapshotService snapshotService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    private MigrationHelperService migrationHelperService;

    /**
     * Number of attempts invoke makes; values of 0 or less mean no attempt.
     */
    @Value("${migration.destination.disconnect.retry.count}")
    public int migrationDestinationDisconnectRetryCount;

    /**
     * Seconds to wait between invoke attempts.
     */
    @Value("${migration.destination.disconnect.retry.delay}")
    public int migrationDestinationDisconnectRetryDelay;

    /**
     * Keyed by migration guid, and only touched inside synchronized (this).
     */
    private Map<String, MigrationProcess> activeMigrationGroup;

    /**
     * Marks the replication COMPLETED and persists its outcome. The task list must be non-empty,
     * because the last task supplies the snapshot the next run starts from.
     */
    protected void completeReplicationProcess(ReplicationProcess process) {
        logger.debug("Completing cleanup for replication process {}", process);

        ReplicationConfig config = process.getConfig();
        List<ReplicationTask> tasks = process.getTaskList();
        // The last task is the most recent one, and its end snapshot becomes lastSnapshotName. An
        // empty list throws IndexOutOfBoundsException here, before any status change.
        ReplicationTask task = process.getTaskList().get(tasks.size() - 1);
        ReplicationStatus status = process.getStatus();

        //change to completing
        status.setCurrentStatus(ReplicationStatus.State.COMPLETING);

        // reload config to be sure we reflect changes.
        ReplicationConfig dbConfig = replicationConfigService.getReplicationConfig(config.getId(), config.getPoolName());
        dbConfig.setLastSnapshotName(task.getEndSnapshot());
        dbConfig.setPaused(false);
        // unsetting this value as we don't have replication in progress
        dbConfig.setSourceRoleConflict(false);

        // Task rows are deleted before the config is saved, so a saved config never points past
        // tasks that still exist.
        replicationService.deleteReplicationTaskDatabase(dbConfig, tasks);
        replicationConfigService.updateReplicationConfig(dbConfig);

        status.setProcess(null);

        // finally keep in mutex with removeFromReplicationCache
        synchronized (this) {
            // The state change and the cache removal share one monitor, so code synchronized on
            // this service sees both or neither.
            status.setCurrentStatus(ReplicationStatus.State.COMPLETED);
            replicationService.removeFromReplicationCache(config);
        }
        logger.debug("Replication process '{}' has completed.", process);
    }


    /**
     * Polls until the destination IO paths are reachable: up to 60 checks with 5 second sleeps
     * between them, about 295 seconds of sleep. A paused migration gets one check. On failure the
     * migration is paused; on success a PREPARING status becomes PREPARED and a paused one is
     * resumed.
     */
    private void testHostConnectivityCheck(MigrationConfig migrationConfig){
        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);

        MigrationStatus status = migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());
        Map<String, String> statusMap = status.getMigrationPreparation();

        boolean isConnected = false;
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        SystemEventLogIF eventLogIF;

        Map<String, List<String>> preCheckforHostConnectivityMap = new HashMap<String, List<String>>();
        // startTime must already be in the preparation map. A missing or non-numeric value throws
        // NumberFormatException before the try, so no error status is written.
        long startTime = Long.valueOf(statusMap.get("startTime"));
        String datasetType = migrationConfig.isProjectLevelMigration()?"Project":"Volume";
        // A volume-level migration is named by its first dataset; an empty list throws here.
        String datasetName =  migrationConfig.isProjectLevelMigration() ? migrationConfig.getSrcProjectName() : migrationConfig.getSrcDatasetList().get(0);

        eventDescriptionParameters.put("<dataset_type>",datasetType);
        eventDescriptionParameters.put("<dataset_name>",datasetName);
        eventDescriptionParameters.put("<progress_message>", " ");

        eventLogIF = getMigrationEventLog(migrationConfig.getJobId());
        boolean updatedActiveMigrationGroupflag = false;
        try {

            // register the process unless this migration is already active
            synchronized (this) {
                // Only the call that adds the entry removes it in finally, so a process registered
                // elsewhere is left in place.
                MigrationProcess existProcess = activeMigrationGroup.get(migrationConfig.getGuid());
                if (null == existProcess) {
                    MigrationProcess process = new MigrationProcess(migrationConfig, status);
                    activeMigrationGroup.put(migrationConfig.getGuid(), process);
                    updatedActiveMigrationGroupflag = true;
                }
            }

			if(eventLogIF != null){
                sendMigrationEvent(eventLogIF, MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.CHECKING_DESTINATION_IO_PATHS, migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
            }else{
                sendMigrationEvent(migrationConfig.getJobId(), migrationConfig.getDstHostName(), MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.CHECKING_DESTINATION_IO_PATHS, "", migrationConfig, eventDescriptionParameters);
            }
            statusMap.put("status", MigrationStates.CHECKING_DESTINATION_IO_PATHS.getMessage());
            status.setMigrationPreparation(statusMap);
            statusDao.update(status);
            int maxLoop = 60;
            if(status.getCurrentStatus().equals(State.PAUSED)){
                maxLoop = 1;
            }
            for(int i = 1; i<=maxLoop;i++){
                preCheckforHostConnectivityMap = getLunCutOverReadinessStatus(migrationConfig, true);
                // An empty map means no unreachable hosts. The cutover marker file at the root
                // counts as connected whatever the map says.
                if(preCheckforHostConnectivityMap.size() == 0 || new File("/"+migrationConfig.getSrcProjectName()+"-cutover").exists()){
                    isConnected = true;
                    break;
                }else{
                    logger.error("Destination host(s) is not reachable... preCheckforHostConnectivityMap: {} ",  preCheckforHostConnectivityMap);
                    // No sleep after the last attempt.
                    if(i != maxLoop){
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            long endTime = new Date().getTime();
            // Measured from the stored startTime, so it covers all preparation so far, not just
            // this loop.
            long timeTaken = endTime - startTime;
            statusMap.put("endTime", String.valueOf(endTime));
            statusMap.put("timeTaken", String.valueOf(timeTaken));

            if(!isConnected){
                statusMap.put("status",MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED.getMessage());
                eventDescriptionParameters.put("<progress_message>", " ");

                eventLogIF = getMigrationEventLog(migrationConfig.getJobId());
                if(eventLogIF != null){
					 sendMigrationEvent(eventLogIF, MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED, migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
                }else{
                    sendMigrationEvent(migrationConfig.getJobId(), migrationConfig.getDstHostName(), MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED, "", migrationConfig, eventDescriptionParameters);
                }
                statusMap.put("notConnectedInitiatorsMessage", "Unable to proceed with migration due to destination IO path check failure. Please rescan the problematic hosts and wait for migration to get resume. ");
                ObjectMapper mapper = new ObjectMapper();
                // The unreachable hosts are stored as JSON so the status map keeps only string
                // values.
                String preCheckforHostConnectivityMapAsJSONString = mapper.writeValueAsString(preCheckforHostConnectivityMap);
                statusMap.put("notConnectedInitiators", preCheckforHostConnectivityMapAsJSONString);
                status.setMigrationPreparation(statusMap);
                statusDao.update(status);

                // An already paused migration is not paused again, which avoids a second pause
                // event.
                if(!status.getCurrentStatus().equals(State.PAUSED)){
                    pauseMigration(migrationConfig, true);
                }
            }else{
                statusMap.put("status",MigrationStates.DESTINATION_IO_PATH_CHECK_SUCCEEDED.getMessage());
                eventDescriptionParameters.put("<progress_message>", " ");
                eventLogIF = getMigrationEventLog(migrationConfig.getJobId());
                if(eventLogIF != null){
                    sendMigrationEvent(eventLogIF, MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.DESTINATION_IO_PATH_CHECK_SUCCEEDED, migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
                }else{
                    sendMigrationEvent(migrationConfig.getJobId(), migrationConfig.getDstHostName(), MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.DESTINATION_IO_PATH_CHECK_SUCCEEDED, "", migrationConfig, eventDescriptionParameters);
                }
                status.setMigrationPreparation(statusMap);
                if(status.getCurrentStatus().equals(State.PREPARING)) {
                    status.setCurrentStatus(State.PREPARED);
                }
                // A paused migration goes through resumeMigration; the status is saved here only
                // when not paused.
                if(status.getCurrentStatus().equals(State.PAUSED)){
                    resumeMigration(migrationConfig);
                }else{
                    statusDao.update(status);
                }
            }
        } catch (Exception e){
            logger.error("Migration failed. Reason : ", e.getMessage());
            statusMap.put("status",MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED.getMessage());
            status.setCurrentStatus(MigrationStatus.State.ERROR);
            status.setErrMessageForUser(e.getMessage());
            status.setErrMsg(e.getMessage());
            status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
            try{
                statusDao.update(status);
            }catch (Exception ex){
                logger.error("Failed to update migration status for migration config {} ", migrationConfig, ex);
            }
            if (migrationConfig.isProjectLevelMigration()){
                List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
                for(MigrationStatus lunLevelstatus : lunLevelMigrationStatusList){
                    lunLevelstatus.setCurrentStatus(MigrationStatus.State.ERROR);
                    statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                }
            }
            try{
                this.cleanUpAtFailedState(migrationConfig);
            }catch (Exception ex){
                logger.error("Unable to do cleanup during prepare migration failure for config: {}. ", migrationConfig, ex);
            }
            eventDescriptionParameters.put("<failure_message>", e.getMessage());
            eventLogIF = getMigrationEventLog(migrationConfig.getJobId());
            if(eventLogIF != null){
                sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_FAILED, MigrationStates.MIGRATION_FAILED, migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
            }else{
                sendMigrationEvent(migrationConfig.getJobId(), migrationConfig.getDstHostName(), MigrationEventTypeIF.MIGRATION_FAILED, MigrationStates.MIGRATION_FAILED, "", migrationConfig, eventDescriptionParameters);
            }
            throw new ZebiException("Unable to check test host connectivity.",e);

        } finally {
            if (updatedActiveMigrationGroupflag)
            {
                synchronized (this) {
                    activeMigrationGroup.remove(migrationConfig.getGuid());
                }
            }
        }

    }


    /**
     * Marks the migration and its LUN-level statuses PAUSED and sets the config's paused flag. A
     * failure to save the flag is only logged, so the PAUSED status stays.
     */
    private void pauseMigrationProcess(MigrationConfig config){
        String datasetType = config.isProjectLevelMigration()?"Project":"Volume";
        String datasetName = config.isProjectLevelMigration() ? config.getSrcProjectName() : config.getSrcDatasetList().get(0);
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        eventDescriptionParameters.put("<dataset_type>",datasetType);
        eventDescriptionParameters.put("<dataset_name>",datasetName);
        eventDescriptionParameters.put("<progress_message>", " ");
        SystemEventLogIF eventLogIF = getMigrationEventLog(config.getJobId());
        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
        JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);

        MigrationStatus status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
        String errorMessage = "Migration is paused.";
        // The unreachable initiators recorded at start replace the default pause message.
        if (status.getMigrationStarted().get("notConnectedInitiators") != null) {
            errorMessage = status.getMigrationStarted().get("notConnectedInitiators");
        }
        status.setCurrentStatus(MigrationStatus.State.PAUSED);
        status.setErrCode(MigrationException.MigrationErrorCode.PAUSING);
        status.setErrMsg(errorMessage);
        String errMsgForNotConnectedInitiators = status.getMigrationPreparation().get("notConnectedInitiatorsMessage");
        status.setErrMessageForUser(errMsgForNotConnectedInitiators + "" + status.getMigrationPreparation().get("notConnectedInitiators"));
        statusDao.update(status);
        config.setPaused(true);
        try{
            configDao.savePauseStatus(config);
        }catch (Exception ex){
            logger.error("Failed to update the migration config in DB. ", ex);
        }

        if (config.isProjectLevelMigration()){
            List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
            for(MigrationStatus lunLevelstatus : lunLevelMigrationStatusList){
                lunLevelstatus.setCurrentStatus(MigrationStatus.State.PAUSED);
                statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
            }
        }
        // Only the exact, case-sensitive text "In Progress" is replaced.
        if (status.getMigrationStarted() != null && status.getMigrationStarted().get("status")!= null && status.getMigrationStarted().get("status").compareTo("In Progress") == 0) {
            status.getMigrationStarted().put("status", MigrationStatus.State.PAUSED.name());
        }
        eventDescriptionParameters.put("<failure_message>", errorMessage);
        eventLogIF = getMigrationEventLog(config.getJobId());
        if(eventLogIF != null) {
            sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_PAUSED, MigrationStates.MIGRATION_PAUSE, config, eventLogIF.getErrorMessage(), eventDescriptionParameters);
        }else{
            sendMigrationEvent(config.getJobId(), config.getDstHostName(), MigrationEventTypeIF.MIGRATION_PAUSED, MigrationStates.MIGRATION_PAUSE, "", config, eventDescriptionParameters);
        }
    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<MigrationConfig> getMigrationConfigForDataset(final String datasetPath) {
        List<MigrationConfig> configListforDataset = new ArrayList<MigrationConfig>();
        logger.trace("Getting migration config for dataset :", datasetPath);
        try {
            DatasetPath dp = new DatasetPath(datasetPath);
            String projectName = dp.getProjectName();
            String poolName = dp.getPoolName();
            if (dp.isDataset()) {
                String volName = dp.getDatasetName();
                // get all migration config for specific project
                List<MigrationConfig> configList = getMigrationConfigByProject(poolName, projectName);
                logger.trace("Found {} config for project {}", configList.size(), projectName);
                for (MigrationConfig config : configList) {
                    if (isMigrationConfigIncludeDataset(config, volName)) {
                        configListforDataset.add(config);
                    }
                }
            } else if (dp.isProject()) {
                configListforDataset = getMigrationConfigByProject(poolName, projectName);
                logger.trace("Found {} config for project {}", configListforDataset.size(), projectName);
            }
            return configListforDataset;
        } catch (Exception e) {
            throw new ZebiException("Error in getting migration config for dataset.", e);
        }
    }

    /**
     * Returns "" when the hostname is empty or no partner is known for it.
     */
    private String getTargetArrayGuid(String targetHostname) {
        String targetGuid = "";
        if (!targetHostname.isEmpty()) {
            MigrationPartner mp = migrationPartnerDao.findByPeer(targetHostname);
            if (null != mp) {
                targetGuid = mp.getArray_guid();
            }
        }
        return targetGuid;
    }

    /**
     * The first call only sets the snapshot override property to "true". Schedules are deleted
     * only on a later call, once that property is already "true".
     */
    private void deleteSnapshotSchedules(Volume vol) {
        boolean override = false;
        ZFSObject zVol = libzfs.open(vol.getZfsDataSetName());
        String snapOverride = zVol.getUserProperty("com.selsario.zebi:snap_override");
        if (snapOverride != null && "true".equals(snapOverride)) override = true;
        if (override) {
            // delete existing schedule
            snapshotService.deleteSnapshotSchedules(vol.getZfsDataSetName());
            logger.debug("Deleting snapshot schedule for {}", vol.getZfsDataSetName());
        } else {
            zVol.setProperty("com.selsario.zebi:snap_override", "true");
            logger.debug("Setting snapshot override flag to true for {}", vol.getZfsDataSetName());
        }
        zVol.dispose();
    }

    /**
     * Reflectively calls a method declared on the runtime class and retries it on failure.
     * getDeclaredMethod needs the exact parameter types and ignores inherited methods. With a
     * retry count of 0 or less the method is never called, and the exception at the end is thrown
     * at once.
     */
    Object invoke(String methodName, Class[] params, Object[] args, MigrationProcess process) throws Exception {
        Method method = this.getClass().getDeclaredMethod(methodName, params);
        String errorMessage = "";
        logger.info("Invoking method :: "+method);
        // Worst case wait is count times delay, e.g. 5 attempts with a 10 second delay sleep 50
        // seconds. The sleep also follows the final failed attempt.
        for(int i=0; i < migrationDestinationDisconnectRetryCount; i++){
            if (process != null) {
                // Checked before every attempt, including the first, so an interrupted process
                // stops retrying. It is skipped when process is null.
                checkMigrationProcessInterrupt(process);
            }

            // invoke the method; on a destination disconnect it fails and is retried after a delay
            try {
                return method.invoke(this, args);
            } catch (Exception e) {
                // Method.invoke wraps the target's exception, so the real failure is the cause.
                // Only an exact MigrationException ends the retries; subclasses are retried like
                // any other failure.
                if(e.getCause() != null && e.getCause().getClass() == MigrationException.class){
                    throw new MigrationException(MigrationException.MigrationErrorCode.CANNOT_PROCEED, "Unable to proceed with migration.", e);
                }
                // Repeats of the previous attempt's message are logged without a stack trace. On
                // the first attempt errorMessage is "", so only an empty cause message matches.
                if(e.getCause() != null && errorMessage.equalsIgnoreCase(e.getCause().getMessage())){
                    logger.error("Unable to invoke the method : {}. Reason : {}", methodName , e.getCause().getMessage());
                }
                else{
                    logger.error("Unable to invoke the method : {}.", methodName , e);
                }
                if(e.getCause() != null){
                    errorMessage = e.getCause().getMessage();
                }
                //Waiting to recover from disconnect path before retrying again.
                Thread.sleep(migrationDestinationDisconnectRetryDelay * 1000);
                logger.info("Retry count : {} for invoking the method : {}.", i , methodName);
            }
        }
        // Reached only when every attempt failed, or when no attempt was made.
        throw new Exception("Error while invoking the method : "+methodName+" with args: "+Arrays.asList(args));
    }

    /**
     * Moves the destination LU from "Recv in progress" to "Takeover Ready" and throws unless it
     * ends in "Takeover Ready". A volume that is already Takeover Ready passes without a sync done
     * call.
     */
    private void callLuMigSyncDone(Volume dstVolume, MigrationTask migrationTask){
        // The partner service is needed even for a local migration, because the LU state is always
        // read through it.
        IMigrationPartnerService partnerService = getMigrationPartnerService("", migrationTask.getDstHostName());
        String dstVolumeDatasetName = migrationTask.getDstPath();
        if (dstVolume == null) {
            if (migrationTask.isLocalArrayMigration()) {
                dstVolume = (Volume)subProjectService.getSubProject(dstVolumeDatasetName);
            } else {
                dstVolume = partnerService.getVolumeByPath(dstVolumeDatasetName);
            }
        }

        String dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVolume);
        logger.debug("Destination lu migration State :: {} for destination volume : {}.", dstStmfluMigState, dstVolume);
        if (dstStmfluMigState.equals("Recv in progress")) {
            if (migrationTask.isLocalArrayMigration()) {
                migrationHelperService.callLuMigSyncDone(dstVolume);
            } else {
                partnerService.callLuMigSyncDoneAtDst(dstVolume);
            }
        }
        // Read again so the check reflects the state after any sync done call.
        dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVolume);
        if (dstStmfluMigState.equals("Takeover Ready")) {
            logger.info("After calling LuMigSyncDone at destination, Destination lu mig state :: {} for destination volume : {}.", dstStmfluMigState, dstVolume);
        }
        else {
            throw new MigrationException(MigrationException.MigrationErrorCode.LU_MIG_STATE_INCONSISTENT, "Lu mig state are in inconsistant at destination during LuMigSyncDone.");
        }
    }
}
