package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.skywalk.project.event.SnapshotSchedulerEvent;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.service.MigrationHelperService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.replication.service.ReplicationSnapshotHelper;
import com.selsario.skywalk.replication.service.ReplicationTargetService;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.dao.SyncRepPairPartnerDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepPoolPairDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepQuorumDao;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationProcess;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Runs sync replication for projects. It keeps the active groups in memory, starts snapshot,
 * resync and quorum workers, and reacts to pool and snapshot schedule events.
 */
@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, ISyncReplicationService {

    /**
     * Listens for pool events and hands each newly added pool, by name, to the group manager so it
     * can be considered for sync replication.
     */
    protected class PoolEventListener implements ServiceEventListener {
        public void onEvent(PoolEvent event) {
            final Pool pool = (Pool) event.getSource();
            // Events whose source is null, and those for the pool named "ZebiSystem", are dropped
            // before logging, so that pool never reaches the group manager.
            if (null == pool || pool.getPoolName().equals("ZebiSystem")) {
                return;
            }
            logger.debug("SyncReplicaiton Service received PoolEvent for {}.", event);
            // Only ADDED is acted on; every other pool event type falls through the switch and
            // does nothing here.
            switch (event.eventType) {
                case ADDED:
                    syncrepGroupManagerService.processPoolAdded(pool.getPoolName());
                    break;
            }
        }
    }

    /**
     * Connectivity state of a sync replication partner; UNKNOWN is separate from NOT_CONNECTED.
     */
    public static enum ConnectivityStatus {
        CONNECTED,
        NOT_CONNECTED,
        UNKNOWN
    }

    /** The replication servive. */
    @Autowired
    private ReplicationService replicationService;

    /** The replication targets service. */
    @Autowired
    private ReplicationTargetService replicationTargetService;

    /** The replication config servicer. */
    @Autowired
    private ReplicationConfigService replicationConfigService;

    /** The cluster service. */
    @Autowired
    private ClusterService clusterService;

    /** The ha service. */
    @Autowired
    private HAService haService;

    /** The project service. */
    @Autowired
    private ProjectService projectService;

    /** The sub project service. */
    @Autowired
    private SubProjectService subProjectService;

    /** The fc service. */
    @Autowired
    private FcService fcService;

    /** The iscsi service. */
    @Autowired
    private IscsiService iscsiService;

    /** The snapshot service. */
    @Autowired
    private SnapshotService snapshotService;

    /** The dashboard service. */
    @Autowired
    private DashboardService dashboardService;

    /** The pool resource service. */
    @Autowired
    private PoolResourceService poolResourceService;

    /** The zebi analytic service. */
    @Autowired
    private ZebiAnalyticService zebiAnalyticService;

    /** The jmx helper. */
    @Autowired
    private JmxHelper jmxHelper;

    /** The base stmf service. */
    @Autowired
    private BaseStmfService baseSTMFService;

    /** The machine account dao. */
    @Autowired
    private MachineAccountDao machineAccountDao;

    /** The pool service. */
    @Autowired
    private PoolService poolService;

    /** The sync replication helper service. */
    @Autowired
    private SyncReplicationHelperService syncReplicationHelperService;

    /** The volume service. */
    @Autowired
    private VolumeService volumeService;

    /** The CCR service. */
    @Autowired
    private CCRService ccrService;

    /** The service manager. */
    @Autowired
    private ServiceManager serviceManager;

    /** The snapshot helper. */
    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    /** The event creator IF. */
    @Autowired
    private EventCreatorIF eventCreatorIF;

    /** The sys dao IF. */
    @Autowired
    private JdbcSystemEventLogDaoIF sysDaoIF;

    /** The resource dao. */
    @Autowired
    private ResourceDao resourceDao;

    /** The zebi info service. */
    @Autowired
    private ZebiInfoService zebiInfoService;

    /** The network service. */
    @Autowired
    private NetworkService networkService;

    /** The inet address service. */
    @Autowired
    private InetAddressService inetAddressService;

    /** The vmware access service. */
    @Autowired
    private VMWareAccessService vmwareAccessService;

    /** The migration helper service. */
    @Autowired
    private MigrationHelperService migrationHelperService;

    /** The delete service. */
    @Autowired
    private DeleteService deleteService;

    /** The sync rep pair partner dao. */
    @Autowired
    private SyncRepPairPartnerDao syncRepPairPartnerDao;

    /** The SyncRep pool pair dao. */
    @Autowired
    private SyncRepPoolPairDao syncRepPoolPairDao;

    /** The quorum service. */
    @Autowired
    private QuorumService quorumService;

    @Autowired
    private SyncRepQuorumDao syncRepQuorumDao;

    @Autowired
    SyncrepGroupManagerService syncrepGroupManagerService;

    /** The active sync replication group. */
    private Map<String, SyncReplicationProcess> activeSyncReplicationGroup;

    /** The service ready. */
    private boolean serviceReady;

    /** The sync replication executor. */
    private ExecutorService syncReplicationExecutor;

    /** The sync replication partner disconnect retry count. */
    @Value("${syncrep.partner.disconnect.retry.count}")
    public int syncReplicationPartnerDisconnectRetryCount;

    /** The sync replication partner disconnect retry delay. */
    @Value("${syncrep.partner.disconnect.retry.delay}")
    public int syncReplicationPartnerDisconnectRetryDelay;

    /** The sync replication thread time interval. */
    @Value("${syncrep.thread.time.interval}")
    public int syncReplicationThreadTimeInterval;

    /** The sync replication converge time threshold. */
    @Value("${syncrep.converge.time.threshold}")
    public long syncReplicationConvergeTimeThreshold;

    /** The sync replication converge logic enabled. */
    @Value("${syncrep.converge.logic.enabled}")
    public String syncReplicationConvergeEnabled;

    /** The Constant LU_SYNC_STATE_STR_PRESYNC. */
    public static final String LU_SYNC_STATE_STR_PRESYNC = "Presync";

    /** The Constant LU_SYNC_STATE_STR_SYNC_IN_PROG. */
    public static final String LU_SYNC_STATE_STR_SYNC_IN_PROG = "Sync in progress";

    /** The Constant LU_SYNC_STATE_STR_RECV_IN_PROG. */
    public static final String LU_SYNC_STATE_STR_RECV_IN_PROG = "Recv in progress";

    /** The Constant LU_SYNC_STATE_STR_GIVEOVER_READY. */
    public static final String LU_SYNC_STATE_STR_GIVEOVER_READY = "Giveover Ready";

    /** The Constant LU_SYNC_STATE_STR_TAKEOVER_READY. */
    public static final String LU_SYNC_STATE_STR_TAKEOVER_READY = "Takeover Ready";

    /** The Constant LU_SYNC_STATE_STR_WAIT_OUT_OF_SYNC. */
    public static final String LU_SYNC_STATE_STR_WAIT_OUT_OF_SYNC = "Wait out of sync";

    /** The Constant STMF_RSYNC_DISABLE. */
    public static final String STMF_RSYNC_DISABLE = "DISABLE";

    /** The Constant STMF_RSYNC_SOURCE. */
    public static final String STMF_RSYNC_SOURCE = "SOURCE";

    /** The Constant STMF_RSYNC_TARGET. */
    public static final String STMF_RSYNC_TARGET = "TARGET";

    /** The Constant STMF_RSYNC_TRANSITION. */
    public static final String STMF_RSYNC_TRANSITION = "TRANSITION";

    /** Constant SYNC. */
    public static final String SYNC = "_sync";

    /** Constant PREFIX_PREPRIMESNAP. */
    public static final String PREFIX_PREPRIMESNAP = "preprime_snap";

    public static final String PRIMESNAP = "prime-snap";

    public static final String OFF = "off";

    public static final String SYNCREPSNAP_PREFIX = "syncrep-snap-";

    /** Regex form of the field separator. */
    private static final String SEPARATOR_REGEX = "\\|";

    /** The field separator. */
    private static final String SEPARATOR = "|";

    public final String ARRAY_STATUS_VALUE = "Alive";

    public final String INVALID_CONFIG_ID_ERROR = "Invalid sync replication configuration (No ID)";

    public final String ERROR_MESSAGE = "Please check the network connection and make sure";

    public final String GENERIC_ERROR_MESSAGE = "Sync replication failed, possibly due to sync rep partner not reachable.Please contact to customer support.";

    /** The snapshot worker executor. */
    private ExecutorService singleThreadExec;

    /** The resync worker executor. */
    private ExecutorService singleThreadExecForResync;

    /** The quorum connectivity worker executor. */
    private ExecutorService singleThreadExecForQuorumConnectivity;

    /**
     * Constructor.
     */
    public SyncReplicationService() {
        // A concurrent map because groups are read and changed from the worker threads and the
        // pooled replication threads at once; it rejects null keys and values.
        this.activeSyncReplicationGroup = new ConcurrentHashMap<String, SyncReplicationProcess>();
    }

    /**
     * methods called after the spring bean is created.
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // A cached pool grows a new thread whenever none is idle, so the number of replication
        // tasks submitted at once sets the thread count.
        syncReplicationExecutor = Executors.newCachedThreadPool(new SelsarioThreadFactory("SyncReplicationThreadPool", true, false));
        // Set only after the executor exists, so a true value means the pool is ready to take
        // work.
        serviceReady = true;
    }

    /**
     * Service initialization.
     */
    @PostInitialize
    public void initService() {
        logger.info("Starting the sync replication snapshot worker thread...");
        // Each worker gets its own single-thread executor, so the snapshot, resync and quorum
        // loops never share a thread or block one another.
        singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory(
                "SyncRep-Snapshot-Worker"));
        singleThreadExec.execute(new SyncRepSnapshotWorker());


        singleThreadExecForResync = Executors.newSingleThreadExecutor(new SelsarioThreadFactory(
                "SyncRep-Resync-Worker"));
        singleThreadExecForResync.execute(new SyncRepResyncWorker());

        singleThreadExecForQuorumConnectivity = Executors.newSingleThreadExecutor(new SelsarioThreadFactory(
                "SyncRep-Quorum-Conn-Worker"));
        singleThreadExecForQuorumConnectivity.execute(new SyncRepQuorumConnectivityWorker());

        // Listeners are added after the three workers are started, so a snapshot or pool event
        // arriving at once already finds them running.
        snapshotService.addListener(SnapshotSchedulerEvent.class, new SnapshotScheduleEventListener());
        poolService.addListener(PoolEvent.class, new PoolEventListener(), 0);
    }

    /*
     * Used for stopping Sync Replication service, invoke when service is undeployed.
     */
    @PreDestroy
    public void stopService() {
        // Each executor is null-checked because this can run before afterPropertiesSet or
        // initService has created it.
        if (this.syncReplicationExecutor != null) {
            // shutdownNow interrupts running tasks and drops queued ones; a worker that ignores
            // interrupts keeps running.
            this.syncReplicationExecutor.shutdownNow();
        }
        if (this.singleThreadExec != null) {
            this.singleThreadExec.shutdownNow();
        }
        if (this.singleThreadExecForResync != null) {
            this.singleThreadExecForResync.shutdownNow();
        }
        if (this.singleThreadExecForQuorumConnectivity != null) {
            this.singleThreadExecForQuorumConnectivity.shutdownNow();
        }
    }

    @RemotingInclude
    @Secured("auth#")
    public SyncReplicationConfig test(String project_name, String hostguid, String hostname) {
        // The project is always looked up under "pool-a/Local/"; if it is not found there, p is
        // null and the next line throws.
        Project p = projectService.getProject("pool-a/Local/" + project_name);
        SyncReplicationConfig config = new SyncReplicationConfig();
        config.setPoolName(p.getPoolName());
        config.setProjectName(p.getProjectName());
        // Partner pool and project names are copied from the local project, so the partner must
        // use the same names.
        config.setPartnerPoolName(p.getPoolName());
        config.setPartnerProjectName(p.getProjectName());
        config.setPartnerHostGuid(hostguid);
        config.setPartnerHostName(hostname);
        config.setGuid(p.getGuid());
        // Marked as having no partner cleanup pending before the start call reads the config.
        config.setPartnerCleanupPending(false);
        startSyncReplication(config);
        // The returned config is the same object passed to startSyncReplication, so any change
        // that call makes shows up here.
        return config;
    }

    @Secured("auth#")
    @AutoForward
    public List<Volume> getSyncRepVolumeList(Project proj) {
        // The list from the sub project service is filtered in place and returned, so the caller
        // gets that same list object.
        List<Volume> volList = subProjectService.getVolumeList(proj);
        Iterator<Volume> volumeItr = volList.iterator();

        while (volumeItr.hasNext()) {
            Volume vol = volumeItr.next();

            // drop volumes marked for delete and clones (clone types 1 and 2)
            if (vol.getMarkedForDelete() || 1L == vol.getCloneType()
                || 2L == vol.getCloneType()) {
                // Removal goes through the iterator; calling remove on the list inside this loop
                // would throw ConcurrentModificationException.
                volumeItr.remove();
            }
        }

        return volList;
    }
}
