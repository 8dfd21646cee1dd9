package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.DaoException;
import com.selsario.skywalk.common.service.PeerServiceHelper;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServerManager;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dao.JdbcCopyTaskDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("copyService")
public class CopyService implements ICopyService, InitializingBean {

    @Autowired
    private PoolResourceService poolResourceService;
    @Autowired
    private VolumeService volumeService;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private ReplicationConfigService replicationConfigService;
    @Autowired
    private ReplicationService replicationService;
    @Autowired
    private ReplicationTargetService replicationTargetService;
    @Autowired
    private PeerServiceHelper peerServiceHelper;
    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;
    @Autowired
    private AuthenticationService authService;
    @Autowired
    private PeerZebiJmxServerManager peerZebiServerManager;
    @Autowired
    private SubProjectService subProjectService;
    @Autowired
    private PoolService poolService;
    @Autowired
    private SnapshotService snapService;
    @Autowired
    private ActiveReplicationHelperService activeReplicationHelperService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private EventCreatorIF eventCreatorIF;
    @Autowired
    private JmxHelper jmxHelper;
    @Autowired
    private DeleteService deleteService;

    LibZFS libzfs = new LibZFS();

    @Logging
    protected Logger logger;

    private ExecutorService copyExecutor;

    private final Map<String, ReplicationProcess> activeCopySourceProcess = new Hashtable<>();
    /**
     * Hashtable locks single calls, but the read-then-write steps below also lock on the map so
     * they run as one unit.
     */
    private final Map<String, Triplet<CopyTask, State, String>> activeCopyLocalOperationsState = new Hashtable<>();

    /**
     * The trailing numbers are the ordinals. Adding or reordering constants shifts them.
     */
    public static enum State {
        UNKNOWN,            // 0
        START,              // 1
        CONNECTED,          // 2
        SENDING,            // 3
        LOCAL_REPLICATION,  // 4
        COMPLETED,          // 5
        ERROR,              // 6
        PAUSING,            // 7
        PAUSED,             // 8
        ABORTING,           // 9
        ABORTED,            // 10
        RESUMING,           // 11
        SOURCE_SENT,        // 12
        RECEIVE_STARTED     // 13
    }

    public static enum Role {
        Source,
        Target,
        Both
    }

    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void initCopyStatusInTargetPool(ReplicationConfig config) {
        CopyTask copyTask = new CopyTask();
        // The GUID uses the remote pool name, so the target's row has the same task GUID as the
        // source's row. finishCopy looks it up with the same key.
        copyTask.setTaskGUID(getCopyTaskGUID(config.getRemotePoolName(), config.getConfigGuid()));
        // Role is stored as its ordinal, so reordering the Role constants changes the meaning of
        // stored rows.
        copyTask.setRole(Role.Target.ordinal());
        copyTask.setStatus(State.CONNECTED);
        copyTask.setPartnerHost(config.getRemoteHost());
        copyTask.setPartnerHostGUID(config.getPeerGuid());
        copyTask.setSourcePool(config.getRemotePoolName());
        copyTask.setSourceProject(config.getRemoteProjectName());
        // An empty included list leaves the source dataset null.
        copyTask.setSourceDataset(config.getIncludedDataSetList().size() > 0 ? config.getIncludedDataSetList().get(0) : null);
        copyTask.setSnapshot(config.getLastSnapshotName());
        copyTask.setStartTime(new Date().getTime());
        copyTask.setPoolName(config.getPoolName());
        copyTask.setProjectName(config.getProjectName());
        copyTask.setSubProjectNamePrefix(config.getCopySubProjectNamePrefix());
        copyTask.setSubProjectNameSuffixStart(config.getCopysubProjectNameSuffixStart());
        copyTask.setSubProjectNameSuffixEnd(config.getCopysubProjectNameSuffixEnd());
        copyTask.setSubProjectNameExpansionString(config.getCopysubProjectNameExpansionString());
        copyTask.setCompleted(0l);
        copyTask.setPercentComplete(0l);
        copyTask.updateAndGetTotal();

        PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
        JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
        poolDao.insert(copyTask);
    }

    @Override
    public String getCopyTaskGUID(String poolName, String configGuid) {
        // Format is poolName:configGuid. For example, "p1" and "g7" give "p1:g7".
        return poolName + ":" + configGuid;
    }

    public String getCopyTaskGUID(ReplicationConfig config) {
        return getCopyTaskGUID(config.getPoolName(), config.getConfigGuid());
    }

    @Override
    public String getPoolNameFromCopyTaskGuid(String taskGuid) {
        // Returns the text before the first ':', or the whole string when there is none.
        return taskGuid.split(":")[0];
    }

    private Triplet<CopyTask, State, String> getActiveCopyLocalOperationsState(String taskGuid) {
        synchronized (activeCopyLocalOperationsState) {
            return activeCopyLocalOperationsState.getOrDefault(taskGuid, null);
        }
    }

    /**
     * Only an existing entry is changed. It returns false when no local copy operation is
     * registered for the GUID. Because it goes through setActiveCopyLocalOperationsState, a second
     * stop request cannot overwrite an earlier ABORTING or PAUSING.
     */
    private boolean setStopOnRunningCopyLocalOperation(String taskGuid, State state, String current) {
        synchronized (activeCopyLocalOperationsState) {
            Triplet<CopyTask, State, String> statePair = activeCopyLocalOperationsState.getOrDefault(taskGuid, null);
            if (statePair != null) {
                setActiveCopyLocalOperationsState(taskGuid, statePair.getFirst(), state, current);
                return true;
            }
            return false;
        }
    }

    private void setActiveCopyLocalOperationsState(String taskGuid, CopyTask copyTask, State state, String current) {
        synchronized (activeCopyLocalOperationsState) {
            Triplet<CopyTask, State, String> statePair = activeCopyLocalOperationsState.getOrDefault(taskGuid, null);
            if (statePair != null) {
                // Once an entry is ABORTING or PAUSING, later state updates are dropped. This
                // keeps a stop request in place until clearActiveCopyLocalOperationsState removes
                // the entry.
                switch (statePair.getSecond()) {
                    case ABORTING:
                    case PAUSING:
                        /**
                         * Already stopped
                         */
                        return;
                }
            }
            activeCopyLocalOperationsState.put(taskGuid, new Triplet<>(copyTask, state, current));
        }
    }

    private void clearActiveCopyLocalOperationsState(String taskGuid) {
        synchronized (activeCopyLocalOperationsState) {
            activeCopyLocalOperationsState.remove(taskGuid);
        }
    }

    /**
     * @throws ReplicationException with error code ABORTING, PAUSING or UNKNOWN
     */
    private void stopCopyLocalOperationsIfRequired(String taskGuid) throws ReplicationException {
        // Only the read is locked. The decision uses the snapshot taken then.
        Triplet<CopyTask, State, String> statePair;
        synchronized (activeCopyLocalOperationsState) {
            statePair = activeCopyLocalOperationsState.getOrDefault(taskGuid, null);
        }
        if (statePair != null) {
            switch (statePair.getSecond()) {
                case ABORTING:
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABORTING, "Copy aborted");
                case PAUSING:
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.PAUSING, "Copy paused");
                case ERROR:
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, "Copy error");
            }
        }
    }

    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void finishCopy(ReplicationConfig config) {
        // This uses the remote pool name to match the GUID written by initCopyStatusInTargetPool.
        String copyTaskGUID = getCopyTaskGUID(config.getRemotePoolName(), config.getConfigGuid());
        Project localProject = null;
        // When the lookup with true finds no project, the replica project itself becomes the local
        // project. Otherwise its shares and volumes are promoted into the existing project, and
        // the replica dataset is destroyed.
        localProject = projectService.findProject(config.getPoolName(), config.getProjectName(), true);
        if (localProject == null) {
            Project replicaProject = projectService.findProject(config.getPoolName(), config.getProjectName(), false);
            logger.debug("CopyTask '{}': finishCopy Renaming mount point of dataset in replica container Pool:'{}', Project:'{}'", copyTaskGUID, config.getPoolName(), config.getProjectName());
            ZFSObject zfsObject = libzfs.open(replicaProject.getZfsDataSetName());
            try {
                String mountPoint = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                mountPoint = getNewMountPoint(config.getConfigGuid(), config.getRemoteProjectName(), config.getProjectName(), mountPoint, mountPoint);
                // The parent's mount point is changed first. Each child filesystem then has its
                // mountpoint set to null. A failure in the child loop is only logged.
                zfsObject.setProperty("mountpoint", mountPoint);
                try {
                    List<ZFSObject> list = zfsObject.filesystems(true);
                    for (ZFSObject z : list) {
                        try {
                            String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                            if ("filesystem".equals(type)) {
                                setZFSProperty(z.getName(), "mountpoint", null);
                            }
                        } finally {
                            // Each child is disposed even when reading its type throws.
                            z.dispose();
                        }
                    }
                } catch (Exception e) {
                    logger.error("CopyTask '{}': Unable to clean mountpoints.", copyTaskGUID);
                }

                /**
                 * If SHARESMB cannot be changed, just log it and continue
                 */
                try {
                    ZFSProperty zfsProperty = zfsObject.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARESMB);
                    // The text after the first ':' is the config GUID part of the task GUID. For
                    // example, "p1:g7" gives "g7".
                    zfsProperty.setValue(replaceCIFSDisplayName(zfsProperty.getValue(),
                            getNewCifsDisplayName(copyTaskGUID.substring(copyTaskGUID.indexOf(':') + 1), config.getProjectName())));
                    zfsObject.setProperty("sharesmb", zfsProperty.getValue());
                } catch (Exception e) {
                    logger.warn("CopyTask '{}': finishCopy cannot change SHARESMB property for Pool:'{}', Project:'{}'", copyTaskGUID, config.getPoolName(), config.getProjectName(), e);
                }
            } finally {
                zfsObject.dispose();
            }

            replicationConfigService.promoteCopyToLocal(replicaProject, config.getProjectName());
            DatasetPath datasetPath = new DatasetPath();
            datasetPath.setPoolName(config.getPoolName());
            datasetPath.setContainerName("Local");
            datasetPath.setProjectName(config.getProjectName());
            deleteSnapshot(copyTaskGUID, datasetPath.getDatasetPath(), config.getLastSnapshotName(), false);
        } else {
            Project replicaProject = projectService.findProject(config.getPoolName(), config.getProjectName(), false);
            List<SubProject> shareAndVolumeList = subProjectService.getLightShareAndVolumeList(replicaProject);
            for (SubProject subProject : shareAndVolumeList) {
                DatasetPath datasetPath = new DatasetPath(subProject.getZfsDataSetName());
                replicationConfigService.promoteCopyToLocal(datasetPath, config.getProjectName());
            }

            ZFSObject zfsObject = null;
            try {
                zfsObject = libzfs.open(replicaProject.getZfsDataSetName());
                // deleteActiveReplicationSource runs only if the destroy succeeds. Either failure
                // is logged and the copy still proceeds to local replication.
                zfsObject.destroy(true, true);
                activeReplicationHelperService.deleteActiveReplicationSource(config.getPoolName(), config.getProjectName());
            } catch (Exception e) {
                logger.error("CopyTask '{}': Unable to delete {}", copyTaskGUID, replicaProject.getZfsDataSetName(), e);
            } finally {
                if (zfsObject != null) {
                    zfsObject.dispose();
                }
            }
        }
        logger.debug("CopyTask '{}': finishCopy Copy process completed copy of first dataset in Pool:'{}', Project:'{}'", copyTaskGUID, config.getPoolName(), config.getProjectName());

        // The worker thread does not inherit the caller's security context, so the authentication
        // is captured here and set inside the task. It is cleared in the finally block so the
        // pooled thread does not keep it.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Runnable localReplication = () -> {
            SecurityContextHolder.getContext().setAuthentication(authentication);
            CopyTask copyTask = null;
            try {
                PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
                JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
                copyTask = poolDao.findByTaskGUID(copyTaskGUID);

                try {
                    // Registering first lets a stop request find the entry. The check then throws
                    // if the entry was already ABORTING or PAUSING, or if the status read from the
                    // DB is ABORTING, PAUSING or ERROR.
                    setActiveCopyLocalOperationsState(copyTaskGUID, copyTask, copyTask.getStatus(), null);
                    stopCopyLocalOperationsIfRequired(copyTaskGUID);
                } catch (ReplicationException re) {
                    if (re.getErrorCode().equals(ReplicationException.ReplicationErrorCode.ABORTING)) {
                        setErrorCopyStatusInDB(copyTask, State.ABORTED, State.ABORTED.name());
                    }
                    else if (re.getErrorCode().equals(ReplicationException.ReplicationErrorCode.PAUSING)) {
                        setErrorCopyStatusInDB(copyTask, State.PAUSED, State.PAUSED.name());
                    }
                    // Rethrowing skips the remaining copies and leaves the replication config
                    // entry in place.
                    throw re;
                }

                copyTask.setStatus(CopyService.State.LOCAL_REPLICATION);
                logger.debug("CopyTask '{}': Updating pool '{}' DB for completion of 1st dataset in the copy task", copyTaskGUID, copyTask.getPoolName());
                // The status is set to LOCAL_REPLICATION before the DB increment and before the
                // entry is refreshed. The refresh is ignored if a stop request has arrived.
                incrementCompletionCopyStatusInDB(copyTask);
                setActiveCopyLocalOperationsState(copyTaskGUID, copyTask, copyTask.getStatus(), null);

                // The first dataset is already done, so total - 1 local copies remain. For
                // example, a total of 3 leaves 2 copies for replicateCopies.
                if (copyTask.getTotal() > 1) {
                    logger.debug("CopyTask '{}': finishCopy dataset Pool:'{}', Project:'{}', Dataset: '{}' will copy {} time(s).", copyTaskGUID, copyTask.getPoolName(), copyTask.getProjectName(), copyTask.getFirstCopyDataSetName(), copyTask.getTotal() - 1);

                    DatasetPath sourceDatasetPath = new DatasetPath();
                    sourceDatasetPath.setPoolName(config.getPoolName());
                    sourceDatasetPath.setContainerName("Local");
                    sourceDatasetPath.setProjectName(config.getProjectName());
                    sourceDatasetPath.setDatasetName(config.findFirstCopyDataSetName());
                    String source = sourceDatasetPath.getDatasetPath();
                    try {
                        replicateCopies(copyTask, source, false, false);
                    } catch (Exception ex) {
                        // A PAUSED status is left untouched. An unavailable pool pauses the task
                        // with POOL_OFFLINING instead of marking it ERROR.
                        if (!CopyService.State.PAUSED.equals(copyTask.getStatus())) {
                            if (ex instanceof DaoException && ex.getMessage().matches("Pool " + copyTask.getPoolName() + " is unavailable.")) {
                                setErrorCopyStatusInDB(copyTask, CopyService.State.PAUSED, getErrorCodeString(ReplicationException.ReplicationErrorCode.POOL_OFFLINING));
                            } else {
                                logger.debug("CopyTask '{}': Updating embedded pool {} DB for status {}  in copy of local datasets", copyTaskGUID, copyTask.getPoolName(), copyTask.getStatus().name());
                                setErrorCopyStatusInDB(copyTask, CopyService.State.ERROR, getErrorCodeString(ex));
                            }
                        }
                    }
                } else {
                    DatasetPath datasetPath = new DatasetPath();
                    datasetPath.setPoolName(config.getPoolName());
                    datasetPath.setContainerName("Local");
                    datasetPath.setProjectName(config.getProjectName());
                    datasetPath.setDatasetName(config.findFirstCopyDataSetName());
                    // With a single copy, no further copy needs the snapshot, so it is deleted
                    // here.
                    deleteSnapshot(copyTaskGUID, datasetPath.getDatasetPath(), config.getLastSnapshotName(), true);
                }

                /**
                 * Now delete this copy task's replication config entry from the pool.
                 */
                JdbcReplicationConfigDao dao = poolResource.getDao(JdbcReplicationConfigDao.class);
                // This runs even when replicateCopies failed, because that failure is caught
                // above. Only the first entry with this config GUID is deleted.
                List<ReplicationConfig> configs = dao.findByConfigGuid(config.getConfigGuid());
                if (configs != null && !configs.isEmpty()) {
                    ReplicationConfig localConfig = configs.get(0);
                    dao.delete(localConfig);
                }
            } catch (Exception ex) {
                if (copyTask != null) {
                    logger.debug("CopyTask '{}': Updating embedded pool {} DB for status {}  in copy of local datasets", copyTaskGUID, copyTask.getPoolName(), copyTask.getStatus().name());
                    setErrorCopyStatusInDB(copyTask, CopyService.State.ERROR, getErrorCodeString(ex));
                }
            } finally {
                // The entry is always removed, so later stop requests for this GUID return false.
                clearActiveCopyLocalOperationsState(copyTaskGUID);
                SecurityContextHolder.getContext().setAuthentication(null);
            }
        };
        // finishCopy returns as soon as the task is queued. The remaining copies, status updates
        // and config removal happen on copyExecutor.
        copyExecutor.submit(localReplication);
    }

    private void updateCopyStatusInSourceController(CopyTask copyTask) {
        ICopyService targetCopyService;
        String remoteHost = copyTask.getPartnerHost();
        String arrayManagementAddress = clusterService.getArrayManagementAddress();

        // An empty partner host, or one equal to the array management address, means the source is
        // on this array. If the source pool is the task's own pool, no update is sent.
        if (StringUtil.isEmpty(remoteHost) || arrayManagementAddress.equals(remoteHost)) {
            if (!copyTask.getSourcePool().equals(copyTask.getPoolName())) {
                /**
                 * Use this service when the source pool is found locally
                 */
                if (poolService.getLightPoolList(false).stream().filter(pool -> pool.getPoolName().equals(copyTask.getSourcePool())).count() == 1) {
                    targetCopyService = this;
                } else {
                    targetCopyService = getCopyService(null, null);
                }
            } else {
                targetCopyService = null;
            }
        } else {
            targetCopyService = getCopyService(copyTask.getPartnerHostGUID(), remoteHost);
        }
        if (targetCopyService != null) {
            ReplicationException.ReplicationErrorCode replicationErrorCode = targetCopyService.updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
            // Only ABORTING and PAUSING stop the caller. ReplicationException is unchecked here,
            // since the method declares no throws. Every other code is ignored.
            switch (replicationErrorCode) {
                case ABORTING:
                case PAUSING:
                    throw new ReplicationException(replicationErrorCode, "Source Action");
            }
        }
    }

    @Override
    public long initCopyStatusInSourcePoolDB(String poolName, CopyTask copyTask) {
        logger.debug("CopyTask '{}': Initializing copy status in source pool '{}' DB", copyTask.getTaskGUID(), poolName);
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
        // The id comes from the task returned by insert.
        copyTask = poolDao.insert(copyTask);

        return copyTask.getId();
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"path#data#operate", "method#replication#operate"})
    public ReplicationException.ReplicationErrorCode updateCopyStatusInSourcePoolDB(String poolName, CopyTask copyTask) {
        logger.debug("CopyTask '{}': Updating copy status {} in source pool '{}' DB", copyTask.getTaskGUID(), copyTask.getStatus().name(), poolName);
        ReplicationException.ReplicationErrorCode existingStatus = null;
        try {
            PoolResource poolResource = poolResourceService.getPoolResource(poolName);
            JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
            CopyTask prevTask = poolDao.findByTaskGUID(copyTask.getTaskGUID());
            // Check previous status and see if aborting or pausing
            switch (prevTask.getStatus()) {
                case ABORTING:
                    if (copyTask.getStatus() != CopyService.State.ABORTED &&
                            copyTask.getStatus() != CopyService.State.ERROR &&
                            copyTask.getStatus() != CopyService.State.COMPLETED) {
                        copyTask.setStatus(CopyService.State.ABORTING);
                    }
                    existingStatus = ReplicationException.ReplicationErrorCode.ABORTING;
                    break;
                case PAUSING:
                case PAUSED:
                    if (copyTask.getStatus() != CopyService.State.ABORTED &&
                            copyTask.getStatus() != CopyService.State.ABORTING &&
                            copyTask.getStatus() != CopyService.State.ERROR &&
                            copyTask.getStatus() != CopyService.State.RESUMING &&
                            copyTask.getStatus() != CopyService.State.COMPLETED) {
                        copyTask.setStatus(prevTask.getStatus());
                    }
                    existingStatus = ReplicationException.ReplicationErrorCode.PAUSING;
                    break;
                case ERROR:
                case ABORTED:
                    copyTask.setStatus(prevTask.getStatus());
                    copyTask.setErrorCode(prevTask.getErrorCode());
                    existingStatus = ReplicationException.ReplicationErrorCode.ABORTING;
                    break;
                // A completed row is never rewritten. The method returns before the update and
                // sends no event.
                case COMPLETED:
                    // already completed, new changes not needed
                    copyTask.setStatus(prevTask.getStatus());
                    copyTask.setErrorCode(prevTask.getErrorCode());
                    return ReplicationException.ReplicationErrorCode.REPLICATION_NOT_RUNNING;
                default:
                    existingStatus = ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING;
                    break;
            }

            // The incoming task takes the stored row's id, so the update replaces that row.
            copyTask.setId(prevTask.getId());
            poolDao.update(copyTask);
            // Send an event for listeners of copy
            copyTask.setRole(prevTask.getRole());
            sendEvent(copyTask);
        } catch (Exception ex) {
            logger.debug("Excpetion in updateCopyStatusInSourcePoolDB:{}{}", ex.toString(), ex.getMessage());
            // An unavailable source pool is not rethrown. A task that is not already ABORTED,
            // ERROR, COMPLETED or PAUSED is reported as ABORTED with POOL_OFFLINING and an end
            // time. Only the event is sent, since nothing can be written to that pool.
            if (ex instanceof DaoException && ex.getMessage().matches("Pool " + copyTask.getSourcePool() + " is unavailable.")) {
                if (copyTask.getStatus() != CopyService.State.ABORTED &&
                    copyTask.getStatus() != CopyService.State.ERROR &&
                    copyTask.getStatus() != CopyService.State.COMPLETED &&
                    copyTask.getStatus() != CopyService.State.PAUSED) {
                    copyTask.setStatus(CopyService.State.ABORTED);
                    copyTask.setErrorCode(getErrorCodeString(ReplicationException.ReplicationErrorCode.POOL_OFFLINING));
                    copyTask.setEndTime(new Date().getTime());
                }
                sendEvent(copyTask);
            } else {
                throw ex;
            }
        }
        return existingStatus;
    }

}
