package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventTypeIF;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.ReplicaRetention;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationOperationStatus;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;

/**
 * Remoting service that runs replications. A replication is tracked by a composite key of pool
 * name and config id, and failback operations by a pool/project key. Each key moves from the
 * active map to the inactive map when its work ends.
 */
@RemotingDestination
public class ReplicationService implements IReplicationService, ISchedulerInterface, InitializingBean {
    @Logging
    private Logger logger;

    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    @Autowired
    private ReplicationSourceService replicationSourceService;

    private ExecutorService replicationExecutor;
    /**
     * Holds at most one process per composite key. Puts and removes that change ownership of a key
     * are done while holding the service monitor.
     */
    private final Map<String, ReplicationProcess> activeReplicationGroup = new ConcurrentHashMap<String, ReplicationProcess>();
    private final Map<String, ReplicationStatus> inactiveReplicationGroup = new ConcurrentHashMap<String, ReplicationStatus>();
    private final Map<String, ReplicationOperationStatus> activeReplicationOperations
            = new ConcurrentHashMap<String, ReplicationOperationStatus>();
    private final Map<String, ReplicationOperationStatus> inactiveReplicationOperations
            = new ConcurrentHashMap<String, ReplicationOperationStatus>();
    /**
     * Every public entry point throws until this is true.
     */
    private boolean serviceReady = false;

    /**
     * Abort the replication from the remote site.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public void abortReplication(ReplicationConfig config) {
        // Remoting callers always get notification on abort.
        this.abortReplication(config, true);
    }

    /**
     * Abort the replication from the remote site.
     */
    @Override
    @AutoForward
    public void abortReplication(ReplicationConfig config, boolean notify) {
        this.logger.debug("Abort replication for config:{}.", config);
        if (null == config) {
            throw new ZebiException("Communication error, please try again.");
        }
        if (!this.serviceReady) {
            throw new ZebiException("Replication service is not ready yet.");
        }

        Long id = config.getId();
        if (null == id) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN,
                    "Invalid replication configuration (No ID).");
        }
        String compositeKey = this.getCompositeKey(config.getPoolName(), id);
        ReplicationStatus status = this.getReplicationStatusById(compositeKey);

        boolean runningState = null != status && status.isRunningState();
        boolean errorState = null != status && status.getCurrentStatus() == ReplicationStatus.State.ERROR;
        if (null == status || (!runningState && !errorState)) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.NOT_ABORTABLE,
                    "To abort a replication, the replication must be in running or failure state.");
        } else if (status.getCurrentStatus() == ReplicationStatus.State.ABORTING) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.NOT_ABORTABLE,
                    "The replication is being aborted. Please wait for it to complete.");
        }

        ReplicationProcess process = status.getProcess();
        // Always will be a process associated, but just in case...
        if (null == process) {
            this.logger.error("Replication process is missing for aborting. id='{}', status='{}'",
                    id, status.getCurrentStatus());
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN,
                    "Unable to abort a replication likely due to a bug. Please report this problem to product support.");
        }

        // A running process is asked to abort itself. An ERROR-state process is marked ABORTING
        // before its cleanup starts, so a second abort request is rejected by the ABORTING check
        // above.
        if (runningState) {
            this.logger.debug("Aborting replication process for config id={}", id);
            process.abort();
        } else if (errorState) {
            status.setCurrentStatus(ReplicationStatus.State.ABORTING);
            this.abortReplicationProcess(process, notify);
        }
    }

    /**
     * Resume the default replication from the remote site with the configuration.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public void resumeReplication(ReplicationConfig config) {
        // Start failures are reported by log, event or email, then the original exception is
        // rethrown to the caller unchanged.
        try {
            this.startReplication(config, true);
        } catch (Exception e) {
            handleReplicationStartException(config, e, false, null);

            throw e;
        }
    }

    /**
     * Start the default replication from the remote site with the configuration.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public String startReplication(ReplicationConfig config) {
        try {
            this.startReplication(config, false);
        } catch (Exception e) {
            handleReplicationStartException(config, e, false, null);

            throw e;
        }
        // The key returned is built from the caller's pool name and id, the same key used to look
        // up status later.
        return this.getCompositeKey(config.getPoolName(), config.getId());
    }

    /**
     * REPLICATION_RUNNING raises an UNABLE_TO_START event under a random token, because no
     * composite key is claimed for this attempt. Every other failure records a message on the
     * status and sends an alert email. Errors while alerting are only logged, so the original
     * exception still reaches the caller.
     */
    private void handleReplicationStartException(ReplicationConfig config,
                                                 Exception e,
                                                 boolean scheduled,
                                                 String token) {
        String exceptionReason;
        if (e instanceof ReplicationException) {
            if (((ReplicationException) e).getErrorCode() == ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING) {
                String msg = "Failed to start replication from " +
                        config.getPoolName() + "/" + config.getProjectName() + " to [" +
                        config.getRemoteHost() + "] " +
                        config.getRemotePoolName() + "/" + config.getRemoteProjectName() + ".";
                String details;
                if (scheduled) {
                    details = "Replication scheduled is skipped due to replication is already in progress.";
                } else {
                    details = "Replication start failed because replication is already running.";
                }
                String errorMessage = msg + " " + details;
                this.logger.error(errorMessage);
                String targetEntity = config.getRemotePoolName() + "/" + config.getRemoteProjectName();
                this.sendReplicationEvent(ReplicationEventTypeIF.UNABLE_TO_START_REPLICATION, ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
                        UUID.randomUUID().toString(), targetEntity, msg, details, null, config);
            } else {
                exceptionReason = "Failed to start Replication from " +
                        config.getPoolName() + "/" + config.getProjectName() + " to [" +
                        config.getRemoteHost() + "] " +
                        config.getRemotePoolName() + "/" + config.getRemoteProjectName() + ".";
                if (scheduled) {
                    exceptionReason += ("Failed to run scheduled replication with token='" + token + "'");
                }
                this.logger.error(exceptionReason, e);
                try {
                    ReplicationStatus status = this.replicationConfigService.getReplicationStatus(config);
                    // The message is set only on an UNKNOWN status with no message yet, so an
                    // earlier, more specific error is kept.
                    if (status.getCurrentStatus() == ReplicationStatus.State.UNKNOWN
                            && StringUtil.isEmpty(status.getErrMsg())) { // Only set message if nothing is set
                        status.setErrMsg(exceptionReason);
                    }
                    this.sendFailureAlertEmail(null, true, status, config);
                } catch (Exception e1) {
                    this.logger.error("Couldn't send the mail on Replication Start Failure");
                }
            }
        } else {
            if (scheduled) {
                exceptionReason = "Failed to run scheduled replication with token='" + token + "' " + e.getMessage();
            } else {
                exceptionReason = "Failed to start replication. " + e.getMessage();
            }
            this.logger.error(exceptionReason, e);
            try {
                ReplicationStatus status = this.replicationConfigService.getReplicationStatus(config);
                if (status.getCurrentStatus() == ReplicationStatus.State.UNKNOWN
                        && StringUtil.isEmpty(status.getErrMsg())) { // Only set message if nothing is set
                    status.setErrMsg(exceptionReason);
                }
                this.sendFailureAlertEmail(null, true, status, config);
            } catch (Exception e1) {
                this.logger.error("Couldn't send the mail on Replication Start Failure");
            }
        }
    }

    /**
     * Start the replication from the remote site with the configuration.
     */
    @Override
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public void startReplication(ReplicationConfig config, boolean resume) {
        this.logger.debug("Start replication for config:{} with resume:{}.", config, resume);
        if (!this.serviceReady) {
            throw new ZebiException("Replication service is not ready yet.");
        }
        Long id = config.getId();
        if (null == id) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN,
                    "Invalid replication configuration (No ID).");
        }

        String compositeKey = this.getCompositeKey(config.getPoolName(), id);

        PoolResource poolResource = this.poolResourceService.getPoolResource(config.getPoolName());
        // A missing pool or a pool in its cooling-off period is skipped with only a warning. No
        // exception reaches the caller.
        if ((null != poolResource) && !poolResource.isCoolingOffPeriod()) {
            JdbcReplicationConfigDao dao = (JdbcReplicationConfigDao) poolResource.getDao(JdbcReplicationConfigDao.class);

            // The caller's config is replaced by the stored one, so the persisted paused and
            // source-role flags decide what happens next.
            config = dao.findById(config.getId());
            // A paused config starts only through resume. Resume clears the paused flag and saves
            // it before the process is launched.
            if (config.isPaused() && !resume) {
                this.logger.warn("Replication {} is paused. Manual resume is required to start it.", config);
                return;
            } else if (resume && config.isPaused()) {
                config.setPaused(false);
                dao.update(config);
            }

            // The process is built outside the lock so the locked section stays short.
            ReplicationProcess process = new ReplicationProcess();
            ReplicationProcess existProcess;

            String targetEntity = config.getPoolName() + "/" + config.getProjectName();
            if (!config.isSourceRole()) {
                this.logger.error("Replication Config does not have source role permission to start the replication.");
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER,
                        "Replication Config does not have source role permission to start the replication.");
            }
            // The check and the reservation happen under the service monitor, so only one of two
            // concurrent starts for the same key can win. The loser gets REPLICATION_RUNNING,
            // which the remoting callers report as an event rather than an alert email.
            synchronized (this) {
                existProcess = this.activeReplicationGroup.get(compositeKey);
                if (existProcess != null) {
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
                            "Replication is already started.");
                }
                // Reserve the key with a READY status before the source is acquired
                process.getStatus().setCurrentStatus(ReplicationStatus.State.READY);
                activeReplicationGroup.put(compositeKey, process);
                // Dropping the old inactive entry means a lookup by this key now finds only the
                // new reservation.
                this.inactiveReplicationGroup.remove(compositeKey);
            }
            // Set the config so that the process and its status can associate to a config.
            process.setConfig(config);

            try {
                // acquireActiveSource can fail with ReplicationException. In that case the READY
                // reservation is undone below and the exception is rethrown.
                this.acquireActiveSource(config, dao, compositeKey, targetEntity);
            } catch (ReplicationException re) {
                synchronized (this) {
                    ReplicationProcess temp = activeReplicationGroup.get(compositeKey);
                    // Roll back only if the map still holds this process, since another thread may
                    // have removed or replaced the entry after the lock was released. The ERROR
                    // status goes to the inactive map so later status lookups by key still report
                    // why the start failed.
                    if (temp == process) {
                        ReplicationStatus status = process.getStatus();
                        status.setProcess(null);
                        status.setCurrentStatus(ReplicationStatus.State.ERROR);
                        status.setErrMsg(re.getErrorMessage());
                        status.setErrCode(re.getErrorCode());
                        status.setErrMessageForUser(re.getErrorMessage());
                        activeReplicationGroup.remove(compositeKey);
                        this.inactiveReplicationGroup.put(compositeKey, status);
                    }
                }
                throw re;
            }

            // A null result means there is nothing to resume. A non-null list is taken to have at
            // least one task, because the first one is logged. RESTART makes the runner continue
            // those tasks instead of starting fresh.
            List<ReplicationTask> tasks = this.buildUnfinishedTasks(config);
            if (null != tasks) {
                this.logger.debug("Find replication tasks:{} to be resumed.", tasks.get(0));
                process.setTaskList(tasks);
                process.getStatus().setCurrentStatus(ReplicationStatus.State.RESTART);
            }

            // The runner executes asynchronously, so this method returns before any data is sent.
            this.replicationExecutor.execute(new ReplicationRunner(process));
        } else {
            this.logger.warn("Ignore starting replication {} while pool in cooling off period", config);
        }
    }

    /**
     * Pause the replication from the remote site with the configuration.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public void pauseReplication(ReplicationConfig config) {
        if (null == config) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR,
                    "Invalid replication configuration.");
        }

        if (!this.serviceReady) {
            throw new ZebiException("Replication service is not ready yet.");
        }
        Long id = config.getId();
        if (null == id) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR,
                    "Invalid replication configuration (No ID).");
        }

        String compositeKey = this.getCompositeKey(config.getPoolName(), id);
        ReplicationStatus status = this.getReplicationStatusById(compositeKey);

        boolean runningState = null != status && status.isRunningState();
        boolean errorState = null != status && status.getCurrentStatus() == ReplicationStatus.State.ERROR;
        if (null == status || (!runningState && !errorState)) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CAN_NOT_PAUSE,
                    "To pause a replication, the replication must be in running state.");
        } else if (status.getCurrentStatus() == ReplicationStatus.State.ABORTING) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CAN_NOT_PAUSE,
                    "The replication is being aborted. Can not pause the replication when in abort.");
        } else if (status.getCurrentStatus() == ReplicationStatus.State.PAUSING) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CAN_NOT_PAUSE,
                    "The replication is being paused. Please wait for it to complete.");
        }

        ReplicationProcess process = status.getProcess();
        // Always will be a process associated, but just in case...
        if (null == process) {
            this.logger.error("Replication process is missing to pause. id='{}', status='{}'",
                    id, status.getCurrentStatus());
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN,
                    "Unable to pause a replication likely due to a bug. Please report this problem to product support.");
        }

        // An ERROR-state replication passes the checks above but is left unchanged. Only a running
        // process is asked to pause.
        if (runningState) {
            this.logger.debug("Pausing the replication process for config id={}", id);
            process.pause();
        }
    }

    /**
     * Failback Replication from the Remote to local site.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public synchronized void failback(ReplicationConfig config) {
        if (!this.serviceReady) {
            throw new ZebiException("Replication service is not ready yet.");
        }
        // check pool's cooling-off period
        PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
        // A missing pool or a pool in cooling-off is ignored without an exception.
        if (null == poolResource || poolResource.isCoolingOffPeriod()) {
            this.logger.warn("Ignore failback replication {} while pool in cooling off period", config);
            return;
        }

        JdbcReplicationConfigDao dao = this.getJdbcReplicationConfigDaoInstance(config.getPoolName());
        //validate replication config
        ReplicationConfig dbconfig = null;
        dbconfig = dao.findById(config.getId());
        if (dbconfig == null) {
            this.logger.error("Specified Replication Configuration {} not found.");
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN,
                    config.getProjectName() + " Specified Replication Configuration is not found.");
        }

        //check permission
        if (!dbconfig.isSourcePermission()) {
            this.logger.error("Replication Configuration does not have reversible permission to switchover.");
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER,
                    "Replication Configuration does not have reversible permission to switchover.");
        }

        //check paused replication
        List<ReplicationConfig> rcs = dao.findByName(config.getPoolName(), config.getProjectName());
        // Any paused config for the same pool and project blocks failback, not only the one passed
        // in.
        for (ReplicationConfig rc : rcs) {
            if (rc.isPaused()) {
                this.logger.error("Cannot switchover as Replication to host {} is currently in paused state.",
                        rc.getRemoteHost());
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR,
                        "Cannot switchover as Replication to host '" + rc.getRemoteHost() + "' is currently in paused state.");
            }
        }

        //check replication running
        String compositeKey = this.getCompositeKey(dbconfig.getPoolName(), dbconfig.getId());
        ReplicationStatus replicationstatus = this.getReplicationStatusById(compositeKey);
        if (null != replicationstatus && replicationstatus.isRunningState()) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
                    "Replication is currently running for this configuration, please try Failback operation later.");
        }

        //Check if the failback operation is running
        String projectKey = this.getOperationKey(dbconfig.getPoolName(),
                dbconfig.getProjectName());
        ReplicationOperationStatus status = this.getReplicationOperationStatusById(projectKey);
        if (null != status) {
            if (status.isRunningState()) {
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
                        "Replication Failback operation is already started.");
            } else {
                // A finished earlier operation's status is discarded before a new one is
                // registered.
                this.inactiveReplicationOperations.remove(projectKey);
                status = null;
            }
        }

        status = new ReplicationOperationStatus();
        // The status is registered before the runner is submitted, so a repeated request sees it
        // even if the runner has not started yet.
        this.activeReplicationOperations.put(projectKey, status);
        FailbackOperationRunner runner = new FailbackOperationRunner(dbconfig);
        this.replicationExecutor.execute(runner);
    }

    /**
     * isStart selects each task's start or end snapshot. A null list, empty names and names with
     * the "Auto-" prefix are skipped. A failed destroy is logged and the loop goes on to the next
     * task.
     */
    protected void cleanUpLocalReplicationSnapshot(List<ReplicationTask> tasks, boolean isStart) {
        if (null == tasks) {
            return;
        }

        for (ReplicationTask t : tasks) {
            String snapshotName = isStart ? t.getStartSnapshot() : t.getEndSnapshot();
            this.logger.trace("Destroying snapshot {}@{}.", t.getSrcDataSet(), snapshotName);
            if (!StringUtil.isEmpty(snapshotName)) {
                // check for auto snapshot
                if (snapshotName.startsWith("Auto-")) {
                    this.logger.trace("Do not Destroy Auto snapshot {}@{}.", t.getSrcDataSet(), snapshotName);
                    continue;
                }
                try {
                    // Checking existence first keeps a snapshot that is already gone from being
                    // logged as a failure.
                    if (this.snapshotHelper.snapshotExists(t.getSrcDataSet(), snapshotName)) {
                        this.snapshotHelper.destroySnapshotWithHolds(t.getSrcDataSet(), snapshotName);
                    }
                } catch (Exception e) {
                    String msg = "Failed to destroy local replication snapshot '" + t.getSrcDataSet() + "@" + snapshotName + "'.";
                    this.logger.error(msg, e);
                }
            }
        }
    }

    protected void completeReplicationProcess(ReplicationProcess process) {
        this.logger.debug("Replication process {} completed, clean up.", process);
        ReplicationConfig config = process.getConfig();

        List<ReplicationTask> tasks = process.getTaskList();
        //get end snapshot
        ReplicationTask task = process.getTaskList().get(tasks.size() - 1);

        // a shortcut for the interface
        IReplicationTargetService targetService
                = this.getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
        ReplicationStatus status = process.getStatus();
        // COMPLETING is set before cleanup, so status readers see that the work has finished while
        // cleanup is still in progress.
        status.setCurrentStatus(ReplicationStatus.State.COMPLETING);

        // Need to clean up the start snapshot
        cleanUpLocalReplicationSnapshot(tasks, true);

        // Might have retention to complete
        ReplicaRetention retention = null;
        // Any failure to finish on the target is only logged. The local state is still completed
        // below.
        try {
            Project project = this.projectService.findProject(config.getPoolName(), config.getProjectName(), true);
            // If the first lookup finds nothing, the second lookup variant is tried.
            if (project == null) {
                project = this.projectService.findProject(config.getPoolName(), config.getProjectName(), false);
            }
            // target information should be there. too.
            Project remoteProject = new Project();
            remoteProject.setPoolName(config.getRemotePoolName());
            remoteProject.setProjectName(config.getRemoteProjectName());
            remoteProject.setLocalDataset(false);

            List<SnapshotSchedule> snapshotSchedules = this.replicationConfigService.getSnapshotSchedulesForRemote(project, remoteProject);
            ReplicationConfig remoteConfig = this.replicationConfigService.changeRolesForReplication(config);
            retention = targetService.finishReplication(remoteConfig, snapshotSchedules);
        } catch (Exception e) {
            // Failures here are only logged
            this.logger.warn("Failed to finish replication for {}", config);
            this.logger.debug("Exception: ", e);
            this.logger.warn("Ignore this warning if the system just come back from restart.");
        }

        // The retention table is updated only when the target reports the policy met. A failed
        // update is logged and does not stop completion.
        if (retention != null && retention.getCleanState() == ReplicaRetention.CleanupState.POLICY_MET) {
            try {
                this.replicationSourceService.updateReplicaRetention(retention);
            } catch (Exception e) {
                this.logger.warn("Failed to update retention policy table for {}.", config, e);
            }
        }
        // The stored config is reloaded and then updated, so fields changed in the database while
        // the replication ran are kept.
        ReplicationConfig dbConfig = replicationConfigService.getReplicationConfig(config.getId(), config.getPoolName());
        dbConfig.setLastSnapshotName(task.getEndSnapshot());
        dbConfig.setPaused(false);
        dbConfig.setSourceRoleConflict(false);

        // Finished tasks are deleted before the config is saved. Otherwise a later start would
        // find them through buildUnfinishedTasks and resume them.
        deleteReplicationTaskDatabase(dbConfig, tasks);
        replicationConfigService.updateReplicationConfig(dbConfig);

        // The status is detached from the process before COMPLETED is published.
        status.setProcess(null);

        String compositeKey = null;
        // COMPLETED is set and the entry is moved under the service monitor, the same lock used by
        // startReplication, so a new start cannot slip in halfway through. The status is moved to
        // the inactive map only if this call actually removed the entry.
        synchronized (ReplicationService.this) {
            status.setCurrentStatus(ReplicationStatus.State.COMPLETED);
            Long id = config.getId();
            compositeKey = this.getCompositeKey(config.getPoolName(), id);
            if (null != ReplicationService.this.activeReplicationGroup.remove(compositeKey)) {
                ReplicationService.this.inactiveReplicationGroup.put(compositeKey, process.getStatus());
            }
        }

        String targetEntity = config.getPoolName() + "/" + config.getProjectName();
        String msg = "Replication completed from " + config.getPoolName() + "/" + config.getProjectName() + " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/" + config.getRemoteProjectName() + ".";
        String details = "Last completed replica snapshot:" + config.getLastSnapshotName();
        this.sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_COMPLETE, null, compositeKey, targetEntity, msg, details, status, config);

        //sync the remote role schedules if required
        if (!config.isSnapshotSchedulesSynced()) {
            Project project = this.projectService.findProject(config.getPoolName(), config.getProjectName(), true);
            replicationConfigService.populateAllSnapshotSchedulesForProject(targetService, project, config);
        }

        this.logger.debug("Replication process {} has completed.", process);
    }

    /**
     * A null or empty task list does nothing. The pool name comes from the config when it has an
     * id, otherwise from the first task's source dataset. With no DAO for that pool, nothing is
     * deleted.
     */
    public void deleteReplicationTaskDatabase(ReplicationConfig config, List<ReplicationTask> tasks) {
        if (null != tasks && tasks.size() > 0) {
            String poolName = null;
            if (null != config && null != config.getId()) {
                poolName = config.getPoolName();
                this.logger.trace("pool name {} is from replication config.", poolName);
            } else {
                poolName = ProjectServiceHelper.getPoolNameFromDatasetName(tasks.get(0).getSrcDataSet());
                this.logger.trace("pool name {} is from replication task.", poolName);
            }

            JdbcReplicationTaskDao dao = this.getJdbcReplicationTaskDaoInstance(poolName);
            this.logger.debug("delete tasks from database for config:{}", config);
            if (dao != null) {
                dao.deleteTasks(tasks);
            }
        }
    }
}
