package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.dao.JdbcMigrationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationTaskDao;
import com.selsario.skywalk.replication.dao.MigrationPartnerDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationPartner;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStates;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationTask;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("migrationService")
@RemotingDestination
public class MigrationService
        extends BaseZFSService
        implements IMigrationService, InitializingBean {

    @Autowired
    MigrationPartnerDao migrationPartnerDao;
    @Autowired
    ClusterService clusterService;
    @Autowired
    ProjectService projectService;
    @Autowired
    PoolResourceService poolResourceService;
    @Autowired
    private JmxHelper jmxHelper;

    @Autowired
    private PoolService poolService;

    @Autowired
    private MigrationHelperService migrationHelperService;

    private ExecutorService migrationExecutor;

    @Autowired
    private ZebiInfoService zebiInfoService;

    private Map<String, MigrationProcess> activeMigrationGroup;

    private boolean serviceReady;

    /**
     * Saves a migration configuration on the source and the destination, creates its status rows,
     * sends the configured event and returns a fresh job id. Throws before any change when the
     * destination lacks space.
     */
    private String saveMigrationConfig(MigrationConfig config, boolean restart) {
        if (!isValidDstSpaceForMigration(config)) {
            throw new ZebiException("Unable to configure migration due to insufficient space in destination pool/project. Please make sure there is sufficient space before reconfiguring migration.");
        }
        String jobId = UUID.randomUUID().toString();
        long startTime = new Date().getTime();
        Instant start = Instant.now();
        String guid = null;
        // get JDBC DAO from ZFS
        PoolResource poolResource = poolResourceService.getPoolResource(
                config.getSrcPoolName());
        JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);

        config.setJobId(jobId);
        config.setSrcHostName(clusterService.getArrayManagementAddress());
        config.setSrcHostGuid(clusterService.getManagementGuid());
        if (!config.getDstHostName().isEmpty()) {
            MigrationPartner partner = migrationPartnerDao.findByPeer(config.getDstHostName());
            if (partner != null) {
                config.setDstHostGuid(partner.getArray_guid());
            }
        } else {
            config.setDstHostGuid("");
        }
        // An unscheduled job, or one whose schedule time is already past, is set to start now. For
        // example a schedule time one hour ago becomes the current time.
        if (config.isSchedule() == false) {
            config.setScheduleTime(new Date().getTime());
        } else if (config.getScheduleTime() < new Date().getTime()) {
            config.setScheduleTime(new Date().getTime());
        }
        // On restart the existing guid is kept, so rows and in-memory entries keyed by it still
        // match; only the job id is new on every save.
        if (restart == false) {
            guid = UUID.randomUUID().toString();
            config.setGuid(guid);
        }
        config.setMigrationCompleted(false); // when new config is saved migration is not completed
        config.setDstCleanupPending(MigrationConfig.CleanupPending.NONE);
        config.setSrcFailureCleanupPending(true);
        config.setDstCutOverPending(true);

        logger.info("Saving migration config with guid {} and  jobid = {}.", config.getGuid(), jobId);

        // copy iscsi initiator info if present
        // initiator have to be created prior to databases
        if (restart == false) {
            // Initiators are copied only on a first save. When both lists are filled, only the
            // iSCSI initiators are created, because the Fibre Channel branch is an else.
            if (null != config.getNewIscsiInitiatorList() && !config.getNewIscsiInitiatorList().isEmpty()) {
                createIscsiInitiatorsOnDest(config.getDstHostName(), config.getNewIscsiInitiatorList());
            }
            // copy FiberChannel initiator info if present
            // initiator have to be created prior to databases
            else if (null != config.getNewFcInitiatorList() && !config.getNewFcInitiatorList().isEmpty()) {
                createFcInitiatorsOnDest(config.getDstHostName(), config.getNewFcInitiatorList());
            }
        }
        // establish trust with the destination and register this array as its migration partner
        if (!config.isLocalArrayMigration()) {
            ZebiInfo srcZebiInfo = zebiInfoService.getZebiInfo();
            jmxHelper.createMachineTrustForTarget(config.getDstHostName());
            IMigrationPartnerService service = getMigrationPartnerService("", config.getDstHostName());
            MigrationPartner targetEntity = new MigrationPartner(srcZebiInfo.getArrayMgmtIp(), srcZebiInfo.getHaId());
            service.saveMigrationPartnerAtDst(targetEntity);
        }
        // The returned configuration replaces the local one, so the id used for status rows and
        // for the destination copy below is the one saved at the source.
        config = migrationHelperService.saveConfiguration(config.getSrcPoolName(), config, restart, true);
        try {
            // The source copy is saved before the destination copy. A local migration stores a
            // second copy in the destination pool, with the last flag false where the source copy
            // had it true.
            if (config.isLocalArrayMigration()) {
                migrationHelperService.saveConfiguration(config.getDstPoolName(), config, restart, false);
            } else {
                IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
                service.saveConfigurationAtDst(config.getDstPoolName(), config, restart, false);
            }
        } catch (Exception e) {
            logger.error("Error while saving migration configuration in partner.", e);
            // delete the config saved at source to avoid partially saved migration config
            // if error occurred saving the config at destination host.
            if (restart == false) {
                logger.debug("Deleting saved config {} from source.", config);
                dao.delete(config);
            }
            throw new ZebiException("Error while saving migration configuration in partner. ", e);
        }

        // The time taken covers validation through both configuration saves; it excludes creating
        // the status rows.
        long endTime = new Date().getTime();
        Instant end = Instant.now();
        Duration timeTaken = Duration.between(start, end);
        // create a migration status at source
        MigrationStatus status = new MigrationStatus();
        status.setGuid(config.getGuid());
        status.setStartTimestamp(startTime);
        status.setMigrationConfigId(config.getId());
        // A parent id of 0 marks the top-level status; per-volume rows point to its id instead.
        status.setParentId(0L);
        status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
        status.setCurrentStatus(MigrationStatus.State.NOT_STARTED);
        Map<String, String> migrationConfiguredMap = new HashMap<>();
        migrationConfiguredMap.put("startTime", String.valueOf(startTime));
        migrationConfiguredMap.put("endTime", String.valueOf(endTime));
        migrationConfiguredMap.put("timeTaken", String.valueOf(timeTaken.toMillis()));
        migrationConfiguredMap.put("status", "Completed");
        status.setMigrationConfigured(migrationConfiguredMap);
        logger.info("Saving migration status for migration config {}...", config);
        // On restart the old status rows for this configuration id are deleted before a fresh one
        // is inserted. A failed delete is only logged, so saving still goes on.
        if (restart) {
            try {
                statusDao.deleteByMigrationConfigID(config.getId());
            } catch (Exception e) {
                logger.error("Failed to delete the migration_status DB entry. ", e);
            }

        }
        // The returned row carries the generated id that the per-volume rows below use as their
        // parent id.
        status = statusDao.insert(status);
        config.setStatus(status);
        //Will exist only in case of project level migration.
        if (config.isProjectLevelMigration()) {
            List<String> srcVolumeNameList;
            srcVolumeNameList = config.getSrcDatasetList();
            for (String volumeName : srcVolumeNameList) {
                MigrationStatus lunStatus = new MigrationStatus();
                // For pool "p1", project "proj" and volume "v1" this gives "p1/Local/proj/v1".
                lunStatus.setBaseDataSetName(config.getSrcPoolName() + "/" + "Local" + "/" + config.getSrcProjectName() + "/" + volumeName);
                lunStatus.setParentId(config.getStatus().getId());
                lunStatus.setCurrentStatus(MigrationStatus.State.NOT_STARTED);
                lunStatus.setGuid(config.getGuid());
                lunStatus.setStartTimestamp(new Date().getTime());
                lunStatus.setMigrationConfigId(config.getId());
                lunStatus.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
                statusDao.insert(lunStatus);
            }
        }


        //Final config and status values for making it effective for async code to use.
        final MigrationConfig mconfig = config;
        final MigrationStatus mstatus = status;
        //send event
        Map<String, String> eventDescriptionParameters = new HashMap();
        String datasetType = config.isProjectLevelMigration() ? "Project" : "Volume";
        // A volume-level migration is named after the first source dataset; an empty list throws
        // here.
        String datasetName = config.isProjectLevelMigration() ? config.getSrcProjectName() : config.getSrcDatasetList().get(0);
        eventDescriptionParameters.put("<dataset_type>", datasetType);
        eventDescriptionParameters.put("<dataset_name>", datasetName);
        sendMigrationEvent(jobId, config.getDstHostName(), MigrationEventTypeIF.MIGRATION_CONFIGURED, MigrationStates.MIGRATION_CONFIGURED, "", config, eventDescriptionParameters);

        if (config.isTestHostConnectivity()) {
            ExecutorService executorService = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("Migration-Preparation", true, false));
            Runnable worker = new Runnable() {
                @Override
                public void run() {
                    try {
                        MigrationProcess process = new MigrationProcess(mconfig, mstatus);
                        // Writes to the active map take the service instance lock, the same lock
                        // startMigration uses.
                        synchronized (MigrationService.this) {
                            activeMigrationGroup.put(mconfig.getGuid(), process);
                        }
                        prepareMigration(mconfig);
                        testHostConnectivityCheck(mconfig);
                    } catch (Exception e) {
                        logger.error("Unable to do preparation for migration config {} . Reason :", mconfig, e);
                    } finally {
                        synchronized (MigrationService.this) {
                            activeMigrationGroup.remove(mconfig.getGuid());
                        }
                    }
                }
            };
            executorService.submit(worker);
        }

        return jobId;
    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    @AutoForward
    public List<MigrationStatus> getMigrationStatusAtLunLevel(MigrationConfig config) {
        List<MigrationStatus> migrationStatusList = new ArrayList<>();
        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
        migrationStatusList.addAll(statusDao.findAllLunLevelStatusByParentId(config.getStatus().getId()));
        return migrationStatusList;
    }

    /**
     * Only jobs in the in-memory active map are found; any other guid gives null.
     */
    public MigrationStatus getMigrationStatusById(String guid) {
        MigrationStatus status = null;
        if (!serviceReady) {
            throw new ZebiException("Migration service is not ready yet.");
        }
        if (null == guid) {
            throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
                    "Invalid migration configuration (No ID)");
        }
        MigrationProcess process = activeMigrationGroup.get(guid);
        if (null != process) {
            status = process.getStatus();
        }
        return status;
    }

    /**
     * Returns true when any configuration on the pool has a status that does not allow deleting
     * it. Null configurations and null statuses are skipped.
     */
    public boolean checkIfMigrationIsActiveOnPool(Pool pool) {
        List<MigrationConfig> configList = migrationHelperService.loadAllMigrationConfig(pool);
        for (MigrationConfig config : configList) {
            if (null != config && null != config.getStatus()) {
                if (!config.getStatus().isDeleteConfigAllowed()) {
                    return true;
                }
            }
        }
        return false;
    }

    @RemotingInclude
    @Secured("auth#")
    public List<MigrationConfig> loadAllMigrationConfig() {
        List<MigrationConfig> migrationconfigList = new ArrayList<>();

        List<Pool> lightPoolList = poolService.getLightPoolListHA(false);
        for (Pool p : lightPoolList) {
            migrationconfigList.addAll(migrationHelperService.loadAllMigrationConfig(p));
        }
        return migrationconfigList;
    }

    public List<MigrationConfig> loadAllSrcMigrationConfig() {
        List<MigrationConfig> migrationconfigList = new ArrayList<>();

        List<Pool> lightPoolList = poolService.getLightPoolListHA(false);
        for (Pool p : lightPoolList) {
            migrationconfigList.addAll(migrationHelperService.loadAllSourceMigrationConfig(p));
        }
        return migrationconfigList;

    }

    public List<MigrationConfig> loadAllDstMigrationConfig() {
        List<MigrationConfig> migrationconfigList = new ArrayList<>();

        List<Pool> lightPoolList = poolService.getLightPoolListHA(false);
        for (Pool p : lightPoolList) {
            migrationconfigList.addAll(migrationHelperService.loadAllDestinationMigrationConfig(p));
        }
        return migrationconfigList;
    }

    /**
     * Starts or resumes a migration. It returns quietly when CPU is short, the pool is cooling off
     * or the job is paused without resume. Any exception marks the job and its volume rows ERROR,
     * runs cleanup and sends a failure event instead of propagating.
     */
    public void startMigration(MigrationConfig config, boolean resume) {

        String jobId = config.getJobId();

        //Common event params
        Map<String, String> eventDescriptionParameters = new HashMap();
        String datasetType = config.isProjectLevelMigration() ? "Project" : "Volume";
        String datasetName = config.isProjectLevelMigration() ? config.getSrcProjectName() : config.getSrcDatasetList().get(0);
        eventDescriptionParameters.put("<dataset_type>", datasetType);
        eventDescriptionParameters.put("<dataset_name>", datasetName);

        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
        JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
        MigrationStatus status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
        try {
            // The paused flag is cleared and persisted first, so a resume that fails later still
            // leaves the job unpaused.
            if (resume && config.isPaused()) {
                config.setPaused(false);
                dao.savePauseStatus(config);
            }

            // The controller and remote sync checks are skipped once the job is completing or can
            // no longer be aborted.
            if (status.getCurrentStatus() != MigrationStatus.State.COMPLETING &&
                    this.isAbortAble(config)) {

                if (isDstPoolActiveOnCurrentController(config)) {
                    throw new ZebiException("Source and destination pools are active on same controller.");
                }

                if (!isRemoteSyncModeEnabled(config)) {
                    throw new ZebiException("Unable to start migration job due to an internal error during migration prepare. Please restart migration again.");
                }
            }

            // Space and CPU are checked only while the job is PREPARED. Low or unknown CPU returns
            // without an error and leaves the state as it is. The reason goes into the preparation
            // map, which the finally block writes back even on success, when the reason has been
            // removed.
            if (status.getCurrentStatus() == MigrationStatus.State.PREPARED) {
                if (!isValidDstSpaceForMigration(config)) {
                    throw new ZebiException("Migration failed as destination pool/project doesn't have enough space.");
                }

                Map<String, String> statusMap = status.getMigrationPreparation();
                try {
                    boolean sufficientCPUAvailable = checkCPUUtilisatonForMigrationAtSrcSide(config);

                    if (!sufficientCPUAvailable) {
                        logger.warn("Sufficient CPU is not available at source to start migration for config: {}", config);
                        statusMap.put("cpuUsage", "Sufficient CPU is not available at source to start migration.");
                        return;
                    }

                    sufficientCPUAvailable = checkCPUUtilisatonForMigrationAtDstSide(config);
                    if (!sufficientCPUAvailable) {
                        logger.warn("Sufficient CPU is not available at destination to start migration for config: {}", config);
                        statusMap.put("cpuUsage", "Sufficient CPU is not available at destination to start migration.");
                        return;
                    }
                    statusMap.remove("cpuUsage");
                } catch (Exception ex) {
                    logger.error("Error while fetching current CPU usage for config: {}", config, ex);
                    statusMap.put("cpuUsage", "Fetching current CPU usage...");
                    return;
                } finally {
                    status.setMigrationPreparation(statusMap);
                    statusDao.update(status);
                }
            }

            logger.info("Starting Migration for config:'{}' with resume:'{}'.", config, resume);
            if (!serviceReady) {
                throw new ZebiException("Migration service is not ready yet.");
            }
            Long id = config.getId();
            if (null == id) {
                throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
                        "Invalid migration configuration (No ID)");
            }
            if (null == poolResource || poolResource.isCoolingOffPeriod()) {
                logger.warn("Ignore starting Migration {} while pool in cooling off period", config);
                return;
            }
            if (config != null && status != null) {
                status.setMigrationConfigId(config.getId());
            }
            if (config.isPaused() && !resume) {
                logger.warn("Migration {} is paused. Manual resume is required to start it.", config);
                return;
            }
            MigrationProcess process = new MigrationProcess(config, status);//build object from config, status
            // An existing entry is replaced unless it is already MIGRATING, including an entry
            // left by preparation.
            synchronized (this) {
                MigrationProcess existProcess = activeMigrationGroup.get(config.getGuid());
                if (null != existProcess) {
                    if (existProcess.getStatus().getCurrentStatus() == MigrationStatus.State.MIGRATING) {
                        throw new MigrationException(
                                MigrationException.MigrationErrorCode.MIGRATION_RUNNING,
                                "Migration has already started.");
                    }
                }
                activeMigrationGroup.put(config.getGuid(), process);
            }
            process.setConfig(config);
            statusDao.update(status);

            // Tasks left from an earlier run switch the process to RESTART so the runner resumes
            // them.
            List<MigrationTask> taskList = buildUnfinishedTasks(config);
            if (null != taskList && taskList.size() > 0) {
                logger.debug("Found Migration tasks:{} to be resumed.", taskList.size());
                process.setTaskList(taskList);
                process.getStatus().setCurrentStatus(MigrationStatus.State.RESTART);
            }
            // The migration runs asynchronously, so returning here does not mean it has finished.
            migrationExecutor.execute(new MigrationRunner(process, jobId));
        }
        catch (Exception e) {
            logger.error("Migration failed to start. Reason: ", e.getMessage(), e);
            status.setCurrentStatus(MigrationStatus.State.ERROR);
            status.setErrMessageForUser(e.getMessage());
            status.setErrMsg(e.getMessage());
            status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
            try {
                statusDao.update(status);
            } catch (Exception ex) {
                logger.error("Failed to update migration status for migration config {} ", config, ex);
            }
            if (config.isProjectLevelMigration()) {
                List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
                for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
                    lunLevelstatus.setCurrentStatus(MigrationStatus.State.ERROR);
                    statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                }
            }
            // The failed job is dropped from the active map, so getMigrationStatusById no longer
            // returns it.
            if (MigrationStatus.State.ERROR == status.getCurrentStatus()) {
                synchronized (this) {
                    activeMigrationGroup.remove(config.getGuid());
                }
            }
            // A failed cleanup is only logged so that the failure event is still sent.
            try {
                logger.debug("Invoking cleanup for failed migration with config {} ", config);
                cleanUpAtFailedState(config);
            } catch (Exception ex) {
                logger.error("Failed to cleanup migration for migration config {} ", config, ex);
            }

            //send event.
            eventDescriptionParameters.put("<failure_message>", e.getMessage());
            SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
            sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_FAILED, MigrationStates.MIGRATION_FAILED, config, eventLogIF.getErrorMessage(), eventDescriptionParameters);

            logger.error("Failed to migrate " + datasetType + "'" + datasetName + "'. Reason : " + e.getMessage(), e);
        }
    }

    /**
     * Tasks are looked up by the configuration's numeric id.
     */
    private List<MigrationTask> buildUnfinishedTasks(MigrationConfig config) {
        logger.debug("Checking for unfinished tasks for migration config {}", config);
        List<MigrationTask> taskList = new ArrayList<>();
        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationTaskDao dao = poolResource.getDao(JdbcMigrationTaskDao.class);
        taskList.addAll(dao.findByGuid(config.getId()));
        return taskList;
    }

    @Override
    @AutoForward
    public boolean createDstProject(MigrationConfig config) {
        logger.info("Creating destination project...");
        boolean success = false;
        String srcProjectPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName();
        Project srcProject = projectService.getProject(srcProjectPath);
        IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(),
                config.getDstHostName());
        String dstProjectPath = config.getDstPoolName() + "/Local/" + config.getDstProjectName();
        boolean projectExistsInDst = service.dstDataSetPathExists(dstProjectPath);
        if (!projectExistsInDst) {
            srcProject.setPoolName(config.getDstPoolName());
            srcProject.setProjectName(config.getDstProjectName());
            srcProject.setEdit(false);
            srcProject.setMountPoint("/export/"+config.getDstProjectName());
            srcProject.setMigrationDestination(true);
            service.createDstProject(srcProject);
            success = true;
        } else {
            logger.info("Project {} already exists in migration partner.", config.getDstProjectName());
        }
        return success;

    }
}
