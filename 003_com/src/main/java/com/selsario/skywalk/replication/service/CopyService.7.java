package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.exception.DaoException;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.copy.CopyEventData;
import com.selsario.skywalk.notificationSystem.events.copy.CopyEventIF;
import com.selsario.skywalk.notificationSystem.events.copy.CopyEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.replication.dao.JdbcCopyTaskDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Restarts and cleans up copy tasks when a pool comes online, pauses them when a pool goes
 * offline, and sends copy events on a separate executor thread.
 */
@Service("copyService")
public class CopyService implements ICopyService, InitializingBean {
    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private ReplicationTargetService replicationTargetService;

    @Autowired
    private PoolService poolService;

    @Autowired
    private EventCreatorIF eventCreatorIF;
    
    LibZFS libzfs = new LibZFS();

    @Logging
    protected Logger logger;

    private ExecutorService copyExecutor;

    // Tracking of running copy operations
    private final Map<String, ReplicationProcess> activeCopySourceProcess = new Hashtable<>();
    private final Map<String, Triplet<CopyTask, CopyService.State, String>> activeCopyLocalOperationsState  = new Hashtable<>();


    public enum State {
        UNKNOWN, START, CONNECTED, SENDING, LOCAL_REPLICATION, COMPLETED, ERROR, PAUSING, PAUSED, ABORTING, ABORTED, RESUMING, SOURCE_SENT, RECEIVE_STARTED
    }

    public enum Role {
        Source, Target, Both;
    }

    @Override
    public void restartLocalCopyInPool(String poolName) {
        // handle system pool
        if ("ZebiSystem".equals(poolName)) {
            return;
        }
        logger.debug("Pool:{} is added, loading copy tasks.", poolName);
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        final JdbcCopyTaskDao copyTaskDao = poolResource.getDao(JdbcCopyTaskDao.class);
        JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);

        List<String> allCopyOperations = copyTaskDao.getAllCopyOperationsByDataset(poolName, "", "", true, false);

        // Resume copy operation for all the pending copy tasks
        for (String copyTaskGuid : allCopyOperations) {
            // This check sits outside the try, so a copy that is already running keeps its entry
            // in the active map. Every path through the try below ends in the finally, which
            // removes the entry.
            if (getActiveCopyLocalOperationsState(copyTaskGuid) != null) { // copy is already in progress
                continue;
            }
            CopyTask copyTask = null;
            // recover from failure
            try {
                logger
                        .debug("CopyTask '{}': Attempting to restart previously interrupted copy", copyTaskGuid);

                copyTask = copyTaskDao.findByTaskGUID(copyTaskGuid);

                // A task still in RESUMING at this point means an earlier resume never finished.
                // It is marked ERROR and is not retried.
                if (copyTask.getStatus().equals(State.RESUMING)) {
                    logger.error(
                            "CopyTask '{}': Previous resume of the copy operation failed. Marking it failure.",
                            copyTaskGuid);
                    setErrorCopyStatusInDB(copyTask, State.ERROR,
                            "COPY_FAILED:Error while resuming.");
                    continue;
                }

                // An abort that was interrupted is finished by removing the partial copy. The task
                // is not resumed.
                if (State.ABORTING.equals(copyTask.getStatus())) {
                    cleanupPartialCopy(poolName, copyTask);
                    continue;
                } else if (State.RECEIVE_STARTED.equals(copyTask.getStatus())
                        || State.SOURCE_SENT.equals(copyTask.getStatus())) {
                    // tasks in receive or source-sent state are not restarted here
                    continue;
                }

                List<ReplicationConfig> replicationConfigs = replicationConfigDao.findByConfigGuid(copyTaskGuid);
                if (replicationConfigs.size() < 1) {
                    logger.error(
                            "CopyTask '{}': restartLocalCopyInPool Unable to find corresponding config for copy task",
                            copyTaskGuid);
                }

                // Choose source after first copy or not
                boolean changeSourceAfterFirstCopy = false;
                String source;

                String sourcePool = copyTask.getSourcePool();
                if (!sourcePool.equals(copyTask.getPoolName())) { // copy into a different pool
                    // After the first copy lands in the destination pool, later copies are taken
                    // from that first copy, under the destination pool's Local container. This
                    // works even when the source pool is gone.
                    if (copyTask.getCompleted() > 0) {
                        DatasetPath datasetPath = new DatasetPath();
                        datasetPath.setPoolName(copyTask.getPoolName());
                        datasetPath.setContainerName("Local");
                        datasetPath.setProjectName(copyTask.getProjectName());
                        datasetPath.setDatasetName(copyTask.getFirstCopyDataSetName());
                        
                        source = datasetPath.getDatasetPath();
                        changeSourceAfterFirstCopy = false;
                    } else if (sourcePool.equals(poolName)
                            || poolService.getLightPoolList(false).stream()
                                    .filter(pool -> pool.getPoolName().equals(sourcePool)).count() == 1) {
                        // if source pool is accessible
                        DatasetPath sourceDatasetPath = new DatasetPath();
                        sourceDatasetPath.setPoolName(copyTask.getSourcePool());
                        sourceDatasetPath.setContainerName("Local");
                        sourceDatasetPath.setProjectName(copyTask.getSourceProject());
                        sourceDatasetPath.setDatasetName(copyTask.getSourceDataset());
                        
                        source = sourceDatasetPath.getDatasetPath();
                        // This flag tells replicateCopies to switch to the first copy as its
                        // source once that copy completes.
                        changeSourceAfterFirstCopy = true;
                    } else {
                        throw new ZebiException(
                                "Copy Source dataset is inaccessible to resume copy for copy task with GUID: "
                                        + copyTaskGuid,
                                ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
                    }
                }

                else { // copy within the source pool
                    // In a copy within one pool, the original dataset is always the source, and
                    // changeSourceAfterFirstCopy stays false.
                    DatasetPath sourceDatasetPath = new DatasetPath();
                    sourceDatasetPath.setPoolName(copyTask.getSourcePool());
                    sourceDatasetPath.setContainerName("Local");
                    sourceDatasetPath.setProjectName(copyTask.getSourceProject());
                    sourceDatasetPath.setDatasetName(copyTask.getSourceDataset());
                    
                    source = sourceDatasetPath.getDatasetPath();
                }

                // RESUMING is written to the DB before the resume starts, so a crash from here on
                // is caught by the RESUMING check on the next restart. The end time is reset only
                // on the in-memory task, after the update.
                copyTask.setStatus(State.RESUMING);
                copyTaskDao.update(copyTask);
                copyTask.setEndTime(0);

                sendEvent(copyTask);
                updateCopyStatusInSourceController(copyTask);
                // This removes the dataset of the sub-project that was in progress, so the resume
                // can recreate it.
                cleanIncomplete(copyTask);

                logger.debug("CopyTask '{}': restartLocalCopyInPool Calling replicatecopies, source dataset: {}", copyTaskGuid, source);

                // The check is repeated after the DB update and the events, so a copy that was
                // registered in the meantime is not started twice.
                if (getActiveCopyLocalOperationsState(copyTaskGuid) != null) { // copy is already in progress
                    continue;
                }

                replicateCopies(copyTask, source, changeSourceAfterFirstCopy, true);

                logger.trace("CopyTask '{}': restartLocalCopyInPool completed local replication for copy task", copyTaskGuid);
            } catch (Exception e) {
                // The task is still null if findByTaskGUID itself threw. It is reloaded here, and
                // if that also throws, the exception leaves the loop.
                if (copyTask == null) {
                    copyTask = copyTaskDao.findByTaskGUID(copyTaskGuid);
                }

                // A task that is already PAUSED keeps its status and error code.
                if (!State.PAUSED.equals(copyTask.getStatus())) {
                    // An offline destination pool turns into PAUSED with POOL_OFFLINING rather
                    // than ERROR, so the copy can be resumed later. The whole message must match.
                    if (e instanceof DaoException &&
                            e.getMessage().matches("Pool " + copyTask.getPoolName() + " is unavailable.")) {
                        setErrorCopyStatusInDB(copyTask, State.PAUSED,
                                getErrorCodeString(
                                        ReplicationException.ReplicationErrorCode.POOL_OFFLINING));
                    } else {
                        logger.debug(
                                "CopyTask '{}': Updating embedded pool {} DB for status {}  in copy of local datasets",
                                new Object[] { copyTask.getTaskGUID(), copyTask.getPoolName(),
                                        copyTask.getStatus().name() });
                        setErrorCopyStatusInDB(copyTask, State.ERROR, getErrorCodeString(e));
                    }
                }
                logger.error(
                        "CopyTask '{}': restartLocalCopyInPool Exception while attempting to restart copy operation",
                        copyTaskGuid, e);
            } finally {
                // This runs even after the continue statements inside the try, so no restart
                // leaves a stale active entry.
                clearActiveCopyLocalOperationsState(copyTaskGuid);
            }
        }

        // process remote operations
        cleanupRemoteCopyInPool(poolName);
    }

    public void cleanupRemoteCopyInPool(String poolName) {
        // handle system pool
        if ("ZebiSystem".equals(poolName)) {
            return;
        }
        logger.debug("Cleaning up remote copy tasks in pool {}.", poolName);
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        final JdbcCopyTaskDao copyTaskDao = poolResource.getDao(JdbcCopyTaskDao.class);
        // The last argument is true here and false in the restart pass, so this loop gets a
        // different set of tasks than restartLocalCopyInPool.
        List<String> allSourceCopyOperations = copyTaskDao.getAllCopyOperationsByDataset(poolName, "", "", true, true);
        
        for(String copyTaskGuid: allSourceCopyOperations) {
            CopyTask copyTask = copyTaskDao.findByTaskGUID(copyTaskGuid);
            boolean localPool = false;

            if (activeCopySourceProcess.containsKey(copyTaskGuid)) {
                continue;
            }

            // When the partner host is this array's own management address, the target may be a
            // pool on this array. localPool is true only if the destination pool is currently
            // listed here.
            if (clusterService.getArrayManagementAddress().equals(copyTask.getPartnerHost())) {
                localPool = poolService.getLightPoolList(false).stream()
                        .anyMatch(pool -> pool.getPoolName().equals(copyTask.getPoolName()));
            }

            if (localPool) {
                // skip copies within one pool and idle tasks in START or LOCAL_REPLICATION state
                if (copyTask.getSourcePool().equals(copyTask.getPoolName())
                        || (getActiveCopyLocalOperationsState(copyTaskGuid) == null
                        && !activeCopySourceProcess.containsKey(copyTaskGuid))
                        && (copyTask.getStatus() == State.START
                            || copyTask.getStatus() == State.LOCAL_REPLICATION)) {
                    continue;
                }

                // The failed resume is recorded only on the in-memory task, and the loop moves on.
                if (copyTask.getStatus().equals(State.RESUMING)) {
                    logger.error(
                            "CopyTask '{}': Previous resume of the copy operation failed. Marking it failure.",
                            copyTaskGuid);
                    copyTask.setStatus(State.ERROR);
                    copyTask.setErrorCode("COPY_FAILED:Error while resuming.");
                    copyTask.setEndTime((new Date()).getTime());
                    continue;
                }

                DatasetPath sourceDatasetPath = new DatasetPath();
                sourceDatasetPath.setPoolName(copyTask.getSourcePool());
                sourceDatasetPath.setContainerName("Local");
                sourceDatasetPath.setProjectName(copyTask.getSourceProject());
                sourceDatasetPath.setDatasetName(copyTask.getSourceDataset());
                String source = sourceDatasetPath.getDatasetPath();
                
                // The incomplete sub-project is removed first, then the partial copy. A cleanup
                // failure is only logged, so the resume below still runs.
                cleanIncomplete(copyTask);
                try {
                    cleanupPartialCopy(copyTask.getPoolName(), copyTask);
                } catch (Exception e) {
                    logger.debug("CopyTask '{}': Exception while cleaning up partial copy", copyTaskGuid, e);
                }

                logger.debug("CopyTask '{}': restartLocalCopyInPool Calling replicatecopies for task: {}, source dataset: {}", copyTaskGuid, source);

                copyTask.setStatus(State.RESUMING);
                copyTaskDao.update(copyTask);
                copyTask.setEndTime(0);

                sendEvent(copyTask);
                createProjectIfRequired(copyTask);
                // A local cross-pool resume always starts from the original source and switches
                // after the first copy.
                replicateCopies(copyTask, source, true, true);

                logger.trace("CopyTask '{}': restartLocalCopyInPool completed local replication for copy task", copyTaskGuid);
            } else {
                ReplicationConfig localConfig = null;
                JdbcReplicationConfigDao dao = poolResource.getDao(JdbcReplicationConfigDao.class);
                // The config is looked up only while no source process is registered for the task.
                // The lock covers the check and the lookup.
                synchronized (activeCopySourceProcess) {
                    if (!activeCopySourceProcess.containsKey(copyTaskGuid)) {
                        List<ReplicationConfig> configs = dao.findByConfigGuid(
                                copyTaskGuid.substring(copyTaskGuid.indexOf(':') + 1));
                        if (configs != null && !configs.isEmpty()) {
                            localConfig = configs.get(0);
                        }
                    }
                }

                if (localConfig != null) {
                    try {
                        logger.debug("CopyTask '{}': Attempting cleanup of config {}",
                                copyTaskGuid, localConfig);
                        replicationConfigService.deleteConfig(localConfig);
                        // An empty array GUID is passed, so the target service is resolved from
                        // the partner host.
                        ICopyService targetCopyService = getCopyService("",
                                copyTask.getPartnerHost());
                        targetCopyService.cleanupPartialCopy(copyTask.getPoolName(), copyTask);
                    } catch (Exception e) {
                        logger.debug("CopyTask '{}': Exception while cleaning up partial copy",
                                copyTaskGuid, e);
                    }

                    // mark it failed
                    copyTask.setStatus(State.ERROR);
                    copyTask.setErrorCode("COPY_FAILED:Unable to recover after source pool online event.");
                    copyTask.setEndTime((new Date()).getTime());
                    // The failure is stored in the source pool's DB, which is where this task was
                    // read from.
                    updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
                }
            }
        }
    }
    
    private void cleanIncomplete(CopyTask copyTask) {
        // The completed count doubles as the index of the sub-project in progress. With 2 of 5
        // completed, index 2 (the third) is the partial one. Nothing is done once completed
        // reaches total.
        if (copyTask.getCompleted() < copyTask.getTotal()) {
            String subProjectName = copyTask.getSubProjectNameAtIndex(copyTask.getCompleted());
            if (!StringUtils.isEmpty(subProjectName)) {
                DatasetPath datasetPath = new DatasetPath();
                datasetPath.setPoolName(copyTask.getPoolName());
                datasetPath.setContainerName("Local");
                datasetPath.setProjectName(copyTask.getProjectName());
                datasetPath.setDatasetName(subProjectName);
                
                String destination = datasetPath.getDatasetPath();
                // Only an existing dataset is destroyed. A failure is logged, and the later
                // restart is expected to fail.
                if (libzfs.exists(destination)) {
                    logger.debug("CopyTask '{}': Attempting cleaning up of incomplete dataset: {}",
                            copyTask.getTaskGUID(), destination);
                    ZFSObject dst = null;
                    try {
                        dst = libzfs.open(destination);
                        dst.destroy(false, true);
                    } catch (Exception e) {
                        logger.error("CopyTask '{}': Cleaning up incomplete dataset failed, attempt to restart copy will fail",
                                copyTask.getTaskGUID(), e);
                    } finally {
                        if (dst != null) {
                            // The handle is released even when destroy throws.
                            dst.dispose();
                        }
                    }
                }
            }
        }
    }

    private ICopyService getCopyService(String arrayGuid, String remoteHost) {
        return replicationConfigService.getTargetService(arrayGuid, remoteHost, ICopyService.class);
    }

    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#operate")
    public void setSourceRoleTakeOver(final ReplicationConfig targetConfig) {
        replicationTargetService.setSourceRoleTakeOver(targetConfig);
    }

    @Override
    public void abandonCopyByPool(String poolName) {
        logger.debug("Abandon running copy tasks for the pool {}.", poolName);

        Set<Map.Entry<String, ReplicationProcess>> entries = activeCopySourceProcess.entrySet();
        for (Map.Entry<String, ReplicationProcess> processEntry : entries) {
            ReplicationProcess process = processEntry.getValue();
            if (poolName.equals(process.getConfig().getPoolName())) {
                process.abandon();
            }
        }

        // The lock is held while iterating, so entries cannot be added or removed during the walk.
        synchronized (activeCopyLocalOperationsState) {
            Set<Map.Entry<String, Triplet<CopyTask, CopyService.State, String>>> localCopies = activeCopyLocalOperationsState
                    .entrySet();
            for (Map.Entry<String, Triplet<CopyTask, CopyService.State, String>> copyEntry : localCopies) {
                try {

                    if (poolName.equals(copyEntry.getValue().getFirst().getPoolName())) {

                        // PAUSING is requested, and the in-memory task gets POOL_OFFLINING as its
                        // reason.
                        setStopOnRunningCopyLocalOperation(copyEntry.getKey(), State.PAUSING, null);
                        copyEntry.getValue().getFirst().setErrorCode(getErrorCodeString(
                                ReplicationException.ReplicationErrorCode.POOL_OFFLINING));
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }
    
    private void sendCopyEvent(CopyEventTypeIF copyEventTypeIF, IErrorCodeIF errorCodeIF, String uuid,
            String targetEntity, String description, String details, CopyTask copyTask) {
        try {

            logger.debug("CopyTask '{}': Sending event; status: {}, event: {}", new Object[]{uuid, copyTask.getStatus().name(), copyEventTypeIF.name()});

            // Create Event-specific data
            CopyEventData copyEventData = new CopyEventData(copyTask);

            // Set Event general details
            EventGeneralData eventGeneralData = new EventGeneralData(uuid, targetEntity,
                    "copy-service", description, details);
            eventGeneralData.setErrorCodeIF(errorCodeIF);

            // Allow only one active copy event
            eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);

            // Create and send Event
            eventCreatorIF.createAndSendEvent(CopyEventIF.class, copyEventTypeIF, eventGeneralData,
                    copyEventData);
        } catch (Exception e) {
            // Log error
            logger.error("CopyTask '{}': Sending event failed; event: {}",
                    new Object[]{uuid, copyEventTypeIF.getEventTypeData().getErrorCodeIF(), e});
        }
    }

    private void sendEvent(CopyTask cpTask) {
        String arrayManagementAddress = clusterService.getArrayManagementAddress();
        // No event is sent for a target-role task whose partner host is this array itself.
        if (cpTask.getRole().equals(Role.Target) &&
                StringUtil.equals(arrayManagementAddress, cpTask.getPartnerHost()))
            return;
        
        // SecurityContextHolder is thread-local by default, so the caller's authentication is
        // captured here and set on the executor thread.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        try {
            // The event is built from a clone, so later changes to the caller's task do not alter
            // what is sent. If cloning fails, the original task is used.
            cpTask = cpTask.clone();
        } catch (CloneNotSupportedException e1) {
            // don't care 
        }
        final CopyTask copyTask = cpTask;
        Runnable sendEvent = () -> {
            SecurityContextHolder.getContext().setAuthentication(authentication);
            
            try {
                // Check task status
                switch (copyTask.getStatus()) {
                case ERROR:
                    sendCopyEvent(CopyEventTypeIF.COPY_FAILED, null, copyTask.getTaskGUID(),
                            copyTask.getPartnerHost(),
                            "Copy failed: " + org.apache.commons.lang.StringUtils.substringBefore(copyTask.getErrorCode(), ":") + ".",
                            getCopyDescription(copyTask), copyTask);
                    break;
                case ABORTED:
                    sendCopyEvent(CopyEventTypeIF.COPY_ABORTED, null, copyTask.getTaskGUID(),
                            copyTask.getPartnerHost(), "Copy aborted.", getCopyDescription(copyTask), copyTask);
                    break;
                case PAUSED:
                    sendCopyEvent(CopyEventTypeIF.COPY_PAUSED, null, copyTask.getTaskGUID(),
                            copyTask.getPartnerHost(),
                            "Copy paused: " + org.apache.commons.lang.StringUtils.substringBefore(copyTask.getErrorCode(), ":"),
                            getCopyDescription(copyTask), copyTask);
                    break;
                case COMPLETED:
                    sendCopyEvent(CopyEventTypeIF.COPY_COMPLETE, null, copyTask.getTaskGUID(),
                            copyTask.getPartnerHost(), "Copy completed.", getCopyDescription(copyTask), copyTask);
                    break;
                case START:
                    sendCopyEvent(CopyEventTypeIF.COPY_STARTED, null, copyTask.getTaskGUID(),
                            copyTask.getPartnerHost(), "Copy Started by user", getCopyDescription(copyTask),
                            copyTask);
                    break;
                case SENDING:
                    sendCopyEvent(CopyEventTypeIF.COPY_SENDING_IN_PROGRESS, null, copyTask.getTaskGUID(),
                            copyTask.getPartnerHost(),
                            "Copy is in progress, sending dataset(s) to target controller.",
                            getCopyDescription(copyTask), copyTask);
                    break;
                case RESUMING:
                    sendCopyEvent(CopyEventTypeIF.COPY_RESUMED, null, copyTask.getTaskGUID(),
                            copyTask.getPartnerHost(), "Copy resuming", getCopyDescription(copyTask), copyTask);
                    break;
                case CONNECTED:
                    sendCopyEvent(CopyEventTypeIF.COPY_IN_PROGRESS, null, copyTask.getTaskGUID(),
                            copyTask.getPartnerHost(),
                            "Copy in progress, established connection to target controller.",
                            getCopyDescription(copyTask), copyTask);
                    break;
                case LOCAL_REPLICATION:
                    // From the source side, LOCAL_REPLICATION means the target controller is
                    // copying into its pool, so a target-side event is sent.
                    if (copyTask.getRole().equals(CopyService.Role.Source)) {
                        sendCopyEvent(CopyEventTypeIF.COPY_TARGET_SIDE_REPLICATION_IN_PROGRESS, null,
                                copyTask.getTaskGUID(), copyTask.getPartnerHost(),
                                String.format("Copy is in progress at target controller in pool '%s'.",
                                        copyTask.getPoolName()),
                                getCopyDescription(copyTask), copyTask);
                    } else {
                        sendCopyEvent(CopyEventTypeIF.COPY_IN_PROGRESS, null, copyTask.getTaskGUID(),
                                copyTask.getPartnerHost(),
                                String.format("Copy is in progress in pool '%s'.", copyTask.getPoolName()),
                                getCopyDescription(copyTask), copyTask);
                    }
                    break;
                case SOURCE_SENT:
                    sendCopyEvent(CopyEventTypeIF.COPY_SOURCE_SEND_COMPLETE, null, copyTask.getTaskGUID(),
                            copyTask.getPartnerHost(),
                            "Copy sending source dataset(s) to target controller complete. "
                                    + "Waiting for target controller to finish...",
                            getCopyDescription(copyTask), copyTask);
                    break;
                case RECEIVE_STARTED:
                    sendCopyEvent(CopyEventTypeIF.COPY_RECEIVING_IN_PROGRESS, null,
                            copyTask.getTaskGUID(), copyTask.getPartnerHost(),
                            "Copy is in progress, receiving dataset(s) from source controller.",
                            getCopyDescription(copyTask), copyTask);
                    break;

                case UNKNOWN:
                // UNKNOWN, PAUSING, ABORTING and any other state produce no event.
                default:
                    break;
                }
            } finally {
                // The authentication is cleared so a pooled executor thread does not keep the
                // caller's identity for its next task.
                SecurityContextHolder.getContext().setAuthentication(null);
            }
        };
        copyExecutor.submit(sendEvent);
    }

}
