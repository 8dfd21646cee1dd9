package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventTypeIF;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcMigrationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationTaskDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStates;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationTask;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {

    @Autowired
    ClusterService clusterService;

    @Autowired
    SubProjectService subProjectService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    private MigrationHelperService migrationHelperService;

    /**
     * Keyed by migration config GUID. Removals are done under the lock on this service.
     */
    private Map<String, MigrationProcess> activeMigrationGroup;

    @RemotingInclude
    public Map<String, List<String>> getLunCutOverReadinessStatus(MigrationConfig config) {
        return getLunCutOverReadinessStatus(config, true);
    }

    /**
     * For a local-array migration the readiness check runs against the destination pool on this
     * array. Otherwise it runs on the destination partner.
     */
    public Map<String, List<String>> getLunCutOverReadinessStatus(MigrationConfig config, boolean log) {
        Map<String, List<String>> lunCutOverRedinessStatus = new HashMap<String, List<String>>();
        if (config.isLocalArrayMigration()) {
            lunCutOverRedinessStatus = migrationHelperService.getLunCutOverReadinessStatus(config.getDstPoolName(), config, log);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
            lunCutOverRedinessStatus = service.getLunCutOverReadinessStatusAtDst(config, log);
        }
        return lunCutOverRedinessStatus;
    }

    @Override
    @RemotingInclude
    @Secured({"auth#"})
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<String> listSubProjectExistOnDst(String srcPoolName, String targetName, Map<String, String> volPathGuidMap) {
        List<String> datasetList = new ArrayList<String>();
        // An empty targetName means the lookup is done locally. Otherwise the partner is resolved
        // by name alone.
        if (StringUtil.isEmpty(targetName)) {
            datasetList = migrationHelperService.listSubProjectsExistOnDst(volPathGuidMap, targetName);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", targetName);
            datasetList = service.listSubProjectsExistOnDst(volPathGuidMap, targetName);
        }
        return datasetList;
    }

    /**
     * Destination-side cleanup failures are logged and swallowed, so the local target and DB
     * cleanup below always runs.
     */
    public void cleanUpMigrationPartner(String hostName, String arrayGuid) {
        try {
            String srcHostName = clusterService.getArrayManagementAddress();
            String srcArrayGuid = clusterService.getManagementGuid();
            // The partner is located by host name alone, with an empty GUID.
            IMigrationPartnerService service = getMigrationPartnerService("", hostName);
            service.cleanupRemoteTargetsAtDst(srcArrayGuid);
            service.deleteMigrationPartnerDBEntriesInDst(srcHostName, srcArrayGuid);
        } catch (Exception e) {
            logger.error("Unable to delete migration partner entries on destination", e);
        }
        migrationHelperService.cleanupRemoteTargets(arrayGuid);
        migrationHelperService.deleteMigrationPartnerDBEntries(hostName, arrayGuid);
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("auth#")
    public void manualCutover(MigrationConfig migrationConfig) {
        logger.debug("Executing manual cutover for migration config : " + migrationConfig);
        MigrationStatus status = null;
        JdbcMigrationStatusDao statusDao = null;
        if (null == migrationConfig) {
            throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR, "Invalid Migration configuration.");
        }
        try {
            PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
            statusDao = (JdbcMigrationStatusDao) poolResource.getDao(JdbcMigrationStatusDao.class);
            status = statusDao.findByGuid(migrationConfig.getGuid());
            // Only a CONNECTED job with automatic cutover is refused here. NOT_CONNECTED and every
            // other state pass this check.
            if (status.getCurrentStatus() != MigrationStatus.State.NOT_CONNECTED) {
                if (status.getCurrentStatus() == MigrationStatus.State.CONNECTED) {
                    if (migrationConfig.isAutomaticCutOver()) {
                        throw new MigrationException(MigrationException.MigrationErrorCode.MANUAL_CUTOVER_ERROR,
                                "Manual cutover not allowed for this migration job.");
                    }
                }
            }
            // The "manualCutoverInitiated" key acts as a one-time flag. Any non-null value rejects
            // a second request, and the flag is stored as "true" and persisted before returning.
            if (status.getMigrationConnected().get("manualCutoverInitiated") != null) {
                throw new MigrationException(MigrationException.MigrationErrorCode.MANUAL_CUTOVER_ERROR,
                        "Manual cutover already in progress for this migration job.");
            }
            status.getMigrationConnected().put("manualCutoverInitiated", Boolean.TRUE.toString());
            statusDao.update(status);
        } catch (Exception e) {
            logger.error("Unable to do manual cutover for migration config {}.", migrationConfig, e);
            throw new ZebiException("Unable to do manual cutover. Reason: " + e.getMessage());
        } finally {
            synchronized (this) {
                activeMigrationGroup.remove(migrationConfig.getGuid());
            }
        }
    }

    /**
     * Cuts over every volume task in order. The config's dstCutOverPending flag is cleared only
     * when all tasks succeed, because every failure path below either returns or rethrows before
     * reaching the flag update.
     */
    private void cutOver(MigrationConfig migrationConfig, List<MigrationTask> taskList, MigrationProcess process) throws Exception {
        boolean success = true;
        int i = 0;
        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        JdbcMigrationConfigDao configDao = (JdbcMigrationConfigDao) poolResource.getDao(JdbcMigrationConfigDao.class);
        JdbcMigrationStatusDao statusDao = (JdbcMigrationStatusDao) poolResource.getDao(JdbcMigrationStatusDao.class);
        // This placeholder keeps firstTask non-null when taskList is empty.
        MigrationTask firstTask = new MigrationTask();
        if (taskList.size() > 0) {
            firstTask = taskList.get(0);
        }
        if (isAbortAble(migrationConfig)) {
            for (MigrationTask task : taskList) {
                if (!task.isProjectMigrationTask()) {
                    // Every non-project task is queried even after one returns false. temp is
                    // evaluated before the AND, so there is no short-circuit, and any false result
                    // stops the cutover before any task has been touched.
                    boolean temp = (Boolean) invoke("isDstCutoverPossible", new Class<?>[]{MigrationConfig.class, MigrationTask.class}, new Object[]{migrationConfig, task}, process);
                    success = success && temp;
                }
            }
            if (!success) {
                throw new MigrationException(MigrationException.MigrationErrorCode.CANNOT_PROCEED, "Unable to proceed with migration.");
            }
        }
        // The project-level task is dropped from the caller's list itself, not from a copy, so the
        // caller sees the shortened list.
        if (firstTask.isProjectMigrationTask()) {
            taskList.remove(0);
        }
        for (MigrationTask task : taskList) {
            try {
                logger.info("Invoking cutover for task: {}", task);
                cutOver(task);
                i = i + 1;
            } catch (Exception e) {
                // i counts tasks already cut over. Only a MigrationException on the very first
                // task is rethrown. Any later failure, and any other exception type, is recorded
                // as a user message and the method returns normally.
                if (i == 0) {
                    // This is an exact class match, so subclasses of MigrationException take the
                    // "Unable to reach destination" path instead.
                    if (e.getClass() == MigrationException.class) {
                        Volume vol = (Volume) subProjectService.getSubProject(task.getSrcPath());
                        StmfLu srcStmflu = new StmfLu(vol.getLuName());
                        String srcRemoteSyncMode = migrationHelperService.getRemoteSyncMode(vol);
                        // The sync mode is reverted to SOURCE only when the LU is still backed by
                        // this volume's dataset and is left in TRANSITION, so the source keeps
                        // serving I/O after a failed cutover.
                        if (srcStmflu.getDatasetName().equalsIgnoreCase(vol.getZfsDataSetName())) {
                            if (srcRemoteSyncMode.equalsIgnoreCase("TRANSITION")) {
                                LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "SOURCE");
                            }
                        }
                        throw e;
                    }
                    MigrationStatus status = process.getStatus();
                    status.setErrMessageForUser("Unable to reach destination.");
                    statusDao.update(status);
                    return;
                } else {
                    if (e.getClass() == MigrationException.class) {
                        Volume vol = (Volume) subProjectService.getSubProject(task.getSrcPath());
                        StmfLu srcStmflu = new StmfLu(vol.getLuName());
                        String srcRemoteSyncMode = migrationHelperService.getRemoteSyncMode(vol);
                        if (srcStmflu.getDatasetName().equalsIgnoreCase(vol.getZfsDataSetName())) {
                            if (srcRemoteSyncMode.equalsIgnoreCase("TRANSITION")) {
                                LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "SOURCE");
                            }
                        }
                        MigrationStatus status = process.getStatus();
                        status.setErrMessageForUser("Unable to finish migration. Please contact customer support.");
                        statusDao.update(status);
                        return;
                    }
                    MigrationStatus status = process.getStatus();
                    status.setErrMessageForUser("Unable to reach destination.");
                    statusDao.update(status);
                    return;
                }
            }
        }
        migrationConfig.setDstCutOverPending(false);
        configDao.updateDstCutOverPendingFlag(migrationConfig);
    }

    /**
     * Post-cutover sequence. Source LUs in TRANSITION are set to TARGET, then snapshot schedules
     * are removed, then there is a 5 minute wait, then source cleanup, then destination cleanup,
     * then targets and HBA rescan. Completion is recorded last, only if the destination cutover is
     * no longer pending.
     */
    private void cleanUp(MigrationConfig migrationConfig) {
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        Map<String, String> migrationFinishedMap = new HashMap<String, String>();
        String datasetType = migrationConfig.isProjectLevelMigration() ? "Project" : "Volume";
        // A volume-level migration names its event after the first source dataset, so the dataset
        // list must not be empty.
        String datasetName = migrationConfig.isProjectLevelMigration() ? migrationConfig.getSrcProjectName() : migrationConfig.getSrcDatasetList().get(0);
        eventDescriptionParameters.put("<dataset_type>", datasetType);
        eventDescriptionParameters.put("<dataset_name>", datasetName);
        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = (JdbcMigrationStatusDao) poolResource.getDao(JdbcMigrationStatusDao.class);
        JdbcMigrationConfigDao configDao = (JdbcMigrationConfigDao) poolResource.getDao(JdbcMigrationConfigDao.class);
        JdbcMigrationTaskDao poolDao = (JdbcMigrationTaskDao) poolResource.getDao(JdbcMigrationTaskDao.class);
        List<MigrationTask> taskList = poolDao.findByGuid(migrationConfig.getId());
        MigrationStatus status = migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());
        Volume srcVolume = null;
        Volume dstVolume = null;
        // If either lookup fails it is only logged, and srcVolume or dstVolume stays null when
        // passed to rescanHba.
        try {
            srcVolume = getSrcVolume(migrationConfig);
            dstVolume = getDstVolume(migrationConfig);
        } catch (Exception e) {
            logger.error("Unable to rescan host", e);
        }
        for (MigrationTask task : taskList) {
            Volume vol, dstVol;
            String dstRemoteSyncMode = "";
            String dstMigrationState = "";
            if (!task.isProjectMigrationTask()) {
                vol = (Volume) subProjectService.getSubProject(task.getSrcPath());
                StmfLu srcStmflu = new StmfLu(vol.getLuName());
                if (srcStmflu.getDatasetName().equalsIgnoreCase(vol.getZfsDataSetName())) {
                    if (srcStmflu.getRemoteSyncMode().equalsIgnoreCase("TRANSITION")) {
                        LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "TARGET");
                    }
                }
                try {
                    if (migrationConfig.isLocalArrayMigration()) {
                        dstVol = (Volume) subProjectService.getSubProject(task.getDstPath());
                        dstRemoteSyncMode = migrationHelperService.getRemoteSyncMode(dstVol);
                        dstMigrationState = migrationHelperService.getLunMigrationState(dstVol);
                    } else {
                        IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(), migrationConfig.getDstHostName());
                        dstVol = service.getVolumeByPath(task.getDstPath());
                        dstRemoteSyncMode = service.getRemoteSyncModeFromDst(dstVol);
                        dstMigrationState = service.getLunMigrationStateFromDst(dstVol);
                    }
                    // Schedules are removed only when the destination LU reports SOURCE sync mode
                    // and the Presync state.
                    if (dstRemoteSyncMode.equalsIgnoreCase("SOURCE") && dstMigrationState.equalsIgnoreCase("Presync")) {
                        deleteSnapshotSchedules(vol);
                    }
                } catch (Exception e) {
                    logger.error("unable to get the destination volume for migration config : {} .", migrationConfig, e);
                }
            }
        }
        logger.info("Waiting for 5 mins before doing post cutover clean up for migration config : {}.", migrationConfig);
        // 60 sleeps of 5000 ms give 300000 ms, which is 5 minutes. An interrupt ends only the
        // current 5 s step, and the loop still runs all 60.
        for (int i = 0; i < 60; i++) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logger.info("Clean up at source node.");
        try {
            cleanUpAtSource(migrationConfig, taskList);
        } catch (Exception e) {
            logger.error("Unable to do clean up at source.", e);
        }
        logger.info("Clean up at partner node {}.", migrationConfig.getDstHostName());
        try {
            // The destination outcome is stored as NONE on success or SUCCESS_CLEANUP_PENDING on
            // failure. The finally block persists it either way and replaces migrationConfig with
            // the returned config, so the later isDstCutOverPending check reads that result.
            invoke("cleanUpAtDestination", new Class<?>[]{MigrationConfig.class}, new Object[]{migrationConfig}, null);
            migrationConfig.setDstCleanupPending(MigrationConfig.CleanupPending.NONE);
        } catch (Exception e) {
            migrationConfig.setDstCleanupPending(MigrationConfig.CleanupPending.SUCCESS_CLEANUP_PENDING);
            logger.error("Unable to do clean up at destination.", e);
        } finally {
            migrationConfig = configDao.updateDstCleanupPendingFlag(migrationConfig);
        }
        logger.info("Clean up remote targets for source and destination pools.");
        cleanupTargets(migrationConfig);
        rescanHba(migrationConfig, srcVolume, dstVolume);
        if (!migrationConfig.isDstCutOverPending()) {
            if (migrationConfig.isProjectLevelMigration()) {
                List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
                for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
                    lunLevelstatus.setCurrentStatus(MigrationStatus.State.COMPLETED);
                    statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                }
            }
            status.setEndTimestamp(new Date().getTime());
            status.setCurrentStatus(MigrationStatus.State.COMPLETED);
            migrationConfig.setMigrationCompleted(true);
            // A failure to mark the partner as completed is only logged. The source is still
            // marked completed below.
            try {
                if (migrationConfig.isLocalArrayMigration()) {
                    migrationHelperService.updateCompleted(migrationConfig.getDstPoolName(), migrationConfig);
                } else {
                    IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(), migrationConfig.getDstHostName());
                    service.updateCompletedAtDst(migrationConfig.getDstPoolName(), migrationConfig);
                }
            } catch (Exception e) {
                logger.error("Unable to update completed status in migration partner for config : {}", migrationConfig);
            }
            migrationHelperService.updateCompleted(migrationConfig.getSrcPoolName(), migrationConfig);
            //Step to add timeTaken values into migration Finished map
            String migrationPreparationTime = ((String) status.getMigrationPreparation().get("timeTaken")).toString();
            String migrationDataTransferTime = ((String) status.getMigrationDataTransferCompleted().get("timeTaken")).toString();
            Double timeTaken = Double.valueOf((String) status.getMigrationConnected().get("timeTaken"));
            Double totalTime = (Double.valueOf(migrationPreparationTime) + Double.valueOf(migrationDataTransferTime) + (timeTaken));
            // include the 5 minute wait before clean up
            totalTime = totalTime + 300000;
            migrationFinishedMap.put("timeTaken", String.valueOf(totalTime));
            migrationFinishedMap.put("endTime", String.valueOf(status.getEndTimestamp()));
            migrationFinishedMap.put("status", "Completed");
            status.setMigrationFinished(migrationFinishedMap);
            statusDao.update(status);
            if (activeMigrationGroup.get(migrationConfig.getGuid()) != null)
                activeMigrationGroup.get(migrationConfig.getGuid()).setStatus(status);
            SystemEventLogIF eventLogIF = getMigrationEventLog(migrationConfig.getJobId());
            if (eventLogIF != null) {
                sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_COMPLETED, MigrationStates.MIGRATION_COMPLETED, migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
            } else {
                sendMigrationEvent(migrationConfig.getJobId(), migrationConfig.getDstHostName(), MigrationEventTypeIF.MIGRATION_COMPLETED, MigrationStates.MIGRATION_COMPLETED, "", migrationConfig, eventDescriptionParameters);
            }
            logger.debug("Migration is completed for migration config : {}. Removing entry from active migration map.", migrationConfig);
            // This always holds here because the state was set to COMPLETED above. The active
            // entry is removed only once completion has been stored.
            if (MigrationStatus.State.COMPLETED == status.getCurrentStatus()) {
                synchronized (this) {
                    if (activeMigrationGroup != null) {
                        activeMigrationGroup.remove(migrationConfig.getGuid());
                    }
                }
            }
        }
    }

    /**
     * Runs per volume task after the project task is dropped from the list. Exceptions propagate
     * to cleanUp, which logs them.
     */
    private void cleanUpAtSource(MigrationConfig migrationConfig, List<MigrationTask> taskList) {
        MigrationTask firstTask = new MigrationTask();
        if (taskList.size() > 0) {
            firstTask = taskList.get(0);
        }
        if (firstTask.isProjectMigrationTask()) {
            taskList.remove(0);
        }
        for (MigrationTask task : taskList) {
            String dstRemoteSyncMode = "";
            String dstMigrationState = "";
            Volume dstVol = null;
            Volume srcVol = (Volume) subProjectService.getSubProject(task.getSrcPath());
            ZFSObject zVol = libzfs_2.open(srcVol.getZfsDataSetName());
            // These ZFS user properties are written on the source dataset of every task, whatever
            // the cutover state.
            zVol.setProperty("com.selsario.zebi:skip_import", "true");
            zVol.setProperty("com.selsario.zebi:override_def_views", "true");
            zVol.setProperty("com.selsario.zebi:migrated", "true");
            // The handle is released once all three properties are set.
            zVol.dispose();
            // An empty destination host name is treated as a same-array migration.
            if (StringUtils.isEmpty(migrationConfig.getDstHostName())) {
                migrationHelperService.disableSameArrayMigration(srcVol.getZfsDataSetName());
            }
            if (migrationConfig.isLocalArrayMigration()) {
                dstVol = (Volume) subProjectService.getSubProject(task.getDstPath());
                dstRemoteSyncMode = migrationHelperService.getRemoteSyncMode(dstVol);
                dstMigrationState = migrationHelperService.getLunMigrationState(dstVol);
            } else {
                IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(), migrationConfig.getDstHostName());
                dstVol = service.getVolumeByPath(task.getDstPath());
                dstRemoteSyncMode = service.getRemoteSyncModeFromDst(dstVol);
                dstMigrationState = service.getLunMigrationStateFromDst(dstVol);
            }
            if (dstRemoteSyncMode.equalsIgnoreCase("SOURCE") && dstMigrationState.equalsIgnoreCase("Presync")) {
                migrationHelperService.cleanupMigrationSnapshot(task.getSrcPath(), false);
            }
            // The source LU is deleted only once the destination cutover is done and the LU is
            // still bound to this volume in TARGET mode.
            if (!migrationConfig.isDstCutOverPending()) {
                StmfLu srcStmflu = new StmfLu(srcVol.getLuName());
                if (srcStmflu.getDatasetName().equalsIgnoreCase(srcVol.getZfsDataSetName())) {
                    if (srcStmflu.getRemoteSyncMode().equalsIgnoreCase("TARGET")) {
                        logger.debug("Deleting Lu: " + srcStmflu.getDatasetName());
                        LibStmf.deleteLu(srcVol.getLuName(), false);
                    }
                }
            }
        }
        // Task and replication rows are kept while the destination cutover is pending, so the job
        // can still be resumed or cleaned up.
        if (!migrationConfig.isDstCutOverPending()) {
            logger.debug("Deleting migration config DB entries.");
            deleteMigrationConfigDBEntries(migrationConfig);
        }
    }

    /**
     * Returns true when the destination cleanup failed and is still pending, and false when it
     * succeeded.
     */
    public boolean cleanUpDstDatasets(MigrationConfig config) {
        boolean dstCleanupPending = true;
        logger.info("Executing clean up at destination node {} ", config.getDstHostName());
        try {
            invoke("cleanupAtDstInAbortState", new Class<?>[]{MigrationConfig.class}, new Object[]{config}, null);
            dstCleanupPending = false;
        } catch (Exception e) {
            logger.error("Unable to do clenaup at destination in abort/failed state for migration config : {}.", config, e);
        }
        return dstCleanupPending;
    }

    /**
     * Task rows are deleted first, then the replication entries for the same config.
     */
    @Override
    @AutoForward
    public void deleteMigrationConfigDBEntries(MigrationConfig migrationConfig) {
        logger.info("Deleting all migration tasks from DB for migration config = {} .", migrationConfig);
        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        JdbcMigrationTaskDao poolDao = (JdbcMigrationTaskDao) poolResource.getDao(JdbcMigrationTaskDao.class);
        poolDao.deleteMigrationTasks(migrationConfig.getId());
        deleteReplicationDBEntries(migrationConfig);
    }
}
