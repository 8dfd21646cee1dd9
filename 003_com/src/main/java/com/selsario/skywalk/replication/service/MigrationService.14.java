package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcMigrationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationTaskDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStates;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.solaris.lib.stmf.StmfLu;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring service exposed as a remoting destination. It owns the background loop that starts,
 * resumes and throttles migrations for every pool in the light pool list, plus the restart and
 * cleanup helpers those migrations rely on.
 */
@Service("migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {

    @Autowired
    ReplicationConfigService replicationConfigService;

    @Autowired
    SubProjectService subProjectService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    private PoolService poolService;

    @Autowired
    private MigrationHelperService migrationHelperService;

    @Autowired
    private SyncReplicationService syncReplicationService;

    /**
     * Per-source-pool cap on migrations held in activeMigrationGroup, enforced in the worker loop.
     * With a value of 0 or below, only configs that are CONNECTED, or NOT_CONNECTED with a manual
     * cutover initiated, can be started.
     */
    @Value("${source.migration.thread.pool.count}")
    public int sourceMigrationThreadCount;

    /* Active migration job wrappers indexed by config guid. */
    private Map<String, MigrationProcess> activeMigrationGroup;


    /**
     * Cleans up migration DB Entries.
     *
     * @param config  Migration Configuration.
     * @param srcPoolname  Source Pool Name.
     * @param partialCleanup  Flag to check partial migration cleanup
     * @param zfsDatasetPath  Source Volume ZFS path
     */
    private void cleanupMigrationDBData(MigrationConfig config, String srcPoolname, boolean partialCleanup, String zfsDatasetPath) {

        // Each delete sits in its own try block, so a failure is logged and the later deletes
        // still run. A full cleanup removes the config row, all of its status rows and all of its
        // tasks. A partial cleanup with a dataset path keeps the config row and removes only that
        // dataset's status row and tasks. A partial cleanup with an empty path keeps config and
        // status but still removes every task of the config.
        JdbcMigrationConfigDao configdao = null;
        JdbcMigrationStatusDao statusDao = null;
        JdbcMigrationTaskDao taskDao = null;
        PoolResource poolResource = null;
        List<MigrationStatus> statusForEachLun = new ArrayList<MigrationStatus>();
        try {
            poolResource = poolResourceService.getPoolResource(srcPoolname);
            configdao = poolResource.getDao(JdbcMigrationConfigDao.class);
            statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
            taskDao = poolResource.getDao(JdbcMigrationTaskDao.class);
            //Remove mig config DB entry
            try {
                if ( !partialCleanup ) {
                    configdao.deleteById(config.getId());
                }
            } catch (Exception e) {
                logger.error("Failed to delete the migration_config DB entry.", e);
            }
            //Remove mig_status DB entry
            try {
                // The dataset path match ignores case, and only the first matching LUN-level
                // status row is deleted.
                if ( partialCleanup && !zfsDatasetPath.isEmpty() ) {
                    statusForEachLun = getMigrationStatusAtLunLevel(config);
                    for (MigrationStatus status : statusForEachLun) {
                        if (status.getBaseDataSetName().compareToIgnoreCase(zfsDatasetPath) == 0) {
                            statusDao.delete(status);
                            break;
                        }
                    }
                } else {
                    if ( !partialCleanup ) {
                        statusDao.deleteByMigrationConfigID(config.getId());
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to delete the migration_status DB entry.", e);
            }
            //Remove mig_task DB entry
            try {
                if ( partialCleanup && !zfsDatasetPath.isEmpty() ) {
                    SubProject subProjDataset = subProjectService.getSubProject(zfsDatasetPath);
                    taskDao.deleteMigrationTasksForVolume(config.getId(), subProjDataset.getName());
                } else {
                    taskDao.deleteMigrationTasks(config.getId());
                }
                // Replication entries are removed in both modes, but only when the task delete
                // above did not throw, because they share one try block.
                deleteReplicationDBEntries(config);
            } catch (Exception e) {
                logger.error("Failed to delete the migration_task DB entry.", e);
            }
        } catch (Exception e) {
            logger.error("Failed during migration DB cleanup.", e);
        }
    }

    /**
     * Only checked when no destination host name is set, meaning the destination is expected to be
     * a pool on this system. Returns true when that pool is imported on this controller as well.
     * With a host name set, this always returns false.
     */
    private boolean isDstPoolActiveOnCurrentController(MigrationConfig config) {
        if (StringUtils.isEmpty(config.getDstHostName())) {
            List<Pool> poolList = poolService.getLightPoolList(false);
            for (Pool pool : poolList) {
                if (pool.getPoolName().equals(config.getDstPoolName())) {
                    logger.error("Both pools are active on same controller.Please check HA configurations.");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *  MigrationWorker thread that runs with a 1 minute interval to start scheduled migrations and to
     *  continue migrations that are not yet finished.
     */
    public class MigrationWorker implements Runnable {

        /**
         * Field initializers run on the constructing thread, so this captures the caller's
         * authentication. run() installs it on the worker thread so secured service calls made
         * from the loop carry the same identity.
         */
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        @Override
        public void run() {
            List<MigrationConfig> configList = null;
            MigrationStatus status = null;
            MigrationConfig config = null;

            int activeMigrationCount = 0;
            logger.info("Starting migration worker thread with interval of 1 minute....");
            SecurityContextHolder.getContext().setAuthentication(auth);
            //Clean up stale targets.
            cleanupInactiveTargets();
            // This loop never exits. An interrupt during the sleep is logged and the next pass
            // still runs. Each config has its own try block, so one failing config does not stop
            // the others in the same pool.
            while (true) {
                try {
                    List<Pool> poolList = poolService.getLightPoolList(false);
                    for (int i = 0; i < poolList.size(); i++) {
                    PoolResource poolResource = poolResourceService.getPoolResource(poolList.get(i).getPoolName());
                    JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
                    JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
                    configList = dao.findLatestMigrationConfig();
                    logger.trace("Loading active migration config from pool {}...", poolList.get(i).getPoolName());
                    for (int j = 0; j < configList.size(); j++) {
                        try {
                            config = configList.get(j);
                            // Configs that already have a process in activeMigrationGroup are left
                            // alone. Only idle configs are evaluated on each pass.
                            if (!activeMigrationGroup.containsKey(config.getGuid())) {
                                //Check the migration status of the migration config
                                status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(),config.getGuid());
                                // Connectivity is refreshed only for NOT_CONNECTED and CONNECTED
                                // states. If the refresh fails, it is logged and the config is
                                // still evaluated with the status already read.
                                if ( null != status &&
                                        (status.getCurrentStatus() == MigrationStatus.State.NOT_CONNECTED ||
                                                status.getCurrentStatus() == MigrationStatus.State.CONNECTED ) ) {
                                    try {
                                        updateConnectivityStatus(config, status);
                                    } catch (Exception e) {
                                        logger.error("Unable to update the connectivity status for migration config = {}", config, e);
                                    }
                                }
                                // A NOT_CONNECTED config waits unless the manualCutoverInitiated
                                // key is present in its connection map.
                                if ( status.getCurrentStatus() == MigrationStatus.State.NOT_CONNECTED &&
                                        null == status.getMigrationConnected().get("manualCutoverInitiated") ) {
                                    continue;
                                }
                                // A PAUSED config gets a new host connectivity test only when its
                                // preparation status equals the DESTINATION_IO_PATH_CHECK_FAILED
                                // message.
                                if ( status.getCurrentStatus() == MigrationStatus.State.PAUSED ) {
                                    String checkConnectivity = (String) status.getMigrationPreparation()
                                            .get("status");
                                    if ( checkConnectivity.compareTo(MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED.getMessage()) == 0 ) {
                                        logger.info("Testing host connectivity for migration with config {}", config);
                                        testHostConnectivityCheck(config);
                                    }
                                    if ( status.getCurrentStatus() == MigrationStatus.State.PAUSED ) {
                                        continue;
                                    }
                                }

                                // CONNECTED configs, and NOT_CONNECTED ones with manual cutover
                                // initiated, bypass the per-pool cap; a missing flag reads as
                                // false through Boolean.valueOf. For example, with a cap of 2 and
                                // two active processes on pool p1, a third NOT_STARTED config on
                                // p1 is skipped until a later pass.
                                if ( status.getCurrentStatus() != MigrationStatus.State.CONNECTED &&
                                        !(status.getCurrentStatus() == MigrationStatus.State.NOT_CONNECTED &&
                                                Boolean.valueOf((String) status.getMigrationConnected().get("manualCutoverInitiated"))) ) {
                                    activeMigrationCount = getActiveMigrationCountForPool(poolList.get(i).getPoolName());
                                    if (activeMigrationCount >= sourceMigrationThreadCount) {
                                        continue;
                                    }
                                }
                                /**
                                 * If config is scheduled and scheduleStartTime is in future, we will wait to run
                                 * else we will run the config
                                 */
                                if (null != status) {
                                    // A CONNECTED config moves on only with automatic cutover or
                                    // an initiated manual cutover. Otherwise it stays connected
                                    // and waits.
                                    if ((status.getCurrentStatus() != MigrationStatus.State.CONNECTED) ||
                                            config.isAutomaticCutOver() || Boolean.valueOf((String) status
                                                    .getMigrationConnected().get("manualCutoverInitiated"))) {
                                        // A schedule time still in the future holds the config
                                        // back. A RESUMING config is set back to NOT_STARTED,
                                        // together with its LUN-level rows for project-level
                                        // migrations, unless every source LU is in SOURCE remote
                                        // sync mode. The later run then goes through
                                        // prepareMigration again.
                                        if (config.isSchedule() && config.getScheduleTime() - System.currentTimeMillis() > 0) {
                                            if (status.getCurrentStatus() == MigrationStatus.State.RESUMING
                                                    && !isRemoteSyncModeEnabled(config)) { //Bring the status from resuming back to not started
                                                status.setCurrentStatus(MigrationStatus.State.NOT_STARTED);
                                                statusDao.update(status);
                                                if (config.isProjectLevelMigration()) { //If Project level migration, bring LUN level migration status from resuming to not started
                                                    List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
                                                    for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
                                                        lunLevelstatus.setCurrentStatus(MigrationStatus.State.NOT_STARTED);
                                                        statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                                                    }
                                                }
                                            }
                                        } else {
                                            logger.info("Migration Status : {} for migration config : {}", status, config);
                                            logger.debug("Starting migration for  migration config : {}...", config);
                                            logger.debug("Migration start Time = " + new Date());
                                            config.setStatus(status);
                                            // NOT_STARTED is prepared and then started, and
                                            // PREPARED is started directly; both pass false.
                                            // RESUMING and every other state not matched here pass
                                            // true.
                                            if (status.getCurrentStatus() == MigrationStatus.State.NOT_STARTED) {
                                                prepareMigration(config);
                                                startMigration(config, false);
                                            } else if (status.getCurrentStatus() == MigrationStatus.State.PREPARED) {
                                                startMigration(config, false);
                                            } else if (status.getCurrentStatus() == MigrationStatus.State.PREPARING) {
                                                // A PREPARING config that still shows the
                                                // CHECKING_DESTINATION_IO_PATHS message resumes its
                                                // connectivity test. One with no preparation status
                                                // at all is aborted and restarted.
                                                if (status.getMigrationPreparation() != null && status.getMigrationPreparation().get("status") != null) {
                                                    String checkConnectivity = (String) status.getMigrationPreparation().get("status");
                                                    if (checkConnectivity.compareTo(MigrationStates.CHECKING_DESTINATION_IO_PATHS.getMessage()) == 0) {
                                                        logger.debug("Testing host connectivity for migration with config {}", config);
                                                        testHostConnectivityCheck(config);
                                                    }
                                                } else {
                                                    logger.debug("Aborting migration with config {} as migration is in status PREPARING.", config);
                                                    // The abort must come first, because
                                                    // restartMigration accepts only a config whose
                                                    // status is ABORTED.
                                                    abortMigration(config, true);
                                                    restartMigration(config);
                                                }
                                            } else if (status.getCurrentStatus() == MigrationStatus.State.RESUMING) {
                                                if (isRemoteSyncModeEnabled(config)) {
                                                    startMigration(config, true);
                                                } else {
                                                    prepareMigration(config);
                                                    startMigration(config, true);
                                                }
                                            } else {
                                                startMigration(config, true);
                                            }
                                        }
                                    }
                                } else {
                                    logger.error("No migration status found for migration config : {}.", config);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Exception while running migration config : {} .", config, e);
                        }
                    }
                }
                } catch (Exception e) {
                    logger.error("Unable to run the migration worker thread.", e);
                }
                try {
                    // 60000 ms gives the one-minute interval between passes.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    logger.error("Unable to sleep the migration worker thread for 1 min.", e);
                }
            }
        }
    }

    /**
     * Returns true only when every source LU reports remote sync mode SOURCE, compared
     * case-insensitively. It stops at the first LU with another mode, and an empty dataset list
     * yields true. Volume paths are built as pool/Local/project/volume.
     */
    private boolean isRemoteSyncModeEnabled(MigrationConfig config) {

        boolean isEnabled = true;
        List<String> srcVolumeNameList = config.getSrcDatasetList();

        for (String volumeName : srcVolumeNameList) {
            String zfsPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName() + "/" + volumeName;

            Volume srcVol = (Volume) subProjectService.getSubProject(zfsPath);
            StmfLu srcStmflu = new StmfLu(srcVol.getLuName());
            logger.info("Source lu remote sync mode :: {}", srcStmflu.getRemoteSyncMode());
            if (!srcStmflu.getRemoteSyncMode().equalsIgnoreCase("SOURCE")) {
                isEnabled = false;
                break;
            }
        }
        return isEnabled;
    }


    /**
     * Removes all the stale targets on the system.
     */
    private void cleanupInactiveTargets() {
        // Target cleanup starts from all remote internal targets. It first removes those holding a
        // sync replication partner floating IP, then those used by any migration not COMPLETED,
        // ERROR or ABORTED, and cleans up whatever remains. Everything is in one try block, so a
        // failure anywhere, for example while loading configs, skips all cleanup for this call.
        try {
            List<String> allRemoteInternalTargetList = migrationHelperService.getTargetList();

            SyncRepPairConfig syncRepPairConfig = syncReplicationService.getSyncRepPairConfiguration();
            if (null != syncRepPairConfig) {
                String targetHost = syncRepPairConfig.getSyncRepPartnerConfig().getPartnerHostName();
                List<SyncRepPoolPairConfig> poolPairConfigList = syncReplicationService.getSyncRepPoolPairList(targetHost);
                List<String> syncrepPartnerIpList = new ArrayList<String>();
                for (SyncRepPoolPairConfig poolPair : poolPairConfigList) {
                    syncrepPartnerIpList.addAll(poolPair.getPartnerPoolFloatingIPList());
                }
                List<String> syncrepTargetList = new ArrayList<String>();
                for (String remoteInternalTarget : allRemoteInternalTargetList) {
                    for (String syncrepPartnerIp : syncrepPartnerIpList) {
                        // The IP match is a substring test: a target counts as a sync replication
                        // target if the IP appears anywhere in its name.
                        if (remoteInternalTarget.contains(syncrepPartnerIp)) {
                            syncrepTargetList.add(remoteInternalTarget);
                            break;
                        }
                    }
                }
                logger.info("Syncrep active remote internal target list : {} ", syncrepTargetList);
                allRemoteInternalTargetList.removeAll(syncrepTargetList);
            }

            List<MigrationConfig> migrationConfigList = loadAllMigrationConfig();
            logger.info("All migration config list : {}", migrationConfigList);
            List<MigrationConfig> migConfigList = new ArrayList<MigrationConfig>();
            List<String> activeRemoteInternalTargetList = new ArrayList<String>();
            for (MigrationConfig migConfig : migrationConfigList) {
                // COMPLETED, ERROR and ABORTED are treated as finished. Their targets become
                // eligible for cleanup.
                if ( !migConfig.getStatus().getCurrentStatus().equals(MigrationStatus.State.COMPLETED)
                        && !migConfig.getStatus().getCurrentStatus().equals(MigrationStatus.State.ERROR)
                        && !migConfig.getStatus().getCurrentStatus().equals(MigrationStatus.State.ABORTED)) {

                    migConfigList.add(migConfig);
                }
            }
            logger.info("Active migration config list : {}", migConfigList);
            for (MigrationConfig migrationConfig : migConfigList) {
               activeRemoteInternalTargetList.addAll(getRemoteTargetList(migrationConfig));
            }
            logger.info("Active remote internal target list : {}", activeRemoteInternalTargetList);

            allRemoteInternalTargetList.removeAll(activeRemoteInternalTargetList);
            for (String remoteInternalTarget : allRemoteInternalTargetList) {
                migrationHelperService.cleanupTarget(remoteInternalTarget);
            }
        } catch (Exception e) {
            logger.error("Unable to clean up inactive targets. ", e);
        }
    }

    /**
     * Counts processes whose source pool name equals poolName, ignoring case.
     */
    private int getActiveMigrationCountForPool(String poolName) {
        int count = 0;
        Collection<MigrationProcess> activeProcess = activeMigrationGroup.values();
        for (MigrationProcess process : activeProcess) {
            if (process.getConfig().getSrcPoolName().equalsIgnoreCase(poolName)) {
                count++;
            }
        }
       return count;
    }

    /**
     * Restarts incomplete/failed migration
     *
     * @param  config   migration config
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public void restartMigration(MigrationConfig config) {
        // Preconditions are checked in this order: the config is non-null, every source dataset
        // exists, an ERROR state is aborted, the status must then be ABORTED, and the destination
        // pool must not be imported on this controller. Only after all of them pass are the
        // destination datasets cleaned and the config saved again. Every failure, including the
        // null config check, reaches the caller as an UNKNOWN MigrationException that carries the
        // inner message.
        try {
            if (null == config) {
                logger.debug("Unable to restart migration. Invalid Migration configuration.");
                throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
                        "Invalid Migration configuration.");
            }
            for (String srcDataset : config.getSrcDatasetList()) {
                String srcDatasetPath = config.getSrcDatasetPath(srcDataset);
                if (!libzfs_2.exists(srcDatasetPath)) {
                    throw new ZebiException("Source dataset '" + srcDatasetPath + "' configured as part of migration does" +
                            " not exists. " +
                            "Please delete existing config and reconfigure migration job to continue.");
                }
            }
            logger.debug("Restarting migration. Config: '{}'", config);
            MigrationStatus status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
            if (status.getCurrentStatus() == MigrationStatus.State.ERROR) {
                abortMigration(config, true);
            }
            // Status is read again because the abort above changes the stored state.
            status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
            if (status.getCurrentStatus() != MigrationStatus.State.ABORTED) {
                throw new ZebiException("Migration should be in failed or aborted state to restart migration.");
            }
            if (isDstPoolActiveOnCurrentController(config)) {
                throw new ZebiException("Source and destination pools are active on same controller.");
            }
            cleanUpDstDatasets(config);
            saveMigrationConfig(config, true);
            logger.info("Successfully restarted migration with config: '{}'", config);
        } catch (Exception e) {
            logger.error("Unable to restart migration ", e);
            throw new MigrationException(MigrationException.MigrationErrorCode.UNKNOWN,
                    " Unable to restart migration. " + e.getMessage(), e);
        }
    }

    /**
     * Returns each source volume in the migration.
     *
     *
     * @param config Migration config
     * @return Volume list in the migration config.
     */
    @RemotingInclude
    @Secured("auth#")
    public List<Volume> getSrcVolumeList(MigrationConfig config) {
        // Each source dataset path is cast to Volume. Any failure, including a dataset that cannot
        // be loaded, is rethrown as a ZebiException.
        logger.info("Getting all volumes for migration config: {}", config);
        List<Volume> volumeList = new ArrayList<Volume>();
        try {
            for (String volumeName : config.getSrcDatasetList()) {
                String zfsPath = config.getSrcDatasetPath(volumeName);
                Volume srcVol = (Volume) subProjectService.getSubProject(zfsPath);
                volumeList.add(srcVol);
            }
            return volumeList;
        } catch (Exception e) {
            throw new ZebiException("Unable to get volume list.", e);
        }
    }


    /**
     * Handles Migration configurations if any FM event detected.
     *
     *
     * luNameList list of LU names to be handled.
     */
    public void handleFMEvent(List<String> luNameList) {
        // Returns at once. The LU list is handled on a new single-thread executor created per
        // call, and exceptions from that work are only logged.
        logger.info("FM Events got for luName list = {}.", luNameList);
        ExecutorService executorService = Executors.newSingleThreadExecutor(
                new SelsarioThreadFactory("Handle-Fm-Event-migration", true, false));
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                try {
                    runHandleFMEvent(luNameList);

                } catch (Exception e) {
                    logger.error("Unable to handle FM event for guid = '{}' .", luNameList, e);
                }
            }
        };
        executorService.submit(worker);
    }

    /**
     * Deletes replication DB entries of the migration's source dataset.
     *
     *
     * config  migration config
     *
     */
    @AutoForward
    private void deleteReplicationDBEntries(MigrationConfig config) {

        // Acts only on the source side of a migration. The replication config is removed through
        // the replication config service and its tasks through the task DAO. Failures are logged
        // and not rethrown, so the caller's cleanup continues.
        try {
            if (config.isSourceConfig()) {
                logger.info("Deleting replication db entries for migration config: '{}' .", config);
                PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
                JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
                JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);
                ReplicationConfig replicationConfig = getReplicationConfigForSourceDataset(config.getSrcPoolName(),
                                                                         config.getSrcProjectName(), config.getSrcDatasetList());
                //Remove replication DB entries for local dataset
                if (replicationConfig != null) {
                    replicationConfigService.deleteConfig(replicationConfig);
                    replicationTaskDao.deleteByConfigId(replicationConfig.getId());
                }
            }
        } catch (Exception e) {
            logger.error("Unable to delete the replication related DB entries for migration {} ", config, e);
        }
    }


    /**
     * If no event log exists for the config's job id, generate a new job id and store it
     * in the db together with the schedule time.
     *
     *
     * config  migration config
     *
     */
    private String checkAndUpdateMigrationConfigJobId(MigrationConfig config) {
        // An existing event log for the current job id means that id is reused. Otherwise a random
        // UUID becomes the job id and is stored together with the config's current schedule time.
        String jobId;
        SystemEventLogIF eventLogIF = getMigrationEventLog(config.getJobId());
        if (eventLogIF == null) {
            jobId = UUID.randomUUID().toString();
            config.setJobId(jobId);
            PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
            JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);
            configDao.updateJobIdAndScheduleTime(config);
            logger.debug("Created and updated new job id {} and schedule time {} for config {}",
                    jobId, config.getScheduleTime(), config);
        } else {
            jobId = config.getJobId();
        }
        return jobId;
    }
}
