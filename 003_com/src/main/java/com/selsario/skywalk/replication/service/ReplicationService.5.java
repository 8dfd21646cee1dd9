package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventTypeIF;
import com.selsario.skywalk.replication.dto.ReplicationChannel;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.dto.ReplicationTaskStatus;
import com.selsario.skywalk.replication.service.ReplicationException.ReplicationErrorCode;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSSend;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.util.StringUtils;

@RemotingDestination
public class ReplicationService implements IReplicationService, ISchedulerInterface, InitializingBean {

    @Logging
    private Logger logger;

    LibZFS libzfs = new LibZFS();

    @Autowired
    private ReplicationConfigService replicationConfigService;

    private final Map<String, ReplicationProcess> activeReplicationGroup = new ConcurrentHashMap<String, ReplicationProcess>();
    //Statuses of failed or aborted replication processes
    private final Map<String, ReplicationStatus> inactiveReplicationGroup = new ConcurrentHashMap<String, ReplicationStatus>();

    public void completingReplicationTask(ReplicationProcess process, TaskEntry taskEntry) {
        final ReplicationTask task = taskEntry.getTask();
        final ReplicationChannel rc = taskEntry.getChannel();
        logger.debug("In Completing Replication Task for {}", task);
        //wait for the target only if the channel has a starting position and the task is not completed yet
        if (rc.getStartingPosition() != -1 && !task.isCompleted()) {
            final long sleepTime = 1000; //in milliseconds
            final long waitTime = 86400; //in seconds
            final long logCount = 300; //in seconds. 5 minutes
            long waitCount = waitTime;

            long count = waitCount;

            int tries = 0;
            process.getStatus().setCurrentStatus(ReplicationStatus.State.COMPLETING);
            try {
                // Gives the target a second before the first poll.
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
            }
            // The target is polled with the reversed task, not the local one.
            final ReplicationTask targetTask = reverseReplicationTask(task);
            // Each pass of this loop is one poll of the target, about one second apart. The loop
            // leaves normally only when the target reports COMPLETED or a null status. Any other
            // outcome ends in a ReplicationException.
            while (true) {
                ReplicationTaskStatus remoteStatus = null;
                boolean reconnect = false;

                IReplicationTargetService targetService = null;
                try {
                    targetService = getReplicationTargetService(process.getConfig().getPeerGuid(),
                        task.getDstHostName());
                    remoteStatus = targetService.getReplicationStatus(targetTask);
                } catch (Exception te) {
                    logger.error("Error in getting target replication task status, error:{}", te.getMessage());
                    reconnect = true;
                }
                // Only a failed first query gets here. There are up to 10 more attempts with
                // backoff: 1000 << conTries gives 1s, 2s, 4s … 512s, about 17 minutes in total.
                // The first success breaks out with remoteStatus set.
                if (reconnect) {
                    final long retryDelay = 1000;
                    int conTries = 0;
                    while (conTries < 10) {
                        // tries is never reset, so the logged count adds up across every reconnect
                        // in this wait.
                        logger.info("Checking status for replication task {}, retry count={}.", task, tries++);
                        try {
                            Thread.sleep(retryDelay << conTries);
                        } catch (InterruptedException ex) {
                        }
                        checkProcessInterrupt(process);
                        try {
                            targetService
                                = getReplicationTargetService(process.getConfig().getPeerGuid(),
                                    task.getDstHostName());
                            remoteStatus = targetService.getReplicationStatus(targetTask);
                            break;
                        }
                        catch (Exception me) {
                            logger.error("Failed to get a new connection to {} for retrying replication. Retry count={}.",
                                    task.getDstHostName(), conTries);
                        }
                        conTries++;
                    }
                } // if reconnecting

                checkProcessInterrupt(process);
                // This is reached when all reconnect attempts failed or the target returned no
                // status. Leaving the loop here goes on to the completion steps below.
                if (null == remoteStatus) {
                    logger.error("Remote {} returns null about status of {}", task.getDstHostName(), task);
                    break;
                }
                //check if the remote status is completed.
                logger.debug("Replication {} status is {}.", task, remoteStatus.getCurrentStatus());
                if (ReplicationTaskStatus.State.COMPLETED == remoteStatus.getCurrentStatus()) {
                    break;
                }

                // Only three ERROR cases get a specific error code. Any other ERROR falls through
                // to the state check below and is reported as UNKNOWN.
                if (remoteStatus.getCurrentStatus() == ReplicationTaskStatus.State.ERROR) {
                    logger.error("Target error code:{}  message:{}", remoteStatus.getErrorCode(), remoteStatus.getErrMsg());
                    if (remoteStatus.getErrorCode() == ErrorCode.EZFS_BADSTREAM.code()) {
                        if (remoteStatus.getErrMsg().startsWith("stream has unsupported compression")
                                || remoteStatus.getErrMsg().startsWith("stream has unsupported feature")) {
                            throw new ReplicationException(ReplicationException.ReplicationErrorCode.TARGET_POOL_VERSION_NOT_COMPATIBLE,
                                remoteStatus.getErrMsg());
                        }
                    } // remote status error code
                    // The offline case is matched on the exact message text of POOL_OFFLINING, not
                    // on a numeric code.
                    if (ReplicationException.ReplicationErrorCode.POOL_OFFLINING.getErrorDetails().
                            getErrorMessage().equals(remoteStatus.getErrMsg())) {
                        throw new ReplicationException(ReplicationException.ReplicationErrorCode.POOL_OFFLINING,
                            "Target pool is going offline.");
                    }
                    if (remoteStatus.getErrorCode() == ErrorCode.EZFS_BADRESTORE.code()) {
                        if (remoteStatus.getErrMsg().startsWith("most recent snapshot")) {
                            throw new ReplicationException(ReplicationException.ReplicationErrorCode.START_SNAPSHOT_MISSING,
                                remoteStatus.getErrMsg());
                        }
                    } // remote status error code
                } // remote status error

                //a target still in WAITING state cannot complete the receive
                if (ReplicationTaskStatus.State.WAITING == remoteStatus.getCurrentStatus()) {
                    final String msg = "Replication " + task
                        + " sending is completed, but target is in waiting state, state=" + remoteStatus.getCurrentStatus()
                        + ".";
                    logger.error(msg);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.TARGET_IN_WAIT_STATE, msg);
                }

                // RECEIVING and COMPLETING are the only states that keep the wait going.
                if (ReplicationTaskStatus.State.COMPLETING != remoteStatus.getCurrentStatus()
                    && ReplicationTaskStatus.State.RECEIVING != remoteStatus.getCurrentStatus()) {
                    final String msg = "Replication " + task
                        + " sending is completed, but target is not in RECEIVING, COMPLETE or COMPLETING state, state="
                        + remoteStatus.getCurrentStatus() + ".";
                    logger.error(msg);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, msg);
                }

                // Post-decrement: the check passes while count is 86400 down to 0. The timeout
                // fires on the 86402nd poll, roughly one day.
                if (count-- < 0) {
                    final String msg = "Replication " + task
                        + " sending is completed, but target is not completing the receive process in time ("
                        + waitCount + " seconds). state='" + remoteStatus.getCurrentStatus() + "'.";
                    logger.error(msg);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, msg);
                }
                // Since sleepTime/1000 is 1, the logged figure is waitCount - count in seconds.
                // For example, count 86100 logs 300.
                if (count % logCount == 0) { // print out replication wait time every 5 minutes.
                    logger.warn("Replication {} sending is completed, waited for {} seconds for target to complete.",
                        task, (waitCount - count) * sleepTime / 1000);
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                }

            } // while
        }

        // Runs only after the target has finished, or after the wait was skipped. Failures inside
        // are logged and do not stop completion.
        applySnapshotProperties(task);

        // The task is marked complete and its sent size is set to the estimate before the DB sync,
        // so the stored row shows the task as finished.
        task.setCompleted(true);
        task.setLastSentData(task.getEstimatedSize());
        synchReplicationTaskToDb(task);
        // Send handles are released only after the task state is persisted.
        disposeSendResouce(taskEntry);

        logger.trace("Task datasent={} and estimated={}.", task.getDataSentForTask(), task.getEstimatedSize());
        logger.debug("{} completed.", task);
        // Set the number of completed tasks
        process.getStatus().incCompleteTask();
    }

    /**
     * Copies the quiesce user properties of the end snapshot to the same snapshot name on the
     * destination dataset. The target is contacted only if at least one property exists. No
     * exception leaves this method.
     */
    public void applySnapshotProperties(ReplicationTask task) {
        final String localsnap = task.getSrcDataSet() + "@" + task.getEndSnapshot();
        final String remotesnap = task.getDstDataSet() + "@" + task.getEndSnapshot();
        final Map<String, ZFSProperty> props = new HashMap<>();
        try (final ZFSObject zfsObject = libzfs.open(localsnap)) {
            // copy the quiesce properties of the local snapshot to the remote one
            final ZFSProperty quiesce_status = zfsObject.getUserPropertyObj("com.selsario.zebi:quiesce_status");
            if (quiesce_status != null) {
                props.put("com.selsario.zebi:quiesce_status", quiesce_status);
            }
            final ZFSProperty quiesce_desc = zfsObject.getUserPropertyObj("com.selsario.zebi:quiesce_detail");
            if (quiesce_desc != null) {
                props.put("com.selsario.zebi:quiesce_detail", quiesce_desc);
            }
            if (!props.isEmpty()) {
                final IReplicationTargetService targetService = getReplicationTargetService("", task.getDstHostName());
                targetService.applyZfsProperties(remotesnap, props, false);
            }
        }
        catch (Exception ex) {
            logger.error("Apply snapshot specified properties error. ", ex);
        }
    }

    protected void setupErrorStatus(ReplicationStatus status) {
        status.setCurrentStatus(ReplicationStatus.State.ERROR);
    }

    /**
     * The email and adminEmail arguments are not read. COPY and SYNC_REPLICATION are skipped here,
     * but MIGRATE is not. That exclusion is left to callers.
     */
    private void sendFailureAlertEmail(String email, boolean adminEmail,
                                       ReplicationStatus status, ReplicationConfig config) throws Exception {
        //don't send mail for copy or sync replication
        if (ReplicationConfig.ScopeOption.COPY.equals(config.getScopeOption())
            || ReplicationConfig.ScopeOption.SYNC_REPLICATION.equals(config.getScopeOption())) {
            return;
        }
        ReplicationErrorCode errCode = status.getErrCode();
        // A missing error code is treated as UNKNOWN, both for the filter below and for the event.
        errCode = (errCode == null ? ReplicationErrorCode.UNKNOWN : errCode);
        // do not send the alert for aborted, abandoned or paused replication
        if (errCode.equals(ReplicationErrorCode.ABORTING)
            || errCode.equals(ReplicationErrorCode.ABANDONING)
            || errCode.equals(ReplicationErrorCode.PAUSING)) {
            return;
        }
        String title = "Replication failed.";
        String desc = "Replication failed from " +
            config.getPoolName() + "/" + config.getProjectName() +
            " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/"
            + config.getRemoteProjectName() + ".";
        if (StringUtil.isEmpty(status.getErrMsg()) == false) {
            desc += " Error:" + status.getErrMsg();
        }
        String message = desc + " and Code:" + errCode;

        String compositeKey = getCompositeKey(config.getPoolName(), config.getId());
        String targetEntity = config.getPoolName() + "/" + config.getProjectName();
        sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_FAILED, errCode,
            compositeKey, targetEntity, title, message, status, config);
    }

    /**
     * Marks the process ERROR, clears a stored paused flag, moves the status to the inactive
     * group, logs, and sends an alert for scopes other than COPY, MIGRATE and SYNC_REPLICATION.
     */
    protected void failingReplicationProcess(ReplicationProcess process) {
        logger.debug("Replication process {} has failed.", process);
        // update replication config
        ReplicationStatus status = process.getStatus();
        final Long id = process.getConfig().getId();
        final String poolName = process.getConfig().getPoolName();
        final String compositeKey = getCompositeKey(poolName, id);
        setupErrorStatus(status);

        ReplicationConfig config = process.getConfig();
        // The config is read again from the service before it is unpaused, so the stored copy is
        // updated rather than the in-memory one.
        if (config.isPaused()) {
            ReplicationConfig config1 = replicationConfigService.getReplicationConfig(config.getId(),
                config.getPoolName());
            config1.setPaused(false);
            replicationConfigService.updateReplicationConfig(config1);
        }
        // move the status from the active group to the inactive group
        synchronized (this) {
            if (null != activeReplicationGroup.remove(compositeKey)) {
                inactiveReplicationGroup.put(compositeKey, process.getStatus());
            }
        }

        final String desc = "Replication failed from " +
            process.getConfig().getPoolName() + "/" + process.getConfig().getProjectName() +
            " to [" + process.getConfig().getRemoteHost() + "] " +
            process.getConfig().getRemotePoolName() + "/"
            + process.getConfig().getRemoteProjectName() + ".";
        final String msg = desc + " Reason: " + status.getErrMsg();
        logger.error(msg);

        try {
            //Don't send mail for Copy, Migrate or Sync replication
            if (!ReplicationConfig.ScopeOption.COPY.equals(config.getScopeOption())
                && !ReplicationConfig.ScopeOption.MIGRATE.equals(config.getScopeOption())
                && !ReplicationConfig.ScopeOption.SYNC_REPLICATION.equals(config.getScopeOption())) {
                sendFailureAlertEmail(null, true, status, config);
            }
        } catch (Exception e) {
            logger.error("Mail couldn't be send for the Replication Failure");
        }

        logger.debug("Failing replication process {} has completed.", process);
    }

    /**
     * A null taskEntry is allowed. The process is still failed.
     */
    public void failingReplicationTask(ReplicationProcess process, TaskEntry taskEntry) {
        if (taskEntry != null) {
            ReplicationTask task = taskEntry.getTask();
            // update task status in DB
            synchReplicationTaskToDb(task);
            try {
                ReplicationTask targetTask = reverseReplicationTask(task);
                IReplicationTargetService targetService = getReplicationTargetService(process.getConfig().getPeerGuid(),
                    task.getDstHostName());
                ReplicationTaskStatus remoteStatus = targetService.getReplicationStatus(targetTask);
                final String msg = remoteStatus.getErrMsg();
                // The remote message replaces the local one only when the target supplied one.
                if (!StringUtils.isEmpty(msg)) {
                    // update status
                    process.getStatus().setErrMsg(msg);
                    process.getStatus().setErrMessageForUser(msg); // get the display error message.
                    logger.debug("Task:{}, error message:{}, error code:{}",
                        task.getSrcDataSet(), msg, remoteStatus.getErrorCode());
                    // check if the error code indicate the zfs error.
                    if (process.getStatus().getErrCode() == ReplicationErrorCode.UNKNOWN
                        && remoteStatus.getErrorCode() >= ErrorCode.EZFS_NOMEM.code()
                        && remoteStatus.getErrorCode() <= ErrorCode.EZFS_UNKNOWN.code()) {
                        process.getStatus().setErrCode(ReplicationErrorCode.ZFS_ERROR);
                    }
                }
            }
            catch (Exception e) {
                // If the target cannot be reached, the local error details stay as they are.
                logger.debug("Error in getting failure cause for the task:{} ", task);
            }
            // Outside the try, so handles are released even when the target query fails.
            disposeSendResouce(taskEntry);
        }
        failingReplicationProcess(process);
    }

    /**
     * Closes the send streams and disposes of the ZFS send.
     */
    public void disposeSendResouce(TaskEntry taskEntry) {
        // Must run before the handles are cleared below, because it reads them.
        traceDisposeSendResource(taskEntry);

        OutputStream os = taskEntry.getReplicationOs();
        InputStream is = taskEntry.getZfsIs();
        ZFSSend sender = taskEntry.getZfsSend();
        // Each close failure is ignored so the remaining handles are still released.
        if (null != os) {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
        if (null != is) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        if (null != sender) {
            try {
                // Waits a bounded time for the send to finish, then reads its return code. Any
                // failure here is logged and the handles are still cleared.
                sender.waitFor(1000);
                int ret = sender.getReturnCode();
                logger.debug("ZFS send returned {}.", ret);
                if (ret != 0) {
                    logger.debug("ZFS send error code={}, desc={}.", sender.getErrorCode(), sender.getErrorDescription());
                }
                sender.dispose();
            } catch (Exception e) {
                logger.error("Faild to get ZFS send return code.", e);
            }
        }
        //clear the handles held by the task entry
        taskEntry.setZfsIs(null);
        taskEntry.setSkipOs(null);
        taskEntry.setReplicationOs(null);
        taskEntry.setZfsSend(null);
    }

    /**
     * Logging only. The whole body is guarded so a failure here never stops disposal.
     */
    private void traceDisposeSendResource(TaskEntry taskEntry) {
        // If trace is not enabled, do not execute the following code.
        try {
            if (null == logger || !logger.isTraceEnabled()) {
                return;
            }
            logger.trace("disposeSendResouce, start");
            ReplicationTask task = taskEntry.getTask();
            if (null != task) {
                logger.trace("  dispose task dataset '{}' snapshot from '{}' to '{}'.",
                    task.getDstDataSet(), task.getStartSnapshot(), task.getEndSnapshot());
                logger.trace("  dispose task percent:{} sendtBytes:{} status:{}", task.getPercentComplete(), task.getDataSentForTask(), taskEntry.getStatus());
            }
            if (null != taskEntry.getReplicationOs()) {
                logger.trace("  te.zfsSend.outputStream.close() socket:{}", taskEntry.getSocket());
            }
            if (null != taskEntry.getZfsIs()) {
                logger.trace("  te.zfsSend.inputStream.close() fifo");
            }
            if (null != taskEntry.getZfsSend()) {
                logger.trace("  te.zfsSend.wait(1sec) => dispose retCode:{} retDesc:{}", taskEntry.getZfsSend().getErrorCode(), taskEntry.getZfsSend().getErrorDescription());
            }
        } catch (Exception ex) {
            logger.trace("Error logging dispose send resource", ex);
        }
    }

    public void abortReplicationProcess(ReplicationProcess process, boolean notify) {
        // With isFailed false, the process must already be in ABORTING state or this throws.
        abortReplicationProcess(process, false, notify);
    }

    public void abortReplicationProcess(ReplicationProcess process, boolean isFailed, boolean notify) {
        logger.debug("Aborting replication process {}. isFailed:{}", process, isFailed);
        ReplicationStatus status = process.getStatus();
        if (!isFailed && ReplicationStatus.State.ABORTING != status.getCurrentStatus()) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN
                , "Replication process is not in ABORT state");
        }
        ReplicationConfig config = process.getConfig();
        final List<ReplicationTask> tasks = process.getTaskList();
        // A null or empty task list skips snapshot and target cleanup, but the DB rows are still
        // deleted below.
        if (null != tasks && tasks.size() > 0) {
            try {
                // make sure start snapshot is correct
                ReplicationTask t = tasks.get(0);
                // only update the start snapshot for a user abort
                if (!isFailed) {
                    // Only the first task's start snapshot is marked, and the change is persisted
                    // right away. A start snapshot that already begins with "replica_abort" is
                    // left unchanged.
                    if (StringUtil.isEmpty(t.getStartSnapshot())) {
                        t.setStartSnapshot("replica_abort");
                        synchReplicationTaskToDb(t);
                    }
                    else if (!t.getStartSnapshot().startsWith("replica_abort")) {
                        t.setStartSnapshot("replica_abort_inc");
                        synchReplicationTaskToDb(t);
                    }
                }

                // MIGRATE and SYNC_REPLICATION keep their local snapshots and are not aborted on
                // the target.
                if (config.getScopeOption() != ReplicationConfig.ScopeOption.MIGRATE
                    && config.getScopeOption() != ReplicationConfig.ScopeOption.SYNC_REPLICATION) {
                    // remove all replica snapshots including start snapshot and end snapshot
                    cleanUpLocalReplicationSnapshot(tasks, false);

                    // abort replication on target
                    try {
                        IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(),
                            config.getRemoteHost());
                        ReplicationConfig targetConfig = replicationConfigService.changeRolesForReplication(config);
                        targetService.abortReplicationProcess(targetConfig);
                    } catch (Exception ex) {
                        logger.error("Error in aborting replication process on the target " + process, ex);
                    }
                }
            }
            catch (Exception ex) {
                logger.error("Exception in aborting replication process " + process, ex);
            }
        } // if tasks list is not null
        try {
            deleteReplicationTaskDatabase(process.getConfig(), tasks);
        } catch (final Exception e) {
            logger.error("Failed to remove replication tasks from database for " + process, e);
        }

        //Then abort the whole replication process
        status.setCurrentStatus(ReplicationStatus.State.ERROR);
        if (!isFailed) {
            status.setCurrentStatus(ReplicationStatus.State.ABORTED);
        }
        // move the status from the active group to the inactive group
        String compositeKey = null;
        // status.setProcess(null) is done under the lock, together with the move between groups.
        synchronized (this) {
            status.setProcess(null);
            compositeKey = getCompositeKey(config.getPoolName(), config.getId());

            if (null != activeReplicationGroup.remove(compositeKey)) {
                inactiveReplicationGroup.put(compositeKey, status);
            }
        }

        if (isFailed) {
            final String desc = "Replication failed from " +
                process.getConfig().getPoolName() + "/" + process.getConfig().getProjectName() +
                " to [" + process.getConfig().getRemoteHost() + "] " +
                process.getConfig().getRemotePoolName() + "/"
                + process.getConfig().getRemoteProjectName() + ".";
            final String msg = desc + " Reason: " + status.getErrMsg();
            logger.error(msg);
            // A failed abort sends the same alert as failingReplicationProcess, but here MIGRATE
            // is not excluded before the call.
            if (notify) {
                try {
                    sendFailureAlertEmail(null, true, status, config);
                } catch (Exception e) {
                    logger.error("Mail couldn't be send for the Replication Failure");
                }
            }
        }
        else {
            if (notify) {
                String message = "Replication from " +
                    config.getPoolName() + "/" + config.getProjectName() +
                    " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/"
                    + config.getRemoteProjectName() + " aborted. User has aborted the replication.";
                String desc = "User has aborted the replication.";
                String targetEntity = config.getRemotePoolName() + "/" + config.getRemoteProjectName();
                // A user abort sends an ABORTED event with no error code.
                sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_ABORTED, null,
                    compositeKey, targetEntity, message, desc, status, config);
            }
            logger.debug("Aborting replication process {} has completed.", process);
        }
    }

    public void abortReplicationTask(ReplicationProcess process, TaskEntry taskEntry) {
        ReplicationTask task = taskEntry.getTask();
        logger.debug("Aborting replication task {}.", task);
        // Local send handles are released before the target is contacted, so they are freed even
        // if the peer cannot be reached.
        disposeSendResouce(taskEntry);
        try {
            final IReplicationTargetService targetService = getReplicationTargetService(process.getConfig().getPeerGuid(),
                task.getDstHostName());
            final ReplicationTask targetTask = reverseReplicationTask(task);
            ReplicationTaskStatus remoteStatus = targetService.getReplicationStatus(targetTask);
            // The target is aborted only while its task is still running. Otherwise the state is
            // just logged.
            if (null != remoteStatus && remoteStatus.isRunningState()) {
                targetService.abortReplication(targetTask);
            }
            else {
                logger.warn("Peer replication status '{}' can not be aborted for task {}.", remoteStatus, task);
            }
        } catch (Exception ex) {
            logger.error("Exception in aborting replication task " + task, ex);
        }
        logger.debug("Aborting replication task {} has completed.", task);
    }
}
