package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.DataSetIF;
import com.selsario.skywalk.common.exception.DaoException;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcCopyTaskDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import org.jvnet.solaris.libzfs.LibZFS;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("copyService")
public class CopyService implements ICopyService, InitializingBean {
    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private ReplicationService replicationService;

    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    @Autowired
    private SubProjectService subProjectService;

    @Autowired
    private SnapshotService snapService;

    LibZFS libzfs = new LibZFS();

    @Logging
    protected Logger logger;

    private ExecutorService copyExecutor;

    // Using a Hashtable to keep the api thread safe.
    private final Map<String, ReplicationProcess> activeCopySourceProcess = new Hashtable<>();
    /**
     * Keyed by task GUID; holds the task, its state and a message for copies whose source and
     * target are on this controller.
     */
    private final Map<String, Triplet<CopyTask, State, String>> activeCopyLocalOperationsState = new Hashtable<>();

    public enum State {
        UNKNOWN,
        START,                  // An operation has just started but not operation specific.
        CONNECTED,              // Source client is connected to target server, copy request is accepted by the target server.
        SENDING,                // Source is sending stream to target.
        LOCAL_REPLICATION,
        COMPLETED,              // Copy operation is completed. Update to this state means the whole generated copy task have finished
        ERROR,                  // Copy operation is aborted due to errors.
        PAUSING,
        PAUSED,
        ABORTING,
        ABORTED,
        RESUMING,
        SOURCE_SENT,            // Source send the last snapshot to target.
        RECEIVE_STARTED
    }

    public enum Role {
        Source,
        Target,
        Both
    }

    /**
     * Runs a copy operation.
     */
    protected class CopyOperationRunner implements Runnable {
        public ReplicationConfig config;

        /**
         * Copies within this system; a task with no snapshot name gets a generated one that is
         * saved on the task.
         */
        private void localCopy(CopyTask copyTask) {
            ReplicationConfig remoteConfig = null;
            String source = null;
            String snapshotName;
            // The "copy-temp-" prefix marks a snapshot this copy created, which allows it to be
            // recreated if missing.
            if (StringUtils.isEmpty(copyTask.getSnapshot())) {
                snapshotName = snapshotHelper.generateSnapshotName("copy-temp-");
                copyTask.setSnapshot(snapshotName); //temp snapshot to hold copy snapshot
            } else {
                snapshotName = copyTask.getSnapshot();
            }

            try {
                setActiveCopyLocalOperationsState(copyTask.getTaskGUID(),copyTask, State.START, null);

                // The returned config describes the copy from the target's side.
                remoteConfig = replicationConfigService.changeRolesForReplication(config);
                // The target side config uses the snapshot of this copy task.
                remoteConfig.setLastSnapshotName(snapshotName);

                PoolResource poolResource = poolResourceService.getPoolResource(remoteConfig.getPoolName());

                boolean samePool;
                copyTask.setRole(Role.Both);
                // When both ends share a pool, the target parameters go into the same pool's copy
                // task table; otherwise the status is initialised in the target pool.
                if (config.getPoolName().equals(config.getRemotePoolName())) {
                    samePool = true;

                    JdbcCopyTaskDao jdbcCopyTaskDao = (JdbcCopyTaskDao) poolResource.getDao(JdbcCopyTaskDao.class);
                    jdbcCopyTaskDao.updateTargetParams(copyTask);
                }
                else {
                    samePool = false;

                    initCopyStatusInTargetPool(remoteConfig);
                }

                DatasetPath sourceDatasetPath = new DatasetPath();
                sourceDatasetPath.setPoolName(config.getPoolName());
                sourceDatasetPath.setContainerName("Local");
                sourceDatasetPath.setProjectName(config.getProjectName());
                // An empty included-dataset list leaves the dataset name null so the path names
                // the whole project.
                sourceDatasetPath.setDatasetName(config.getIncludedDataSetList().size() > 0 ? config.getIncludedDataSetList().get(0) : null);

                source = sourceDatasetPath.getDatasetPath();
                if (!projectService.checkIfDatasetExists(source, true)) {
                    throw new ZebiException("Source '" + source + "' does not exist", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
                }

                List<String> datasets = new ArrayList<>();
                ProjectService.DatasetType datasetType = ProjectService.DatasetType.ANY;
                // A null first copy dataset means the whole project is copied, skipping Autohome
                // shares.
                if (copyTask.getFirstCopyDataSetName() == null) {
                    Project project = projectService.findProject(config.getPoolName(), config.getProjectName());
                    boolean foundBoth = false;
                    for (SubProject subProject : subProjectService.getShareAndVolumeList(project)) {
                        if (!"Autohome".equals(subProject.getPurpose())) {
                            datasets.add(subProject.getName());
                            // The first volume gives LUNS_ONLY and the first share gives
                            // SHARES_ONLY; seeing the other kind gives LUNS_AND_SHARES and ends
                            // classification. With no datasets the type stays ANY.
                            if (!foundBoth) {
                                if (DataSetIF.VOLUME.getName().equalsIgnoreCase(subProject.getType())) {
                                    if (datasetType == ProjectService.DatasetType.SHARES_ONLY) {
                                        datasetType = ProjectService.DatasetType.LUNS_AND_SHARES;
                                        foundBoth = true;
                                    } else {
                                        datasetType = ProjectService.DatasetType.LUNS_ONLY;
                                    }
                                } else {
                                    if (datasetType == ProjectService.DatasetType.LUNS_ONLY) {
                                        datasetType = ProjectService.DatasetType.LUNS_AND_SHARES;
                                        foundBoth = true;
                                    } else {
                                        datasetType = ProjectService.DatasetType.SHARES_ONLY;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // A volume is classified before the Autohome check, so only shares are
                    // rejected as Autohome.
                    SubProject subProject = subProjectService.getSubProject(source);
                    if (DataSetIF.VOLUME.getName().equalsIgnoreCase(subProject.getType())) {
                        datasetType = ProjectService.DatasetType.LUNS_ONLY;
                    } else if ("Autohome".equals(subProject.getPurpose())) {
                        throw new ZebiException(String.format("Cannot copy %s share '%s'.", "Autohome", subProject.getName()), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                    else {
                        datasetType = ProjectService.DatasetType.SHARES_ONLY;
                    }
                }

                // On the single-dataset path the datasets list stays empty; only the whole-project
                // path fills it with names for the collision check.
                if (copyDestinationExist(remoteConfig, false, false, datasets, datasetType)) {
                    logger.error("project with name '{}' already exist at target and contain datasets that would cause name collision", config.getRemoteProjectName());
                    throw new ZebiException("Project with name '" + config.getRemoteProjectName() +
                            "' already exist at target and contain datasets that would cause name collision.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
                }

                //Create project if required.
                createProjectIfRequired(copyTask);

                String snapshotPath = source + '@' + snapshotName;
                boolean snapshotExists = libzfs.exists(snapshotPath);

                //If the snapshot does not exist, check if we generated the snapshot if it does then just recreate else throw exception
                if (!snapshotExists) {
                    // Only a snapshot this copy named itself with the "copy-temp-" prefix is
                    // recreated; a missing caller-supplied snapshot fails with
                    // END_SNAPSHOT_MISSING.
                    if(copyTask.getSnapshot().startsWith("copy-temp-")){
                        snapshotHelper.createSnapshot(source, snapshotName, true);
                        // The recreated temp snapshot is recorded as not quiesced.
                        snapService.setQuiesceResult(snapshotPath, "no", "");
                    }
                    else {
                        throw new ReplicationException(ReplicationException.ReplicationErrorCode.END_SNAPSHOT_MISSING,
                                String.format("Snapshot '%s' is missing in source dataset: '%s'.", snapshotName, source));
                    }
                }

                // LOCAL_REPLICATION must be stored before replication starts because the local
                // percentage loop exits on any status other than LOCAL_REPLICATION or RESUMING.
                copyTask.setStatus(State.LOCAL_REPLICATION);
                updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);

                // The source is changed after the first copy unless both ends are in the same pool.
                replicateCopies(copyTask, source, !samePool, true);
            } catch (Exception e) {
                // A paused copy task stays paused; a copy stopped by the pool going offline becomes paused.
                if (!State.PAUSED.equals(copyTask.getStatus())) {
                    // A DaoException whose message matches "Pool <poolName> is unavailable." means
                    // the pool went offline; the task becomes PAUSED with POOL_OFFLINING instead
                    // of ERROR so it can be resumed.
                    if (e instanceof DaoException && e.getMessage().matches("Pool " + copyTask.getPoolName() + " is unavailable.")) {
                        setErrorCopyStatusInDB(copyTask, State.PAUSED, getErrorCodeString(ReplicationException.ReplicationErrorCode.POOL_OFFLINING));
                    } else {
                        logger.error("Copy operation  operation failed for the project:{}, error:{}", config.getProjectName(), e.getMessage(), e);

                        setErrorCopyStatusInDB(copyTask, State.ERROR, getErrorCodeString(e));
                    }
                }
            } finally {
                // Removing the local state ends the local percentage loop, which re-reads this map
                // on every pass.
                clearActiveCopyLocalOperationsState(copyTask.getTaskGUID());

                // The source snapshot is kept while the copy is paused or pausing.
                if (!State.PAUSED.equals(copyTask.getStatus()) && !State.PAUSING.equals(copyTask.getStatus())) {
                    // The last argument is true only for a whole-project copy, where no first copy
                    // dataset was named.
                    deleteSnapshot(copyTask.getTaskGUID(), source, snapshotName, copyTask.getFirstCopyDataSetName() == null);
                } else {
                    logger.debug("CopyTask '{}': Copy status is {},, not deleting of source snapshot", copyTask.getTaskGUID(), copyTask.getStatus().name());
                }
            }
        }
    }

    /**
     * Triggers a thread to update the percentage which will run for the duration of copy.
     * @param status : Replication status object that has the size/datasent info.
     */
    private void startPercentageThread(ReplicationStatus status, CopyTask copyTask, boolean localOnly ) {

        // The executor thread does not carry the caller's security context, so the caller's
        // authentication is captured here, set inside the task and cleared in the finally block so
        // the pooled thread does not keep it.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        int TIME_INTERVAL = 5000;
        Runnable percentThread = () -> {
            SecurityContextHolder.getContext().setAuthentication(authentication);
            try {
                String taskGUID = copyTask.getTaskGUID();
                // The thread does nothing unless the task is already registered as a remote source
                // process or an active local operation, so registration must happen before this
                // method is called.
                if (activeCopySourceProcess.containsKey(taskGUID) || getActiveCopyLocalOperationsState(taskGUID) != null) {

                    // Copy to another pool or system
                    if(!localOnly) {

                        // Continue updating the percentage complete for the current copyTask as long as its existed in SourceProcess map
                        ICopyService targetCopyService = null;
                        PoolResource poolResource = poolResourceService.getPoolResource(copyTask.getSourcePool());
                        JdbcCopyTaskDao poolDao = (JdbcCopyTaskDao) poolResource.getDao(JdbcCopyTaskDao.class);

                        CopyTask currentCopyTask = copyTask;

                        while (activeCopySourceProcess.containsKey(taskGUID)) {
                            try {
                                // With a zero estimated size nothing is written, which avoids
                                // dividing by zero; the loop still sleeps and polls again.
                                if (status.getTotalEstimatedSize() != 0) {
                                    // For example, 250 sent of 1000 estimated stores 25.
                                    currentCopyTask.setPercentComplete((long) (status.getDataSent() * 100.0 / status.getTotalEstimatedSize()));
                                    currentCopyTask = poolDao.updatePercentage(currentCopyTask);

                                    // The DAO returns the stored task; any status other than
                                    // SENDING, such as a pause or abort written elsewhere, stops
                                    // the thread.
                                    if (!currentCopyTask.getStatus().equals(State.SENDING)) {
                                        logger.error("CopyTask '{}': Exiting Percent thread. Unexpected status in DB, copying status is {}, should be {}. ", currentCopyTask.getTaskGUID(), currentCopyTask.getStatus().name(), State.SENDING.name());
                                        return;
                                    }

                                    sendEvent(currentCopyTask);

                                    //Also update target pool with the receiving event
                                    try {
                                        // The target service is looked up lazily; if the lookup
                                        // fails it is tried again on the next pass.
                                        if (targetCopyService == null) {
                                            targetCopyService = getCopyService(currentCopyTask.getPartnerHostGUID(), currentCopyTask.getPartnerHost());
                                        }
                                        targetCopyService.sendReceivingEvent(currentCopyTask.getPoolName(), currentCopyTask);
                                    } catch (Exception e) {
                                        // Failing to update the target does not stop the thread.
                                        logger.trace("CopyTask '{}': Error in updating percentage in target pool", currentCopyTask.getTaskGUID(), e);
                                    }
                                }
                                Thread.sleep(TIME_INTERVAL);
                            } catch (Exception e) {
                                // An uncaught exception terminates the percent thread
                                logger.error("Exiting Percent thread because of exception: {}, {}", e.toString(), e.getMessage());
                                return;
                            }
                        }

                    } else {
                        //Localonly copy in source and target should be the same
                        PoolResource poolResource = poolResourceService.getPoolResource(copyTask.getPoolName());
                        JdbcCopyTaskDao poolDao = (JdbcCopyTaskDao) poolResource.getDao(JdbcCopyTaskDao.class);
                        Triplet<CopyTask,State,String> activeCopyLocalOperationsState = getActiveCopyLocalOperationsState(taskGUID);
                        // The loop re-reads the task from the map each pass, picking up completed
                        // and total counts as copies finish, and exits once the state is cleared.
                        while (activeCopyLocalOperationsState != null) {

                            CopyTask currentCopyTask = activeCopyLocalOperationsState.getFirst();
                            try {
                                if (status.getTotalEstimatedSize() != 0) {
                                    long increment = (long) (status.getDataSent() * 100.0 / status.getTotalEstimatedSize());
                                    // The current dataset's share is capped at 99 so a finished
                                    // send never reads as the task being done before the completed
                                    // count moves on.
                                    if(increment >= 100)
                                    {
                                        //Mark as 99 percent complete as this is intermediate.
                                        increment = 99;
                                    }
                                    // Both terms are longs, so division truncates. With 4 tasks, 1
                                    // completed and half the current one sent, increment is 50/4 =
                                    // 12 and the percentage is 25 + 12 = 37.
                                    increment = increment/currentCopyTask.getTotal();
                                    currentCopyTask.setPercentComplete((long) ((currentCopyTask.getCompleted() * 100.0 /currentCopyTask.getTotal()) + increment));
                                    currentCopyTask = poolDao.updatePercentage(currentCopyTask);

                                    // RESUMING is accepted as well as LOCAL_REPLICATION so a
                                    // resumed copy keeps reporting progress.
                                    if (!(currentCopyTask.getStatus().equals(State.LOCAL_REPLICATION) || currentCopyTask.getStatus().equals(State.RESUMING))) {
                                        logger.error("CopyTask '{}': Exiting Percent thread. Unexpected status in DB, copying status is {}, should be {}. ", copyTask.getTaskGUID(), currentCopyTask.getStatus().name(), State.LOCAL_REPLICATION.name());
                                        return;
                                    }

                                    sendEvent(currentCopyTask);
                                    //Here target == source pool so need to update the in memory copy map
                                    updateCopyStatusInSourceController(currentCopyTask);
                                }
                                Thread.sleep(TIME_INTERVAL);
                                activeCopyLocalOperationsState = getActiveCopyLocalOperationsState(taskGUID);
                            } catch (Exception e) {
                                // An uncaught exception terminates the percent thread
                                logger.error("CopyTask '{}': Exiting Percent thread because of exception: {}, {}", copyTask.getTaskGUID(), e.toString(), e.getMessage());
                                return;
                            }
                        }
                    }
                }
            } finally {
                SecurityContextHolder.getContext().setAuthentication(null);
            }
        };
        // The percentage task runs on the same executor as the copies.
        copyExecutor.submit(percentThread);
    }


    /**
     * The last task's end snapshot becomes the config's last snapshot, so the task list must not
     * be empty.
     */
    protected void completeCopyProcess(ReplicationProcess process) {
        logger.debug("Copy process {} completed, clean up.", process);
        ReplicationConfig config = process.getConfig();
        List<ReplicationTask> tasks = process.getTaskList();
        ReplicationTask task = process.getTaskList().get(tasks.size()-1);
        ReplicationStatus status = process.getStatus();
        status.setCurrentStatus(ReplicationStatus.State.COMPLETING);
        // Local snapshots and task rows are removed before the target is told; if notifying the
        // target fails, that cleanup has already happened and the exception is rethrown.
        replicationService.cleanUpLocalReplicationSnapshot(tasks, false);
        config.setLastSnapshotName(task.getEndSnapshot());
        config.setPaused(false);
        config.setSourceRoleConflict(false);
        replicationService.deleteReplicationTaskDatabase(config, tasks);
        try {
            ReplicationConfig remoteConfig = replicationConfigService.changeRolesForReplication(config);
            ICopyService targetCopyService = getCopyService(config.getPeerGuid(), config.getRemoteHost());
            targetCopyService.finishCopy(remoteConfig); // Inform the target
        } catch (Exception e) {
            logger.warn("Failed to finish copy for {}", config);
            logger.warn("Ignore this warning if the system just come back from restart.");
            throw e;
        }
        logger.debug("Copy process {} has completed.", process);
    }

    protected Pair<List<ReplicationTask>, ProjectService.DatasetType> prepareCopyTasks(ReplicationConfig config) {
        Project project = projectService.findProject(config.getPoolName(), config.getProjectName());
        if (project == null) {
            String message = "Specified Project is not found. Project: " + config.getProjectName();
            logger.error(message);
            throw new ZebiException(message, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        String currentSnapshotName;
        // A config without a last snapshot gets a generated "copy-temp-" name; otherwise the given
        // snapshot is reused.
        if (StringUtil.isEmpty(config.getLastSnapshotName())) {
            currentSnapshotName = snapshotHelper.generateSnapshotName("copy-temp-");
        } else {
            currentSnapshotName = config.getLastSnapshotName();
        }

        List<SubProject> datasets;

        if (StringUtil.isEmpty(config.findFirstCopyDataSetName())) {
            datasets = subProjectService.getShareAndVolumeList(project);
            // removeIf returns true only when at least one Autohome share was dropped.
            if (datasets.removeIf(s -> "Autohome".equals(s.getPurpose()))) {
                logger.debug("CopyTask '{}': Skipping Autohome shares.", getCopyTaskGUID(config));
            }
        } else {
            DatasetPath sourceDatasetPath = new DatasetPath();
            sourceDatasetPath.setPoolName(config.getPoolName());
            sourceDatasetPath.setContainerName("Local");
            sourceDatasetPath.setProjectName(config.getProjectName());
            sourceDatasetPath.setDatasetName(config.getIncludedDataSetList().size() > 0 ? config.getIncludedDataSetList().get(0) : null);
            // A single dataset is copied when a first copy dataset is named.
            datasets = new ArrayList<>(2);
            SubProject subProject = subProjectService.getSubProject(sourceDatasetPath.getDatasetPath());
            // Autohome is rejected only for Share instances; other subprojects pass regardless of
            // purpose.
            if (subProject instanceof Share && "Autohome".equals(subProject.getPurpose())) {
                throw new ZebiException(String.format("Cannot copy %s share '%s'.", "Autohome", subProject.getName()), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
            datasets.add(subProject);
        }

        // Same classification as in localCopy: ANY when empty, LUNS_ONLY or SHARES_ONLY for one
        // kind, LUNS_AND_SHARES once both kinds appear.
        ProjectService.DatasetType datasetType = ProjectService.DatasetType.ANY;
        boolean foundBoth = false;
        for (SubProject dataset : datasets) {
            if (!foundBoth) {
                if (DataSetIF.VOLUME.getName().equalsIgnoreCase(dataset.getType())) {
                    if (datasetType == ProjectService.DatasetType.SHARES_ONLY) {
                        datasetType = ProjectService.DatasetType.LUNS_AND_SHARES;
                        foundBoth = true;
                    } else {
                        datasetType = ProjectService.DatasetType.LUNS_ONLY;
                    }
                } else {
                    if (datasetType == ProjectService.DatasetType.LUNS_ONLY) {
                        datasetType = ProjectService.DatasetType.LUNS_AND_SHARES;
                        foundBoth = true;
                    } else {
                        datasetType = ProjectService.DatasetType.SHARES_ONLY;
                    }
                }
            }
        }

        // Save the copy tasks to database
        List<ReplicationTask> tasks = generateCopyTasks(config, datasets, currentSnapshotName);
        // Tasks are recorded before any snapshot is taken, so a database failure leaves no
        // snapshot behind. Only runtime failures are wrapped, as an UNKNOWN ReplicationException.
        try {
            PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
            JdbcReplicationTaskDao dao = (JdbcReplicationTaskDao) poolResource.getDao(JdbcReplicationTaskDao.class);
            dao.insert(tasks);
        } catch (RuntimeException e) {
            String message = "Failed to record replication (dataset:'" + config.getBaseDataSetName() + "' Remote:'" +
                    config.getRemoteHost() + "') tasks to database";
            logger.error(message);
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
        }

        // Create the copy snapshot.
        logger.debug("Creating snapshot {} on {}.", currentSnapshotName, config.getBaseDataSetName());
        replicationService.takeSnapshots(config, tasks, currentSnapshotName);
        // The config keeps the snapshot name so later steps use the same snapshot that was just
        // taken.
        config.setLastSnapshotName(currentSnapshotName);
        logger.debug("{} copy tasks are generated for replication config id={}",
                tasks.size(), config.getId());

        return new Pair<>(tasks, datasetType);
    }
}
