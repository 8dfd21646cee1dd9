package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.service.ReplicationException.ReplicationErrorCode;
import com.selsario.skywalk.security.service.AuthenticationService;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.jvnet.solaris.libzfs.ZFSException;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("copyService")
public class CopyService implements ICopyService, InitializingBean {

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private ReplicationService replicationService;

    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private PoolService poolService;

    @Autowired
    private JmxHelper jmxHelper;

    @Logging
    protected Logger logger;

    /**
     * This maps task GUID to the running source-side process. Entries live only while startCopy
     * runs for that task.
     */
    private final Map<String, ReplicationProcess> activeCopySourceProcess = new Hashtable<>();

    public static enum State {

        UNKNOWN,
        START,
        CONNECTED,
        SENDING,
        LOCAL_REPLICATION,
        COMPLETED,
        ERROR,
        PAUSING,
        PAUSED,
        ABORTING,
        ABORTED,
        RESUMING,
        SOURCE_SENT,
        RECEIVE_STARTED
    }


    /**
     * This runner carries out one project copy on the source side. Its config and copyTask must be
     * set before it runs.
     */
    protected class CopyOperationRunner implements Runnable {

        public ReplicationConfig config;
        public CopyTask copyTask;

        private void startCopy() {

            // The role is granted before any other service call in this method.
            authService.grantSystemRole();

            sendEvent(copyTask);
            boolean localCopy = false;

            // check if the target is local
            if (clusterService.getArrayManagementAddress().equals(copyTask.getPartnerHost())) {
                List<Pool> pools = poolService.getLightPoolList(false);
                for (Pool pool : pools) {
                    if (pool.getPoolName().equals(config.getRemotePoolName())) {
                        localCopy = true;
                    }
                }

            }

            // A local copy returns before any ReplicationProcess is made or any config is
            // inserted. Because of that, the cleanup in the finally below never runs for it.
            if (localCopy) {
                localCopy(copyTask);
                return;
            }
            long errorDatasent = 0;
            ICopyService targetCopyService = null;

            ReplicationProcess process = new ReplicationProcess();
            try {
                process.getStatus().setCurrentStatus(ReplicationStatus.State.START);
                ReplicationStatus status = process.getStatus();

                // The config insert and the map entry happen under the map's own lock. Hashtable
                // methods lock on the same object, so other map calls wait until both steps are
                // done.
                synchronized (activeCopySourceProcess) {
                    PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
                    JdbcReplicationConfigDao replicationConfigDao = (JdbcReplicationConfigDao) poolResource.getDao(JdbcReplicationConfigDao.class);
                    replicationConfigDao.insert(config);
                    activeCopySourceProcess.put(copyTask.getTaskGUID(), process);
                }

                try {
                    // If connecting fails, the record is stored as NETWORK_ERROR with an end time
                    // and then rethrown. The outer catch then sets the error code from the
                    // exception and writes the record again. targetCopyService is still null there
                    // when getCopyService itself failed.
                    targetCopyService = getCopyService(config.getPeerGuid(), config.getRemoteHost());
                    copyTask.setStatus(State.CONNECTED);
                    updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);

                    //Create trust for target array
                    if (!clusterService.getArrayManagementAddress().equals(copyTask.getPartnerHost())) {
                        jmxHelper.createMachineTrustForTarget(config.getRemoteHost());
                    }
                } catch (Exception e) {
                    String errmsg = "Copy: '" + copyTask.getTaskGUID() + "' Copy operation error in connecting to target node  '" + copyTask.getPartnerHost() + "'. Reason: " + e.getMessage();
                    logger.error(errmsg);
                    copyTask.setStatus(State.ERROR);
                    copyTask.setErrorCode(getErrorCodeString(ReplicationErrorCode.NETWORK_ERROR));
                    copyTask.setEndTime(new Date().getTime());
                    updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
                    throw new ReplicationException(ReplicationErrorCode.NETWORK_ERROR, errmsg);
                }

                process.setConfig(config);

                Pair<List<ReplicationTask>, ProjectService.DatasetType> copyTasks = prepareCopyTasks(config);
                List<ReplicationTask> taskList = copyTasks.getFirst();
                ProjectService.DatasetType datasetType = copyTasks.getSecond();
                process.setTaskList(taskList);

                TaskEntry currentTaskEntry = null;

                //Collection list of datasets participating in replication
                List<String> datasets = new ArrayList<>();
                // Datasets are collected only when no first copy dataset name is set. The base
                // name and its separator are stripped. For example, with base "p/proj" (length 6),
                // "p/proj/vol1" becomes substring(7) = "vol1". A name no longer than base length +
                // 1 is skipped.
                if (org.springframework.util.StringUtils.isEmpty(copyTask.getFirstCopyDataSetName())) {
                    int baseDatasetNameLength = config.getRemoteBaseDataSetName().length();
                    for (ReplicationTask replicationTask : taskList) {
                        String dataSet = replicationTask.getDstDataSet();
                        if (dataSet.length() > baseDatasetNameLength + 1) {
                            datasets.add(dataSet.substring(baseDatasetNameLength + 1));
                        }
                    }
                }

                //Create replication config as target, that will not used to the real replication, but for the checks
                //like if copy dataset exist at destination target.
                ReplicationConfig targetConfig = replicationConfigService.changeRolesForReplication(config);
                // The collision check runs before the target pool is prepared, so nothing is set
                // up on the target when names collide. The exception goes to the outer catch,
                // which marks the copy as ERROR.
                if (targetCopyService.copyDestinationExist(targetConfig, true, true, datasets, datasetType)) {
                    logger.error("CopyTask '{}': project with name '{}' already exist at target and contain datasets that would cause name collision", copyTask.getTaskGUID(), config.getRemoteProjectName());
                    throw new ZebiException("Project with name '" + config.getRemoteProjectName() + "' already exist at target and contain datasets that would cause name collision.",
                            ZebiErrorCode.EZEBI_RESOURCE_EXIST);
                }

                //Prepare pool at target for replica
                targetCopyService.initCopyStatusInTargetPool(targetConfig);

                try {
                    replicationService.updateTargetReplicationNetworks(process);

                    // Estimate the data stream size
                    replicationService.setEstimatedSize(process);

                    // The estimate covers one pass, so it is scaled by the copy's total. For
                    // example, an estimate of 2 GB with a total of 3 becomes 6 GB, and every later
                    // percentage divides by this scaled value.
                    status.setTotalEstimatedSize(status.getTotalEstimatedSize() * copyTask.getTotal());

                    replicationService.synchReplicationTasksToDb(process.getTaskList());

                    String previousTaskDS = null;

                    copyTask.setStatus(State.SENDING);
                    startPercentageThread(status, copyTask, false);

                    for (TaskEntry taskEntry : process.getTaskEntryList()) {

                        ReplicationTask task = taskEntry.getTask();

                        // A source dataset that is being destroyed is marked completed and
                        // persisted, so a later run skips it. It is not counted through
                        // incCompleteTask here.
                        if (snapshotHelper.isInconsistent(task.getSrcDataSet())) {
                            logger.error("CopyTask '{}': Dataset {} is being destroyed. Mark as completed", copyTask.getTaskGUID(), task.getSrcDataSet());
                            task.setCompleted(true);
                            replicationService.synchReplicationTaskToDb(task);
                            continue;
                        }
                        // Tasks already completed, for example by an earlier run of the same
                        // config, are counted but not sent again.
                        if (task.isCompleted())    //Completed
                        {
                            status.incCompleteTask();
                            continue;
                        }
                        // This holds the task in flight so the catch blocks can record its partial
                        // bytes and abort, pause or fail it. It still points at the last started
                        // task after that task completes.
                        currentTaskEntry = taskEntry;

                        copyTask.setStatus(State.SENDING);
                        copyTask.setPercentComplete((long) (status.getDataSent() * 100.0 / status.getTotalEstimatedSize()));
                        updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
                        sendEvent(copyTask);
                        targetCopyService.sendReceivingEvent(copyTask.getPoolName(), copyTask);
                        replicationService.runReplicationTask(process, taskEntry, previousTaskDS, false, true, false);

                        replicationService.completingReplicationTask(process, taskEntry);
                        // Links to the finished task's thread, socket and channel are cleared so
                        // they are not held until the copy ends.
                        taskEntry.setThread(null);
                        taskEntry.setSocket(null);
                        taskEntry.setChannel(null);
                    }



                    try {
                        logger.debug("Copy config {} received {} bytes from zfs send. Estimated size={}", config, status.getDataSent(), status.getTotalEstimatedSize());
                        logger.debug("CopyTask '{}': percent complete={}", copyTask.getTaskGUID(), status.getPercentComplete());
                        completeCopyProcess(process);
                        copyTask.setStatus(State.SOURCE_SENT);
                        sendEvent(copyTask);
                    } catch (Throwable t) {
                        logger.error("CopyTask '{}': Unexpected in completeCopyProcess", copyTask.getTaskGUID(), t);
                        throw t;
                    }
                } catch (ReplicationException re) {
                    // The bytes sent for the interrupted task are added to its last sent data so
                    // the amount is not lost.
                    if (currentTaskEntry != null) {
                        ReplicationTask currentTask = currentTaskEntry.getTask();
                        errorDatasent = currentTask.getDataSentForTask();
                        currentTask.addLastSentData(errorDatasent);
                    }
                    if (re.getErrorCode() == ReplicationErrorCode.ABORTING) {
                        // Clearing the interrupt flag lets the abort calls below block normally.
                        // With the flag set, blocking calls could fail at once.
                        Thread.interrupted(); // reset the thread interrupted state
                        status.setCurrentStatus(com.selsario.skywalk.replication.dto.ReplicationStatus.State.ABORTING);
                        if (null != currentTaskEntry) {
                            replicationService.abortReplicationTask(process, currentTaskEntry);
                        }
                        replicationService.abortReplicationProcess(process, false);
                    } else if (re.getErrorCode() == ReplicationErrorCode.ABANDONING) {
                        Thread.interrupted(); // reset the thread interrupted state
                        status.setCurrentStatus(ReplicationStatus.State.ABANDONING);
                        if (null != currentTaskEntry) {
                            replicationService.abandonReplicationTask(process, currentTaskEntry);
                        }
                        replicationService.abandonReplicationProcess(process, false);
                    } else if (re.getErrorCode() == ReplicationErrorCode.PAUSING) {
                        Thread.interrupted(); // reset the thread interrupted state
                        status.setCurrentStatus(ReplicationStatus.State.PAUSING);
                        replicationService.pauseReplicationProcess(process, currentTaskEntry, false);
                    } else if (re.getErrorCode() == ReplicationErrorCode.TARGET_POOL_VERSION_NOT_COMPATIBLE) {
                        String msg = "Target pool version is not compatible to replicate.";
                        if (status.isRunningState()) {
                            status.setCurrentStatus(ReplicationStatus.State.ERROR);
                            status.setErrMsg(msg);
                            status.setErrCode(re.getErrorCode());
                            status.setErrMessageForUser(msg);
                        }
                        replicationService.failingReplicationTask(process, currentTaskEntry);
                    } else if (re.getErrorCode() == ReplicationErrorCode.POOL_OFFLINING) {
                        if (status.isRunningState()) {
                            status.setCurrentStatus(ReplicationStatus.State.ERROR);
                            String msg = "Target pool is going offline.";
                            status.setErrMsg(msg);
                            status.setErrCode(re.getErrorCode());
                            status.setErrMessageForUser(msg);
                        }
                        replicationService.failingReplicationTask(process, currentTaskEntry);
                    } else {
                        logger.error("CopyTask '{}': In CopyOperationRunner.", copyTask.getTaskGUID(), re);
                        if (status.isRunningState()) {
                            status.setCurrentStatus(com.selsario.skywalk.replication.dto.ReplicationStatus.State.ERROR);
                            status.setErrMsg(re.getErrorMessage());
                            status.setErrCode(re.getErrorCode());
                            status.setErrMessageForUser("Unknown Replication Error has occurred in Replication Runner ");
                        }
                        replicationService.failingReplicationTask(process, currentTaskEntry);
                    }

                    // A paused copy keeps its state on the target so it can resume. Every other
                    // outcome tells the target to drop its local process.
                    if (status.getCurrentStatus() != com.selsario.skywalk.replication.dto.ReplicationStatus.State.PAUSED) {
                        targetCopyService.abortTargetCopyLocalProcess(copyTask.getPoolName(), copyTask.getTaskGUID());
                    }

                } catch (Exception e) {
                    String msg = "Unprocessed exception in Copy Runner.";
                    logger.error(msg, e);
                    ReplicationErrorCode errcode = ReplicationErrorCode.UNKNOWN;
                    if (e instanceof ZFSException) {
                        errcode = ReplicationErrorCode.ZFS_ERROR;
                    }
                    if (status.isRunningState()) {
                        status.setCurrentStatus(com.selsario.skywalk.replication.dto.ReplicationStatus.State.ERROR);
                        status.setErrMsg(e.getMessage());
                        status.setErrCode(errcode);
                        status.setErrMessageForUser(e.getMessage());
                        // This reconnects only to test the link. If it fails, the connection error
                        // replaces the generic message shown to the user.
                        try {
                            getCopyService(config.getPeerGuid(), config.getRemoteHost());
                        } catch (ReplicationException re) {
                            status.setErrMsg(re.getMessage());
                            status.setErrCode(re.getErrorCode());
                            status.setErrMessageForUser(re.getMessage());
                        }
                    }
                    replicationService.failingReplicationTask(process, currentTaskEntry);

                    if (status.getCurrentStatus() != com.selsario.skywalk.replication.dto.ReplicationStatus.State.PAUSED) {
                        targetCopyService.abortTargetCopyLocalProcess(copyTask.getPoolName(), copyTask.getTaskGUID());
                    }

                } finally {

                    // Check if the state is completed (that is the default)
                    // and check if any error happened report that.
                    switch (status.getCurrentStatus()) {
                        case ABORTED:
                            copyTask.setStatus(State.ABORTED);
                            copyTask.setErrorCode(State.ABORTED.name());
                            break;
                        case PAUSED:
                            copyTask.setStatus(State.PAUSED);
                            copyTask.setErrorCode(State.PAUSED.name());
                            break;
                        case ERROR:
                            copyTask.setStatus(State.ERROR);
                            // An UNKNOWN code is reported as the general error with the user
                            // message. Other codes are stored as "CODE:message".
                            if (ReplicationErrorCode.UNKNOWN.equals(status.getErrCode())) {
                                copyTask.setErrorCode(ZebiErrorCode.EZEBI_GENERAL.name() + ":" + status.getErrMessageForUser());
                            } else {
                                copyTask.setErrorCode(status.getErrCode() + ":" + status.getErrMsg());
                            }
                            break;
                    }
                    switch (status.getCurrentStatus()) {
                        case ABORTED:
                        case PAUSED:
                        case ERROR:
                            copyTask.setEndTime(new Date().getTime());
                            updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                logger.error("CopyTask '{}': copying failed for the project:{}, error:{}", copyTask.getTaskGUID(), config.getProjectName(), e.getMessage());
                copyTask.setStatus(State.ERROR);
                copyTask.setErrorCode(getErrorCodeString(e));
                copyTask.setEndTime(new Date().getTime());
                updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);

                if (targetCopyService != null) {
                    targetCopyService.abortTargetCopyLocalProcess(copyTask.getPoolName(), copyTask.getTaskGUID());
                }

            } finally {

                // This runs on every path once the process is created, even if registration failed
                // before the put.
                activeCopySourceProcess.remove(copyTask.getTaskGUID());

                if (process != null) {
                    List<ReplicationTask> tasks = process.getTaskList();
                    replicationService.deleteReplicationTaskDatabase(config, tasks);
                    // Only snapshots named with the "copy-temp-" prefix are removed. Other
                    // snapshots are kept.
                    if (copyTask.getSnapshot().startsWith("copy-temp-")) {
                        replicationService.cleanUpLocalReplicationSnapshot(tasks, false);
                    }
                }
                // The config inserted at the start is always deleted, after its tasks.
                replicationConfigService.deleteConfig(config);
            }



        }

    }
}
