/*
 * Runs project or dataset copies within this array or to another array, tracking each as a
 * CopyTask row stored under the GUID "sourcePool:configGuid" in the source pool DB and, on the
 * receiving side, in the target pool DB. startCopyDataset stores the source row and queues a
 * CopyOperationRunner. The runner either copies locally through localCopy and replicateCopies, or
 * streams the data with replicationService and then calls finishCopy on the target, which makes
 * any further copies there. Two shared Hashtables hold the work running on this host, and stop
 * requests for local copies are written into one of them and polled at loop boundaries.
 * afterPropertiesSet must run first, because all background work, including progress polling and
 * events, runs on copyExecutor.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.DataSetIF;
import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.exception.DaoException;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.PeerServiceHelper;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServerManager;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.copy.CopyEventData;
import com.selsario.skywalk.notificationSystem.events.copy.CopyEventIF;
import com.selsario.skywalk.notificationSystem.events.copy.CopyEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dao.JdbcCopyTaskDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.service.ReplicationException.ReplicationErrorCode;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import javax.annotation.PreDestroy;
import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSReceive;
import org.jvnet.solaris.libzfs.ZFSSend;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.JmxException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Tracks active copies in memory on this host and runs background copy cleanup on a pool created
 * at bean initialization. It restarts and cleans up copy tasks when a pool comes online, pauses
 * them when a pool goes offline, and sends copy events on a separate executor thread.
 */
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

    /**
     * One LibZFS handle shared by every method and background thread here; each ZFSObject opened
     * through it is disposed by the code that opened it, usually in a finally block.
     */
    LibZFS libzfs = new LibZFS();

    @Logging
    protected Logger logger;

    /**
     * Null until afterPropertiesSet creates a cached thread pool, so any method that submits work
     * would throw NullPointerException before bean initialization. Copy runners, the finishCopy
     * follow-up, percentage pollers, events, aborts and partial-copy cleanup all run on it, and
     * stopService shuts it down.
     */
    private ExecutorService copyExecutor;

    // Copy tasks with an active source process on this host, keyed by task GUID.
    // Volatile, not persisted.
    // Tracking of running copy operations
    // Using a Hashtable to keep the api thread safe.
    /**
     * This maps task GUID to the running source-side process. Entries live only while startCopy
     * runs for that task.
     *
     * Both maps are keyed by copy task GUID. Hashtable synchronizes single calls, but
     * check-then-act sequences need an explicit lock.
     */
    private final Map<String, ReplicationProcess> activeCopySourceProcess = new Hashtable<>();
    // In-memory state of active local copy operations, keyed by task GUID:
    // the copy task, its state and the dataset currently being copied.
    // Volatile, not persisted.
    // in memory map which holds the state of all active copies in the controller
    /**
     * Hashtable locks single calls, but the read-then-write steps below also lock on the map so
     * they run as one unit.
     *
     * Keyed by task GUID; holds the task, its state and a message for copies whose source and
     * target are on this controller.
     */
    private final Map<String, Triplet<CopyTask, State, String>> activeCopyLocalOperationsState = new Hashtable<>();

    /**
     * The trailing numbers are the ordinals. Adding or reordering constants shifts them.
     *
     * State of a copy task, stored in the DB and in the in-memory map.
     */
    public static enum State {
        /** Unknown, perhaps Copy process is not configured yet. */
        UNKNOWN,            // 0
        /** Copy is just invoked. An operation has just started but not operation specific. */
        START,              // 1
        /** Connected to the peer. Source client is connected to target server, copy request is accepted by the target server. */
        CONNECTED,          // 2
        /** Sending data. Source is sending stream to target. */
        SENDING,            // 3
        /** Locally replicating received data to HDD pool. */
        LOCAL_REPLICATION,  // 4
        /** Successfully completed. Copy operation is completed. Update to this state means the whole generated copy task have finished. */
        COMPLETED,          // 5
        /** Error. Copy operation is aborted due to errors. */
        ERROR,              // 6
        /** Requested to pause Copy, waiting for ZFS stream ends. */
        PAUSING,            // 7
        /** ZFS send/receive is paused. */
        PAUSED,             // 8
        /** Requested to stop Copy, waiting for ZFS stream ends. */
        ABORTING,           // 9
        /** Copy service stops. */
        ABORTED,            // 10
        /** Resuming the send/receive. */
        RESUMING,           // 11
        /** All the source dataset from the SSD completely sent to other end. Source send the last snapshot to target. */
        SOURCE_SENT,        // 12
        /** First piece of replication data received in the HDD pool. i.e started copying locally. */
        RECEIVE_STARTED     // 13
    }

    /**
     * Stored on a CopyTask to say which side of the copy the row records.
     * initCopyStatusInTargetPool and startCopyDataset pass the ordinal and localCopy passes Both.
     * sendEvent and getCopyDescription compare getRole() with these constants to choose their
     * wording.
     */
    public static enum Role {
        Source,
        Target,
        Both
    }

    /**
     * Creates the target side's CopyTask row in the target pool DB, in state CONNECTED with zero
     * progress. The config is the target's view, so its remote pool is the copy's source pool. The
     * GUID is therefore built from the remote pool name and matches the source row: source pool
     * "p1" and config GUID "g7" give "p1:g7" on both sides. It is called through the target's
     * service by startCopy, and directly by localCopy when the source and target pools differ.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void initCopyStatusInTargetPool(ReplicationConfig config) {
        CopyTask copyTask = new CopyTask();
        copyTask.setTaskGUID(getCopyTaskGUID(config.getRemotePoolName(), config.getConfigGuid()));
        copyTask.setRole(Role.Target.ordinal());
        copyTask.setStatus(State.CONNECTED);
        copyTask.setPartnerHost(config.getRemoteHost());
        copyTask.setPartnerHostGUID(config.getPeerGuid());
        copyTask.setSourcePool(config.getRemotePoolName());
        copyTask.setSourceProject(config.getRemoteProjectName());
        // An empty included list means the whole project is copied, recorded as a null source
        // dataset. Otherwise only the first listed dataset is used, and the same rule recurs
        // wherever the source dataset is built.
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
        // Called once the subproject name prefix, suffix range and expansion string are set.
        // copyDestinationExist uses the same call to size its loop over getSubProjectNameAtIndex,
        // and replicateCopies loops up to this total, so it is the number of copies the task
        // makes.
        copyTask.updateAndGetTotal();

        // The row goes into the DB of the config's own pool, which in this target view is the pool
        // receiving the copy.
        PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
        JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
        poolDao.insert(copyTask);
    }

    /**
     * Joins the pool name and the config GUID with a colon, so "tank" and "9f3c" give "tank:9f3c".
     * getPoolNameFromCopyTaskGuid takes the text before the first colon, and several methods take
     * the text after the first colon as the config GUID.
     */
    @Override
    public String getCopyTaskGUID(String poolName, String configGuid) {
        return poolName + ":" + configGuid;
    }

    /**
     * Uses the config's own pool, which is the source pool when the config is the source's view,
     * as in startCopyDataset.
     */
    public String getCopyTaskGUID(ReplicationConfig config) {
        return getCopyTaskGUID(config.getPoolName(), config.getConfigGuid());
    }

    @Override
    public String getPoolNameFromCopyTaskGuid(String taskGuid) {
        return taskGuid.split(":")[0];
    }

    /**
     * Reads under the map's lock so the value seen is consistent with the compound updates below;
     * returns null when no local copy with this GUID runs on this host.
     */
    private Triplet<CopyTask, State, String> getActiveCopyLocalOperationsState(String taskGuid) {
        synchronized (activeCopyLocalOperationsState) {
            return activeCopyLocalOperationsState.getOrDefault(taskGuid, null);
        }
    }

    /**
     * Replaces the state of an existing entry, keeping its CopyTask, and reports whether an entry
     * was there. The write goes through setActiveCopyLocalOperationsState, so an entry already in
     * ABORTING or PAUSING is left unchanged while true is still returned; the first stop request
     * wins. The nested synchronized blocks take the same monitor, which the holding thread may
     * re-enter.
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

    /**
     * Creates or replaces the entry, except that an entry already in ABORTING or PAUSING is never
     * overwritten until clearActiveCopyLocalOperationsState removes it. This keeps routine
     * progress updates from erasing a stop request. After abortTargetCopyLocalProcess sets
     * ABORTING, a later call from replicateCopies with LOCAL_REPLICATION leaves ABORTING in place,
     * so the next stopCopyLocalOperationsIfRequired throws. ERROR gets no such protection.
     */
    private void setActiveCopyLocalOperationsState(String taskGuid, CopyTask copyTask, State state, String current) {
        synchronized (activeCopyLocalOperationsState) {
            Triplet<CopyTask, State, String> statePair = activeCopyLocalOperationsState.getOrDefault(taskGuid, null);
            if (statePair != null) {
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

    /**
     * Removing the entry ends the local percentage poller and lets restartLocalCopyInPool treat
     * the task as not running. It also lets the next put start afresh, even after ABORTING or
     * PAUSING.
     */
    private void clearActiveCopyLocalOperationsState(String taskGuid) {
        synchronized (activeCopyLocalOperationsState) {
            activeCopyLocalOperationsState.remove(taskGuid);
        }
    }

    /**
     * @throws ReplicationException with error code ABORTING, PAUSING or UNKNOWN
     */
    private void stopCopyLocalOperationsIfRequired(String taskGuid) throws ReplicationException {
        // The cooperative stop point for local copies: the entry is read under the lock and the
        // exception is thrown after the lock is released. ERROR maps to the UNKNOWN code. Any
        // other state, or no entry at all, returns normally, so a copy that is not registered in
        // the map cannot be stopped through this check.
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

    /**
     * Runs on the target once the source has sent all data. If the lookup passed true finds no
     * project with this name, the received replica project gets a new mountpoint and SMB display
     * name and is promoted to local as a whole. Otherwise each received share and volume is
     * promoted into the existing project, and the replica project is destroyed. The remaining
     * steps, counting the first dataset and making any further copies, run on copyExecutor, so
     * this call returns before they finish.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate#read"})
    public void finishCopy(ReplicationConfig config) {
        // The config is the target's view, so its remote pool name is the source pool; this
        // rebuilds the same GUID that initCopyStatusInTargetPool stored.
        String copyTaskGUID = getCopyTaskGUID(config.getRemotePoolName(), config.getConfigGuid());
        Project localProject = null;
        localProject = projectService.findProject(config.getPoolName(), config.getProjectName(), true);
        if (localProject == null) {
            Project replicaProject = projectService.findProject(config.getPoolName(), config.getProjectName(), false);
            logger.debug("CopyTask '{}': finishCopy Renaming mount point of dataset in replica container Pool:'{}', Project:'{}'", copyTaskGUID, config.getPoolName(), config.getProjectName());
            // The replica project dataset is opened so its mountpoint and sharesmb can be
            // rewritten before promotion; the outer finally disposes it.
            ZFSObject zfsObject = libzfs.open(replicaProject.getZfsDataSetName());
            try {
                String mountPoint = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                // Passing the current mountpoint as both source and destination makes
                // getNewMountPoint derive a new one from the remote and local project names. For
                // example, "/tank/projA" with remote project "projA" and local project "projB"
                // becomes "/tank/projB" if that is free.
                mountPoint = getNewMountPoint(config.getConfigGuid(), config.getRemoteProjectName(), config.getProjectName(), mountPoint, mountPoint);
                zfsObject.setProperty("mountpoint", mountPoint);
                try {
                    // Each listed dataset whose type is "filesystem" has its mountpoint inherited,
                    // so it follows the project's new mountpoint. A failure here is only logged
                    // and the copy goes on.
                    List<ZFSObject> list = zfsObject.filesystems(true);
                    for (ZFSObject z : list) {
                        try {
                            String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                            if ("filesystem".equals(type)) {
                                setZFSProperty(z.getName(), "mountpoint", null);
                            }
                        } finally {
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
                    // The text after the colon in the GUID is the config GUID.
                    // getNewCifsDisplayName uses it to build fallback names when the project name
                    // is already in use as a display name.
                    zfsProperty.setValue(replaceCIFSDisplayName(zfsProperty.getValue(),
                            getNewCifsDisplayName(copyTaskGUID.substring(copyTaskGUID.indexOf(':') + 1), config.getProjectName())));
                    zfsObject.setProperty("sharesmb", zfsProperty.getValue());
                } catch (Exception e) {
                    logger.warn("CopyTask '{}': finishCopy cannot change SHARESMB property for Pool:'{}', Project:'{}'", copyTaskGUID, config.getPoolName(), config.getProjectName(), e);
                }
            } finally {
                zfsObject.dispose();
            }

            // Promotion happens only after the properties are rewritten. The copy's snapshot is
            // then removed from the promoted project path without recursion, and deleteSnapshot
            // removes it only when its name starts with "copy-temp-".
            replicationConfigService.promoteCopyToLocal(replicaProject, config.getProjectName());
            DatasetPath datasetPath = new DatasetPath();
            datasetPath.setPoolName(config.getPoolName());
            datasetPath.setContainerName("Local");
            datasetPath.setProjectName(config.getProjectName());
            deleteSnapshot(copyTaskGUID, datasetPath.getDatasetPath(), config.getLastSnapshotName(), false);
        } else {
            Project replicaProject = projectService.findProject(config.getPoolName(), config.getProjectName(), false);
            // Each share and volume of the replica project is promoted, one at a time, into the
            // existing local project with the same name.
            List<SubProject> shareAndVolumeList = subProjectService.getLightShareAndVolumeList(replicaProject);
            for (SubProject subProject : shareAndVolumeList) {
                DatasetPath datasetPath = new DatasetPath(subProject.getZfsDataSetName());
                replicationConfigService.promoteCopyToLocal(datasetPath, config.getProjectName());
            }

            ZFSObject zfsObject = null;
            try {
                zfsObject = libzfs.open(replicaProject.getZfsDataSetName());
                // After the promotions, the replica project dataset itself is destroyed and its
                // active replication source record removed. Any failure is logged, and the copy
                // still goes on to the background step.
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

        // The caller's Authentication is captured here and installed in the pool thread, which
        // does not otherwise carry it. The finally clears it again, because pool threads are
        // reused.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Runnable localReplication = () -> {
            SecurityContextHolder.getContext().setAuthentication(authentication);
            CopyTask copyTask = null;
            try {
                PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
                JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
                // The row was written to this target pool by initCopyStatusInTargetPool, and its
                // stored status may already record a stop request.
                copyTask = poolDao.findByTaskGUID(copyTaskGUID);

                try {
                    // The stored status is copied into the map before the check, so a stop
                    // recorded in the DB is honoured. A row in ABORTING gives an ABORTING entry,
                    // the check throws, ABORTED is written, and the exception is rethrown to the
                    // outer catch. PAUSING writes PAUSED the same way, while an ERROR row is
                    // rethrown without a write here.
                    setActiveCopyLocalOperationsState(copyTaskGUID, copyTask, copyTask.getStatus(), null);
                    stopCopyLocalOperationsIfRequired(copyTaskGUID);
                } catch (ReplicationException re) {
                    if (re.getErrorCode().equals(ReplicationException.ReplicationErrorCode.ABORTING)) {
                        setErrorCopyStatusInDB(copyTask, State.ABORTED, State.ABORTED.name());
                    }
                    else if (re.getErrorCode().equals(ReplicationException.ReplicationErrorCode.PAUSING)) {
                        setErrorCopyStatusInDB(copyTask, State.PAUSED, State.PAUSED.name());
                    }
                    throw re;
                }

                // The first copy, received through ZFS replication, is counted here. With total 3,
                // completed goes from 0 to 1 and percentComplete to 33. When total is 1, this
                // already marks the task COMPLETED.
                copyTask.setStatus(CopyService.State.LOCAL_REPLICATION);
                logger.debug("CopyTask '{}': Updating pool '{}' DB for completion of 1st dataset in the copy task", copyTaskGUID, copyTask.getPoolName());
                incrementCompletionCopyStatusInDB(copyTask);
                setActiveCopyLocalOperationsState(copyTaskGUID, copyTask, copyTask.getStatus(), null);

                // More than one copy means the rest are made on this array from the first copy,
                // which now sits in the local project. changeSourceAfterFirstCopy and resuming are
                // both false here.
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
                        // A task already PAUSED is left alone. A DaoException whose message says
                        // this pool is unavailable becomes PAUSED with the POOL_OFFLINING code.
                        // Anything else is stored as ERROR with the exception's code string.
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
                    // With a single copy nothing more is made. Any copy-temp snapshot of this copy
                    // is removed recursively from the first copy and its children.
                    deleteSnapshot(copyTaskGUID, datasetPath.getDatasetPath(), config.getLastSnapshotName(), true);
                }

                /**
                 * Now delete this copy task's replication config entry from the pool.
                 */
                JdbcReplicationConfigDao dao = poolResource.getDao(JdbcReplicationConfigDao.class);
                // The config row with this config GUID is removed from this pool's DB once the
                // local work ends, even after a failure caught just above. Only the first matching
                // row is deleted.
                List<ReplicationConfig> configs = dao.findByConfigGuid(config.getConfigGuid());
                if (configs != null && !configs.isEmpty()) {
                    ReplicationConfig localConfig = configs.get(0);
                    dao.delete(localConfig);
                }
            } catch (Exception ex) {
                // Reached when the task cannot be loaded, when a step outside the inner catch
                // fails, or when the pre-check's stop is rethrown. Without a loaded task nothing
                // is recorded.
                if (copyTask != null) {
                    logger.debug("CopyTask '{}': Updating embedded pool {} DB for status {}  in copy of local datasets", copyTaskGUID, copyTask.getPoolName(), copyTask.getStatus().name());
                    setErrorCopyStatusInDB(copyTask, CopyService.State.ERROR, getErrorCodeString(ex));
                }
            } finally {
                // Always removes the entry, so restartLocalCopyInPool can later pick up a task
                // this runnable left unfinished.
                clearActiveCopyLocalOperationsState(copyTaskGUID);
                SecurityContextHolder.getContext().setAuthentication(null);
            }
        };
        // Only queued: the caller, usually the source's completeCopyProcess, gets control back
        // once promotion is done and does not wait for the local copies.
        copyExecutor.submit(localReplication);
    }

    /**
     * Mirrors a copy task's state into the source pool's DB when that DB is somewhere else. An
     * empty partner host, or one equal to this array's management address, means the source is on
     * this array. If the source and target pools are the same, the row just written is already the
     * source row and nothing is sent. Otherwise a source pool listed exactly once here is updated
     * through this service, and any other through the service returned for a null GUID and host.
     */
    private void updateCopyStatusInSourceController(CopyTask copyTask) {
        ICopyService targetCopyService;
        String remoteHost = copyTask.getPartnerHost();
        String arrayManagementAddress = clusterService.getArrayManagementAddress();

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
            // A remote partner is reached with the partner GUID and host stored on the task.
            targetCopyService = getCopyService(copyTask.getPartnerHostGUID(), remoteHost);
        }
        // Only ABORTING and PAUSING from the source side are turned into a ReplicationException,
        // so callers can switch their in-memory state to match. Every other returned code, and
        // null, is ignored.
        if (targetCopyService != null) {
            ReplicationException.ReplicationErrorCode replicationErrorCode = targetCopyService.updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
            if (replicationErrorCode == null) {
                return;
            }
            switch (replicationErrorCode) {
                case ABORTING:
                case PAUSING:
                    throw new ReplicationException(replicationErrorCode, "Source Action");
            }
        }
    }

    /**
     * Inserts the row and returns the id the DAO assigned. startCopyDataset calls it once per
     * copy, before the runner starts.
     */
    @Override
    public long initCopyStatusInSourcePoolDB(String poolName, CopyTask copyTask) {
        logger.debug("CopyTask '{}': Initializing copy status in source pool '{}' DB", copyTask.getTaskGUID(), poolName);
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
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
                // A stored ABORTING stays ABORTING unless the caller already reports a final
                // ABORTED, ERROR or COMPLETED.
                case ABORTING:
                    if (copyTask.getStatus() != CopyService.State.ABORTED &&
                            copyTask.getStatus() != CopyService.State.ERROR &&
                            copyTask.getStatus() != CopyService.State.COMPLETED) {
                        copyTask.setStatus(CopyService.State.ABORTING);
                    }
                    existingStatus = ReplicationException.ReplicationErrorCode.ABORTING;
                    break;
                // A stored PAUSING or PAUSED is kept unless the incoming status aborts, fails,
                // completes or resumes the copy. Letting RESUMING through is how a restart
                // replaces a paused state in the source row.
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
                case COMPLETED:
                    // already completed, new changes not needed
                    copyTask.setStatus(prevTask.getStatus());
                    copyTask.setErrorCode(prevTask.getErrorCode());
                    return ReplicationException.ReplicationErrorCode.REPLICATION_NOT_RUNNING;
                default:
                    existingStatus = ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING;
                    break;
            }

            // The id comes from the stored row so that update targets it. The incoming object may
            // have been built on the target controller and carry that pool's id.
            copyTask.setId(prevTask.getId());
            poolDao.update(copyTask);
            // Send an event for listeners of copy
            copyTask.setRole(prevTask.getRole());
            sendEvent(copyTask);
        } catch (Exception ex) {
            logger.debug("Excpetion in updateCopyStatusInSourcePoolDB:{}{}", ex.toString(), ex.getMessage());
            // When the source pool itself has become unavailable, its DB cannot be written. A task
            // not yet ABORTED, ERROR, COMPLETED or PAUSED is marked ABORTED in memory, with
            // POOL_OFFLINING and an end time. An event is sent and null is returned. Any other
            // exception propagates.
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
	
	/**
	 * Records any final or paused state, not only errors. Status, error code and end time are set,
	 * an event is queued from a clone, the row id is looked up by GUID and the row updated, and
	 * the state is then mirrored to the source pool. If the source answers ABORTING or PAUSING,
	 * the in-memory entry switches to that state, so a running local loop stops at its next check.
	 * Other failures there are only logged.
	 */
	private void setErrorCopyStatusInDB(CopyTask copyTask, State state , String errorCode) {
		logger.debug("CopyTask '{}': Updating pool '{}' DB for setting status {} in the copy task ", copyTask.getTaskGUID(), copyTask.getPoolName(), state.name());
		copyTask.setStatus(state);
		copyTask.setErrorCode(errorCode);
		copyTask.setEndTime(new Date().getTime());
		
		sendEvent(copyTask);
		PoolResource poolResource = poolResourceService.getPoolResource(copyTask.getPoolName());
		JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
		
		long id = poolDao.getRowID(copyTask.getTaskGUID());
		copyTask.setId(id);
		poolDao.update(copyTask);
		try {
			updateCopyStatusInSourceController(copyTask);
		} catch (ReplicationException e) {
			switch (e.getErrorCode()) {
				case ABORTING:
					setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.ABORTING,null);
					break;
				case  PAUSING:
					setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.PAUSING,null);
					break;
				default:
					logger.error("CopyTask '{}': Error updating status in source pool '{}' DB, status: {} ",
						copyTask.getTaskGUID(), copyTask.getSourcePool(), copyTask.getStatus().name(), e);
					break;
			}
		}
		catch(Exception e)
		{
			logger.error("CopyTask '{}': Error updating status in source pool '{}' DB, status: {} ", 
					copyTask.getTaskGUID(), copyTask.getSourcePool(), copyTask.getStatus().name(), e);
		}
	}
	
	/**
	 * Formats an error code as "NAME:message", so POOL_OFFLINING becomes "POOL_OFFLINING:"
	 * followed by its message. Codes of other types use their numeric code instead of a name.
	 * abortTargetCopyLocalProcess compares stored error codes with this exact string for
	 * POOL_OFFLINING.
	 */
	private String getErrorCodeString(IErrorCodeIF errorCode) {
		String code;
		if ( errorCode instanceof ReplicationException.ReplicationErrorCode) {
			code = ((ReplicationException.ReplicationErrorCode)errorCode).name();
			code += ":" + errorCode.getErrorDetails().getErrorMessage();
		} else if ( errorCode instanceof ZebiErrorCode) {
			code =((ZebiErrorCode)errorCode).name();	
			code += ":" + errorCode.getErrorDetails().getErrorMessage();
		} else {
			code = String.valueOf(errorCode.getErrorDetails().getErrorCode());
			code += ":" + errorCode.getErrorDetails().getErrorMessage();
		}
		return code;
	}
	
	/**
	 * Builds the stored error string, which sendEvent and getCopyDescription split at the first
	 * colon into a short reason and its details. For ReplicationException and ZebiException the
	 * exception message is appended straight after the code string, with no separator. ZFS errors
	 * use the ZFS code name. JMX failures and all other exceptions use the general code, with
	 * either a fixed text or the exception's own message, which falls back to the class name when
	 * null.
	 */
	private String getErrorCodeString(Exception exception){
		String code;
		
		if ( exception instanceof ReplicationException) {
			code = getErrorCodeString(((ReplicationException)exception).getErrorCode());
			code += exception.getMessage();
		} else if ( exception instanceof ZebiException) {
			code = getErrorCodeString(((ZebiException)exception).getZebiErrorCode());
			code += exception.getMessage();
		} else if (exception instanceof ZFSException) {
			code = ((ZFSException)exception).getCode().name();
			code += ":" + exception.getMessage();
		} else if (exception instanceof JmxException) {
			code = ZebiErrorCode.EZEBI_GENERAL.name();
			code += ":" + "Failure during copy. Make sure that the target is reachable and target's version is compatible with source.";
		} else {
			code = ZebiErrorCode.EZEBI_GENERAL.name();
			code += ":" + (exception.getMessage() == null ? "Failure during copy. Encountered unexpected exception: " + exception.getClass().getSimpleName():exception.getMessage());
		}
		
		return code;
	}

	// Updates the completion percentage status in the DB
	private void incrementCompletionCopyStatusInDB(CopyTask copyTask) {
		// Counts one more finished copy and updates the stored percentage. The stored row is read
		// first, so stop requests written by other threads or controllers survive. With total 4
		// and completed 2, completed becomes 3 and percentComplete 75. Reaching the total marks
		// COMPLETED with a null error code and an end time, whatever the stored status. Otherwise
		// a stored stop is copied into both the in-memory entry and this object before the row is
		// written, mirrored to the source pool and announced.
		logger.debug("CopyTask '{}': Updating pool '{}' DB for incrementing completion count of datasets in the copy task ", 
					copyTask.getTaskGUID(), copyTask.getPoolName());
		PoolResource poolResource = poolResourceService.getPoolResource(copyTask.getPoolName());
		JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
		
		CopyTask currentTask = poolDao.findByTaskGUID(copyTask.getTaskGUID());
		copyTask.setCompleted(copyTask.getCompleted() + 1);
		// The cast truncates, so 1 of 3 gives 33 and 2 of 3 gives 66.
		copyTask.setPercentComplete((long) (copyTask.getCompleted() * 100.0 / copyTask.getTotal()));
		
		if (copyTask.getTotal() == copyTask.getCompleted()) {
			logger.debug("CopyTask '{}': Updating pool '{}' DB for for completion of all the datasets in the copy task ", 
						copyTask.getTaskGUID(), copyTask.getPoolName());
			copyTask.setStatus(State.COMPLETED);
			copyTask.setErrorCode(null);
			copyTask.setEndTime(new Date().getTime());
		} else {
			
			// Turns a stored stop into the in-memory state that the copy loops poll. ABORTED also
			// becomes ABORTING and PAUSED becomes PAUSING, because
			// stopCopyLocalOperationsIfRequired reacts only to ABORTING, PAUSING and ERROR.
			switch (currentTask.getStatus()) {
				case ABORTING:
				case ABORTED:
					setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.ABORTING,null);
					break;
				case  PAUSING:
                case  PAUSED:
                    setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.PAUSING,null);
					break;
                case ERROR:
                    setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.ERROR,null);
                    break;
    		    default:
		    	    break;
			}
			
			// Keeps the stored stop status and error code, so the update below does not overwrite
			// them with this object's running state.
			switch (currentTask.getStatus()) {
				case ABORTING:
                case PAUSING:
                case ERROR:
                case ABORTED:
                case PAUSED:
                    copyTask.setStatus(currentTask.getStatus());
                    copyTask.setErrorCode(currentTask.getErrorCode());
                    break;
                default:
                    break;
            }
		}
		copyTask.setId(currentTask.getId());
		poolDao.update(copyTask);
		// As in setErrorCopyStatusInDB, a stop answered by the source side switches the in-memory
		// entry so the running loop ends at its next check.
		try {
			updateCopyStatusInSourceController(copyTask);
		} catch (ReplicationException e) {
			switch (e.getErrorCode()) {
				case ABORTING:
					setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.ABORTING,null);
					break;
				case  PAUSING:
					setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.PAUSING,null);
					break;
				default:
					logger.error("CopyTask '{}': Error updating status in source pool '{}' DB, status: {} ",
							copyTask.getTaskGUID(), copyTask.getSourcePool(), copyTask.getStatus().name(), e);
					break;
			}
		}
		catch(Exception e) {
			logger.error("CopyTask '{}': Error updating status in source pool '{}' DB, status: {} ",
					copyTask.getTaskGUID(), copyTask.getSourcePool(), copyTask.getStatus().name(), e);
		}
		
		sendEvent(copyTask);
	}
	

	
	// local copy
	
	@Secured("method#replication#operate")
	private void replicateCopies(CopyTask copyTask, String source, boolean changeSourceAfterFirstCopy, boolean resuming) {

		// Makes the copies still missing, from index completed up to total, and names each
		// destination inside the target project with getSubProjectNameAtIndex.
		// changeSourceAfterFirstCopy makes later copies read from the first copy instead of the
		// original source. resuming is passed to ZFS receive and to volume creation, which then
		// accepts an existing volume. A stop becomes ABORTED, with the partial copy destroyed, or
		// PAUSED. Other ReplicationExceptions become ERROR.
		String copyTaskGUID = copyTask.getTaskGUID();
		logger.debug("CopyTask '{}': start replicateCopies", copyTaskGUID);
		
		try {
			String poolName = copyTask.getPoolName();
			// Registering before the first check lets a stop already held in the task's status end
			// the copy before any work is done.
			setActiveCopyLocalOperationsState(copyTaskGUID, copyTask,copyTask.getStatus(),null);
			stopCopyLocalOperationsIfRequired(copyTaskGUID);
			
			String projectName = copyTask.getProjectName();
			
			// The type of the starting source decides LUN or share handling for every copy, since
			// all copies are of the same dataset.
			ZFSObject z = libzfs.open(source);
			boolean isLUN;
			try {
				String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
				
				isLUN = (type != null && "volume".equals(type));
			}
			finally {
				z.dispose();
			}
			
			// LOCAL_REPLICATION is set on this object and announced before any copy starts; the
			// poller started next expects this status in the DB.
			copyTask.setStatus(State.LOCAL_REPLICATION);
			
			sendEvent(copyTask);
			
			ReplicationStatus status = new ReplicationStatus();
			startPercentageThread(status, copyTask, true);
			
			// -1 marks a whole-project copy: replicateFS and replicateLUN then add each dataset's
			// size to the estimate instead of setting it only once.
			status.setTaskSize(StringUtils.isEmpty(copyTask.getSourceDataset()) ? -1 : 1);
			// Loop on all the  replication entries
			for (long i = copyTask.getCompleted(); i < copyTask.getTotal(); i++) {
				// Starting at completed skips finished copies on resume; with completed 2 of 5,
				// indexes 2, 3 and 4 run. The stop check comes before each copy.
				stopCopyLocalOperationsIfRequired(copyTaskGUID);
				
				// Only the first of several copies switches the source afterwards, and only when
				// the caller asked for it.
				boolean changeSource = (changeSourceAfterFirstCopy && i == 0 && copyTask.getTotal() > 1);

				DatasetPath  datasetPath = new DatasetPath();
				datasetPath.setPoolName(poolName);
				datasetPath.setContainerName("Local");
				datasetPath.setProjectName(projectName);
				
				datasetPath.setDatasetName(copyTask.getSubProjectNameAtIndex(i));
				
				String destination = datasetPath.getDatasetPath();
				
				logger.debug("CopyTask '{}': replicateCopies Creating dataset: '{}' from source: '{}'. ", copyTaskGUID, destination, source);
				// The third element records the destination being written, which populateCopyInfo
				// and isCopyRunningOnDataset read. It is cleared again once this copy is done.
				setActiveCopyLocalOperationsState(copyTaskGUID, copyTask, copyTask.getStatus(),destination);
				
				if (isLUN) {
					replicateLUN(copyTaskGUID, source, destination, copyTask.getSnapshot(),changeSource,resuming,status);
				} else {
					// An empty dataset name means the whole project. replicateFS then skips the
					// top-level receive if the destination project exists, and replicateShare
					// still copies its children.
					replicateShare(copyTaskGUID, source, destination, copyTask.getSnapshot(), StringUtils.isEmpty(datasetPath.getDatasetName()), changeSource,resuming,status);
				}
				
				// After each copy the estimate becomes the bytes actually moved and the counter
				// restarts. For a single-dataset copy, the next copy's progress is therefore
				// measured against the first copy's real size.
				status.setTotalEstimatedSize(status.getDataSent());
                status.setDataSent(0L);
				logger.debug("CopyTask '{}': replicateCopies Completed creation of dataset: '{}' from source: '{}'.", copyTaskGUID, destination, source);							
				setActiveCopyLocalOperationsState(copyTaskGUID, copyTask, copyTask.getStatus(),null);
				// Each finished copy is counted. This may also pull in a stop stored by another
				// thread, which the next loop check then acts on.
				incrementCompletionCopyStatusInDB(copyTask);
				
				// After the first of several copies, the copy-temp snapshot on the original source
				// is removed and later copies read from the first copy instead. The same snapshot
				// name is needed there; if the first copy lacks it, the snapshot is created and
				// its quiesce result recorded.
				if (changeSource) {
					deleteSnapshot(copyTaskGUID, source, copyTask.getSnapshot(), true);
					// Modify the source for the next item if more than one item is present
					source = destination;
					String snapshotPath = source + "@" + copyTask.getSnapshot();
					boolean snapshotExists = libzfs.exists(snapshotPath);
					
					if (!snapshotExists) {
						logger.debug("CopyTask '{}': Creating snapshot for new source dataset: '{}'", 
								copyTaskGUID, source);
						snapshotHelper.createSnapshot(source, copyTask.getSnapshot(), true);
						snapService.setQuiesceResult(snapshotPath,"no","");
					}
				}
			}

			// The snapshot on the last source used is removed once all copies exist; a failure
			// here is only logged.
			try {
				deleteSnapshot(copyTaskGUID, source, copyTask.getSnapshot(), true);
			} catch (Exception e) {
				logger.error("CopyTask '{}': Snapshot cleanup failed for dataset: {}, snapshot: {}", copyTaskGUID, source, copyTask.getSnapshot(), e);
			}
			
			DatasetPath datasetPath = new DatasetPath();
			datasetPath.setPoolName(poolName);
			datasetPath.setContainerName("Local");
			datasetPath.setProjectName((projectName));
			// The project-level snapshot in the target project is removed without recursion.
			// deleteSnapshot ignores names not starting with "copy-temp-".
			deleteSnapshot(copyTaskGUID, datasetPath.getDatasetPath(), copyTask.getSnapshot(), false);
		}
		 catch (ReplicationException e) {
			// ABORTING stores ABORTED and destroys the copy that was in progress through
			// cleanIncomplete, since completed still points at that index.
			ReplicationException.ReplicationErrorCode errorCode = e.getErrorCode();
			if (errorCode.equals(ReplicationException.ReplicationErrorCode.ABORTING)) {
				setErrorCopyStatusInDB(copyTask, State.ABORTED,State.ABORTED.name());
                cleanIncomplete(copyTask);
				return;
			}
			if (errorCode.equals(ReplicationException.ReplicationErrorCode.PAUSING)) {
                try {
                    // PAUSING stores PAUSED but keeps a non-empty error code already on the task,
                    // such as the POOL_OFFLINING code set by abandonCopyByPool. A DaoException
                    // from that write is only logged.
                    setErrorCopyStatusInDB(copyTask, State.PAUSED, StringUtil.isEmpty(copyTask.getErrorCode())?State.PAUSED.name():copyTask.getErrorCode());
                    return;
                }
                catch(DaoException de) {
                    logger.error("CopyTask '{}': Unable to update the DB with PAUSED status", copyTaskGUID, de);
                    return;
                }
            }
			// Any other ReplicationException code, including UNKNOWN from an ERROR entry, is
			// stored as ERROR.
			setErrorCopyStatusInDB(copyTask, State.ERROR,getErrorCodeString(e));
		}
		
		 catch (Exception e) {
			 
			// For other exceptions, the source snapshot is removed and the exception rethrown
			// unless the entry shows PAUSING. While pausing, the exception is swallowed so the
			// snapshot stays available for a resume.
			Triplet<CopyTask, State,String> activeCopyLocalOperationsState = getActiveCopyLocalOperationsState(copyTaskGUID);
			
			if (activeCopyLocalOperationsState != null) {
				if ( !State.PAUSING.equals(activeCopyLocalOperationsState.getSecond())) {
					// Delete the source snapshot on any exception if it is not pausing
					deleteSnapshot(copyTaskGUID, source, copyTask.getSnapshot(), true);
					throw e;
				}
				else {
					logger.debug("CopyTask '{}': Copy is Pausing, not setting error in DB to prevent deletion of source snapshot", copyTaskGUID, e);
				}
			}
		} finally {
			// The entry is always removed, even after a pause, so restartLocalCopyInPool can
			// resume the task later.
			clearActiveCopyLocalOperationsState(copyTaskGUID);
		}
	}

	/**
	 * Copies one volume. A destination volume is created with the source's size, block size,
	 * protocol and provisioning, marked not editable while it is being filled. fastcopy then fills
	 * it in 128 MB chunks from the snapshot or the live volume until ZFS reports the end, and the
	 * volume is made editable again. On ABORTING the partial volume is deleted. PAUSING leaves it,
	 * and a resumed run accepts the existing volume.
	 */
	private void replicateLUN(String taskGUID, String source, String destination, String lastSnapshotName, boolean keepSnapshot, final boolean resuming, final ReplicationStatus status) {
		try {
			logger.debug("CopyTask '{}': Creating the volume container for dataset: {}",taskGUID, destination );
            Volume srcVol = (Volume) subProjectService.getSubProject(source);

			Volume dstVol = new Volume();
			dstVol.setZfsDataSetName(destination);
			dstVol.setVolSize(srcVol.getVolSize());
			dstVol.setVolSizeUnit(srcVol.getVolSizeUnit());
			dstVol.setAllocatedSize(srcVol.getAllocatedSize());
			dstVol.setAllocatedSizeUnit(srcVol.getAllocatedSizeUnit());
			dstVol.setBlockSize(srcVol.getBlockSize());
			dstVol.setOverrideProjectSnapshotSettings(srcVol.isOverrideProjectSnapshotSettings());
			dstVol.setForceBlockSize(srcVol.isForceBlockSize());
			dstVol.setSnapshotTemplateGroupName(srcVol.getSnapshotTemplateGroupName());
			dstVol.setProtocol(srcVol.getProtocol());
			dstVol.setThinProvisioning(srcVol.getThinProvisioning());

			// The purpose is copied only when both projects are found and either share a purpose
			// or the destination project's purpose is "custom".
			Project srcProject = projectService.findProject(srcVol.getPoolName(), srcVol.getProjectName());
			Project dstProject = projectService.findProject(dstVol.getPoolName(), dstVol.getProjectName());

			if (srcProject != null && dstProject != null && (StringUtil.equals(srcProject.getPurpose(), dstProject.getPurpose()) || "custom".equals(dstProject.getPurpose()))){
				dstVol.setPurpose(srcVol.getPurpose());
			}
			dstVol.setEdit(false);
			dstVol.setOverrideViews(true);
			try {
				volumeService.saveVolume(dstVol, true, false);
			}
			catch(ZebiException e) {
				// An existing volume is accepted only when resuming. Any other failure, or an
				// existing volume on a fresh run, propagates.
				if (!ZebiErrorCode.EZEBI_RESOURCE_EXIST.equals(e.getZebiErrorCode()) || !resuming) {
					throw e;
				}
			}
			
			// The first dataset sets the estimate to the source volume's size in bytes, and in a
			// whole-project copy (task size -1) later datasets add their size. For a single
			// dataset after its first copy, the estimate already holds the bytes moved and is left
			// alone.
			if (status.getTotalEstimatedSize() == 0) {
				status.setTotalEstimatedSize(SizeUtil.convertUnitToBytes(srcVol.getVolSize().doubleValue(), srcVol.getVolSizeUnit()));
			}
			else if (status.getTaskSize() == -1){
				status.setTotalEstimatedSize(status.getTotalEstimatedSize() + SizeUtil.convertUnitToBytes(srcVol.getVolSize().doubleValue(), srcVol.getVolSizeUnit()));
			}
			
			// set the copy in progress as a property of the volume
			setZFSProperty(destination, "com.selsario.zebi:copy_in_progress", taskGUID);
			
			// The copy_in_progress property set just above marks the volume with the task GUID
			// until the copy ends. After that, only checksum, compression and dedup are aligned
			// with the source.
			copyZFSProperties(source, destination);

			// begin fast copy
			ZFSObject targetZfsObject = null;
			ZFSObject srcZfsObject = null;
			try {

				targetZfsObject = libzfs.open(destination);

				// With a snapshot name, data is read from that snapshot and the source must be a
				// SNAPSHOT. Without one, the live volume is read and must be a VOLUME. Any other
				// type fails before data moves.
				source = StringUtil.isEmpty(lastSnapshotName)?source:source + "@" + lastSnapshotName;
				srcZfsObject = libzfs.open(source);
				
				ZFSType datasetType = StringUtil.isEmpty(lastSnapshotName)?ZFSType.VOLUME:ZFSType.SNAPSHOT;
				
				if(srcZfsObject.getType() != datasetType) {
					throw new ZebiException("specified source subproject must be of type '"+ datasetType.name() +"'.");
				}

				// Each fastcopy call copies one chunk at the given offset, and the loop ends only
				// through an exception. Bytes sent grow by a full chunk per call, whatever the
				// last chunk held. The stop check before each call means a stop is noticed within
				// one chunk.
				long chunkSize=134217728L; // 128 MB is size for each iteration
				long offset=0;

				logger.debug("CopyTask '{}': fastcopy starting copy of dataset: '{}'.",taskGUID, destination);
				try {
					while (true) {
						stopCopyLocalOperationsIfRequired(taskGUID);

						srcZfsObject.fastcopy(destination,offset,chunkSize);
						offset += chunkSize;
						status.setDataSent(status.getDataSent()+chunkSize);
					}
				} catch (ZFSException e) {
					// EZFS_NAMETOOLONG marks the end of the fast copy
					if (!ErrorCode.EZFS_NAMETOOLONG.equals(e.getCode())) {
						throw e;
					}
					logger.debug("CopyTask '{}': fastcopy finishes copy of dataset: '{}'.",taskGUID, destination);
					// after copy finishes remove the volume copy in progress and set the volume editable.
					setZFSProperty(destination, "com.selsario.zebi:copy_in_progress", null);
					// The stored volume is reloaded after the property change, so editing and view
					// overrides are turned back on from its current settings.
					dstVol = (Volume) subProjectService.getSubProject(destination); 
					
					dstVol.setEdit(true);
	                dstVol.setOverrideViews(false);
					volumeService.saveVolume(dstVol, true, false);				
				}
			} finally {
				if (targetZfsObject != null) {
					targetZfsObject.dispose();
				}
				if (srcZfsObject != null) {
					srcZfsObject.dispose();
				}
			}
			
			// keepSnapshot false removes the copy's snapshot from the destination. It is true when
			// the destination is about to become the next source, which needs that snapshot.
			if (!keepSnapshot) {
				deleteSnapshot(taskGUID, destination, lastSnapshotName, false);
			}
		} catch (ReplicationException e) {
			// On ABORTING the incomplete volume is deleted; a failure of that delete is logged and
			// the original exception is still rethrown. Other codes skip the cleanup.
			switch (e.getErrorCode()) {
				case ABORTING:
					logger.debug("CopyTask '{}': Attempting cleaning up of incomplete dataset: {}",taskGUID, destination);
					try {
						deleteService.deleteDataset(destination, false,true, false, false);
					} catch (Exception e1) {
						// Log and quit
						logger.error("CopyTask '{}': Cleaning up incomplete dataset failed, attempt to restart copy will fail", taskGUID, e1);
					}
				default:
					break;
			}
			throw e;
		} catch (ZFSException e) {
			logger.error("CopyTask '{}': replicateLUN failed for  source: {}, snapshot: {}, destination: {}",
					taskGUID, source, lastSnapshotName, destination, e);
			throw e;
		}
	}
	
	/**
	 * Aligns checksum, compression and dedup of the destination with the source. Each differing
	 * value is set as a local property on the destination, and the three are then applied
	 * together.
	 */
	private void copyZFSProperties(String source, String destination) {
		Collection<zfs_prop_t> zpl = new ArrayList<zfs_prop_t>() {{
            add(zfs_prop_t.ZFS_PROP_CHECKSUM);
            add(zfs_prop_t.ZFS_PROP_COMPRESSION);
            add(zfs_prop_t.ZFS_PROP_DEDUP);
        }};
        
		Map<String,ZFSProperty> sourceProperties = snapshotHelper.gatherAllGeneralProjectProperties(source, zpl , new ArrayList<>());
		
		Map<String,ZFSProperty> targetProperties = snapshotHelper.gatherAllGeneralProjectProperties(destination, zpl , new ArrayList<>());
		for (Map.Entry<String, ZFSProperty> propertyEntry : sourceProperties.entrySet()) {
			ZFSProperty sourceZFSValue = propertyEntry.getValue();
			ZFSProperty targetZFSValue = targetProperties.get(propertyEntry.getKey());
			
			// Explicitly set the target
			if (!StringUtil.equals(sourceZFSValue.getValue(), targetZFSValue.getValue())) {
				targetZFSValue.setSource(zprop_source_t.ZPROP_SRC_LOCAL);
				targetZFSValue.setValue(sourceZFSValue.getValue());
			}
		}

		snapshotHelper.applyZfsProperties(destination, targetProperties,false);
	}
    /**
     * Runs a copy operation. This runner carries out one project copy on the source side. Its
     * config and copyTask must be set before it runs.
     */
    protected class CopyOperationRunner implements Runnable {
        /**
         * Public fields read by run and startCopy. startCopy changes the config's last snapshot
         * name through prepareCopyTasks and changes the task's status throughout.
         */
        public ReplicationConfig config;
        public CopyTask copyTask;

        public CopyOperationRunner(ReplicationConfig config, CopyTask copyTask) {
            this.config = config;
            this.copyTask = copyTask;
        }

        /**
         * Any exception from startCopy is stored as ERROR in the source pool DB, and
         * updateCopyStatusInSourcePoolDB keeps an earlier stored ERROR or ABORTED. The system role
         * granted at the start of startCopy is always removed.
         */
        public void run() {
            try {
                startCopy();
            } catch (Exception e) {
                try {
                    logger.error("Copy operation failed for the project:{}, error:{}", config.getProjectName(), e.getMessage());
                    copyTask.setStatus(State.ERROR);
                    copyTask.setErrorCode(getErrorCodeString(e));

                    // Only ReplicationException and ZebiException set the end time here; other
                    // exceptions are stored with whatever end time the task already had.
                    if ((e instanceof ReplicationException) || (e instanceof ZebiException)) {
                        copyTask.setEndTime(new Date().getTime());
                    }

                    updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
                } catch (Exception ex) {
                    logger.error("CopyTask '{}': Unexpected error while logging error to DB", copyTask.getTaskGUID(), ex);
                }
            } finally {
                authService.removeSystemRole();
            }
        }

        /**
         * Source-side driver for one copy. It announces START, then copies on this array when the
         * partner is this array and the target pool is listed here. Otherwise it registers the
         * process, connects to the target, builds and snapshots the task list, checks for name
         * collisions, prepares the target row, streams each task and calls completeCopyProcess,
         * which hands over to the target's finishCopy. Failures are mapped onto the task and
         * stored. The outer finally removes the process, task rows, temp snapshots and the config.
         */
        private void startCopy() {

            // Granted here and removed in run's finally, so every service call below runs with the
            // system role.
            authService.grantSystemRole();

            sendEvent(copyTask);
            boolean localCopy = false;

            // check if the target is local
            if (clusterService.getArrayManagementAddress().equals(copyTask.getPartnerHost())) {
                // startCopyDataset replaces addresses it recognises as this array's with the
                // management address, so equality here means the target is on this array. The copy
                // is local only if the target pool is also listed.
                List<Pool> pools = poolService.getLightPoolList(false);
                for (Pool pool : pools) {
                    if (pool.getPoolName().equals(config.getRemotePoolName())) {
                        localCopy = true;
                    }
                }

            }

            if (localCopy) {
                localCopy(copyTask);
                return;
            }
            long errorDatasent = 0;
            ICopyService targetCopyService = null;

            // The process object carries the status and the task list through replicationService.
            // Its final status decides the stored task state in the inner finally.
            ReplicationProcess process = new ReplicationProcess();
            try {
                process.getStatus().setCurrentStatus(ReplicationStatus.State.START);
                ReplicationStatus status = process.getStatus();

                // The config is stored and the process registered under the map's lock.
                // cleanupRemoteCopyInPool checks the map under the same lock before reading
                // configs, so it does not take a starting copy's config for an orphan.
                synchronized (activeCopySourceProcess) {
                    PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
                    JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
                    replicationConfigDao.insert(config);
                    activeCopySourceProcess.put(copyTask.getTaskGUID(), process);
                }

                try {
                    // A failure here is stored as ERROR with NETWORK_ERROR and rethrown. The outer
                    // catch then writes ERROR again, but updateCopyStatusInSourcePoolDB keeps the
                    // stored NETWORK_ERROR code because the stored status is already ERROR.
                    targetCopyService = getCopyService(config.getPeerGuid(), config.getRemoteHost());
                    copyTask.setStatus(State.CONNECTED);
                    updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);

                    //Create trust for target array
                    if (!clusterService.getArrayManagementAddress().equals(copyTask.getPartnerHost())) {
                        // Machine trust is set up only for a different array; a partner equal to
                        // the management address skips it.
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

                // Builds, records and snapshots the task list, and returns the mix of dataset
                // types used in the collision check below.
                Pair<List<ReplicationTask>, ProjectService.DatasetType> copyTasks = prepareCopyTasks(config);
                // the task holds the copy's snapshot, a generated one too, as localCopy sets it
                copyTask.setSnapshot(config.getLastSnapshotName());
                List<ReplicationTask> taskList = copyTasks.getFirst();
                ProjectService.DatasetType datasetType = copyTasks.getSecond();
                process.setTaskList(taskList);

                TaskEntry currentTaskEntry = null;

                //Collection list of datasets participating in replication
                List<String> datasets = new ArrayList<>();
                // For a whole-project copy, the names of the datasets to be created are taken
                // relative to the remote base dataset. Base "a/b" with destination "a/b/share1"
                // gives "share1"; entries no longer than the base plus a separator are skipped.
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
                // The collision check runs on the target, with both the pool check and the replica
                // container check, before anything is sent. A hit fails the copy with
                // RESOURCE_EXIST.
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

                    // The estimated stream size is multiplied by the number of copies, because the
                    // target makes the extra copies after the send. An estimate of 10 GB with
                    // total 3 becomes 30 GB, so a finished send shows about 33 percent.
                    status.setTotalEstimatedSize(status.getTotalEstimatedSize() * copyTask.getTotal());

                    replicationService.synchReplicationTasksToDb(process.getTaskList());

                    String previousTaskDS = null;

                    copyTask.setStatus(State.SENDING);
                    // The remote-mode poller updates the source row every five seconds until this
                    // process leaves activeCopySourceProcess.
                    startPercentageThread(status, copyTask, false);

                    for (TaskEntry taskEntry : process.getTaskEntryList()) {

                        ReplicationTask task = taskEntry.getTask();

                        // A dataset that is being destroyed is marked completed and skipped, so
                        // its task does not fail the copy.
                        if (snapshotHelper.isInconsistent(task.getSrcDataSet())) {
                            logger.error("CopyTask '{}': Dataset {} is being destroyed. Mark as completed", copyTask.getTaskGUID(), task.getSrcDataSet());
                            task.setCompleted(true);
                            replicationService.synchReplicationTaskToDb(task);
                            continue;
                        }
                        // Tasks already completed, for example before a pause, count towards the
                        // status without being sent again.
                        if (task.isCompleted())    //Completed
                        {
                            status.incCompleteTask();
                            continue;
                        }
                        // Remembered so that a failure can be charged to this task, and the task
                        // aborted, paused or failed on its own.
                        currentTaskEntry = taskEntry;

                        copyTask.setStatus(State.SENDING);
                        // The percentage covers the whole copy: 3 GB sent of a 30 GB multiplied
                        // estimate gives 10.
                        copyTask.setPercentComplete((long) (status.getDataSent() * 100.0 / status.getTotalEstimatedSize()));
                        updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
                        sendEvent(copyTask);
                        // The target's row moves from CONNECTED to RECEIVE_STARTED through
                        // sendReceivingEvent.
                        targetCopyService.sendReceivingEvent(copyTask.getPoolName(), copyTask);
                        replicationService.runReplicationTask(process, taskEntry, previousTaskDS, false, true, false);

                        replicationService.completingReplicationTask(process, taskEntry);
                        taskEntry.setThread(null);
                        taskEntry.setSocket(null);
                        taskEntry.setChannel(null);
                    }



                    try {
                        logger.debug("Copy config {} received {} bytes from zfs send. Estimated size={}", config, status.getDataSent(), status.getTotalEstimatedSize());
                        logger.debug("CopyTask '{}': percent complete={}", copyTask.getTaskGUID(), status.getPercentComplete());
                        // completeCopyProcess asks the target to finish. Only after it returns is
                        // SOURCE_SENT announced, and that state goes out as an event without a DB
                        // write here.
                        completeCopyProcess(process);
                        copyTask.setStatus(State.SOURCE_SENT);
                        sendEvent(copyTask);
                    } catch (Throwable t) {
                        logger.error("CopyTask '{}': Unexpected in completeCopyProcess", copyTask.getTaskGUID(), t);
                        throw t;
                    }
                } catch (ReplicationException re) {
                    // The bytes already sent for the failing task are recorded on it before the
                    // failure is handled according to its code.
                    if (currentTaskEntry != null) {
                        ReplicationTask currentTask = currentTaskEntry.getTask();
                        errorDatasent = currentTask.getDataSentForTask();
                        currentTask.addLastSentData(errorDatasent);
                    }
                    if (re.getErrorCode() == ReplicationErrorCode.ABORTING) {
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
                        // A version mismatch and a target pool going offline are recorded as ERROR
                        // with fixed messages, but only while the status still counts as running,
                        // so an earlier final state is kept.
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

                    // Unless the process reached PAUSED, the target is told to abort its side,
                    // which either stops its running local copy or marks its row.
                    if (status.getCurrentStatus() != com.selsario.skywalk.replication.dto.ReplicationStatus.State.PAUSED) {
                        targetCopyService.abortTargetCopyLocalProcess(copyTask.getPoolName(), copyTask.getTaskGUID());
                    }

                } catch (Exception e) {
                    String msg = "Unprocessed exception in Copy Runner.";
                    logger.error(msg, e);
                    // ZFS errors get ZFS_ERROR and all others UNKNOWN. While the status still
                    // counts as running, a fresh lookup of the target is tried; if it fails, its
                    // message replaces the recorded one.
                    ReplicationErrorCode errcode = ReplicationErrorCode.UNKNOWN;
                    if (e instanceof ZFSException) {
                        errcode = ReplicationErrorCode.ZFS_ERROR;
                    }
                    if (status.isRunningState()) {
                        status.setCurrentStatus(com.selsario.skywalk.replication.dto.ReplicationStatus.State.ERROR);
                        status.setErrMsg(e.getMessage());
                        status.setErrCode(errcode);
                        status.setErrMessageForUser(e.getMessage());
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
                        // Maps the process's final status onto the task. An UNKNOWN error gets the
                        // general code with the user message, and any other error "CODE:message".
                        // Only ABORTED, PAUSED and ERROR are written, with an end time.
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
                // Failures before streaming started, such as a name collision or a failed
                // connection, are stored as ERROR. If a target was already reached, its side is
                // aborted.
                logger.error("CopyTask '{}': copying failed for the project:{}, error:{}", copyTask.getTaskGUID(), config.getProjectName(), e.getMessage());
                copyTask.setStatus(State.ERROR);
                copyTask.setErrorCode(getErrorCodeString(e));
                copyTask.setEndTime(new Date().getTime());
                updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);

                if (targetCopyService != null) {
                    targetCopyService.abortTargetCopyLocalProcess(copyTask.getPoolName(), copyTask.getTaskGUID());
                }

            } finally {

                // Removing the process ends the remote poller's loop and lets
                // cleanupRemoteCopyInPool treat the task as no longer running.
                activeCopySourceProcess.remove(copyTask.getTaskGUID());

                if (process != null) {
                    List<ReplicationTask> tasks = process.getTaskList();
                    // Task rows are deleted in every case. Replication snapshots are cleaned up
                    // only when the copy made its own copy-temp snapshot.
                    replicationService.deleteReplicationTaskDatabase(config, tasks);
                    if (copyTask.getSnapshot() != null && copyTask.getSnapshot().startsWith("copy-temp-")) {
                        replicationService.cleanUpLocalReplicationSnapshot(tasks, false);
                    }
                }
                // The config inserted at the start is deleted on success as well as on failure.
                replicationConfigService.deleteConfig(config);
            }



        }

        /**
         * Copies within this array, optionally into another pool. It fixes the snapshot name,
         * registers the task in the local map and prepares the target row. It then checks the
         * source and name collisions, creates the target project for a single-dataset copy, makes
         * sure the snapshot exists, and runs replicateCopies with resuming true. Failures are
         * stored unless the task is already PAUSED, and the snapshot is removed unless the copy is
         * paused or pausing.
         */
        private void localCopy(CopyTask copyTask) {
            ReplicationConfig remoteConfig = null;
            String source = null;
            String snapshotName;
            // Without a snapshot, a copy-temp- name is generated and stored on the task;
            // deleteSnapshot only deletes, and the code below only recreates, such names.
            if (StringUtils.isEmpty(copyTask.getSnapshot())) {
                snapshotName = snapshotHelper.generateSnapshotName("copy-temp-");
                copyTask.setSnapshot(snapshotName); //temp snapshot to hold copy snapshot
            } else {
                snapshotName = copyTask.getSnapshot();
            }

            try {
                setActiveCopyLocalOperationsState(copyTask.getTaskGUID(),copyTask, State.START, null);

                remoteConfig = replicationConfigService.changeRolesForReplication(config);
                // The target side config uses the snapshot of this copy task.
                remoteConfig.setLastSnapshotName(snapshotName);

                PoolResource poolResource = poolResourceService.getPoolResource(remoteConfig.getPoolName());

                boolean samePool;
                copyTask.setRole(Role.Both);
                // With the same source and target pool, the one source row also serves as the
                // target row, so only its target fields are updated. Across pools, a separate
                // Target row is inserted in the target pool under the same GUID.
                if (config.getPoolName().equals(config.getRemotePoolName())) {
                    samePool = true;

                    JdbcCopyTaskDao jdbcCopyTaskDao = poolResource.getDao(JdbcCopyTaskDao.class);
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
                sourceDatasetPath.setDatasetName(config.getIncludedDataSetList().size() > 0 ? config.getIncludedDataSetList().get(0) : null);

                source = sourceDatasetPath.getDatasetPath();
                // The source must exist before anything is created at the target.
                if (!projectService.checkIfDatasetExists(source, true)) {
                    throw new ZebiException("Source '" + source + "' does not exist", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
                }

                List<String> datasets = new ArrayList<>();
                ProjectService.DatasetType datasetType = ProjectService.DatasetType.ANY;
                // For a whole project, every non-Autohome share and volume name is collected, and
                // the type settles as the loop goes. A volume then a share gives LUNS_ONLY and
                // then LUNS_AND_SHARES, after which it stops changing. A single dataset is
                // LUNS_ONLY or SHARES_ONLY, and an Autohome share is refused.
                if (copyTask.getFirstCopyDataSetName() == null) {
                    Project project = projectService.findProject(config.getPoolName(), config.getProjectName());
                    boolean foundBoth = false;
                    for (SubProject subProject : subProjectService.getShareAndVolumeList(project)) {
                        if (!"Autohome".equals(subProject.getPurpose())) {
                            datasets.add(subProject.getName());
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

                // Checked against the target project without the pool check or the replica
                // container check.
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
                    // A missing copy-temp snapshot is recreated and its quiesce result recorded. A
                    // missing user snapshot fails the copy with END_SNAPSHOT_MISSING.
                    if(copyTask.getSnapshot().startsWith("copy-temp-")){
                        snapshotHelper.createSnapshot(source, snapshotName, true);
                        snapService.setQuiesceResult(snapshotPath, "no", "");
                    }
                    else {
                        throw new ReplicationException(ReplicationException.ReplicationErrorCode.END_SNAPSHOT_MISSING,
                                String.format("Snapshot '%s' is missing in source dataset: '%s'.", snapshotName, source));
                    }
                }

                copyTask.setStatus(State.LOCAL_REPLICATION);
                // The source row is moved to LOCAL_REPLICATION through the merge in
                // updateCopyStatusInSourcePoolDB, so a stop stored in the meantime is kept.
                updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);

                // The source is changed after the first copy unless both ends are in the same pool.
                replicateCopies(copyTask, source, !samePool, true);
            } catch (Exception e) {
                // A paused copy task stays paused; a copy stopped by the pool going offline becomes paused.
                if (!State.PAUSED.equals(copyTask.getStatus())) {
                    if (e instanceof DaoException && e.getMessage().matches("Pool " + copyTask.getPoolName() + " is unavailable.")) {
                        setErrorCopyStatusInDB(copyTask, State.PAUSED, getErrorCodeString(ReplicationException.ReplicationErrorCode.POOL_OFFLINING));
                    } else {
                        logger.error("Copy operation  operation failed for the project:{}, error:{}", config.getProjectName(), e.getMessage(), e);

                        setErrorCopyStatusInDB(copyTask, State.ERROR, getErrorCodeString(e));
                    }
                }
            } finally {
                clearActiveCopyLocalOperationsState(copyTask.getTaskGUID());

                // The source snapshot is kept while the copy is paused or pausing.
                if (!State.PAUSED.equals(copyTask.getStatus()) && !State.PAUSING.equals(copyTask.getStatus())) {
                    // Recursive only for a whole-project copy, so the children's snapshots are
                    // removed too; deleteSnapshot ignores names that are not copy-temp ones.
                    deleteSnapshot(copyTask.getTaskGUID(), source, snapshotName, copyTask.getFirstCopyDataSetName() == null);
                } else {
                    logger.debug("CopyTask '{}': Copy status is {},, not deleting of source snapshot", copyTask.getTaskGUID(), copyTask.getStatus().name());
                }
            }
        }
    }

    /**
     * Copies a share. The share itself goes through replicateFS, then each filesystem and volume
     * listed under it gets its own call. Each child's destination swaps the source prefix: source
     * "a/s1" and child "a/s1/x" under destination "b/c1" give "b/c1/x". The stop check runs after
     * every dataset.
     */
    private void replicateShare(String taskGUID, String source, String destination, String lastSnapshotName, boolean isProject, boolean keepSnapshot, boolean resuming, ReplicationStatus status) {
        replicateFS(taskGUID, source, destination, lastSnapshotName, isProject, keepSnapshot, resuming, status);
        stopCopyLocalOperationsIfRequired(taskGUID);

        ZFSObject zfsObject = libzfs.open(source);
        try {
            List<ZFSObject> list = zfsObject.filesystems(true);
            for (ZFSObject z : list) {
                try {
                    String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);

                    String subDestination = destination + z.getName().substring(source.length());

                    // On resume, a child without the copy's snapshot is skipped.
                    if (resuming && (!libzfs.exists(z.getName() + "@" + lastSnapshotName))) {
                        logger.info("CopyTask '{}': Dataset '{}' does not have snapshot '{}' to copy to '{}', skipping", taskGUID, source, lastSnapshotName, subDestination);
                        continue;
                    }

                    logger.debug("CopyTask '{}': Creating dataset: '{}'", taskGUID, subDestination);

                    if ("filesystem".equals(type)) {
                        // Autohome shares are never copied.
                        if ("Autohome".equals(z.getUserProperty("com.selsario.zebi:purpose"))) {
                            logger.info("CopyTask '{}': Skipping Autohome share: '{}'.", taskGUID, z.getName());
                            continue;
                        }

                        replicateFS(taskGUID, z.getName(), subDestination, lastSnapshotName, false, keepSnapshot, resuming, status);
                        stopCopyLocalOperationsIfRequired(taskGUID);
                    } else if ("volume".equals(type)) {
                        replicateLUN(taskGUID, z.getName(), subDestination, lastSnapshotName, keepSnapshot, resuming, status);
                        stopCopyLocalOperationsIfRequired(taskGUID);
                    }
                } finally {
                    z.dispose();
                }
            }
        } finally {
            zfsObject.dispose();
        }
    }

    /**
     * Copies one filesystem by reading a ZFS send stream of the snapshot and writing it, in this
     * thread and through a buffer, into a ZFS receive stream. Stop requests are checked before
     * every read. When the stream ends, the send result is checked and the destination gets a new
     * guid property and the source's checksum, compression and dedup. Its mountpoint and SMB
     * display name are made unique, and it is mounted and shared. ABORTING, PAUSING or UNKNOWN
     * destroy the destination.
     */
    private void replicateFS(String taskGUID, String source, String destination, String lastSnapshotName, boolean returnIfDatasetExist, boolean keepSnapshot, boolean resuming, ReplicationStatus status) {
        stopCopyLocalOperationsIfRequired(taskGUID);

        // Used at project level: when the target project dataset already exists, its own stream is
        // skipped and the caller copies only the children.
        if (returnIfDatasetExist) {
            if (libzfs.exists(destination)) {
                return;
            }
        }

        // The referenced size sets the estimate for the first dataset, or is added to it in a
        // whole-project copy.
        ZFSObject sourceZFS = libzfs.open(source);
        long estimated = sourceZFS.getZfsPropertyLong(zfs_prop_t.ZFS_PROP_REFERENCED);
        sourceZFS.dispose();
        if (status.getTotalEstimatedSize() == 0) {
            status.setTotalEstimatedSize(estimated);
        } else {
            if (status.getTaskSize() == -1) {
                status.setTotalEstimatedSize(status.getTotalEstimatedSize() + estimated);
            }
        }

        ZFSSend sender = new ZFSSend();
        ZFSReceive receiver = new ZFSReceive();
        OutputStream os = null;
        InputStream is = null;

        boolean aborted = false;
        try {
            logger.debug("CopyTask '{}': Creating ZFS send stream for the source:{}", taskGUID, source);

            try {
                is = sender.createSendStream(source, null, lastSnapshotName, false, false, false, false, true, null, true);
            } catch (java.io.IOException e) {
                logger.error("CopyTask '{}': replicateShare Failed to create and initialize the send process for dataset {}.", taskGUID, source, e);
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, e);
            }

            logger.debug("CopyTask '{}': Creating ZFS receive stream for the destination:{}", taskGUID, destination);
            try {
                os = receiver.createRecvStream(destination, false, false, resuming, false, true, false);
            } catch (Exception e) {
                logger.error("CopyTask '{}': replicateShare Failed to create and initialize the receive process for dataset {}.", taskGUID, destination, e);
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_RECV_ERROR, e);
            }

            byte[] buf = null;
            // A 128 KB buffer, falling back to 4 KB if that allocation fails with
            // OutOfMemoryError.
            int bufSize = 128 * 1024; //default
            try {
                buf = new byte[bufSize];
            } catch (OutOfMemoryError me) {
                logger.warn("CopyTask '{}': Not enough memory for creating buffer at size {} KB. Using 4KB only.", taskGUID, bufSize / 1024);
                buf = new byte[1024 * 4];
            }
            logger.trace("CopyTask '{}': Created buffer at size {} KB.", taskGUID, buf.length / 1024);
            int len = 0;
            long count = 0;

            final int logEveryRead = 500;  //reads between resets of the trace byte counter
            int traceCount = logEveryRead;
            long traceSize = 0;
            while (true) {
                // A stop request is honoured between reads, at most one buffer after it is set.
                stopCopyLocalOperationsIfRequired(taskGUID);

                try {
                    len = is.read(buf);
                    // Bytes sent grow per read, which the percentage poller divides by the
                    // estimate.
                    if (len > 0) {
                        status.setDataSent(status.getDataSent() + len);
                    }
                } catch (IOException e) {
                    logger.error("CopyTask '{}': Fail reading from ZFS Send process.", taskGUID, e);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, e);
                }

                // Closing the receive input ends its stream. The send process then gets up to five
                // seconds to exit so its return code can be read.
                if (len < 0) { // EOF from ZFS send process.
                    try {
                        os.close();
                    } catch (IOException e) {
                        logger.error("CopyTask '{}': Fail reading from ZFS Send process.", taskGUID, e);
                        throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, e);
                    }
                    logger.trace("CopyTask '{}': ZFS sender done. wait for 5sec", taskGUID);

                    int ret = 0;
                    try {
                        sender.waitFor(5000);
                        ret = sender.getReturnCode();
                    } catch (Exception e) {
                        logger.warn("CopyTask '{}': Unable to get zfs send return code for:{}.", new Object[]{taskGUID, source, e});
                    }
                    logger.trace("CopyTask '{}': startSendStream: ZFS send returned {}", taskGUID, ret);

                    // A non-zero send result becomes an error only when its description starts
                    // with "incremental source" (START_SNAPSHOT_MISSING) or "target"
                    // (END_SNAPSHOT_MISSING). Other descriptions are only logged.
                    if (ret != 0) {
                        String errDesc = sender.getErrorDescription();
                        logger.error("CopyTask '{}': ZFS send createSendStream error code={} and description:{}", taskGUID, sender.getErrorCode(), errDesc);

                        if (errDesc.startsWith("incremental source")) {
                            throw new ReplicationException(ReplicationException.ReplicationErrorCode.START_SNAPSHOT_MISSING, "start snapshot missing. error:" + errDesc);
                        } else if (errDesc.startsWith("target")) {
                            throw new ReplicationException(ReplicationException.ReplicationErrorCode.END_SNAPSHOT_MISSING, errDesc);
                        }
                    }

                    logger.debug("CopyTask '{}': Sent {} bytes for the dataset:{}.", taskGUID, count, source);

                    // wait for the receive side to finish before touching the destination dataset
                    try {
                        sender.dispose();
                        receiver.waitFor();
                        receiver.dispose();
                    } catch (Exception e) {
                        logger.error("CopyTask '{}': Clean up ZFS sender/receiver.", taskGUID, e);
                    }

                    ZFSObject srcZfsObject = libzfs.open(source);
                    ZFSObject dstZfsObject = libzfs.open(destination);

                    try {
                        // Each copy gets a fresh random value in the guid user property, so the
                        // copy and its source hold different values.
                        dstZfsObject.setProperty("com.selsario.zebi:guid", UUID.randomUUID().toString());
                        copyZFSProperties(source, destination);

                        String srcMountPoint = srcZfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                        if (srcMountPoint != null) {
                            DatasetPath srcDatasetPath = new DatasetPath(source);
                            DatasetPath dstDatasetPath = new DatasetPath(destination);
                            String dstMountPoint = dstZfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                            // Only a mountpoint equal to the source's is replaced; the config GUID
                            // after the colon feeds getNewMountPoint's fallback names.
                            if (srcMountPoint.equals(dstMountPoint)) {
                                dstMountPoint = getNewMountPoint(taskGUID.substring(taskGUID.indexOf(':') + 1), srcDatasetPath.getDatasetPathLeaf(), dstDatasetPath.getDatasetPathLeaf(), srcMountPoint, dstMountPoint);
                                logger.debug("CopyTask '{}': setting mountpoint {} for  destination dataset {}", taskGUID, dstMountPoint, destination);
                                dstZfsObject.setProperty("mountpoint", dstMountPoint);
                            }

                            ZFSProperty smbProp = dstZfsObject.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARESMB);
                            // The SMB display name is rewritten only when sharesmb is set on the
                            // dataset itself rather than inherited and is not "off". A '/' in the
                            // leaf becomes '_', so "s1/x" becomes "s1_x".
                            if ((smbProp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) && !"off".equals(smbProp.getValue())) {
                                String newCifsDisplayName = getNewCifsDisplayName(taskGUID.substring(taskGUID.indexOf(':') + 1), dstDatasetPath.getDatasetPathLeaf().replaceAll("/", "_"));
                                dstZfsObject.setProperty("sharesmb", replaceCIFSDisplayName(smbProp.getValue(), newCifsDisplayName));

                                logger.debug("CopyTask '{}': setting displayname {} for  destination dataset {}", taskGUID, newCifsDisplayName, destination);
                            }
                            ZFSFileSystem fs = (ZFSFileSystem) dstZfsObject;
                            // canmount is forced on, and the filesystem is mounted if needed
                            // before it can be shared.
                            fs.setProperty("canmount", "on");
                            if (!fs.isMounted()) {
                                fs.mount();
                            }

                            String sharedOverNFS = dstZfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS);
                            String sharedOverCIFS = dstZfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB);
                            logger.trace("CopyTask '{}': isDatasetSharedOverNFSOrCIFS sharenfs:{}, sharesmb:{}", taskGUID, sharedOverNFS, sharedOverCIFS);

                            //if non of the sharesmb/sharenfs is turned on, then sharing is disabled.
                            if (!("off".equals(sharedOverNFS)) || !("off".equals(sharedOverCIFS))) {
                                fs.share();
                            }
                        }
                    } finally {
                        srcZfsObject.dispose();
                        dstZfsObject.dispose();
                    }

                    // keepSnapshot false removes the copy's snapshot from the top-level
                    // destination; it stays when the destination becomes the next source.
                    if (!keepSnapshot) {
                        deleteSnapshot(taskGUID, destination, lastSnapshotName, false); //for the top level dataset
                    }
                    break;
                } else {
                    count += len;
                    if (logger.isTraceEnabled()) {
                        if (traceCount-- < 0) {
                            traceCount = logEveryRead;

                            traceSize = 0;
                        } else {
                            traceSize += len;
                        }
                    }
                }

                try {
                    // Writes exactly the bytes read; a failed write ends the copy with
                    // ZFS_RECV_ERROR.
                    os.write(buf, 0, len); // Write the data to the final output stream.
                } catch (IOException e) {
                    logger.error("CopyTask '{}': Fail writing to destination {} at position {}.", new Object[]{taskGUID, destination, count, e});
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_RECV_ERROR, e);
                }
            }
        } catch (ReplicationException e) {
            // These codes destroy the partial destination in the finally, PAUSING included, so a
            // paused filesystem copy starts again on resume from an empty destination. Other codes
            // leave the destination.
            switch (e.getErrorCode()) {
                case ABORTING:
                case PAUSING:
                case UNKNOWN:
                    aborted = true;
                    break;

                default:
            }
            throw e;
        } finally {
            // Streams are closed and both processes disposed on every exit; errors here are only
            // logged.
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }

                sender.dispose();
                receiver.dispose();
            } catch (Exception e) {
                logger.error("CopyTask '{}': Error while cleaning up", taskGUID, e);
            }

            if (aborted) {
                ZFSObject dstZfsObject = null;
                try {
                    logger.debug("CopyTask '{}': Abort called, cleaning up partially copied destination dataset {}", taskGUID, destination);
                    if (libzfs.exists(destination)) {
                        dstZfsObject = libzfs.open(destination);
                        dstZfsObject.destroy(true);
                    }
                } catch (Exception e) {
                    logger.error("CopyTask '{}': Error cleaning up destination dataset {} on abort", taskGUID, destination, e);
                } finally {
                    if (dstZfsObject != null) {
                        dstZfsObject.dispose();
                    }
                }
            }
        }
    }

    /**
     * Finds a free mountpoint for a copy. When the two mountpoints already differ, the
     * destination's own is tried first. Otherwise, in order, it swaps the trailing dataset leaf
     * for the destination leaf, then the mountpoint's last path element, then appends "-copy-" and
     * the first four characters of taskGUID, then the whole taskGUID, then up to five random
     * UUIDs, and else throws RESOURCE_EXIST. "/tank/proj" with leaves "proj" and "proj2" gives
     * "/tank/proj2" if free, else "/tank/proj-copy-9f3c" for a taskGUID starting "9f3c".
     */
    private String getNewMountPoint(String taskGUID, String srcDatasetPathLeaf, String dstDatasetPathLeaf, String srcMountPoint, String dstMountPoint) {
        if (srcMountPoint.equals(dstMountPoint)) {
            String srcDatasetLeaf = srcDatasetPathLeaf;
            // The leaf is used as a regular expression anchored at the end of the mountpoint, so
            // only a trailing match is replaced.
            dstMountPoint = srcMountPoint.replaceAll(srcDatasetLeaf + "$", dstDatasetPathLeaf);
        }
        if (projectService.checkIfMountpointExists(dstMountPoint, true) || srcMountPoint.equals(dstMountPoint)) {
            srcDatasetPathLeaf = srcMountPoint.substring(srcMountPoint.lastIndexOf('/') + 1);
            dstMountPoint = srcMountPoint.replaceAll(srcDatasetPathLeaf + "$", dstDatasetPathLeaf);
            if (projectService.checkIfMountpointExists(dstMountPoint, true) || srcMountPoint.equals(dstMountPoint)) {
                dstMountPoint = srcMountPoint + "-copy-" + taskGUID.substring(0, 4);
                if (projectService.checkIfMountpointExists(dstMountPoint, true) || srcMountPoint.equals(dstMountPoint)) {
                    dstMountPoint = srcMountPoint + "-copy-" + taskGUID;
                    int i = 0;
                    // && binds tighter than ||. The loop runs while fewer than five tries were
                    // made and the name is taken, or while it equals the source mountpoint, which
                    // a random suffix rules out.
                    while (i < 5 && projectService.checkIfMountpointExists(dstMountPoint, true) || srcMountPoint.equals(dstMountPoint)) {
                        dstMountPoint = srcMountPoint + "-copy-" + UUID.randomUUID().toString();
                        i++;
                    }
                    if (projectService.checkIfMountpointExists(dstMountPoint, true) || srcMountPoint.equals(dstMountPoint)) {
                        throw new ZebiException("Mountpoint in use: " + srcMountPoint, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
                    }
                }
            }
        }
        return dstMountPoint;
    }

    /**
     * Finds an unused SMB display name. It tries the dataset name, then name-copy- plus the first
     * four characters of taskGUID, then name-copy- plus the whole taskGUID. After that it appends
     * a further -copy- and random UUID to the last try, up to three times. If all are taken, the
     * last candidate is returned anyway.
     */
    private String getNewCifsDisplayName(String taskGUID, String dstDatasetName) {
        String dstDisplayName = dstDatasetName;
        if (isCifsDisplayNameInUse(dstDisplayName)) {
            dstDisplayName = dstDatasetName + "-copy-" + taskGUID.substring(0, 4);
            if (isCifsDisplayNameInUse(dstDisplayName)) {
                dstDisplayName = dstDatasetName + "-copy-" + taskGUID;
                int i = 0;
                while (i < 3 && isCifsDisplayNameInUse(dstDisplayName)) {
                    dstDisplayName = dstDisplayName + "-copy-" + UUID.randomUUID().toString();
                    i++;
                }
            }
        }
        return dstDisplayName;
    }

    private boolean isCifsDisplayNameInUse(String cifsDisplayName) {
        Share share = new Share();
        share.setName("*");
        return subProjectService.isCifsDisplayNameInUse(share, cifsDisplayName);
    }

    /**
     * Replaces only the first name= option, up to a space or comma, so "name=proj,other=1" with
     * "proj-copy-9f3c" gives "name=proj-copy-9f3c,other=1". The value "off", or one without name=,
     * is returned unchanged.
     */
    public String replaceCIFSDisplayName(String oldValue, String displayName) {
        if (!"off".equals(oldValue)) {
            return oldValue.replaceFirst("name=[^\\s,]*", String.format("name=%s", displayName));
        }
        return oldValue;
    }

    /**
     * Clears the copy_in_progress marker on the dataset first. Then only snapshots whose name
     * starts with "copy-temp-" are destroyed, so a user snapshot chosen for the copy is kept; with
     * recursive set, the same is done for each listed child. Failures inside the try are logged,
     * not thrown.
     */
    private void deleteSnapshot(String taskGUID, String dataset, String snapshotName, boolean recursive) {
        setZFSProperty(dataset, "com.selsario.zebi:copy_in_progress", null);
        try {
            if ((snapshotName != null) && (!snapshotName.startsWith("copy-temp-"))) {
                return;
            }

            if ((dataset != null) && (snapshotName != null)) {
                if (libzfs.exists(dataset + "@" + snapshotName)) {
                    logger.debug("CopyTask '{}': Cleaning up created snapshot for copy operations in dataset: {}, snapshot: {} ", taskGUID, dataset, snapshotName);
                    snapshotHelper.destroySnapshot(dataset, snapshotName, false);
                }

                //Process for the children of current 'source'
                ZFSObject zfsObject = libzfs.open(dataset);
                try {
                    List<ZFSObject> list;
                    if (recursive) {
                        list = zfsObject.filesystems(false);
                        for (ZFSObject z : list) {
                            try {
                                deleteSnapshot(taskGUID, z.getName(), snapshotName, true);
                            } finally {
                                z.dispose();
                            }
                        }
                    }
                } finally {
                    zfsObject.dispose();
                }
            }
        } catch (Exception e) {
            logger.error("CopyTask '{}': Error while cleaning up created snapshot for copy operations in dataset: {}, snapshot: {} ", taskGUID, dataset, snapshotName, e);
        }
    }

    private void setZFSProperty(String datasetPath, String propertyName, String propertyValue) {
        ZFSObject zfsObject = null;
        try {
            zfsObject = libzfs.open(datasetPath);
            // A null value inherits the property, which removes a local setting such as the
            // copy_in_progress marker.
            if (propertyValue == null) {
                zfsObject.inheritProperty(propertyName, false);
            } else {
                zfsObject.setProperty(propertyName, propertyValue);
            }
        } finally {
            if (zfsObject != null) {
                zfsObject.dispose();
            }
        }
    }

    /**
     * Triggers a thread to update the percentage which will run for the duration of copy.
     * @param status : Replication status object that has the size/datasent info.
     */
    private void startPercentageThread(ReplicationStatus status, CopyTask copyTask, boolean localOnly ) {

        // Starts a background poller that refreshes percentComplete every five seconds, and does
        // nothing unless the task is already registered in either map. In remote mode it runs
        // while the source process is registered, and stops once the stored status is no longer
        // SENDING. In local mode it runs while the local entry exists, and stops once the stored
        // status is neither LOCAL_REPLICATION nor RESUMING. Any exception ends it.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        int TIME_INTERVAL = 5000;
        Runnable percentThread = () -> {
            SecurityContextHolder.getContext().setAuthentication(authentication);
            try {
                String taskGUID = copyTask.getTaskGUID();
                if (activeCopySourceProcess.containsKey(taskGUID) || getActiveCopyLocalOperationsState(taskGUID) != null) {

                    // Copy to another pool or system
                    if(!localOnly) {

                        // Continue updating the percentage complete for the current copyTask as long as its existed in SourceProcess map
                        ICopyService targetCopyService = null;
                        PoolResource poolResource = poolResourceService.getPoolResource(copyTask.getSourcePool());
                        JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);

                        CopyTask currentCopyTask = copyTask;

                        while (activeCopySourceProcess.containsKey(taskGUID)) {
                            try {
                                if (status.getTotalEstimatedSize() != 0) {
                                    currentCopyTask.setPercentComplete((long) (status.getDataSent() * 100.0 / status.getTotalEstimatedSize()));
                                    // updatePercentage returns the stored task, so the status
                                    // check below sees stop requests written elsewhere.
                                    currentCopyTask = poolDao.updatePercentage(currentCopyTask);

                                    if (!currentCopyTask.getStatus().equals(State.SENDING)) {
                                        logger.error("CopyTask '{}': Exiting Percent thread. Unexpected status in DB, copying status is {}, should be {}. ", currentCopyTask.getTaskGUID(), currentCopyTask.getStatus().name(), State.SENDING.name());
                                        return;
                                    }

                                    sendEvent(currentCopyTask);

                                    //Also update target pool with the receiving event
                                    try {
                                        // The target service is looked up on first use and reused
                                        // afterwards.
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
                        JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
                        Triplet<CopyTask,State,String> activeCopyLocalOperationsState = getActiveCopyLocalOperationsState(taskGUID);
                        while (activeCopyLocalOperationsState != null) {

                            CopyTask currentCopyTask = activeCopyLocalOperationsState.getFirst();
                            try {
                                if (status.getTotalEstimatedSize() != 0) {
                                    // The progress of the copy in flight is capped at 99, divided
                                    // by the number of copies and added to the finished share.
                                    // With completed 1 of 3 and 5 GB moved of 10 GB estimated, the
                                    // increment is 50, 50/3 gives 16, and 33.3 plus 16 is stored
                                    // as 49.
                                    long increment = (long) (status.getDataSent() * 100.0 / status.getTotalEstimatedSize());
                                    if(increment >= 100)
                                    {
                                        //Mark as 99 percent complete as this is intermediate.
                                        increment = 99;
                                    }
                                    increment = increment/currentCopyTask.getTotal();
                                    currentCopyTask.setPercentComplete((long) ((currentCopyTask.getCompleted() * 100.0 /currentCopyTask.getTotal()) + increment));
                                    currentCopyTask = poolDao.updatePercentage(currentCopyTask);

                                    if (!(currentCopyTask.getStatus().equals(State.LOCAL_REPLICATION) || currentCopyTask.getStatus().equals(State.RESUMING))) {
                                        logger.error("CopyTask '{}': Exiting Percent thread. Unexpected status in DB, copying status is {}, should be {}. ", copyTask.getTaskGUID(), currentCopyTask.getStatus().name(), State.LOCAL_REPLICATION.name());
                                        return;
                                    }

                                    // Source and target are on this array, so a stop answered by
                                    // updateCopyStatusInSourceController raises a
                                    // ReplicationException, which ends the poller through the
                                    // catch below.
                                    sendEvent(currentCopyTask);
                                    //Here target == source pool so need to update the in memory copy map
                                    updateCopyStatusInSourceController(currentCopyTask);
                                }
                                // The entry is read again after each sleep, so the loop ends once
                                // the copy removes it.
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
        // Only submitted; the caller goes straight on with the copy.
        copyExecutor.submit(percentThread);
    }


    /**
     * Runs once every task has been sent. Snapshots are cleaned up, the last task's end snapshot
     * becomes the config's last snapshot, the pause and role-conflict flags are cleared, and the
     * task rows are deleted. The target's finishCopy is then called with the role-swapped config.
     * A failure of that call is logged and rethrown, so SOURCE_SENT is not announced.
     */
    protected void completeCopyProcess(ReplicationProcess process) {
        logger.debug("Copy process {} completed, clean up.", process);
        ReplicationConfig config = process.getConfig();
        List<ReplicationTask> tasks = process.getTaskList();
        // generateCopyTasks always adds the project task first, so the list has at least one
        // entry.
        ReplicationTask task = process.getTaskList().get(tasks.size()-1);
        ReplicationStatus status = process.getStatus();
        status.setCurrentStatus(ReplicationStatus.State.COMPLETING);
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

    /**
     * Builds the task list for a source-side copy. The project must exist, and a copy-temp-
     * snapshot name is generated if none was given. The datasets are the project's non-Autohome
     * shares and volumes, or the single chosen dataset. Their type mix is worked out, the tasks
     * are stored in the pool DB, snapshots are taken and the config's last snapshot name is set.
     */
    protected Pair<List<ReplicationTask>, ProjectService.DatasetType> prepareCopyTasks(ReplicationConfig config) {
        Project project = projectService.findProject(config.getPoolName(), config.getProjectName());
        if (project == null) {
            String message = "Specified Project is not found. Project: " + config.getProjectName();
            logger.error(message);
            throw new ZebiException(message, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        String currentSnapshotName;
        if (StringUtil.isEmpty(config.getLastSnapshotName())) {
            currentSnapshotName = snapshotHelper.generateSnapshotName("copy-temp-");
        } else {
            currentSnapshotName = config.getLastSnapshotName();
        }

        List<SubProject> datasets;

        if (StringUtil.isEmpty(config.findFirstCopyDataSetName())) {
            datasets = subProjectService.getShareAndVolumeList(project);
            if (datasets.removeIf(s -> "Autohome".equals(s.getPurpose()))) {
                logger.debug("CopyTask '{}': Skipping Autohome shares.", getCopyTaskGUID(config));
            }
        } else {
            DatasetPath sourceDatasetPath = new DatasetPath();
            sourceDatasetPath.setPoolName(config.getPoolName());
            sourceDatasetPath.setContainerName("Local");
            sourceDatasetPath.setProjectName(config.getProjectName());
            sourceDatasetPath.setDatasetName(config.getIncludedDataSetList().size() > 0 ? config.getIncludedDataSetList().get(0) : null);
            datasets = new ArrayList<>(2);
            SubProject subProject = subProjectService.getSubProject(sourceDatasetPath.getDatasetPath());
            if (subProject instanceof Share && "Autohome".equals(subProject.getPurpose())) {
                throw new ZebiException(String.format("Cannot copy %s share '%s'.", "Autohome", subProject.getName()), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
            datasets.add(subProject);
        }

        // The same classification as in localCopy: ANY when there are no datasets, LUNS_ONLY or
        // SHARES_ONLY for one kind, and LUNS_AND_SHARES as soon as both kinds are seen.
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
        // A DB failure becomes a ReplicationException with code UNKNOWN, before any snapshot is
        // taken.
        try {
            PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
            JdbcReplicationTaskDao dao = poolResource.getDao(JdbcReplicationTaskDao.class);
            dao.insert(tasks);
        } catch (RuntimeException e) {
            String message = "Failed to record replication (dataset:'" + config.getBaseDataSetName() + "' Remote:'" +
                    config.getRemoteHost() + "') tasks to database";
            logger.error(message);
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
        }

        // Create the copy snapshot.
        logger.debug("Creating snapshot {} on {}.", currentSnapshotName, config.getBaseDataSetName());
        // Snapshots are taken after the tasks are stored. Setting the name on the config lets
        // startCopy record it on the task.
        replicationService.takeSnapshots(config, tasks, currentSnapshotName);
        config.setLastSnapshotName(currentSnapshotName);
        logger.debug("{} copy tasks are generated for replication config id={}",
                tasks.size(), config.getId());

        return new Pair<>(tasks, datasetType);
    }

    /**
     * Generates tasks in execution order: first the project itself with no dataset, then each
     * dataset not being destroyed, and for a share each filesystem listed under it. For a
     * single-dataset copy the destination is renamed to the first copy name under the remote base,
     * and children replace the share name with it. So the project is 0, share "s1" is 1, its child
     * "s1/a" is 2, sent as "c1/a" when the first copy is "c1", and a volume is 3. Every task ends
     * at the copy snapshot.
     */
    protected List<ReplicationTask> generateCopyTasks(ReplicationConfig config, List<SubProject> datasets, String copySnapshotname) {
        List<ReplicationTask> tasks = new ArrayList<ReplicationTask>();
        ReplicationTask task = null;

        int execOrder = 0;
        task = replicationService.newReplicationTask(config, null);
        task.setExecOrder(execOrder++);
        task.setEndSnapshot(copySnapshotname);
        tasks.add(task);

        for (SubProject sp : datasets) {
            String dsName = sp.getZfsDataSetName();

            if (snapshotHelper.isInconsistent(dsName)) {
                logger.error("Dataset {} is being destroyed.", dsName);
                continue;
            }

            task = replicationService.newReplicationTask(config, sp.getName());
            String firstCopyDataSetName =  config.findFirstCopyDataSetName();
            if (!StringUtils.isEmpty(firstCopyDataSetName)) {
                task.setDstDataSet(config.getRemoteBaseDataSetName() + "/" + firstCopyDataSetName);
            }
            task.setExecOrder(execOrder++);
            task.setEndSnapshot(copySnapshotname);
            tasks.add(task);

            if (sp instanceof Share) {
                ZFSObject zfsObject = libzfs.open(sp.getZfsDataSetName());
                try {
                    List<ZFSObject> list = zfsObject.filesystems(true);
                    for (ZFSObject z : list) {
                        try {
                            String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                            if (type != null && "filesystem".equals(type)) {
                                DatasetPath datasetPath = new DatasetPath(z.getName());
                                String datasetName = datasetPath.getDatasetName();
                                task = replicationService.newReplicationTask(config, datasetName);
                                String dstName;
                                if (StringUtil.isEmpty(firstCopyDataSetName)) {
                                    dstName = datasetName;
                                } else {
                                    // replaceFirst treats the share name as a regular expression
                                    // and replaces its first match.
                                    dstName = datasetName.replaceFirst(sp.getName(), firstCopyDataSetName);
                                }
                                task.setDstDataSet(config.getRemoteBaseDataSetName() + "/" + dstName);
                                task.setExecOrder(execOrder++);
                                task.setEndSnapshot(copySnapshotname);
                                tasks.add(task);
                            }
                        } finally {
                            z.dispose();
                        }
                    }
                } finally {
                    zfsObject.dispose();
                }
            }
        }

        return tasks;
    }

    /**
     * Non-Blocking API that starts the copy operation locally.
     * The copy itself runs in the background.
     *
     * @param poolName
     *            name of the pool on which to perform the copy operation on.
     * @param config
     *            All required parameters and data set are defined in the ReplicationConfig.
     * @param  resume
     *            resume flag passed on to startCopyDataset.
     * @throws ZebiException if the replication service is not ready.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    @Secured("path#data#create")
    public void startLocalCopyDataset(String poolName, ReplicationConfig config,
            boolean resume) {
        startCopyDataset(poolName, config, resume);
    }

    /**
     * Non-Blocking API that starts the copy operation remotely.
     * The copy itself runs in the background.
     *
     * @param poolName  name of the pool on which to perform the copy operation on
     * @param config    All required parameters and data set are defined in the ReplicationConfig.
     * @param  resume    resume flag passed on to startCopyDataset.
     * @throws ZebiException if the replication service is not ready.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    @Secured("method#replication#operate")
    public void startRemoteCopyDataset(String poolName, ReplicationConfig config,
                                        boolean resume) {
        startCopyDataset(poolName, config, resume);
    }

    /**
     * Validates and records a new copy, then runs it in the background and returns at once. The
     * remote host is resolved to decide between a local and a remote copy. The new row holds
     * START, the source pool, project and dataset, the target pool and project as its own, the
     * name pattern, zero progress and the total.
     */
    @Override
    @Secured({"path#data#create", "method#replication#operate"})
    public void startCopyDataset(String poolName, ReplicationConfig config, boolean resume) {
        // Refused with an exception while the replication service is not ready.
        if (!replicationService.isServiceReady()) {
            throw new ZebiException("Replication service is not ready yet.");
        }

        CopyTask copyTask = new CopyTask();
        copyTask.setTaskGUID(getCopyTaskGUID(config.getPoolName(), config.getConfigGuid()));
        copyTask.setStatus(CopyService.State.START);

        String remoteHost = config.getRemoteHost();
        String arrayManagementAddress = clusterService.getArrayManagementAddress();
        // A host listed as a replication target stays remote. Any other host that is this
        // controller, its peer, a service IP of this array, or a DNS name resolving to one of
        // those service IPs makes the copy local: the partner becomes the management address and
        // the config's remote host is cleared. Anything else is rejected as invalid. An empty host
        // or the management address is local from the start.
        if (!StringUtil.isEmpty(remoteHost) && !arrayManagementAddress.equals(remoteHost)) {
            List<String> targetHostList = replicationConfigService.getTargetHostList();
            if (!targetHostList.contains(remoteHost)) {
                if (remoteHost.equals(clusterService.getLocalHostAddress()) || remoteHost.equals(clusterService.getPeerHostAddress())) {
                    remoteHost = arrayManagementAddress;
                    config.setRemoteHost(null);
                } else {
                    List<String> floatingIpList = networkService.getServiceIPList();
                    if (floatingIpList.contains(remoteHost)) {
                        // A service IP of this array is treated as a local copy
                        remoteHost = arrayManagementAddress;
                        config.setRemoteHost(null);
                    } else {
                        // The host name may resolve to one of this array's service IPs
                        List<String> remoteHostDnsIps = lookupRemoteHostDnsIps(remoteHost);
                        List<String> hostDnsMatchesServiceIp = remoteHostDnsIps
                                .stream()
                                .filter(dnsip -> floatingIpList.stream().anyMatch(fltip -> dnsip.equals(fltip)))
                                .collect(Collectors.toList());;
                        if (hostDnsMatchesServiceIp.isEmpty()) {
                            throw new ZebiException("Invalid remoteHost: " + remoteHost, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                        } else {
                            remoteHost = arrayManagementAddress;
                            config.setRemoteHost(null);
                        }
                    }
                }
            }

        } else {
            remoteHost = arrayManagementAddress;
        }
        copyTask.setPartnerHost(remoteHost);
        // Both only when the copy stays on this array and in the same pool; otherwise this row is
        // the Source side.
        if (arrayManagementAddress.equals(remoteHost) && config.getPoolName().equals(config.getRemotePoolName())) {
            copyTask.setRole(Role.Both.ordinal());
        } else {
            copyTask.setRole(Role.Source.ordinal());
        }
        copyTask.setPartnerHostGUID("");

        copyTask.setSourcePool(config.getPoolName());
        copyTask.setSourceProject(config.getProjectName());

        copyTask.setSourceDataset(config.getIncludedDataSetList().size() > 0 ?
                config.getIncludedDataSetList().get(0) : null);
        copyTask.setSnapshot(config.getLastSnapshotName());
        copyTask.setStartTime(new Date().getTime());

        // The task's own pool and project are the target's, while sourcePool and sourceProject
        // hold the source; the GUID still uses the source pool.
        copyTask.setPoolName(config.getRemotePoolName());
        copyTask.setProjectName(config.getRemoteProjectName());

        copyTask.setSubProjectNamePrefix(config.getCopySubProjectNamePrefix());
        copyTask.setSubProjectNameSuffixStart(config.getCopysubProjectNameSuffixStart());
        copyTask.setSubProjectNameSuffixEnd(config.getCopysubProjectNameSuffixEnd());
        copyTask.setSubProjectNameExpansionString(config.getCopysubProjectNameExpansionString());

        copyTask.setPercentComplete(0L);
        copyTask.setCompleted(0L);
        copyTask.updateAndGetTotal();

        // The row must exist before the runner starts, since startCopy and
        // updateCopyStatusInSourcePoolDB read it by GUID.
        initCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
        CopyOperationRunner runner = new CopyOperationRunner(config, copyTask);
        // run catches and stores every exception itself, so nothing is lost by not keeping a
        // Future.
        copyExecutor.execute(runner);
        return;
    }

    /**
     * Returns every address the name resolves to, or an empty list when the name cannot be
     * resolved, which startCopyDataset then rejects.
     */
    private List<String> lookupRemoteHostDnsIps(String dnsHostName) {
        List<String> hostDnsIps = new ArrayList<String>();
        try {
            InetAddress[] inetAddresses = InetAddress.getAllByName(dnsHostName);
            for (int i = 0; i< inetAddresses.length; i++) {
                hostDnsIps.add(inetAddresses[i].getHostAddress());
            }
        } catch (UnknownHostException e) {
            // Squash this; an unresolved name yields an empty list
            logger.trace("Error looking up hostname ip: " + dnsHostName, e);
        }
        return hostDnsIps;
    }

    /**
     * Aborts the copy task on the source and on the target and waits for the result.
     *
     * @param poolName the pool for the copy task
     * @param taskGuid the unique id of the copy task
     * @return false if aborting the copy on the target failed, otherwise true
     * @throws Exception - <ul>
     *           <li> EZEBI_INVALID_ARGUMENT - the copy task doesn't exist
     *           </ul>
     */
    @Override
    @Secured({"path#data#create", "method#replication#operate"})
    public boolean abortCopy(String poolName, String taskGuid)
            throws Exception {
        // The abort runs on copyExecutor and this thread waits for it. It aborts the source
        // process if one runs here, stops or marks the local side through
        // abortTargetCopyLocalProcess for the given pool, and then asks the target side to abort.
        // A failure on the target returns false. An exception from the task, such as an unknown
        // GUID, is unwrapped and rethrown.
        logger.debug("CopyTask '{}': Abort copy called.", taskGuid);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Callable<Boolean> abortTask = () -> {
            SecurityContextHolder.getContext().setAuthentication(authentication);
            try {
                boolean result = false;
                CopyTask copyTask;
                try {
                    PoolResource poolResource = poolResourceService.getPoolResource(poolName);
                    JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
                    copyTask = poolDao.findByTaskGUID(taskGuid);
                } catch (Exception e) {
                    throw new ZebiException("Cannot find copy task '" + taskGuid + "' in pool: "
                        + poolName + ".", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
                ReplicationProcess replicationProcess = activeCopySourceProcess.get(taskGuid);
                if (replicationProcess != null) {
                    replicationProcess.abort();
                }

                abortTargetCopyLocalProcess(poolName, taskGuid);
                try {
                    String remoteHost = copyTask.getPartnerHost();
                    String arrayManagementAddress = clusterService.getArrayManagementAddress();
                    ICopyService targetCopyService = null;
                    // The target lookup follows updateCopyStatusInSourceController's rules, except
                    // that a copy within one pool needs no second call.
                    if (!StringUtil.isEmpty(remoteHost) && !arrayManagementAddress.equals(remoteHost)) {
                        targetCopyService = getCopyService(copyTask.getPartnerHostGUID(), copyTask.getPartnerHost());
                    } else if (!copyTask.getSourcePool().equals(copyTask.getPoolName())) {
                        if (poolService.getLightPoolList(false).stream()
                            .filter(pool -> pool.getPoolName().equals(copyTask.getSourcePool())).count() == 1) {
                            targetCopyService = this;
                        } else {
                            targetCopyService = getCopyService(null, null);
                        }
                    }
                    if (targetCopyService != null) {
                        // The target side is addressed by the task's own pool, which is the target
                        // pool.
                        targetCopyService.abortTargetCopyLocalProcess(copyTask.getPoolName(), taskGuid);
                    }
                } catch (Exception e) {
                    logger.error("CopyTask '{}': Error in aborting copy process on the target", taskGuid, e);
                    return result;
                }
                result = true;
                return result;
            } finally {
                SecurityContextHolder.getContext().setAuthentication(null);
            }
        };
        Future<Boolean> abortResult = copyExecutor.submit(abortTask);
        boolean result = false;
        try {
            result = abortResult.get();
        } catch (ExecutionException ex){
            logger.error("CopyTask '{}': Error in aborting copy process", taskGuid, ex);
            // Only an Exception cause is rethrown; an Error cause falls through and false is
            // returned.
            Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
        }
        return result;
    }

    /**
     * Stops the local side of a copy. Under the map lock, a running local copy is set to ABORTING,
     * which its loop turns into ABORTED and cleanup. If nothing runs here, a stored task not yet
     * ABORTED, COMPLETED or ERROR is marked ABORTED, and one in RECEIVE_STARTED also has its
     * partial replica cleaned up in the background. The row is not updated when its error code is
     * exactly the POOL_OFFLINING string, so that reason stays. Any failure is reported as a
     * missing task.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"path#data#create", "method#replication#operate"})
    public void abortTargetCopyLocalProcess(String poolName, String taskGuid) {
        try {
            synchronized(activeCopyLocalOperationsState) {
                boolean running = setStopOnRunningCopyLocalOperation(taskGuid, State.ABORTING, null);
                if (!running) {
                    PoolResource poolResource = poolResourceService.getPoolResource(poolName);
                    JdbcCopyTaskDao poolDao = poolResource.getDao(
                        JdbcCopyTaskDao.class);
                    CopyTask copyTask = poolDao.findByTaskGUID(taskGuid);
                    if (!Arrays.asList(State.ABORTED, State.COMPLETED, State.ERROR).contains(copyTask.getStatus())){
                        if (State.RECEIVE_STARTED.equals(copyTask.getStatus())) {
                            logger.debug("CopyTask '{}': Abort called while receiving datasets.",
                                copyTask.getTaskGUID());
                            cleanupPartialCopy(poolName, copyTask);
                        }
                        copyTask.setStatus(State.ABORTED);
                        sendEvent(copyTask);
                        if (!getErrorCodeString(ReplicationException.ReplicationErrorCode.POOL_OFFLINING).equals(
                                copyTask.getErrorCode())) {
                            poolDao.update(copyTask);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new ZebiException("Cannot find copy task '" + taskGuid + "' in pool: "
                    + poolName + ".", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Reports whether copying would collide at the target. With checkPoolExist, the target pool
     * must be listed, or RESOURCE_NOT_FOUND is thrown. If the target project exists, it must
     * accept the dataset kinds being copied, and the answer is whether any generated copy name,
     * for a single-dataset copy, or any given dataset name, for a whole project, already exists in
     * it. If it does not exist and checkReplicaContainer is set, the answer is whether a project
     * of that name exists in the Replica container.
     */
    @Override
    @Secured({"object#data#create", "method#replication#operate#read"})
    public boolean copyDestinationExist(ReplicationConfig config, boolean checkPoolExist, boolean checkReplicaContainer, List<String> datasets, ProjectService.DatasetType datasetType) {
        DatasetPath datasetPath = new DatasetPath();
        datasetPath.setPoolName(config.getPoolName());
        datasetPath.setContainerName("Local");
        datasetPath.setProjectName(config.getProjectName());

        // A bare CopyTask is used only to expand the copy name pattern into concrete names.
        CopyTask copyTask = new CopyTask();
        copyTask.setSubProjectNamePrefix(config.getCopySubProjectNamePrefix());
        copyTask.setSubProjectNameSuffixStart(config.getCopysubProjectNameSuffixStart());
        copyTask.setSubProjectNameSuffixEnd(config.getCopysubProjectNameSuffixEnd());
        copyTask.setSubProjectNameExpansionString(config.getCopysubProjectNameExpansionString());

        if (checkPoolExist) {
            List<Pool> pools = poolService.getLightPoolListHA(false);
            boolean poolFound = false;
            for (Pool pool : pools) {
                if (pool.getPoolName().equals(config.getPoolName())) {
                    poolFound = true;
                    break;
                }
            }
            if (!poolFound) {
                throw new ZebiException("Invalid target pool: " + config.getPoolName(), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
        }

        Project project = projectService.getProject(datasetPath.getDatasetPath());
        if (project != null) {
            if (datasetType == ProjectService.DatasetType.LUNS_AND_SHARES ||
                    datasetType == ProjectService.DatasetType.LUNS_ONLY) {
                if (!projectService.isProjectCompatible(project, ProjectService.DatasetType.LUNS_ONLY)) {
                    throw new ZebiException("Project: '" + config.getProjectName()
                        + "' does not allow copying volumes.", ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED);
                }
            }
            if (datasetType == ProjectService.DatasetType.LUNS_AND_SHARES ||
                    datasetType == ProjectService.DatasetType.SHARES_ONLY) {
                if (!projectService.isProjectCompatible(project, ProjectService.DatasetType.SHARES_ONLY)) {
                    throw new ZebiException("Project: '" + config.getProjectName()
                        + "' does not allow copying shares.", ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED);
                }
            }
            if (config.findFirstCopyDataSetName() != null) {
                long total = copyTask.updateAndGetTotal();
                for (int i = 0; i < total; i++) {
                    datasetPath.setDatasetName(copyTask.getSubProjectNameAtIndex(i));
                    if (projectService.checkIfDatasetExists(datasetPath.getDatasetPath())) {
                        return true;
                    }
                }
            } else {
                for (String dataset : datasets) {
                    datasetPath.setDatasetName(dataset);
                    if (projectService.checkIfDatasetExists(datasetPath.getDatasetPath())) {
                        return true;
                    }
                }
            }
        } else if (checkReplicaContainer) {
            datasetPath.setContainerName("Replica");
            return projectService.checkIfDatasetExists(datasetPath.getDatasetPath());
        }
        return false;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"path#data#read", "method#replication#read"})
    public List<String> getCopyOperationsInPool(String poolName, boolean runningOnly) {
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
        return poolDao.getAllCopyOperations(runningOnly, true);
    }

    /**
     * Called when a pool comes online. Restarts this pool's interrupted target-side copy tasks,
     * then handles its source-side ones with cleanupRemoteCopyInPool; tasks already running here
     * are skipped. A task left in RESUMING failed its previous resume and is stored as ERROR, and
     * an ABORTING task has its partial copy cleaned up. The rest are set to RESUMING, their
     * half-written copy is destroyed, and replicateCopies runs in this calling thread, one task
     * after another.
     */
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
            // removes the entry unless the second check finds the copy already running.
            if (getActiveCopyLocalOperationsState(copyTaskGuid) != null) { // copy is already in progress
                continue;
            }
            CopyTask copyTask = null;
            boolean alreadyRunning = false;
            // recover from failure
            try {
                logger
                        .debug("CopyTask '{}': Attempting to restart previously interrupted copy", copyTaskGuid);

                copyTask = copyTaskDao.findByTaskGUID(copyTaskGuid);

                if (copyTask.getStatus().equals(State.RESUMING)) {
                    logger.error(
                            "CopyTask '{}': Previous resume of the copy operation failed. Marking it failure.",
                            copyTaskGuid);
                    setErrorCopyStatusInDB(copyTask, State.ERROR,
                            "COPY_FAILED:Error while resuming.");
                    continue;
                }

                if (State.ABORTING.equals(copyTask.getStatus())) {
                    cleanupPartialCopy(poolName, copyTask);
                    continue;
                } else if (State.RECEIVE_STARTED.equals(copyTask.getStatus())
                        || State.SOURCE_SENT.equals(copyTask.getStatus())) {
                    // tasks in receive or source-sent state are not restarted here
                    continue;
                }

                List<ReplicationConfig> replicationConfigs = replicationConfigDao.findByConfigGuid(
                        copyTaskGuid.substring(copyTaskGuid.indexOf(':') + 1));
                // A missing config is only logged and the restart goes on, since the steps below
                // use only the task.
                if (replicationConfigs.size() < 1) {
                    logger.error(
                            "CopyTask '{}': restartLocalCopyInPool Unable to find corresponding config for copy task",
                            copyTaskGuid);
                }

                // Choose source after first copy or not
                boolean changeSourceAfterFirstCopy = false;
                String source;

                // Picking the source: across pools with a copy already finished, the remaining
                // copies read from the first copy in the target pool. With none finished and the
                // source pool reachable, they read from the original source and switch after the
                // first copy. Otherwise the restart fails with RESOURCE_NOT_FOUND. Within one pool
                // the original source is always used.
                String sourcePool = copyTask.getSourcePool();
                if (!sourcePool.equals(copyTask.getPoolName())) { // copy into a different pool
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
                        changeSourceAfterFirstCopy = true;
                    } else {
                        throw new ZebiException(
                                "Copy Source dataset is inaccessible to resume copy for copy task with GUID: "
                                        + copyTaskGuid,
                                ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
                    }
                }

                else { // copy within the source pool
                    DatasetPath sourceDatasetPath = new DatasetPath();
                    sourceDatasetPath.setPoolName(copyTask.getSourcePool());
                    sourceDatasetPath.setContainerName("Local");
                    sourceDatasetPath.setProjectName(copyTask.getSourceProject());
                    sourceDatasetPath.setDatasetName(copyTask.getSourceDataset());
                    
                    source = sourceDatasetPath.getDatasetPath();
                }

                // RESUMING is written before the end time is cleared, so the stored row keeps its
                // old end time until this object is written again.
                copyTask.setStatus(State.RESUMING);
                copyTaskDao.update(copyTask);
                copyTask.setEndTime(0);

                sendEvent(copyTask);
                // Mirrors RESUMING to the source row; a stop answered there raises a
                // ReplicationException, which the catch below handles.
                updateCopyStatusInSourceController(copyTask);
                // Destroys the copy at index completed, which the interruption may have left
                // half-written, so it is made again from the start.
                cleanIncomplete(copyTask);

                logger.debug("CopyTask '{}': restartLocalCopyInPool Calling replicatecopies, source dataset: {}", copyTaskGuid, source);

                // Checked again because another thread may have started this copy while the steps
                // above ran. alreadyRunning keeps the finally from removing that copy's entry.
                if (getActiveCopyLocalOperationsState(copyTaskGuid) != null) { // copy is already in progress
                    alreadyRunning = true;
                    continue;
                }

                replicateCopies(copyTask, source, changeSourceAfterFirstCopy, true);

                logger.trace("CopyTask '{}': restartLocalCopyInPool completed local replication for copy task", copyTaskGuid);
            } catch (Exception e) {
                if (copyTask == null) {
                    copyTask = copyTaskDao.findByTaskGUID(copyTaskGuid);
                }

                // Failures follow localCopy's rules: a PAUSED task is left alone, an unavailable
                // pool pauses the task with POOL_OFFLINING, and anything else is ERROR. If the
                // task could not be loaded above, it is loaded here.
                if (!State.PAUSED.equals(copyTask.getStatus())) {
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
                // leaves a stale active entry; a copy found running by the second check keeps its entry.
                if (!alreadyRunning) {
                    clearActiveCopyLocalOperationsState(copyTaskGuid);
                }
            }
        }

        // process remote operations
        cleanupRemoteCopyInPool(poolName);
    }

    /**
     * Handles this pool's source-side tasks after the pool comes online, skipping those whose
     * process still runs here. When the target pool is on this array, a same-pool or idle task is
     * left, a failed resume is marked ERROR, and otherwise partial results are cleaned up and the
     * copy is rerun from the original source in this thread. When the target is elsewhere, a task
     * whose config is still stored is marked failed, after its config is deleted and the target is
     * asked to clean up.
     */
    public void cleanupRemoteCopyInPool(String poolName) {
        // handle system pool
        if ("ZebiSystem".equals(poolName)) {
            return;
        }
        logger.debug("Cleaning up remote copy tasks in pool {}.", poolName);
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        final JdbcCopyTaskDao copyTaskDao = poolResource.getDao(JdbcCopyTaskDao.class);
        List<String> allSourceCopyOperations = copyTaskDao.getAllCopyOperationsByDataset(poolName, "", "", true, true);
        
        for(String copyTaskGuid: allSourceCopyOperations) {
            CopyTask copyTask = copyTaskDao.findByTaskGUID(copyTaskGuid);
            boolean localPool = false;

            if (activeCopySourceProcess.containsKey(copyTaskGuid)) {
                continue;
            }

            // localPool means the partner is this array and the task's target pool is listed here.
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

                // The failed resume is recorded in this pool's DB and sent as an event, and the loop moves on.
                if (copyTask.getStatus().equals(State.RESUMING)) {
                    logger.error(
                            "CopyTask '{}': Previous resume of the copy operation failed. Marking it failure.",
                            copyTaskGuid);
                    copyTask.setStatus(State.ERROR);
                    copyTask.setErrorCode("COPY_FAILED:Error while resuming.");
                    copyTask.setEndTime((new Date()).getTime());
                    copyTaskDao.update(copyTask);
                    sendEvent(copyTask);
                    continue;
                }

                DatasetPath sourceDatasetPath = new DatasetPath();
                sourceDatasetPath.setPoolName(copyTask.getSourcePool());
                sourceDatasetPath.setContainerName("Local");
                sourceDatasetPath.setProjectName(copyTask.getSourceProject());
                sourceDatasetPath.setDatasetName(copyTask.getSourceDataset());
                String source = sourceDatasetPath.getDatasetPath();
                
                // The half-written copy is destroyed here; cleanupPartialCopy then runs in the
                // background, and an error from starting it is only logged.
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
                // For a single-dataset copy, the target project is created if missing before the
                // copies run.
                createProjectIfRequired(copyTask);
                replicateCopies(copyTask, source, true, true);

                logger.trace("CopyTask '{}': restartLocalCopyInPool completed local replication for copy task", copyTaskGuid);
            } else {
                ReplicationConfig localConfig = null;
                JdbcReplicationConfigDao dao = poolResource.getDao(JdbcReplicationConfigDao.class);
                // The config is read only when no process runs for the task, checked under the map
                // lock so a copy still starting in startCopy is not taken for an orphan.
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
                    // Written through updateCopyStatusInSourcePoolDB, which keeps an earlier
                    // stored ERROR or ABORTED and leaves a stored COMPLETED untouched.
                    updateCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
                }
            }
        }
    }
    
    /**
     * Destroys the destination at index completed, the copy being made when the task stopped;
     * completed 2 of 4 names the third copy. Nothing happens when all copies are done or the name
     * is empty. Failures are logged only.
     */
    private void cleanIncomplete(CopyTask copyTask) {
        if (copyTask.getCompleted() < copyTask.getTotal()) {
            String subProjectName = copyTask.getSubProjectNameAtIndex(copyTask.getCompleted());
            if (!StringUtils.isEmpty(subProjectName)) {
                DatasetPath datasetPath = new DatasetPath();
                datasetPath.setPoolName(copyTask.getPoolName());
                datasetPath.setContainerName("Local");
                datasetPath.setProjectName(copyTask.getProjectName());
                datasetPath.setDatasetName(subProjectName);
                
                String destination = datasetPath.getDatasetPath();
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
                            dst.dispose();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the ICopyService that replicationConfigService gives for the array GUID and host;
     * callers pass stored, empty or null values.
     */
    private ICopyService getCopyService(String arrayGuid, String remoteHost) {
        return replicationConfigService.getTargetService(arrayGuid, remoteHost, ICopyService.class);
    }

    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#operate")
    public void setSourceRoleTakeOver(final ReplicationConfig targetConfig) {
        replicationTargetService.setSourceRoleTakeOver(targetConfig);
    }

    /**
     * Called when a pool goes away. Source processes whose config pool matches are abandoned.
     * Local copies whose target pool matches are set to PAUSING, and their task gets the
     * POOL_OFFLINING code, which replicateCopies keeps when it stores PAUSED. A failure on one
     * entry is ignored and the loop goes on.
     */
    @Override
    public void abandonCopyByPool(String poolName) {
        logger.debug("Abandon running copy tasks for the pool {}.", poolName);

        synchronized (activeCopySourceProcess) {
            Set<Map.Entry<String, ReplicationProcess>> entries = activeCopySourceProcess.entrySet();
            for (Map.Entry<String, ReplicationProcess> processEntry : entries) {
                ReplicationProcess process = processEntry.getValue();
                if (process.getConfig() != null && poolName.equals(process.getConfig().getPoolName())) {
                    process.abandon();
                }
            }
        }

        synchronized (activeCopyLocalOperationsState) {
            Set<Map.Entry<String, Triplet<CopyTask, CopyService.State, String>>> localCopies = activeCopyLocalOperationsState
                    .entrySet();
            for (Map.Entry<String, Triplet<CopyTask, CopyService.State, String>> copyEntry : localCopies) {
                try {

                    // Matches on the task's own pool, which is the copy's target pool.
                    if (poolName.equals(copyEntry.getValue().getFirst().getPoolName())) {

                        // The new map value keeps the same CopyTask object, so the error code set
                        // next is the one replicateCopies reads.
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
    
    /**
     * Builds and sends one copy event through eventCreatorIF, with the task GUID as the event's id
     * and the partner host as its target entity. Failures are logged and never reach the caller.
     */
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

    /**
     * Queues an event matching the task's status. A Target row whose partner is this array is
     * skipped, since the Both or Source row on this array reports that copy. The task is cloned
     * first, so later changes by the caller do not alter the queued event; if cloning fails, the
     * original object is used. ABORTING, PAUSING and UNKNOWN send nothing.
     */
    private void sendEvent(CopyTask cpTask) {
        String arrayManagementAddress = clusterService.getArrayManagementAddress();
        if (cpTask.getRole().equals(Role.Target) &&
                StringUtil.equals(arrayManagementAddress, cpTask.getPartnerHost()))
            return;
        
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        try {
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
                    // The event title carries only the part of the error code before the first
                    // colon, so "NETWORK_ERROR:details" shows "NETWORK_ERROR".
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
                    // A Source row in LOCAL_REPLICATION means the target controller is making its
                    // copies; other roles report progress in the named pool.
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
                default:
                    break;
                }
            } finally {
                SecurityContextHolder.getContext().setAuthentication(null);
            }
        };
        // Events are sent on copyExecutor with the caller's Authentication, so callers do not wait
        // for the notification system.
        copyExecutor.submit(sendEvent);
    }

	/**
     * Updates the receiving copy task in the DB with the given progress and sends an event,
     * if the stored task is connected or already receiving.
     */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, authType = AutoForward.AuthenticationType.MACHINE)
	@Secured("method#replication#operate")
	public void sendReceivingEvent(String poolName, CopyTask cpTask)
	{
        // The percentage is taken from the caller's task, while the status and everything else
        // come from the row in the task's own pool. A row already stopped or finished is left
        // unchanged, so late progress from the source does not overwrite it.
        long percentCompleted = cpTask.getPercentComplete();
        PoolResource poolResource = poolResourceService.getPoolResource(cpTask.getPoolName());
        JdbcCopyTaskDao poolCopyTaskDao = poolResource.getDao(JdbcCopyTaskDao.class);

        cpTask = poolCopyTaskDao.findByTaskGUID(cpTask.getTaskGUID()); // need to get the info from the DB
        if ((cpTask.getStatus().equals(State.CONNECTED)) || (cpTask.getStatus().equals(State.RECEIVE_STARTED))) {
	        cpTask.setStatus(State.RECEIVE_STARTED);
	        cpTask.setPercentComplete(percentCompleted);
	        poolCopyTaskDao.update(cpTask);
	        sendEvent(cpTask);
        }

	}

    // Builds the HTML description of a copy task: source, target, partner host, progress and times
    private String getCopyDescription(CopyTask copyTask)
    {

        String arrayManagementAddress = clusterService.getArrayManagementAddress();

        StringBuilder message = new StringBuilder();

        // message part 1, source: pool/project(/dataset)
        message.append("<b>");
        message.append(copyTask.getSourcePool());
        message.append("/");
        message.append(copyTask.getSourceProject());

        if (!StringUtils.isEmpty(copyTask.getSourceDataset()))
        {
            message.append("/");
            message.append(copyTask.getSourceDataset());
        }
        message.append("</b>");
        message.append(".");
        String source = message.toString();

        message = new StringBuilder();
        message.append("<b>");
        message.append(copyTask.getPoolName());
        message.append("/");
        message.append(copyTask.getProjectName());
        message.append("</b>");
        // Each copy name gets a label. Names below completed are "completed", the one at completed
        // is "copying" while the copy is active, and the rest show aborted, paused, failed or
        // pending from the task status. Three names with completed 1 and SENDING read completed,
        // copying, pending.
        List<String> subProjectNames = copyTask.getSubProjectNames();
        if  (!CollectionUtils.isEmpty(subProjectNames)) {
			int i = 0;
			int completed = (int)copyTask.getCompleted();
			for (String subProjectName : subProjectNames){
				message.append("<br>");
				message.append("<b>");
				message.append(subProjectName);
				message.append("</b>");
                if (i>=completed){
					if (i==completed &&
						(copyTask.getStatus().equals(State.LOCAL_REPLICATION)
						|| copyTask.getStatus().equals(State.SENDING)
						|| copyTask.getStatus().equals(State.CONNECTED)
						|| copyTask.getStatus().equals(State.RECEIVE_STARTED))){
						message.append(" (copying)");
					}else if (copyTask.getStatus().equals(State.ABORTED)){
						message.append(" (aborted)");
					}else if (copyTask.getStatus().equals(State.PAUSED)){
						message.append(" (paused)");
					}else if (copyTask.getStatus().equals(State.ERROR)){
						message.append(" (failed)");
					}else{
						message.append(" (pending)");
					}
				}else{
					message.append(" (completed)");
				}
				i++;
			}
		}else{
			message.append(".");
		}
        // target part
        String target = message.toString();

        // message part 2: hostname
        message = new StringBuilder();

        String partnerHost;
        try {
            PoolResource poolResource;
            // The partner host is read from the stored row: in the source pool for Source and
            // Both, and in the task's own pool otherwise. On any failure the in-memory value is
            // used.
            if (copyTask.getRole().equals(Role.Source) || copyTask.getRole().equals(Role.Both)) {
                poolResource = poolResourceService.getPoolResource(copyTask.getSourcePool());
            } else {
                poolResource = poolResourceService.getPoolResource(copyTask.getPoolName());
            }
            final JdbcCopyTaskDao poolCopyTaskDao = poolResource.getDao(JdbcCopyTaskDao.class);
            partnerHost =  poolCopyTaskDao.getPartnerHost(copyTask.getTaskGUID());
        } catch (Exception e) {
            partnerHost = copyTask.getPartnerHost();
        }
        // The host is shown only when it is another array.
        if (!StringUtil.isEmpty(partnerHost) && !arrayManagementAddress .equals(partnerHost)) {
            message.append("<b>");
            message.append(" [");
            message.append(partnerHost);
            message.append("] ");
            message.append("</b>");
        }
        String hostname = message.toString();

        message = new StringBuilder();

        // For ERROR or PAUSED, the text after the first colon of the error code is shown as the
        // reason.
        if ((copyTask.getStatus().equals(State.ERROR) || copyTask.getStatus().equals(State.PAUSED)) && copyTask.getErrorCode().contains(":")) {
            message.append("Reason: ");
            message.append(org.apache.commons.lang.StringUtils.substringAfter(copyTask.getErrorCode(), ":"));
            message.append("<br>");
        }
        message.append("GUID: ");
        message.append("<b>");
        message.append(copyTask.getTaskGUID());
        message.append("</b>");
        message.append("<br>");
        if (copyTask.getRole().equals(Role.Source) || copyTask.getRole().equals(Role.Both)) {
            message.append("Copying from ");
            message.append(source);
            message.append("<br>");
            message.append("Target: ");
            message.append(hostname);
            message.append(target);
        } else if (copyTask.getRole().equals(Role.Target)) {
            message.append("Copying to: ");
            message.append(target);
            message.append("<br>");
            message.append("Source: ");
            message.append(hostname);
            message.append(source);
        }


        message.append("<br>");
        message.append("Percentage complete: ");
        message.append("<b>");
        message.append(String.valueOf(copyTask.getPercentComplete()));
        message.append("</b>");
        message.append("<br>");
        message.append("Start Time: ");
        message.append("<b>");
        // Times are epoch milliseconds formatted as ISO 8601 with an offset; an end time of 0, as
        // set on resume, is left out.
        message.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(copyTask.getStartTime()));
        message.append("</b>");
        if (copyTask.getEndTime() != 0) {
            message.append("<br>");
            message.append("End Time: ");
            message.append("<b>");
            message.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(copyTask.getEndTime()));
            message.append("</b>");
        }
        return message.toString();
    }

	/**
     * Bean initialization creates the executor used for copy work
     */
	@Override
	public void afterPropertiesSet() throws Exception
	{
        // A cached pool creates threads on demand, so long-running copies, pollers and short event
        // tasks do not queue behind each other.
        copyExecutor = Executors.newCachedThreadPool(new SelsarioThreadFactory("CopyThreadPool"));
	}

	// used to stop copy service and cancel pending copy request task
	@PreDestroy
	public void stopService()
	{
		// shutdownNow interrupts running copy work and drops queued tasks; the null check covers a
		// bean whose initialization never ran.
		if (copyExecutor != null)
			copyExecutor.shutdownNow();

		logger.info("Stopping copy service..");
	}

    /**
     * Checks if target location for replication operation exists
     * Input: replication configuration, Dataset Type(Local, Replica)
     * Returns: true if target is valid, false otherwise
     **/
    @Secured({"object#data#read", "method#replication#read"})
    public boolean checkTargetExist(ReplicationConfig replicationConfig, ProjectService.DatasetType datasetType) {

        String remoteHost = replicationConfig.getRemoteHost();
        String arrayManagementAddress = clusterService.getArrayManagementAddress();
        // For another array, the remote service checks, including the replica container. Locally,
        // the replica container is checked only when the target pool is not on this array.
        if (!StringUtil.isEmpty(remoteHost) &&  !arrayManagementAddress.equals(remoteHost)) {
            ICopyService targetCopyService = getCopyService(replicationConfig.getConfigGuid(), remoteHost);
            return targetCopyService.copyDestinationExist(
                    replicationConfig, false, true, new ArrayList<>(), datasetType);
        }

        // check if the local array has target pool
        boolean targetPoolExists = false;
        List<Pool> poolList = poolService.getLightPoolList(false);
        for (Pool pool : poolList) {
            if (pool.getPoolName().equals(replicationConfig.getPoolName())) {
                targetPoolExists = true;
                break;
            }
        }
        return copyDestinationExist(replicationConfig, false, !targetPoolExists, new ArrayList<>(), datasetType);
    }

    @Override
	@AutoForward
	@Secured({"object#data#read", "method#replication#read"})
	public void populateCopyInfo(SubProject subProject)
	{
        // Marks the subproject as receiving when a local copy on this host is writing a
        // destination with exactly its ZFS name; the first match wins. It then lists the stored
        // source-side copies naming this subproject that isSourceCopying reports as running.
        String zfsDataSetName = subProject.getZfsDataSetName();
        synchronized (activeCopyLocalOperationsState) {
            Set<Map.Entry<String, Triplet<CopyTask, State, String>>> localCopies = activeCopyLocalOperationsState.entrySet();
            for (Map.Entry<String, Triplet<CopyTask, State, String>> entry : localCopies) {
                try {
                    if (!StringUtil.equals(zfsDataSetName, entry.getValue().getThird())) {
                        continue;
                    }

                    subProject.setCopyReceivingTaskGuid(entry.getKey());
                    break;
                } catch (Exception e) {
                    logger.debug("Unexpected error in populateCopyInfo while checking if dataset {} is used as source: {}",
                            zfsDataSetName, e.getMessage());
                }
            }
        }

        // check to see if there is a source copy operation
        PoolResource poolResource = poolResourceService.getPoolResource(subProject.getPoolName());
        JdbcCopyTaskDao poolCopyTaskDao = poolResource.getDao(JdbcCopyTaskDao.class);
        List<String> copyTaskGuids = poolCopyTaskDao.getAllCopyOperationsByDataset(subProject.getPoolName(), subProject.getProjectName(), subProject.getName(), true, true);
        copyTaskGuids.removeIf(guid -> !isSourceCopying(guid));
        subProject.setCopySourceTaskGuids(copyTaskGuids);

	}

	/**
	 * True when the source process runs here. Otherwise a local entry counts when the source and
	 * target pools are the same or, across pools, only until the first copy is done, since later
	 * copies read from that first copy instead of the source.
	 */
	public boolean isSourceCopying(String copyTaskGuid)
	{
		boolean isCopying = activeCopySourceProcess.containsKey(copyTaskGuid);
		if (!isCopying) { // fall back to the active local operations state
			Triplet<CopyTask, State, String> stateObj = getActiveCopyLocalOperationsState(copyTaskGuid);
			if (stateObj != null) {
				CopyTask cpTask = stateObj.getFirst();
				if (cpTask.getSourcePool().equals(cpTask.getPoolName())) {
					isCopying = true;
				} else if (cpTask.getCompleted() == 0) {
					//For off-array cases only while no dataset has completed yet
					isCopying = true;
				}
			}
		}
		return isCopying;
	}

	/**
	 * Only for single-dataset copies, whose target project may not exist yet. A missing project is
	 * created from the source project's initial properties, with a new unique mountpoint, a fresh
	 * guid and a new SMB display name, and without readonly and quota.
	 */
	private void createProjectIfRequired(CopyTask copyTask)
	{
        if (copyTask.getFirstCopyDataSetName() != null){
            DatasetPath datasetPath = new DatasetPath();
            datasetPath.setPoolName(copyTask.getPoolName());
            datasetPath.setContainerName("Local");
            datasetPath.setProjectName(copyTask.getProjectName());

            if (!projectService.checkIfDatasetExists(datasetPath.getDatasetPath(), true)) {
                logger.debug("CopyTask '{}': Creating project: '{}'.", copyTask.getTaskGUID(), datasetPath.getDatasetPath());

                DatasetPath sourceDatasetPath = new DatasetPath();
                sourceDatasetPath.setPoolName(copyTask.getSourcePool());
                sourceDatasetPath.setContainerName("Local");
                sourceDatasetPath.setProjectName(copyTask.getSourceProject());

                Map<String, ZFSProperty> zfsProperties = snapshotHelper.getInitialProjectProperties(sourceDatasetPath.getDatasetPath());
                ZFSProperty zfsProperty = zfsProperties.get("mountpoint");
                String mountpoint = zfsProperty.getValue();
                mountpoint = getNewMountPoint(copyTask.getTaskGUID().substring(copyTask.getTaskGUID().indexOf(":") + 1), copyTask.getSourceProject(),
                        copyTask.getProjectName(), mountpoint, mountpoint);
                zfsProperty.setValue(mountpoint);
                zfsProperties.put("mountpoint", zfsProperty);

                zfsProperty = zfsProperties.get("com.selsario.zebi:guid");
                zfsProperty.setValue(UUID.randomUUID().toString());
                zfsProperties.put("com.selsario.zebi:guid", zfsProperty);
                zfsProperties.remove("readonly");
                zfsProperties.remove("quota");

                zfsProperty = zfsProperties.get("sharesmb");
                zfsProperty.setValue(replaceCIFSDisplayName(zfsProperty.getValue(),getNewCifsDisplayName(
                        copyTask.getTaskGUID().substring(copyTask.getTaskGUID().indexOf(':') + 1), copyTask.getProjectName())));
                zfsProperties.put("sharesmb", zfsProperty);

                Map<String, String> properties = new HashMap<String, String>();
                for (Map.Entry<String, ZFSProperty> entry : zfsProperties.entrySet()) {
                    zfsProperty = entry.getValue();
                    properties.put(entry.getKey(), zfsProperty.getValue());
                }

                snapshotHelper.createDataset(datasetPath.getDatasetPath(), ZFSType.FILESYSTEM, properties);
            }
        }
	}

	/**
     * Cleans up the project if a partial copy exists, after a pool-online event on the target.
     * A copy task that is not already ABORTED is marked as failed.
     */
    @Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, authType = AutoForward.AuthenticationType.MACHINE)
	@Secured("method#replication#operate")
	public void cleanupPartialCopy(String poolName, CopyTask copyTask)
	{
        // Runs in the background with the system role. If no local copy with this GUID runs on
        // this host, the replica project with the task's pool and project name is deleted, but
        // only when its copy_in_progress marker equals this task's GUID, so another copy's replica
        // is left alone. Unless the task is already ABORTED, it is then stored as ERROR, even if
        // nothing was deleted.
        Runnable cleanupReplicaProject = () -> {
            try {
                //Reset security context for this thread
                SecurityContextHolder.getContext().setAuthentication(null);
                // The security context is cleared before the system role is granted, so the worker
                // thread carries nothing over from earlier tasks.
                authService.grantSystemRole();

                if (getActiveCopyLocalOperationsState(copyTask.getTaskGUID()) == null) {
                    Project replicaProject = projectService.findProject(copyTask.getPoolName(), copyTask.getProjectName(), false);
                    if (replicaProject != null) {
                        ZFSObject project = null;
                        try {
                            project = libzfs.open(replicaProject.getZfsDataSetName());
                            if (copyTask.getTaskGUID().equals(project.getUserProperty("com.selsario.zebi:copy_in_progress"))) {
                                projectService.deleteProject(replicaProject); //TODO: mark for deletion and let the mechanism we use for clone deletion handle this
                                logger.debug("CopyTask '{}': partial replica {} marked for deletion.", copyTask.getTaskGUID(),
                                        replicaProject.getZfsDataSetName());
                            }
                        } finally {
                            if (project != null) {
                                project.dispose();
                            }
                        }
                    }
                }

                if (!State.ABORTED.equals(copyTask.getStatus())) {
                    setErrorCopyStatusInDB(copyTask, State.ERROR, "COPY_FAILED:Unable to recover after pool online event.");
                }
            } catch (Exception ex) {
                logger.debug("CopyTask '{}': Exception while cleaning up partial copy", copyTask.getTaskGUID(), ex);
            } finally {
                authService.removeSystemRole();
            }
        };

        // Only queued; the caller returns before the cleanup finishes.
        copyExecutor.submit(cleanupReplicaProject);
    }

	/**
     * Marks the receiving copy task on the local pool as aborting because the pool is going offline.
     *
     * @param poolName The local pool name
     * @param copyTaskGUID The GUID of the copy task
     */
	public void abortReceivingProcess(String poolName, String copyTaskGUID)
	{

		// Marks the receiving task ABORTING with POOL_OFFLINING through setErrorCopyStatusInDB,
		// which also mirrors it to the source. An empty GUID is ignored, and failures are logged
		// only.
		try {
			if (!StringUtil.isEmpty(copyTaskGUID)) {
                PoolResource poolResource = poolResourceService.getPoolResource(poolName);
                JdbcCopyTaskDao poolCopyTaskDao = poolResource.getDao(JdbcCopyTaskDao.class);

                CopyTask cpTaskCache = poolCopyTaskDao.findByTaskGUID(copyTaskGUID);
                String errorString = getErrorCodeString(ReplicationException.ReplicationErrorCode.POOL_OFFLINING);
                setErrorCopyStatusInDB(cpTaskCache, State.ABORTING, errorString);
			}
		} catch (Exception e) {
			logger.debug("Unexpected error while trying to abort copy process {}.", copyTaskGUID, e);
		}
	}

    /**
     * Method to find whether the dataset has copy operations running or not
     *
     * @param zfsDatasetGuid the ZFS dataset name
     * @return true if a copy operation is running on the dataset
     */
	public boolean isCopyRunningOnDataset(String zfsDatasetGuid)
	{
        // Takes a ZFS dataset name and reports whether any copy touching it runs on this host;
        // only Local datasets count. Source tasks are chosen by project, or by project and the
        // first element of the leaf, and kept if isSourceCopying says so. The project's target
        // tasks are kept if active. For a dataset below a project, only those writing it now
        // remain, or those whose first copy is this dataset and is read by later copies.
        try {
            DatasetPath datasetPath = new DatasetPath(zfsDatasetGuid);
            PoolResource poolResource = poolResourceService.getPoolResource(datasetPath.getPoolName());
            JdbcCopyTaskDao poolCopyTaskDao = poolResource.getDao(JdbcCopyTaskDao.class);
            String zfsDatasetName = org.apache.commons.lang.StringUtils.substringBefore(datasetPath.getDatasetPathLeaf(), "/");

            if (!datasetPath.isLocalDataset()) {
                return false;
            }

            List<String> allSrcTasks;
            if (datasetPath.isProject()) {
                allSrcTasks = poolCopyTaskDao.getAllCopyOperationsByDataset(datasetPath.getPoolName(), datasetPath.getProjectName(), null, true, true);
            } else {
                allSrcTasks = poolCopyTaskDao.getAllCopyOperationsByDataset(datasetPath.getPoolName(), datasetPath.getProjectName(), zfsDatasetName, true, true);
            }

            // get all the target copy operations for this project
            List<String> allTargetTasks = poolCopyTaskDao.getAllCopyOperationsByDataset(datasetPath.getPoolName(), datasetPath.getProjectName(), null, true, false);

            //Ignore operations which are on other datasets (only when not project)
            if (!datasetPath.isProject()) {
                Iterator<String> targetIterator = allTargetTasks.iterator();
                while (targetIterator.hasNext()) {
                    String copyGuid = targetIterator.next();
                    Triplet<CopyTask, State, String> stateObjCache = getActiveCopyLocalOperationsState(copyGuid);
                    if (stateObjCache != null) {
                        String currentCopyingDs = stateObjCache.getThird();
                        if (currentCopyingDs != null) {
                            DatasetPath currentlyCopyingDsPath = new DatasetPath(currentCopyingDs);
                            if (zfsDatasetName.equals(currentlyCopyingDsPath.getDatasetPathLeaf())) {
                                continue;
                            }
                        }

                        //Keep the task if this dataset is its first copied dataset
                        CopyTask copyTask = stateObjCache.getFirst();
                        // A first copy counts as busy in two cases: when the partner is another
                        // array, since this array's finishCopy copies from it, and when a
                        // cross-pool local copy has finished it and reads from it.
                        if ((!clusterService.getArrayManagementAddress().equals(copyTask.getPartnerHost()) ||
                                (!copyTask.getSourcePool().equals(copyTask.getPoolName()) && copyTask.getCompleted() > 0))
                                && zfsDatasetName.equals(copyTask.getFirstCopyDataSetName())) {
                            continue;
                        }
                    }
                    // Not a running copy task on this dataset
                    targetIterator.remove();
                }
            }

            // keep only target copy operations that are still in the active local state
            allTargetTasks.removeIf(copyGuid -> getActiveCopyLocalOperationsState(copyGuid) == null);

            // From all the copy requests which specify this dataset as a source, find out which ones are actually running
            allSrcTasks.removeIf(copyGuid -> !isSourceCopying(copyGuid));

            if (allSrcTasks.size() > 0 || allTargetTasks.size() > 0) {
                return true;
            }
        } catch (Exception e) {
            logger.error("Unexpected error while checking whether dataset: {} is copying", zfsDatasetGuid, e);
        }
        return false;
	}

}
