package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationConfigDao;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationStatusDao;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationTaskDao;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationProcess;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStates;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationTask;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import com.selsario.solaris.lib.stmf.LibStmf;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * Spring service, also exposed as a remoting destination, that runs synchronous replication for
 * replication groups (srg) and drives both the local pool and the partner array.
 */
@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, ISyncReplicationService {

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private SubProjectService subProjectService;

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private SyncReplicationHelperService syncReplicationHelperService;

    @Autowired
    private QuorumService quorumService;

    /**
     * Running processes keyed by config guid. Entries are removed under the lock on this service
     * instance, so any other access must take the same lock.
     */
    private Map<String, SyncReplicationProcess> activeSyncReplicationGroup;

    /**
     * Runs one replication pass for one process. The caller sets process, jobId and reSync, and
     * reSync is passed unchanged to every dataset task.
     */
    private class SyncReplicationRunner implements Runnable {
        SyncReplicationProcess process;
        String jobId;
        Boolean reSync;

        @Override
        public void run() {
            SyncReplicationConfig config = process.getConfig();
            SyncReplicationStatus status = process.getStatus();
            SyncReplicationStatus partnerStatus = new SyncReplicationStatus();
            Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
            String datasetName = config.getProjectName();
            eventDescriptionParameters.put("<dataset_name>", datasetName);

            try {
                List<SyncReplicationTask> taskList = new ArrayList<SyncReplicationTask>();
                PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
                JdbcSyncReplicationConfigDao configDao = (JdbcSyncReplicationConfigDao) poolResource.getDao(JdbcSyncReplicationConfigDao.class);
                JdbcSyncReplicationStatusDao statusDao = (JdbcSyncReplicationStatusDao) poolResource.getDao(JdbcSyncReplicationStatusDao.class);
                JdbcSyncReplicationTaskDao taskDao = (JdbcSyncReplicationTaskDao) poolResource.getDao(JdbcSyncReplicationTaskDao.class);
                ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
                    config.getPartnerHostName());
                partnerStatus = service.getPartnerProjectStatus(config.getPartnerPoolName(),
                    config.getGuid());
                // Interrupt checks sit between steps so a stop request is seen before the next
                // partner call or task starts.
                checkSyncReplicationProcessInterrupt(process);

                // A restarted process reuses its saved task list, so tasks already marked
                // completed are skipped in the loop below. Switching to SYNCING matters because
                // the failure handlers branch on state: only SYNCING aborts, resets the LUs and
                // marks the srg OUT_OF_SYNC.
                if (SyncReplicationStatus.State.RESTART == status.getCurrentState()) {
                    // We are resuming interruped replication.
                    taskList = process.getTaskList();
                    status.setCurrentState(SyncReplicationStatus.State.SYNCING);
                } else {
                    // We are new to this process. let's prepare the task list.
                    taskList = prepareSyncReplicationTask(config);
                }

                SyncReplicationStatus datasetLevelStatus = null;
                SyncReplicationStatus partnerDatasetLevelStatus = null;

                SystemEventLogIF eventLogIF = getSyncRepEventLog(jobId);
                String projectName = config.getProjectName();
                eventDescriptionParameters.put("<project_name>", projectName);
                eventDescriptionParameters.put("<progress_message>", " ");
                if (eventLogIF != null) {
                    sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_IN_PROGRESS,
                        SyncReplicationStates.SYNCING_DATA, config, eventLogIF.getErrorMessage(),
                        eventDescriptionParameters);
                } else {
                    sendSyncRepEvent(jobId, config.getPartnerHostName(),
                        SyncRepEventTypeIF.SYNC_REP_IN_PROGRESS, SyncReplicationStates.SYNCING_DATA, "", config,
                        eventDescriptionParameters);
                }

                // Tasks run in list order. Only dataset tasks replicate data here; the project
                // task is just marked completed and persisted.
                for (SyncReplicationTask task : taskList) {
                    datasetLevelStatus = statusDao.findDatasetLevelStatusByParentId(status.getId(),
                        task.getLocalDatasetPath());
                    partnerDatasetLevelStatus = service.findPartnerDatasetLevelStatus(config.getPartnerPoolName(),
                        partnerStatus.getId(), task.getPartnerDatasetPath());
                    //Complete only if it is dataset level completed task.
                    // For project level we should go ahead with the replication.
                    if (task.isCompleted() && !task.isProjectSyncReplicationTask()) {
                        // Without both the local and the partner dataset status nothing is
                        // updated, but the task is still skipped.
                        if (datasetLevelStatus != null && partnerDatasetLevelStatus != null) {
                            datasetLevelStatus.setCurrentState(SyncReplicationStatus.State.INSYNC);
                            partnerDatasetLevelStatus.setCurrentState(SyncReplicationStatus.State.INSYNC);
                            // The partner is updated before the local side, so if the partner call
                            // throws, the local status stays unchanged.
                            service.updateDatasetLevelStatusAtPartner(config.getPartnerPoolName(),
                                partnerDatasetLevelStatus);
                            syncReplicationHelperService.updateDatasetLevelStatus(config.getPoolName(),
                                datasetLevelStatus);
                        }
                        continue;
                    }

                    checkSyncReplicationProcessInterrupt(process);
                    if (!task.isProjectSyncReplicationTask()) {
                        runSyncReplicationTask(task, config, process, false, reSync);
                        String zfsPathLocal = task.getLocalDatasetPath();
                        String zfsPathPartner = task.getPartnerDatasetPath();
                        // Dataset tasks are assumed to be volumes. Any other subproject type
                        // throws here and is handled by the Throwable branch.
                        Volume localVolume = (Volume) subProjectService.getSubProject(zfsPathLocal);
                        if (localVolume.isOverrideProjectSnapshotSettings()) {
                            // The method is called by name through invoke, so renaming it breaks
                            // only at run time.
                            invoke("sendSnapshotSchedulesForSubProject", new Class[]{SyncReplicationConfig.class,
                                String.class, String.class}, new Object[]{config, zfsPathLocal, zfsPathPartner},
                                process);
                        }

                    }
                    // Only datasets still in SYNCING are moved to INSYNC. Any other dataset state
                    // is left as it is.
                    if (!task.isProjectSyncReplicationTask() && datasetLevelStatus != null && partnerDatasetLevelStatus != null && datasetLevelStatus.getCurrentState() == SyncReplicationStatus.State.SYNCING) {
                        datasetLevelStatus.setCurrentState(SyncReplicationStatus.State.INSYNC);
                        partnerDatasetLevelStatus.setCurrentState(SyncReplicationStatus.State.INSYNC);
                        service.updateDatasetLevelStatusAtPartner(config.getPartnerPoolName(),
                            partnerDatasetLevelStatus);
                        syncReplicationHelperService.updateDatasetLevelStatus(config.getPoolName(), datasetLevelStatus);
                    }

                    // Completion is persisted right after the task runs. A crash before this
                    // update makes a restarted run repeat the task.
                    task.setCompleted(true);

                    // update completion status in database.
                    taskDao.update(task);
                    // check for interruption.
                    checkSyncReplicationProcessInterrupt(process);

                    // The sync snapshot is taken only after completion is stored. A failure here
                    // is only logged and does not fail the replication.
                    if (!task.isProjectSyncReplicationTask()) {
                        // take sync snapshot.
                        try {
                            ZFSVolume zvol = (ZFSVolume) libzfs_2.open(task.getLocalDatasetPath());
                            // Names use the millisecond clock, so two snapshots of the same LU in
                            // the same millisecond get the same name.
                            LibStmf.luSyncTakeSnap(zvol.getLuName(), "syncrep-snap-" + System.currentTimeMillis());
                            zvol.dispose();
                        } catch (Exception Ex) {
                            logger.error("Unable to take the sync rep snapshot for dataset : {}.",
                                task.getLocalDatasetPath(), Ex);
                        }
                    }
                }

                // Send the project's snapshot schedules.
                invoke("sendSnapshotSchedulesForProject", new Class[]{SyncReplicationConfig.class}, new
                    Object[]{config}, process);

                // The project level goes INSYNC only after every task finished; the partner is
                // updated first, then the local pool.
                status.setCurrentState(SyncReplicationStatus.State.INSYNC);
                partnerStatus.setCurrentState(SyncReplicationStatus.State.INSYNC);
                logger.info("Sync replication config : {} is in INSYNC state.", config);
                service.updateProjectLevelStatusAtPartner(config.getPartnerPoolName(), partnerStatus);

                syncReplicationHelperService.updateProjectLevelStatus(config.getPoolName(), status);


                // Sending up to date event
                eventLogIF = getSyncRepEventLog(jobId);
                if (eventLogIF != null) {
                    sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_INSYNC,
                        SyncReplicationStates.IN_SYNC, config, eventLogIF.getErrorMessage(),
                        eventDescriptionParameters);
                } else {
                    sendSyncRepEvent(jobId, config.getPartnerHostName(),
                        SyncRepEventTypeIF.SYNC_REP_INSYNC, SyncReplicationStates.IN_SYNC, "", config,
                        eventDescriptionParameters);
                }
                // replication is complete.
                // clean up not required sync snapshots .
                try {
                    // The first failing cleanup ends the loop for the remaining tasks. The error
                    // is only logged because the data is already in sync.
                    for (SyncReplicationTask task : taskList) {
                        syncReplicationHelperService.cleanupSyncRepSnapshot(task.getLocalDatasetPath(), false);
                        service.cleanupSyncRepSnapshotAtPartner(task.getPartnerDatasetPath(), false);
                    }
                } catch (Exception e) {
                    logger.error("Unable to clean up the sync snapshot for srg : {}.", config, e);
                }
                // delete the task list from db.
                try {
                    // Tasks are deleted only after INSYNC, so an interrupted run keeps its list
                    // for a restart.
                    taskDao.deleteSyncReplicationTasks(config.getId());
                } catch (Exception e) {
                    logger.error("Unable to clean up the sync replication task for srg : {}.", config, e);
                }
                logger.info("Sync replication task for config : {} is deleted.", config);

                // Load the updated config from db
                logger.debug("Loading updated sync replicaiton config again");
                // The config is read again so the quorum and auto-failback checks below see values
                // changed while replicating.
                config = getSyncReplicationConfigByGuid(config.getPoolName(), config.getGuid());
                if (config.isQuorumEnabled()) {
                    try {
                        String arrayGuid = clusterService.getManagementGuid();
                        // The genID read from the quorum status is sent back with the INSYNC
                        // update.
                        Map<String, String> statusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
                        quorumService.updateSyncrepGroupStatus(arrayGuid, SyncReplicationStatus.State.INSYNC.getMessage
                            (), config.getGuid(), statusMap.get("genID"));
                    } catch (Exception e) {
                        logger.error("Unable to update the status to INSYNC to quorum for srg : {}.", config, e);
                        // This is thrown after the status is already INSYNC, so the
                        // SyncRepException handler below moves the srg out of sync.
                        throw new SyncRepException(e.getMessage(), SyncRepException.SyncRepErrorCode.UNKNOWN);
                    }
                } else {
                    logger.debug("Quorum not enabled for config {}. No update to quorum", config);
                }

                // If autofailback is enabled and it is running on the non preferred nodw
                // move this rg to partner
                if (config.isAutoFailbackEnabled() && !clusterService.getManagementGuid().equals(config
                    .getPreferredNode())) {
                    logger.debug("Current node is not the preferred node for this srg {}. Moving this to partner node" +
                        " {}", config.getGuid(), config.getPartnerHostName());
                    giveOverSrg(config);
                }
            } catch (SyncRepException syncEx) {
                // Failure handling depends on the state reached. ABANDONING sets ERROR on the
                // status and skips the out-of-sync handling and the DB cleanup below.
                String errorMessage = "Synchronous Replication failed : " + syncEx.getErrorMessage();
                SystemEventLogIF eventLogIF = getSyncRepEventLog(jobId);
                String projectName = config.getProjectName();
                eventDescriptionParameters.put("<project_name>", projectName);
                eventDescriptionParameters.put("<failure_message>", errorMessage + " Reason: " + syncEx.getMessage());
                if (eventLogIF != null) {
                    sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_FAILED,
                        SyncReplicationStates.SYNCREP_FAILED, config, eventLogIF.getErrorMessage(),
                        eventDescriptionParameters);
                } else {
                    sendSyncRepEvent(jobId, config.getPartnerHostName(),
                        SyncRepEventTypeIF.SYNC_REP_FAILED, SyncReplicationStates.SYNCREP_FAILED, "", config,
                        eventDescriptionParameters);
                }
                logger.error("Sync Replication Failed. Reason : ", syncEx);
                SyncRepException.SyncRepErrorCode errCode = syncEx.getErrorCode();
                if (null != errCode && errCode == SyncRepException.SyncRepErrorCode.ABANDONING) {
                    //Setting the status of the srg as ERROR
                    errorMessage = "Sync rep is abandoned.";
                    status.setCurrentState(SyncReplicationStatus.State.ERROR);
                    status.setErrCode(errCode);
                    status.setErrMsg(errorMessage);
                    status.setErrMsgForUser(errorMessage);
                }
                else {
                    // INSYNC here means the failure came after the data was in sync, for example
                    // from the quorum update or the hand-over.
                    if (status.getCurrentState().equals(SyncReplicationStatus.State.INSYNC)) {
                        // Failed after the first full sync: move the srg out of sync here and at the partner.
                        try {
                            String arrayGuid = clusterService.getManagementGuid();
                            Map<String, String> statusMap = null;
                            String genID = null;
                            try {
                                // An unreachable quorum is not fatal: genID stays null and is
                                // passed on as null.
                                statusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
                                genID = statusMap.get("genID");
                            } catch (Exception e) {
                                logger.info("Skipping quorum status as quorum is not reachable");
                            }
                            // The local side moves out of sync before the partner. If either step
                            // throws, the srg is set to ERROR and a failure event is sent.
                            moveSrgOutOfSync(config, genID, arrayGuid);
                            ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config
                                .getPartnerHostGuid(), config.getPartnerHostName());
                            service.moveSrgOutOfSyncAtPartner(config, genID, arrayGuid);
                        } catch (Exception e) {
                            logger.error("Unable to move the srg : {} out of sync.", config, e);
                            updateSrgStatusToError(config, e.getMessage(), SyncRepException.SyncRepErrorCode.UNKNOWN);
                            eventLogIF = getSyncRepEventLog(jobId);
                            if (eventLogIF != null) {
                                sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_FAILED,
                                    SyncReplicationStates.SYNCREP_FAILED, config, eventLogIF.getErrorMessage(),
                                    eventDescriptionParameters);
                            } else {
                                sendSyncRepEvent(jobId, config.getPartnerHostName(),
                                    SyncRepEventTypeIF.SYNC_REP_FAILED, SyncReplicationStates.SYNCREP_FAILED, "", config,
                                    eventDescriptionParameters);
                            }
                            logger.error("unable to run the sync replication for config : {}", process.getConfig(), e);
                        }
                    } else if (status.getCurrentState().equals(SyncReplicationStatus.State.SYNCING)) {
                        // Failed during the first full sync: abort, reset the LUs and mark the srg out of sync.
                        try {
                            // abort the sync rep operation.
                            abortSyncreplication(config);
                        } catch (Exception e) {
                            logger.error("Unable to abort the sync replication for config : {}.", config, e);
                        }
                        resetLu(config);
                        updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);
                    }
                    // Runs for every non-ABANDONING failure, whatever the state.
                    deleteReplicationDBEntries(config);
                }
            } catch (Throwable e) {
                logger.error("Unable to run the sync replication for config : {}. Reason : ", process.getConfig(), e);
                if (status.getCurrentState().equals(SyncReplicationStatus.State.INSYNC)) {
                    // Failed after the first full sync: move the srg out of sync here and at the partner.
                    try {
                        String arrayGuid = clusterService.getManagementGuid();
                        Map<String, String> statusMap = null;
                        String genID = null;
                        try {
                            statusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
                            genID = statusMap.get("genID");
                        } catch (Exception ex) {
                            logger.info("Skipping quorum status as quorum is not reachable");
                        }
                        moveSrgOutOfSync(config, genID, arrayGuid);
                        ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config
                            .getPartnerHostGuid(), config.getPartnerHostName());
                        service.moveSrgOutOfSyncAtPartner(config, genID, arrayGuid);
                    } catch (Exception es) {
                        logger.error("Unable to move the srg : {} out of sync.", config, es);
                        updateSrgStatusToError(config, es.getMessage(), SyncRepException.SyncRepErrorCode.UNKNOWN);
                        SystemEventLogIF eventLogIF = getSyncRepEventLog(jobId);
                        if (eventLogIF != null) {
                            sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_FAILED,
                                SyncReplicationStates.SYNCREP_FAILED, config, eventLogIF.getErrorMessage(),
                                eventDescriptionParameters);
                        } else {
                            sendSyncRepEvent(jobId, config.getPartnerHostName(),
                                SyncRepEventTypeIF.SYNC_REP_FAILED, SyncReplicationStates.SYNCREP_FAILED, "", config,
                                eventDescriptionParameters);
                        }
                        logger.error("unable to run the sync replication for config : {}", process.getConfig(), e);
                    }
                } else if (status.getCurrentState().equals(SyncReplicationStatus.State.SYNCING)) {
                    // Failed during the first full sync: abort, reset the LUs and mark the srg out of sync.
                    try {
                        // abort the sync rep operation.
                        abortSyncreplication(config);
                    } catch (Exception ec) {
                        logger.error("Unable to abort the sync replication for config : {}.", config, ec);
                    }
                    resetLu(config);
                    updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);
                }
                deleteReplicationDBEntries(config);
            } finally {
                // Runs on every exit path, so the group can be started again. The lock is the
                // service instance that guards the map.
                synchronized (SyncReplicationService.this) {
                    activeSyncReplicationGroup.remove(process.getConfig().getGuid());
                }
            }
        }
    }

    /**
     * Resets only LUs whose remote sync mode is SOURCE and whose migration state is "Sync in
     * progress" (both compared ignoring case). The local LU is reset before the partner LU.
     */
    private void resetLu(SyncReplicationConfig config) {
        List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
        for (Volume vol : volumeList) {
            String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(vol);
            String migState = syncReplicationHelperService.getLunMigrationState(vol);

            if (remoteSyncMode.equalsIgnoreCase("SOURCE") && migState.equalsIgnoreCase("Sync in progress")) {
                syncReplicationHelperService.callLuSyncReset(vol);
                ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
                        config.getPartnerHostName());
                // The partner path is derived from the local volume name through the config.
                service.resetLuAtPartner(config.getPartnerDatasetPath(vol.getName()));
            }
        }
    }
}
