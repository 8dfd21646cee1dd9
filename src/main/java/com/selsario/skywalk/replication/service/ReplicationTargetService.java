/*
 * Serves the receiving end of ZFS replication. Remote sources call prepareReplication or
 * prepareCopy, which roll back or clean the target dataset, register a ReplicationRecvProc under
 * the dataset name in activeReplication and start its thread. That thread accepts a socket from
 * the shared ServerConnectionManager using the channel token and pipes the bytes into a ZFS
 * receive stream, through a GZIP decompressor thread when configured. Progress is kept in a
 * ReplicationTaskStatus that callers poll, and it moves to inactiveReplication when the run ends
 * so it can still be queried. A scheduler-driven ActiveScanner aborts processes that made no
 * progress between two scans. The remaining methods prune replica snapshots, manage replica config
 * records and change roles, mostly by delegating to helper services.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.common.io.CountOutputStream;
import com.selsario.common.io.GZIPStreamRunner;
import com.selsario.common.io.StoreOutputStream;
import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.LoggableByteArray;
import com.selsario.skywalk.common.util.ObjectUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.dto.ReplicationNetwork;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventIF;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolStoppableChecker;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dto.ReplicaRetention;
import com.selsario.skywalk.replication.dto.ReplicationActiveSource;
import com.selsario.skywalk.replication.dto.ReplicationChannel;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.dto.ReplicationTaskStatus;
import com.selsario.skywalk.replication.dto.ReplicationTaskStatus.State;
import com.selsario.skywalk.replication.license.service.ReplicationSourceLicensingService;
import com.selsario.skywalk.replication.portconfig.dto.ReplicationTargetPortConfig;
import com.selsario.skywalk.replication.portconfig.service.ReplicationPortConfigService;
import com.selsario.skywalk.replication.service.ReplicationException.ReplicationErrorCode;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.SnapshotCleanerService;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.skywalk.system.service.CommonInfoService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.annotation.PreDestroy;
import javax.net.ServerSocketFactory;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSReceive;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class ReplicationTargetService extends BaseService implements
        IReplicationTargetService, ISchedulerInterface, InitializingBean {

    /**
     * Single LibZFS handle shared by the request methods and by every receive thread; each
     * ZFSObject opened through it has to be disposed by the code that opened it.
     */
    LibZFS libzfs = new LibZFS();
    /**
     * User property set on each replica project that addReplication creates, through
     * buildBaseDataSetProperties, holding the authenticated peer name of the source that asked for
     * it.
     */
    public static final String ATTR_REPLICA_SRC = "com.selsario.zebi:replication_source";

    @Autowired
    @Qualifier("secured-server-socket-factory")
    private ServerSocketFactory securedSocketFactory;
    @Autowired
    @Qualifier("plan-server-socket-factory")
    private ServerSocketFactory plainSocketFactory;
    @Autowired
    @Qualifier("replicationThreadFactory")
    private ThreadFactory threadFactory;
    @Autowired
    private PoolResourceService poolResourceService;
    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;
    @Autowired
    private ReplicationPortConfigService replicationPortConfigService;
    @Autowired
    private ReplicationSourceLicensingService replicationSourceLicensingService;
    @Autowired
    UserAccountService userAccountService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private ReplicationConfigService replicationConfigService;
    @Autowired
    private EventCreatorIF eventCreatorIF;
    @Autowired
    private ReplicationPopulateService replicationPopulateService;
    @Autowired  private ProjectService projectService;
    @Autowired  private SubProjectService subProjectService;
    @Autowired private NetworkService networkService;
    @Autowired
    private CommonInfoService commonInfoService;
    @Autowired
    private SnapshotCleanerService snapshotCleanerService;
    @Autowired
    private CopyService copyService;
    @Autowired
    private SyncReplicationService syncReplicationService;

    @Logging
    private Logger logger;
    /**
     * Size in bytes of the read buffer each receive thread allocates; run() falls back to 4096
     * bytes if this allocation throws OutOfMemoryError.
     */
    private int bufferSize = 128 * 1024;
    /**
     * Capacity of the StoreOutputStream that keeps recently received bytes while dumpDebugData is
     * on, so they can be logged after a write into zfs receive fails.
     */
    private int cacheSize =  4096 * 1024;
    /**
     * When true, each received buffer is also copied into a StoreOutputStream, and both the
     * failing buffer and the stored bytes are logged in hex if writing into zfs receive fails.
     */
    private boolean dumpDebugData = false;
    /**
     * Milliseconds each accept attempt waits for the source to connect. With INIT_ACCEPT_TRIES at
     * 3 and this default, a task that never receives a single byte ends in ERROR after about three
     * minutes.
     */
    private int socketTimeout = 60000;

    /**
     * When set, the read loop closes the socket input and throws an IOException once, the first
     * time more than 200000 bytes have arrived, and also at random on about one read in a
     * thousand, which drives the reconnect path.
     */
    private boolean injectError = false;

    /**
     * Running receive processes, keyed by the name of the local target dataset. prepareReplication
     * checks and inserts under the service lock, so two concurrent prepares for one dataset cannot
     * both register.
     */
    private final Map<String, ReplicationRecvProc> activeReplication;
    /**
     * Last status of each finished process, with the same keys, so status, abort and pause calls
     * can still answer once the thread is gone. Entries are overwritten by the next run on the
     * dataset and are not removed in this class.
     */
    private final Map<String, ReplicationTaskStatus> inactiveReplication;

    /**
     * Owns the listening ports; receive threads obtain their sockets only through its
     * accept(token, timeout). listen() shuts it down and builds a new one whenever the port pair
     * changes.
     */
    private ServerConnectionManager<ReplicationToken> connectionManager;
    private static final int DEFAULT_PLAIN_PORT = 1300;
    private static final int DEFAULT_SECURED_PORT = 1301;
    private int plainPort = DEFAULT_PLAIN_PORT;
    private int securedPort = DEFAULT_SECURED_PORT;
    /**
     * Single-thread executor for ActiveScanner, so scans never overlap. It is created in
     * afterPropertiesSet because it needs the injected threadFactory.
     */
    private ExecutorService scannerExecutor;
    private final ActiveScanner activeScanner;
    public static final String ACTIVE_SCANNER_TOKEN = "Active";
    /**
     * Number of accept attempts allowed while nothing has been received. Once any byte has
     * arrived, the receive loop keeps accepting new connections without this limit.
     */
    public static final int INIT_ACCEPT_TRIES = 3;

    /**
     * Concurrent maps let the scanner, status queries and receive threads read and change entries
     * without all taking the service lock.
     */
    public ReplicationTargetService() {
        activeReplication = new ConcurrentHashMap<String, ReplicationRecvProc>();
        inactiveReplication = new ConcurrentHashMap<String, ReplicationTaskStatus>();
        activeScanner = new ActiveScanner();
    }

    /**
     * Spring calls this after field injection, which is why the executor is built here:
     * threadFactory is still null while the constructor runs.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // For scanner
        scannerExecutor = Executors.newSingleThreadExecutor(threadFactory);
    }

    public boolean isInjectError() {
        return injectError;
    }

    public void setInjectError(boolean injectError) {
        this.injectError = injectError;
    }

    /**
     * Stops scanning first and then closes the listening ports. Processes still in
     * activeReplication are not aborted here.
     */
    @PreDestroy
    public void stopService() {
        logger.info("Stopping replication target service..");
        if (null != scannerExecutor) {
            scannerExecutor.shutdownNow();
        }
        if (null != connectionManager) {
            connectionManager.shutdown();
        }
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public boolean isDumpDebugData() {
        return dumpDebugData;
    }

    public void setDumpDebugData(boolean dumpDebugData) {
        this.dumpDebugData = dumpDebugData;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Returns 0 both for an empty property and for one that does not parse. For example "13a0"
     * fails parseInt, is logged as invalid and yields 0, which callers take as keeping the current
     * port.
     */
    private int readPortConfig(String name) {
        int port = 0;
        String portString = commonInfoService.getProperty(name);
        try {
            if (!StringUtil.isEmpty(portString)) {
                port = Integer.parseInt(portString);
            } else {
                logger.debug("Replication port configuation of '{}' is empty", name);
            }
        } catch (Exception e) {
            logger.warn("Replication port configuration of '{}' is invalid.", name, e);
        }
        return port;
    }

    /**
     * Only nonzero configured values override the ports. A missing or invalid property leaves
     * whatever listen() assigned just before this call.
     */
    protected void retrievePortConfig() {
        int port = readPortConfig("replication_plain_port");
        if (0 != port) {
            plainPort = port;
        }
        port = readPortConfig("replication_secured_port");
        if (0 != port) {
            securedPort = port;
        }
    }

    /**
     * At startup, port setup is handed to ReplicationPortConfigService; no socket is opened here.
     */
    @PostInitialize
    public void startService() {
        replicationPortConfigService.reconfigureTargetReplicatonPorts();
    }

    /**
     * Listens on the given plain and secured ports in place of the ports before (if they differ); with 0, on the
     * configured ones (retrievePortConfig) or the defaults.
     */
    public synchronized void listen(int plain, int secured) {
        // The ports in use are remembered so that a call resolving to the same pair can return
        // without dropping the listening sockets.
        int listenedPlainPort = plainPort;
        int listenedSecuredPort = securedPort;
        // A nonzero plain port takes both arguments as given. With 0 the secured argument is
        // ignored: the pair is reset to 1300/1301 and then overridden by any configured
        // properties.
        if (0 != plain) {
            plainPort = plain;
            securedPort = secured;
        } else {
            plainPort = DEFAULT_PLAIN_PORT;
            securedPort = DEFAULT_SECURED_PORT;
            retrievePortConfig();
        }
        // Example: while listening on 1300/1301 with no properties set, a call with (0, 0)
        // resolves to 1300/1301 again and returns. A call with (1400, 1401) shuts the old manager
        // down and opens a new one.
        if (null != connectionManager) {
            if (plainPort == listenedPlainPort && securedPort == listenedSecuredPort) {
                return;
            }
            connectionManager.shutdown();
        }

        // Each port is opened separately, so a failure on one is only logged and the other can
        // still listen.
        connectionManager = new ServerConnectionManager<ReplicationToken>(
                clusterService.getManagementGuid());
        try {
            connectionManager.addPort(plainPort, plainSocketFactory);
            logger.info("Started plain replication server on port {}.", plainPort);
        } catch (IOException ioe) {
            logger.error("Failed to start plain replication server on port {}.", plainPort, ioe);
        }
        try {
            connectionManager.addPort(securedPort, securedSocketFactory);
            logger.info("Started secured replication server on port {}.", securedPort);
        } catch (IOException ioe) {
            logger.error("Failed to start plain replication server on port {}.", securedPort, ioe);
        }
    }



    /**
     * Reads the caller's name from the Spring Security context of the current thread. Any failure,
     * including a context with no authentication, is logged and yields null.
     */
    protected String getPeerName() {
        logger.trace("calling security context");
        String peerName = null;
        try {
            SecurityContext context = SecurityContextHolder.getContext();
            Authentication auth = context.getAuthentication();
            peerName = auth.getName();
        } catch (Exception e) {
            logger.error("Unexpected getPeerName exception.", e);
        }
        return peerName;
    }

    /**
     * Properties for a new replica project: the source peer under ATTR_REPLICA_SRC, and
     * canmount=off so the replica is not mounted. The config argument is not read.
     */
    protected Map<String, String> buildBaseDataSetProperties(ReplicationConfig config) {
        Map<String, String> props = new HashMap<String, String>();
        props.put(ATTR_REPLICA_SRC, getPeerName());
        props.put("canmount", "off");
        return props;
    }

    /**
     * Looks in the running processes first and falls back to the last finished status; returns
     * null if the dataset has neither. Being synchronized like cleanUpReplicationTask, a status
     * moving from one map to the other is always found in one of them.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#read")
    public synchronized ReplicationTaskStatus getReplicationStatus(ReplicationTask task) {
        // dataset (TARGET dataset name) is one to one mapped to target dataset.
        logger.trace("{} is calling getReplicationStatus of {}.", getPeerName(), task.getSrcDataSet());
        ReplicationTaskStatus status = null;
        ReplicationRecvProc proc = activeReplication.get(task.getSrcDataSet());
        if (null == proc) {

            logger.trace("Replication process is not found in active list for {}", task);
            status = inactiveReplication.get(task.getSrcDataSet());
            if (status != null) {
                logger.trace("Replication process is found in inactive list for {}", task);
            }
        } else {
            status = proc.status;
        }

        if (status != null) {
            logger.trace("getReplicationStatus returning {} for {}.", status.getCurrentStatus(),
                    task);
        } else {
            logger.trace("getReplicationStatus returning null for {}.", task);
        }

        return status;
    }


    /**
     * Reports progress of an inbound project transfer by finding a running process anywhere under
     * the project's replica path.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#data#read", "method#replication#read"})
    public ReplicationTaskStatus getInboundReplicationStatus(String pool, String project) {
        // Example: pool "tank" and project "p1" give "tank/Replica/p1/". That matches a share
        // "tank/Replica/p1/s1" by prefix, and the project dataset "tank/Replica/p1" through the
        // added slash.
        String projectpath = pool + "/" + "Replica" + "/" + project + "/";

        logger.debug("getInboundReplicationStatus of poject:{}.", projectpath);
        ReplicationTaskStatus taskstatus = null;
        ReplicationRecvProc proc = null;
        // Only the first match in the map's iteration order is used. The scan takes no lock and
        // relies on the concurrent map's weakly consistent iteration.
        for (String dataset : activeReplication.keySet()) {
            if (dataset.startsWith(projectpath) || (dataset + "/").equals(projectpath)) {
                proc = activeReplication.get(dataset);
                break;
            }
        }

        if (proc != null) {
            taskstatus = proc.status;
        }

        if (taskstatus != null) {

            logger.debug("getReplicationStatus returning {} for project dataset{}.", taskstatus.getCurrentStatus(),
                    project);
            logger.debug("task project size:{}, completed tasks:{}", taskstatus.getProjectTaskSize(), taskstatus.getProjectCompletedTasks());
            logger.debug("task getReceiveSpeed:{}, TimeRemain:{}", taskstatus.getReceiveSpeed(),
                    taskstatus.getTimeRemain());

        } else {
            logger.debug("getReplicationStatus returning null for project {}.", project);
            // When nothing is running under the project, a fresh empty status is returned instead
            // of null.
            taskstatus = new ReplicationTaskStatus();

        }

        return taskstatus;
    }


    @Override
    @Deprecated
    @Secured("method#replication#read")
    public List<String> listPool() {
        logger.error("Replication config version is not compatible. Supported version is:{}",
                IReplicationService.OBJ_ID);
        return new ArrayList<String>();
    }

    @Override
    @Deprecated
    @Secured("method#replication#read")
    public List<String> listPoolByHostName(String targetHost) {

        logger.error("Replication config version is not compatible. Supported version is:{}",
                IReplicationService.OBJ_ID);
        return new ArrayList<String>();
    }

    /**
     * Returns only the pool names from the cluster pool list, passing false for both of
     * getClusterPoolList's flags.
     */
    @Override
    @Secured("method#replication#read")
    public List<String> listAllPools() {
        List<String> poolNameList = new ArrayList<String>();
        List<Pool> pools = clusterService.getClusterPoolList(false, false);
        for (Pool pool : pools) {
            poolNameList.add(pool.getPoolName());
        }
        logger.debug("listAllPools returned ", poolNameList);
        return poolNameList;

    }

    @Override
    @Secured("method#replication#read")
    public List<String> listAllProjects(String poolName) {
        List<String> projectNameList = new ArrayList<String>();
        Pool pool = new Pool();
        pool.setPoolName(poolName);
        List<Project> projects = projectService.getLightProjectList(pool);
        for (Project project : projects) {
            // Exclude projects with sync replication configured and non-local projects.
            if((!syncReplicationService.isSyncReplicationConfigured(project.getZfsDataSetName())) && project.isLocalDataset()){
                projectNameList.add(project.getProjectName());
            }
        }
        logger.debug("listAllProjects returned {} ", projectNameList);
        return projectNameList;

    }

    /**
     * Same checkpoint lookup as the three-argument form, with isMigration false.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#operate")
    public String getReceiveCheckPoint(String dataset, String snapshotName) {
        return snapshotHelper.getReceiveCheckpoint(dataset, snapshotName, false);
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#operate")
    public String getReceiveCheckPoint(String dataset, String snapshotName, boolean isMigration) {
        return snapshotHelper.getReceiveCheckpoint(dataset, snapshotName, isMigration);
    }

    private void updateReplication(ReplicationRecvProc recvProc) {
        // Persisting the replication status is currently a no-op.
    }

    /**
     * One receive run for one target dataset. prepareReplication opens zfs receive and builds the
     * channel, run() on its own thread accepts and copies data, and abort, pause and prepareResume
     * are called from request threads. Flags read across threads are volatile, and teardown of the
     * socket, streams and receiver is guarded by this object's monitor.
     */
    private class ReplicationRecvProc implements Runnable {

        public ReplicationTask task;
        public ZFSReceive receiver;
        /**
         * Counts bytes written into zfs receive. With GZIP the feeder thread writes into it;
         * otherwise run() writes into it directly.
         */
        public CountOutputStream recvStream;
        public ReplicationTaskStatus status;
        public ReplicationChannel channel;
        /**
         * Socket of the current connection. prepareResume and releaseResource close it from other
         * threads to break a blocked read.
         */
        public volatile Socket recvSocket;
        /**
         * Set by the preparing service method before the thread starts, so abort and pause can
         * interrupt it.
         */
        public Thread thread;
        public volatile GZIPStreamRunner feeder;
        /**
         * Heartbeat flag: run() sets it on each connect and read, and ActiveScanner clears it. A
         * scan that still finds it false aborts the process.
         */
        private volatile boolean active = true;
        private volatile boolean abort = false;
        private volatile boolean pause = false;
        /**
         * True until releaseResource has torn down once. It makes the teardown happen a single
         * time even when abort, pause and the thread's own cleanUp race.
         */
        private volatile boolean ownResource = true;
        private UUID token = null;
        /**
         * Copy task id set by prepareCopy for COPY scope; abandonReplicationByPool passes it to
         * copyService so the copy side is aborted too.
         */
        public String copyTaskGUID = null;

        public ReplicationRecvProc(ReplicationTask task) {
            this.task = task;
        }

        /**
         * Prepare receiving process for the first time.
         */
        public ReplicationChannel prepareReplication() {

            // A second call returns the existing channel unchanged, so only the first call creates
            // a receiver.
            if (null != channel) {
                return channel;
            }

            receiver = new ZFSReceive();

            try {
                // The dataset named by getSrcDataSet is the local target. The force-rollback and
                // sync-replication flags come from the task; the other flags are fixed.
                OutputStream os = receiver.createRecvStream(task.getSrcDataSet(), false,
                        false, task.isForceRollback(), false, true, task.isSyncrep());
                recvStream = new CountOutputStream(os);
            } catch (Exception e) {

                // On failure the receiver is disposed and channel stays null, so run() and
                // releaseResource find nothing half-built.
                recvStream = null;
                receiver.dispose();
                receiver = null;

                logger.error("Error in prepareReplication for dataset:{}", task.getDstDataSet(), e);
                throw new ReplicationException(ReplicationErrorCode.ZFS_RECV_ERROR, e);
            }

            channel = new ReplicationChannel();
            channel.setStartingPosition(0);
            channel.setSecured(task.isSecured());
            channel.setCompression(task.getCompression());
            // Each process gets a new token. run() later accepts with it, which ties the source's
            // connection to this process.
            channel.setToken(new ReplicationToken(clusterService.getManagementGuid()));

            // Example: a secured task gets securedPort, which is 1301 unless configured otherwise;
            // a plain task gets plainPort.
            channel.setReceivePort(task.isSecured() ? securedPort : plainPort);

            status = new ReplicationTaskStatus();
            status.setCurrentStatus(State.START);
            updateReplication(this);

            // The task's project counters are copied so that pollers see them next to this
            // dataset's own byte count, which starts at 0.
            status.setProjectTaskSize(task.getProjectTaskSize());
            status.setProjectCompletedTasks(task.getProjectCompletedTasks());
            status.setProjectDataSent(task.getProjectDataSent());
            status.setProjectEstimatedSize(task.getProjectEstimatedSize());

            status.setReceivedDataSize(0);
            active = true;
            return channel;
        }

        public boolean isActive() {
            return active;
        }

        public boolean setActive(boolean active) {

            this.active = active;
            return active;
        }

        public boolean isAbort() {
            return abort;
        }

        public boolean isPaused() {
            return pause;
        }

        /**
         * Pause and abort both stop the accept and read loops. run() tells them apart only at the
         * end, to choose PAUSED or ABORTED.
         */
        public boolean isInterrupted() {
            return pause || abort;
        }

        /**
         * Synchronized so this assignment is ordered with the socket closes done under the same
         * monitor.
         */
        private synchronized void setRecvSocket(Socket s) {
            this.recvSocket = s;
        }

        /**
         * Prepare for the receiving process for another run.
         */
        public synchronized void prepareResume() {
            // Closing the current connection makes run()'s blocked read fail. run() then drops
            // back to accept, where the source's next connection with the same token is taken. The
            // flags and the zfs receive stream stay open, so data continues at the byte count
            // already received.
            if (null != recvSocket) {
                try {
                    recvSocket.close();
                } catch (Exception e) {
                    // Do nothing.
                }
                recvSocket = null;
            }
        }

        /**
         * Abort the replication process: interrupt the receiving thread and release its resources.
         */
        public void abort() {

            logger.trace("Abort replication receive task {}", task);
            if (abort) {
                return;
            }

            // The flag is raised before the interrupt and the socket close. When run()'s blocked
            // call fails, it sees isInterrupted() and leaves both loops instead of reconnecting.
            abort = true;
            synchronized (this) {
                if (null != thread && thread.isAlive()) {

                    logger.trace("Interrupt the receiving thread {}", thread);
                    thread.interrupt();
                }
            }
            // Teardown runs on the caller's thread, so abort() returns only after zfs receive has
            // been waited for and disposed, unless another caller had already released it.
            releaseResource();
            logger.trace("Done aborting replication receive task {}", task);
        }

        public void pause() {

            logger.trace("Pause replication receive task {}", task);
            if (pause) {
                return;
            }

            // Same sequence as abort but with the pause flag. Resources are released here too, so
            // a paused run cannot continue on this object: its run() ends with PAUSED, and cleanUp
            // moves the status to inactiveReplication.
            pause = true;
            synchronized (this) {
                if (null != thread && thread.isAlive()) {

                    logger.trace("Interrupt the receiving thread {}", thread);
                    thread.interrupt();
                }
            }
            releaseResource();
            logger.trace("Done pausing replication receive task {}", task);
        }

        /**
         * The volatile ownResource is checked before and after taking the lock, so repeated calls
         * return quickly and only one performs the teardown. The socket is closed first so a
         * blocked read fails, then the input side of zfs receive, and only then is the receive
         * process waited for and disposed.
         */
        private void releaseResource() {

            if (!ownResource) {
                return;
            }

            synchronized (this) {
                if (!ownResource) {
                    return;
                }

                // Close the socket
                if (null != recvSocket) {
                    try {
                        recvSocket.close();
                    } catch (Throwable t) {
                        logger.debug("Closing receiving socket to abort receive process.", t);
                    }
                }
                // Close the streams
                if (null != feeder) {
                    // With GZIP the feeder is closed instead of recvStream, because recvStream is
                    // the feeder's output. Without GZIP, recvStream is closed directly.
                    try {
                        feeder.close();
                    } catch (Throwable t) {
                        logger.debug("Closing feeder to abort receive process.", t);
                    }
                } else if (null != recvStream) {
                    try {
                        recvStream.close();
                    } catch (Throwable t) {
                        logger.debug("Closing recv stream to abort receive process.", t);
                    }
                }
                if (null != receiver) {
                    try {
                        // waitFor blocks until zfs receive ends, which the closed input above is
                        // meant to bring about. A failure here is logged, and the receiver
                        // reference is dropped either way.
                        receiver.waitFor();
                        receiver.dispose();
                    } catch (Exception e) {
                        logger.error("Clean up ZFS receiver.", e);
                    }
                    receiver = null;
                }

                ownResource = false;
            }
        }


        /**
         * Final step of run(): tears down unless abort or pause already did, then moves the status
         * to inactiveReplication.
         */
        private void cleanUp() {
            logger.trace("Cleaning up receving process resource.");
            releaseResource();
            cleanUpReplicationTask(task);
        }

        /**
         * Body of the receive thread. It sets up the output chain, then loops: accept a connection
         * with the channel token, and copy socket bytes into zfs receive until end of stream, a
         * read error or an interrupt. After a read error it accepts again, as long as the process
         * is not interrupted and isRunningState() holds. End of stream completes the receive and
         * judges success by the end snapshot.
         */
        public void run() {
            byte[] buffer = null;
            StoreOutputStream sos = null;
            if (isDumpDebugData()) {
                sos = new StoreOutputStream(0, getCacheSize());
            }
            // A failed allocation falls back to a 4096-byte buffer instead of ending the task.
            try {
                buffer = new byte[bufferSize];
            } catch (OutOfMemoryError me) {
                logger.warn("Not enough memory for creating buffer at size {} KB. Using 4KB only.",
                        bufferSize / 1024);
                buffer = new byte[4096];
            }
            logger.trace("Created buffer at size {} KB.", buffer.length >> 10);
            OutputStream os = null;
            InputStream is = null;
            // With GZIP, compressed socket bytes are written into a pipe; a GZIPStreamRunner reads
            // the other end, decompresses and writes into recvStream. Without it, bytes go
            // straight to recvStream. Either way, os is what the loop writes to.
            switch (task.getCompression()) {
                case GZIP: {
                    logger.trace("Chain the input stream through GZIP decompressor.");
                    PipedOutputStream pop = new PipedOutputStream();
                    try {
                        PipedInputStream pip = new PipedInputStream(pop);
                        feeder = new GZIPStreamRunner(pip, recvStream);
                    } catch (IOException ioe) {
                        logger.error("BUG, connecting piped IO and gzip stream !!!!", ioe);
                        return;
                    }
                    // As a daemon thread, the decompressor does not keep the JVM alive on its own.
                    feeder.setDaemon(true);
                    feeder.start();
                    os = pop;
                }
                break;
                default: {
                    logger.trace("No compression is configured.");
                    os = recvStream;
                }
            }

            // acceptTried counts accept attempts across all reconnects of this run. injectCount
            // limits the size-triggered injected error to the first one.
            int acceptTried = 0;
            int injectCount = 0;
            setActive(true);
            // The loop runs until the process is paused or aborted, or until the status leaves the
            // running states, for example once ERROR or COMPLETED is set inside.
            while (!(isInterrupted() || !status.isRunningState())) {
                setRecvSocket(null);
                // Example: three 60-second timeouts with nothing received leave acceptTried at 3,
                // and the next pass sets ERROR and leaves. Once any byte has arrived, this check
                // no longer fires.
                if (0 == status.getReceivedDataSize() && acceptTried >= INIT_ACCEPT_TRIES) {
                    status.setCurrentStatus(State.ERROR);
                    logger.error("Replication accept timed out {} times with 0 byte received on {}",
                            acceptTried, task);
                    break;
                }

                try {

                    status.setCurrentStatus(State.WAITING);
                    logger.trace("Replication receiving socket starts accepting connection with {} bytes received, " +
                                    "{} bytes written to zfs receive.",
                            status.getReceivedDataSize(),
                            recvStream.getWrittenBytes());
                    acceptTried++;
                    logger.trace("Replication set listening socket timeout to {} ms.",
                            socketTimeout);
                    // Blocks up to socketTimeout ms for a connection carrying this channel's
                    // token. The code treats null as a timeout and loops to try again. Waiting
                    // here does not refresh the heartbeat flag.
                    recvSocket = connectionManager.accept(channel.getToken(), socketTimeout);
                    if (null == recvSocket) {
                        logger.warn(
                                "Replication waiting for connection timed out on try #{} for {}.",
                                acceptTried, task);
                        continue;
                    }
                    // Stored again through the synchronized setter, so other threads that close
                    // the socket under the monitor see this reference.
                    setRecvSocket(recvSocket);

                    logger.trace("Replication socket accepted a connection.");
                } catch (Exception e) {
                    status.setCurrentStatus(State.ERROR);
                    logger.error("ReplicationTask {} failed.", task, e);
                    break;
                }

                // Recv socket is ready
                setActive(true);
                // A new connection counts as progress for ActiveScanner, and the status moves to
                // CONNECTED before the input stream is fetched.
                status.setCurrentStatus(State.CONNECTED);

                // The input stream is fetched under the monitor, so prepareResume and
                // releaseResource cannot close or clear recvSocket while it is being obtained.
                synchronized (this) {
                    try {
                        logger.trace("Getting receiving socket input stream.");
                        is = recvSocket.getInputStream();
                    } catch (Exception e) {
                        logger.error("Failed to get input stream from receiving socket", e);
                        try {
                            recvSocket.close();
                        } catch (IOException closeEx) {
                            // Do nothing
                        }
                        // On failure the socket is closed and the outer loop returns to accept.
                        continue;
                    }
                }
                int size = 0;
                int logDelay = 0;
                int logMaxSize = 0;
                long logCount = 0;
                boolean firstRead = true;
                status.setCurrentStatus(State.RECEIVING);
                try {
                    boolean isFirstWrite = true;
                    // Threshold of received bytes before canmount=off is attempted. It starts at
                    // 4096 and grows fourfold after each failed attempt.
                    long trySetCanMountSize = 4096;
                    // Each pass reads one buffer. Pause or abort ends the loop, and so does the
                    // IOException that a socket closed by another thread produces.
                    while (!isInterrupted()) {

                        try {

                            if (injectError) {
                                if (((0 == injectCount && status.getReceivedDataSize() > 200000) || Math.random() * 10000 < 10)) {
                                    injectCount++;
                                    is.close();
                                    throw new IOException("Injected IOException by debug code.");
                                }
                            }
                            if (isDumpDebugData()) {
                                for (int i = 0; i < buffer.length; i++) {
                                    buffer[i] = (byte) (i & 0xFF);
                                }
                            }
                            // read returns -1 at end of stream; that case is handled below as the
                            // point where the whole send has arrived.
                            size = is.read(buffer);

                        } catch (IOException e) {
                            // A read error ends this connection only. The finally block closes the
                            // input, and the outer loop accepts again unless the process was
                            // paused, aborted or left the running states; this is how the socket
                            // closed by prepareResume leads to a reconnect.
                            logger.warn(
                                    "Reading from receiving socket Error, going into waiting state",
                                    e);
                            if (logger.isDebugEnabled()) {
                                StringBuffer sb = new StringBuffer();
                                // Logs the tail of the previous read, up to 10 bytes. With size 4
                                // the loop starts at index 0 and prints 4 bytes; with size 131072
                                // it prints indexes 131062 to 131071.
                                int psize = Math.min(size, 10);
                                int p = size - psize;
                                while (p < size) {
                                    sb.append(String.format(" [%02X]", buffer[p++]));
                                }
                                logger.debug("The previous " + psize + " bytes are"
                                        + sb.toString());
                            }
                            // Error out
                            break;
                        }
                        // The first up to 10 bytes of each connection are logged in hex at debug
                        // level.
                        if (firstRead) {
                            firstRead = false;
                            StringBuffer sb = new StringBuffer();
                            int psize = Math.min(size, 10);
                            int p = 0;
                            while (p < psize) {
                                sb.append(String.format(" [%02X]", buffer[p++]));
                            }
                            logger.debug("The first " + psize + " bytes sent are"
                                    + sb.toString());
                        }

                        // Reads are aggregated for trace output. After a log line logDelay is set
                        // to 500 and counts down on each read; the read after it passes below zero
                        // logs the sum and resets, so each line covers roughly 500 reads.
                        if (logger.isTraceEnabled()) {
                            if (logDelay-- < 0) {
                                logger.trace(
                                        "===> Read {} bytes from socket with max size={}.",
                                        logCount, logMaxSize);
                                logDelay = 500;
                                logCount = 0;
                                logMaxSize = 0;
                            } else {
                                logCount += size;
                                logMaxSize = Math.max(logMaxSize, size);

                            }
                        }

                        // Every completed read counts as progress for ActiveScanner, including the
                        // final -1.
                        setActive(true);
                        // End of stream: close the write side so zfs receive sees end of input,
                        // let the decompressor drain, then wait for the receive process's exit
                        // code.
                        if (0 > size) {
                            logger.trace("Socket read completed for task {}", task);
                            logger.trace(
                                    "   Total of {} bytes received over network.",
                                    status.getReceivedDataSize());
                            status.setCurrentStatus(State.COMPLETING);
                            try {
                                // Closing os ends zfs receive's input, or the pipe's input in GZIP
                                // mode. os is set to null on every path, so the close after the
                                // loop is skipped.
                                try {
                                    os.flush();
                                    os.close();
                                    os = null;
                                } catch (IOException e) {
                                    logger.error(
                                            "Unexpected error at closing zfs receive pipe", e);
                                    os = null;
                                }
                            } finally {
                                os = null;
                            }

                            // Wait for feeder output to finish
                            if (null != feeder) {
                                try {
                                    // join waits for the decompressor to write its remaining
                                    // output. A feeder error is only logged; the exit code below
                                    // decides the result.
                                    feeder.join();
                                    if (feeder.isError()) {
                                        logger.error("Error occured in feeder output stream.");
                                    }
                                } catch (InterruptedException ie) {
                                    logger.warn(
                                            "Waiting for feeder output to finish.",
                                            ie);
                                }
                            }
                            // If waitFor throws and the process is not interrupted, exitValue
                            // stays -1 and is handled as a failed receive below.
                            int exitValue = -1;
                            try {
                                receiver.waitFor();
                                exitValue = receiver.getReturnCode();
                            } catch (Exception e) {
                                logger.error(
                                        "Unexpected expection when waiting zfs receive process to complete",
                                        e);
                                // An interrupt from abort or pause while waiting leaves the loop
                                // without judging the result; the code after the loop then
                                // classifies the status.
                                if (isInterrupted()) {
                                    break;
                                }
                            }

                            logger.trace("Zfs receive call returned {}.", exitValue);

                            // A non-zero exit still counts as success if the end snapshot exists
                            // on the target, since that snapshot is the result the task asked for.
                            // Only otherwise are the receiver's error code and description copied
                            // into status with ERROR.
                            if (0 != exitValue) {
                                if (snapshotHelper.snapshotExists(task.getSrcDataSet(),
                                        task.getEndSnapshot())) {

                                    logger.info(
                                            "ZFS receive process returns error code {}, but snapshot {} was " +
                                                    " created.",
                                            exitValue,
                                            task.getSrcDataSet() + "@" + task.getEndSnapshot());
                                    completingReplicationTask(this);
                                    break;
                                }

                                String errMsg = receiver.getErrorDescription();
                                int errCode = receiver.getErrorCode();
                                logger.error(
                                        "ZFS receive process returns error code {}, error message:\n  {}",
                                        errCode, errMsg);
                                status.setCurrentStatus(State.ERROR);

                                status.setErrorCode(errCode);
                                status.setErrMsg(errMsg);

                                break;
                            }
                            completingReplicationTask(this);
                            break;
                        }
                        // The count is raised before the write. This same count becomes the
                        // channel's starting position when the task is resumed.
                        status.incReceivedDataSize(size);
                        try {
                            if (sos != null && isDumpDebugData()) {
                                sos.write(buffer, 0, size);
                            }
                            os.write(buffer, 0, size);
                        } catch (IOException e) {
                            // On a write failure the receiver is waited for, so its return code,
                            // error code and description can be logged and stored in status.
                            receiver.waitFor();
                            String errMsg = receiver.getErrorDescription();
                            int errorCode = receiver.getErrorCode();
                            String msg =
                                    "Failed to write to ZFS receiving output stream.\n "
                                            + "RetCode=" + receiver.getReturnCode()
                                            + ", ErrorCode=" + errorCode + ", Description=" + "\""
                                            + errMsg + "\"";
                            logger.error(msg, e);
                            if (isDumpDebugData()) {
                                logger.debug("Data in zfs recv buffer:");
                                // The fourth argument is this buffer's offset in the whole stream:
                                // the total received minus this read's size.
                                LoggableByteArray lba = new LoggableByteArray(buffer, 0, size,
                                        status.getReceivedDataSize() - size);
                                while (lba.hasNext()) {
                                    logger.debug(lba.next());
                                }
                                logger.debug("Data in stored buffer:");
                                lba = sos.genLoggableBufferArray();
                                while (lba.hasNext()) {
                                    logger.debug(lba.next());
                                }
                            }
                            status.setCurrentStatus(State.ERROR);
                            status.setErrorCode(errorCode);
                            status.setErrMsg(errMsg);
                            break;
                        }
                        // Until canmount has been turned off, each write checks whether the
                        // receive has created the dataset yet. Example: if the first attempt after
                        // 4096 bytes fails, the threshold becomes 16384 and the next attempt waits
                        // for that much data. A volume needs no canmount, which ends the checks at
                        // once.
                        if (isFirstWrite && snapshotHelper.datasetExists(task.getSrcDataSet())) {
                            ZFSObject object = null;
                            try {
                                object = libzfs.open(task.getSrcDataSet());
                                if (object.getType() == ZFSType.FILESYSTEM) {
                                    if (status.getReceivedDataSize() >= trySetCanMountSize) {
                                        logger.trace(
                                                "Setting 'canmount' to 'off' for '{}.",
                                                task.getSrcDataSet());
                                        object.setProperty("canmount", "off");
                                        isFirstWrite = false;
                                    }
                                } else {
                                    isFirstWrite = false;
                                }
                            } catch (ZFSException ze) {
                                trySetCanMountSize *= 4;
                                logger.error(
                                        "Failed to set 'canmount' to 'off' for '"
                                                + task.getSrcDataSet() + "'.", ze);
                            } finally {
                                if (null != object) {
                                    object.dispose();
                                }
                            }
                        }
                        // Marks progress again after the write and the property work.
                        setActive(true);
                    }
                } catch (Exception e) {
                    // Any other exception is logged and ends this connection; the outer loop
                    // decides whether to accept again.
                    String msg = "Unhandled exception in replication receiving loop.";
                    logger.error(msg, e);
                } finally {
                    // The input is closed on every exit from a connection, and the next pass
                    // fetches a fresh stream from the new socket.
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException e1) {
                            // Do nothing.
                        }
                        is = null;
                    }
                    updateReplication(this);
                }
            }
            // Done
            if (status.isRunningState()) {
                // Only a status still in a running state is reclassified: pause is checked before
                // abort, and any other way out of the loops counts as ERROR.
                if (isPaused()) {
                    logger.debug("Receiving is paused for {}", task);
                    status.setCurrentStatus(State.PAUSED);
                } else if (isAbort()) {
                    logger.debug("Receiving is aborted for {}", task);
                    status.setCurrentStatus(State.ABORTED);
                } else {
                    logger.debug("Receiving is errored for {}", task);
                    status.setCurrentStatus(State.ERROR);
                }
            }
            // os is still open when the loop ended before end of stream. Closing it lets zfs
            // receive see the end of its input before cleanUp waits for the receiver.
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
            cleanUp();
        }
    }

    /**
     * Marks COMPLETED only if the end snapshot exists on the target, otherwise ERROR. On success
     * it sets canmount=off on a filesystem once more; a ZFSException there is logged and does not
     * change the result.
     */
    protected void completingReplicationTask(ReplicationRecvProc recvProc) {
        ReplicationTask task = recvProc.task;
        ReplicationTaskStatus status = recvProc.status;
        // Keep 'canmount' off on the received filesystem.
        boolean completed = false;
        if (snapshotHelper.snapshotExists(task.getSrcDataSet(), task.getEndSnapshot())) {
            try {
                ZFSObject object = libzfs.open(task.getSrcDataSet());
                if (object.getType() == ZFSType.FILESYSTEM) {
                    logger.trace("Setting 'canmount' to 'off' for '{}.", task.getSrcDataSet());
                    object.setProperty("canmount", "off");
                }
                object.dispose();
            } catch (ZFSException ze) {
                logger.error("Failed to set 'canmount' to 'off' for '" + task.getSrcDataSet()
                        + "'.", ze);
            }
            completed = true;
        }

        status.setCurrentStatus(completed ? State.COMPLETED : State.ERROR);
        updateReplication(recvProc);
    }

    /**
     * Synchronized with getReplicationStatus, so readers see the status move from the active map
     * to the inactive map in one step. A task that is no longer in activeReplication only gets a
     * debug log.
     */
    protected synchronized void cleanUpReplicationTask(ReplicationTask task) {
        logger.trace("Clean up replication task.");
        ReplicationRecvProc proc = activeReplication.remove(task.getSrcDataSet());
        if (null == proc) {
            logger.debug("Can not find {} from active replication process.", task);
            return;
        }
        logger.trace("Moving the replication status {} into inactive list.", proc.status);
        inactiveReplication.put(task.getSrcDataSet(), proc.status);
    }

    /**
     * Same as the four-argument form with no source info, so the license check is skipped, and
     * with isMigration false.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public ReplicationChannel prepareReplication(ReplicationConfig config, ReplicationTask task) {
        return prepareReplication(config, task, null, false);
    }

    /**
     * Same as the four-argument form with isMigration false.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public ReplicationChannel prepareReplication(ReplicationConfig config, ReplicationTask task,
            ZebiInfo zebiInfo) {
        return prepareReplication(config, task, zebiInfo, false);
    }

    /**
     * Sets up the target side of one dataset transfer and returns the channel the source connects
     * with. Steps: license check for a known source, active-source validation, pool not offlining,
     * then resume, replace or skip an existing run, prepare the dataset by rollback or snapshot
     * cleanup, register the new process, open zfs receive and start its thread.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public ReplicationChannel prepareReplication(ReplicationConfig config, ReplicationTask task,
            ZebiInfo zebiInfo, boolean isMigration) {
        logger.debug("In prepareReplication for the Task:{} and the source Zebi:{}",
                task, null != zebiInfo ? zebiInfo.getLocalHostIp() : null);
        try {
            if (null != zebiInfo) {
                replicationSourceLicensingService.checkIfSourceIsLicensed(zebiInfo);
            }

            logger.debug("ReplicationTask is {}", task);

            validateReplicationSource(config);
            String dstDataSet = task.getSrcDataSet();
            ReplicationRecvProc proc = null;
            ReplicationChannel channel = null;
            // Get pool to check if it is under offlining
            String poolName = dstDataSet.substring(0, dstDataSet.indexOf('/'));
            PoolResource poolResource = poolResourceService.getPoolResource(poolName);
            if (null == poolResource || poolResource.isCoolingOffPeriod()) {
                throw new ReplicationException(ReplicationErrorCode.POOL_OFFLINING,
                        "Failed to prepared replication task " + task + ".");
            }

            // Resume or remove the existing receive process
            synchronized (this) {
                proc = activeReplication.get(dstDataSet);

                if (null != proc) {

                    // The same task without a receive checkpoint resumes in place: the old
                    // connection is dropped and the source restarts at the bytes already received,
                    // e.g. 5242880 after 5 MB. Any other task displaces the old process.
                    if (task.equals(proc.task) && StringUtil.isEmpty(task.getReceiveCheckPoint())) {
                        proc.prepareResume();
                        proc.channel.setStartingPosition(proc.status.getReceivedDataSize());
                        return proc.channel;
                    }

                    // remove it.
                    activeReplication.remove(dstDataSet);
                }
            }

            // The displaced process is aborted outside the service lock, and the caller waits for
            // abort() to return. Its zfs receive has therefore been waited for before the dataset
            // is rolled back or cleaned below.
            if ((null != proc)) {
                final ReplicationRecvProc abortProc = proc;
                Thread abortThread = new Thread(new Runnable() {
                    public void run() {
                        logger.debug("Aborting old replication recv process {].", abortProc);
                        abortProc.abort();
                        logger.debug("Aborted old replication recv process {].", abortProc);
                    }
                });
                abortThread.start();
                try {
                    abortThread.join();
                } catch (InterruptedException ie) {
                    logger.warn("Waiting abort old replication recv process to finish.", ie);
                }
                proc = null;
            }

            // Nothing to receive: the end snapshot is already there, so no process is registered
            // and the channel carries starting position -1 instead of a byte offset.
            if (snapshotHelper.snapshotExists(dstDataSet, task.getEndSnapshot())) {
                logger.debug("End snapshot {}@{} already exist. Mark this replication task as " +
                        "completed.", dstDataSet, task.getEndSnapshot());
                channel = new ReplicationChannel();
                channel.setStartingPosition(-1);
                return channel;
            }

            // Without a checkpoint, the target is brought to the source's starting point. With
            // one, the dataset is left as received so far, and only the rollback flag is decided.
            if (StringUtil.isEmpty(task.getReceiveCheckPoint())) {
                if (!StringUtil.isEmpty(task.getStartSnapshot())) {
                    logger.debug("Start snapshot {}@{} specified, rollback to starting snapshot.",
                            dstDataSet, task.getStartSnapshot());
                    // For a clone, the rollback runs on the origin dataset in the same project,
                    // and only the origin's last path element is used. Example: origin
                    // "tank/Replica/p1/s1@snap3" and target "tank/Replica/p1/c1" give
                    // "tank/Replica/p1/s1", which is rolled back to the start snapshot.
                    if (!StringUtil.isEmpty(task.getCloneOrigin())) {
                        String[] originValues = task.getCloneOrigin().split("@");
                        String cloneName = originValues[0].substring(originValues[0].lastIndexOf('/') + 1);
                        String dshDataSetProject = dstDataSet.substring(0, dstDataSet.lastIndexOf('/') + 1);
                        dstDataSet = dshDataSetProject + cloneName;
                    }
                    rollbackSnapshot(dstDataSet, null, task.getStartSnapshot());

                    // The rollback has already been done here, so force rollback is cleared for
                    // zfs receive.
                    task.setForceRollback(false);
                }

                String startSnapshot = task.getStartSnapshot();

                // Clean up residuals left over
                snapshotHelper.destroyHalfBakedSnapshots(task.getSrcDataSet());
                // An empty start snapshot means a full stream. After the existing snapshots are
                // destroyed, force rollback is set for zfs receive.
                if (StringUtil.isEmpty(startSnapshot)) {
                    // Remove all existing snapshots for a full replication.
                    List<String> snapshots = snapshotHelper.listSnapshot(dstDataSet);
                    for (String snapshot : snapshots) {
                        logger.trace("Destroy snapshot {}@{} for full replication.", dstDataSet,
                                snapshot);

                        snapshotHelper.destroySnapshotWithHolds(dstDataSet, snapshot);

                    }
                    task.setForceRollback(true);
                } else {
                    // Incremental replication needs the base snapshot on the target; without it
                    // the task fails with TARGET_NOT_EXIST.
                    if (!snapshotHelper.snapshotExists(dstDataSet, startSnapshot)) {
                        String msg = "Base snapshot " + dstDataSet + "@" + startSnapshot
                                + " does not exist. Unable to perform incremental replication.";
                        throw new ReplicationException(ReplicationErrorCode.TARGET_NOT_EXIST, msg);
                    }
                    // Check if there is any snapshot after the expected base snapshot.
                    List<String> snapshots = snapshotHelper.listSnapshot(dstDataSet);
                    // The last listed snapshot is taken as the newest. If it is not the base, e.g.
                    // base "snap3" with "snap4" listed after it, the target is rolled back to
                    // "snap3" before the incremental stream arrives.
                    if (!startSnapshot.equals(snapshots.get(snapshots.size() - 1))) {
                        logger.debug("Rolling back to snapshot {}@{} as this is not the latest " +
                                "snapshot for replication.", dstDataSet, startSnapshot);
                        rollbackSnapshot(dstDataSet, null, startSnapshot);
                    }
                }
                // Undoes the clone-origin substitution, so the process is registered and checked
                // under the task's own dataset.
                dstDataSet = task.getSrcDataSet();
            } else {
                // In the checkpoint branch the checkpoint is looked up only for the debug log.
                // Force rollback is set for a full stream and cleared when a start snapshot is
                // given.
                String snapshotpath = task.getSrcDataSet() + "/%" + task.getEndSnapshot();

                String receiveCheckPoint = snapshotHelper.getReceiveCheckpoint(task.getSrcDataSet(),
                        task.getEndSnapshot(), isMigration);
                logger.debug("snapshot:{} receive checkpoint:{}", snapshotpath, receiveCheckPoint);
                String startSnapshot = task.getStartSnapshot();

                if (StringUtil.isEmpty(startSnapshot))
                    task.setForceRollback(true);
                else
                    task.setForceRollback(false);

            }

            proc = new ReplicationRecvProc(task);
            // Checked again under the lock: while the rollback and cleanup ran unlocked, the pool
            // may have entered its cooling-off period, or another prepare may have registered the
            // dataset.
            synchronized (this) {
                if (poolResource.isCoolingOffPeriod()) {
                    throw new ReplicationException(ReplicationErrorCode.POOL_OFFLINING,
                            "Failed to prepared replication task " + task + ".");
                }
                if (null != activeReplication.get(dstDataSet)) {
                    throw new ReplicationException(ReplicationErrorCode.REPLICATION_RUNNING,
                            "Other concurrent request started the replication task " + task + ".");
                }
                activeReplication.put(dstDataSet, proc);
            }
            // If opening zfs receive fails, the registration is undone; a log line notes it if the
            // entry removed was not this process.
            try {
                channel = proc.prepareReplication();
            } catch (Exception e) {
                logger.error("Fail to prepare replication task {}: caused by {}", task, e);
                synchronized (this) {
                    if (proc != activeReplication.remove(dstDataSet)) {
                        logger.error("The replication recv process has changed unexpectly: {}.",
                                proc);
                    }
                }
                throw e;
            }

            // thread is set before start, so an abort or pause that arrives right after the return
            // can interrupt it.
            Thread thread = threadFactory.newThread(proc);
            proc.thread = thread;
            thread.start();
            return channel;

        } catch (Exception e) {
            // ReplicationExceptions pass through unchanged. Anything else, including runtime
            // errors from ZFS calls, becomes UNKNOWN with the cause attached.
            if (e instanceof ReplicationException)
                throw (ReplicationException) e;
            throw new ReplicationException(ReplicationErrorCode.UNKNOWN,
                    "Failed to prepared replication task " + task + ".", e);
        }
    }

    /**
     * Copy variant of prepareReplication. It checks the license only for sources from another
     * cluster and does no active-source validation, snapshot cleanup or resume; any run already on
     * the dataset is aborted. Force rollback is set every time.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public ReplicationChannel prepareCopy(ReplicationConfig config, ReplicationTask task,
            ZebiInfo zebiInfo) {

        // Check the license only for a source from another cluster
        if ( null!=zebiInfo
                && !StringUtil.equals(zebiInfo.getHaId(),clusterService.getManagementGuid()))
        {
            // A source whose HA id equals this cluster's management GUID skips the license check.
            replicationSourceLicensingService.checkIfSourceIsLicensed(zebiInfo);
        }


        logger.debug("In prepareCopy for the Task:{} and the source Zebi:{}",
                task);
        try {

            logger.debug("ReplicationTask is {}", task);

            String dstDataSet = task.getSrcDataSet();
            // Get pool to check if it is under offlining
            String poolName = dstDataSet.substring(0, dstDataSet.indexOf('/'));
            PoolResource poolResource = poolResourceService.getPoolResource(poolName);
            if (null == poolResource || poolResource.isCoolingOffPeriod()) {
                throw new ReplicationException(ReplicationErrorCode.POOL_OFFLINING,
                        "Failed to prepared replication task " + task + ".");
            }

            ReplicationRecvProc proc = null;
            // Remove the existing receive process
            synchronized (this) {
                proc = activeReplication.get(dstDataSet);

                if (null != proc)
                    activeReplication.remove(dstDataSet);
            }

            if (null != proc) {

                final ReplicationRecvProc abortProc = proc;
                Thread abortThread = new Thread(new Runnable() {
                    public void run() {
                        logger.debug("Aborting old replication recv process {].", abortProc);
                        abortProc.abort();
                        logger.debug("Aborted old replication recv process {].", abortProc);
                    }
                });
                abortThread.start();
                try {
                    abortThread.join();
                } catch (InterruptedException ie) {
                    logger.warn("Waiting abort old replication recv process to finish.", ie);
                }
                proc = null;
            }

            task.setForceRollback(true);

            proc = new ReplicationRecvProc(task);

            // For COPY scope, the copy task id is kept so that abandonReplicationByPool can abort
            // the copy side as well.
            if (config.getScopeOption().equals(ReplicationConfig.ScopeOption.COPY))
                proc.copyTaskGUID = copyService.getCopyTaskGUID(config.getRemotePoolName(), config.getConfigGuid());
            ReplicationChannel channel;
            synchronized (this) {
                if (poolResource.isCoolingOffPeriod()) {
                    throw new ReplicationException(ReplicationErrorCode.POOL_OFFLINING,
                            "Failed to prepared replication task " + task + ".");
                }
                // Registration, receive setup and thread start all happen while holding the
                // service lock, so other synchronized methods wait until zfs receive is open.
                activeReplication.put(dstDataSet, proc);
                try {
                    channel = proc.prepareReplication();
                } catch (Exception e) {
                    activeReplication.remove(dstDataSet);
                    logger.error("Fail to prepare replication task {}: caused by {}", task, e);
                    throw e;
                }

                Thread thread = threadFactory.newThread(proc);
                proc.thread = thread;
                thread.start();
            }
            return channel;

        } catch (Exception e) {
            if (e instanceof ReplicationException)
                throw (ReplicationException) e;
            throw new ReplicationException(ReplicationErrorCode.UNKNOWN,
                    "Failed to prepared replication task " + task + ".", e);
        }
    }


    /**
     * Returns the last entry of the listing as the newest snapshot, or null when the base dataset
     * has none.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#read")
    public String getLastSnapshot(ReplicationConfig config) {
        List<String> snapshotNames = snapshotHelper.listSnapshot(config.getBaseDataSetName());
        int size = snapshotNames.size();

        return size > 0 ? snapshotNames.get(size - 1) : null;
    }

    /**
     * Maps the base dataset and each descendant filesystem from filesystems(true) to its snapshot
     * names. Snapshot objects in that listing are skipped, and each child handle is disposed.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#read")
    public Map<String, List<String>> listSnapshot(ReplicationConfig config) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        String projectDatasetName = config.getBaseDataSetName();
        ZFSObject baseObject = libzfs.open(projectDatasetName);
        map.put(projectDatasetName, snapshotHelper.listSnapshot(baseObject));

        List<ZFSObject> children = baseObject.filesystems(true);
        for (ZFSObject child : children) {
            if (!(child instanceof ZFSSnapshot)) {
                map.put(child.getName(), snapshotHelper.listSnapshot(child));
            }
            child.dispose();
        }
        baseObject.dispose();
        return map;
    }

    /**
     * Same as the config form, for a dataset name given directly.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#read")
    public Map<String, List<String>> listSnapshot(String projectDatasetName) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();

        ZFSObject baseObject = libzfs.open(projectDatasetName);
        map.put(projectDatasetName, snapshotHelper.listSnapshot(baseObject));

        List<ZFSObject> children = baseObject.filesystems(true);
        for (ZFSObject child : children) {
            if (!(child instanceof ZFSSnapshot)) {
                map.put(child.getName(), snapshotHelper.listSnapshot(child));
            }
            child.dispose();
        }
        baseObject.dispose();
        return map;
    }

    /**
     * Returns snapshots of the base dataset only, not of its descendants, listed with a
     * PoolStoppableChecker built from the dataset's pool resource. The returned snapshot handles
     * are not disposed here.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    public List<ZFSSnapshot> getSnapshotList(ReplicationConfig config) {

        String projectDatasetName = config.getBaseDataSetName();
        ZFSObject object = libzfs.open(projectDatasetName);
        PoolResource poolResource = poolResourceService.getPoolResourceByDataset(object.getName());
        List<ZFSSnapshot> snapshots = object.snapshotList(new PoolStoppableChecker(poolResource));
        object.dispose();
        return snapshots;
    }

    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    public List<ZFSSnapshot> getSnapshotListAfter(ReplicationConfig config, Long createdTime) {

        List<ZFSSnapshot> snapshotsAfter = new ArrayList<ZFSSnapshot>();
        String projectDatasetName = config.getBaseDataSetName();
        ZFSObject object = libzfs.open(projectDatasetName);
        PoolResource poolResource = poolResourceService.getPoolResourceByDataset(object.getName());
        List<ZFSSnapshot> snapshots = object.snapshotList(new PoolStoppableChecker(poolResource));
        for (ZFSSnapshot snapshot : snapshots) {
            String creationTimeInEpoch = snapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
            long timeInEpoch = Long.parseLong(creationTimeInEpoch);
            if (timeInEpoch >= createdTime) {
                snapshotsAfter.add(snapshot);
            }
        }
        object.dispose();
        return snapshotsAfter;
    }

    /**
     * Resumes only a running process for an equal task, returning its channel with the received
     * byte count as starting position. A missing or different process yields null rather than an
     * exception.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public synchronized ReplicationChannel resumeReplication(ReplicationTask task) {
        ReplicationRecvProc proc = activeReplication.get(task.getSrcDataSet());

        if ((null != proc) && task.equals(proc.task)) {
            proc.prepareResume();
            proc.channel.setStartingPosition(proc.status.getReceivedDataSize());
            return proc.channel;
        }

        if (proc == null) {
            logger.debug("resumeReplication returned null as there is no receive process for the task:{}", task);
        } else if (!task.equals(proc.task)) {
            logger.debug("resumeReplication returned null as active process task:{} does not match the specified task:{}", proc.task, task);
        }

        return null;
    }

    @Override
    public ReplicationTaskStatus startReplication(ReplicationTask task) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * Any dataset whose name lacks "Replica" is refused with a SecurityException. Only names
     * containing it reach destroySnapshotWithHolds.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void destroySnapshot(String datasetName, String snapshotName) {
        logger.trace("Destroying snapshot {}@{}.", datasetName, snapshotName);
        if (datasetName.contains("Replica")) {
            snapshotHelper.destroySnapshotWithHolds(datasetName, snapshotName);
        } else {
            logger.error("Trying to destroy a non-replication snapshot.");
            throw new SecurityException("Destroying a non-replica snapshot it not allowed in Replication Service.");
        }
    }

    /**
     * A running process is aborted. For a finished task whose last status was COMPLETED, the end
     * snapshot is destroyed, undoing the received snapshot. A task found in neither map throws
     * UNKNOWN; other finished states do nothing.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void abortReplication(ReplicationTask task) {
        logger.debug("Aborting replication task:{}.", task);
        ReplicationRecvProc proc = activeReplication.get(task.getSrcDataSet());
        if (null == proc) {
            ReplicationTaskStatus status = inactiveReplication.get(task.getSrcDataSet());
            if (null == status) {
                throw new ReplicationException(ReplicationErrorCode.UNKNOWN,
                        "Unable to find " + task);
            }
            if (status.getCurrentStatus() == State.COMPLETED) {
                destroySnapshot(task.getSrcDataSet(), task.getEndSnapshot());
            }
        } else {
            proc.abort();
        }

    }


    /**
     * Aborts every running receive on a pool that is going offline. The prefix includes the slash,
     * so pool "tank" does not match "tank2/Replica/p1".
     */
    public void abandonReplicationByPool(String poolName) {
        logger.debug("Abandoning target replication on pool:{}.", poolName);
        String destDataset = poolName + "/";
        Set<Entry<String, ReplicationRecvProc>> set = null;
        // The entry set is a live view of the concurrent map. Iterating it does not throw
        // ConcurrentModificationException while receive threads remove their entries.
        synchronized (this) {
            set = activeReplication.entrySet();
        }
        for (Entry<String, ReplicationRecvProc> entry : set) {
            String dataset = entry.getKey();
            if (dataset.startsWith(destDataset)) {
                ReplicationRecvProc proc = entry.getValue();
                if (null != proc) {

                    logger.debug("Abandoning target replication task {}.", proc.task);
                    try {
                        // Status is set to ERROR with the POOL_OFFLINING code and message before
                        // abort(). The copy side is then aborted with the stored copy task id,
                        // which stays null for tasks not prepared through prepareCopy with COPY
                        // scope.
                        proc.status.setCurrentStatus(State.ERROR);
                        proc.status.setErrMsg(ReplicationErrorCode.POOL_OFFLINING.getErrorDetails().getErrorMessage());
                        proc.status.setErrorCode(ReplicationErrorCode.POOL_OFFLINING.ordinal());
                        proc.abort();
                        copyService.abortReceivingProcess(poolName, proc.copyTaskGUID);
                    } catch (Exception e) {
                        logger.error("Unable to abort replcation task of pool"+poolName, e);
                    }
                }
            }
        }
    }

    /**
     * Pauses a running process. A finished task is accepted without action, and one unknown in
     * both maps throws UNKNOWN.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void pauseReplicationTask(ReplicationTask task) {
        logger.debug("Pausing replication task:{}.", task);
        ReplicationRecvProc proc = activeReplication.get(task.getSrcDataSet());
        if (null == proc) {
            ReplicationTaskStatus status = inactiveReplication.get(task.getSrcDataSet());
            if (null == status) {
                throw new ReplicationException(ReplicationErrorCode.UNKNOWN,
                        "Unable to find " + task);
            }
        } else {
            proc.pause();
        }
    }

    /**
     * Retention path driven by the oldest auto snapshot the source still needs. Auto snapshots
     * older than that one, and surplus replica snapshots, are destroyed on the base dataset and
     * its descendants. The newest replica snapshot is kept.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#operate")
    public void finishReplication(ReplicationConfig config, String oldestAutosnapshot) {

        logger.debug("Finishing replication at replica Pool:'{}', Project:'{}'",
                config.getPoolName(), config.getProjectName());


        // Without source permission, the last snapshot name, dedup, channel option and sparse flag
        // are copied into the first local config record with this GUID.
        if (!config.isSourcePermission()) {
            PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());

            JdbcReplicationConfigDao dao =
                    poolResource.getDao(JdbcReplicationConfigDao.class);
            List<ReplicationConfig> dbConfigs = dao.findByConfigGuid(config.getConfigGuid());
            if (!dbConfigs.isEmpty() && dbConfigs.size() > 0) {
                ReplicationConfig localDbCOnfig = dbConfigs.get(0);
                localDbCOnfig.setLastSnapshotName(config.getLastSnapshotName());
                localDbCOnfig.setDedup(config.isDedup());
                localDbCOnfig.setChannelOption(config.getChannelOption());

                localDbCOnfig.setSparse(config.isSparse());

                dao.update(localDbCOnfig);
            }
        }


        // replicaTimeInEpoch stays 0 when no snapshot is named or it cannot be opened; then no
        // auto snapshot is selected for deletion.
        long replicaTimeInEpoch = 0;
        if (!StringUtil.isEmpty(oldestAutosnapshot)) {
            ZFSObject zfsObject = null;
            try {
                // Cleanup auto-snapshot based on the given snapshot ctime
                zfsObject = libzfs.open(config.getBaseDataSetName() + "@" + oldestAutosnapshot);
            } catch (ZFSException ze) {
                logger.warn("snapshot '{}@{}' not found to cleanup.",
                        config.getBaseDataSetName(), oldestAutosnapshot);
            }
            if (zfsObject != null) {
                String creationTimeInEpoch = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
                replicaTimeInEpoch = Long.parseLong(creationTimeInEpoch);
                zfsObject.dispose();
            }
        }

        List<String> snapshotNames = snapshotHelper.listSnapshot(config.getBaseDataSetName(), 1);
        List<String> snapshotsTodelete = new ArrayList<String>();
        List<String> autoSnapshotNames = new ArrayList<String>();
        if (replicaTimeInEpoch != 0) {
            // Find out the old Auto snapshots that no longer needed by replica
            ZFSObject object = libzfs.open(config.getBaseDataSetName());
            autoSnapshotNames = snapshotHelper.filterAutoSnapshots(snapshotHelper.listNoCloneSnapshotBefore(
                    object, replicaTimeInEpoch));
            object.dispose();
        }

        snapshotsTodelete.addAll(autoSnapshotNames);

        List<String> allAutoSnapshotNames = snapshotHelper.filterAutoSnapshots(snapshotNames);
        List<String> repSnapshotNames = snapshotHelper.filterReplicaSnapshot(snapshotNames);

        // The newest replica snapshot is kept and is also used as a guard when deleting below. An
        // empty replica list makes this get(-1) throw.
        String current_snapshot = repSnapshotNames.get(repSnapshotNames.size() - 1);
        // Option 0 keeps only the newest replica snapshot; for example, 4 replica snapshots lose
        // the first 3.
        if (config.getSnapshotOption() == 0) {
            for (int i = 0; i < (repSnapshotNames.size() - 1); i++) {
                snapshotsTodelete.add(repSnapshotNames.get(i));
            }
        } else {
            // Otherwise the limit counts replica snapshots and surviving auto snapshots together,
            // with one extra. Example: 5 replica and 4 auto, 1 of them already marked, option 4: 3
            // auto remain, max is 5, delRepSize is 5 + 3 - 5 = 3, so the first 3 replica snapshots
            // go. The loop stops at size - 1, so the newest is not included.
            logger.debug("Maximum snapshot is set to {}.", config.getSnapshotOption());
            int autosnapsRemainCount = allAutoSnapshotNames.size() - snapshotsTodelete.size();
            int maxSnapshot = config.getSnapshotOption() + 1;
            int delRepSize = repSnapshotNames.size() + autosnapsRemainCount - maxSnapshot;
            for (int i = 0; (i < repSnapshotNames.size() - 1) && (i < delRepSize); i++) {
                snapshotsTodelete.add(repSnapshotNames.get(i));
            }
        }

        if (snapshotsTodelete.size() > 0) {
            logger.debug("There are {} replica snapshots, going to delete {} of them.",
                    snapshotNames.size(), snapshotsTodelete.size());

            ZFSObject projectZfsObject = null;
            try {
                projectZfsObject = libzfs.open(config.getBaseDataSetName());
                List<ZFSObject> list = new ArrayList<ZFSObject>();
                list.addAll(projectZfsObject.filesystems(true));
                list.add(projectZfsObject);

                for (int i = 0; i < snapshotsTodelete.size(); i++) {
                    String snapshotName = snapshotsTodelete.get(i);
                    logger.debug("Destroy replica snapshot name:{}", snapshotName);
                    for (ZFSObject z : list) {
                        // A snapshot is destroyed on a dataset only if that dataset also has the
                        // current replica snapshot; a failure is logged and the other datasets are
                        // still processed.
                        if ((libzfs.exists(z.getName() + "@" + current_snapshot)) && (libzfs.exists(z.getName() + "@" + snapshotName))) {
                            try {
                                snapshotHelper.destroySnapshotWithHolds(z.getName(), snapshotName);
                            } catch (Exception e) {
                                String msg = "Failed to destory snapshot '" + z.getName() + "@"
                                        + snapshotName + "'.";
                                logger.error(msg, e);
                            }
                        }
                    }
                }
                for (ZFSObject z : list) {
                    try {
                        z.dispose();
                    } catch (ZFSException ze) {
                        logger.debug("Failure to dispose {}.", z);
                    }
                }


            } catch (Exception e) {
                // Do not interfere cleanup if any failure happened.
                logger.error("Failure to execute snapshot retain policy on '"
                        + config.getBaseDataSetName() + "'.", e);
            }
        }
    }

    /**
     * Retention path driven by snapshot schedules. It updates the local config record as the other
     * overload does, prunes auto snapshots through SnapshotCleanerService, then keeps the newest
     * getSnapshotOption() + 1 replica snapshots and reports how many existed before the deletion.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#operate")
    public ReplicaRetention finishReplication(ReplicationConfig config,
                                              List<SnapshotSchedule> schedules) {
        logger.debug("Finishing replication at replica Pool:'{}', Project:'{}'",
                config.getPoolName(), config.getProjectName());


        if (!config.isSourcePermission()) {
            PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
            JdbcReplicationConfigDao dao =
                    poolResource.getDao(JdbcReplicationConfigDao.class);
            List<ReplicationConfig> dbConfigs = dao.findByConfigGuid(config.getConfigGuid());
            if (!dbConfigs.isEmpty() && dbConfigs.size() > 0) {
                ReplicationConfig localDbCOnfig = dbConfigs.get(0);
                localDbCOnfig.setLastSnapshotName(config.getLastSnapshotName());
                localDbCOnfig.setDedup(config.isDedup());
                localDbCOnfig.setChannelOption(config.getChannelOption());

                localDbCOnfig.setSparse(config.isSparse());

                dao.update(localDbCOnfig);
            }
        }

        // The given schedules are replaced by the list replicationConfigService returns for the
        // replica pool and project, and only that list is cleaned.
        schedules =replicationConfigService.getSnapshotSchedulesForReplica(config.getPoolName(),
                config.getProjectName(), schedules);

        for (SnapshotSchedule ss : schedules) {
            try {
                logger.trace("Cleanup (beyond {}) auto snapshots for schedule path:{}@Auto-{}",
                        ss.getMaxNumberOfSnapshots(),
                        ss.getDatasetPath(), ss.getFullSnapshotSuffix());
                // A failing schedule is logged and the next one is still processed.
                snapshotCleanerService.processDeleteForSnapshotSchedule(ss, false);
            } catch (Exception e) {
                logger.error("Error in deleting process of snapshot schedule: {}",
                        ss.getSnapshotSuffix(), e);
            }
        }


        List<String> snapshotNames = snapshotHelper.listSnapshot(config.getBaseDataSetName(), 1);
        List<String> repSnapshotNames = snapshotHelper.filterReplicaSnapshot(snapshotNames);
        List<String> snapshotsTodelete = new ArrayList<String>();
        logger.debug("Additional replica snapshot is set to {}.", config.getSnapshotOption());
        // Example: 6 replica snapshots with option 2 give delRepSize 3, so the first 3 listed are
        // deleted and 3 are kept. A count at or below option + 1 gives 0 or less and deletes
        // nothing.
        int delRepSize = repSnapshotNames.size() - config.getSnapshotOption() - 1;
        for (int i = 0; i < delRepSize; i++) {
            snapshotsTodelete.add(repSnapshotNames.get(i));
        }
        snapshotHelper.deleteDescendentSnapshot(snapshotsTodelete, config.getBaseDataSetName(), true);

        ReplicaRetention retention = new ReplicaRetention(config.getRemotePoolName(),
                config.getRemoteProjectName(), config.getProjectGuid(), config.getConfigGuid());
        // The count is taken before deletion, so with 6 snapshots and option 2 the retention
        // reports 6 and POLICY_MET, because 6 > 3.
        retention.setTargetReplicaCount(repSnapshotNames.size());
        if (repSnapshotNames.size() > (config.getSnapshotOption() + 1)) {
            logger.debug("replica retention policy is met for {}.",
                    config.getBaseDataSetName());
            retention.setCleanState(ReplicaRetention.CleanupState.POLICY_MET);
        }
        return retention;
    }

    /**
     * Same replica pruning and retention report as the schedule-driven finishReplication, without
     * the config update or the auto snapshot cleanup.
     */
    @Override
    public ReplicaRetention removeReplicaSnapshots(ReplicationConfig config) {
        List<String> snapshotNames = snapshotHelper.listSnapshot(config.getBaseDataSetName(), 1);
        List<String> repSnapshotNames = snapshotHelper.filterReplicaSnapshot(snapshotNames);
        List<String> snapshotsTodelete = new ArrayList<String>();
        logger.debug("Additional replica snapshot is set to {}.", config.getSnapshotOption());
        int delRepSize = repSnapshotNames.size() - config.getSnapshotOption() - 1;
        for (int i = 0; i < delRepSize; i++) {
            logger.trace("removeReplicaSnapshots adding snapshotTodelete  {}", repSnapshotNames.get(i));
            snapshotsTodelete.add(repSnapshotNames.get(i));
        }

        snapshotHelper.deleteDescendentSnapshot(snapshotsTodelete, config.getBaseDataSetName(), true);

        ReplicaRetention retention = new ReplicaRetention(config.getRemotePoolName(),
                config.getRemoteProjectName(), config.getProjectGuid(), config.getConfigGuid());
        logger.debug("removeReplicaSnapshots setting Replicacount {}", repSnapshotNames.size());
        retention.setTargetReplicaCount(repSnapshotNames.size());
        if (repSnapshotNames.size() > (config.getSnapshotOption() + 1)) {
            logger.debug("replica retention policy is met for {}.",
                    config.getBaseDataSetName());
            retention.setCleanState(ReplicaRetention.CleanupState.POLICY_MET);
        }

        return retention;
    }

    /**
     * Undoes an interrupted run on the base dataset and all its descendant filesystems. Failures
     * on a single dataset are logged and the loop continues; a failure opening the project is only
     * logged.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#operate")
    public void abortReplicationProcess(ReplicationConfig config) {
        logger.debug("abortReplication replication process at replica Pool:'{}', Project:'{}'",
                config.getPoolName(), config.getProjectName());

        ZFSObject projectZfsObject = null;
        try {
            projectZfsObject = libzfs.open(config.getBaseDataSetName());
            List<ZFSObject> list = new ArrayList<ZFSObject>();
            list.addAll(projectZfsObject.filesystems(true));
            list.add(projectZfsObject);

            // With no last snapshot recorded, every listed snapshot is destroyed; otherwise each
            // dataset that has the last snapshot is rolled back to it.
            boolean isFirst = StringUtil.isEmpty(config.getLastSnapshotName()) ? true : false;
            for (ZFSObject z : list) {
                if (isFirst) {
                    List<String> snapshotNames = snapshotHelper.listSnapshot(z, 0);
                    for (String snapname : snapshotNames) {
                        logger.debug("Destroy replica snapshot name:{}", snapname);

                        if (libzfs.exists(z.getName() + "@" + snapname)) {
                            try {
                                snapshotHelper.destroySnapshotWithHolds(z.getName(), snapname);
                            } catch (Exception e) {
                                String msg = "Failed to destory snapshot '" + z.getName() + "@"
                                        + snapname + "'.";
                                logger.error(msg, e);
                            }
                        }
                    }
                } else {
                    try {
                        if (libzfs.exists(z.getName() + "@" + config.getLastSnapshotName())) {
                            logger.debug("rollback Snapshot  to name:{}@{}", z.getName(), config.getLastSnapshotName());
                            snapshotHelper.rollbackSnapshot(z.getName(), config.getLastSnapshotName());
                        }
                    } catch (Exception e) {
                        String msg = "Failed to rollback to snapshot '" + z.getName() + "@"
                                + config.getLastSnapshotName() + "'.";
                        logger.error(msg, e);
                    }
                }
            }

            for (ZFSObject z : list) {
                try {
                    z.dispose();
                } catch (ZFSException ze) {
                    logger.debug("Failure to dispose {}.", z);
                }
            }


        } catch (Exception e) {
            // Do not interfere cleanup if any failure happened.
            logger.error("Failure to execute snapshot retain policy on '"
                    + config.getBaseDataSetName() + "'.", e);
        }
    }

    /**
     * Validates both snapshot names first: a missing 'from' only warns, while a missing 'to'
     * throws UNKNOWN. An empty 'to' destroys the whole dataset with holds instead of rolling back.
     * A ZFSException from either path becomes ZFS_DESTROY_ERROR.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void rollbackSnapshot(String datasetName, String fromSnapshotName,
                                 String toSnapshotName) {
        logger.trace("Rollback dataset '{}' from snapshot '{}' to snapshot '{}'.", datasetName,
                fromSnapshotName, toSnapshotName);
        List<String> snapshots = snapshotHelper.listSnapshot(datasetName);
        boolean fromFound = false;
        boolean toFound = false;
        for (int i = 0; i < snapshots.size(); i++) {
            String snapshot = snapshots.get(i);
            if (ObjectUtil.equals2(fromSnapshotName, snapshot)) {
                fromFound = true;
            } else if (ObjectUtil.equals2(toSnapshotName, snapshot)) {
                toFound = true;
            }
        }
        if (!StringUtil.isEmpty(fromSnapshotName) && !fromFound) {
            logger.warn("Rolling back snapshot '{}' from '{}' to '{}', but 'from' snapshot '{}' is" +
                            " not found.",
                    datasetName, fromSnapshotName, toSnapshotName, fromSnapshotName);
        }
        if (!StringUtil.isEmpty(toSnapshotName) && !toFound) {
            String msg = "Rolling back snapshot '" + datasetName + "' from '" + fromSnapshotName
                    + "' to '" + toSnapshotName + "', but snapshot '" + toSnapshotName
                    + "' is not found.";
            logger.error(msg);
            throw new ReplicationException(ReplicationErrorCode.UNKNOWN, msg);
        }

        try {
            if (StringUtil.isEmpty(toSnapshotName)) {
                logger.trace("Calling destroy dataset '{}' from snapshot '{}' to snapshot '{}'.",
                        datasetName, fromSnapshotName, toSnapshotName);
                snapshotHelper.destroyDatasetWithHolds(datasetName);
            } else {
                logger.trace("Calling rollback snapshot with holds to rollback to '{}@{}.",
                        datasetName, toSnapshotName);
                snapshotHelper.rollbackSnapshotWithHolds(datasetName, toSnapshotName);
            }
        } catch (ZFSException ze) {
            String msg = "Unable to rollback to snapshot '" + datasetName + "'@'" + toSnapshotName + "',";
            throw new ReplicationException(ReplicationErrorCode.ZFS_DESTROY_ERROR, msg, ze);
        }
    }

    /**
     * Scheduler callback: the token and pool are ignored, and a scan is queued on the
     * single-thread executor, so overlapping triggers run one after another.
     */
    @Override
    public void run(String token, String poolName) {
        scannerExecutor.execute(activeScanner);
    }

    /**
     * Heartbeat check over all running processes: a process whose flag is still false from the
     * previous scan is aborted, and the others have their flag cleared. A quiet process survives
     * one interval and is aborted at the next scan. With scans five minutes apart, for example,
     * that happens after 5 to 10 minutes without a connect or read.
     */
    private class ActiveScanner implements Runnable {

        public void run() {
            logger.trace("Waking up replication target active scanner..");
            int aborted = 0;
            int active = 0;

            for (ReplicationRecvProc proc : activeReplication.values()) {
                if (!proc.isActive()) {
                    logger.debug("process is inactive for the task:{}, aborting this.", proc.task);
                    // abort() runs on the scanner thread and waits for the zfs receive teardown,
                    // so later processes are checked only after it returns.
                    proc.abort();
                    logger.debug("process is inactive for the task:{}, aborted.", proc.task);
                    aborted++;
                    continue;
                }
                proc.setActive(false);
                logger.debug("set this process task to inactive, task:{}", proc.task);
                active++;
            }
            logger.trace("Found {} active replication tasks, aborted {} inactive replication tasks.", active, aborted);
        }
    }

    @Override
    public ReplicationTargetPortConfig getReplicationTargetPortConfig(String zebiId) {
        return replicationPortConfigService.getLocalReplicationTargetPortConfig(zebiId);
    }

    @Override
    public List<Integer> checkIfPortsInUse(List<String> mIds, ReplicationTargetPortConfig replicationTargetPortConfig) {
        return replicationPortConfigService.checkIfPortsInUse(mIds, replicationTargetPortConfig);
    }

    @Override
    @Secured("method#replication#operate#read")
    public void saveTargetPortConfig(ReplicationTargetPortConfig replicationTargetPortConfig) {
        replicationPortConfigService.saveReplicationTargetPortConfig(replicationTargetPortConfig);
    }


    @Override
    @Secured({"method#replication#operate#all"})
    public void cleanUpReplicationTarget(String targetHost, ZebiInfo zebiInfo) {
        // Delete the machine account of this source for the given target.
        UserAccount userAcc = userAccountService.findByName
                (zebiInfo.getHaId() + '-' + targetHost.replace(".", "_"));
        if (userAcc != null) {
            userAccountService.deleteAccount(userAcc, false);
        }

        // Delete the port config once no machine account of the source is left.
        if (null == userAccountService.findByMatchingNameType(zebiInfo.getZebiGuId(), UserAccount.Type.MACHINE)) {
            replicationPortConfigService.deleteTargetPortConfig(zebiInfo);
        }

        replicationSourceLicensingService.unregisterReplicationSource(zebiInfo);
        // HA sources are named by their array management host name and others by their local host
        // name, in both the log and the event.
        String sourceHostname = zebiInfo.isHa() ? zebiInfo.getArrayMgmtHostName() : zebiInfo.getLocalHostName();
        String desc = "Source '" + sourceHostname + "' unregistered for replication with target as '"
                + targetHost + "'.";
        String msg = zebiInfo.getCustomerInfo().getCustomerName() + " unregistered source '"
                + sourceHostname + "' for replication with target as '"
                + targetHost + "'.";
        logger.info(msg);
        ReplicationEventData replicationEventData = new ReplicationEventData();
        ReplicationEventTypeIF replicationEventTypeIF = ReplicationEventTypeIF.REPLICATION_TARGET_DELETED;
        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
                sourceHostname, "replication-target-service", desc, msg);
        eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, replicationEventTypeIF,
                eventGeneralData, replicationEventData);
    }

    @Override
    @Secured("method#replication#read")
    public Long getReplicationVersion() {

        return OBJ_ID;

    }

    /**
     * Creates the replica project for a new config. It rejects a newer config version or a project
     * already present under Replica or Local. It then creates the project under <pool>/Replica
     * with the source name and canmount=off, stores the config in the pool's DAO and records the
     * active source.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#operate")
    public void addReplication(ReplicationConfig config) {
        logger.debug("Adding replication config:{}.", config);

        // Get version and check compatibility
        long version = 1L;
        try {
            // A missing or unreadable version is logged and treated as 1, which passes the check
            // below.
            version = config.getReplicationVersion().intValue();
        } catch (Exception e) {

            logger.error("Replication config version is not compatible. Supported version is:{}", IReplicationService.OBJ_ID);
        }
        if (version > IReplicationService.OBJ_ID) {

            throw new ReplicationException(ReplicationErrorCode.REPLICATION_VERSION_NOT_COMPATIBLE, "Specified " +
                    "replication config version is not compatible. Supported version is:'" + IReplicationService.OBJ_ID + "'");
        }
        ZFSObject zfsObject = null;
        try {
            zfsObject = libzfs.open(config.getBaseDataSetName());
            zfsObject.dispose();

        } catch (ZFSException e) {

        }

        // zfsObject is non-null only if open succeeded, i.e. the dataset exists. The handle is
        // already disposed; only the reference is tested.
        if (null != zfsObject) //if project exists, throw exception
        {
            throw new ReplicationException(ReplicationErrorCode.TARGET_PROJECT_EXIST,
                    "Project '" + config.getProjectName() + "' already exists at Replica Pool:'"
                            + config.getPoolName() + "'!");
        }

        try {
            String localprojectname = config.getPoolName()+"/"+"Local"+"/"+config.getProjectName();
            zfsObject = libzfs.open(localprojectname);
            zfsObject.dispose();

        } catch (ZFSException e) {

        }
        if (null != zfsObject ) //if project exists, throw exception
        {
            throw new ReplicationException(ReplicationErrorCode.TARGET_PROJECT_EXIST,
                    "Project '" + config.getProjectName() + "' already exists at Local Pool:'"
                            + config.getPoolName() + "/Local'!");
        }
        // Opening <pool>/Replica throws ZFSException if it is missing, and that reaches the caller
        // unwrapped.
        zfsObject = libzfs
                .open(config.getPoolName() + "/" + "Replica");
        logger.info("Replica under {} is opened.", config.getPoolName());

        Map<String, String> props = buildBaseDataSetProperties(config);
        logger.info("Creating {}.", config.getBaseDataSetName());
        ZFSObject targetDs = zfsObject.createFileSystem(config.getProjectName(), props);
        zfsObject.dispose();
        logger.info("Created {} returned {}.", config.getBaseDataSetName(), targetDs);

        if (null == targetDs) {
            throw new ReplicationException(ReplicationErrorCode.UNKNOWN,
                    "Failed to create ZFS filesystem for Target Project '"
                            + config.getProjectName() + "' at pool '"
                            + config.getPoolName() + "'!");
        }

        PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
        JdbcReplicationConfigDao dao =
                poolResource.getDao(JdbcReplicationConfigDao.class);
        // The config row is written only after the filesystem has been created.
        dao.insert(config);
        targetDs.dispose();

        replicationPopulateService.setActiveReplicationSource(config);

    }

    /**
     * After validating the calling source, unpopulates every config of the project, not only the
     * given one, and drops its active source. With clean, child filesystems are destroyed first,
     * then volumes, then the project, each with holds. A missing project is only logged; a failure
     * after it was opened is rethrown as ZFS_DESTROY_ERROR.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void removeReplicationConfig(ReplicationConfig config, boolean clean) {
        logger.debug("Removing replication config {} with clean={}.", config, clean);
        validateReplicationSource(config);
        PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());

        JdbcReplicationConfigDao dao =
                poolResource.getDao(JdbcReplicationConfigDao.class);
        List<ReplicationConfig> configs = dao.findByProjectGuid(config.getProjectGuid());
        unPopulateReplicationConfig(configs);
        replicationPopulateService.removeActiveReplicationSourceByProject(config);

        if (clean) {
            ZFSObject projectZO = null;
            try {
                projectZO = libzfs.open(config.getBaseDataSetName());

                List<ZFSFileSystem> shares = projectZO.children(ZFSFileSystem.class);
                for (ZFSFileSystem fs : shares) {
                    snapshotHelper.destroyDatasetWithHolds(fs);
                    fs.dispose();
                }

                List<ZFSVolume> luns = projectZO.children(ZFSVolume.class);
                for (ZFSVolume l : luns) {
                    snapshotHelper.destroyDatasetWithHolds(l);
                    l.dispose();
                }
                snapshotHelper.destroyDatasetWithHolds(projectZO);
                projectZO.dispose();
            } catch (ZFSException e) {
                if (null != projectZO) {
                    String msg = "Failed to destroy dataset '" + config.getBaseDataSetName() + "'.";
                    logger.error(msg, e);
                    throw new ReplicationException(ReplicationErrorCode.ZFS_DESTROY_ERROR, msg, e);
                }
                logger.error("Dataset {} does not exist.", config.getBaseDataSetName());
            }
        }
    }

    /**
     * Removes the replication config from this target unless the replication is paused or
     * running.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured("method#replication#operate")
    public void depart(ReplicationConfig config) {
        logger.debug("depart Removing replication config:{}.", config);

        PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());

        JdbcReplicationConfigDao dao =
                poolResource.getDao(JdbcReplicationConfigDao.class);
        List<ReplicationConfig> configs = dao.findByConfigGuid(config.getConfigGuid());
        // The lookup is by config GUID; an unknown GUID leaves nothing to remove, and the call
        // returns quietly.
        if (configs != null && !configs.isEmpty()) {
            ReplicationConfig localConfig = configs.get(0);
            if (localConfig.isPaused()) {
                throw new ReplicationException(ReplicationErrorCode.REPLICATION_PAUSED,
                        "Replication is currently in paused state, can not be departed.");
            }
            // The running check uses the local config record, not the caller's copy.
            ReplicationStatus status = replicationConfigService.getReplicationStatus(localConfig);
            if (null != status && status.isRunningState()) {
                throw new ReplicationException(ReplicationErrorCode.REPLICATION_RUNNING,
                        "Replication is currently running, can not be departed.");
            }
            replicationConfigService.deleteReplicationConfig(localConfig);
        }
    }


    /**
     * The argument is a full snapshot name such as "tank/Replica/p1@snap3", checked through
     * datasetExists.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public boolean snapshotExists(String snapshot) {
        return snapshotHelper.datasetExists(snapshot);
    }

    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void isValidSourceRole(ReplicationConfig config) {
        validateReplicationSource(config);
    }

    /**
     * Every config's source is validated before any is written, so one invalid source stores none.
     * Each config is then created or updated, and enableReplicationSchedule is called with false.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_OBJECT, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void populateReplicationConfig(Project project, List<ReplicationConfig> configs) {
        logger.debug(" populateReplicationConfig for project:{} configs count:{}",
                project.getProjectName(), configs.size());
        validateReplicationSource(configs);
        for (ReplicationConfig config : configs) {
            replicationPopulateService.createUpdateConfig(config);
            replicationPopulateService.enableReplicationSchedule(config, false);
        }
    }

    /**
     * Unlike the project form, this does no source validation.
     */
    @Override
    public void populateReplicationConfig(ReplicationConfig config) {
        logger.trace(" populateReplicationConfig config project:" + config.getProjectName());
        replicationPopulateService.createUpdateConfig(config);
        replicationPopulateService.enableReplicationSchedule(config, false);
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_OBJECT, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void populateProjectSnapshotSchedule(Project project, List<SnapshotSchedule> snapshotSchedules) {
        logger.debug("populateProjectSnapshotSchedule for project:{}, count:{}",
                project.getProjectName(), snapshotSchedules.size());
        if (null != snapshotSchedules && !snapshotSchedules.isEmpty()) {
            // Point the schedules to the local project dataset and keep them inactive.
            for (SnapshotSchedule schedule : snapshotSchedules) {
                schedule.setDatasetPath(project.getZfsDataSetName());
                schedule.setActive(false);
            }
        }
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(project.getPoolName());
        jdbcSnapshotScheduleDao.updateTargetSchedulesForPath(project.getZfsDataSetName(), snapshotSchedules);
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_OBJECT, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void setSnapshotSchedulesSynced(ReplicationConfig config) {
        PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());

        JdbcReplicationConfigDao dao =
                poolResource.getDao(JdbcReplicationConfigDao.class);
        dao.setSnapshotSchedulesSyncedByConfigGuid(config.getConfigGuid());
    }


    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_OBJECT, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void populateSubProjectSnapshotSchedule(SubProject subProject, List<SnapshotSchedule> snapshotSchedules) {
        if (null != snapshotSchedules && !snapshotSchedules.isEmpty()) {
            // Point the schedules to the local subproject dataset and keep them inactive.
            for (SnapshotSchedule schedule : snapshotSchedules) {
                schedule.setDatasetPath(subProject.getZfsDataSetName());
                schedule.setActive(false);
            }
        }
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(subProject.getPoolName());
        jdbcSnapshotScheduleDao.updateTargetSchedulesForPath(subProject.getZfsDataSetName(), snapshotSchedules);
    }


    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_OBJECT, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void deleteReplicaProjectSnapshotSchedule(Project project, boolean isSubproject) {
        logger.debug("deleteReplicaProjectSnapshotSchedule project:"
                + project.getProjectName());

        // 1. delete all existing schedules for this project
        List<SnapshotSchedule> existSchedules = fetchSnapshotSchedulesForProject(project);
        for (SnapshotSchedule ss : existSchedules) {
            deleteShareSnapshotSchedule(ss);
        }
        if (isSubproject) {
            // 2. delete all existing schedules for its subprojects
            List<SubProject> subprojects = subProjectService.getShareAndVolumeList(project);
            logger.trace("snapshot schedules associated with the subprojects for projectName={}.",
                    project.getProjectName());
            for (SubProject subproject : subprojects) {
                deleteReplicaSubProjectSnapshotSchedule(subproject);
            }

        }
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_OBJECT, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void deleteReplicaSubProjectSnapshotSchedule (SubProject subproject) {
        logger.debug("deleteReplicaSubProjectSnapshotSchedule project:"
                + subproject.getProjectName());

        List<SnapshotSchedule> existSchedules = fetchSnapshotSchedulesForShare(subproject);
        for (SnapshotSchedule ss : existSchedules) {
            logger.trace("deleteShareSnapshotSchedule path={}.", ss.getDatasetPath());
            deleteShareSnapshotSchedule(ss);
        }
    }

    /**
     * No source validation here, unlike the project overload; removeReplicationConfig calls it
     * after doing its own validation.
     */
    @Override
    public void unPopulateReplicationConfig(List<ReplicationConfig> configs) {

        for (ReplicationConfig config : configs) {
            logger.debug("unPopulateReplicationConfig {} and config GUID={}.",
                    config, config.getConfigGuid());
            replicationPopulateService.unpopulateConfig(config);
        }
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_OBJECT, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void unPopulateReplicationConfig(Project project,
                                            List<ReplicationConfig> configs) {

        validateReplicationSource(configs);
        for (ReplicationConfig config : configs) {
            logger.trace("unPopulateReplicationConfig {} and config GUID={}.",
                    config, config.getConfigGuid());

            replicationPopulateService.unpopulateConfig(config);

        }
    }

    /**
     * Records the caller as active source first. The local config record is created only when none
     * exists for the config id, with enableReplicationSchedule called with false.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void setSourceRoleTakeOver(ReplicationConfig config) {
        logger.info("setSourceRoleTakeOver config:{}:", config);

        replicationPopulateService.setActiveReplicationSource(config);
        ReplicationConfig localDbConfig = replicationPopulateService.getReplicationConfigByConfigId(config);
        if (localDbConfig == null) {
            replicationPopulateService.createUpdateConfig(config);
            replicationPopulateService.enableReplicationSchedule(config, false);
        }

    }

    /**
     * Refuses while the local replication is running. Otherwise it brings the project down and
     * re-reads the local config, so makeTarget receives the record as bringDownProject left it.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void reverseRole(ReplicationConfig targetConfig) {
        logger.info("Reverse role for target {}", targetConfig);

        ReplicationConfig localConfig = replicationPopulateService.getReplicationConfigByConfigId(targetConfig);

        ReplicationStatus status = replicationConfigService.getReplicationStatus(localConfig);
        if (null != status && status.isRunningState()) {
            throw new ReplicationException(ReplicationErrorCode.REPLICATION_RUNNING,
                    "Replication is currently running, can not be reversed.");
        }


        replicationConfigService.bringDownProject(localConfig);

        localConfig = replicationPopulateService.getReplicationConfigByConfigId(targetConfig);
        replicationConfigService.makeTarget(localConfig);


    }

    private void renameProject(String oldName, String newName) {
        logger.trace("renameProject oldName={} newName={}.", oldName, newName);
        ZFSObject zfsObject = libzfs.open(oldName);
        try {
            zfsObject.rename(newName, false);
        } finally {
            zfsObject.dispose();
        }
    }

    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void createResolveConflictSnapshots(ReplicationConfig config) {
        Project project = projectService.findProject(config.getPoolName(), config.getProjectName(), true);
        if (project != null) {
            String conflictSnapshotName = snapshotHelper.generateSnapshotName("Auto-conflict-replica-");
            snapshotHelper.createResolveConflictSnapshots(project.getZfsDataSetName(), conflictSnapshotName);
        }

    }

    /**
     * Accepts the caller only if its active source GUID matches the recorded one, ignoring case,
     * and the replica project exists under <pool>/Replica. A changed remote host with the right
     * GUID is not an error; the stored record is updated to the new host.
     */
    private void validateReplicationSource(ReplicationConfig config) {

        logger.debug("validate Replication Source for config:{}", config);
        ReplicationActiveSource as = replicationPopulateService.getActiveReplicationSource(config);

        if (as == null) {
            logger.error("Can not find matching active source for incoming active source:{}", config.getActiveSourceGuid());
            throw new ReplicationException(ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER, "Specified source is " +
                    "not the current active host for incoming active source:'" +
                    config.getActiveSourceGuid() + "'");

        }
        String activeSource = as.getActiveSourceGuid();

        if (!activeSource.equalsIgnoreCase(config.getActiveSourceGuid())) {
            logger.error("not a valid source role host. active host={}, activeSource={}, configActiveSource={}",
                    as.getRemoteHost(), activeSource, config.getActiveSourceGuid());
            throw new ReplicationException(ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER, "Specified host is " +
                    "not the current active source role host. active source host is:'" +
                    as.getRemoteHost() + "'");
        }
        if (!StringUtil.equals(as.getRemoteHost(), config.getRemoteHost())) {
            logger.debug("For Config:{}, updating active source remoteHost from '{}' to '{}'",
                    config, as.getRemoteHost(), config.getRemoteHost());
            replicationPopulateService.setActiveReplicationSource(config);

        }

        String projectpath = config.getPoolName() + "/" + "Replica" +
                "/"+ config.getProjectName();

        if (!snapshotHelper.datasetExists(projectpath)) {
            logger.error("target project:{} is not in replica", projectpath);
            throw new ReplicationException(ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER,
                    "Target project '" + projectpath + "' is not in replica. Invalid " +
                            "active source.");

        }
        logger.trace("valid source role host={}", as.getRemoteHost());
    }

    /**
     * Stops at the first invalid config and throws its exception.
     */
    private void validateReplicationSource(List<ReplicationConfig> configs) {
        logger.debug("validate Replication Source for the configs count:{}", configs.size());
        for (ReplicationConfig config : configs) {
            validateReplicationSource(config);
        }
    }

    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void bringDownProject(ReplicationConfig config) {

        ReplicationConfig localConfig = replicationConfigService.getReplicationConfigByConfigId(config.getConfigGuid());
        replicationConfigService.bringDownProject(localConfig);

    }

    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void bringUpProject(ReplicationConfig config) {

        ReplicationConfig localConfig = replicationConfigService.getReplicationConfigByConfigId(config.getConfigGuid());
        replicationConfigService.bringUpProject(localConfig);

    }

    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void makeSource(ReplicationConfig config) {
        logger.debug("TargetService makeSource config:{}",config);
        ReplicationConfig localConfig = replicationConfigService.getReplicationConfigByConfigId(config.getConfigGuid());
        replicationConfigService.makeSource(localConfig);

    }

    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void makeTarget(ReplicationConfig config) {
        logger.debug("TargetService makeTarget config:{}",config);
        ReplicationConfig localConfig = replicationConfigService.getReplicationConfigByConfigId(config.getConfigGuid());
        replicationConfigService.makeTarget(localConfig);


    }

    /**
     * Existence is checked after creation, so a creation that fails without an exception still
     * ends in CONFIG_ERROR.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void createDataset(String name, ZFSType type, Map<String, String> properties) {
        snapshotHelper.createDataset(name,type,properties);

        if (!snapshotHelper.datasetExists(name)) {

            logger.error("Error creating remote dataset, name:{} type:{}", name, type);
            throw new ReplicationException(ReplicationErrorCode.CONFIG_ERROR,
                    "Error create remote dataset, name:" + name);

        }

    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public void applyZfsProperties(String dataset, Map<String, ZFSProperty> propertyMap, boolean ignoreQuota) {
        snapshotHelper.applyZfsProperties(dataset, propertyMap, ignoreQuota);
    }

    /**
     * Lists the local node address first when it is known, followed by the pool's logical host
     * names when haSupported() holds.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public List<String> getServiceIPListByPool(String poolName) {
        List<String> ipList = new ArrayList<String>();
        String nodeIp = clusterService.getLocalHostAddress();
        if (!StringUtil.isEmpty(nodeIp)) {
            ipList.add(nodeIp);
        }
        if (haSupported()) {
            List<String> serviceIps =clusterService.getLogicalHostnameListByPool(poolName);
            if(!serviceIps.isEmpty()) {
                ipList.addAll(serviceIps) ;
            }
        }
        logger.debug("getServiceIPListByPool " ,ipList);
        return ipList;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"method#replication#operate"})
    public List<ReplicationNetwork> getReplicationNetworksByPool(String poolName) {

        List<ReplicationNetwork> repNetworks = networkService.getReplicationNetworksByPool(poolName);
        logger.debug("getReplicationNetworksByPool size:", repNetworks.size());
        return repNetworks;

    }

    /**
     * The DAO is found through the pool named at the start of the schedule's dataset path, and the
     * row is deleted by id.
     */
    public void deleteShareSnapshotSchedule(SnapshotSchedule sch) {
        String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(sch.getDatasetPath());
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(poolName);
        jdbcSnapshotScheduleDao.permanentlyDeleteById(sch.getId());
    }

    /**
     * Each pool's schedule DAO is reached through that pool's PoolResource.
     */
    private JdbcSnapshotScheduleDao getJdbcSnapshotScheduleDaoInstance(String poolName) {
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = poolResource
                .getDao(JdbcSnapshotScheduleDao.class);
        return jdbcSnapshotScheduleDao;
    }

    public List<SnapshotSchedule> fetchSnapshotSchedulesForShare(SubProject share) {
        String path = share.getZfsDataSetName();
        logger.trace("fetching the following shre schedules for path: {}", path);
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(share.getPoolName());
        List<SnapshotSchedule> list = jdbcSnapshotScheduleDao
                .getAllSchedulesForShare(path);

        return list;
    }

    public List<SnapshotSchedule> fetchSnapshotSchedulesForProject(Project project) {
        String path = project.getZfsDataSetName();
        logger.trace("fetching the following project schedules for path: {}", path);
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(project.getPoolName());
        List<SnapshotSchedule> list = jdbcSnapshotScheduleDao
                .getAllSchedulesForProject(path);

        return list;
    }

    /**
     * Removes and aborts the process registered under the task's getDstDataSet name, waiting for
     * the abort to return. Exceptions are only logged and are not passed to the caller.
     */
    @Override
    @AutoForward(authType = AutoForward.AuthenticationType.MACHINE)
    public void abortOldReplicationRecvProcess(ReplicationTask task) {
        try {
            logger.debug("ReplicationTask is {}", task);
            String dstDataSet = task.getDstDataSet();
            ReplicationRecvProc proc;
            synchronized (this) {
                proc = activeReplication.get(dstDataSet);
                if (null != proc)
                    activeReplication.remove(dstDataSet);
            }
            if (null != proc) {
                final ReplicationRecvProc abortProc = proc;
                Thread abortThread = new Thread(new Runnable() {
                    public void run() {
                        logger.debug("Aborting old replication recv process {}.",
                                abortProc);
                        abortProc.abort();
                        logger.debug("Aborted old replication recv process {}.",
                                abortProc);
                    }
                });
                abortThread.start();
                try {
                    abortThread.join();
                } catch (InterruptedException ie) {
                    logger.warn(
                            "Waiting abort old replication recv process to finish.",
                            ie);
                }
                proc = null;
            } else {
                logger.info("Recv proc is empty for dstDataSet : " + dstDataSet);
            }
        } catch (Exception e) {
            logger.error("Error happened while aborting old replication recv process.", e);
        }

    }

}
