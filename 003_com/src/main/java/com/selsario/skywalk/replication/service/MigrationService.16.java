package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationTaskDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStates;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationTask;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * Drives LU migration. Local-array migrations use the local project and helper services, and all
 * other migrations go through the partner service on the destination host.
 */
@Service("migrationService") @RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {

    @Autowired
    ProjectService projectService;

    @Autowired
    SubProjectService subProjectService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    private PoolService poolService;

    @Autowired
    private MigrationHelperService migrationHelperService;

    private Volume sendPrimeSnapAtDst(MigrationTask migrationTask) {

        Volume dstVolume = null;
        IMigrationPartnerService partnerService = getMigrationPartnerService("", migrationTask.getDstHostName());
        String dstVolumeDatasetName = migrationTask.getDstPath();
        if (migrationTask.isLocalArrayMigration()) {
            dstVolume = (Volume) subProjectService.getSubProject(dstVolumeDatasetName);
        } else
            dstVolume = partnerService.getVolumeByPath(dstVolumeDatasetName);

        String dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVolume);
        logger.info("Destination lu migration State :: {} for destination volume : {}.", dstStmfluMigState, dstVolume);
        /*check for destination side migration state.*/
        if (!dstStmfluMigState.equals("Recv in progress")) {
            if (migrationTask.isLocalArrayMigration())
                migrationHelperService.callLuMigStartRecv(dstVolume);
            else {
                partnerService.callLuMigStartRecvAtDst(dstVolume);
            }
        }
        return dstVolume;
    }

    private String getLatestSnapshot(MigrationTask migrationTask) {

        IMigrationPartnerService partnerService = getMigrationPartnerService("", migrationTask.getDstHostName());
        return partnerService.getLatestSnapshotName(migrationTask.getDstPath());
    }

    private boolean isDstCutoverPossible(MigrationConfig config, MigrationTask task) {

        if (config.isLocalArrayMigration()) {
            Volume dstVol = (Volume) subProjectService.getSubProject(task.getDstPath());
            String dstStmfluMigState = migrationHelperService.getLunMigrationState(dstVol);
            String dstRemoteSyncMode = migrationHelperService.getRemoteSyncMode(dstVol);
            // Cutover is possible only when the destination LU is Takeover Ready and its remote
            // sync mode is TARGET.
            if (dstStmfluMigState.equals("Takeover Ready") && dstRemoteSyncMode.equals("TARGET")) {
                return true;
            }
        } else {
            IMigrationPartnerService partnerService = getMigrationPartnerService("", config.getDstHostName());
            Volume dstVol = partnerService.getVolumeByPath(task.getDstPath());
            String dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVol);
            String dstRemoteSyncMode = partnerService.getRemoteSyncModeFromDst(dstVol);
            if (dstStmfluMigState.equals("Takeover Ready") && dstRemoteSyncMode.equals("TARGET")) {
                return true;
            }
        }

        return false;
    }

    private List<Snapshot> getSnapshotListForDst(MigrationTask migrationTask) {

        IMigrationPartnerService partnerService = getMigrationPartnerService("", migrationTask.getDstHostName());
        return partnerService.getSnapshotList(migrationTask.getDstPath());
    }

    private void cutOverAtDst(MigrationTask migrationTask, Volume srcVol) {
        // The PGR file is read from the source volume before any destination state is checked, so
        // it is ready to copy the moment the destination reports Takeover Ready.
        byte[] byteArray = getPgrFile(srcVol);

        if (migrationTask.isLocalArrayMigration()) {
            Volume dstVol = (Volume) subProjectService.getSubProject(migrationTask.getDstPath());
            String dstStmfluMigState = migrationHelperService.getLunMigrationState(dstVol);
            logger.info("Destination lu migration State :: {} for destination volume : {}.", dstStmfluMigState, dstVol);
            String dstRemoteSyncMode = migrationHelperService.getRemoteSyncMode(dstVol);
            logger.info("Destination lu remote sync mode :: {} for destination volume : {}.", dstRemoteSyncMode, dstVol);
            /*check for destination side migration state.*/
            if (dstStmfluMigState.equals("Takeover Ready") && dstRemoteSyncMode.equals("TARGET")) {
                logger.info("Copying the Pgr file and calling LuMigFinish at destination for migration task : {}.", migrationTask);
                /*copy Pgr file at destination.*/
                migrationHelperService.copyPgrFile(dstVol.getPoolName(), dstVol.getLuName(), byteArray);
                /*Finish cutover at destination and set remote sync mode to SOURCE.*/
                migrationHelperService.callLuMigSyncFinish(dstVol);
            }
            /*check for destination side migration state.*/
            dstStmfluMigState = migrationHelperService.getLunMigrationState(dstVol);
            dstRemoteSyncMode = migrationHelperService.getRemoteSyncMode(dstVol);
            // The states are read again after the finish call, so a destination already at
            // Presync/SOURCE from an earlier run passes without a second PGR copy or finish call.
            if (dstStmfluMigState.equals("Presync") && dstRemoteSyncMode.equals("SOURCE")) {
                logger.info("After calling LuMigFinish at destination, Destination lu migration State :: {} & Destination lu remote sync mode :: {} for destination volume : {}.", dstStmfluMigState, dstRemoteSyncMode, dstVol);
            } else {
                // A remote sync mode of DISABLE is accepted and only logged; any other pairing
                // than Presync/SOURCE throws LU_MIG_STATE_INCONSISTENT.
                if (!dstRemoteSyncMode.equals("DISABLE")) {
                    throw new MigrationException(MigrationException.MigrationErrorCode.LU_MIG_STATE_INCONSISTENT, "Lu mig state are in inconsistant at destination during LuMigFinish.");
                }
                logger.info("Destination lu remote sync mode :: {} for destination volume : {}.", dstRemoteSyncMode, dstVol);
            }

        } else {
            IMigrationPartnerService partnerService = getMigrationPartnerService("", migrationTask.getDstHostName());
            Volume dstVol = partnerService.getVolumeByPath(migrationTask.getDstPath());
            String dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVol);
            logger.info("Destination lu migration State :: {} for destination volume : {}.", dstStmfluMigState, dstVol);
            String dstRemoteSyncMode = partnerService.getRemoteSyncModeFromDst(dstVol);
            logger.info("Destination lu remote sync mode :: {} for destination volume : {}.", dstRemoteSyncMode, dstVol);
            /*check for destination side migration state.*/
            if (dstStmfluMigState.equals("Takeover Ready") && dstRemoteSyncMode.equals("TARGET")) {
                logger.info("Copying the Pgr file and calling LuMigFinish at destination for migration task : {}.", migrationTask);
                /*copy Pgr file at destination.*/
                partnerService.copyPgrFileToDst(dstVol.getPoolName(), dstVol.getLuName(), byteArray);
                /*Finish cutover at destination and set remote sync mode to SOURCE.*/
                partnerService.callLuMigSyncFinishAtDst(dstVol);
            }
            /*check for destination side migration state.*/
            dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVol);
            dstRemoteSyncMode = partnerService.getRemoteSyncModeFromDst(dstVol);
            // Same rule as the local branch: Presync/SOURCE passes, DISABLE is logged, anything
            // else throws LU_MIG_STATE_INCONSISTENT.
            if (dstStmfluMigState.equals("Presync") && dstRemoteSyncMode.equals("SOURCE")) {
                logger.info("After calling LuMigFinish at destination, Destination lu migration State :: {} & Destination lu remote sync mode :: {} for destination volume : {}.", dstStmfluMigState, dstRemoteSyncMode, dstVol);
            } else {
                if (!dstRemoteSyncMode.equals("DISABLE")) {
                    throw new MigrationException(MigrationException.MigrationErrorCode.LU_MIG_STATE_INCONSISTENT, "Lu mig state are in inconsistant at destination during LuMigFinish.");
                }
                logger.info("Destination lu remote sync mode :: {} for destination volume : {}.", dstRemoteSyncMode, dstVol);
            }
        }
    }

    private void cleanUpAtDestination(MigrationConfig config) {
        logger.trace("Invoking clean up at partner node", config.getDstHostName());
        if (config.isLocalArrayMigration()) {
            migrationHelperService.cleanUpAtPartnerNode(config.getDstPoolName(), config);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
            try {
                service.cleanUpAtPartnerNodeForDst(config);
            } catch (Exception e) {
                // Remote cleanup failures are wrapped in ZebiException. Local-array cleanup
                // failures propagate unchanged.
                throw new ZebiException("Unable to do the clean up at partner node", e);
            }

        }
    }

    public void runHandleFMEvent(List<String> luNameList) {
        List<MigrationConfig> allSourceMigrationConfig = loadAllSrcMigrationConfig();
        List<MigrationConfig> allActiveSourceMigrationConfig = new LinkedList<MigrationConfig>();
        List<MigrationConfig> allActiveDestinationMigrationConfig = new LinkedList<MigrationConfig>();
        for (MigrationConfig srcConfig : allSourceMigrationConfig) {
            // Configs with no status, or whose status already allows deleting the config, are not
            // treated as active and are never aborted here.
            if (srcConfig.getStatus() == null || srcConfig.getStatus().isDeleteConfigAllowed()) {
                continue;
            }
            allActiveSourceMigrationConfig.add(srcConfig);
        }
        for (MigrationConfig srcConfig : allActiveSourceMigrationConfig) {
            try {
                for (String srcDatasetName : srcConfig.getSrcDatasetList()) {
                    String zfsDataset = srcConfig.getSrcDatasetPath(srcDatasetName);
                    Volume vol = (Volume)subProjectService.getSubProject(zfsDataset);
                    // LU names are uppercased before lookup, so entries in luNameList must be
                    // uppercase to match.
                    if (luNameList.contains(vol.getLuName().toUpperCase())) {
                        logger.debug("Aborting migration process due to FM event in source. Config: {}", srcConfig);
                        abortMigration(srcConfig);
                        // The break aborts a config once, even when several of its LUs appear in
                        // the list.
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to handle source side FM Event for migration config : {}.Reason : ", srcConfig, e);
            }
        }
        List<MigrationConfig> allDestinationMigrationConfig = loadAllDstMigrationConfig();
        for (MigrationConfig dstConfig : allDestinationMigrationConfig) {
            if (dstConfig.getStatus() == null || dstConfig.getStatus().isDeleteConfigAllowed()) {
                continue;
            }
            allActiveDestinationMigrationConfig.add(dstConfig);
        }
        for (MigrationConfig dstConfig : allActiveDestinationMigrationConfig) {
            try {
                // On this node the config is a destination, so the volume is looked up on the
                // source host and the source is asked to abort.
                for (String srcDatasetName : dstConfig.getSrcDatasetList()) {
                    String zfsDataset = dstConfig.getSrcDatasetPath(srcDatasetName);
                    IMigrationPartnerService service = getMigrationPartnerService(dstConfig.getSrcHostGuid(),
                        dstConfig.getSrcHostName());
                    Volume vol = service.getVolumeByPath(zfsDataset);
                    if (luNameList.contains(vol.getLuName().toUpperCase())) {
                        logger.debug("Aborting migration process due to FM event in destination. Config: {}", dstConfig);
                        service.abortMigrationFromSource(dstConfig);
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to handle destination side FM Event for migration config : {}.Reason : ", dstConfig, e);
            }
        }
    }

    public void cleanupMigrationSnapshotInSrcAndDst(MigrationConfig config) {

        /* delete the source side snapshot for all types. */
        for (String name : config.getSrcDatasetList()) {
            // Source-side migration snapshots are removed for every dataset before any destination
            // cleanup.
            migrationHelperService.cleanupMigrationSnapshot(config.getSrcDatasetPath(name), true);
        }
        if (config.isProjectLevelMigration()) {
            for (String name : config.getSrcDatasetList()) {
                if (config.isLocalArrayMigration()) {
                    migrationHelperService.cleanupMigrationSnapshot(config.getDstDatasetPath(name), true);
                } else {
                    try {
                        IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(),
                                config.getDstHostName());
                        service.cleanupMigrationSnapshotAtDst(config.getDstDatasetPath(name));
                    } catch (Exception e) {
                        logger.error("Unable to cleanup the migration snapshots at partner node", e);
                    }
                }
            }
        } else {
            // A volume-level migration has a single destination dataset, named by
            // getDstDatasetName rather than the source list.
            if (config.isLocalArrayMigration()) {
                migrationHelperService.cleanupMigrationSnapshot(config.getDstDatasetPath(config.getDstDatasetName()),
                        true);
            } else {
                try {
                    IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(),
                            config.getDstHostName());
                    service.cleanupMigrationSnapshotAtDst(config.getDstDatasetPath(config.getDstDatasetName()));
                } catch (Exception e) {
                    logger.error("Unable to cleanup the migration snapshots at partner node", e);
                }
            }
        }
    }

    private void cleanupAtDstInAbortState(MigrationConfig config) {
        boolean isProjectEmpty = false;
        if (config.isLocalArrayMigration()) {
            isProjectEmpty = migrationHelperService.cleanUpLUNsAtPartnerNode(config.getDstPoolName(), config);
            if (isProjectEmpty) {
                // Project paths are built as pool + "/Local/" + project. For example, pool p1 and
                // project prj give p1/Local/prj.
                String dstZfsDatasetPath = config.getDstPoolName() + "/Local/" + config.getDstProjectName();
                String srcZfsDatasetPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName();
                Project srcProject = new Project();
                srcProject  = projectService.getProject(srcZfsDatasetPath);
                String GUID = srcProject.getGuid();
                String partnerSrcGUID = migrationHelperService.getSrcGUIDFromDst(dstZfsDatasetPath);
                // The destination project is deleted only if LUN cleanup left it empty and the
                // source GUID it records matches this source project's GUID. A null GUID, or one
                // from another source, keeps the project.
                if (partnerSrcGUID != null &&  partnerSrcGUID.equals(GUID)) {
                    migrationHelperService.deleteDstProject(dstZfsDatasetPath);
                }
            }
        } else {
            IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(),
                    config.getDstHostName());
            isProjectEmpty = service.cleanUpLUNsAtPartnerNodeForDst(config.getDstPoolName(), config);
            if (isProjectEmpty) {
                String dstZfsDatasetPath = config.getDstPoolName() + "/Local/" + config.getDstProjectName();
                String srcZfsDatasetPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName();
                Project srcProject = new Project();
                srcProject  = projectService.getProject(srcZfsDatasetPath);
                String GUID = srcProject.getGuid();
                String partnerSrcGUID = service.getSrcGUIDFromDestination(dstZfsDatasetPath);
                if (partnerSrcGUID != null && partnerSrcGUID.equals(GUID)) {
                    service.deleteDestinationProject(dstZfsDatasetPath);
                }
            }
        }
    }

    private boolean isValidDstSpaceForMigration(MigrationConfig migrationConfig) {
        double dstFreeSize = 0;
        Project dstProject = null;
        ZfsObjectSpaceInfo dstPoolSpaceInfo = null;
        double srcDataSetSize = getEstimatedSize(migrationConfig);
        if (migrationConfig.isLocalArrayMigration()) {
            dstProject = projectService.getProject(migrationConfig.getDstDatasetPath(null));
            if (dstProject == null) {
                Pool pool = new Pool();
                pool.setPoolName(migrationConfig.getDstPoolName());
                dstPoolSpaceInfo = poolService.getPoolSpaceInfo(pool);
            }
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", migrationConfig.getDstHostName());
            dstProject = service.getProjectByPath(migrationConfig.getDstDatasetPath(null));
            if (dstProject == null) {
                Pool pool = new Pool();
                pool.setPoolName(migrationConfig.getDstPoolName());
                dstPoolSpaceInfo = service.getDstPoolSpaceInfo(pool);
            }
        }
        // If the destination project exists, its own available space is used. Otherwise the whole
        // destination pool's available space is used.
        if (dstProject == null) {
            dstFreeSize = dstPoolSpaceInfo.getAvailableSpace();
        } else {
            dstFreeSize = dstProject.getSpaceInfo().getAvailableSpace();
        }

        // Equal sizes pass. An estimate of 100 against 100 free returns true, and 100.5 against
        // 100 returns false.
        int val = Double.compare(srcDataSetSize, dstFreeSize);
        if (val > 0) {
            return false;
        } else {
            return true;
        }
    }

    private void runMigrationTasks(MigrationProcess process, List<MigrationTask> taskList,
                                   Map<String, String> migratingMap, boolean resume, boolean migratePrimeSnap) throws Exception {

        MigrationConfig migrationConfig = process.getConfig();
        MigrationStatus status = process.getStatus();

        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = (JdbcMigrationStatusDao) poolResource.getDao(JdbcMigrationStatusDao.class);
        JdbcMigrationTaskDao taskDao = (JdbcMigrationTaskDao) poolResource.getDao(JdbcMigrationTaskDao.class);
        int count = 0;
        MigrationStatus lunLevelStatus = null;
        String jobId = migrationConfig.getJobId();
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();

        /* create a map containing data for event description */
        String datasetType = migrationConfig.isProjectLevelMigration() ? "Project" : "Volume";
        // A volume-level migration takes its name from the first source dataset, so the list must
        // not be empty.
        String datasetName = migrationConfig.isProjectLevelMigration() ? migrationConfig.getSrcProjectName()
                :migrationConfig.getSrcDatasetList().get(0);
        eventDescriptionParameters.put("<dataset_type>", datasetType);
        eventDescriptionParameters.put("<dataset_name>", datasetName);

        for (MigrationTask task : taskList) {
            // Tasks finished in an earlier run are not migrated again. Their LUN-level status is
            // still forced to INSYNC so the status table matches the task table.
            if (task.getCompleted() == 1) {
                lunLevelStatus = statusDao.findLunLevelStatusByParentId(status.getId(), task.getSrcPath());
                if (lunLevelStatus != null) {
                    lunLevelStatus.setCurrentStatus(MigrationStatus.State.INSYNC);
                    lunLevelStatus.setBaseDataSetName(task.getSrcPath());
                    statusDao.updateLunLevelMigrationStatus(lunLevelStatus);
                }
                // This migration task is already completed in previous iteration
                continue;
            }

            // check whether user has paused the migration or not
            checkMigrationProcessInterrupt(process);
            // update migration status start the migration of lun
            if (!migratePrimeSnap) {
                // The progress text uses the same count, so the first task run in this call
                // reports "(0/N)" where N is the size of the source dataset list.
                eventDescriptionParameters.put("<progress_message>", "Migrating " + task.getSrcDatasetName() + " (" + count +
                     "/" + migrationConfig.getSrcDatasetList().size() + ") volume(s).");
                SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
                // An existing event log for the job is reused so its error message is carried
                // forward. Otherwise a new event is raised for the job.
                if (eventLogIF != null) {
                    sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_IN_PROGRESS, MigrationStates.MIGRATING_DATA,
                            migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
                } else {
                    sendMigrationEvent(jobId, migrationConfig.getDstHostName(), MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
                            MigrationStates.MIGRATING_DATA, "", migrationConfig, eventDescriptionParameters);
                }
            }
            status.setCurrentTask(task);

            if (!task.isProjectMigrationTask()) {
                lunLevelStatus = statusDao.findLunLevelStatusByParentId(status.getId(), task.getSrcPath());
                if (lunLevelStatus != null) {
                    lunLevelStatus.setCurrentStatus(MigrationStatus.State.MIGRATING);
                    lunLevelStatus.setBaseDataSetName(task.getSrcPath());
                    statusDao.updateLunLevelMigrationStatus(lunLevelStatus);
                }
            }
            // check whether user has paused the migration or not
            checkMigrationProcessInterrupt(process);
            if (!migrationConfig.isPaused() && migrationConfig.isProjectLevelMigration()) {
                // In a project-level migration that is not paused, a task runs only if its
                // LUN-level status exists and is MIGRATING. lunLevelStatus is refreshed only for
                // LUN tasks, so a project task sees the value left by the previous task, or null
                // if it is first.
                if (lunLevelStatus != null) {
                    if (lunLevelStatus.getCurrentStatus() == MigrationStatus.State.MIGRATING) {
                        // run the migration task
                        runMigrationTask(task, migrationConfig, migratingMap, process, resume, migratePrimeSnap);
                    }
                }
            } else {
                // run the migration task
                runMigrationTask(task, migrationConfig, migratingMap, process, resume, migratePrimeSnap);
            }
            if (migratePrimeSnap) {

                if (!task.isProjectMigrationTask()) {
                    String zfsPathSrc = task.getSrcPath();
                    String zfsPathDst = task.getDstPath();
                    Volume volSrc = (Volume) subProjectService.getSubProject(zfsPathSrc);
                    // A volume that overrides project snapshot settings gets its own schedules
                    // migrated. Otherwise the project's schedules are applied to the destination
                    // volume.
                    if (volSrc.isOverrideProjectSnapshotSettings()) {
                        invoke("migrateSnapshotSchedulesForSubProject",
                                new Class<?>[]{MigrationConfig.class, String.class, String.class},
                                new Object[]{migrationConfig, zfsPathSrc, zfsPathDst}, process);
                    } else {
                        invoke("migrateSchedulesFromProjectToVolume", new Class<?>[]{MigrationConfig.class, String.class},
                                new Object[]{migrationConfig, zfsPathDst}, process);
                    }
                }

                if (!task.isProjectMigrationTask()) {
                    if (lunLevelStatus != null) {
                        if (lunLevelStatus.getCurrentStatus() == MigrationStatus.State.MIGRATING) {
                            lunLevelStatus.setCurrentStatus(MigrationStatus.State.INSYNC);
                            lunLevelStatus.setBaseDataSetName(task.getSrcPath());
                            statusDao.updateLunLevelMigrationStatus(lunLevelStatus);
                        }
                    }
                }
                // Only the prime-snapshot pass marks a task completed and persists it. A later
                // call then skips it through the completed == 1 check at the top of the loop.
                task.setCompleted(1);
                taskDao.update(task);

                checkMigrationProcessInterrupt(process);
            }
            if (!migratePrimeSnap) {
                // count is stored before it is incremented. It counts only tasks run in this call,
                // so after the third task run here, migratedLunCount and completedTask are "2" and
                // 2, and count becomes 3.
                migratingMap.put("migratedLunCount", String.valueOf(count));
                migratingMap.put("endTime", String.valueOf(new Date().getTime()));
                status.setMigrationStarted(migratingMap);
                status.setCompletedTask(count);
                ++count;
            }

            // check whether user has paused the migration or not
            checkMigrationProcessInterrupt(process);
        }
    }

}
