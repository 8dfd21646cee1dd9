package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.network.dto.ReplicationNetwork;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dao.JdbcMigrationTaskDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.ZFSException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring service, also exposed as a Flex remoting destination. It drives migrations through the
 * replication machinery and undoes their source-side state on abort or failure.
 */
@Service("migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {
    @Autowired
    ReplicationService replicationService;

    @Autowired
    SubProjectService subProjectService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    BaseStmfService baseSTMFService;

    @Autowired
    private MigrationHelperService migrationHelperService;

    @Autowired
    VolumeService volumeService;

    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    /**
     * Active migration processes by key. abandonMigrationByPool removes entries whose source pool
     * matches.
     */
    private Map<String, MigrationProcess> activeMigrationGroup;


    private String runReplicationForMigration(ReplicationConfig replicationConfig,
                                              List<ReplicationTask> replicationTaskList,
                                              Map<String, String> statusMap,
                                              MigrationProcess migrationProcess) {
        TaskEntry currentTaskEntry = null;
        long errorDatasent = 0;
        ReplicationProcess replicationProcess = new ReplicationProcess();
        replicationProcess.setConfig(replicationConfig);
        replicationProcess.setTaskList(replicationTaskList);
        replicationProcess.getStatus().setCurrentStatus(ReplicationStatus.State.START);
        ReplicationStatus status = replicationProcess.getStatus();

        replicationService.insertIntoReplicationCache(replicationConfig, replicationProcess);
        try {
            checkReplicationProcessInterrupt(replicationProcess);

            replicationService.updateTargetReplicationNetworks(replicationProcess);
            replicationService.setTaskReceiveCheckPoint(replicationProcess);
            replicationService.setEstimatedSize(replicationProcess);
            replicationService.synchReplicationTasksToDb(replicationProcess.getTaskList());

            String previousTaskDS = null;
            Long completeTaskDataSent = 0L;

            for (TaskEntry taskEntry : replicationProcess.getTaskEntryList()) {
                ReplicationTask task = taskEntry.getTask();
                try {
                    // Networks are refreshed per task. A failure here is only logged, and the task
                    // keeps whatever networks it already had.
                    List<ReplicationNetwork> targetNetworks = replicationService.getTargetReplicationNetworks(replicationProcess.getConfig());
                    task.setTargetNetworks(targetNetworks);
                } catch (Exception e) {
                    logger.error("Failed to update the task with replication network error:{}", e.getMessage());
                }
                checkReplicationProcessInterrupt(replicationProcess);
                // Set before the skip checks, so the next task sees the latest dataset visited
                // even if this one is skipped.
                previousTaskDS = task.getSrcDataSet();
                // A dataset being destroyed is marked completed and persisted, so it is not picked
                // up again.
                if (snapshotHelper.isInconsistent(task.getSrcDataSet())) {
                    logger.error("Dataset {} is being destroyed. Mark as completed", task.getSrcDataSet());
                    task.setCompleted(true);
                    replicationService.synchReplicationTaskToDb(task);
                    continue;
                }


                // The current task is set even for tasks already completed, before they are
                // skipped.
                replicationProcess.getConfig().setCurrentTask(task);
                if (task.isCompleted()) {
                    logger.trace("Replication task {} is already completed.", task);
                    continue;
                } else {
                    // currentTaskEntry is cleared before throwing, so the outer catch neither
                    // records sent bytes for nor aborts a task that never started.
                    if (migrationProcess.isAborted()) {
                        currentTaskEntry = null;
                        logger.debug("Aborting Replication process: {}", migrationProcess);
                        throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABORTING, "");
                    }
                    if (migrationProcess.isPaused()) {
                        currentTaskEntry = null;
                        logger.debug("Pausing Replication process: {}", migrationProcess);
                        throw new ReplicationException(ReplicationException.ReplicationErrorCode.PAUSING, "");
                    }
                    // Recorded only once the task is about to run, so the error handling below
                    // knows which entry was in flight.
                    currentTaskEntry = taskEntry;
                    taskEntry.setThread(Thread.currentThread());
                    logger.trace("Running replication task for {}.", task);
                    boolean waitingresume = false;
                    // Retries the same task until it either completes or throws. A missing start
                    // snapshot or a target in wait state loops again. A missing non-replica end
                    // snapshot falls through to the byte totals and the break below.
                    while (true) {
                        try {
                            checkReplicationProcessInterrupt(replicationProcess);
                            replicationService.runReplicationTask(replicationProcess, taskEntry, previousTaskDS,
                                    waitingresume, true, true);
                            checkReplicationProcessInterrupt(replicationProcess);
                            replicationService.completingReplicationTask(replicationProcess, taskEntry);
                        } catch (ReplicationException re) {
                            // create new source snapshot and
                            // restart replication
                            if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.START_SNAPSHOT_MISSING) {
                                replicationService.disposeSendResouce(taskEntry);
                                replicationService.setStartingSnapshot(task, replicationConfig);
                                continue;
                            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.END_SNAPSHOT_MISSING) {
                                // CASE: replica-xxx end snapshot is missing.
                                if (task.getEndSnapshot().startsWith("replica-")) {
                                    logger.error("Missing current replica- snapshot for task:{}", task);
                                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING, re.getMessage());
                                }

                                // the end snapshot is missing, so mark the
                                // task to completed
                                task.setCompleted(true);
                                replicationService.synchReplicationTaskToDb(task);
                                logger.info("Mark task: {} to completed as end snapshot or dataset doesn't exist anymore.", task);
                                status.incCompleteTask();
                                replicationService.disposeSendResouce(taskEntry);
                            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.TARGET_IN_WAIT_STATE) {
                                logger.error("Target is in waiting state, will try to resume task:{}", task);
                                // From here on every retry of this task passes waitingresume as
                                // true, so the target is asked to resume rather than start over.
                                waitingresume = true;
                                continue;
                            } else {
                                throw re;
                            }
                        }

                        statusMap.put("speed", String.valueOf(task.getSendSpeed()));
                        statusMap.put("currentTaskDataSent", String.valueOf(task.getDataSentForTask()));
                        // Running total over finished tasks, including a task closed because its
                        // end snapshot vanished.
                        completeTaskDataSent += task.getDataSentForTask();
                        statusMap.put("completeTaskDataSent", String.valueOf(completeTaskDataSent));
                        previousTaskDS = task.getSrcDataSet();

                        taskEntry.setThread(null);
                        taskEntry.setSocket(null);
                        taskEntry.setChannel(null);

                        break;
                    }
                }
            }
            // Errors while completing the process are logged and swallowed, so a finished transfer
            // is not reported as a failed migration.
            try {
                logger.debug("Replication config {} received {} bytes from zfs send. Estimated size = {}", replicationConfig, status.getDataSent(),
                        status.getTotalEstimatedSize());
                logger.debug("Percent complete = {}", status.getPercentComplete());

                completeReplicationProcess(replicationProcess);
            } catch (Throwable t) {
                logger.error("Unexpected exception in completing replication process", t);
            }
            // Reached only when no ReplicationException or other exception escaped the task loop.
            replicationService.removeFromReplicationCache(replicationConfig);
        } catch (ReplicationException re) {
            if (currentTaskEntry != null) {
                ReplicationTask currentTask = currentTaskEntry.getTask();
                // Bytes already sent for the interrupted task are stored on it through
                // addLastSentData.
                errorDatasent = currentTask.getDataSentForTask();
                currentTask.addLastSentData(errorDatasent);
            }
            if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.ABORTING) {
                // Clears this thread's interrupt flag so the cleanup calls that follow do not run
                // with an interrupt still pending.
                Thread.interrupted();
                status.setCurrentStatus(ReplicationStatus.State.ABORTING);
                if (null != currentTaskEntry) {
                    replicationService.abortReplicationTask(replicationProcess, currentTaskEntry);
                }
                replicationService.abortReplicationProcess(replicationProcess, false);
                throw new MigrationException(MigrationException.MigrationErrorCode.ABORTING, " Migration process is aborting. ");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.ABANDONING) {
                Thread.interrupted();
                status.setCurrentStatus(ReplicationStatus.State.ABANDONING);
                if (null != currentTaskEntry) {
                    replicationService.abandonReplicationTask(replicationProcess, currentTaskEntry);
                }
                replicationService.abandonReplicationProcess(replicationProcess, false);
                throw new MigrationException(MigrationException.MigrationErrorCode.ABANDONING, " Migration process is abandoning. ");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.PAUSING) {
                Thread.interrupted();
                status.setCurrentStatus(ReplicationStatus.State.PAUSING);
                replicationService.pauseReplicationProcess(replicationProcess, currentTaskEntry, false);
                throw new MigrationException(MigrationException.MigrationErrorCode.PAUSING, " Migration process is pausing. ");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.TARGET_POOL_VERSION_NOT_COMPATIBLE) {
                String msg = "Target pool version is not compatible to source pool version for replication.";
                if (status.isRunningState()) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);

                    status.setErrMsg(msg);
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser(msg);
                }
                replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);

                // Set again outside the running-state check, so the message is kept even when the
                // status had already left the running state.
                status.setErrMsg(msg);
                status.setErrMessageForUser(msg);
                throw new MigrationException(MigrationException.MigrationErrorCode.TARGET_POOL_VERSION_NOT_COMPATIBLE, " Destination pool version not compatible to source pool version for migration. ");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.POOL_OFFLINING) {
                logger.trace("Target pool is going offline.");
                if (status.isRunningState()) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    String msg = "Target pool is going offline.";

                    status.setErrMsg(msg);
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser(msg);
                }
                replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
                throw new MigrationException(MigrationException.MigrationErrorCode.POOL_OFFLINING, " Destination pool is going offline .");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING) {
                Thread.interrupted();
                status.setCurrentStatus(ReplicationStatus.State.ERROR);
                status.setErrMsg(re.getErrorMessage());
                status.setErrCode(re.getErrorCode());
                status.setErrMessageForUser(re.getErrorMessage());
                if (null != currentTaskEntry) {
                    replicationService.abortReplicationTask(replicationProcess, currentTaskEntry);
                }
                replicationService.abortReplicationProcess(replicationProcess, true, false);
                logger.error(" Replica snapshot missing. ", re);
                throw new MigrationException(MigrationException.MigrationErrorCode.UNKNOWN, " Unknown error has occurred . ");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.NETWORK_ERROR) {
                logger.trace("Network error has occured at destination.");
                if (status.isRunningState()) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    String msg = "Network error has occured at destination.";

                    status.setErrMsg(msg);
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser(msg);
                }
                replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
                throw new MigrationException(MigrationException.MigrationErrorCode.NETWORK_ERROR, " Network error has occured at destination.");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.CONFIG_ERROR) {
                logger.info("Target pool is going offline due to some config error.");
                if (status.isRunningState()) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    String msg = "Target pool is going offline due to some config error.";

                    status.setErrMsg(msg);
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser(msg);
                }
                replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
                throw new MigrationException(MigrationException.MigrationErrorCode.POOL_OFFLINING, " Destination pool is going offline.");
            } else {
                logger.error("In ReplicationRunner.", re);
                if (status.isRunningState()) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    status.setErrMsg(re.getErrorMessage());
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser("Unknown Replication Error has occurred in Replication Runner ");
                }
                replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
                // Error messages that equal the POOL_OFFLINING text are still reported as
                // POOL_OFFLINING, even though the code was something else.
                if (replicationProcess.getStatus().getErrMsg() != null && replicationProcess.getStatus().getErrMsg().
                        equalsIgnoreCase(ReplicationException.ReplicationErrorCode.POOL_OFFLINING.getErrorDetails().getErrorMessage())) {
                    throw new MigrationException(MigrationException.MigrationErrorCode.POOL_OFFLINING, " Destination pool is going offline .");
                } else {

                    throw new MigrationException(MigrationException.MigrationErrorCode.UNKNOWN, " Unknown error has occurred. ");
                }
            }
        } catch (Exception e) {
            String msg = "Unprocessed exception in Replication Runner.";
            logger.error(msg, e);
            ReplicationException.ReplicationErrorCode errcode = ReplicationException.ReplicationErrorCode.UNKNOWN;
            if (e instanceof ZFSException) {
                errcode = ReplicationException.ReplicationErrorCode.ZFS_ERROR;
            }
            // This ZebiException message is mapped to POOL_OFFLINING right away. Status is not
            // updated and the task is not failed on this path.
            if (e instanceof ZebiException) {
                if (e.getMessage().contains("Please check the network connection and make sure host")) {
                    throw new MigrationException(MigrationException.MigrationErrorCode.POOL_OFFLINING, " Destination pool is going offline.");
                }
            }
            if (status.isRunningState()) {
                status.setCurrentStatus(ReplicationStatus.State.ERROR);
                status.setErrMsg(e.getMessage());
                status.setErrCode(errcode);
                status.setErrMessageForUser(e.getMessage());

                // The call is made only for the exception it may throw. Its message and code then
                // replace the generic error text in the status.
                try {
                    //Note: following code is to get actual error details
                    replicationService.getReplicationTargetService(replicationConfig.getPeerGuid(), replicationConfig.getRemoteHost());
                } catch (ReplicationException re) {
                    status.setErrMsg(re.getMessage());
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser(re.getMessage());
                }
            }
            replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
            throw new ZebiException("Unknown error has occurred. ");
        }
        // Returns the end snapshot of the last task in the list, whether or not that task ran.
        // Returns null when the list is empty.
        return (replicationTaskList.isEmpty() ? null : replicationTaskList.get(replicationTaskList.size() - 1).getEndSnapshot());
    }

    @Override
    public void abandonMigrationByPool(String poolName) {
        logger.debug("Abandon running migration process for the pool {}.", poolName);
        logger.debug("Pool : {} is removed, loading all migration config from activeMigrationGroup map.", poolName);
        // Any name that StringUtil.isEmpty treats as empty is rejected with a
        // NullPointerException, before the map is read.
        if (StringUtil.isEmpty(poolName)) {
            logger.error("Abandon migration called with empty pool name.");
            throw new NullPointerException("Pool Name can not be empty.");
        }
        Collection<MigrationProcess> procCollection = activeMigrationGroup.values();
        // Iterates a snapshot array because entries are removed from the live values view inside
        // the loop.
        MigrationProcess[] procArray = procCollection.toArray(new MigrationProcess[0]);
        for (MigrationProcess process : procArray) {
            if (poolName.equals(process.getConfig().getSrcPoolName())) {
                process.abandon();
                // Removing through the values view drops the matching map entry. This happens only
                // after abandon() has been called on the process.
                procCollection.remove(process);
            }
        }
    }


    /**
     * Every source dataset must resolve to a Volume, or the cast fails.
     */
    private void stmfLuMigResetAtSource(MigrationConfig migrationConfig) {
        // Reset the LU migration state on every source volume.
        for (String srcDatasetName : migrationConfig.getSrcDatasetList()) {
            String srcVolumeDatasetName = migrationConfig.getSrcDatasetPath(srcDatasetName);
            Volume srcVolume = (Volume) subProjectService.getSubProject(srcVolumeDatasetName);
            logger.info("Calling stmfLuMigReset on source Lu : '{}'", srcVolume.getLuName());
            volumeService.luMigReset(srcVolume.getLuName());
        }
    }

    /**
     * Steps run in order and stop at the first exception. Migration task rows are deleted last, so
     * any earlier failure leaves them in the database.
     */
    private void cleanUpAtSourceDuringAbortMigration(MigrationConfig migrationConfig) {
        logger.info("Invoking clean up at source during migration abort/failed case.");

        //Delete repl tasks from replication DB.
        deleteReplicationDBEntries(migrationConfig);

        //Set stmf lu prop REMOTE_SYNC_MODE to DISABLE on source if its value is SOURCE.
        for (String srcDatasetName : migrationConfig.getSrcDatasetList()) {
            String srcVolumeDatasetName = migrationConfig.getSrcDatasetPath(srcDatasetName);
            Volume srcVolume = (Volume) subProjectService.getSubProject(srcVolumeDatasetName);
            String srcRemoteSyncMode = migrationHelperService.getRemoteSyncMode(srcVolume);
            // Only SOURCE is switched to DISABLE. Every other remote sync mode is left as it is.
            if (srcRemoteSyncMode.equalsIgnoreCase("SOURCE")) {
                LibStmf.modifyLu(srcVolume.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "DISABLE");
            }
        }

        //Remove views to internalTg and dstTg
        this.cleanupInternalAndRemoteMappingsFromSrc(migrationConfig);


        for (String srcDatasetName : migrationConfig.getSrcDatasetList()) {
            Volume vol = (Volume) subProjectService.getSubProject(
                    migrationConfig.getSrcDatasetPath(srcDatasetName));
            // An empty destination host name is treated as a local migration here.
            if (StringUtils.isEmpty(migrationConfig.getDstHostName())) {
                //disable migration in case of local migration
                migrationHelperService.disableSameArrayMigration(vol.getZfsDataSetName());
            }
            // Runs for every source dataset, local or remote.
            migrationHelperService.cleanupMigrationSnapshot(migrationConfig.getSrcDatasetPath(srcDatasetName), false);
        }

        //Delete Migration Tasks.
        logger.info("Deleting all migration tasks from DB for ID = '{}' .", migrationConfig.getId());
        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        // Migration tasks are stored per pool, so the DAO comes from the source pool's resource.
        JdbcMigrationTaskDao poolDao = (JdbcMigrationTaskDao) poolResource.getDao(JdbcMigrationTaskDao.class);
        poolDao.deleteMigrationTasks(migrationConfig.getId());

    }

    /**
     * Keeps only views whose target group is neither internal nor remote. Writing the filtered
     * list back removes the rest from the volume.
     */
    private void cleanupInternalAndRemoteMappingsFromSrc(MigrationConfig config) {
        // Delete internal and remote target group views from source.

        //if local migration, call updateCCR
        if (config.isLocalArrayMigration()) {
            // A CCR update failure is logged only and does not stop the view cleanup below.
            try {
                baseSTMFService.updateCCR();
            } catch (Exception e) {
                logger.error("Unable to run update CCR during failure cleanup for migration config : {}.", config, e);
            }
        }

        for (String srcDatasetName : config.getSrcDatasetList()) {
            String srcZfsDatasetPath = config.getSrcDatasetPath(srcDatasetName);

            Volume vol = (Volume) subProjectService.getSubProject(
                    srcZfsDatasetPath);
            List<ITView> viewList = vol.getViewList();
            List<ITView> originalViews = new ArrayList<ITView>();
            //Exclude controller and remote view from views list
            for (ITView view : viewList) {
                if (!view.getTargetGroup().isInternalTargetGroup() &&
                        !migrationHelperService.isRemoteTargetGroup(vol.getPoolName(), view.getTargetGroup())) {
                    originalViews.add(view);
                }
            }

            // A volume with no such views is rewritten with the same view list.
            vol.setViewList(originalViews);
            volumeService.updateViewsForVolume(vol);
        }
    }

}
