/*
 * Sets up and runs synchronous replication of a project's LUNs between this array and a partner
 * array. startSyncReplication checks the request, registers the group with the quorum and the
 * heartbeat, and stores mirrored config and status records on both arrays. It then hands partner
 * project and volume creation, plus the initial transfer, to a background thread.
 * SyncReplicationRunner sends each volume's historical, pre-prime and prime snapshots through the
 * generic replication service until the LUN is live. Running groups sit in
 * activeSyncReplicationGroup, which the runner, abort and abandon paths share. Three looping
 * workers take periodic sync snapshots, resync out-of-sync groups and watch quorum reachability,
 * and listeners react to pool and snapshot schedule events.
 */
package com.selsario.skywalk.syncreplication.service;

import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.AutoForward.ForwardType;
import com.selsario.skywalk.common.spring.PolledMethod;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.monitoring.dto.query.AnalyticsQuerySet;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultSetForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultSetForSyncRep;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.dto.ReplicationNetwork;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventData;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepProcessEventData;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SpaceUsageThreshold;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.skywalk.project.event.SnapshotSchedulerEvent;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.service.MigrationHelperService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.replication.service.ReplicationException.ReplicationErrorCode;
import com.selsario.skywalk.replication.service.ReplicationProcess;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.replication.service.ReplicationSnapshotHelper;
import com.selsario.skywalk.replication.service.ReplicationTargetService;
import com.selsario.skywalk.replication.service.TaskEntry;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationConfigDao;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationStatusDao;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationTaskDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepPairPartnerDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepPoolPairDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepQuorumDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepOverviewConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepWizardPartnerPoolData;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationProcess;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStates;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus.State;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationTask;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import com.vmware.vim25.mo.Task;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.annotation.PreDestroy;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Main sync replication related service. It runs sync replication for projects and replication
 * groups (srg) between this array and a partner array, driving both the local pool and the
 * partner: it sets up a group and reads it back by guid, and maintains targets on either side,
 * partner hostname changes and quorum witness changes. Every call to the partner goes through a
 * partner service looked up by host name.
 * <p>
 * It keeps the active groups in memory, starts snapshot, resync and quorum workers, and reacts to
 * pool and snapshot schedule events.
 * <p>
 * Spring service, also exposed as a remoting destination.
 */
@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, ISyncReplicationService {

    /**
     * Passes pool-added events on to the group manager service, so groups stored on a newly
     * imported pool can be picked up. Events that carry no pool, and events for the one pool name
     * excluded by the check, are dropped before logging.
     */
    protected class PoolEventListener implements ServiceEventListener {
        public void onEvent(PoolEvent event) {
            final Pool pool = (Pool) event.getSource();
            if (null == pool || pool.getPoolName().equals("ZebiSystem")) {
                return;
            }
            logger.debug("SyncReplicaiton Service received PoolEvent for {}.", event);
            // Only ADDED is acted on. Every other pool event type falls through the switch without
            // effect.
            switch (event.eventType) {
                case ADDED:
                    syncrepGroupManagerService.processPoolAdded(pool.getPoolName());
                    break;
            }
        }
    }

    /**
     * Reachability values that populateConnectivityStatus writes into the overview. UNKNOWN is
     * used only for the partner-to-quorum link, when the partner itself cannot be asked about it.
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

    /**
     * Source of the configured quorum witnesses. A non-empty list makes startSyncReplication
     * register the new group with the quorum and enable quorum on its config.
     */
    @Autowired
    private SyncRepQuorumDao syncRepQuorumDao;

    /**
     * Receives pool-added notifications from PoolEventListener.
     */
    @Autowired
    SyncrepGroupManagerService syncrepGroupManagerService;

    //  Properties.
    /**
     * The active sync replication group.
     *
     * Running processes keyed by config guid. Entries are removed under the lock on this service
     * instance, so any other access must take the same lock.
     *
     * Running sync replication processes, keyed by group guid. A present entry makes
     * startSrgResync skip the restart.
     */
    private Map<String, SyncReplicationProcess> activeSyncReplicationGroup;

    /**
     * The service ready.
     *
     * Starts false; startSyncRep refuses requests while it stays false.
     */
    private boolean serviceReady;

    /** The sync replication executor. */
    private ExecutorService syncReplicationExecutor;

    /**
     * The sync replication partner disconnect retry count.
     *
     * Number of times to probe the partner after a network or pool-offlining failure before giving
     * up.
     *
     * Number of attempts made by invoke.
     */
    @Value("${syncrep.partner.disconnect.retry.count}")
    public int syncReplicationPartnerDisconnectRetryCount;

    /**
     * The sync replication partner disconnect retry delay.
     *
     * Seconds to wait before each probe.
     *
     * Seconds between attempts in invoke; it is multiplied by 1000 for Thread.sleep.
     */
    @Value("${syncrep.partner.disconnect.retry.delay}")
    public int syncReplicationPartnerDisconnectRetryDelay;

    // Get the notification worker thread interval in minutes(for e.g when
    // value is 5 runs every 5 minutes)
    /** The sync replication thread time interval. */
    @Value("${syncrep.thread.time.interval}")
    public int syncReplicationThreadTimeInterval;

    /**
     * The sync replication converge time threshold.
     *
     * Minutes. The converge checks multiply it by 60 * 1000.
     */
    @Value("${syncrep.converge.time.threshold}")
    public long syncReplicationConvergeTimeThreshold;

    /**
     * The sync replication converge logic enabled.
     *
     * Parsed with Boolean.parseBoolean. It gates only the repeat in sendHistoricalSnapRecursively.
     */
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

    /**
     * Name of the last snapshot each LUN sends before it goes live. The pre-prime name uses an
     * underscore while this one uses a hyphen, and the literals spelled out in the transfer code
     * must match exactly.
     */
    public static final String PRIMESNAP = "prime-snap";

    public static final String OFF = "off";

    /**
     * The snapshot worker keeps the first snapshot it lists whose name starts with this prefix and
     * deletes every later one.
     */
    public static final String SYNCREPSNAP_PREFIX = "syncrep-snap-";

    /** Regex form of the field separator. */
    private static final String SEPARATOR_REGEX = "\\|";

    /** The field separator. */
    private static final String SEPARATOR = "|";

    /**
     * Literal value kept as an instance constant. It does not take part in any decision in this
     * class.
     */
    public final String ARRAY_STATUS_VALUE = "Alive";

    public final String INVALID_CONFIG_ID_ERROR = "Invalid sync replication configuration (No ID)";

    /**
     * runReplicationForSyncReplication looks for this same text inside ZebiException messages and
     * reports such failures as POOL_OFFLINING, which runReplicationForSyncRep then retries.
     */
    public final String ERROR_MESSAGE = "Please check the network connection and make sure";

    /**
     * Matches the user-facing text that updateSrgStatusToError writes into every status record it
     * sets to ERROR.
     */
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
        // A concurrent map lets the workers, the runners and remoting calls read single entries
        // from any thread. The check-then-put in startSyncRep and the remove in the runner still
        // synchronize on this service, because those steps span more than one map call.
        this.activeSyncReplicationGroup = new ConcurrentHashMap<String, SyncReplicationProcess>();
    }

    /**
     * methods called after the spring bean is created.
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Cached pool, so every started group gets its own SyncReplicationRunner thread, created
        // when needed. The thread factory arguments are passed through unchanged.
        syncReplicationExecutor = Executors.newCachedThreadPool(new SelsarioThreadFactory("SyncReplicationThreadPool", true, false));
        // Set only after the executor exists, so a start that passes the ready check never finds a
        // null executor. startSyncRep, abortSyncreplication and getSyncrepStatusById all check
        // this flag.
        serviceReady = true;
    }

    /**
     * Service initialization.
     */
    @PostInitialize
    public void initService() {
        // Starts three single-thread executors, each running one worker loop that never returns
        // until interrupted. The snapshot schedule and pool listeners are registered only after
        // the workers are running.
        logger.info("Starting the sync replication snapshot worker thread...");
        // One thread per worker, so each worker's pass runs one after another and never overlaps
        // the next pass.
        singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory(
                "SyncRep-Snapshot-Worker"));
        singleThreadExec.execute(new SyncRepSnapshotWorker());


        singleThreadExecForResync = Executors.newSingleThreadExecutor(new SelsarioThreadFactory(
                "SyncRep-Resync-Worker"));
        singleThreadExecForResync.execute(new SyncRepResyncWorker());

        // The quorum worker raises events only when reachability changes, so its flags must
        // persist across passes; a single long-lived thread keeps them.
        singleThreadExecForQuorumConnectivity = Executors.newSingleThreadExecutor(new SelsarioThreadFactory(
                "SyncRep-Quorum-Conn-Worker"));
        singleThreadExecForQuorumConnectivity.execute(new SyncRepQuorumConnectivityWorker());

        snapshotService.addListener(SnapshotSchedulerEvent.class, new SnapshotScheduleEventListener());
        poolService.addListener(PoolEvent.class, new PoolEventListener(), 0);
    }

    /*
     * Used for stopping Sync Replication service, invoke when service is undeployed.
     */
    @PreDestroy
    public void stopService() {
        // shutdownNow interrupts the worker threads. Each worker returns when its sleep is
        // interrupted, so this is what ends their loops. Every executor is null-checked because
        // bean shutdown can run before initService.
        if (this.syncReplicationExecutor != null) {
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

    /**
     * Builds a group for a project under the fixed pool-a path. The local pool and project names
     * are mirrored onto the partner and the project guid is reused as the group guid. It then runs
     * the full startSyncReplication flow and returns the request config, not the stored one.
     */
    @RemotingInclude
    @Secured("auth#")
    public SyncReplicationConfig test(String project_name, String hostguid, String hostname) {
        Project p = projectService.getProject("pool-a/Local/" + project_name);
        SyncReplicationConfig config = new SyncReplicationConfig();
        config.setPoolName(p.getPoolName());
        config.setProjectName(p.getProjectName());
        config.setPartnerPoolName(p.getPoolName());
        config.setPartnerProjectName(p.getProjectName());
        config.setPartnerHostGuid(hostguid);
        config.setPartnerHostName(hostname);
        config.setGuid(p.getGuid());
        config.setPartnerCleanupPending(false);
        startSyncReplication(config);
        return config;
    }

    @Secured("auth#")
    @AutoForward
    public List<Volume> getSyncRepVolumeList(Project proj) {
        // The list is trimmed in place through its iterator. Example: volumes with clone types 0,
        // 1 and 2 leave only the type-0 volume, and only if it is not marked for delete.
        List<Volume> volList = subProjectService.getVolumeList(proj);
        Iterator<Volume> volumeItr = volList.iterator();

        while (volumeItr.hasNext()) {
            Volume vol = volumeItr.next();

            // drop volumes marked for delete and clones (clone types 1 and 2)
            if (vol.getMarkedForDelete() || 1L == vol.getCloneType()
                || 2L == vol.getCloneType()) {
                volumeItr.remove();
            }
        }

        return volList;
    }

	/**
	 * Sets up a new group synchronously, then returns while volume creation and the first full
	 * sync run on a background thread. Validation, pool pair saving, quorum registration and
	 * heartbeat registration come first, and each throws before any config is stored. The partner
	 * config is then saved before the local one, so a failed local save can delete the partner
	 * copy. Status records follow in the same partner-then-local order. The result is reread from
	 * the local pool database by guid.
	 */
	@Override
	@RemotingInclude
	@Secured("auth#")
	@AutoForward
	public SyncReplicationConfig startSyncReplication(SyncReplicationConfig config) {

		// Generate job id for Async operation
		String jobId = UUID.randomUUID().toString();
		// Set when a pool pair already stored for this partner equals the request's first pool
		// pair, so savePoolPair runs only for a new pairing.
		boolean isPoolPairFlag = false;

		// The project path is built with no volume name. getSyncRepVolumeList then drops clones
		// and volumes marked for delete before the emptiness check.
		Project proj = projectService.getProject(config.getLocalDatasetPath(null));
		List<Volume> volList = this.getSyncRepVolumeList(proj);

		// An empty list means every volume was a clone or marked for delete. Nothing has been
		// stored yet when this throws.
		if (volList.isEmpty()) {
			throw new SyncRepException("The project should have at least one LUN to start synchronous replication.");
		}

		// Compares the summed used space of the included volumes with the partner pool's available
		// space. The check also reports false when the size estimate itself throws.
		if (!(isValidTargetSpaceForSyncrep(config))) {
			throw new ZebiException("Sync replication failed as target pool doesn't have enough space.");
		}
		// Save the pool pair if it is not already saved.
		try {

			// The inner catch wraps the save failure, but the outer catch rewraps any exception
			// with only its message. Callers therefore see a SyncRepException that carries no
			// cause.
			List<SyncRepPoolPairConfig> poolPairConfigList = syncRepPoolPairDao
							.listSyncRepPoolPair(config.getPartnerHostName());

			// Check if already saved pool pair is same or not
			for (SyncRepPoolPairConfig syncRepPoolPairConfig : poolPairConfigList) {
				// Only element 0 of the request's pool pair list is compared. An empty request
				// list throws here, and the outer catch turns that into a SyncRepException.
				if (null != syncRepPoolPairConfig
								&& (syncRepPoolPairConfig.equals(config.getSyncRepPairConfig().getSyncRepPoolPairConfig()
												.get(0)))) {
					isPoolPairFlag = true;
					break;
				}

			}
			if (!isPoolPairFlag) {
				try {
					savePoolPair(config.getSyncRepPairConfig());

				} catch (Exception e) {
					logger.error("Unable to save the pool pair config.", e);
					throw new SyncRepException("Unable to save the pool pair config.", e);
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SyncRepException(e.getMessage());
		}
		// A stored partner record overrides whatever guid the client sent, so every later partner
		// lookup uses the registered array guid.
		SyncRepPartnerConfig partner = syncRepPairPartnerDao.findByPeer(config.getPartnerHostName());
		if (partner != null) {
			config.setPartnerHostGuid(partner.getPartnerArrayGUID());
		}

		// get Quorum information
		List<SyncRepQuorumConfig> quorum = null;

		quorum = syncRepQuorumDao.getQuorumList();

		// Quorum registration happens only when a witness is configured. Without one, no quorum
		// call is made here and the group is saved with quorum disabled.
		if (null != quorum && !quorum.isEmpty()) {
			// send arrayguid: 0 -- management guid 1--partner array guid.
			try {
				// Index 0 holds this array's management guid and index 1 the partner's.
				// editQuorumWitnessData and updateSrgStateToQuorum build the array in the same
				// order.
				String[] arrayGuidArray = new String[2];
				arrayGuidArray[0] = clusterService.getManagementGuid();
				arrayGuidArray[1] = config.getPartnerHostGuid();
				quorumService.registerSyncrepGroup(config.getGuid(), arrayGuidArray);
			} catch (Exception e) {
				logger.error("Error while registering syncrep group.", e);
				throw new SyncRepException("Error while registering syncrep group.", e);
			}
		}

		// Resolved once and reused for every partner call in this method and for the heartbeat
		// cleanup.
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
						config.getPartnerHostName());

		// Register heartbeat on both the nodes
		try {
			// Each side registers its own floating IPs first and the other side's second, so the
			// partner call passes the pair's partner IPs first and the local call passes the local
			// IPs first.
			SyncRepPoolPairConfig poolPairConfig = config.getSyncRepPairConfig()
							.getSyncRepPoolPairConfig().get(0);

			// Register heartbeat on partner.
			boolean hbStatusPartner = service.registerHeartBeatAtPartner(config.getPartnerPoolName(), config.getGuid(),
							poolPairConfig.getPartnerPoolFloatingIPList(), poolPairConfig.getLocalPoolFloatingIPList());

			// Register heartbeat on local.
			boolean hbStatusLocal = syncReplicationHelperService.registerHeartBeat(config.getPoolName(),
							config.getGuid(), poolPairConfig.getLocalPoolFloatingIPList(),
							poolPairConfig.getPartnerPoolFloatingIPList());

			// If heartbeat is not registered on either side, deregister it
			// and remove the group from the quorum.
			if (!hbStatusLocal || !hbStatusPartner) {
				// Cleanup failures are only logged, so the heartbeat error below still reaches the
				// caller.
				try {
					syncReplicationHelperService.deRegisterHeartBeat(config.getPoolName(), config.getGuid());
					service.deRegisterHeartBeatAtPartner(config.getPartnerPoolName(), config.getGuid());
					quorumService.deleteSyncrepGroupStatus(config.getGuid());
				} catch (Exception e) {
					logger.error("Unable to unregister heartbeat for srg {}.", config.getGuid(), e);
				}
				// Caught by the enclosing catch, which deletes the quorum record a second time and
				// rethrows it as a ZebiException.
				throw new SyncRepException("Heartbeat status is down.");
			}
		} catch (Exception e) {
			// Covers both a heartbeat that did not register and an exception from either
			// registration call; the quorum entry added above is removed in both cases.
			logger.error("Exception while registering heartbeat for srg {}.", config.getGuid(), e);
			try {
				quorumService.deleteSyncrepGroupStatus(config.getGuid());
			} catch (Exception e1) {
				logger.error("Error while deregistering srg from quorum for srg {}", config.getGuid(), e1);
			}
			throw new ZebiException("Exception while registering heartbeat", e);
		}

		// populate config defaults
		config.setScopeOption(SyncReplicationConfig.ScopeOption.FULL);
		// The group starts active on this array, with this array as preferred node, auto takeover
		// on and auto failback off. The runner moves the group to the partner after a sync only
		// when failback is on.
		config.setAutoFailbackEnabled(false);
		config.setPreferredNode(clusterService.getManagementGuid());
		config.setJobId(jobId);
		config.setActive(true);
		// Quorum is enabled exactly when a witness was found above. The runner and rollback paths
		// read this flag before they talk to the quorum.
		if (null != quorum && !quorum.isEmpty()) {
			config.setQuorumEnabled(true);
		} else {
			config.setQuorumEnabled(false);
		}
		config.setAutoTakeOverFlag(true);

		logger.info("Saving sync replication config with guid {} and jobid = {}.", config.getGuid(), jobId);

		// Use a different partner project name if the project already exists on the partner.
		String partnerProjectPath = config.getPartnerDatasetPath(null);
		// If either the partner project path or its replica path already exists, the SYNC suffix
		// is appended once, e.g. project db becomes db_sync. The new name is not checked against
		// the partner again.
		boolean projectExistsInRemote = service.partnerDataSetPathExists(partnerProjectPath);
		String partnerProjectReplicaPath = config.getPartnerReplicaDatasetPath(null);
		boolean projectExistsInRemoteReplica = service.partnerDataSetPathExists(partnerProjectReplicaPath);

		if (projectExistsInRemote || projectExistsInRemoteReplica) {
			config.setPartnerProjectName(config.getPartnerProjectName() + "_sync");
		}

		// Mirror of this config: pool and project names swap sides, the partner's partner is this
		// array's guid and management address, and active is false so the partner starts as
		// standby.
		try {
			// set values for partner config
			SyncReplicationConfig partnerConfig = new SyncReplicationConfig();
			partnerConfig.setGuid(config.getGuid());

			partnerConfig.setPoolName(config.getPartnerPoolName());
			partnerConfig.setProjectName(config.getPartnerProjectName());

			partnerConfig.setIncludedDataSetList(config.getIncludedDataSetList());
			partnerConfig.setExcludedDataSetList(config.getExcludedDataSetList());
			partnerConfig.setScopeOption(config.getScopeOption());

			partnerConfig.setPartnerHostGuid(clusterService.getManagementGuid());
			partnerConfig.setPartnerHostName(clusterService.getArrayManagementAddress());

			partnerConfig.setPartnerPoolName(config.getPoolName());
			partnerConfig.setPartnerProjectName(config.getProjectName());

			partnerConfig.setJobId(config.getJobId());
			partnerConfig.setAutoFailbackEnabled(config.isAutoFailbackEnabled());
			partnerConfig.setPreferredNode(config.getPreferredNode());
			partnerConfig.setPartnerCleanupPending(config.isPartnerCleanupPending());
			partnerConfig.setActive(false);
			partnerConfig.setQuorumEnabled(config.isQuorumEnabled());
			partnerConfig.setAutoTakeOverFlag(config.isAutoTakeOverFlag());

			// Saved at the partner first; a failure here leaves no local config to clean up.
			service.saveConfigurationAtPartner(config.getPartnerPoolName(), partnerConfig);
		} catch (Exception e) {
			logger.error("Error while saving sync replication configuration in partner array.", e);
			throw new SyncRepException("Error while saving sync replication configuration in partner array. ", e);
		}
		try {

			// A failed local save deletes the partner copy saved above, so the partner is not left
			// with a group this array does not know.
			config = syncReplicationHelperService.saveConfiguration(config.getPoolName(), config);
		} catch (Exception e) {
			service.deleteConfigurationAtPartner(config.getPartnerPoolName(), config);
			logger.error("Error while saving sync replication configuration in local array.", e);
			throw new SyncRepException("Error while saving sync replication configuration in local array. ", e);
		}

		// The partner status record gets its id from the partner's save below, and that id becomes
		// the parent id of the partner's LUN statuses.
		SyncReplicationStatus partnerStatus = new SyncReplicationStatus();

		SyncReplicationStatus status = new SyncReplicationStatus();
		status.setConfigGuid(config.getGuid());
		// Parent id 0 on the project-level record; each LUN record points at the project record
		// through its parent id instead.
		status.setParentId(0l);

		// The local status object is sent first; the partner returns its own stored copy, whose id
		// is used for the partner LUN statuses.
		try {
			// save partner copy of status.
			partnerStatus = service.saveStatusAtPartner(config.getPartnerPoolName(), status);
		} catch (Exception e) {
			logger.error("Error while saving sync replication status in partner array.", e);
			throw new SyncRepException("Error while saving sync replication status in partner array. ", e);
		}
		try {
			// Reassigned so status.getId() is the id this pool's database generated, which the
			// local LUN statuses below use as parent id.
			status = syncReplicationHelperService.saveStatus(config.getPoolName(), status);
		} catch (Exception e) {
			logger.error("Error while saving sync replication status in local array.", e);
			throw new SyncRepException("Error while saving sync replication status in local array. ", e);
		}

		config.setStatus(status);

		List<SyncReplicationStatus> lunLevelStatusList = new ArrayList<>();

		// Get list of volumes included for replication.
		List<Volume> localVolumeList = syncReplicationHelperService.getIncludedDatasetList(config);

		// populate status and lun level status.
		List<SyncReplicationStatus> statusList = new ArrayList<>();
		// One local LUN status per included volume, starting with error code UNKNOWN. Both lists
		// are built from the same local volume list, so the partner list names the same volumes
		// under the partner dataset path.
		for (Volume volumeName : localVolumeList) {
			SyncReplicationStatus lunStatus = new SyncReplicationStatus();

			lunStatus.setBaseDataSetName(config.getLocalDatasetPath(volumeName.getName()));
			lunStatus.setParentId(status.getId());
			lunStatus.setConfigGuid(config.getGuid());
			lunStatus.setErrCode(SyncRepException.SyncRepErrorCode.UNKNOWN);
			statusList.add(lunStatus);
		}
		List<SyncReplicationStatus> partnerStatusList = new ArrayList<>();
		for (Volume volumeName : localVolumeList) {
			SyncReplicationStatus lunStatus = new SyncReplicationStatus();

			lunStatus.setBaseDataSetName(config.getPartnerDatasetPath(volumeName.getName()));
			lunStatus.setParentId(partnerStatus.getId());
			lunStatus.setConfigGuid(config.getGuid());
			lunStatus.setErrCode(SyncRepException.SyncRepErrorCode.UNKNOWN);
			partnerStatusList.add(lunStatus);
		}
		// Partner LUN statuses are saved before local ones, the same order used for the project
		// statuses.
		try {
			service.saveStatusListAtPartner(config.getPartnerPoolName(), partnerStatusList);
		} catch (Exception e) {
			logger.error("Error while saving sync replication status in partner array.", e);
			throw new SyncRepException("Error while saving sync replication status in partner array. ", e);
		}
		try {
			lunLevelStatusList = syncReplicationHelperService.saveStatusList(config.getPoolName(), statusList);
		} catch (Exception e) {
			logger.error("Error while saving sync replication status in local array.", e);
			throw new SyncRepException("Error while saving sync replication status in local array. ", e);
		}
		// The config now carries the stored LUN statuses, which updateSrgStateToGivenState later
		// rewrites in place.
		config.setStatusList(lunLevelStatusList);

		// Failure to attach the pair config is only logged; the group still starts without it.
		try {
			config.setSyncRepPairConfig(this.getSyncRepPairConfiguration());
		} catch (Exception e) {
			logger.error("Unable to bind the syncrep pair config details.", e);
		}
		// Update the quorum with srg status as 'out of sync'.
		try {
			// A new group is recorded with generation id 1 and OUT_OF_SYNC. Later quorum updates
			// reuse the genID the quorum returns. Failure is only logged.
			String arrayGuid = clusterService.getManagementGuid();
			quorumService.updateSyncrepGroupStatus(arrayGuid, SyncReplicationStatus.State.OUT_OF_SYNC.getMessage(),
							config.getGuid(), "1");
		}

		catch (Exception e) {
			logger.error(e.getMessage());
		}

		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		String projectName = config.getProjectName();
		eventDescriptionParameters.put("<project_name>", projectName);

		// The started event is keyed by the job id. Later events look up this job's log by the
		// same id and append their state to its trail.
		sendSyncRepEvent(jobId, config.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_STARTED,
						SyncReplicationStates.PREPARING_SYNCREP_SETUP, "", config, eventDescriptionParameters);

		// Final copy so the anonymous worker can use it.
		final SyncReplicationConfig syncrepConfig = config;

		// Do actual remote volume creation in async
		ExecutorService executorService = Executors.newSingleThreadExecutor(
						new SelsarioThreadFactory("preparing-sync-rep", true, false));
		// On any failure the new group is deleted with overview false and keepPartnerDataset
		// false. deleteSyncReplication requires an active config in that mode, which holds because
		// the config was set active above.
		Runnable worker = new Runnable() {
			@Override
			public void run() {

				Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
				String datasetName = syncrepConfig.getProjectName();

				eventDescriptionParameters.put("<dataset_name>", datasetName);
				try {

					logger.info("Start preparing for sync replication : {}.", syncrepConfig);

					// Order matters: the partner project must exist before volumes are created
					// inside it, and startSyncRep transfers data into those volumes.
					createRemoteProject(syncrepConfig);

					createRemoteVolume(syncrepConfig);

					startSyncRep(syncrepConfig, false);
				} catch (Exception e) {
					logger.error("Unable to do preparation for sync rep config : {}", syncrepConfig, e);
					SyncReplicationConfig[] syncRepArray = new SyncReplicationConfig[] { syncrepConfig };
					deleteSyncReplication(syncRepArray, false, false);

					// If this job already has a log, the failure is appended to its state trail;
					// otherwise a new event is sent under the job id.
					SystemEventLogIF eventLogIF = getSyncRepEventLog(jobId);
					String projectName = syncrepConfig.getProjectName();
					eventDescriptionParameters.put("<project_name>", projectName);
					if (eventLogIF != null) {
						sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_START_FAILED,
										SyncReplicationStates.SYNCREP_FAILED, syncrepConfig, eventLogIF.getErrorMessage(),
										eventDescriptionParameters);
					} else {
						sendSyncRepEvent(jobId, syncrepConfig.getPartnerHostName(),
										SyncRepEventTypeIF.SYNC_REP_START_FAILED, SyncReplicationStates.SYNCREP_FAILED,
										"", syncrepConfig, eventDescriptionParameters);
					}

				}

			}

		};
		// shutdown lets the one submitted worker finish and then ends the thread, so each call
		// leaves no idle executor behind.
		executorService.submit(worker);
		executorService.shutdown();
		// Returns at once. The returned statuses still show their starting values, because the
		// worker updates them later.
		return getSyncReplicationConfigByGuid(config.getPoolName(), config.getGuid());

	}

	/**
	 * Uses the local Project object as a template for the partner project: its pool, project name
	 * and mount point are changed and it is then sent to the partner. Example: partner project
	 * db_sync gets mount point /export/db_sync.
	 */
	private void createRemoteProject(SyncReplicationConfig config) {

		logger.info("Creating remote project for config : {}.", config);

		String localProjectPath = config.getLocalDatasetPath(null);

		Project localProject = projectService.getProject(localProjectPath);

		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
						config.getPartnerHostName());

		// From here the object describes the partner project; edit is false so the partner creates
		// it.
		localProject.setPoolName(config.getPartnerPoolName());
		localProject.setEdit(false);
		localProject.setProjectName(config.getPartnerProjectName());

		// enforce mount point
		localProject.setMountPoint("/export/" + config.getPartnerProjectName());

		service.createPartnerProject(localProject);

	}

	/**
	 * For each volume of a FULL-scope group, marks the local LU as the sync source and takes a
	 * base snapshot. The same Volume object is then rewritten into the partner volume description
	 * before it is created remotely. Any failure stops the loop with SyncRepException, and volumes
	 * handled before it stay configured.
	 */
	private void createRemoteVolume(SyncReplicationConfig config) {

		logger.info("Creating remote volumes for config : {}.", config);
		List<Volume> localVolumeList = new ArrayList<>();
		// Only FULL scope fills the list; any other scope leaves it empty and the loop does
		// nothing. startSyncReplication always sets FULL.
		if (config.getScopeOption() == SyncReplicationConfig.ScopeOption.FULL) {
			Project p = projectService.getProject(config.getLocalDatasetPath(null));
			localVolumeList = this.getSyncRepVolumeList(p);
		}

		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
						config.getPartnerHostName());

		for (Volume localVol : localVolumeList) {
			try {
				// The remote TPG id prefix is the local prefix plus 1000, e.g. 5 becomes 1005. The
				// same value becomes the partner volume's own prefix below, while the local prefix
				// becomes its remote prefix, so each side points at the other.
				long remoteTpgID = localVol.getTpgidPrefix() + 1000L;
				LibStmf.modifyLu(localVol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_TPGID_PREFIX,
								String.valueOf(remoteTpgID));

				// Sync mode SOURCE, job type SR and the group guid as job id mark this LU as the
				// sending end of this particular group.
				LibStmf.modifyLu(localVol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "SOURCE");
				LibStmf.modifyLu(localVol.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_TYPE, "SR");

				// Use the sync rep config guid as the migration job id
				LibStmf.modifyLu(localVol.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_ID, config.getGuid());

				// The name is the volume name, then -base_snap-, then the current millisecond
				// count, so each run gets a distinct base snapshot name.
				java.lang.String currentSnapNamePrefix = "-base_snap-";
				java.lang.String baseName = localVol.getName();
				currentSnapNamePrefix = baseName + currentSnapNamePrefix;
				currentSnapNamePrefix = currentSnapNamePrefix + System.currentTimeMillis();

				logger.info("Creating base snapshot for volume: {}", localVol.getName());

				localVol.setManualSnapshotName(currentSnapNamePrefix);

				snapshotService.createManualSnapshot(localVol, "Off");

				// The ZFS handle is opened only to set this property and disposed right after.
				ZFSObject zfsVol = libzfs.open(localVol.getZfsDataSetName());

				zfsVol.setProperty("record_holebirth", "on");
				zfsVol.dispose();

				// From here localVol describes the partner volume: it swaps TPG prefixes, moves to
				// the partner pool and project, has its dataset name cleared and its views
				// emptied, and becomes a migration destination.
				localVol.setRemoteTpgidPrefix(localVol.getTpgidPrefix());
				localVol.setTpgidPrefix(remoteTpgID);
				localVol.setPoolName(config.getPartnerPoolName());
				localVol.setProjectName(config.getPartnerProjectName());
				localVol.setEdit(false);
				localVol.setZfsDataSetName(null);
				localVol.setOverrideViews(false);
				// The management URL is rewritten to the partner's address only when it pointed at
				// this array's address; any other value is blanked.
				if (localVol.getMgmtUrl().equals(clusterService.getManagementAddress()))
					localVol.setMgmtUrl(service.getManagementAddress());
				else
					localVol.setMgmtUrl("");
				localVol.setMigrationDestination(true);
				localVol.setViewList(new ArrayList<>());

				// The internal mapping on the local LUN is added before the partner volume exists,
				// using the local dataset path rebuilt from the group config.
				addInternalMappingOnLocalVolume(config.getLocalDatasetPath(localVol.getName()), config);

				// The partner volume is created with the rewritten description and the group
				// config.
				service.createPartnerVolume(localVol, config);

				addInternalMappingOnRemoteVolume(localVol.getZfsDataSetName(), config);

				// Local LUN rescan after the partner volume exists; its return value is not used
				// here.
				syncReplicationHelperService.scanLun(config.getPoolName(), localVol.getLuName());

				// Partner HBA rescan failures are only logged, and its duration is logged in whole
				// seconds.
				try {
					Instant start = Instant.now();
					service.rescanHbaForDestinationVolume(config);
					Instant end = Instant.now();
					Duration interval = Duration.between(start, end);
					logger.info("Execution time for rescan : " + interval.getSeconds());

				} catch (Exception e) {
					logger.error("Error during scan host for destination voume : {}", config, e);
				}

			} catch (Exception e) {
				// A SyncRepException's message is kept in the wrapper text; other exceptions are
				// kept only as the cause.
				if (e instanceof SyncRepException) {
					throw new SyncRepException("Unable to create volume in sync replication partner. " + e.getMessage(),
									e);
				} else {
					throw new SyncRepException("Unable to create volume in sync replication partner. ", e);
				}
			}
		}

	}

	/**
	 * Assembles a config from the given pool's database: project status, LUN statuses, dataset
	 * counts, pair config and a preferred-node map. Returns null when no config with that guid is
	 * stored in the pool. Each sub-lookup that fails is logged and leaves its fields at their
	 * defaults.
	 */
	@Override
	@RemotingInclude
	@Secured("auth#")
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationConfig getSyncReplicationConfigByGuid(String poolName, String guid) {

		SyncReplicationConfig config = null;
		SyncReplicationStatus projectStatus = null;
		List<SyncReplicationStatus> lunLevelStatusList = new ArrayList<>();

		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationConfigDao configDao = poolResource
						.getDao(JdbcSyncReplicationConfigDao.class);
		JdbcSyncReplicationStatusDao statusDao = poolResource
						.getDao(JdbcSyncReplicationStatusDao.class);

		// populate sync rep config
		config = configDao.findByGuid(guid);

		if (config != null) {
			try {
				// If the project status is not found, getId throws inside this try, leaving the
				// status null and the LUN list empty.
				projectStatus = statusDao.findByGuid(guid);
				lunLevelStatusList.addAll(statusDao.findAllDatasetLevelStatusByParentId(projectStatus.getId()));
			} catch (Exception e) {
				logger.error("Unable to fetch the lun level status for sync replication config : {}", config, e);
			}
			config.setStatus(projectStatus);
			config.setStatusList(lunLevelStatusList);

			// Populate total Datasets
			try {
				// Counts the same filtered volume list that startSyncReplication checked, so
				// clones and volumes marked for delete are left out.
				Project project = projectService.getProject(config.getLocalDatasetPath(null));
				List<Volume> volList = this.getSyncRepVolumeList(project);
				int volCount = volList.size();
				config.setTotalDatasetCount(volCount);
			} catch (Exception e) {
				logger.error("Unable to populate the total dataset count for config : {}.", config, e);
			}

			// SRG datasetcount is populated based on first level datasets in
			// status list. HENCE this is required. SO this will never be more
			// than total datasets.
			config.setSrgDatasetCount(config.getStatusList().size());
			// Example: five LUN statuses against four volumes now in the project gives an SRG
			// count of four.
			if (config.getSrgDatasetCount() > config.getTotalDatasetCount()) {
				config.setSrgDatasetCount(config.getTotalDatasetCount());
			}

			// Populate SYNCREP pair configuration.
			try {
				config.setSyncRepPairConfig(this.getSyncRepPairConfiguration());
			} catch (Exception e) {
				logger.error("Unable to fetch the pair config.", e);
			}

			// Maps an array guid to a host/pool label, e.g. the partner guid to partnerhost/poolB
			// and this array's guid to its management address/poolA. The UI offers these entries
			// as preferred nodes.
			Map<String, String> preferredNodeMap = new HashMap<String, String>();

			preferredNodeMap.put(config.getPartnerHostGuid(),
							config.getPartnerHostName() + "/" + config.getPartnerPoolName());

			preferredNodeMap.put(clusterService.getManagementGuid(),
							clusterService.getArrayManagementAddress() + "/" + config.getPoolName());
			config.setPreferredNodeForUI(preferredNodeMap);
		}

		return config;
	}

	/**
	 * List all sync replication configuration
	 * <p>
	 * This method is enabled for only remoting/web access.
	 * </p>
	 * @return list of sync replication configurations
	 */
	@RemotingInclude
	@Secured("auth#")
	public List<SyncReplicationConfig> loadAllSyncRepConfig() {
		// Walks every pool from getLightPoolListHA(false) and concatenates each pool's configs; no
		// pools gives an empty list.
		List<SyncReplicationConfig> syncrepConfigList = new ArrayList<SyncReplicationConfig>();
		List<Pool> lightPoolList = poolService.getLightPoolListHA(false);

		for (Pool p : lightPoolList) {
			syncrepConfigList.addAll(syncReplicationHelperService
					.loadAllSyncrepConfig(p.getPoolName()));
		}
		return syncrepConfigList;
	}

	/**
	 * Unlike getSyncReplicationConfigByGuid, this returns the stored object with no statuses or
	 * counts attached. The guid match ignores case. Returns null when nothing matches.
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationConfig loadSyncReplicationConfigByGuid(
			final String poolName, final String guid) {
		SyncReplicationConfig config = null;

		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationConfigDao dao = poolResource.getDao(JdbcSyncReplicationConfigDao.class);
		List<SyncReplicationConfig> configList = dao.loadAll();
		for (SyncReplicationConfig conf : configList) {
			if (conf.getGuid().equalsIgnoreCase(guid)) {
				return conf;
			}
		}
		return config;
	}

	/**
	 * The internal mapping is keyed by the partner's management guid, which is asked of the
	 * partner itself rather than read from the config.
	 */
	public void addInternalMappingOnLocalVolume(String localVolPath,
			SyncReplicationConfig config) {
		ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService(
				config.getPartnerHostGuid(), config.getPartnerHostName());

		String partnerArrayGuid = partnerService.getManagementGuid();
		syncReplicationHelperService.addInternalMappingOnVolume(localVolPath,
				partnerArrayGuid);
	}

	/**
	 * Mirror of addInternalMappingOnLocalVolume: the partner volume is mapped for this array's
	 * guid.
	 */
	public void addInternalMappingOnRemoteVolume(String remoteVolPath,
			SyncReplicationConfig config) {
		String arrayGuid = clusterService.getManagementGuid();
		ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService(
				config.getPartnerHostGuid(), config.getPartnerHostName());

		partnerService
				.addInternalMappingOnVolumeAtPartner(remoteVolPath, arrayGuid);
	}

	/**
	 * The local update runs first and is not undone if the partner update fails. Passing an empty
	 * guid makes the partner lookup resolve it from the stored partner record for targetHost.
	 */
	public void updateInternalTargets(String localPoolName,
			String remotePoolName, List<String> localFloatingIps,
			List<String> remoteFloatingIps, String targetHost) {
		logger.debug("Updating internal targets...");
		syncReplicationHelperService.updateInternalTarget(localPoolName,
				localFloatingIps);

		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(
				"", targetHost);
		try {
			service.updateInternalTargetAtPartner(remotePoolName,
					remoteFloatingIps);
		} catch (Exception e) {
			throw new SyncRepException("Unable to update internal targets", e);
		}

	}

	/**
	 * Both sides receive the union of local and partner IP interfaces. Each side is given its own
	 * pool, then the other side's internal target, then its own, so the two calls pass the targets
	 * in swapped order.
	 */
	public void setTargets(String localPoolName, String remotePoolName,
			String targetHost) {
		logger.debug("Setting internal target for local and partner array...");
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(
				"", targetHost);

		IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(
				localPoolName, true);

		try {
			// Local interfaces come first in the combined list, partner interfaces after them.
			List<Pair<IPInterface, String>> allIPs = new ArrayList<Pair<IPInterface, String>>();
			List<Pair<IPInterface, String>> localIPsPair = networkService
					.getAllIPsHA();
			List<Pair<IPInterface, String>> remoteIPsPair = service
					.getAllIPs();
			allIPs.addAll(localIPsPair);
			allIPs.addAll(remoteIPsPair);

			IscsiTarget remoteInternalTarget = service
					.getIscsiInternalTarget(remotePoolName);

			service.setTargetHAatPartner(remotePoolName, localInternalTarget,
					remoteInternalTarget, allIPs);

			syncReplicationHelperService.setTargetHA(localPoolName,
					remoteInternalTarget, localInternalTarget, allIPs);

		} catch (Exception e) {
			// The original exception is logged at debug level only and is not chained into the
			// SyncRepException thrown below.
			logger.debug("Unable to reach sync replication partner. Please check network connectivity.\n", e);
			throw new SyncRepException(
					"Unable to reach sync replication partner : " + targetHost
							+ " . Please check network connectivity.");
		}
	}

	/**
	 * Returns the partner service proxy. When only a host is given, the guid comes from the stored
	 * partner record; an unknown host gives an empty guid, which is passed on as it is.
	 */
	public ISyncReplicationPartnerService getSyncReplicationPartnerService(
			String arrayGuid, String remoteHost) {
		if (!StringUtils.isEmpty(remoteHost) && StringUtils.isEmpty(arrayGuid)) {
			arrayGuid = getPartnerArrayGuid(remoteHost);
		}
		return replicationConfigService.getTargetService(arrayGuid, remoteHost,
				ISyncReplicationPartnerService.class);
	}

	/**
	 * Built from the first stored partner only, with that partner's pool pairs and the first
	 * quorum witness if any. Returns null when no partner is stored, so callers must check.
	 */
	@RemotingInclude
	@Secured("auth#")
	public SyncRepPairConfig getSyncRepPairConfiguration() {
		SyncRepPairConfig syncRepPair = null;

		List<SyncRepPartnerConfig> syncRepPartnerList = listSyncRepPartner();

		if (null != syncRepPartnerList && !syncRepPartnerList.isEmpty()) {
			List<SyncRepPoolPairConfig> syncRepPoolPairConfigs = syncRepPoolPairDao
					.listSyncRepPoolPair(syncRepPartnerList.get(0)
							.getPartnerHostName());
			SyncRepQuorumConfig quorumWitnessConfig = null;
			List<SyncRepQuorumConfig> quorumWitnessConfigList = listSyncRepQuorum();
			if (null != quorumWitnessConfigList
					&& !quorumWitnessConfigList.isEmpty()) {
				quorumWitnessConfig = quorumWitnessConfigList.get(0);
			}

			syncRepPair = new SyncRepPairConfig();
			syncRepPair.setSyncRepPartnerConfig(syncRepPartnerList.get(0));
			syncRepPair.setSyncRepPoolPairConfig(syncRepPoolPairConfigs);
			syncRepPair.setQuorumConfig(quorumWitnessConfig);
			syncRepPair.setLocalHostName(clusterService
					.getArrayManagementAddress());
		}
		return syncRepPair;
	}

	public List<SyncRepPoolPairConfig> getSyncRepPoolPairList(
			String partnerHostName) {
		return syncRepPoolPairDao.listSyncRepPoolPair(partnerHostName);
	}

	/**
	 * Asks the partner for its own stored pool pair for the given pool, resolving the partner by
	 * host name.
	 */
	public SyncRepPoolPairConfig getSyncRepPoolPairByPoolNameInPartner(
			String peerPoolName, String targetHost) {
		ISyncReplicationPartnerService service = getSyncRepPartnerService("",
				targetHost);
		return service.getSyncRepPoolPairByPoolNameInPartner(peerPoolName);
	}

	/**
	 * Registers a partner. It checks the local management IP, resolves the host, requires that it
	 * resolves to the partner's own management IP, and rejects this array itself and already known
	 * partners. It then creates replication trust if needed and saves the pairing on both sides.
	 * Trust created here is removed again on any later failure.
	 */
	public void addSyncRepPartner(String hostName, String userName,
			String password) {
		ZebiInfo localZebiInfo = zebiInfoService.getZebiInfo();
		// Nothing can be paired until this array has a management IP, since that IP is stored as
		// the partner's view of this array.
		if (StringUtil.isWhite(localZebiInfo.getArrayMgmtIp())) {
			throw new SyncRepException(
					"Array management IP is not configured for local array. Please add the same to proceed with the configuration..");
		}

		// Resolved first so a name that does not resolve fails before any call to the partner.
		InetAddress inet = null;
		try {
			inet = inetAddressService.getByName(hostName);
		} catch (UnknownHostException uhe) {
			throw new SyncRepException(
					"Cannot add syncRep partner using '"
							+ hostName
							+ "'. Unable to resolve hostname to configure syncRep partner.");
		}

		ZebiInfo tgtzebiInfo = jmxHelper.getTargetSystemInfo(userName,
				password, hostName);

		String arrMgmtIP = tgtzebiInfo.getArrayMgmtIp();

		// The resolved address must equal the management IP the partner reports. A name resolving
		// to one of the partner's data ports is rejected, so only the management hostname or
		// address is accepted.
		if (inet != null && !inet.getHostAddress().equals(arrMgmtIP)) {
			throw new SyncRepException(
					"Cannot add syncRep partner using '"
							+ hostName
							+ "'. Please use array management hostname or address to configure syncRep partner.");
		}
		// A partner with an empty HA id cannot be identified and falls through to the host-unknown
		// error at the end.
		if (tgtzebiInfo != null && !StringUtils.isEmpty(tgtzebiInfo.getHaId())) {

			// Guards against pairing this array with itself through one of its own names.
			if (tgtzebiInfo.getHaId().equals(
					clusterService.getManagementGuid())) {
				throw new ZebiException(
						"Host '"
								+ hostName
								+ "' can not be a target as the IP/Hostname is configured to this host. ",
						ZebiErrorCode.EZEBI_RESOURCE_EXIST);
			}

			// One partner per array guid; a second registration of the same array under another
			// name is refused.
			SyncRepPartnerConfig sp = syncRepPairPartnerDao
					.findByPeerHostId(tgtzebiInfo.getHaId());

			if (sp != null) {
				throw new ZebiException(
						"Host '" + hostName
								+ "' is already configured as a syncRep target (Host: '"
								+ sp.getPartnerHostName() + "'). ",
						ZebiErrorCode.EZEBI_RESOURCE_EXIST);
			}

			// Set only when this call created the replication trust, so the catches below never
			// delete a target that existed before.
			boolean deleteReplicationTargetOnError = false;
			try {
				MachineAccount ma = machineAccountDao
						.findByPeerHostId(tgtzebiInfo.getHaId());
				// No machine account yet: trust is requested with the given credentials, and the
				// flag below marks it for rollback.
				if (ma == null) {
					replicationConfigService.requestReplicationTrust(userName,
							password, hostName);
					deleteReplicationTargetOnError = true;
				} else if (!ma.getPeerHostName().equals(hostName)) {
					throw new ZebiException(
							"Host '"
									+ hostName
									+ "' is already configured as a replication target (Host: '"
									+ ma.getPeerHostName()
									+ "'). Please update replication host: '"
									+ ma.getPeerHostName() + "' with '"
									+ hostName + "' to register syncRep partner.",
							ZebiErrorCode.EZEBI_RESOURCE_EXIST);
				}

				// Version check before any partner record is saved, so an unsupported partner
				// leaves nothing stored except the trust, which is rolled back.
				checkIfSyncRepPartnerReady(hostName, tgtzebiInfo.getHaId());

				SyncRepPartnerConfig entity = new SyncRepPartnerConfig(
						hostName, tgtzebiInfo.getHaId());

				// Local record first, then machine trust for the target, then the partner's record
				// of this array.
				syncReplicationHelperService.saveSyncRepPartner(entity);
				jmxHelper.createMachineTrustForTarget(hostName);

				ISyncReplicationPartnerService service = getSyncRepPartnerService(
						"", hostName);

				SyncRepPartnerConfig targetEntity = new SyncRepPartnerConfig(
						localZebiInfo.getArrayMgmtIp(),
						localZebiInfo.getHaId());

				service.saveSyncRepPairPartnerAtPartner(targetEntity);

			} catch (ZebiException ze) {
				// ZebiExceptions are rethrown as they are, after the optional rollback; any other
				// exception is wrapped below.
				if (deleteReplicationTargetOnError) {
					logger.error("Exception while adding syncRep partner. Deleting replication target.",ze);
					try {
						replicationConfigService.deleteReplicationTarget(
								hostName, false);
					}catch(Exception e){
						logger.error("Error deleting replication target "+hostName,e);
					}
				}
				throw ze;
			} catch (Exception e) {
				if (deleteReplicationTargetOnError) {
					logger.error("Exception while adding syncRep partner. Deleting replication target.",e);
					try {
						replicationConfigService.deleteReplicationTarget(
								hostName, false);
					}catch(Exception ex){
						logger.error("Error deleting replication target "+hostName,ex);
					}
				}
				throw new SyncRepException(
						"Unable to add syncRep partner.", e);
			}

		} else {
			throw new ZebiException(
					"Error in getting the target host '" + hostName + "' type.",
					ZebiErrorCode.EZEBI_HOST_UNKNOWN);
		}
	}

	/**
	 * Checks if the partner located at Host Name is ready to add as syncRep partner
	 * @param targetHost : partner hostName/mgmt Ip 
	 * @throws Exception : if partner version is less than local version
	 */
	@RemotingInclude
	@Secured("auth#")
	public void checkIfSyncRepPartnerReady(String targetHost) throws Exception {
		// An empty guid makes the partner lookup resolve the guid from the stored partner record,
		// if any.
		checkIfSyncRepPartnerReady(targetHost, "");
	}
	
	/**
	 * Any failure to read the version is reported as the partner not supporting sync replication.
	 * A partner version below the local ISyncReplicationPartnerService.OBJ_ID is rejected.
	 */
	private void checkIfSyncRepPartnerReady(String targetHost, String partnerArrayGuid) throws Exception {
		ISyncReplicationPartnerService service = getSyncRepPartnerService(partnerArrayGuid,
				targetHost);

		long version;
		try {
			version = service.getSyncRepVersion();
		} catch (Exception e) {
			throw new SyncRepException("Partner " + targetHost
					+ " does not support syncRep.");
		}
		if (version < ISyncReplicationPartnerService.OBJ_ID) {
			throw new SyncRepException("Partner " + targetHost
					+ " sync replication version is less than the local version.");
		}

		logger.info("SyncRep partner {} is Ready.", targetHost);
	}
	
	/**
	 * Same resolution as getSyncReplicationPartnerService, but visible to subclasses.
	 */
	protected ISyncReplicationPartnerService getSyncRepPartnerService(
			String arrayGuid, String remoteHost) {
		if (!StringUtils.isEmpty(remoteHost) && StringUtils.isEmpty(arrayGuid)) {
			arrayGuid = getPartnerArrayGuid(remoteHost);
		}
		return replicationConfigService.getTargetService(arrayGuid, remoteHost,
				ISyncReplicationPartnerService.class);
	}

	/**
	 * Returns an empty string, never null, when the host name is empty or no partner is stored for
	 * it.
	 */
	private String getPartnerArrayGuid(String targetHostname) {
		String targetGuid = "";
		if (!targetHostname.isEmpty()) {
			SyncRepPartnerConfig sp = syncRepPairPartnerDao
					.findByPeer(targetHostname);
			if (null != sp) {
				targetGuid = sp.getPartnerArrayGUID();
			}
		}
		return targetGuid;
	}

	/**
	 * Lists the partner pools that can be destinations for localPool. Pools already paired are
	 * dropped, only pools whose flags equal the local pool's are kept, and each needs at least one
	 * high-speed connecting IP pair. If no remaining pool matches, the partner's quorum witness
	 * and both replication targets are deleted before throwing.
	 */
	@RemotingInclude
	@Secured("auth#")
	public List<SyncRepWizardPartnerPoolData> getSyncRepWizardDestinationPoolData(
			Pool localPool, String targetHost) {

		List<SyncRepWizardPartnerPoolData> syncRepWizardDestinationPoolDataList = new ArrayList<SyncRepWizardPartnerPoolData>();
		HashMap<String, PoolSpaceUsageWidgetStat> poolSpaceUsageWidgetMap = new HashMap<>();
		// Throws if the partner reports no pools at all, before any pool pair is read.
		List<Pool> poolList = getPartnerLightPoolsList(targetHost);
		List<Pool> poolToRemove = new ArrayList<Pool>();

		ISyncReplicationPartnerService service = getSyncRepPartnerService("",
				targetHost);

		poolSpaceUsageWidgetMap = service.getPoolSpaceUsage();
		// Every partner pool already named in a stored pair is collected and removed, so one
		// partner pool is paired with at most one local pool.
		List<SyncRepPoolPairConfig> poolPairConfigList = getSyncRepPoolPairList(targetHost);
		Iterator<SyncRepPoolPairConfig> itr = poolPairConfigList.iterator();
		while (itr.hasNext()) {
			SyncRepPoolPairConfig spp = itr.next();
			Iterator<Pool> itrator = poolList.iterator();
			while (itrator.hasNext()) {
				Pool poolConfig = itrator.next();
				if (poolConfig.getPoolName().equalsIgnoreCase(
						spp.getPartnerPoolName())) {
					poolToRemove.add(poolConfig);
				}
			}
		}
		if (!poolToRemove.isEmpty()) {
			poolList.removeAll(poolToRemove);
		}

		// Stays true only if no remaining partner pool has the same flags as the local pool.
		boolean flag = true;
		Iterator<Pool> itrator = poolList.iterator();
		while (itrator.hasNext()) {
			Pool partnerPool = itrator.next();
			if (localPool.getFlags() == partnerPool.getFlags()) {
				flag = false;
				break;
			}

		}
		// The cleanup undoes the partner registration on both arrays; its failures are only
		// logged, and the error below is thrown in every case.
		if (flag) {

			try {

				String arrayHostname = clusterService.getManagementAddress();
				service.deleteSyncRepQuorumWitnessAtPartner();
				syncReplicationHelperService.deleteQuorumWitnessFromDB();
				service.deleteReplicationTargetAtPartner(arrayHostname);
				replicationConfigService.deleteReplicationTarget(targetHost, false);
			} catch (Exception ex) {
				logger.error(
						"Error while deleting syncrep quorum and target.", ex);
			}
			throw new ZebiException(
					"Unable to fetch pool pair with similar pool type. Please register array with similar pool type.");
		}

		itrator = poolList.iterator();
		while (itrator.hasNext()) {
			Pool partnerPool = itrator.next();
			// Pools with other flags are skipped again here because the check above only proved
			// that one match exists.
			if (localPool.getFlags() != partnerPool.getFlags()) {
				continue;
			}
			SyncRepWizardPartnerPoolData m = new SyncRepWizardPartnerPoolData();

			m.setLocalPool(localPool);
			m.setPartnerPool(partnerPool);
			m.setPartnerPoolSpaceUsageWidgetStat(poolSpaceUsageWidgetMap
					.get(partnerPool.getPoolName()));
			// Maps each partner IP to the local IPs that reach it. Pools with no connecting IPs
			// are skipped.
			Map<String, List<String>> remoteToLocalMap = getHighSpeedConnectingIpInterface(
					localPool.getPoolName(), partnerPool.getPoolName(),
					targetHost);
			if (remoteToLocalMap.isEmpty()) {
				continue;
			}

			Set<String> defaultlocalIpSet = new HashSet<String>();
			Set<String> defaultpartnerIpSet = new HashSet<String>();
			// Defaults come from getTargetMap's reduced map: each key becomes a default partner IP
			// and its local IPs become default local IPs, with duplicates removed by the sets.
			Map<String, List<String>> uniqueConnectionMap = syncReplicationHelperService
					.getTargetMap(remoteToLocalMap);
			for (Map.Entry<String, List<String>> entry : uniqueConnectionMap
					.entrySet()) {
				String remoteIp = entry.getKey();
				List<String> localIpList = entry.getValue();
				if (null != remoteIp && !localIpList.isEmpty()) {
					defaultlocalIpSet.addAll(localIpList);
					defaultpartnerIpSet.add(remoteIp);
				}
			}
			m.setDefaultlocalIpInterfaceList(new ArrayList<String>(
					defaultlocalIpSet));
			m.setDefaultpartnerIpInterfaceList(new ArrayList<String>(
					defaultpartnerIpSet));
			m.setRemoteToLocalMap(remoteToLocalMap);

			syncRepWizardDestinationPoolDataList.add(m);
		}
		// Every matching pool lacked connecting IPs, so the wizard has nothing to offer.
		if (syncRepWizardDestinationPoolDataList.isEmpty()) {
			throw new ZebiException(
					"Unable to fetch connecting data IPs. Please check network connectivity.");
		}
		return syncRepWizardDestinationPoolDataList;
	}

	public List<Pool> getPartnerLightPoolsList(String targetHost) {
		logger.trace("Getting pool list from target {}.", targetHost);
		List<Pool> poolList = new ArrayList<Pool>();
		ISyncReplicationPartnerService service = getSyncRepPartnerService("",
				targetHost);
		// The partner's light pool list; an empty list is turned into an error that names the
		// partner host.
		poolList = service.listLightPools();
		if (poolList.size() == 0) {
			throw new SyncRepException(
					"No pools present on the partner array " + targetHost);
		}
		return poolList;
	}

	/**
	 * Saves the witness on the partner, then locally, then registers the partner array with the
	 * quorum. If that registration fails, both saved witness records are removed. The local array
	 * registers last, and its failure undoes nothing.
	 */
	@RemotingInclude
	@Secured("auth#")
	public void saveSyncRepQuorumWitness(String hostName, String passPhrase,
			String quorumDesc, String targetHost) {
		try {
			ISyncReplicationPartnerService service = getSyncRepPartnerService(
					"", targetHost);
			SyncRepQuorumConfig config = new SyncRepQuorumConfig(hostName,
					passPhrase, quorumDesc);
			saveSyncRepQuorumWitnessInPartner(config, targetHost);
			syncReplicationHelperService.saveQuorumWitness(config);
			// A registration failure first removes the witness on both arrays and then surfaces as
			// ZebiException, which the outer catch wraps once more.
			try {
				registerArrayToQuorumInPartner(targetHost);
			} catch (Exception ex) {
				// cleanup partner and local quorum data.
				service.deleteSyncRepQuorumWitnessAtPartner();
				syncReplicationHelperService.deleteQuorumWitnessFromDB();
				throw new ZebiException("Unable to register syncrep quorum.", ex);
			}

			// Locally register the local array to quorum.
			quorumService.registerArray(clusterService.getManagementGuid());

		} catch (Exception e) {
			logger.error("Unable to add syncrep quorum.", e);
			throw new ZebiException("Unable to add syncrep quorum.", e);
		}
	}

	public void saveSyncRepQuorumWitnessInPartner(SyncRepQuorumConfig config,
			String targetHost) {
		try {
			ISyncReplicationPartnerService service = getSyncRepPartnerService(
					"", targetHost);
			service.saveSyncRepQuorumWitnessAtPartner(config);

		} catch (Exception e) {
			logger.error("Unable to add syncrep quorum in partner.", e);
			throw new ZebiException("Unable to add syncrep quorum in partner.",
					e);
		}
	}

	/**
	 * Registers the partner's own guid with the quorum through the partner. Only a
	 * SyncRepException is translated here; other exceptions pass through unchanged.
	 */
	public void registerArrayToQuorumInPartner(String targetHost) {
		ISyncReplicationPartnerService service = getSyncRepPartnerService("",
				targetHost);
		try {
			String partnerArrGuid = service.getManagementGuid();
			service.registerPartnerToQuorum(partnerArrGuid);
		} catch (SyncRepException ex) {
			throw new ZebiException("Unable to register syncrep quorum.", ex);
		}
	}

	/**
	 * For each pool pair it cleans targets, creates internal initiator groups, updates internal
	 * targets, sets target HA and builds the mirrored pair for the partner. The partner's pairs
	 * are saved before the local ones. With a null pool pair list nothing happens.
	 */
	public void savePoolPair(SyncRepPairConfig syncRepPairConfig) {
		List<SyncRepPoolPairConfig> sppList = new ArrayList<SyncRepPoolPairConfig>();
		ZebiInfo localZebiInfo = zebiInfoService.getZebiInfo();

		//Create new internal initiators
		if (syncRepPairConfig.getSyncRepPoolPairConfig() != null) {
			for (SyncRepPoolPairConfig syncRepPoolPairConfig : syncRepPairConfig.getSyncRepPoolPairConfig()) {
				// Old internal targets for this pair are cleared first; cleanupTargets only logs
				// its failures, so setup continues.
				cleanupTargets(syncRepPoolPairConfig.getLocalPoolName(), syncRepPoolPairConfig.getPartnerPoolName(), syncRepPoolPairConfig.getPartnerHostName());
				
				try {
				    createInternalInitiatorGroups(syncRepPoolPairConfig.getPartnerHostName());
                } catch (Exception e) {
                    logger.error("Unable to create internal initiators.", e);
                    throw new SyncRepException("Unable to create internal initiators.", e);
                }
				
				try {
	                updateInternalTargets(syncRepPoolPairConfig.getLocalPoolName(), 
                                          syncRepPoolPairConfig.getPartnerPoolName(), 
                                          syncRepPoolPairConfig.getLocalPoolFloatingIPList(), 
                                          syncRepPoolPairConfig.getPartnerPoolFloatingIPList(), 
                                          syncRepPoolPairConfig.getPartnerHostName());
                } catch (Exception e) {
                    logger.error("Unable to update internal targets.", e);
                    throw new SyncRepException("Unable to update internal targets.", e);
                }

				// setTargets throws SyncRepException on failure, stopping the loop before any pair
				// is saved on either side.
				setTargets(syncRepPoolPairConfig.getLocalPoolName(), syncRepPoolPairConfig.getPartnerPoolName(), syncRepPoolPairConfig.getPartnerHostName());
				// The mirrored pair swaps sides: local poolA with partner poolB becomes, on the
				// partner, local poolB with partner poolA and partner host set to this array's
				// management IP. The floating IP lists swap the same way.
				SyncRepPoolPairConfig s = new SyncRepPoolPairConfig();
				s.setPartnerHostName(localZebiInfo.getArrayMgmtIp());
				s.setLocalPoolName(syncRepPoolPairConfig.getPartnerPoolName());
				s.setPartnerPoolName(syncRepPoolPairConfig.getLocalPoolName());
				s.setLocalPoolFloatingIPList(syncRepPoolPairConfig.getPartnerPoolFloatingIPList());
				s.setPartnerPoolFloatingIPList(syncRepPoolPairConfig.getLocalPoolFloatingIPList());
				sppList.add(s);
			}
			// The partner is resolved by the pair config's partner host name, not the pool pair's
			// host name.
			ISyncReplicationPartnerService service = getSyncRepPartnerService("", syncRepPairConfig.getSyncRepPartnerConfig().getPartnerHostName());
			service.savePoolPairAtPartner(sppList);

			
			syncReplicationHelperService.savePoolPair(syncRepPairConfig.getSyncRepPoolPairConfig());
		}
	}
	
	/**
	 * Each side gets an internal initiator group holding the other side's internal initiators,
	 * keyed by the other side's management guid.
	 */
	private void createInternalInitiatorGroups(String targetHost) {
		logger.debug("Creating internal initiator groups...");
		
		// Add remote IP for our local target.
		ISyncReplicationPartnerService service = getSyncRepPartnerService("", targetHost);
		List<String> remoteHostList = service.getInternalInitiatorList();
		String arrayGuid = service.getManagementGuid();
		syncReplicationHelperService.createInternalInitiatorGroup(remoteHostList, arrayGuid);
		
		// Add our IP to remote target.
		List<String> localHostList = syncReplicationHelperService.getInternalInitiatorList();
		arrayGuid = clusterService.getManagementGuid();
		service.createInternalInitiatorGroup(localHostList, arrayGuid);
	}
	


	/** Start sync replication.
	 *  Throws SyncRepException if any assumption is wrong.
	 */
	private void startSyncRep(SyncReplicationConfig config, boolean reSync) {
		// The job id comes from the stored config, so a resync reuses the original job's event
		// log.
		String jobId = config.getJobId();
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		String projectName = config.getProjectName();
		eventDescriptionParameters.put("<project_name>", projectName);
		eventDescriptionParameters.put("<progress_message>", "");
		// The progress event is sent before the ready and cooling-off checks, so it is sent even
		// for a start that is then refused or ignored.
		sendSyncRepEvent(jobId, config.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_IN_PROGRESS, SyncReplicationStates.PREPARED_SYNCREP_SETUP, "", config, eventDescriptionParameters);
		
		
		
		SyncReplicationStatus status = config.getStatus();
		PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
		logger.info("Starting Syncrep for config:'{}'.", config);

		if (!serviceReady) {
			//  Service is not ready yet. Ignore request.
			throw new SyncRepException("sync replication service is not ready yet.");
		}
		config.getId();
		// During a pool's cooling-off period nothing is registered or started; a missing pool
		// resource is treated the same way.
		if (null != poolResource && !poolResource.isCoolingOffPeriod()) {
			//  Not coolingoff period.

			SyncReplicationProcess process = new SyncReplicationProcess(config, status);
			// Check-then-put under the service lock. A second start for a group whose process is
			// SYNCING is refused; any other existing process is replaced.
			synchronized(this) {
				SyncReplicationProcess existProcess = activeSyncReplicationGroup.get(config.getGuid());
				if (existProcess==null || existProcess.getStatus().getCurrentState()!=SyncReplicationStatus.State.SYNCING) {
					activeSyncReplicationGroup.put(config.getGuid(), process);
				} else {
					//  Throws exception to return. As it is already syncing.
					throw new SyncRepException("Sync replication has already started.", SyncRepException.SyncRepErrorCode.SYNC_REP_RUNNING);
				}
			}

			// Any stored task list, even one with every task completed, switches the process to
			// RESTART so the runner reuses those tasks instead of building new ones.
			List<SyncReplicationTask> taskList = buildUnfinishedTasks(config);
			if (null!=taskList && taskList.size()>0) {
				//  Set up command list to be processed.
				logger.debug("Found Syncrep tasks:{} to be resumed.", taskList.size());
				process.setTaskList(taskList);
				process.getStatus().setCurrentState(SyncReplicationStatus.State.RESTART);
			}

			// The runner removes the group from the active map when it ends, whether it succeeds
			// or fails.
			syncReplicationExecutor.execute(new SyncReplicationRunner(process,jobId, reSync));

		} else {
			logger.warn("Ignoring start sync replication {} while pool in cooling off period.", config);
		}
	}
	
	


	/**
	 * Runs one group's sync on an executor thread. On failure the outcome depends on the project
	 * status state: INSYNC moves the group out of sync on both sides, SYNCING aborts, resets LUNs
	 * and marks it OUT_OF_SYNC, and ABANDONING only marks the status ERROR. The group is removed
	 * from the active map in every case.
	 */
	private class SyncReplicationRunner implements Runnable {
		SyncReplicationProcess process;
		String jobId;
		Boolean reSync;
		
		public SyncReplicationRunner(SyncReplicationProcess process, String jobId, Boolean reSync) {
			this.process = process;
			this.jobId = jobId;
			this.reSync = reSync;
		}

        /**
         * Task order is the project task first, then one task per volume, as built by
         * prepareSyncReplicationTask. The project task carries no dataset; it is only marked
         * complete and saved.
         */
        @Override
        public void run() {
            SyncReplicationConfig config = process.getConfig();
            SyncReplicationStatus status = process.getStatus();
            SyncReplicationStatus partnerStatus = new SyncReplicationStatus();
            Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
            String datasetName = config.getProjectName();
            eventDescriptionParameters.put("<dataset_name>", datasetName);

            try {
                List<SyncReplicationTask> taskList = new ArrayList<SyncReplicationTask>();
                PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
                JdbcSyncReplicationConfigDao configDao = poolResource.getDao(JdbcSyncReplicationConfigDao.class);
                JdbcSyncReplicationStatusDao statusDao = poolResource.getDao(JdbcSyncReplicationStatusDao.class);
                JdbcSyncReplicationTaskDao taskDao = poolResource.getDao(JdbcSyncReplicationTaskDao.class);
                ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
                    config.getPartnerHostName());
                // The partner's project status is needed for its id, which locates each partner
                // LUN status below.
                partnerStatus = service.getPartnerProjectStatus(config.getPartnerPoolName(),
                    config.getGuid());
                checkSyncReplicationProcessInterrupt(process);

                // On RESTART the stored tasks are reused and the state set to SYNCING, so the
                // failure handling below treats a failed resume like a failed first sync.
                if (SyncReplicationStatus.State.RESTART == status.getCurrentState()) {
                    // We are resuming interruped replication.
                    taskList = process.getTaskList();
                    status.setCurrentState(SyncReplicationStatus.State.SYNCING);
                } else {
                    // We are new to this process. let's prepare the task list.
                    taskList = prepareSyncReplicationTask(config);
                }

                SyncReplicationStatus datasetLevelStatus = null;
                SyncReplicationStatus partnerDatasetLevelStatus = null;

                // With an existing log the new state is appended to the job's trail; otherwise a
                // fresh event is sent under the job id.
                SystemEventLogIF eventLogIF = getSyncRepEventLog(jobId);
                String projectName = config.getProjectName();
                eventDescriptionParameters.put("<project_name>", projectName);
                eventDescriptionParameters.put("<progress_message>", " ");
                if (eventLogIF != null) {
                    sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_IN_PROGRESS,
                        SyncReplicationStates.SYNCING_DATA, config, eventLogIF.getErrorMessage(),
                        eventDescriptionParameters);
                } else {
                    sendSyncRepEvent(jobId, config.getPartnerHostName(),
                        SyncRepEventTypeIF.SYNC_REP_IN_PROGRESS, SyncReplicationStates.SYNCING_DATA, "", config,
                        eventDescriptionParameters);
                }

                for (SyncReplicationTask task : taskList) {
                    // Both LUN statuses are looked up before the completed check, because a
                    // completed task still needs them to be shown as INSYNC.
                    datasetLevelStatus = statusDao.findDatasetLevelStatusByParentId(status.getId(),
                        task.getLocalDatasetPath());
                    partnerDatasetLevelStatus = service.findPartnerDatasetLevelStatus(config.getPartnerPoolName(),
                        partnerStatus.getId(), task.getPartnerDatasetPath());
                    //Complete only if it is dataset level completed task.
                    // For project level we should go ahead with the replication.
                    if (task.isCompleted() && !task.isProjectSyncReplicationTask()) {
                        // Completed volume tasks are shown as INSYNC on both sides only when both
                        // status records exist; otherwise they are just skipped.
                        if (datasetLevelStatus != null && partnerDatasetLevelStatus != null) {
                            datasetLevelStatus.setCurrentState(SyncReplicationStatus.State.INSYNC);
                            partnerDatasetLevelStatus.setCurrentState(SyncReplicationStatus.State.INSYNC);
                            service.updateDatasetLevelStatusAtPartner(config.getPartnerPoolName(),
                                partnerDatasetLevelStatus);
                            syncReplicationHelperService.updateDatasetLevelStatus(config.getPoolName(),
                                datasetLevelStatus);
                        }
                        continue;
                    }

                    checkSyncReplicationProcessInterrupt(process);
                    if (!task.isProjectSyncReplicationTask()) {
                        // Runs the historical, pre-prime and prime transfers for this volume; the
                        // resync flag decides whether stored replication records are reused.
                        runSyncReplicationTask(task, config, process, false, reSync);
                        String zfsPathLocal = task.getLocalDatasetPath();
                        String zfsPathPartner = task.getPartnerDatasetPath();
                        Volume localVolume = (Volume) subProjectService.getSubProject(zfsPathLocal);
                        // Volumes with their own snapshot schedules have them copied to the
                        // partner through invoke, which retries partner failures.
                        if (localVolume.isOverrideProjectSnapshotSettings()) {
                            invoke("sendSnapshotSchedulesForSubProject", new Class[]{SyncReplicationConfig.class,
                                String.class, String.class}, new Object[]{config, zfsPathLocal, zfsPathPartner},
                                process);
                        }

                    }
                    // Only a LUN whose local status still reads SYNCING is flipped to INSYNC; a
                    // status another path has already moved is left alone.
                    if (!task.isProjectSyncReplicationTask() && datasetLevelStatus != null && partnerDatasetLevelStatus != null && datasetLevelStatus.getCurrentState() == SyncReplicationStatus.State.SYNCING) {
                        datasetLevelStatus.setCurrentState(SyncReplicationStatus.State.INSYNC);
                        partnerDatasetLevelStatus.setCurrentState(SyncReplicationStatus.State.INSYNC);
                        service.updateDatasetLevelStatusAtPartner(config.getPartnerPoolName(),
                            partnerDatasetLevelStatus);
                        syncReplicationHelperService.updateDatasetLevelStatus(config.getPoolName(), datasetLevelStatus);
                    }

                    // Marked complete and saved before the sync snapshot below, so a restart after
                    // this point skips the LUN.
                    task.setCompleted(true);

                    // update completion status in database.
                    taskDao.update(task);
                    // check for interruption.
                    checkSyncReplicationProcessInterrupt(process);

                    if (!task.isProjectSyncReplicationTask()) {
                        // take sync snapshot.
                        try {
                            // Sync snapshot named with the syncrep-snap- prefix and the current
                            // millisecond count. Its failure is only logged.
                            ZFSVolume zvol = (ZFSVolume) libzfs.open(task.getLocalDatasetPath());
                            LibStmf.luSyncTakeSnap(zvol.getLuName(), "syncrep-snap-" + System.currentTimeMillis());
                            zvol.dispose();
                        } catch (Exception Ex) {
                            logger.error("Unable to take the sync rep snapshot for dataset : {}.",
                                task.getLocalDatasetPath(), Ex);
                        }
                    }
                }

                // Send the project's snapshot schedules.
                invoke("sendSnapshotSchedulesForProject", new Class[]{SyncReplicationConfig.class}, new
                    Object[]{config}, process);

                // The project reaches INSYNC only after every task; the partner status is updated
                // before the local one.
                status.setCurrentState(SyncReplicationStatus.State.INSYNC);
                partnerStatus.setCurrentState(SyncReplicationStatus.State.INSYNC);
                logger.info("Sync replication config : {} is in INSYNC state.", config);
                service.updateProjectLevelStatusAtPartner(config.getPartnerPoolName(), partnerStatus);

                syncReplicationHelperService.updateProjectLevelStatus(config.getPoolName(), status);


                // Sending up to date event
                eventLogIF = getSyncRepEventLog(jobId);
                if (eventLogIF != null) {
                    sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_INSYNC,
                        SyncReplicationStates.IN_SYNC, config, eventLogIF.getErrorMessage(),
                        eventDescriptionParameters);
                } else {
                    sendSyncRepEvent(jobId, config.getPartnerHostName(),
                        SyncRepEventTypeIF.SYNC_REP_INSYNC, SyncReplicationStates.IN_SYNC, "", config,
                        eventDescriptionParameters);
                }
                // replication is complete.
                // clean up not required sync snapshots .
                try {
                    // The first cleanup failure skips every later task's cleanup and is only
                    // logged.
                    for (SyncReplicationTask task : taskList) {
                        syncReplicationHelperService.cleanupSyncRepSnapshot(task.getLocalDatasetPath(), false);
                        service.cleanupSyncRepSnapshotAtPartner(task.getPartnerDatasetPath(), false);
                    }
                } catch (Exception e) {
                    logger.error("Unable to clean up the sync snapshot for srg : {}.", config, e);
                }
                // delete the task list from db.
                try {
                    // With the tasks deleted, a later startSyncRep builds a fresh task list
                    // instead of resuming.
                    taskDao.deleteSyncReplicationTasks(config.getId());
                } catch (Exception e) {
                    logger.error("Unable to clean up the sync replication task for srg : {}.", config, e);
                }
                logger.info("Sync replication task for config : {} is deleted.", config);

                // Load the updated config from db
                logger.debug("Loading updated sync replicaiton config again");
                // Reloaded from the database so the quorum and failback checks below use the
                // stored flags.
                config = getSyncReplicationConfigByGuid(config.getPoolName(), config.getGuid());
                if (config.isQuorumEnabled()) {
                    try {
                        String arrayGuid = clusterService.getManagementGuid();
                        // The genID the quorum returns is sent back with the update.
                        Map<String, String> statusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
                        quorumService.updateSyncrepGroupStatus(arrayGuid, SyncReplicationStatus.State.INSYNC.getMessage
                            (), config.getGuid(), statusMap.get("genID"));
                    } catch (Exception e) {
                        logger.error("Unable to update the status to INSYNC to quorum for srg : {}.", config, e);
                        // Thrown inside the try, so the SyncRepException catch below handles a
                        // quorum update failure like any sync failure.
                        throw new SyncRepException(e.getMessage(), SyncRepException.SyncRepErrorCode.UNKNOWN);
                    }
                } else {
                    logger.debug("Quorum not enabled for config {}. No update to quorum", config);
                }

                // If autofailback is enabled and it is running on the non preferred nodw
                // move this rg to partner
                if (config.isAutoFailbackEnabled() && !clusterService.getManagementGuid().equals(config
                    .getPreferredNode())) {
                    // Failback hands the group to the partner through giveOverSrg when this array
                    // is not the stored preferred node.
                    logger.debug("Current node is not the preferred node for this srg {}. Moving this to partner node" +
                        " {}", config.getGuid(), config.getPartnerHostName());
                    giveOverSrg(config);
                }
            } catch (SyncRepException syncEx) {
                // The message for the event is built first, so the failure event is sent before
                // the state-based handling below.
                String errorMessage = "Synchronous Replication failed : " + syncEx.getErrorMessage();
                SystemEventLogIF eventLogIF = getSyncRepEventLog(jobId);
                String projectName = config.getProjectName();
                eventDescriptionParameters.put("<project_name>", projectName);
                eventDescriptionParameters.put("<failure_message>", errorMessage + " Reason: " + syncEx.getMessage());
                if (eventLogIF != null) {
                    sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_FAILED,
                        SyncReplicationStates.SYNCREP_FAILED, config, eventLogIF.getErrorMessage(),
                        eventDescriptionParameters);
                } else {
                    sendSyncRepEvent(jobId, config.getPartnerHostName(),
                        SyncRepEventTypeIF.SYNC_REP_FAILED, SyncReplicationStates.SYNCREP_FAILED, "", config,
                        eventDescriptionParameters);
                }
                logger.error("Sync Replication Failed. Reason : ", syncEx);
                SyncRepException.SyncRepErrorCode errCode = syncEx.getErrorCode();
                // An abandoned process, such as one from a removed pool, only records ERROR on the
                // in-memory status; no state is written to either array and no replication records
                // are deleted.
                if (null != errCode && errCode == SyncRepException.SyncRepErrorCode.ABANDONING) {
                    //Setting the status of the srg as ERROR
                    errorMessage = "Sync rep is abandoned.";
                    status.setCurrentState(SyncReplicationStatus.State.ERROR);
                    status.setErrCode(errCode);
                    status.setErrMsg(errorMessage);
                    status.setErrMsgForUser(errorMessage);
                }
                else {
                    // INSYNC here means the failure came after the first full sync, e.g. a later
                    // quorum or failback step.
                    if (status.getCurrentState().equals(SyncReplicationStatus.State.INSYNC)) {
                        // Failed after the first full sync: move the srg out of sync here and at the partner.
                        try {
                            String arrayGuid = clusterService.getManagementGuid();
                            Map<String, String> statusMap = null;
                            String genID = null;
                            try {
                                statusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
                                genID = statusMap.get("genID");
                            } catch (Exception e) {
                                logger.info("Skipping quorum status as quorum is not reachable");
                            }
                            // genID stays null when the quorum is unreachable, and
                            // moveSrgOutOfSync then skips its quorum update.
                            moveSrgOutOfSync(config, genID, arrayGuid);
                            ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config
                                .getPartnerHostGuid(), config.getPartnerHostName());
                            service.moveSrgOutOfSyncAtPartner(config, genID, arrayGuid);
                        } catch (Exception e) {
                            logger.error("Unable to move the srg : {} out of sync.", config, e);
                            // If moving out of sync fails, every status is set to ERROR on both
                            // arrays and a failure event is sent.
                            updateSrgStatusToError(config, e.getMessage(), SyncRepException.SyncRepErrorCode.UNKNOWN);
                            eventLogIF = getSyncRepEventLog(jobId);
                            if (eventLogIF != null) {
                                sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_FAILED,
                                    SyncReplicationStates.SYNCREP_FAILED, config, eventLogIF.getErrorMessage(),
                                    eventDescriptionParameters);
                            } else {
                                sendSyncRepEvent(jobId, config.getPartnerHostName(),
                                    SyncRepEventTypeIF.SYNC_REP_FAILED, SyncReplicationStates.SYNCREP_FAILED, "", config,
                                    eventDescriptionParameters);
                            }
                            logger.error("unable to run the sync replication for config : {}", process.getConfig(), e);
                        }
                    } else if (status.getCurrentState().equals(SyncReplicationStatus.State.SYNCING)) {
                        // Failed during the first full sync: abort, reset the LUs and mark the srg out of sync.
                        try {
                            // abort the sync rep operation.
                            abortSyncreplication(config);
                        } catch (Exception e) {
                            logger.error("Unable to abort the sync replication for config : {}.", config, e);
                        }
                        // resetLu acts only on LUNs that are SOURCE and Sync in progress; the
                        // group is then stored as OUT_OF_SYNC on both sides.
                        resetLu(config);
                        updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);
                    }
                    // Leftover replication config and tasks for the group are removed in every
                    // case except ABANDONING.
                    deleteReplicationDBEntries(config);
                }
            } catch (Throwable e) {
                // Same handling as the SyncRepException branch for any other throwable, with no
                // abandon case and no extra event before it.
                logger.error("Unable to run the sync replication for config : {}. Reason : ", process.getConfig(), e);
                if (status.getCurrentState().equals(SyncReplicationStatus.State.INSYNC)) {
                    // Failed after the first full sync: move the srg out of sync here and at the partner.
                    try {
                        String arrayGuid = clusterService.getManagementGuid();
                        Map<String, String> statusMap = null;
                        String genID = null;
                        try {
                            statusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
                            genID = statusMap.get("genID");
                        } catch (Exception ex) {
                            logger.info("Skipping quorum status as quorum is not reachable");
                        }
                        moveSrgOutOfSync(config, genID, arrayGuid);
                        ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config
                            .getPartnerHostGuid(), config.getPartnerHostName());
                        service.moveSrgOutOfSyncAtPartner(config, genID, arrayGuid);
                    } catch (Exception es) {
                        logger.error("Unable to move the srg : {} out of sync.", config, es);
                        updateSrgStatusToError(config, es.getMessage(), SyncRepException.SyncRepErrorCode.UNKNOWN);
                        SystemEventLogIF eventLogIF = getSyncRepEventLog(jobId);
                        if (eventLogIF != null) {
                            sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_FAILED,
                                SyncReplicationStates.SYNCREP_FAILED, config, eventLogIF.getErrorMessage(),
                                eventDescriptionParameters);
                        } else {
                            sendSyncRepEvent(jobId, config.getPartnerHostName(),
                                SyncRepEventTypeIF.SYNC_REP_FAILED, SyncReplicationStates.SYNCREP_FAILED, "", config,
                                eventDescriptionParameters);
                        }
                        logger.error("unable to run the sync replication for config : {}", process.getConfig(), e);
                    }
                } else if (status.getCurrentState().equals(SyncReplicationStatus.State.SYNCING)) {
                    // Failed during the first full sync: abort, reset the LUs and mark the srg out of sync.
                    try {
                        // abort the sync rep operation.
                        abortSyncreplication(config);
                    } catch (Exception ec) {
                        logger.error("Unable to abort the sync replication for config : {}.", config, ec);
                    }
                    resetLu(config);
                    updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);
                }
                deleteReplicationDBEntries(config);
            } finally {
                synchronized (SyncReplicationService.this) {
                    // Removed under the same lock startSyncRep uses for its check-then-put, so a
                    // new start cannot interleave with this removal.
                    activeSyncReplicationGroup.remove(process.getConfig().getGuid());
                }
            }
        }


	}

    /**
     * Resets only LUNs that are SOURCE and Sync in progress, locally and at the partner; LUNs in
     * any other state are left as they are.
     */
    private void resetLu(SyncReplicationConfig config) {
        List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
        for (Volume vol : volumeList) {
            String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(vol);
            String migState = syncReplicationHelperService.getLunMigrationState(vol);

            if (remoteSyncMode.equalsIgnoreCase("SOURCE") && migState.equalsIgnoreCase("Sync in progress")) {
                syncReplicationHelperService.callLuSyncReset(vol);
                ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
                        config.getPartnerHostName());
                service.resetLuAtPartner(config.getPartnerDatasetPath(vol.getName()));
            }
        }
    }


    /**
     * Builds a transient replication config for one sync task, with a fresh random guid,
     * SYNC_REPLICATION scope, a secure channel and this array as active source. The included list
     * holds the task's dataset name, or stays empty for the project task.
     */
    private ReplicationConfig prepareReplicationConfig(final SyncReplicationTask task) {
        Project project = projectService.findProject(task.getPoolName(), task.getProjectName(), true);
        ReplicationConfig config = new ReplicationConfig();
        config.setRemoteHost(task.getPartnerHostName());
        List<String> includedDataSet = new ArrayList<>();
        if(!StringUtil.isEmpty(task.getDatasetName())){
            includedDataSet.add(task.getDatasetName());
        }
        config.setIncludedDataSetList(includedDataSet);
        config.setProjectGuid(project.getGuid());
        config.setPoolName(task.getPoolName());
        config.setProjectName(task.getProjectName());
        config.setRemotePoolName(task.getPartnerPoolName());
        config.setRemoteProjectName(task.getPartnerProjectName());
        config.setBaseDataSetName(project.getZfsDataSetName());
        // Example remote base: partner pool poolB and project db_sync give poolB/Local/db_sync.
        config.setRemoteBaseDataSetName(task.getPartnerPoolName() + "/" + "Local" + "/" + task.getPartnerProjectName());
        config.setActiveSourceGuid(clusterService.getManagementGuid());
        config.setConfigGuid(UUID.randomUUID().toString());
        config.setScopeOption(ReplicationConfig.ScopeOption.SYNC_REPLICATION);
        config.setChannelOption(ReplicationConfig.ChannelOption.SECURE);
        config.setCompressionOption(ReplicationConfig.CompressionOption.PLAN);
        config.setSourceRole(true);
        return config;
    }

    /**
     * Prepare one {@code ReplicationTask} per snapshot for the dataset of {@code task}.
     *
     * @param replicationConfig a replication configuration object
     * @param lastHistoricalSnap snapshot the first task starts from
     * @param snapshotNameList list of historical snapshot names
     * @return list of {@code ReplicationTask} object
     *
     */
    private List<ReplicationTask> prepareReplicationTask(final SyncReplicationTask task, final ReplicationConfig replicationConfig, final String lastHistoricalSnap,
            final List<String> snapshotNameList) {
        // Chains the tasks so each starts where the previous one ended. With last historical
        // snapshot s0 and list [s1, s2], the tasks are s0 to s1 and s1 to s2, with exec orders 0
        // and 1.
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        int execOrder = 0;
        String startSnapshot = lastHistoricalSnap;
        for(String snapshotName : snapshotNameList) {
            ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, task.getDatasetName());
            replicationTask.setExecOrder(execOrder++);
            replicationTask.setEndSnapshot(snapshotName);
            replicationTask.setStartSnapshot(startSnapshot);
            replicationTask.setForceRollback(true);
            // Only volume tasks carry a dataset name, so only they are marked as sync replication
            // tasks.
            if(!StringUtil.isEmpty(task.getDatasetName())){
                replicationTask.setSyncrep(true);
            }
            startSnapshot = replicationTask.getEndSnapshot();
            replicationTaskList.add(replicationTask);
        }
        return replicationTaskList;
    }

    /**
     * Transfers one volume in three phases: historical snapshots, a pre-prime snapshot repeated
     * while it takes longer than the converge threshold, and the prime snapshot that makes the LUN
     * live. Each phase checks for abort or abandon first.
     */
    private void runSyncReplicationTask(final SyncReplicationTask task, final SyncReplicationConfig config, final SyncReplicationProcess process, boolean resume, boolean reSync) throws Exception {
        // From here resume mirrors reSync, so a resync reuses stored replication records and a
        // fresh start builds new ones.
        resume = reSync;
        ISyncReplicationPartnerService partnerService = null;
        try {
            partnerService = getSyncReplicationPartnerService("", task.getPartnerHostName());
        } catch (Exception e1) {
            logger.error("Unable to reach partner.");
        }

        // On resync, receive processes left by the previous run's replication tasks for this
        // dataset are aborted first.
        if(resume) {
            logger.info("Aborting old replication recv process.");
            abortOldReplicationRecvProcess(config, task);
        }

        checkSyncReplicationProcessInterrupt(process);

        String lastHistoricalSnap = null;
        List<String> snapshotNameList = new ArrayList<>();

        // firstTime makes the first pass send a pre-prime even when no new snapshots exist.
        boolean done = false, firstTime = true;
        Duration timeTaken = null;

        do {

            checkSyncReplicationProcessInterrupt(process);
            ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", task.getPartnerHostName());
            // On resync, any leftover pre-prime or prime snapshot on either side is removed so the
            // sequence restarts from the historical snapshots. The stored replication config for
            // the dataset and the partner's receive checkpoint are cleared first.
            if(reSync) {
                try {
                    boolean prePrimeExistsAtPartner = service.getSnapshotByName(task.getPartnerDatasetPath(), "preprime_snap");
                    boolean primeExistsAtPartner = service.getSnapshotByName(task.getPartnerDatasetPath(), "prime-snap");
                    boolean prePrimeExistsAtLocal = libzfs.exists(task.getLocalDatasetPath() + "@" + "preprime_snap");
                    boolean primeExistsAtLocal = libzfs.exists(task.getLocalDatasetPath() + "@" + "prime-snap");

                    logger.info("In resync, deleting pre-prime and prime snapshot to maintain sequence.");
                    logger.info("prePrimeExistsAtLocal: " + prePrimeExistsAtLocal);
                    logger.info("prePrimeExistsAtPartner: " + prePrimeExistsAtPartner);
                    logger.info("primeExistsAtLocal: " + primeExistsAtLocal);
                    logger.info("primeExistsAtPartner: " + primeExistsAtPartner);

                    if(prePrimeExistsAtLocal || prePrimeExistsAtPartner || primeExistsAtLocal || primeExistsAtPartner) {
                        PoolResource poolResource 	 			  		= poolResourceService.getPoolResource(task.getPoolName());
                        JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);
                        ReplicationConfig repConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(), new ArrayList<String>(Arrays.asList(task.getDatasetName())));
                        try {
                            service.removeRecvCheckPointFromZvol(task.getPartnerDatasetPath());
                        } catch (Exception e) {
                            logger.error("Error happened while removing recv checkpoint from zVol.", e);
                        }
                        if(null != repConfig){
                            List<ReplicationTask> replicationTaskList = replicationTaskDao.findByConfigId(repConfig.getId());
                            logger.info("replicationTask List size : "+replicationTaskList.size());
                            replicationService.deleteReplicationTaskDatabase(repConfig, replicationTaskList);
                            replicationConfigService.deleteConfig(repConfig);
                        }
                    }

                    if(prePrimeExistsAtLocal) {
                        logger.debug("deleting pre-prime snapshot at local.");
                        syncReplicationHelperService.deleteZebiSnapshot(task.getLocalDatasetPath() + "@" + "preprime_snap", true);
                    }
                    if(prePrimeExistsAtPartner) {
                        logger.debug("deleting pre-prime snapshot at partner.");
                        service.deleteZebiSnapshotInPartner(task.getPartnerDatasetPath() + "@" + "preprime_snap", true);
                    }
                    if(primeExistsAtLocal) {
                        logger.debug("deleting prime snapshot at local.");
                        syncReplicationHelperService.deleteZebiSnapshot(task.getLocalDatasetPath() + "@" + "prime-snap", true);
                    }
                    if(primeExistsAtPartner) {
                        logger.debug("deleting prime snapshot at partner.");
                        service.deleteZebiSnapshotInPartner(task.getPartnerDatasetPath() + "@" + "prime-snap", true);
                    }
                }catch(Exception e) {
                    // A failure anywhere in this cleanup is logged and the transfer continues with
                    // whatever remains.
                    logger.error("Unable to remove pre-prime and prime to maintain consistency.");
                }
            }

            snapshotNameList = syncReplicationHelperService.getSnapshotNameList(task.getLocalDatasetPath());

            // On resync, the newest snapshot both sides share becomes the starting point, so
            // earlier snapshots are not sent again.
            if(reSync) {
                // get the latest snapshot the dataset has in common with the partner.
                lastHistoricalSnap = service.getLatestCommonSnapAtPartner(task.getPartnerDatasetPath(), snapshotNameList, config);
                logger.info("Latest common snapshot : {} ", lastHistoricalSnap);
            }

            // The list is reversed, then trimmed from index 0 through the last snapshot already
            // sent. Example: reversed list [a, b, c, d] with last snapshot b gives index 1 and
            // leaves [c, d]. A name not in the list gives index -1 and trims nothing.
            Collections.reverse(snapshotNameList);

            // drop the snapshots up to and including the last one already sent
            if(lastHistoricalSnap != null) {
                int length = snapshotNameList.indexOf(lastHistoricalSnap);
                for(int i=0;i<=length;i++){
                    snapshotNameList.remove(0);
                }
            }

            checkSyncReplicationProcessInterrupt(process);

            // The loop ends when a pass after the first finds nothing new.
            if(snapshotNameList.size() <= 0 && !firstTime) {
                done = true;
            }else{
                // Historical snapshots are sent only while neither prime nor pre-prime exists
                // locally, since those mark a transfer already past that phase.
                if(snapshotNameList.size() > 0 && !libzfs.exists(task.getLocalDatasetPath() + "@" + "prime-snap") &&
                        !libzfs.exists(task.getLocalDatasetPath() + "@" + "preprime_snap")) {
                    lastHistoricalSnap = sendHistoricalSnapRecursively(task, config, process, resume, reSync, lastHistoricalSnap);
                }

                checkSyncReplicationProcessInterrupt(process);

                try {
                    // The partner's receive checkpoint is removed before each pre-prime send;
                    // failures are only logged.
                    service.removeRecvCheckPointFromZvol(task.getPartnerDatasetPath());
                }catch(Exception e) {
                    logger.error("Error happened while removing recv checkpoint from zVol.", e);
                }
                if(firstTime || snapshotNameList.size() > 0 ) {
                    // An existing prime snapshot means the pre-prime phase is over, so no
                    // pre-prime is sent and timeTaken keeps its last value.
                    if(!libzfs.exists(task.getLocalDatasetPath() + "@" + "prime-snap")) {
                        Instant start = Instant.now();
                        lastHistoricalSnap = sendPreprimeSnapshot(task, process, resume);
                        Instant end = Instant.now();
                        timeTaken =  Duration.between(start, end);
                        logger.info("Total time taken to send the pre-prime snapshot is {} .",timeTaken.toMillis());
                        firstTime = false;
                    }

                    checkSyncReplicationProcessInterrupt(process);

                    // stop looping once the pre-prime transfer was faster than the threshold (in minutes)
                    if(null == timeTaken || timeTaken != null && timeTaken.toMillis() < (syncReplicationConvergeTimeThreshold * 60 * 1000)){
                        // Example: a 5-minute threshold is 300000 ms. A pre-prime taking 120000 ms
                        // ends the loop, while one taking 400000 ms loops again to send what built
                        // up meanwhile. A null timeTaken, meaning no pre-prime was sent yet, also
                        // ends the loop.
                        done = true;
                    }
                }
            }

        }while(!done);

        checkSyncReplicationProcessInterrupt(process);

        try {
             // Cleared once more right before the prime transfer.
             partnerService.removeRecvCheckPointFromZvol(task.getPartnerDatasetPath());
        }catch(Exception e) {
            logger.error("Error happened while removing recv checkpoint from zVol.", e);
        }

        // The prime transfer starts from the last snapshot sent above, or from the partner's
        // latest snapshot when that is null.
        sendPrimeSnapshot(task, lastHistoricalSnap, process, resume);
    }

    /**
     * Process-wide counter that appears only in the debug line of sendHistoricalSnapRecursively.
     */
    public static int counter = 0;

    /**
     * Sends every snapshot newer than lastHistoricalSnap. When converge logic is enabled and that
     * send took longer than the threshold, it recurses to send the snapshots created meanwhile.
     * Returns the newest snapshot sent, or the input when nothing was sent.
     */
    private String sendHistoricalSnapRecursively(SyncReplicationTask task, SyncReplicationConfig config, SyncReplicationProcess process,
            boolean resume, boolean reSync, String lastHistoricalSnap) {
        logger.debug("sending Historical Snapshot :: counter : " + (counter++));
        Duration timeTaken = null;
        // Same reverse-and-trim as the caller, redone because new snapshots may have appeared
        // since the caller's list.
        List<String> snapshotNameList = syncReplicationHelperService.getSnapshotNameList(task.getLocalDatasetPath());
        Collections.reverse(snapshotNameList);

        if(lastHistoricalSnap != null) {
            int length = snapshotNameList.indexOf(lastHistoricalSnap);
            for(int i=0;i<=length;i++){
                snapshotNameList.remove(0);
            }
        }

        if(snapshotNameList.size() > 0 && !libzfs.exists(task.getLocalDatasetPath() + "@" + "prime-snap")) {
            Instant start = Instant.now();
            lastHistoricalSnap = sendHistoricalSnapshots(task, process, resume, lastHistoricalSnap, snapshotNameList);
            Instant end = Instant.now();
            timeTaken =  Duration.between(start, end);
            logger.info("Total time taken to send the pre-prime snapshot is {} .",timeTaken.toMillis());
        }

        // repeat while the transfer took longer than the threshold (in minutes)
        if((Boolean.parseBoolean(syncReplicationConvergeEnabled)) && (null != timeTaken && timeTaken.toMillis() > (syncReplicationConvergeTimeThreshold * 60 * 1000))){
            // Recursion stops once a send finishes within the threshold or nothing new remains to
            // send, since timeTaken is then null.
            lastHistoricalSnap = sendHistoricalSnapRecursively(task, config, process, resume, reSync, lastHistoricalSnap);
        }
        return lastHistoricalSnap;
    }

    private JdbcReplicationTaskDao getJdbcReplicationTaskDaoInstance(final String poolName) {
        final PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        return poolResource.getDao(JdbcReplicationTaskDao.class);
    }

    /**
     * On a fresh run a new config and new tasks are inserted. On resume a stored config for this
     * dataset and its tasks are reused, and whichever is absent is created. Config and tasks are
     * deleted after the run, so a later resume finds none.
     */
    private String sendHistoricalSnapshots(SyncReplicationTask task, SyncReplicationProcess process, boolean resume, String lastHistoricalSnap,
            List<String> snapshotNameList) {
        logger.info("Start sending historical snapshots for {}", task.getLocalDatasetPath());
        PoolResource poolResource 	 			  = poolResourceService.getPoolResource(task.getPoolName());
        JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
        JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);
        ReplicationConfig replicationConfig = null;
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        //if it is the fresh run, then create replication config and save in to db
        if(!resume) {
            //prepare Replication Config object.
            replicationConfig = prepareReplicationConfig(task);
            logger.debug("Saving replication config to db for {}: ", task.getLocalDatasetPath());
            replicationConfig = replicationConfigDao.insert(replicationConfig);
            //prepare Replication Tasks object.
            replicationTaskList = prepareReplicationTask(task, replicationConfig, lastHistoricalSnap, snapshotNameList);
            logger.debug("Saving replication tasks to db for {}: {}", task.getLocalDatasetPath(), replicationTaskList);
            // save replication tasks to local pool db.
            try {
                final JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                dao.insert(replicationTaskList);
            } catch (RuntimeException ex) {
                String message = "Failed to record replication (dataset:\'" + replicationConfig.getBaseDataSetName() +
                        "\' Remote:\'" + replicationConfig.getRemoteHost() + "\') tasks to database";
                logger.error(message);
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
            }
        } else {
            logger.debug("Since resume is true, loading replication config  and replication tasks from  db for \'{}\' ", task.getLocalDatasetPath());
            replicationConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(), new ArrayList<String>(Arrays.asList(task.getDatasetName())));

            // A resume without a stored config still needs one, so it is built as on a fresh run.
            if(replicationConfig == null){
                //prepare Replication Config object.
                replicationConfig = prepareReplicationConfig(task);
                logger.debug("Saving replication config to db for {} ", task.getLocalDatasetPath());
                replicationConfig = replicationConfigDao.insert(replicationConfig);
            }

            replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());

            // A stored config with no tasks gets a new chain from lastHistoricalSnap.
            if(replicationTaskList.size() == 0){
                //prepare Replication Tasks object.
                replicationTaskList =  prepareReplicationTask(task, replicationConfig, lastHistoricalSnap, snapshotNameList);

                logger.debug("Saving replication tasks to db for {}: {}", task.getLocalDatasetPath(), replicationTaskList);

                // save replication tasks to local pool db.
                try {
                    final JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                    dao.insert(replicationTaskList);
                } catch (RuntimeException ex) {
                    String message = "Failed to record replication (dataset:\'" + replicationConfig.getBaseDataSetName() +
                            "\' Remote:\'" + replicationConfig.getRemoteHost() + "\') tasks to database";
                    logger.error(message);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
                }
            }
        }

        checkSyncReplicationProcessInterrupt(process);

        // Runs with the partner retry policy of runReplicationForSyncRep; the returned name is the
        // last task's end snapshot.
        String lastSnapshot = runReplicationForSyncRep(replicationConfig, replicationTaskList, process, task);
        replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);
        logger.info("Replication completed for {}. Deleting replication config for historical and pre-prime snapshot from db.", task.getLocalDatasetPath());
        replicationConfigService.deleteConfig(replicationConfig);

        return lastSnapshot;
    }

    /**
     * Takes preprime_snap on the source unless it already exists, then replicates from the
     * partner's latest snapshot to it. Stored records are reused on resume the same way as in
     * sendHistoricalSnapshots.
     */
    private String sendPreprimeSnapshot(SyncReplicationTask task, SyncReplicationProcess process, boolean resume) throws Exception {

        String preprimeSnap = "preprime_snap";
        logger.info("Start taking preprime snapshot with name {}...", preprimeSnap);

        PoolResource poolResource 	 			   = poolResourceService.getPoolResource(task.getPoolName());
        JdbcReplicationConfigDao replicationConfigDao  = poolResource.getDao(JdbcReplicationConfigDao.class);
        JdbcReplicationTaskDao replicationTaskDao  = poolResource.getDao(JdbcReplicationTaskDao.class);

        checkSyncReplicationProcessInterrupt(process);

        // Step 1: take preprime snapshot at source.
        ReplicationConfig replicationConfig = null;
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        // An existing pre-prime from an interrupted run is reused, so a resume continues the same
        // transfer.
        if(!libzfs.exists(task.getLocalDatasetPath() + "@" + "preprime_snap")) {
            // The source dataset handle and the snapshot handle are both disposed after the
            // quiesce result is recorded.
            ZFSObject z = libzfs.open(task.getLocalDatasetPath());
            ZFSSnapshot snapshot = z.createSnapshot(preprimeSnap, false);
            snapshotService.setQuiesceResult(snapshot.getName(),"no", "");
            snapshot.dispose();
            z.dispose();
        }else {
            logger.info("Preprime snapshot already exists on source dataset {}.", task.getLocalDatasetPath() );
        }

        // Step 2: prepare or load the replication config and tasks.
        if(!resume){
            //prepare Replication Config object.
            replicationConfig = prepareReplicationConfig(task);
            logger.debug("Saving replication config for preprime snapshot to db for {}: ", task.getLocalDatasetPath());
            replicationConfig = replicationConfigDao.insert(replicationConfig);
            //prepare Replication Tasks object.
            replicationTaskList = prepareReplicationTaskForPreprime(task, replicationConfig, process);

            logger.debug("Saving replication tasks for preprime snapshot to db for {}: {}", task.getLocalDatasetPath(), replicationTaskList);

            // save replication tasks to local pool db.
            try {
                final JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                dao.insert(replicationTaskList);
            } catch (RuntimeException ex) {
                String message = "Failed to record replication (dataset:\'" + replicationConfig.getBaseDataSetName() +
                        "\' Remote:\'" + replicationConfig.getRemoteHost() + "\') tasks to database";
                logger.error(message);
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
            }
        } else {
            logger.debug("Since resume is true, loading replication config  and replication tasks from  db for \'{}\' ", task.getLocalDatasetPath());
            // On resume the config is found by project and dataset, the same lookup the resync
            // cleanup uses.
            replicationConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(), new ArrayList<String>(Arrays.asList(task.getDatasetName())));

            if(replicationConfig == null){
                //prepare Replication Config object.
                replicationConfig = prepareReplicationConfig(task);
                logger.debug("Saving replication config to db for {} ", task.getLocalDatasetPath());
                replicationConfig = replicationConfigDao.insert(replicationConfig);
            }

            logger.debug("Since resume is true, loading replication tasks from db for {}.", task.getLocalDatasetPath());
            replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());

            if(replicationTaskList.size() == 0){
                //prepare Replication Tasks object.
                replicationTaskList = prepareReplicationTaskForPreprime(task, replicationConfig, process);

                logger.debug("Saving replication tasks for preprime snapshot to db for {}: {}", task.getLocalDatasetPath(), replicationTaskList);

                // save replication tasks to local pool db.
                try {
                    final JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                    dao.insert(replicationTaskList);
                } catch (RuntimeException ex) {
                    String message = "Failed to record replication (dataset:\'" + replicationConfig.getBaseDataSetName() +
                            "\' Remote:\'" + replicationConfig.getRemoteHost() + "\') tasks to database";
                    logger.error(message);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
                }
            }
        }

        checkSyncReplicationProcessInterrupt(process);

        // Step 3: run replication for the source dataset.
        String lastSnapshot = runReplicationForSyncRep(replicationConfig, replicationTaskList, process, task);
        logger.info("Replication completed for preprime snapshot for  {}. Deleting replication config for preprime snapshot from db.", task.getLocalDatasetPath());
        // Config deleted before its tasks, the reverse of the order in sendHistoricalSnapshots.
        replicationConfigService.deleteConfig(replicationConfig);

        replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);
        return lastSnapshot;
    }




    /**
     * Final hand-off for one LUN: puts the partner LU in receive mode, starts the sync send with
     * prime-snap, replicates it, then signals send done locally and receive done at the partner.
     * That last step requires the partner LU to end up Takeover Ready. An LU already Giveover
     * Ready returns early.
     */
    private void sendPrimeSnapshot(SyncReplicationTask task, String lastHistoricalSnap, SyncReplicationProcess process, boolean resume) throws Exception
    {
        String primeSnapshotName = "prime-snap";
        Volume partnerVolume = null;

        String localVolumeDatasetName = task.getLocalDatasetPath();
        PoolResource poolResource = this.poolResourceService.getPoolResource(task.getPoolName());

        JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
        JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);
        Volume localVolume = (Volume)this.subProjectService.getSubProject(localVolumeDatasetName);

        logger.info("Start taking prime snapshot with name {}...", primeSnapshotName);
        // scanLun returns the peer name that luSyncStartSend below needs.
        String syncRepPeerName = syncReplicationHelperService.scanLun(localVolume.getPoolName(), localVolume.getLuName());
        StmfLu localStmflu = new StmfLu(localVolume.getLuName());
        logger.debug("Local lu sync rep State :: {}", localStmflu.getMigrationState());

        checkSyncReplicationProcessInterrupt(process);

        // Sent through invoke so partner disconnects are retried; an abort or abandon of the
        // process stops the retries.
        partnerVolume = (Volume) invoke("sendPrimeSnapAtPartner", new Class[] { SyncReplicationTask.class }, new Object[] { task } , process);


        // Giveover Ready means an earlier run already finished the prime transfer, so nothing more
        // is done.
        if (localStmflu.getMigrationState().equalsIgnoreCase("Giveover Ready"))
        {
            logger.info("Prime snapshot is already sent to target for {} sync replication config.", process.getConfig());
            return;
        }

        // If the lu is still in presync state but the prime snapshot exists, remove the prime snapshot and send it again.
        if (localStmflu.getMigrationState().equalsIgnoreCase("Presync") && libzfs.exists(task.getLocalDatasetPath() + "@" + primeSnapshotName))
        {
            // The prime replication config, if stored, and the prime snapshot are removed, so the
            // send below starts again from a clean state.
            logger.info("deleting prime to maintain syncrep state from presync to sync in progress.");
            // Call deletion of rep config, tasks and snapshot.

            //get rep config
            ReplicationConfig repConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(), new ArrayList<>(Arrays.asList(task.getDatasetName())));
            if (repConfig == null)
            {
                logger.info("Deleting prime snapshot and skipping deletion of relication config");
            }

            try
            {
                ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService("", task.getPartnerHostName());
                partnerService.removeRecvCheckPointFromZvol(task.getPartnerDatasetPath());
            } catch (Exception e)
            {
                logger.error("Error happened while removing recv checkpoint from zVol.", e);
            }

            if (null != repConfig)
            {
                List<ReplicationTask> replicationTaskList = replicationTaskDao.findByConfigId(repConfig.getId());
                logger.info("replicationTaskList size : "+replicationTaskList.size());
                replicationService.deleteReplicationTaskDatabase(repConfig, replicationTaskList);
                this.replicationConfigService.deleteConfig(repConfig);
            }

            syncReplicationHelperService.cleanupSyncRepSnapshot(task.getLocalDatasetPath(), true);

        }


        // The sync send, which creates prime-snap, starts only when prime-snap is absent locally.
        if (!libzfs.exists(task.getLocalDatasetPath() + "@" + primeSnapshotName))
        {
            LibStmf.luSyncStartSend(partnerVolume.getLuName(), primeSnapshotName, syncRepPeerName);

        } else
        {
            logger.info("Prime snapshot already exist on local dataset with name {}. ", task.getLocalDatasetPath() + "@" + primeSnapshotName);
        }

        // After the send has started, the local LU must report Sync in progress; any other state,
        // e.g. still Presync, stops this volume.
        if (!localStmflu.getMigrationState().equalsIgnoreCase("Sync in progress"))
        {
            throw new SyncRepException("Invaild sync rep state detected for lu : " + localVolume.getLuName(), SyncRepException.SyncRepErrorCode.UNKNOWN);
        }

        //3. Create a replication config for prime snapshot.
        ReplicationConfig replicationConfig = null;
        List<ReplicationTask> replicationTaskList = new ArrayList<ReplicationTask>();

        // A stored config from an interrupted run is reused; otherwise a new one is inserted.
        replicationConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(),
                        new ArrayList<>(Arrays.asList(task.getDatasetName())));

        if (replicationConfig != null)
        {
            logger.info("Since resume is true, loading replication config from  db for {}.", task.getLocalDatasetPath());
        }

        else
        {
            logger.info("Creating new replication config for prime snapshot for task {}.", task.getLocalDatasetPath());
            replicationConfig = prepareReplicationConfig(task);
            replicationConfig = replicationConfigDao.insert(replicationConfig);
        }


        replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());

        // Stored tasks are reused as they are; a new single task is built only when none exist.
        if (replicationTaskList.size() > 0)
        {
            logger.debug("Since resume is true, loading replication tasks from db for {}.", task.getLocalDatasetPath());
        }

        else{
            //5. Create Replication task for prime snapshot.
            int execOrder = 0;

            ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, task.getDatasetName());
            replicationTask.setDstDataSet(task.getPartnerDatasetPath());
            replicationTask.setExecOrder(execOrder++);
            replicationTask.setEndSnapshot(primeSnapshotName);
            // Use the last historical snapshot as the base snapshot for replication when given.
            if (lastHistoricalSnap != null)
            {
                replicationTask.setStartSnapshot(lastHistoricalSnap);
            } else
            {
                // Without a historical snapshot the prime starts from the partner's latest
                // snapshot, fetched with retries.
                replicationTask.setStartSnapshot((String) invoke("getLatestSnapshot", new Class[] { SyncReplicationTask.class }, new Object[] { task }, process));
            }
            replicationTask.setForceRollback(true);
            if (!StringUtil.isEmpty(task.getDatasetName()))
            {
                replicationTask.setSyncrep(true);
            }
            replicationTaskList.add(replicationTask);
            logger.debug("Saving replication tasks for prime snapshot to db for {}: {}", task.getLocalDatasetPath(), replicationTaskList);
            try
            {
                JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                dao.insert(replicationTaskList);
            } catch (RuntimeException e)
            {
                String message = "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() +
                                "' Remote:'" + replicationConfig.getRemoteHost() + "') tasks to database";
                logger.error(message);
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
            }
        }

        checkSyncReplicationProcessInterrupt(process);

        runReplicationForSyncRep(replicationConfig, replicationTaskList, process, task);

        // Delete the replication tasks of this replication config.
        replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);

        // Delete the replication config after successful replication.
        logger.info("Replication completed for {}. Deleting replication config for prime snapshot from db.", task.getLocalDatasetPath());

        this.replicationConfigService.deleteConfig(replicationConfig);

        // Send done is signalled locally before receive done at the partner. That call goes
        // through invoke with no process, so it retries even if the process was aborted meanwhile.
        LibStmf.luSyncSendDone(localVolume.getLuName());
        invoke("callLuSyncRecvDone", new Class[] { Volume.class, SyncReplicationTask.class}, new Object[] { partnerVolume, task } , null);

    }

    //This method will return a replication config associated with only src dataset if present 
    private ReplicationConfig getReplicationConfigForSourceDataset(String localPoolName, String localProjectName, List<String> localDatasetList)
    {
        // Picks the first stored sync-replication config of the project whose included datasets
        // are all in localDatasetList. A config with an empty included list matches any list,
        // since containsAll of an empty list is true.
        ReplicationConfig repConfig = null;
        PoolResource poolResource = this.poolResourceService.getPoolResource(localPoolName);
        JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
        List<ReplicationConfig> replicationConfigList = replicationConfigDao.findByNameForSyncReplication(localPoolName, localProjectName);
        if (replicationConfigList != null)
        {
            for (ReplicationConfig repConfig1 : replicationConfigList)
            {
                if (localDatasetList.containsAll(repConfig1.getIncludedDataSetList()))
                {
                    repConfig = repConfig1;
                    break;
                }
            }
        }

        return repConfig;
    }


    /**
     * Puts the partner LU into receive mode unless it already reports Recv in progress, so a retry
     * through invoke does not start receive twice.
     */
    private Volume sendPrimeSnapAtPartner(SyncReplicationTask task)
    {
        Volume partnerVolume;
        String partnerVolumeDatasetPath ;
        ISyncReplicationPartnerService partnerService;
        partnerService = getSyncReplicationPartnerService("", task.getPartnerHostName());
        partnerVolumeDatasetPath = task.getPartnerDatasetPath();
        logger.info("Get the partner volume by dataset path : {}.", partnerVolumeDatasetPath);
        partnerVolume = partnerService.getVolumeByPath(partnerVolumeDatasetPath);

        String partnerStmfluMigState = partnerService.getLunMigrationStateFromPartner(partnerVolume);
        logger.info("Partner lu Sync State :: {} for partner volume : {}.", partnerStmfluMigState, partnerVolume);
        if(!partnerStmfluMigState.equals("Recv in progress"))
        {
            partnerService.callLuSyncStartRecvAtPartner(partnerVolume);
        }
        return partnerVolume;
    }


    private String getLatestSnapshot(SyncReplicationTask task)
    {
        ISyncReplicationPartnerService partnerService;
        partnerService = getSyncReplicationPartnerService("", task.getPartnerHostName());
        // Latest snapshot on the partner dataset, used as the start of the pre-prime and prime
        // transfers.
        return partnerService.getLatestSnapshotName(task.getPartnerDatasetPath());
    }


    /**
     * Requires the partner LU to end up Takeover Ready. A LU that is already Takeover Ready passes
     * without a receive-done call; any other final state throws.
     */
    private void callLuSyncRecvDone(Volume partnerVolume, SyncReplicationTask task)
    {
        ISyncReplicationPartnerService partnerService;
        String partnerVolumeDatasetPath;
        partnerService = getSyncReplicationPartnerService("", task.getPartnerHostName());
        partnerVolumeDatasetPath = task.getPartnerDatasetPath();

        if(partnerVolume == null)
            partnerVolume = partnerService.getVolumeByPath(partnerVolumeDatasetPath);

        String partnerStmfluMigState = partnerService.getLunMigrationStateFromPartner(partnerVolume);
        logger.debug("Partner lu sync replication State :: {} for Partner volume : {}.",partnerStmfluMigState, partnerVolume);
        if (partnerStmfluMigState.equals("Recv in progress"))
        {
            //LuSyncRecvDone call
            partnerService.callLuSyncRecvDoneAtPartner(partnerVolume);
        }
        partnerStmfluMigState = partnerService.getLunMigrationStateFromPartner(partnerVolume);
        if (partnerStmfluMigState.equals("Takeover Ready"))
        {
            logger.info("After calling LuSyncRecvDone at partner, partner lu mig state :: {} for partner volume : {}.",
                        partnerStmfluMigState, partnerVolume);
            return;
        }
        else
        {
            throw new SyncRepException("Lu sync state are in inconsistant at partner during luSyncRecvDone.");
        }
    }

    /**
     * Builds and inserts the project task, which has no dataset name, followed by one task per
     * volume whose remote sync mode is not DISABLE. Example: volumes a, b and c with b DISABLE
     * give three tasks: project, a and c.
     */
    private List<SyncReplicationTask> prepareSyncReplicationTask(SyncReplicationConfig config)
    {
        List<SyncReplicationTask> syncReplicationTaskList = new ArrayList<>();
        SyncReplicationTask task;
        logger.info("Saving sync replication task for project {}...", config.getProjectName());
        task = new SyncReplicationTask();
        task.setSyncReplicationConfigID(config.getId());
        task.setPoolName(config.getPoolName());
        task.setProjectName(config.getProjectName());

        task.setPartnerHostName(config.getPartnerHostName());
        task.setPartnerPoolName(config.getPartnerPoolName());
        task.setPartnerProjectName(config.getPartnerProjectName());

        syncReplicationTaskList.add(task);

        Project p = this.projectService.getProject(config.getLocalDatasetPath(null));
        List<Volume> localVolumeList = getSyncRepVolumeList(p);

        // Iterate over the list and remove the volume whose remote_sync_mode is
        // DISABLE
        Iterator<Volume> volumeItr = localVolumeList.iterator();
        while (volumeItr.hasNext())
        {
            Volume vol = volumeItr.next();
            if (syncReplicationHelperService.getRemoteSyncMode(vol).equalsIgnoreCase("DISABLE"))
            {
                volumeItr.remove();
                continue;
            }
        }

        for (Volume vol : localVolumeList)
        {
            logger.info("Saving sync replication task for volume {}...", vol);
            task = new SyncReplicationTask();
            task.setSyncReplicationConfigID(config.getId());
            task.setPoolName(config.getPoolName());
            task.setProjectName(config.getProjectName());
            task.setDatasetName(vol.getName());

            task.setPartnerHostName(config.getPartnerHostName());
            task.setPartnerPoolName(config.getPartnerPoolName());
            task.setPartnerProjectName(config.getPartnerProjectName());

            syncReplicationTaskList.add(task);
        }

        logger.info("Saving sync replication tasks to db...");
        PoolResource poolResource = this.poolResourceService.getPoolResource(config.getPoolName());
        JdbcSyncReplicationTaskDao taskDao = poolResource.getDao(JdbcSyncReplicationTaskDao.class);

        // All tasks are inserted at once, before any transfer starts, so an interrupted run has
        // the full list to resume.
        taskDao.insertAll(syncReplicationTaskList);

        return syncReplicationTaskList;
    }

    /**
     * A single task from the partner's latest snapshot, fetched with retries through invoke, to
     * preprime_snap, sent into the partner dataset path.
     */
    private List<ReplicationTask> prepareReplicationTaskForPreprime(SyncReplicationTask task, ReplicationConfig replicationConfig, SyncReplicationProcess process) throws Exception
    {
        int execOrder = 0;
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, task.getDatasetName());
        replicationTask.setDstDataSet(task.getPartnerDatasetPath());
        replicationTask.setExecOrder(execOrder++);
        replicationTask.setEndSnapshot("preprime_snap");
        replicationTask.setStartSnapshot((String) invoke("getLatestSnapshot", new Class[] { SyncReplicationTask.class }, new Object[] { task }, process));
        replicationTask.setForceRollback(true);
        if (!StringUtil.isEmpty(task.getDatasetName()))
        {
            replicationTask.setSyncrep(true);
        }
        replicationTaskList.add(replicationTask);
        return replicationTaskList;
    }

    /**
     * Retries the whole transfer while failures are POOL_OFFLINING or NETWORK_ERROR and the
     * partner dataset is found again within the retry budget. Example: count 3 and delay 10 give
     * up to three probes 10 seconds apart, and if none finds the dataset the original error is
     * rethrown. Other errors propagate at once.
     */
    private String runReplicationForSyncRep(ReplicationConfig replicationConfig, List<ReplicationTask> replicationTaskList, SyncReplicationProcess process, SyncReplicationTask task)
    {
        SyncReplicationConfig config = process.getConfig();
        while (true)
        {
            try
            {
                logger.trace("Running replication for sync replication config {}", config);
                return runReplicationForSyncReplication(replicationConfig, replicationTaskList, process);
            } catch (SyncRepException e)
            {
                if (e.getErrorCode() != SyncRepException.SyncRepErrorCode.POOL_OFFLINING && e.getErrorCode() != SyncRepException.SyncRepErrorCode.NETWORK_ERROR)
                {

                    throw e;
                }
                logger.error("Replication failed for sync replication task {}.", task, e);
                // Check whether the partner path is valid.
                boolean datasetFound = false;
                // Each probe sleeps first, so even the first check waits the full delay after the
                // failure.
                for (int i = 0; i < syncReplicationPartnerDisconnectRetryCount; i++)
                {
                    logger.info("Retry count {} to connect partner.", i);
                    try
                    {
                        Thread.sleep(syncReplicationPartnerDisconnectRetryDelay * 1000);
                    } catch (InterruptedException ix)
                    {
                        logger.error("Unable to sleep the thread.", ix);
                    }

                    try
                    {
                        ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
                        // The project task probes for the partner project, a volume task for the
                        // partner volume.
                        if (task.isProjectSyncReplicationTask())
                        {
                            Project p = service.getProjectByPath(task.getPartnerDatasetPath());
                            if (p != null)
                            {
                                datasetFound = true;
                                break;
                            }
                        } else
                        {
                            Volume v = service.getVolumeByPath(task.getPartnerDatasetPath());
                            if (v != null)
                            {
                                datasetFound = true;
                                break;
                            }
                        }
                    } catch (Exception ex)
                    {
                        logger.error("Unable to get the partner dataset {}.", task.getPartnerDatasetPath(), ex);
                    }
                }
                if (!datasetFound)
                {
                    throw e;
                }
				// Before the retry, the status state stored locally is written back onto the
				// config's statuses and sent to the partner.
				SyncReplicationStatus status = syncReplicationHelperService.getSyncrepStatus(config.getPoolName(), config.getGuid());
				if (null != status)
				{
					updateSrgStateToGivenState(config, status.getCurrentState());
				}
			}

			catch (Exception e)
			{
				throw e;
			}
		}
	}
	
	/**
	 * Runs the tasks through the generic replication service under a temporary ReplicationProcess
	 * placed in the replication cache, then completes it. Each ReplicationException code maps to a
	 * SyncRepException code that callers act on: ABORTING and ABANDONING stop the group, while
	 * POOL_OFFLINING and NETWORK_ERROR are retried by runReplicationForSyncRep. Returns the last
	 * task's end snapshot, or null for an empty list.
	 */
	private String runReplicationForSyncReplication(final ReplicationConfig replicationConfig,	final List<ReplicationTask> replicationTaskList, final SyncReplicationProcess process) {
		TaskEntry currentTaskEntry = null;
		long errorDatasent=0L;
		ReplicationProcess replicationProcess = new ReplicationProcess();
		replicationProcess.setConfig(replicationConfig);
		replicationProcess.setTaskList(replicationTaskList);
		replicationProcess.getStatus().setCurrentStatus(ReplicationStatus.State.START);
		ReplicationStatus status = replicationProcess.getStatus();
		// Cached so the replication service can find and stop this process while it runs.
		replicationService.insertIntoReplicationCache(replicationConfig, replicationProcess);
		try {
			checkReplicationProcessInterrupt(replicationProcess);
			// Update endpoint replications network
			replicationService.updateTargetReplicationNetworks(replicationProcess);			
			replicationService.setTaskReceiveCheckPoint(replicationProcess);
			// Retrieve estimated size for all tasks
			replicationService.setEstimatedSize(replicationProcess);
			replicationService.synchReplicationTasksToDb(replicationProcess.getTaskList());

			String previousTaskDS = null;
			// Tasks run one at a time in the process's task entry order.
			for (final TaskEntry taskEntry : replicationProcess.getTaskEntryList()) {
				final ReplicationTask task = taskEntry.getTask();
				try {			
					final List<ReplicationNetwork> targetNetworks = replicationService.getTargetReplicationNetworks(replicationProcess.getConfig());
					task.setTargetNetworks(targetNetworks);
				} catch(Exception e) {
					logger.error("Failed to update the task with replication network error:{}",e.getMessage());
				}
				checkReplicationProcessInterrupt(replicationProcess);
				previousTaskDS = task.getSrcDataSet();
				// A source dataset being destroyed cannot be sent, so its task is marked complete
				// and saved instead of failing the group.
				if(snapshotHelper.isInconsistent(task.getSrcDataSet())) {
					logger.error("Dataset {} is being destroyed. Mark as completed",task.getSrcDataSet());
					task.setCompleted(true);
					replicationService.synchReplicationTaskToDb(task);
					continue;
				}
				replicationProcess.getConfig().setCurrentTask(task);
				// If the task is already finished, skip it
				if (task.isCompleted()) {
					logger.trace("Replication task {} is already completed.", task);
					continue;
				}
				// An aborted sync process stops here; abandon is caught by the checks on the
				// replication process.
				if (process.isAborted()) {
					currentTaskEntry = null;
					logger.debug("Aborting Replication process: {}", process);
					throw new ReplicationException(ReplicationErrorCode.ABORTING, "");
				}
				currentTaskEntry = taskEntry;
				// The entry keeps the running thread so an abort can reach it while the task runs.
				taskEntry.setThread(Thread.currentThread());
			
				logger.trace("Running replication task for {}.", task);

				boolean waitingresume = false;

				// Retries the same task after START_SNAPSHOT_MISSING with a new start snapshot,
				// and after TARGET_IN_WAIT_STATE in wait-resume mode. END_SNAPSHOT_MISSING marks
				// the task done unless its end snapshot starts with replica-.
				while (true) {
					try {
						checkReplicationProcessInterrupt(replicationProcess);
						replicationService.runReplicationTask(replicationProcess, taskEntry, previousTaskDS, waitingresume, true, true);
						checkReplicationProcessInterrupt(replicationProcess);
						replicationService.completingReplicationTask(replicationProcess, taskEntry);
					} catch (final ReplicationException re) {
						if (re.getErrorCode() == ReplicationErrorCode.START_SNAPSHOT_MISSING) {
							// Release local and remote resources for task entry
							replicationService.disposeSendResouce(taskEntry);
							// Start snapshot is missing, set the new start
							// snapshot
							replicationService.setStartingSnapshot(task, replicationConfig);
							continue;
						} else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.END_SNAPSHOT_MISSING) {
							// Can happen if the end snapshot gets deleted before
							// replication starts

							if(task.getEndSnapshot().startsWith("replica-")) {
								// A missing replica- snapshot cannot be skipped and stops the
								// whole process.
								logger.error("Missing current replica- snapshot for task:{}",task);
								throw new ReplicationException(ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING,re.getMessage());
							}
							
							task.setCompleted(true);
							replicationService.synchReplicationTaskToDb(task);
							logger.info(
									"Mark task: {} to completed as end snapshot or dataset doesn't exist anymore.",
									task);

							status.incCompleteTask();
							// Release local and remote resources for task entry
							replicationService.disposeSendResouce(taskEntry);
						} else if (re.getErrorCode() == ReplicationErrorCode.TARGET_IN_WAIT_STATE) {
							logger.error("Target is in waiting state, will try to resume task:{}",task);
							waitingresume = true;
							continue;
						} else {
							throw re;
						}
					}
					// Task done: remember its dataset and release per-task handles
					previousTaskDS = task.getSrcDataSet();
					// Per-task handles are cleared so the next task starts with none.
					taskEntry.setThread(null);
					taskEntry.setSocket(null);
					taskEntry.setChannel(null);
					break;
				}
			}
			
			// Log the totals and complete the process
			try {
				logger.debug("Replication config {} received {} bytes from zfs send. Estimated size = {}", 
						new Object[]{replicationConfig, status.getDataSent(), status.getTotalEstimatedSize()});
				logger.debug("Percent complete = {}", status.getPercentComplete());
				// Completion failures are only logged; the transfer itself has already finished.
				completeReplicationProcess(replicationProcess);
			} catch (Throwable t) {
				logger.error("Unexpected exception in completing replication process", t);
			}
			replicationService.removeFromReplicationCache(replicationConfig);
		} catch (final ReplicationException re) {
			// The data sent by the interrupted task is recorded on that task.
			if (currentTaskEntry != null) {
				final ReplicationTask currentTask = currentTaskEntry.getTask();
				errorDatasent = currentTask.getDataSentForTask();
				currentTask.addLastSentData(errorDatasent);
			}

			if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.ABORTING) {
				// Clears the current thread's interrupt flag before the abort calls.
				Thread.interrupted();
				status.setCurrentStatus(ReplicationStatus.State.ABORTING);				

				// Kill the current running replication
				if(null != currentTaskEntry) {
					replicationService.abortReplicationTask(replicationProcess, currentTaskEntry);
				}
				// Abort the replication process
				replicationService.abortReplicationProcess(replicationProcess, false);
				
				throw new SyncRepException("Sync replication process is aborting.",SyncRepException.SyncRepErrorCode.ABORTING);
				
			} else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.ABANDONING) {
				// Same steps as ABORTING, but the task and process are abandoned, and the caller
				// only marks the group ERROR.
				Thread.interrupted();
				status.setCurrentStatus(ReplicationStatus.State.ABANDONING);				
				// Kill the current running replication
				if(null != currentTaskEntry) {
					replicationService.abandonReplicationTask(replicationProcess, currentTaskEntry);
				}
				// Abandon the replication process
				replicationService.abandonReplicationProcess(replicationProcess, false);
				throw new SyncRepException("Sync replication process is abandoning.",SyncRepException.SyncRepErrorCode.ABANDONING);
			} else if (re.getErrorCode() == ReplicationErrorCode.TARGET_POOL_VERSION_NOT_COMPATIBLE) {
				String msg = "Target pool version is not compatible to source pool version for replication.";
				// The status is rewritten only while the process is still in a running state.
				if (status.isRunningState()) {
					status.setCurrentStatus(ReplicationStatus.State.ERROR);
					status.setErrMsg(msg);
					status.setErrCode(re.getErrorCode());
					status.setErrMessageForUser(msg);
				}

				// Release any resources held by task entry for replication
				replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
				
				status.setErrMsg(msg);
				status.setErrMessageForUser(msg);
				throw new SyncRepException("Partner pool version not compatible to source pool version for sync replication.",SyncRepException.SyncRepErrorCode.PEER_POOL_VERSION_NOT_COMPATIBLE);
				
			} else if(re.getErrorCode() == ReplicationException.ReplicationErrorCode.POOL_OFFLINING) {
				logger.trace("Target pool is going offline.");
				// Set the current status to ERROR
				if (status.isRunningState()) {
					status.setCurrentStatus(ReplicationStatus.State.ERROR);
					String msg = "Target pool is going offline.";
					status.setErrMsg(msg);
					status.setErrCode(re.getErrorCode());
					status.setErrMessageForUser(msg);
				}
				// Release any resources held by task entry for replication
				replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
				throw new SyncRepException("Partner pool is going offline.",SyncRepException.SyncRepErrorCode.POOL_OFFLINING);					
				
			}
			else if(re.getErrorCode() == ReplicationException.ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING) {
					Thread.interrupted();
					status.setCurrentStatus(ReplicationStatus.State.ERROR);
					status.setErrMsg(re.getErrorMessage());
					status.setErrCode(re.getErrorCode());
					status.setErrMessageForUser(re.getErrorMessage());
					
					// Kill the current running replication
					if(null != currentTaskEntry) {
						replicationService.abortReplicationTask(replicationProcess, currentTaskEntry);
					}
					// Abort the replication process
					replicationService.abortReplicationProcess(replicationProcess, true,false);
					
					logger.error(" Replica snapshot missing. ",re);
					throw new SyncRepException("Unknown error has occurred.",SyncRepException.SyncRepErrorCode.UNKNOWN);
				} else if (re.getErrorCode() == ReplicationErrorCode.NETWORK_ERROR) {
				
					logger.trace("Network error has occured at partner.");
					// Set the current status to ERROR
					if (status.isRunningState()) {
						status.setCurrentStatus(ReplicationStatus.State.ERROR);
						String msg = "Network error has occured at partner.";
						status.setErrMsg(msg);
						status.setErrCode(re.getErrorCode());
						status.setErrMessageForUser(msg);
					}
					// Release any resources held by task entry for replication
					replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
					throw new SyncRepException("Network error has occured at partner.",SyncRepException.SyncRepErrorCode.NETWORK_ERROR);				
						
						
				} else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.CONFIG_ERROR) {
					// Config errors are reported as POOL_OFFLINING, so runReplicationForSyncRep
					// retries them like an offline pool.
					logger.info("Target pool is going offline due to some config error.",re);
					
					// Set the current status to ERROR
					if (status.isRunningState()) {
						status.setCurrentStatus(ReplicationStatus.State.ERROR);
						String msg = "Partner pool is going offline due to some config error.";
						status.setErrMsg(msg);
						status.setErrCode(re.getErrorCode());
						status.setErrMessageForUser(msg);
					}
					// Release any resources held by task entry for replication
					replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
					throw new SyncRepException("Partner pool is going offline.",SyncRepException.SyncRepErrorCode.POOL_OFFLINING);					
				} 
				else {
					logger.error("In ReplicationRunner.", re);
					// Set the current status to ERROR
					if (status.isRunningState()) {
						status.setCurrentStatus(ReplicationStatus.State.ERROR);
						status.setErrMsg(re.getErrorMessage());
						status.setErrCode(re.getErrorCode());
						status.setErrMessageForUser("Unknown Replication Error has occurred in Replication Runner ");
					}
					// Release any resources held by task entry for replication
					replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
					// An unclassified error is still reported as POOL_OFFLINING when the stored
					// message equals that code's standard message, so it is retried.
					if (replicationProcess.getStatus().getErrMsg() != null
							&& replicationProcess.getStatus().getErrMsg().equalsIgnoreCase(
									ReplicationErrorCode.POOL_OFFLINING.getErrorDetails().getErrorMessage())) {
						throw new SyncRepException("Partner pool is going offline.",SyncRepException.SyncRepErrorCode.POOL_OFFLINING);

					}
					throw new SyncRepException("Unknown error has occurred.",SyncRepException.SyncRepErrorCode.UNKNOWN);
				}
		} catch (Exception e) {
			String msg = "Unprocessed exception in Replication Runner.";
			logger.error(msg, e);
			ReplicationErrorCode errcode = ReplicationErrorCode.UNKNOWN;
			if (e instanceof ZFSException) {
				errcode = ReplicationErrorCode.ZFS_ERROR;
			}

			// A failed partner call whose message contains the network text becomes POOL_OFFLINING
			// and is retried.
			if (e instanceof ZebiException && e.getMessage().contains("Please check the network connection and make sure")) {
				throw new SyncRepException("Partner pool is going offline.",SyncRepException.SyncRepErrorCode.POOL_OFFLINING);					
			}

			if (status.isRunningState()) {
				// Set the current status to ERROR
				status.setCurrentStatus(ReplicationStatus.State.ERROR);
				status.setErrMsg(e.getMessage());
				status.setErrCode(errcode);
				status.setErrMessageForUser(e.getMessage());
				// If reaching the target throws, its message replaces the generic error on the
				// status.
				try {
					// If target cannot be reached, pool is offline
					replicationService.getReplicationTargetService(replicationConfig.getPeerGuid(),
							replicationConfig.getRemoteHost());
				} catch (ReplicationException re) {
					status.setErrMsg(re.getMessage());
					status.setErrCode(re.getErrorCode());
					status.setErrMessageForUser(re.getMessage());
				}
			}
			// Release any resources held by task entry for replication
			replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
			throw new SyncRepException("Unknown error has occurred. ");
		}

		// Example: tasks ending at s1 and s2 return s2; the caller uses it as the start of the
		// next phase.
		return replicationTaskList.isEmpty() ? null : replicationTaskList.get(replicationTaskList.size() - 1).getEndSnapshot();
	}
	

	/**
	 * Reloads the config from the database, clears its paused and role-conflict flags, purges its
	 * tasks and saves it. It then marks the process COMPLETED and removes it from the cache under
	 * the service lock.
	 */
	private void completeReplicationProcess(ReplicationProcess process) {
		logger.debug("Completing cleanup for replication process {}", process);
		ReplicationConfig config = process.getConfig();
		List<ReplicationTask> tasks = process.getTaskList();
		ReplicationStatus status = process.getStatus();
		status.setCurrentStatus(ReplicationStatus.State.COMPLETING);
		// Get a fresh copy from the database
		final ReplicationConfig dbConfig = replicationConfigService.getReplicationConfig(config.getId(),
				config.getPoolName());
		dbConfig.setPaused(false);
		dbConfig.setSourceRoleConflict(false);
		// Purge the database
		replicationService.deleteReplicationTaskDatabase(dbConfig, tasks);
		replicationConfigService.updateReplicationConfig(dbConfig);

		status.setProcess(null);
		synchronized (this) {
			status.setCurrentStatus(ReplicationStatus.State.COMPLETED);
			// Remove from the list of processes
			replicationService.removeFromReplicationCache(config);
		}
		logger.debug("Replication process '{}' has completed.", process);
	}
	
	/**
	 * Aborted is checked before abandoned, so a process flagged both ways throws ABORTING.
	 */
	private void checkSyncReplicationProcessInterrupt(SyncReplicationProcess process) {
		if(process.isAborted()){
			throw new SyncRepException("Aborting sync replication process " + process +".", SyncRepException.SyncRepErrorCode.ABORTING);
		}			
		
		if(process.isAbandoned()){
			throw new SyncRepException("Abandoning sync replication process " + process +".", SyncRepException.SyncRepErrorCode.ABANDONING);
		}
	}
	
	private void checkReplicationProcessInterrupt(ReplicationProcess process) {
		if(process.isAborted()){
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABORTING, "Aborting replication process " + process +".");
		}			
		
		if(process.isAbandoned()){
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABANDONING, "Abandoning replication process " + process +".");
		}
	}
	
	/**
	 * Loads every stored task of the config, completed or not. startSyncRep treats any non-empty
	 * list as resumable, and the runner skips completed volume tasks.
	 */
	private List<SyncReplicationTask> buildUnfinishedTasks(SyncReplicationConfig config) {
		logger.debug("Checking for unfinished tasks for syncrep config {}", config);
		List<SyncReplicationTask> taskList = new ArrayList<SyncReplicationTask>();
		PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
		JdbcSyncReplicationTaskDao dao = poolResource.getDao(JdbcSyncReplicationTaskDao.class);
		taskList.addAll(dao.findByConfigId(config.getId().longValue()));
		return taskList;
	}
	
	/**
	 * Calls a private method of this class by name through reflection, retrying up to the
	 * configured count with the configured delay between tries. A SyncRepException from the method
	 * stops retries at once as CANNOT_PROCEED. After the last try a plain Exception is thrown.
	 * Example: count 3 and delay 5 give at most three calls and 15 seconds of sleep.
	 */
	@SuppressWarnings({ "rawtypes" })
	Object invoke(String methodName, Class[] params, Object[] args,SyncReplicationProcess process) throws Exception {
		// Looked up on the runtime class with the exact parameter types passed in, so names and
		// types must match a method declared in that class.
		Method method = getClass().getDeclaredMethod(methodName, params);
		String errorMessage ="";
		logger.info("Invoking method :: " + method);

		// A count of 0 makes no call at all and falls straight to the final exception.
		for (int i = 0; i < syncReplicationPartnerDisconnectRetryCount; i++) {
			
			// A null process skips the abort and abandon check, which the cleanup and receive-done
			// callers rely on.
			if(process !=null){
				checkSyncReplicationProcessInterrupt(process);
			}
			try {
				return method.invoke(this, args);
			} catch (Exception e) {				
				if (e.getCause() != null && e.getCause().getClass() == SyncRepException.class){
					throw new SyncRepException("Unable to proceed with sync replication.", SyncRepException.SyncRepErrorCode.CANNOT_PROCEED, e);

				}
				// The full stack is logged only when the cause message differs from the previous
				// try, so repeated identical failures log one line each.
				if(e.getCause() != null && errorMessage.equalsIgnoreCase(e.getCause().getMessage())) {
					logger.error("Unable to invoke the method : {}. Reason : {}", methodName, e.getCause().getMessage());
				}
				else {
					logger.error("Unable to invoke the method : {}.", methodName, e);
				}
				
				if(e.getCause() != null) {
					errorMessage = e.getCause().getMessage();
				}
				
				// The delay runs after every failure, the last one included.
				Thread.sleep(syncReplicationPartnerDisconnectRetryDelay*1000);
				logger.info("Retry count : {} for invoking the method : {}.", i, methodName);				
			}
		}
		throw new Exception("Error while invoking the method : " + methodName + " with args: " + Arrays.asList(args));
	}
	
	/**
	 * Copies a volume's snapshot schedules to the partner volume with every schedule id reset to
	 * 0. Nothing is sent when either path is empty or there are no schedules.
	 */
	private void sendSnapshotSchedulesForSubProject(SyncReplicationConfig config,String zfsDataPathLocal, String zfsDataPathRemote) {
		logger.debug("send snapshot schedule for sub project, local:'{}', remote:'{}'.", zfsDataPathLocal, zfsDataPathRemote);
		List<SnapshotSchedule> snapshotSchedule = null;
		long id = 0;
		
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
				config.getPartnerHostName());
		if (!zfsDataPathLocal.isEmpty()) {
			Volume localVolume = (Volume) subProjectService.getSubProject(zfsDataPathLocal);
			snapshotSchedule = snapshotService.fetchSnapshotSchedulesForShare(localVolume);		
		}
		if (snapshotSchedule != null) {
			for (SnapshotSchedule sch:snapshotSchedule)
			{
				// Ids are reset to 0 before sending, so the partner does not receive this array's
				// schedule ids.
				sch.setId(id);
			}
		}
		if (snapshotSchedule != null && snapshotSchedule.size()>0 && !zfsDataPathRemote.isEmpty()) {
			service.createSnapshotScheduleForVolume(snapshotSchedule,zfsDataPathRemote);
		}
	}
	
	/**
	 * Same as the volume case for the project. The local project path is rebuilt as
	 * pool/Local/project, e.g. poolA/Local/db.
	 */
	private void sendSnapshotSchedulesForProject(SyncReplicationConfig config) {
		List<SnapshotSchedule> snapshotSchedule = null;
		long id = 0;		
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
				config.getPartnerHostName());
		logger.debug("send snapshot schedule for project: '{}'", config.getProjectName());
		String zfsDataPath = config.getPoolName() + "/" + "Local" + "/" + config.getProjectName();
		Project localProject = projectService.getProject(zfsDataPath);
		snapshotSchedule = snapshotService.fetchSnapshotSchedulesForProject(localProject);
		for (SnapshotSchedule sch:snapshotSchedule)
		{
			sch.setId(id);
		}
		if (snapshotSchedule!=null && snapshotSchedule.size()>0){
			String zfsDataPathPartner = config.getPartnerDatasetPath(null);
			service.createSnapshotScheduleForProject(snapshotSchedule,zfsDataPathPartner);
		}			
	}

	
	/**
	 * Moves the group out of sync on this array. As owner it cleans sync snapshots, starts
	 * out-of-sync on Giveover Ready sources, records OUT_OF_SYNC in the quorum when a genId is
	 * given, forces takeover of TRANSITION LUNs, and resets and aborts a sync in progress. As
	 * non-owner it brings standby LUNs down by state. Both paths end with OUT_OF_SYNC status,
	 * tasks reset to incomplete and an event.
	 */
	@Override
	@Secured("auth#")
	@AutoForward
	public void moveSrgOutOfSync(SyncReplicationConfig config, String genId, String ownerGuid) {
		logger.info("Moving srg : {} to out of sync",config.getGuid());
		Map<String, String> srgStatusMap = new HashMap<String, String>();
		String srgStatus = null;
		List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
		String localArrayGuid = clusterService.getManagementGuid();
		// The owner side is decided by comparing ownerGuid with this array's management guid,
		// ignoring case.
		if (ownerGuid.equalsIgnoreCase(localArrayGuid)) {
			String remoteSyncMode;
			String syncState;
			// Records whether any SOURCE LUN is still Presync, before the steps below change LUN
			// states.
			boolean isPresyncLunPresent = false;
			for (Volume volume : volumeList) {
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(volume);
				syncState = syncReplicationHelperService.getLunMigrationState(volume);
				if(remoteSyncMode.equalsIgnoreCase("SOURCE") && syncState.equalsIgnoreCase("Presync")){
					isPresyncLunPresent = true;
					break;
				}
			}
			for (Volume volume : volumeList) {
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(volume);
				syncState = syncReplicationHelperService.getLunMigrationState(volume);
				logger.info("RemoteSync : {}, syncState :{}", remoteSyncMode, syncState);
				
				try{
					// LUNs still syncing or in Presync keep their sync snapshots; every other
					// LUN's are cleaned.
					if(syncState.equalsIgnoreCase("Sync in progress") || syncState.equalsIgnoreCase("Presync")){
						continue;
					}
					//cleanup the sync rep snapshot.
					syncReplicationHelperService.cleanupSyncRepSnapshot(volume.getZfsDataSetName(),false);
				}catch(Exception e){
					logger.error("Unable to cleanup the sync rep snapshot for volume : {} .",volume,e);
				}
			}
			for (Volume v : volumeList) {
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
				syncState = syncReplicationHelperService.getLunMigrationState(v);
				logger.info("RemoteSync : {}, syncState :{}", remoteSyncMode, syncState);
				// Only SOURCE LUNs that are Giveover Ready are switched to out of sync here.
				if (remoteSyncMode.equalsIgnoreCase("SOURCE") && syncState.equalsIgnoreCase("Giveover Ready")) {
					logger.info("Moving out of sync start for active volume {}", v.getZfsDataSetName());
					syncReplicationHelperService.callLuOutOfSyncStart(v);
					logger.info("Lu out of sync start invoked for volume {}", v.getZfsDataSetName());
				}
			}
			try {
				// A null genId means quorum is disabled or was unreachable, and the quorum is then
				// left untouched.
				if (genId != null) {
					logger.info("Getting srg status from quorum for srg {}", config.getGuid());
					srgStatusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
					if (srgStatusMap == null) {
						throw new SyncRepException("Get srg status from quorum returned a null/invalid repsonse for srg id: "
								+ config.getGuid());
					}
					srgStatus = srgStatusMap.get("status");
					// The update is skipped when the quorum already records out of sync.
					if (srgStatus != null
							&& !srgStatus.equals(SyncReplicationStatus.State.OUT_OF_SYNC.getMessage())) {
						logger.info("Updating active srg status on quorum to out of sync for config : {}...", config);
						quorumService.updateSyncrepGroupStatus(ownerGuid,
								SyncReplicationStatus.State.OUT_OF_SYNC.getMessage(), config.getGuid(), genId);
					}
				} else {
					logger.info("Quorum is not enabled/reachable for config {}. No update to quorum. ", config);
				}
			} catch (Exception e) {
				logger.error("Unable to update the srg :{} status in quorum.", config, e);
				logger.error("Hence bring down the srg : {}.", config);
				// If the quorum step fails, every LUN is brought down and OUT_OF_SYNC is written
				// before the error is rethrown.
				for (Volume v : volumeList) {
					try {
						syncReplicationHelperService.callLuSyncBringDown(v);
					} catch (Exception ex) {
						logger.info("Unable to bring the lu : " + v.getLuName() + " down.", ex);
					}finally{
						updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);
					}
				}
				throw e;
			}
			for (Volume v : volumeList) {
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
				syncState = syncReplicationHelperService.getLunMigrationState(v);
				// TRANSITION LUNs are forced to take over only after the quorum records the new
				// state.
				if (remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
					logger.info("Invoking Lu sync force takeover for active volume {}", v.getZfsDataSetName());
					syncReplicationHelperService.callLuSyncForceTakeOver(v);
				}
			}
			boolean isSyncInProgressPresent = false;
			for (Volume volume : volumeList) {
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(volume);
				syncState = syncReplicationHelperService.getLunMigrationState(volume);
				logger.info("Remote Sync: {}, sync State:{}",remoteSyncMode,syncState);
				// The first SOURCE LUN that is Sync in progress is reset and the group's running
				// sync aborted; the loop stops after a successful abort.
				if (remoteSyncMode.equalsIgnoreCase("SOURCE") && syncState.equalsIgnoreCase("Sync in progress")) {
					logger.info("Lu reset invoked for active volume {}", volume.getZfsDataSetName());
					syncReplicationHelperService.callLuSyncReset(volume);
					try{
						logger.debug("Calling abort as a part of moving SRG Out of Sync.");
						abortSyncreplication(config);
						isSyncInProgressPresent = true;
						break;
					}catch(Exception e){
						logger.error("Unable to abort the sync replication for config : {}.", config,e);
					}
				}
			}
			
			logger.info("isPresyncLunPresent: "+isPresyncLunPresent+" isSyncInProgressPresent "+isSyncInProgressPresent);
			// A Presync LUN found earlier still triggers one abort when no LUN in sync caused one.
			if(isPresyncLunPresent && !isSyncInProgressPresent){
				try{
					logger.debug("Calling abort as a part of moving SRG Out of Sync.");
					abortSyncreplication(config);
				}catch(Exception e){
					logger.error("Unable to abort the sync replication for config : {}.", config,e);
				}
			}
		} else {
			for (Volume v : volumeList) {
				try{
					String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
					String syncState = syncReplicationHelperService.getLunMigrationState(v);
					logger.info("RemoteSync : {}, syncState :{}", remoteSyncMode, syncState);
					// Standby LUNs: Takeover Ready ones start out-of-sync and are brought down,
					// Recv in progress ones are reset, and TRANSITION ones are brought down. Each
					// LUN's failure is only logged.
					if (remoteSyncMode.equalsIgnoreCase("TARGET") && syncState.equalsIgnoreCase("Takeover Ready")) {
						syncReplicationHelperService.callLuOutOfSyncStart(v);
						logger.info("Lu out of sync start invoked for standby volume {}", v.getZfsDataSetName());
						syncReplicationHelperService.callLuSyncBringDown(v);
						logger.info("Lu sync bring down invoked for standby volume {}", v.getZfsDataSetName());
						try{
							syncReplicationHelperService.cleanupSyncRepSnapshot(v.getZfsDataSetName(), false);
						}catch(Exception e){
							logger.error("Unable to cleanup the sync rep snapshot for volume : {} .",v,e);
						}
					} else if (remoteSyncMode.equalsIgnoreCase("TARGET") && syncState.equalsIgnoreCase("Recv in progress")) {
						syncReplicationHelperService.callLuSyncReset(v);
					} else if (remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
						syncReplicationHelperService.callLuSyncBringDown(v);
						logger.info("Lu sync bring down invoked for standby volume {}", v.getZfsDataSetName());
						try{
							syncReplicationHelperService.cleanupSyncRepSnapshot(v.getZfsDataSetName(), false);
						}catch(Exception e){
							logger.error("Unable to cleanup the sync rep snapshot for volume : {} .",v,e);
						}
					}
				}catch(Exception e){
					logger.error("Unable to bring the lu : " + v.getZfsDataSetName()+ " down.", e);
				}
			}
		}
		// The state is written on both sides and tasks are reset to incomplete, so the next start
		// resyncs every LUN.
		updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);
		try{
			updateTaskAsInComplete(config);
		}catch(Exception e){
			logger.error("Unable to update task as incomplete while moving out of sync.",e);
		}
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        String projectName = config.getProjectName();
        String jobId = config.getJobId();
        eventDescriptionParameters.put("<project_name>", projectName);
        sendSyncRepEvent(jobId, config.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_OUTOFSYNC, SyncReplicationStates.OUT_OF_SYNC, "", config, eventDescriptionParameters);
	}

	/**
	 * Blocks until the partner answers a version call, polling every 5 seconds without limit, then
	 * waits up to 10 polls for LUNs in TRANSITION on each side. Partner LUNs still Takeover Ready
	 * are brought down. If no process is running and the quorum answers, the group is set SYNCING
	 * and restarted in resync mode.
	 */
	public void startSrgResync(SyncReplicationConfig config) {
		// check if partner is reachable
		ISyncReplicationPartnerService service = null;
		boolean retry = true;

		while (retry) {
			try {
				// The sleep comes before each attempt, so even a reachable partner is contacted
				// only after 5 seconds.
				Thread.sleep(5000);
				service = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
				service.getSyncRepVersion();
				retry = false;
			} catch (Exception e) {
				logger.error("Unable to connect to partner. Retrying");
			}
		}
		// check if local dataset list is free of Import in progress state
		List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
		List<Volume> partnerVolumeList = service.getPartnerIncludedDatasetList(config.getPartnerPoolName(),
				config.getGuid());
		int datasetCount = 0;
		// Example: a LUN still in TRANSITION after 10 polls, about 50 seconds, stops the resync
		// with an error.
		int retryThreshold = 10;
		int retyrCount = 0;
		do {
			datasetCount = 0;
			for (Volume v : volumeList) {
				String rSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
				if (rSyncMode.equalsIgnoreCase("TRANSITION")) {
					logger.debug(
							"Dataset {} is in state TRANSITION. Waiting for pool import to complete on local array.",
							v.getZfsDataSetName());
					datasetCount++;
				}
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			retyrCount++;
		} while (datasetCount > 0 && retyrCount < retryThreshold);

		// Both conditions are needed: reaching 10 polls with the last poll clear still proceeds.
		if (retyrCount == retryThreshold && datasetCount > 0) {
			logger.debug("Pool import in progress at partner for config {}. Unable to proceed with resync", config);
			throw new SyncRepException("Pool import in progress. Unable to proceed with resync");
		}

		// check if partner dataset list is free of Import in progress

		retyrCount = 0;
		do {
			datasetCount = 0;
			for (Volume v : partnerVolumeList) {
				String rSyncMode = service.getRemoteSyncModeFromPartner(v);
				if (rSyncMode.equalsIgnoreCase("TRANSITION")) {
					logger.debug(
							"Dataset {} is in state TRANSITION. Waiting for pool import to complete on partner array {}",
							v.getZfsDataSetName(), config.getPartnerHostName());
					datasetCount++;
				}
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			retyrCount++;
		} while (datasetCount > 0 && retyrCount < retryThreshold);

		if (retyrCount == retryThreshold && datasetCount > 0) {
			logger.debug("Pool import in progress at partner for config {}. Unable to proceed with resync", config);
			throw new SyncRepException("Pool import in progress at partner. Unable to proceed with resync");
		}

		// Bring down partner datasets that are in Takeover Ready state

		for (Volume v : partnerVolumeList) {
			String syncState = service.getLunMigrationStateFromPartner(v);
			logger.debug("Checking if partner volume {} is in Takeover ready state", v.getZfsDataSetName());
			// Partner LUNs still Takeover Ready are switched out of sync and brought down before
			// this array resends.
			if (syncState.equalsIgnoreCase("Takeover Ready")) {
				service.callLuOutOfSyncStartAtPartner(v);
				service.callLuSyncBringDownAtPartner(v);
			}
		}

		// Now proceed with re-sync

		SyncReplicationProcess existProcess = activeSyncReplicationGroup.get(config.getGuid());

		// A running process for the group means a sync is already under way, so nothing is
		// restarted.
		if (existProcess == null) {
			logger.info("Getting srg status from quorum for srg {}", config.getGuid());
			try {
			// Only reachability matters here; an unreachable quorum returns without changing any
			// state.
			quorumService.getSyncrepGroupStatus(config.getGuid());
			} catch (Exception e) {
				logger.error("Unable to reach quorum for srg : {}, .", config);
				logger.debug("Please make quorum reachable for re-sync to happen for srg : {}.", config);
				return;
			}
			logger.info("Moving srg config : {} to in-sync ", config);
			// SYNCING is written before the start, so a failure in the runner takes the SYNCING
			// branch and rolls the group back to OUT_OF_SYNC.
			updateSrgStateToGivenState(config, SyncReplicationStatus.State.SYNCING);
			startSyncRep(config, true);
		} else {
			logger.info("Sync rep is already started on srg config : {}.", config);
		}
	}

	@RemotingInclude
	@Secured("auth#")
	public void takeOverSrg(SyncReplicationConfig config) {
		// Takeover and giveover are carried out by the helper service against the config's own
		// pool.
		syncReplicationHelperService.takeover(config.getPoolName(), config);
	}

	@RemotingInclude
	@Secured("auth#")
	public void giveOverSrg(SyncReplicationConfig config) {
		syncReplicationHelperService.giveOver(config.getPoolName(), config);
	}

	/**
	 * Makes this array the owner of a quorum-enabled group. It opens path change tasks on VMware
	 * servers for each LUN, starts out-of-sync on Takeover Ready targets, records OUT_OF_SYNC with
	 * this array as owner, forces takeover of TRANSITION LUNs and marks the group active. It then
	 * completes the path tasks and rescans hosts. Without quorum it returns at once.
	 */
	public void takeOverSrgOwnership(SyncReplicationConfig config, String genId) {

		if (!config.isQuorumEnabled()) {
			logger.info("Quorum not configured for srg {}.Cannot proceed with takeover flow.", config.getGuid());
			return;
		}
		
        String ownerGuid = clusterService.getManagementGuid();
		// DISABLE LUNs are removed from the list, so none of the steps below touch them.
		List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
		Iterator<Volume> volumeItr = volumeList.iterator();
		while (volumeItr.hasNext()) {
			Volume vol = volumeItr.next();
			if (syncReplicationHelperService.getRemoteSyncMode(vol).equalsIgnoreCase("DISABLE")) {
				volumeItr.remove();
			}
		}
		List<Map<VMWareServer, List<Task>>> taskVolList = new ArrayList<>();

		for (Volume v : volumeList) {
			String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
			String syncState = syncReplicationHelperService.getLunMigrationState(v);
			Map<VMWareServer, List<Task>> vcenterTaskMap = null;
			logger.info("Volume : {}, RemoteSync : {}, syncState :{}", new Object[] { v.getZfsDataSetName(),
					remoteSyncMode, syncState });
			
			// A path change task is opened for every LUN before any LUN state changes; all of them
			// are completed together at the end.
			vcenterTaskMap = vmwareAccessService.startSyncRepFailOverLunPathTask(v.getLuName());
			taskVolList.add(vcenterTaskMap);
			logger.info("takeOverSrgOwnership: calling vmwareAccessService.startChangeOverLunPathTask({})",
					v.getLuName());
			if (remoteSyncMode.equalsIgnoreCase("TARGET") && syncState.equalsIgnoreCase("Takeover Ready")) {
				syncReplicationHelperService.callLuOutOfSyncStart(v);
			}
		}

		// update out of sync to quorum
		try {
			logger.info("Updated srg status on quorum to out of sync for config : {}.", config);
			// Recording this array as owner in the quorum comes before the forced takeover, so the
			// quorum decides ownership before any LUN is taken over.
			quorumService.updateSyncrepGroupStatus(ownerGuid, SyncReplicationStatus.State.OUT_OF_SYNC.getMessage(), config.getGuid(), genId);
		} catch (Exception e) {
			logger.error("Unable to update the srg :{} status in quorum.", config, e);
			logger.error("Hence bring down the srg : {}.", config);
			// On failure every LUN is brought down and OUT_OF_SYNC is written, then the takeover
			// ends with SyncRepException.
			for (Volume v : volumeList) {
				try {
					syncReplicationHelperService.callLuSyncBringDown(v);
				} catch (Exception ex) {
					logger.error("Unable to bring the lu : " + v.getLuName() + " down.", ex);
				}finally{
					updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);
				}
			}
			throw new SyncRepException(
					"Unable to take over the srg:" + config + " ownership. Reason : " + e.getMessage());
		}

		for (Volume v : volumeList) {
			String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
			if (remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
				syncReplicationHelperService.callLuSyncForceTakeOver(v);
			}
		}

		// update the active status on projects.
		config.setActive(true);
		// The active flag is saved before the state update, so the group counts as active here
		// from now on.
		syncReplicationHelperService.updateActiveStatus(config.getPoolName(), config);
		updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);

		logger.info("calling vmwareAccessService.completeChangeOverLunPathTask({}, true)");
		taskVolList.forEach(taskListMap -> vmwareAccessService.completeCustomTaskList(taskListMap, true));
		/* invoke rescan hba and refresh of all volume of the srg. */
		volumeList.forEach((v) -> {
			// Each volume's host rescan reports the initiators that failed; a non-empty list is
			// only logged.
			List<String> failedInitiatorList = new ArrayList<String>();
			logger.info("calling migrationHelperService.rescanHbaForVolume(v) for voulme {}", v.getName());
			failedInitiatorList = migrationHelperService.rescanHbaForVolume(v);
			if (!failedInitiatorList.isEmpty()) {
				logger.error("rescanHBAForVolume() failed for {}", v.getName());
			}
		});

		syncReplicationHelperService.windowsRescanHbaRefreshVolumes(config, volumeList);
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        String projectName = config.getProjectName();
        String jobId = config.getJobId();
        eventDescriptionParameters.put("<project_name>", projectName);
        sendSyncRepEvent(jobId, config.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_OUTOFSYNC, SyncReplicationStates.OUT_OF_SYNC, "", config, eventDescriptionParameters);

	}


    /**
     * Same flow as takeOverSrgOwnership, but statuses are written to this array only, never to the
     * partner. The host rescan uses windowsRescanHbaVolumes, followed by an external storage
     * refresh only when that rescan succeeds.
     */
    @Override
    public void takeOverSrgOwnershipForManual(SyncReplicationConfig config, String genId) {
        if(!config.isQuorumEnabled()){
            logger.info("Quorum not configured for srg {}.Cannot proceed with takeover flow.",config.getGuid());
            return;
        }
        String ownerGuid = clusterService.getManagementGuid();
        List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
        Iterator<Volume> volumeItr = volumeList.iterator();

        while(volumeItr.hasNext())
        {
            Volume vol = volumeItr.next();
            if(syncReplicationHelperService.getRemoteSyncMode(vol).equalsIgnoreCase("DISABLE"))
            {
                volumeItr.remove();
            }
        }

        List<Map<VMWareServer,List<Task>>> taskVolList = new ArrayList<>();
        for (Volume v : volumeList) {
            String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
            String syncState = syncReplicationHelperService.getLunMigrationState(v);
            Map<VMWareServer,List<Task>> vcenterTaskMap = null;
            logger.info("Volume : {}, RemoteSync : {}, syncState :{}",v.getZfsDataSetName(),remoteSyncMode,syncState);
            vcenterTaskMap = vmwareAccessService.startSyncRepFailOverLunPathTask(v.getLuName());
            taskVolList.add(vcenterTaskMap);
            logger.info("takeOverSrgOwnership: calling vmwareAccessService.startChangeOverLunPathTask({})", v.getLuName());
            if(remoteSyncMode.equalsIgnoreCase("TARGET") &&
                    syncState.equalsIgnoreCase("Takeover Ready")) {
                syncReplicationHelperService.callLuOutOfSyncStart(v);
            }
        }
        try {
            logger.info("Updated srg status on quorum to out of sync for config : {}.", config);
            quorumService.updateSyncrepGroupStatus(ownerGuid,
                    SyncReplicationStatus.State.OUT_OF_SYNC.getMessage(),
                    config.getGuid(),genId);
        }catch(Exception e){
            logger.error("Unable to update the srg :{} status in quorum.",config,e);
            logger.error("Hence bring down the srg : {}.",config);
            for (Volume v : volumeList) {
                try {
                    syncReplicationHelperService.callLuSyncBringDown(v);
                }catch(Exception ex){
                    logger.error("Unable to bring the lu : " + v.getLuName() + " down.",ex);
                }finally{
                    // Writes OUT_OF_SYNC to this array's records only, since the partner may be
                    // the side that failed.
                    SyncReplicationStatus projectStatus = config.getStatus();
                    List<SyncReplicationStatus> lunLevelStatusList = config.getStatusList();
                    for(SyncReplicationStatus status : lunLevelStatusList){
                        status.setCurrentState(SyncReplicationStatus.State.OUT_OF_SYNC);
                    }
                    syncReplicationHelperService.updateAllDatasetLevelStatus(config.getPoolName(),lunLevelStatusList);
                    projectStatus.setCurrentState(SyncReplicationStatus.State.OUT_OF_SYNC);
                    syncReplicationHelperService.updateProjectLevelStatus(config.getPoolName(),projectStatus);
                }
            }
            throw new SyncRepException("Unable to take over the srg:" + config +" ownership. Reason : " + e.getMessage());
        }

        for (Volume v : volumeList) {
            String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
            if(remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
                syncReplicationHelperService.callLuSyncForceTakeOver(v);
            }
        }
        config.setActive(true);
        syncReplicationHelperService.updateActiveStatus(config.getPoolName(),config);
        SyncReplicationStatus projectStatus = config.getStatus();
        List<SyncReplicationStatus> lunLevelStatusList = config.getStatusList();
        for(SyncReplicationStatus status : lunLevelStatusList){
            status.setCurrentState(SyncReplicationStatus.State.OUT_OF_SYNC);
        }
        syncReplicationHelperService.updateAllDatasetLevelStatus(config.getPoolName(),lunLevelStatusList);
        projectStatus.setCurrentState(SyncReplicationStatus.State.OUT_OF_SYNC);
        syncReplicationHelperService.updateProjectLevelStatus(config.getPoolName(),projectStatus);

        logger.info("calling vmwareAccessService.completeChangeOverLunPathTask({}, true)");

        taskVolList.forEach(taskListMap -> {
            vmwareAccessService.completeCustomTaskList(taskListMap,true);
        });

        volumeList.forEach(v -> {
            List<String> failedInitiatorList = new ArrayList<>();
            logger.info("calling migrationHelperService.rescanHbaForVolume(v) for voulme {}",v.getName());
            failedInitiatorList = migrationHelperService.rescanHbaForVolume(v);
            if (!failedInitiatorList.isEmpty()) {
                logger.error("rescanHBAForVolume() failed for {}",v.getName());
            }
        });
        // The refresh runs only when the rescan reports COMMAND_SUCCEED; the refresh result is not
        // checked.
        ZebiException  result = syncReplicationHelperService.windowsRescanHbaVolumes(config, volumeList);
        if (result.getZebiErrorCode() == ZebiErrorCode.COMMAND_SUCCEED) {
            result = syncReplicationHelperService.refreshExternalServerStorage(config.getPoolName());
        }

        Map<String, String> eventDescriptionParameters = new HashMap<>();
        String projectName = config.getProjectName();
        String jobId = config.getJobId();
        eventDescriptionParameters.put("<project_name>", projectName);

        sendSyncRepEvent(jobId, config.getPartnerHostName(),
                SyncRepEventTypeIF.SYNC_REP_OUTOFSYNC, SyncReplicationStates.OUT_OF_SYNC,
                "",config, eventDescriptionParameters);
    }

    /**
     * Starts out-of-sync and brings down every included LUN, whatever its state, then marks the
     * group inactive and DOWN. updateSrgStateToGivenState does not push DOWN to the partner.
     */
    @Override
    public void moveSrgDown(SyncReplicationConfig config) {
        logger.info("Moving srg to down. srg : {} ",config.getGuid());
        List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
        for(Volume v :volumeList) {
            try {
                String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
                String syncState = syncReplicationHelperService.getLunMigrationState(v);
                logger.info("Volume : {}, RemoteSync : {}, syncState :{}",v.getZfsDataSetName(),remoteSyncMode,syncState);
                // Each LUN is handled on its own; one LUN's failure is logged and the rest are
                // still brought down.
                syncReplicationHelperService.callLuOutOfSyncStart(v);
                syncReplicationHelperService.callLuSyncBringDown(v);
            }catch(Exception e){
                logger.error("Unable to bring the lu : " + v.getLuName() + " down.",e);
            }
        }
        config.setActive(false);
        syncReplicationHelperService.updateActiveStatus(config.getPoolName(),config);
        updateSrgStateToGivenState(config, SyncReplicationStatus.State.DOWN);
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        String projectName = config.getProjectName();
        String jobId = config.getJobId();
        eventDescriptionParameters.put("<project_name>", projectName);
        eventDescriptionParameters.put("<progress_message>", " ");
        sendSyncRepEvent(jobId, config.getPartnerHostName(),
                SyncRepEventTypeIF.SYNC_REP_DOWN,SyncReplicationStates.DOWN,
                "",config, eventDescriptionParameters);
    }

    @Override
    public void bringSrgUp(SyncReplicationConfig syncReplicationConfig) {
        logger.error("Moving srg from down status to up");
    }


    /**
     * Every interval, for each INSYNC LUN status: takes a sync snapshot if the group is active
     * here, then keeps the first syncrep-snap- snapshot listed and deletes the rest. The
     * authentication found when the worker object was built is installed on the worker thread.
     */
    public class SyncRepSnapshotWorker implements Runnable{

        /**
         * Captured when initService builds the worker, on the thread that runs initService.
         */
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        @Override
        public void run() {
            logger.info("Starting sync replication snapshot worker thread.");
            SecurityContextHolder.getContext().setAuthentication(auth);
            while(true){
                try{
                    List<Pool> poolList = poolService.getLightPoolList(false);
                    for(Pool pool : poolList){
                        try {
                            List<SyncReplicationConfig> configList =
                                    syncReplicationHelperService.loadAllSyncrepConfig(pool.getPoolName());
                            for (SyncReplicationConfig config : configList) {
                                for(SyncReplicationStatus status : config.getStatusList()){
                                    // Only INSYNC LUNs are touched; standby copies are pruned but
                                    // get no new snapshot here.
                                    if(status.getCurrentState().equals(SyncReplicationStatus.State.INSYNC)){
                                        if(config.isActive()) {
                                            // The volume handle is disposed even if taking the
                                            // snapshot throws.
                                            ZFSVolume zvol = (ZFSVolume) libzfs.open(status.getBaseDataSetName());
                                            try {
                                                LibStmf.luSyncTakeSnap(zvol.getLuName(),
                                                        "syncrep-snap-" + System.currentTimeMillis());
                                            } finally {
                                                zvol.dispose();
                                            }
                                        }
                                        List<Snapshot> snapshotList =
                                                snapshotService.getSnapshotListForPath(status.getBaseDataSetName());
                                        List<Snapshot> syncRepSnapshotList = new ArrayList<>();
                                        for (Snapshot snap : snapshotList) {
                                            if (snap.getSnapshotName().startsWith("syncrep-snap-")) {
                                                syncRepSnapshotList.add(snap);
                                            }
                                        }
                                        // keep the first sync rep snapshot, delete the rest
                                        if (syncRepSnapshotList.size() > 1) {
                                            // With snapshots s1, s2 and s3 listed, s1 is kept and
                                            // s2 and s3 are deleted, so the snapshot just taken is
                                            // among those removed unless it is the only one.
                                            syncRepSnapshotList.remove(0);
                                            for (Snapshot snap : syncRepSnapshotList) {
                                                snapshotService.deleteSnapshotByName(snap.getFullPath(), true, false, null);
                                            }
                                        }
                                    }
                                }
                            }
                        }catch(Exception e){
                            // One pool's failure is logged and the other pools are still processed
                            // in the same pass.
                            logger.error("Unable to run the sync replication snapshot worker thread for {}.",
                                    pool.getPoolName(),e);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Unable to run the sync replication snapshot worker thread.",e);
                }
                try {
                    // The interval is in minutes; e.g. 5 sleeps 300000 ms. An interrupt, as sent
                    // by stopService, ends the worker.
                    Thread.sleep(syncReplicationThreadTimeInterval * 60 * 1000);
                } catch (InterruptedException e) {
                    logger.error("Unable to sleep the sync replication snapshot worker thread.",e);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Every interval, each active OUT_OF_SYNC group whose heartbeat is up gets startSrgResync.
     * That call blocks this worker until the partner answers, so one group can delay the rest.
     */
    public class SyncRepResyncWorker implements Runnable{
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        @Override
        public void run() {
            logger.info("Starting sync replication resync worker thread.");
            SecurityContextHolder.getContext().setAuthentication(auth);
            while(true){
                try{
                    List<Pool> poolList = poolService.getLightPoolList(false);
                    for(Pool pool : poolList){
                        try {
                            List<SyncReplicationConfig> configList =
                                    syncReplicationHelperService.loadAllSyncrepConfig(pool.getPoolName());
                            for (SyncReplicationConfig config : configList) {

                                // Only the side where the group is active starts a resync; the
                                // standby side is left alone.
                                if(config.getStatus().getCurrentState().equals(SyncReplicationStatus.State.OUT_OF_SYNC) &&
                                        config.isActive()) {
                                    try {
                                        logger.info("Getting heartbeat status for srg {}", config.getGuid());
                                        Boolean heartbeatStatus =
                                                syncReplicationHelperService.getHeartBeatStatus(config.getPoolName(), config.getGuid());
                                        logger.info("Heartbeat status for srg : {} is {}.",config.getGuid(), heartbeatStatus);
                                        if (heartbeatStatus) {
                                            startSrgResync(config);
                                        }
                                    }catch(Exception e){
                                        logger.error("Unable to resync the srg config {}.",config,e);
                                    }
                                }

                            }
                        }catch(Exception e){
                            logger.error("Unable to run the sync replication resync worker thread for {}.",
                                    pool.getPoolName(),e);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Unable to run the sync replication resync worker thread.",e);
                }
                try {
                    Thread.sleep(syncReplicationThreadTimeInterval * 60 * 1000);
                } catch (InterruptedException e) {
                    logger.error("Unable to sleep the sync replication resync worker thread.",e);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Fills three reachability values: this array to quorum, partner to quorum and this array to
     * partner. The partner value comes from the heartbeats when groups exist, and otherwise from
     * whether the partner answered the quorum question.
     */
    private void populateConnectivityStatus(SyncRepOverviewConfig overviewConfig)
    {
        try {
            String arrayGuid = clusterService.getManagementGuid();
            // A non-null array status from the quorum counts as connected; an exception counts as
            // not connected.
            if (null != quorumService.getArrayStatus(arrayGuid))
            {
                overviewConfig.setLocalQuorumReachable(ConnectivityStatus.CONNECTED);
            }
            else {
                overviewConfig.setLocalQuorumReachable(ConnectivityStatus.NOT_CONNECTED);

            }
        } catch (Exception e){
            overviewConfig.setLocalQuorumReachable(ConnectivityStatus.NOT_CONNECTED);
        }

        try {
            // Throws when no pair is configured, which is reported as UNKNOWN.
            String partnerArrayGuid = overviewConfig.getSyncRepPairConfig().getSyncRepPartnerConfig().getPartnerArrayGUID();
            String targetHost = overviewConfig.getSyncRepPairConfig().getSyncRepPartnerConfig().getPartnerHostName();
            ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
            if (null != service.getArrayStatusAtPartner(partnerArrayGuid)) {
                overviewConfig.setPartnerQuorumReachable(ConnectivityStatus.CONNECTED);
            }else
            {
                overviewConfig.setPartnerQuorumReachable(ConnectivityStatus.NOT_CONNECTED);
            }
        }catch (Exception e){
            logger.error("unable to get the partner to quorum connectivity status",e.getMessage());
            overviewConfig.setPartnerQuorumReachable(ConnectivityStatus.UNKNOWN);
        }


        try {
            if(!overviewConfig.getSyncReplicationConfigList().isEmpty())
            {
                overviewConfig.setPartnerReachable(ConnectivityStatus.CONNECTED);

                for(SyncReplicationConfig syncReplicationConfig : overviewConfig.getSyncReplicationConfigList())
                {
                    // One group with a failed heartbeat is enough to mark the partner not
                    // connected.
                    if(!syncReplicationHelperService.getHeartBeatStatus(syncReplicationConfig.getPoolName(),syncReplicationConfig.getGuid()))
                    {
                        overviewConfig.setPartnerReachable(ConnectivityStatus.NOT_CONNECTED);
                        break;
                    }
                }
            }
            else
            {
                // With no groups, an UNKNOWN partner-to-quorum result means the partner did not
                // answer at all, so it is marked not connected.
                if(overviewConfig.getPartnerQuorumReachable() == ConnectivityStatus.UNKNOWN)
                {
                    overviewConfig.setPartnerReachable(ConnectivityStatus.NOT_CONNECTED);
                }else
                {
                    overviewConfig.setPartnerReachable(ConnectivityStatus.CONNECTED);
                }
            }
        }catch (Exception e)
        {
            logger.error("unable to get the local to partner connectivity status",e.getMessage());
            overviewConfig.setPartnerReachable(ConnectivityStatus.NOT_CONNECTED);
        }
    }


    @RemotingInclude
    @Secured("auth#")
    public SyncRepOverviewConfig getOverview() {
        SyncRepOverviewConfig overviewConfig = null;
        List<SyncReplicationConfig> syncrepConfigList = new ArrayList<>();
        try {
            // Any failure, connectivity probes included, is turned into a single ZebiException.
            syncrepConfigList = loadAllSyncRepConfig();

            overviewConfig = new SyncRepOverviewConfig();
            overviewConfig.setSyncReplicationConfigList(syncrepConfigList);
            overviewConfig.setSyncRepPairConfig(getSyncRepPairConfiguration());
            populateConnectivityStatus(overviewConfig);
        } catch (Exception ex) {
            logger.error("Unable to fetch overview for sync replication.", ex);
            throw new ZebiException("Unable to fetch overview for sync replication.", ex);
        }
        return overviewConfig;
    }


    /**
     * Registers the partner and then the quorum witness, refusing if either is already configured,
     * and sends a pair-added event.
     */
    @RemotingInclude
    @Secured("auth#")
    public void syncrepRegistration(SyncRepPartnerConfig srPartner,
                                    SyncRepQuorumConfig srQuorumConfig) {
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        // Set just before adding the partner, so the rollback below runs only once that step has
        // started.
        boolean partnerAddStarted = false;
        try {
            List<SyncRepPartnerConfig> partnerList = syncRepPairPartnerDao.listSyncRepPartner();
            if (null != partnerList && !partnerList.isEmpty()) {
                logger.error("Partner is already configured.");
                throw new ZebiException("Partner is already configured.");
            } else {
                partnerAddStarted = true;
                addSyncRepPartner(srPartner.getPartnerHostName(), srPartner.getUserName(),
                        srPartner.getPassword());
            }
            List<SyncRepQuorumConfig> quorumList = syncRepQuorumDao.loadAll();
            if (null != quorumList && !quorumList.isEmpty()) {
                logger.error("Quorum is already configured.");
                throw new ZebiException("Quorum is already configured.");
            } else {
                // The witness is saved against the partner just added.
                saveSyncRepQuorumWitness(srQuorumConfig.getHostName(),
                        srQuorumConfig.getPassPhrase(),
                        srQuorumConfig.getDescription(),
                        srPartner.getPartnerHostName());
            }
            SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_PAIR_ADDED;
            SyncRepEventData syncRepEventData = new SyncRepEventData();
            EventGeneralData eventGeneralData =
                    new EventGeneralData(UUID.randomUUID().toString(), srPartner.getPartnerHostName(),
                            "syncReplication-service", eventDescriptionParameters);
            eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF,
                    eventGeneralData, syncRepEventData);
        } catch (Exception e) {
            // Every failure, including the "already configured" ones, sends a failure event with
            // the message. The replication target is rolled back only once adding the partner began.
            eventDescriptionParameters.put("<failure_message>", e.getMessage());
            SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_PAIR_ADD_FAILED;
            SyncRepEventData syncRepEventData = new SyncRepEventData();
            EventGeneralData eventGeneralData =
                    new EventGeneralData(UUID.randomUUID().toString(), srPartner.getPartnerHostName(),
                            "syncReplication-service", eventDescriptionParameters);
            eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF,
                    eventGeneralData, syncRepEventData);
            logger.error("Exception happened while syncrep registration." + e.getMessage());
            if (!partnerAddStarted) {
                throw e;
            }
            // roll back the replication target on both arrays
            try {
                replicationConfigService.deleteReplicationTarget(srPartner.getPartnerHostName(), false);
                try {
                    ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", srPartner.getPartnerHostName());
                    String arrayHostname = clusterService.getManagementAddress();
                    service.deleteReplicationTargetAtPartner(arrayHostname);
                }catch(Exception exe){
                    logger.error("unable to delete replication target from partner");
                }
            }catch (Exception ex){
                logger.error("Error deleting replication target " + srPartner.getPartnerHostName(), ex);
            }
            throw e;
        }
    }

    @RemotingInclude
    @Secured("auth#")
    public void saveSRGConfigSettings(SyncReplicationConfig syncReplicationConfig){
        syncReplicationHelperService.saveSRGConfigSettingsHelper(syncReplicationConfig.getPoolName(), syncReplicationConfig);
    }
    
    /**
     * With quorum enabled, registers the group with both guids and records INSYNC or OUT_OF_SYNC
     * with generation 1; the owner is this array when active, else the partner. With quorum
     * disabled, deletes the group's quorum record.
     */
    public void updateSrgStateToQuorum(final SyncReplicationConfig syncReplicationConfig)
    {
    	if(syncReplicationConfig.isQuorumEnabled())
    	{
	        try
	        {
	        	logger.debug("Enabling quorum for config {}...",syncReplicationConfig);
                // This array's guid comes first, the same order startSyncReplication uses.
                String arrayGuidArray[] = {clusterService.getManagementGuid(),syncReplicationConfig.getPartnerHostGuid()};
                quorumService.registerSyncrepGroup(syncReplicationConfig.getGuid(),arrayGuidArray);
                String quorumStatus;
                if(syncReplicationConfig.getStatus().getCurrentState() == SyncReplicationStatus.State.INSYNC)
                {
                    quorumStatus = SyncReplicationStatus.State.INSYNC.getMessage();
                }
                else
                {
                    quorumStatus = SyncReplicationStatus.State.OUT_OF_SYNC.getMessage();
                }
                String arrayGuid = clusterService.getManagementGuid();
                String ownerId = syncReplicationConfig.isActive() ? arrayGuid :syncReplicationConfig.getPartnerHostGuid();
                quorumService.updateSyncrepGroupStatus(ownerId,quorumStatus,syncReplicationConfig.getGuid(),"1");
            }
	        catch(Exception e)
	        {
	            logger.error("Error while registering srg {} to quorum", syncReplicationConfig, e);
	            throw new ZebiException("Error while registering srg to quorum", e);
	        }
    	}
    	else
    	{
    		try
    		{
    			logger.debug("Disabling quorum for config {}...",syncReplicationConfig);
               	quorumService.deleteSyncrepGroupStatus(syncReplicationConfig.getGuid());
    		}
    		catch (Exception e)
    		{
    			logger.error("Error while un registering srg {} from quorum", syncReplicationConfig, e);
                throw new ZebiException("Error while deregistering srg from quorum", e);
    		}

    	}
    }
    
    /**
     * Cleans the partner side first, then local, for targets and then database entries. The first
     * failure stops the sequence and is only logged.
     */
    public void cleanUpSyncrepPartner(String hostName, String arrayGuid)
    {
        try {
            String srcHostName       = clusterService.getArrayManagementAddress();
            String srcArrayGuid      = clusterService.getManagementGuid();
            ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", hostName);
            
            logger.info("cleaning up remote target.");
            service.cleanupRemoteTargetsAtPartner(srcArrayGuid);
            syncReplicationHelperService.cleanupRemoteTargets(arrayGuid);
            
            logger.info("delete syncrep partner DBEntries.");
            service.deleteSyncrepPartnerDBEntriesInRemote(srcHostName,srcArrayGuid);
            syncReplicationHelperService.deleteSyncrepPartnerDBEntries(hostName,arrayGuid);
            
        } catch (Exception e) {
            logger.error("Unable to delete syncrep partner entries on remote", e);
        }
    }    
    
    
     @RemotingInclude @Secured("auth#")
    public MultiTimestampResultSetForSyncRep getStaticAnalyticsFromQuerySetForSyncRep(AnalyticsQuerySet querySet)
    {
        return zebiAnalyticService.getStaticAnalyticsFromQuerySetForSyncRep(querySet);
    }

    
    @PolledMethod @RemotingInclude @Secured("auth#")
    public SingleTimestampResultSetForSyncRep getLiveAnalyticsFromQuerySetForSyncRep(
        AnalyticsQuerySet querySet) throws Exception {
        return zebiAnalyticService.getLiveAnalyticsFromQuerySetForSyncRep(querySet);
    }

    /**
     * Event records built here carry the state trail in extraInfo and use the update-on-duplicate
     * action.
     */
    public EventGeneralData getEventGeneralData(String uuid, String targetEntity, String errorMessage,String extraInfo,Map<String,
        String> eventDescriptionParameters) {
        EventGeneralData eventGeneralData = new EventGeneralData(uuid,targetEntity,
            "syncReplication-service",eventDescriptionParameters,errorMessage);
        eventGeneralData.setExtraInfo(extraInfo);
        eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
        return eventGeneralData;
    }
    
    /**
     * Splits a pipe-separated trail and maps each known state name to its message, keeping unknown
     * names as they are. Example: the trail PREPARING_SYNCREP_SETUP|foo gives that state's message
     * followed by foo.
     */
    public static List<String> stateToMessageList(String extraInfo)
    {
        List<String> stateMessageList = new ArrayList<>();
        String[] split = extraInfo.split("\\|");
        for(String stateName : split)
        {
            SyncReplicationStates state = SyncReplicationStates.getState(stateName);
            if(state!=null)
            {
                String message = state.getMessage();
                stateMessageList.add(message);
            }
            else
            {
                stateMessageList.add(stateName);    
            }
        }
        return stateMessageList;
    }
    
    /**
     * Without a config the event data holds an empty process record and the trail is dropped.
     */
    public IEventSpecificDataIF getEventSpecificData(String extraInfo ,SyncReplicationConfig config)
    {
        List<String> stateMessageList = stateToMessageList(extraInfo);
        SyncRepProcessEventData syncrepProcessEventData = new SyncRepProcessEventData();
        if(config != null )
        {
            syncrepProcessEventData = new SyncRepProcessEventData(config.getPoolName(),
                config.getProjectName(),config.getPartnerHostName(),config.getPartnerPoolName(),
                config.getPartnerProjectName(),stateMessageList);
        }
        return new SyncRepEventData(syncrepProcessEventData);
    }

    /**
     * Starts a new trail: extraInfo and sub-state both hold only this state's name.
     */
    public SyncRepEventIF sendSyncRepEvent(String uuid, String targetEntity,
        SyncRepEventTypeIF eventTypeIF, SyncReplicationStates state,
        String errorMessage, SyncReplicationConfig config, Map<String, String> eventDescriptionParameters)
    {
        EventGeneralData eventGeneralData = getEventGeneralData(uuid, targetEntity, errorMessage, state.name(), eventDescriptionParameters);
        eventGeneralData.setSubState(state.name());
        IEventSpecificDataIF syncrepEventData = getEventSpecificData(state.name(),config);
        SyncRepEventIF syncrepEvent = (SyncRepEventIF) eventCreatorIF.createAndSendEvent(SyncRepEventIF.class,
                eventTypeIF, eventGeneralData, syncrepEventData);
        return syncrepEvent;
    }

    /**
     * Appends the state to the log's pipe-separated trail unless it is already last. Example:
     * trail A|B plus B stays A|B, and plus C becomes A|B|C. The event is built here but not sent.
     */
    private SyncRepEventIF createSyncRepEvent(SystemEventLogIF syncrepEventLog,SyncReplicationConfig config,SyncRepEventTypeIF eventTypeIF,SyncReplicationStates state,String errorMessage,  Map<String, String> eventDescriptionParameters){
        String extraInfo = syncrepEventLog.getExtraInfo();
        if(StringUtil.isEmpty(extraInfo))
        {
            extraInfo = state.name();    
        }
        else
        {
            String[] split = extraInfo.split("\\|");
            boolean equals = split[split.length -1].equals(state.name());
            if(!equals)
            {
                extraInfo = extraInfo.concat("|").concat(state.name()) ;   
            }
            
        }
        EventGeneralData eventGeneralData =
            getEventGeneralData(syncrepEventLog.getJobId(), syncrepEventLog.getTargetEntity(), errorMessage, extraInfo, eventDescriptionParameters);
        eventGeneralData.setSubState(state.name());
        IEventSpecificDataIF syncrepEventData = getEventSpecificData(extraInfo,config);
        return (SyncRepEventIF) eventCreatorIF.createNewEvent(SyncRepEventIF.class, eventTypeIF, eventGeneralData, syncrepEventData);
    }
    
    private SyncRepEventIF sendSyncRepEvent(SystemEventLogIF syncrepEventLog,
        SyncRepEventTypeIF eventTypeIF, SyncReplicationStates state,SyncReplicationConfig config,
        String errorMessage, Map<String, String> eventDescriptionParameters) {
        SyncRepEventIF syncrepEvent =  createSyncRepEvent(syncrepEventLog, config, eventTypeIF, state, errorMessage, eventDescriptionParameters);
        syncrepEvent.sendEvent();
        return syncrepEvent;
    }

    /**
     * Looks up the job's sync replication event log; null when the job has none yet.
     */
    public SystemEventLogIF getSyncRepEventLog(String jobId){
        return sysDaoIF.getByJobIdAndEventType(jobId, SyncRepEventCategoryIF.SYNC_REP.getEventCategoryName());
    }

    /**
     * Unless called from the overview, every config must be active here or nothing is deleted.
     * Each config is then stopped, at the partner when inactive and locally when active, and a
     * stopped event is sent. Failures are collected and reported together at the end.
     */
    @RemotingInclude @Secured("auth#")
    public void deleteSyncReplication(SyncReplicationConfig[] syncReplicationConfigList, boolean overview ,boolean keepPartnerDatasetFlag ) {
        logger.debug("deleting sync replication... keepPartnerDatasetFlag {}", keepPartnerDatasetFlag);
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        if(!overview) {
            for (SyncReplicationConfig config : syncReplicationConfigList) {
                if(!config.isActive()) {
                    logger.debug("Unable to delete synchronous replication from standBy side.Skipping config {} ",config);
                    throw new SyncRepException("Unable to delete synchronous replication from standBy side.");
                }
            }
        }
        
        List<String> failedToDeleteProjectList = new ArrayList<>();
        for (SyncReplicationConfig config : syncReplicationConfigList) 
        {
            try
            {  
                // An inactive config belongs to the partner's active side, so the stop is run
                // there.
                if(!config.isActive())
                {
                    ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
                    service.stopSyncRepConfigAtPartner(config.getPartnerPoolName(),config.getGuid(),keepPartnerDatasetFlag );
                    
                }else 
                {
                    syncReplicationHelperService.stopSyncReplicationConfig(config.getPoolName(), config.getGuid(),keepPartnerDatasetFlag);
                }
                
                String projectName = config.getProjectName();    
                eventDescriptionParameters.put("<project_name>", projectName);
                SystemEventLogIF eventLogIF = getSyncRepEventLog(config.getJobId());
                if(eventLogIF!= null) 
                {
                    sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_STOPPED,
                        SyncReplicationStates.SYNCREP_STOPPED,config,eventLogIF.getErrorMessage(),
                        eventDescriptionParameters);
                }
                else
                {
                    sendSyncRepEvent(config.getJobId(), config.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_STOPPED,
                        SyncReplicationStates.SYNCREP_STOPPED,"",config, eventDescriptionParameters);
                }    
            } 
            catch (Exception e)
            {
                logger.error("Unable to delete SRG on partner for config {} ", config, e);
                // One project's failure does not stop the others; the names are collected for the
                // final error.
                failedToDeleteProjectList.add(config.getProjectName());
            }
        }
       
        if(!failedToDeleteProjectList.isEmpty())
        {
            throw new SyncRepException("Unable to delete syncrep config for project : " +failedToDeleteProjectList.toString());
        }

    }
    
    
    /**
     * Deletes the group's sync tasks from its pool database, then any leftover replication
     * records.
     */
    @AutoForward
    public void deleteSyncrepConfigDBEntries(SyncReplicationConfig config)
    {
        logger.info("Deleting all syncrep tasks from DB for syncrep config = {} .",config);
        PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
        JdbcSyncReplicationTaskDao poolDao = poolResource.getDao(JdbcSyncReplicationTaskDao.class);
        poolDao.deleteSyncReplicationTasks(config.getId());
        
        deleteReplicationDBEntries(config);
    }
    
    public void cleanUpPartnerDatasets(SyncReplicationConfig config){
        logger.info("Executing clean up at partner node {} ",config.getPartnerHostName());
        try {
            // Runs through invoke with no process, so partner failures are retried with the
            // configured count and delay; the last failure is only logged.
            invoke("cleanupAtPartner",new Class<?>[]{SyncReplicationConfig.class},new Object[]{config},null);
        } catch (Exception e) {
            logger.error("Unable to do clenaup at partner for syncrep config : {}.",config,e);
        }
    }

    /**
     * Deletes the partner config and project only when the LUN cleanup reports the project empty.
     * A config delete failure is logged and the project delete still runs.
     */
    private void cleanupAtPartner(SyncReplicationConfig config){
        boolean isProjectEmpty = false;
        ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
        
        isProjectEmpty = service.cleanUpLUNsAtPartner(config.getPartnerPoolName(),config);
        
        if(isProjectEmpty)
        {
            try{
                service.deleteSyncReplicationConfigAtPartner(config.getPartnerPoolName(), config);
            }
            catch(Exception e)
            {
                logger.error("Unable to delete syncrep config {} in partner.",config);
            }
            String partnerZfsDatasetPath = config.getPartnerPoolName() +"/Local/"+config.getPartnerProjectName();
            service.deletePartnerProject(partnerZfsDatasetPath);
        }
    }

    
    /**
     * Looks up the replication config by the group's included dataset list; failures are only
     * logged.
     */
    @AutoForward
    private void deleteReplicationDBEntries(SyncReplicationConfig config) {
        try {
            logger.info("Deleting replication db entries for syncrep config: '{}' .",config);
            PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
            JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);
            
            ReplicationConfig replicationConfig = getReplicationConfigForSourceDataset(config.getPoolName(),
                config.getProjectName(), config.getIncludedDataSetList());
            if(replicationConfig != null)
            {
                replicationConfigService.deleteConfig(replicationConfig);
                replicationTaskDao.deleteByConfigId(replicationConfig.getId());
            }
        } catch (Exception e) {
            logger.error("Unable to delete the replication related DB entries for syncrep {} ",config,e);
        }
    }

    
    /**
     * Aborts the running syncreplication process of the given config.
     * 
     * @param config the syncreplication config to abort
     */
    public void abortSyncreplication(SyncReplicationConfig config)
    {
        // Aborts only when a process is running for the guid. It stops and deletes the replication
        // config covering the included volumes, removes it from the cache, then flags the process
        // so the runner's next check throws ABORTING. Validation still runs and can throw when no
        // process is running.
        if(null ==config)
        {
            throw new SyncRepException("invalid syncreplication config.");
        }
        SyncReplicationProcess process = activeSyncReplicationGroup.get(config.getGuid());
        SyncReplicationStatus status = null;
        try 
        { 
            logger.trace("Invoking Abort Syncreplication for config:{}.", config);
            if (!serviceReady)
            {
                throw new ZebiException("Syncrep service is not ready yet.");
            }
            Long id = config.getId();
            if (null == id)
            {
                throw new SyncRepException("Invalid sync replication configuration (No ID)",SyncRepException.SyncRepErrorCode.CONFIG_ERROR);
            }
           
            // A group whose status cannot be found is rejected even if a process is running for
            // it.
            status = syncReplicationHelperService.getSyncrepStatus(config.getPoolName(),config.getGuid());
            
            if (status == null)
            {
                throw new SyncRepException("Syncrep status is not found for syncrep config = " +config, SyncRepException.SyncRepErrorCode.UNKNOWN) ;
            }
            
            logger.info("Current state = {} of the syncrep config = {}",status.getCurrentState(),config);
            
            if(null !=process)
            {
                logger.debug("Aborting Syncrep process for config = {}",config);
                try 
                {
                    List<Volume> volumes = syncReplicationHelperService.getIncludedDatasetList(config);
                    List<String> dataSetList = new ArrayList<>();
                    
                    for(Volume volume: volumes)
                    {
                        dataSetList.add(volume.getName());
                    }
               
                    // The lookup uses the names of all included volumes, so it finds the config
                    // whose included datasets are all among them.
                    ReplicationConfig replicationConfig = getReplicationConfigForSourceDataset(config.getPoolName(), config.getProjectName(),
                        dataSetList);
                    if(replicationConfig != null)
                    {
                        try 
                        {
                            replicationService.abortReplication(replicationConfig, false);
                            replicationConfigService.deleteConfig(replicationConfig);
                        
                        }
                        catch(Exception ex)
                        {
                            logger.error(ex.getMessage());
                        }
                        finally
                        {
                            // Removed from the cache whether or not the abort and delete
                            // succeeded.
                            replicationService.removeFromReplicationCache(replicationConfig);
                        }
                    }
                } 
                catch(Exception e)
                {
                    logger.error("Unable to abort replication process. ",e);
                }
                
                // Flagging the process comes last, after the current transfer has been stopped.
                process.abort();                      
            }
       } 
        catch (SyncRepException exc)
        {
            throw exc;
        }
        catch (Exception e)
        {
            
            throw new ZebiException( " Unable to abort syncreplication. Error : " + e.getMessage(), e);
        }    
    }
    
    
    /**
     * Returns the live status of a running process, or null when no process runs for the guid.
     */
    public SyncReplicationStatus getSyncrepStatusById(String guid)
    {
        SyncReplicationStatus status = null;
        if (!serviceReady)
        {
            throw new ZebiException("Syncreplication service is not ready yet.");
        }
        if (null == guid)
        {
            throw new SyncRepException( "Invalid sync replication configuration (No ID)",SyncRepException.SyncRepErrorCode.CONFIG_ERROR);
        }
        SyncReplicationProcess process = activeSyncReplicationGroup.get(guid);
        if (null != process) 
        {
            status = process.getStatus();
        }
        
        return status;
    }
    
    /**
     * Refused while any group exists on any pool. It then cleans targets per pool pair, removes
     * quorum data, pool pairs and the replication targets on both sides, and sends a deleted
     * event. The quorum and pool pair steps log SyncRepException and continue; other failures stop
     * with ZebiException.
     */
    @RemotingInclude @Secured("auth#")
    public void deletePairConfiguration (String targetHost){
        logger.info("deleting pair configuration...");
        
        List<SyncReplicationConfig> syncrepConfigList  = new ArrayList<>();
        syncrepConfigList = loadAllSyncRepConfig();
        if(!syncrepConfigList.isEmpty())
        {
             logger.error("Unable to delete synchronous replication pair configuration as syncrep config is mapped.");
             throw new SyncRepException("Unable to delete synchronous replication pair configuration as syncrep config is mapped.");
        }
        
        ISyncReplicationPartnerService service;
        try{
            service = getSyncReplicationPartnerService("", targetHost); 
        }
        catch(SyncRepException e)
        {
            throw new SyncRepException("Unable to delete synchronous replication pair configuration as partner is unreachable.");
        }
      
        try{
            String arrayGuid =  clusterService.getManagementGuid();
            List<SyncRepPoolPairConfig> syncrPoolPairConfigList= getSyncRepPoolPairList(targetHost);
            // Targets are cleaned for every stored pool pair before anything else; cleanupTargets
            // only logs its failures.
            for(SyncRepPoolPairConfig config : syncrPoolPairConfigList)
            {
                cleanupTargets(config.getLocalPoolName(), config.getPartnerPoolName(), targetHost);
            }
            
            try
            {  
                logger.info("deleting quorum details."); 
                String partnerArrGuid = service.getManagementGuid();
                service.UnRegisterPartnerToQuorum(partnerArrGuid);
                quorumService.deleteArrayStatus(arrayGuid);
                service.deleteSyncRepQuorumWitnessAtPartner();
                syncReplicationHelperService.deleteQuorumWitnessFromDB();
            }
            catch(SyncRepException ex)
            {
                logger.error("Unable to delete quorum.",ex.getMessage());
            }
      
            try
            {  
                logger.info("deleting pool pair details.");
                service.deleteSyncRepPoolPairAtPartner();
                syncReplicationHelperService.deletePoolPairFromDB();
            }
            catch(SyncRepException ex)
            {
                logger.error("Unable to delete pool pair.",ex.getMessage());
            }
            
            logger.info("deleting partner details.");
            // The replication target is removed on the partner first, then locally.
            String arrayHostname = clusterService.getManagementAddress();
            service.deleteReplicationTargetAtPartner(arrayHostname);
            replicationConfigService.deleteReplicationTarget(targetHost, false);
            
            Map<String, String> eventDescriptionParameters = new HashMap<>();
            SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_PAIR_DELETED;
            SyncRepEventData syncRepEventData = new SyncRepEventData();
            EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetHost, "syncReplication-service", eventDescriptionParameters);
            eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF, eventGeneralData, syncRepEventData);
        }
        catch(Exception e)
        {
            logger.error("Unable to delete synchronous replication pair configuration.",e);
            throw new ZebiException("Unable to delete synchronous replication pair configuration.",e);
        }     
            
    }

	/**
	 * Clears the HA setup for the internal targets on both sides, each side being given the
	 * other's target. Failures are only logged.
	 */
	public void cleanupTargets(String localPoolName, String remotePoolName, String targetHost) {
		try{
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("",targetHost);
			IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(localPoolName, true);
			IscsiTarget remoteInternalTarget = service.getIscsiInternalTarget(remotePoolName);

			syncReplicationHelperService.cleanupTargetHA(remoteInternalTarget);
			service.cleanupTargetHA(localInternalTarget);
		}catch(Exception e){
			logger.error("Unable to cleanup targets. ",e);
		}
	}

	/**
	 * Keeps only views whose target group is neither internal nor remote, i.e. the user's own
	 * mappings, and saves them back on each volume.
	 */
	@Override
	public void cleanupInternalAndRemoteMappingsFromSrc(SyncReplicationConfig config){

		logger.info("Removing internal and remote mappings on each dataset.");

		for( Volume vol : syncReplicationHelperService.getIncludedDatasetList(config) ){
			List<ITView> viewList = vol.getViewList();
			List<ITView> originalViews = new ArrayList<ITView>(); 
			// Remove ONLY the LUN mappings to internal target group and remote target groups
			for(ITView view : viewList){
				if( !view.getTargetGroup().isInternalTargetGroup() && !syncReplicationHelperService.isRemoteTargetGroup(vol.getPoolName(), view.getTargetGroup())  )
					originalViews.add(view);
			}
			vol.setViewList(originalViews);
			volumeService.updateInternalAndRemoteViewsForSrcVolumeInSyncrep(vol);
		}
	}

	public void invokeCleanupSyncrepAtPartner(SyncReplicationConfig config) {

		logger.trace("Executing invokeCleanupSyncrepAtPartner config {} ",config);
		try {
			invoke("cleanupSyncrepAtPartner", new Class<?>[] {SyncReplicationConfig.class}, 
					new Object[] { config }, null);

		} catch (Exception e) {
			logger.error("Unable to invoke CleanupSyncrepAtPartner for syncrep config : {}.",config,e);
		}

	}

	/**
	 * A failed new-GUID call is rethrown so invoke retries it. Later failures in deleting the
	 * config and the mappings are only logged.
	 */
	private void cleanupSyncrepAtPartner(SyncReplicationConfig config){

		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),config.getPartnerHostName());

		try{
			service.createNewGUIDAtPartner(config);
		}catch (Exception e) {
			logger.error("calling createNewGUIDAtPartner failed - {}",e.getMessage());
			throw e;
		}

		try{
			service.deleteSyncReplicationConfigAtPartner(config.getPartnerPoolName(), 
					config);
		}catch(Exception e){
			logger.error("Unable to delete syncrep config {} in partner.",config);
		}

		try{
			service.cleanupInternalAndRemoteMappingsAtPartner(config.getPartnerPoolName(), config);
		}catch(Exception e){
			logger.error("Unable to cleanupInternalAndRemoteMappings for config {} in partner.",config);
		}

	}

	/**
	 * Runs on the array holding the standby copy, so the caller's partner pool is the local pool
	 * here. For each volume it deletes the LU and creates a new one, setting skip_import to true
	 * during the recreation and false after, and stores the new LU name in the iSCSI volume
	 * property.
	 */
	@Override
	@AutoForward
	public void createNewGUID(SyncReplicationConfig config){

		String poolName = config.getPartnerPoolName();
		// The config is read from the pool named as partner pool in the caller's config, which is
		// this array's pool for the group.
		SyncReplicationConfig localConfig = getSyncReplicationConfigByGuid(poolName, config.getGuid());
		List<Volume> localVolumeList = syncReplicationHelperService.getIncludedDatasetList(localConfig);
		for (Volume vol : localVolumeList){
			String zfsPath = localConfig.getPoolName() + "/Local/" + localConfig.getProjectName() + "/"
					+ vol.getName();
			logger.debug("volume {} delete lun {}" , vol , vol.getLuName());
			// The LU is deleted before the new one is created, so the volume has no LU in between.
			LibStmf.deleteLu(vol.getLuName(), false);


			Volume dVol = (Volume)subProjectService.getSubProject(zfsPath);
			ZFSObject zfsVol = libzfs.open(zfsPath);

			// Mark the volume to be skipped by import while its LUN is recreated
			zfsVol.setProperty("com.selsario.zebi:skip_import", "true");
			volumeService.createLUN(dVol, zfsVol, false, false);
			if(ZFSType.VOLUME != zfsVol.getType()) logger.trace("zfsVol.getType() is NOT VOLUME but instead is {}",zfsVol.getType());

			zfsVol.setProperty("com.selsario.zebi:iscsi:volume", dVol.getLuName());

			// Allow the volume to be imported again
			zfsVol.setProperty("com.selsario.zebi:skip_import", "false");
			zfsVol.dispose();

			logger.info("volume {} new lun {}" , vol , dVol.getLuName());
		}
	}

	@Secured( "auth#" )
	@RemotingInclude
	public List<SyncRepPoolPairConfig> getPoolPairConfigForEdit(String targetHost){
		logger.debug("Getting pool pair config for updating network.");
		List<SyncRepPoolPairConfig> poolPairConfigs = new ArrayList<SyncRepPoolPairConfig> ();
		try{
			List<SyncRepPoolPairConfig> poolPairConfigList = getSyncRepPoolPairList(targetHost);
			Iterator<SyncRepPoolPairConfig> itr = poolPairConfigList.iterator();
			while(itr.hasNext()){
				SyncRepPoolPairConfig spp = itr.next();

				// For each stored pair the full set of connecting IPs is attached, so the edit
				// form can offer every usable address.
				Map<String,List<String>> remoteToLocalMap = getHighSpeedConnectingIpInterface(spp.getLocalPoolName(),spp.getPartnerPoolName(),targetHost);

				List<String> remoteIpList = new ArrayList<String>();
				Set<String> localIpSet = new HashSet<String>(); 
				for(String remoteIP : remoteToLocalMap.keySet()){
					remoteIpList.add(remoteIP);
					localIpSet.addAll(remoteToLocalMap.get(remoteIP));
				}


				spp.setAllLocalPoolFloatingIPList(new ArrayList<String>(localIpSet));
				spp.setAllPartnerPoolFloatingIPList(remoteIpList);
				poolPairConfigs.add(spp);
			}
			return poolPairConfigs;
		}catch(Exception e){
			logger.error("Unable to get pool pair config while updating the network settings.",e);
			throw new SyncRepException("Unable to get pool pair config while updating the network settings.",e);
		}
	}

	/**
	 * The partner's records are updated before the local ones, for the LUN and the project
	 * statuses alike. A partner failure propagates and the local records stay unchanged.
	 */
	private void updateSrgStatusToError(SyncReplicationConfig syncrepConfig, 
			String errMsg,
			SyncRepException.SyncRepErrorCode errCode){

		ISyncReplicationPartnerService service = getSyncRepPartnerService("", syncrepConfig.getPartnerHostName());
		SyncReplicationStatus projectStatus = syncrepConfig.getStatus();
		List<SyncReplicationStatus> lunLevelStatusList = syncrepConfig.getStatusList();

		for(SyncReplicationStatus status : lunLevelStatusList ){
			status.setCurrentState(SyncReplicationStatus.State.ERROR);
			status.setErrMsg(errMsg);

			status.setErrMsgForUser("Sync replication failed, possibly due to sync rep partner not reachable." +
					"Please contact to customer support.");
			status.setErrCode(errCode);
		}
		service.updateAllDatasetLevelStatusAtPartner(syncrepConfig.getPartnerPoolName(),lunLevelStatusList);
		syncReplicationHelperService.updateAllDatasetLevelStatus(syncrepConfig.getPoolName(), lunLevelStatusList);

		projectStatus.setCurrentState(SyncReplicationStatus.State.ERROR);
		projectStatus.setErrMsg(errMsg);
		projectStatus.setErrMsgForUser("Sync replication failed, possibly due to sync rep partner not reachable." +
				"Please contact to customer support.");
		projectStatus.setErrCode(errCode);
		service.updateProjectLevelStatusAtPartner(syncrepConfig.getPartnerPoolName(), projectStatus);
		syncReplicationHelperService.updateProjectLevelStatus(syncrepConfig.getPoolName(), projectStatus);


	}

	

	/**
	 * Writes locally first, then to the partner unless the state is DOWN. A partner failure is
	 * only logged.
	 */
	public void updateSrgStateToGivenState(SyncReplicationConfig syncrepConfig, SyncReplicationStatus.State state){

		SyncReplicationStatus projectStatus = syncrepConfig.getStatus();
		List<SyncReplicationStatus> lunLevelStatusList = syncrepConfig.getStatusList();

		for(SyncReplicationStatus status : lunLevelStatusList){
			status.setCurrentState(state);
		}
		syncReplicationHelperService.updateAllDatasetLevelStatus(syncrepConfig.getPoolName(), lunLevelStatusList);

		projectStatus.setCurrentState(state);
		syncReplicationHelperService.updateProjectLevelStatus(syncrepConfig.getPoolName(), projectStatus);

		if(state != SyncReplicationStatus.State.DOWN){
			try{
				ISyncReplicationPartnerService service = getSyncRepPartnerService("", syncrepConfig.getPartnerHostName());
				service.updateAllDatasetLevelStatusAtPartner(syncrepConfig.getPartnerPoolName(),lunLevelStatusList);
				service.updateProjectLevelStatusAtPartner(syncrepConfig.getPartnerPoolName(),projectStatus);
			}catch(Exception e){
				logger.error("Unable to update state {} for config {} to partner {}",state.getMessage(),syncrepConfig,syncrepConfig.getPartnerHostName());
			}
		}


	}

		/**
		 * Returns an empty list when the partner cannot be reached.
		 */
		public List<String> getLogicalHostnameListByPoolInPartner(String peerPoolName, String targetHost){

		List<String> peerIps =new ArrayList<String>();

		try{
			ISyncReplicationPartnerService service = getSyncRepPartnerService("", targetHost);
			peerIps = service.getLogicalHostnameListByPool(peerPoolName);
		}catch(Exception e){
			logger.error("Unable to get logical hostnames from peer");
		}

		return peerIps;
	}	

	/**
	 * Adds the view to the local volume's list, copies target definitions to both arrays and asks
	 * the partner to add the remote mappings. The LUN number the partner chose is then copied into
	 * givenItView.
	 */
	public void addRemoteViews(String datasetName, ITView givenItView) {

		logger.info("Adding remote mappings for datasetName : "+datasetName);
		Volume vol = (Volume)subProjectService.getSubProject(datasetName);
		// The list is changed before the partner is contacted, so the partner call sees the new
		// view.
		vol.getViewList().add(givenItView);

		logger.info("All the local views : "+vol.getViewList()+" on vol : "+vol);

		String projectPath = vol.getPoolName() + "/Local/" + vol.getProjectName();
		Project p = projectService.getProject(projectPath);
		Volume partnerVol = null;

		SyncReplicationConfig config = getSyncReplicationConfigByGuid(p.getPoolName(), p.getGuid());
		ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());

		String partnerVolPath = config.getPartnerDatasetPath(vol.getName());


		partnerVol = partnerService.getVolumeByPath(partnerVolPath);

		copyLocalTargetsOnPartner(config, vol);
		copyPartnerTargetsOnLocal(config, partnerVol);

		partnerService.addRemoteMappingsAtPartner(partnerVol,vol,config.getGuid());

		// The first partner view equal to the given one supplies the LUN number.
		for(ITView itView : partnerVol.getViewList()){

			if(itView.equals(givenItView)){
				givenItView.setLunNbr(itView.getLunNbr());
				break;
			}
		}
	}

	@Override
	@AutoForward
	public void addRemoteMappings(Volume localVol, Volume partnerVol, String configGuid) {

		// Local side first, then the partner side, each building remote views from the other
		// side's external views.
		SyncReplicationConfig config = getSyncReplicationConfigByGuid(localVol.getPoolName(), configGuid);
		addRemoteMappingsOnLocalVolume(localVol, partnerVol, config);
		addRemoteMappingsOnPartnerVolume(localVol, partnerVol, config);

	}



	/**
	 * For every local host group with external views and every partner external target group, adds
	 * a view from that host group to TG-remote-<partner guid>, with the partner view's read-only
	 * flag and a LUN number validated by the partner. Example: host group h1 and partner group t1
	 * give h1 to t1-remote-<partner guid>.
	 */
	private void addRemoteMappingsOnLocalVolume(Volume localVol, Volume partnerVol, SyncReplicationConfig config) {

		ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
		String arrayGuid = "";

		List<ITView> localViews = localVol.getViewList();
		List<ITView> localExternalViews = new ArrayList<ITView>();
		for(ITView localView: localViews)
			if( !localView.getTargetGroup().isInternalTargetGroup() && !syncReplicationHelperService.isRemoteTargetGroup(config.getPoolName(),localView.getTargetGroup())  )
				localExternalViews.add(localView);


		List<ITView> partnerExternalViews = new ArrayList<ITView>();
		for(ITView partnerView: partnerVol.getViewList()) {
			TargetGroup tg = partnerView.getTargetGroup();
			if( !tg.isInternalTargetGroup() && !partnerService.isRemoteTargetGroup(config.getPartnerPoolName(),tg)  )
				partnerExternalViews.add(partnerView);
		}

		//Fill HG and lun numbers of local volumne in Map
		Map<String, HashSet<Short>> hgLunNbrMap = new HashMap<String, HashSet<Short>>();

		// Collects each host group's LUN numbers, so the partner can validate a number against
		// them.
		for(ITView localView: localExternalViews) {
			String hgName = localView.getHostGroup().getHostGroupName();
			short lunNumber = localView.getLunNbr();
			if( hgLunNbrMap.containsKey(hgName) )
				hgLunNbrMap.get(hgName).add(lunNumber);
			else {
				HashSet<Short> set = new HashSet<Short>();
				set.add(lunNumber);
				hgLunNbrMap.put(hgName, set);
			}
		}


		// A target group shown by several partner views keeps the read-only flag of the last one
		// visited.
		Map<String, Boolean> remoteTgMap = new HashMap<String, Boolean>();
		//Get partner volume's external view.
		//Fill each external view's target group, and calculate remote target group by appending "-remote-"+arrayGuid
		//arrayGuid would be the partner's guid
		for(ITView partnerView: partnerExternalViews) {
			arrayGuid = partnerService.getManagementGuid();
			String tgName = partnerView.getTargetGroup().getTargetGroupName() + "-remote-"+arrayGuid;
			remoteTgMap.put(tgName, partnerView.getReadOnly());
		}

		//Doing cross product between HG map and remote TG map
		for(String hgName : hgLunNbrMap.keySet())
			for(Map.Entry<String, Boolean> entry : remoteTgMap.entrySet()){
				String tgName = entry.getKey();
				boolean readonly = entry.getValue().booleanValue();
				ITView remoteView = new ITView();
				HostGroup hg = new HostGroup();
				hg.setHostGroupName(hgName);
				TargetGroup remoteTg = new TargetGroup();
				remoteTg.setTargetGroupName(tgName);				
				remoteView.setHostGroup(hg);
				remoteView.setTargetGroup(remoteTg);
				remoteView.setReadOnly(readonly);

				// For making sure we are not overwriting the mapping that is already existing.
				// If lun nbrs are different, then also will be fine, since 'remoteView' and 'originalView' both will be different.
				if( !localViews.contains(remoteView)){

					// Splitting on -remote keeps the part before its first occurrence, recovering
					// the partner's target group name.
					String remoteTgName = tgName.split("-remote")[0];

					Short lunNmbr = partnerService.getLunNumberPostValidationFrmPartner(config.getPartnerPoolName(), hgLunNbrMap.get(hgName), hgName, remoteTgName, readonly);
					remoteView.setLunNbr(lunNmbr);

					volumeService.addViewToVolume(remoteView, localVol, false);	
				}	


			}

	}

	/**
	 * Partner host groups are paired with this array's external target groups renamed with this
	 * array's guid. Each new view is added at the partner with the LUN number from the local view
	 * that has the same host group and target group.
	 */
	private void addRemoteMappingsOnPartnerVolume(Volume localVol, Volume partnerVol, SyncReplicationConfig config) {

		ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
		String arrayGuid = "";

		List<ITView> localViews = localVol.getViewList();
		List<ITView> localExternalViews = new ArrayList<ITView>();
		for(ITView localView: localViews)
			if( !localView.getTargetGroup().isInternalTargetGroup() && !syncReplicationHelperService.isRemoteTargetGroup(config.getPoolName(), localView.getTargetGroup())  )
				localExternalViews.add(localView);


		//Fill HG of partner volumne in Map
		List<ITView> partnerViews = partnerVol.getViewList();
		List<ITView> partnerExternalViews = new ArrayList<ITView>();
		for(ITView partnerView: partnerViews)
			if( !partnerView.getTargetGroup().isInternalTargetGroup() && !partnerService.isRemoteTargetGroup(config.getPartnerPoolName(), partnerView.getTargetGroup())  )
				partnerExternalViews.add(partnerView);


		Set<String> hgSet = new HashSet<String>();
		for(ITView view: partnerExternalViews) {
			String hgName = view.getHostGroup().getHostGroupName();
			hgSet.add(hgName);
		}

		Map<String, Boolean> remoteTgMap = new HashMap<String, Boolean>();
		//Calculate remote target group using Management guid and put in map		
		for(ITView localView: localExternalViews) {
			arrayGuid = clusterService.getManagementGuid();
			String tgName = localView.getTargetGroup().getTargetGroupName() + "-remote-"+arrayGuid;
			remoteTgMap.put(tgName, localView.getReadOnly());
		}

		//Doing cross product between HG map and remote TG map
		List<ITView> existingPartnerViews = partnerVol.getViewList();

		for(String hgName : hgSet) {
			for(Map.Entry<String, Boolean> entry : remoteTgMap.entrySet()){
				String tgName = entry.getKey();
				boolean readonly = entry.getValue().booleanValue();
				ITView remoteView = new ITView();
				HostGroup hg = new HostGroup();
				hg.setHostGroupName(hgName);
				TargetGroup remoteTg = new TargetGroup();
				remoteTg.setTargetGroupName(tgName);

				remoteView.setHostGroup(hg);
				remoteView.setTargetGroup(remoteTg);
				remoteView.setReadOnly(readonly);

				// For making sure we are not overwriting the mapping that is already existing.
				if( !existingPartnerViews.contains(remoteView)){

					String localTgName = tgName.split("-remote")[0];
					// If no local view has that host group and target group, the LUN number is
					// left unset.
					for(ITView view : localViews){
						if( view.getHostGroup().getHostGroupName().equals(hgName)
								&& view.getTargetGroup().getTargetGroupName().equals(localTgName)){
							remoteView.setLunNbr(view.getLunNbr());
							break;
						}
					}

					// Add the remote mapping on the partner volume
					partnerService.addViewToVolumeAtPartner(remoteView, partnerVol);
				}
			}
		}

	}

	private void copyLocalTargetsOnPartner(SyncReplicationConfig config,
			Volume vol){
		copyLocalTargetsOnPartnerForVolume(config.getPartnerHostName(),vol);
	}

	private void copyPartnerTargetsOnLocal(SyncReplicationConfig config,
			Volume vol){

		copyPartnerTargetsOnLocalForVolume(config.getPartnerHostName(),vol);

	}

	/**
	 * Does nothing for an empty host. For iSCSI, recreates the local targets on the partner with
	 * the -remote-<local guid> suffix; otherwise, for FC, reads TPG ids locally, assigns them on
	 * the partner and creates the FC targets there.
	 */
	private void copyLocalTargetsOnPartnerForVolume(String targetHost, Volume localVol) {

		logger.debug("Copying local targets on partner for volume : {}..",localVol);

		if(StringUtils.isEmpty(targetHost))
			return;
		if( localVol.getProtocol().equals("iSCSI")){

			final List<IscsiTarget> iscsiTargetList = iscsiService.getIscsiTargetListForVolume(localVol);
			createIscsiTargets(iscsiTargetList,false,targetHost);

		}else{

			List<FcHbaPort> fcTargetList = fcService.getNpivHbaPortListForVolume(localVol);
			Map<String,Integer> targetMap = getTpgIds(true,targetHost,fcTargetList);
			assignTpgIds(targetMap,false,targetHost);
			createFcTargets(fcTargetList,false,targetHost);

		}

	}


	/**
	 * Reverse of copyLocalTargetsOnPartnerForVolume: the partner's targets for the volume are read
	 * remotely and recreated on this array.
	 */
	private void copyPartnerTargetsOnLocalForVolume(String targetHost, Volume vol) {

		logger.debug("Copying partner targets on local for volume : {}..",vol);

		if(StringUtils.isEmpty(targetHost))
			return;

		Map<String,Integer> targetMap = new HashMap<String,Integer>();

		ISyncReplicationPartnerService service = getSyncReplicationPartnerService("",targetHost);

		if( vol.getProtocol().equals("iSCSI")){

			List<IscsiTarget> iscsiTargetList = new ArrayList<IscsiTarget>();

			try{
				iscsiTargetList = service.getIscsiTargetListForVolume(vol);
			}catch(Exception e ){
				throw new ZebiException("Unable to get the iSCSI target list from target host.",e);
			}

			createIscsiTargets(iscsiTargetList,true,targetHost);
		}else{

			List<FcHbaPort> fcTargetList = new ArrayList<FcHbaPort>();

			try{
				fcTargetList = service.getNpivHbaPortListForVolume(vol);
			}catch(Exception e){
				throw new ZebiException("Unable to get the FC target list from target host.",e);
			}

			targetMap = getTpgIds(false,targetHost,fcTargetList);
			assignTpgIds(targetMap,true,targetHost);
			createFcTargets(fcTargetList,true,targetHost);

		}

	}

	/*
	 * This creates iscsi targets and target group at either the local or remote system
	 ** @param iscsiTargetList ; its list of ISCSI target and corresponding Target Group	
	 ** @param local ; true if creating targets on local system ,else false
	 ** @param targetHost ; system at which remote targets have to be created 
	 */	
	private void createIscsiTargets(List<IscsiTarget> iscsiTargetList, boolean local, String targetHost) {
		// The suffix guid is the partner's when local is true, since those targets describe the
		// partner, and this array's otherwise. Only targets that are neither remote nor internal,
		// in groups that are neither internal nor remote, are renamed and saved. Example: target
		// tgt1 in group tg1 becomes tgt1-remote-<guid> in tg1-remote-<guid>.
		logger.debug("Creating ISCSI target group and targets...");
		List<IscsiTarget> finalIscsiTargetList = new ArrayList<>();
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
		String arrayGuid = "";
		if(local) {
			arrayGuid = service.getManagementGuid();
		} else {
			arrayGuid = clusterService.getManagementGuid();
		}
		for(IscsiTarget tgt : iscsiTargetList) {
			//Don't calculate target if it is itself remote or internal
			if(!tgt.isRemoteTarget() && !tgt.isInternalTarget()) {
				tgt.setRemoteTarget(true);//SET AS REMOTE
				tgt.setTargetName(tgt.getTargetName()+"-remote-"+arrayGuid);
				TargetGroup tgp = tgt.getTargetGroup();
				if(!tgp.isInternalTargetGroup()&& !tgp.isRemoteTargetGroup()) {
					tgp.setTargetGroupName(tgp.getTargetGroupName()+"-remote-"+arrayGuid);
					tgt.setTargetGroup(tgp);
					logger.debug("Remote ISCSI target: '{}' and target group '{}' will be created",tgt.getTargetName(),tgp.getTargetGroupName());
					finalIscsiTargetList.add(tgt);
				}
			}
		}
		//Save the targets either on the local system or on the target host.
		if(local) {
			iscsiService.saveIscsiTargets(finalIscsiTargetList);
		} else {
			try {
				service.saveIscsiTargets(finalIscsiTargetList);
			} catch (Exception e) {
				throw new ZebiException("Unable to save the iSCSI target list in target host.", e);
			}
		}
	}


	/**
	 * This creates fc targets and target group at either local or remote
	 * @param fcTargetList all remote fc hba port objects (available in the local pool)
	 * @param local if true then the new fc targets should be created in the local pool
	 * @param targetHost The remote host
	 */
	private void createFcTargets(List<FcHbaPort> fcTargetList, boolean local, String targetHost) {
		// The members are collected before the group is renamed, because getMembers matches ports
		// by the group's current name.
		logger.debug("Creating FC target group and targets.");
		Map<TargetGroup, List<BaseTarget>> fcMap = new HashMap<TargetGroup, List<BaseTarget>>();
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
		String arrayGuid = "";
		if(local) {
			arrayGuid = service.getManagementGuid();
		} else {
			arrayGuid = clusterService.getManagementGuid();
		}
		// Iterate over fc port and construct fcMap
		for(FcHbaPort fcPort : fcTargetList) {
			TargetGroup tg = fcPort.getTargetGroup();
			List<BaseTarget> members = getMembers(tg, fcTargetList);
			tg.setTargetGroupName(tg.getTargetGroupName()+"-remote-"+arrayGuid);
			fcMap.put(tg, members);
		}
		//This creates fc rwwn(s) and target group(s) in appropriate host-ports.
		if(local) {
			syncReplicationHelperService.createFcTargets(fcMap);
		} else {
			try {
				service.createFcTargets(fcMap);
			} catch (Exception e) {
				throw new ZebiException("Unable to save the FC target list in target host.", e);
			}
		}
	}


	/**
	 * Builds the remote target members of the given target group from the fc ports that belong to it.
	 */
	private List<BaseTarget> getMembers(TargetGroup tg, List<FcHbaPort> fcTargetList) {
		List<BaseTarget> members = new ArrayList<BaseTarget>();
		// Every occurrence of wwn in a port name becomes rwwn, which names the remote target.
		for(FcHbaPort fcPort : fcTargetList) {
			if(fcPort.getTargetGroup().getTargetGroupName().equals(tg.getTargetGroupName())) {
				BaseTarget target = new BaseTarget();
				// Change wwn with rwwn for remote fc targets
				target.setTargetName(fcPort.getTargetName().replaceAll("wwn","rwwn"));
				target.setTargetGroup(tg);
				target.setOfflineNeeded(false);
				members.add(target);
			}
		}
		return members;
	}

	
	/**
	 * This function returns rwwns vs corresponding {@link Integer tpgIds} from the local 
	 * or remote array.
	 * @param local boolean value represents local or not 
	 * @param targetHost IP address 
	 * @param fcTargetList list of rwwns (like rwwn0001, rwwn0002 etc.)
	 * @return fcMap  Map which contians rwwn => tpgId (like rwwn0001 => 1, rwwn0002 => 2)
	 */
	private Map<String,Integer> getTpgIds(boolean local, String targetHost, List<FcHbaPort> fcTargetList) {
		Map<String, Integer> fcMap = new HashMap<String, Integer>();
		// Local reads TPG ids from this array's helper, otherwise from the partner; the map key is
		// the target name.
		if(local) {
			fcMap = syncReplicationHelperService.getNpivTpgIds(fcTargetList);
		} else {
			try {
				ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
				fcMap = service.getTpgIds(fcTargetList);
			} catch (Exception e) {
				throw new ZebiException("Unable to get Tpg Ids from target host.", e);
			}
		}
		return fcMap;
	}

	
	/**
	 * This function assigns {@link Integer tpgIds} to the array on the basis of targetMap
	 * @param targetMap map which contain fcTargets names as {@link String key} and {@link Integer tpgIds} as {@link Integer value}
	 * @param local boolean value represents local or not 
	 * @param targetHost IP address
	 */
	private void assignTpgIds(Map<String, Integer> targetMap, boolean local, String targetHost) {
		if(local) {
			syncReplicationHelperService.assignRemoteTpgIds(targetMap);
		} else {
			try {
				ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
				service.assignTpgId(targetMap);
			} catch (Exception e) {
				throw new ZebiException ("Unable to assign tpgids in target host.", e);
			}
		}
	}


	/**
	 * Finds the data IPs connecting the local and the remote pool; returns an empty map on failure.
	 */
	private Map<String, List<String>> getHighSpeedConnectingIpInterface(String localPoolName, String remotePoolName, String targetHost) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
		try {
			// Interfaces of both arrays are passed together, local ones first, with each pool's
			// floating IPs.
			List<Pair<IPInterface, String>> allIPs = new ArrayList <Pair<IPInterface, String>>(); 
			List<Pair<IPInterface, String>> localIPsPair = networkService.getAllIPsHA();
			List<Pair<IPInterface,String>> remoteIPsPair = service.getAllIPs();
			allIPs.addAll(localIPsPair);
			allIPs.addAll(remoteIPsPair);
			// Get floating IPs of remote and local Pools
			List<String> localFloatingIPList = clusterService.getLogicalHostnameListByPool(localPoolName);
			List<String> remoteFloatingIPList = service.getLogicalHostnameListByPool(remotePoolName);

			map = syncReplicationHelperService.getHighSpeedConnectingIps(localPoolName, localFloatingIPList, remoteFloatingIPList, allIPs);
		} catch (Exception e) {
			logger.error("Unable to fetch connecting data IPs b/w local pool : {} and remote pool : {}. Please check network connectivity.\n", localPoolName, remotePoolName, e);
		}
		return map;
	}


	/**
	 * Returns the live map itself, not a copy.
	 */
	public Map<String, SyncReplicationProcess> getActiveSyncReplicationMap() {
		return activeSyncReplicationGroup;
	}

        /**
         * Any DAO failure becomes SyncRepException.
         */
        public List<SyncRepPartnerConfig> listSyncRepPartner() {
		List<SyncRepPartnerConfig> syncRepPartnerList = new ArrayList<SyncRepPartnerConfig>();
		try{
			syncRepPartnerList = syncRepPairPartnerDao.listSyncRepPartner();
		} catch(Exception e) {
			throw new SyncRepException("Unable to get the list of sync replication partners.",e);
		}

		return syncRepPartnerList;
        }
	
	public List<SyncRepQuorumConfig> listSyncRepQuorum() {
		List<SyncRepQuorumConfig> syncRepQuorumList = new ArrayList<SyncRepQuorumConfig>();
		try{
			syncRepQuorumList = syncRepQuorumDao.getQuorumList();
		} catch(Exception e) {
			throw new SyncRepException("Unable to get the list of sync replication quorums.",e);
		}

		return syncRepQuorumList;
        }


	/**
	 * Throws to block deletion of a project that has a group, or of a volume listed in the group's
	 * statuses. Paths starting with / are share folders and pass.
	 */
	@RemotingInclude 
	@Secured("auth#")
	public void checkIfSyncReplicationConfigExists(String zfsDatasetName) {
		DatasetPath dp = new DatasetPath(zfsDatasetName);
		if(zfsDatasetName.startsWith("/")){
			logger.debug("Dataset {} is a share folder. Ignoring sync replication checks for this dataset.", zfsDatasetName);
			return;
		}
		
		Project p = projectService.getProject(dp.getProjectPath());
		if(p==null) {
			throw new SyncRepException("The given project does not exists");
		}
		SyncReplicationConfig config = getSyncReplicationConfigByGuid(dp.getPoolName(), p.getGuid());
		// Without LUN statuses the project counts as having no group.
		if(config == null ||  config.getStatusList() == null || config.getStatusList().isEmpty()) {
			logger.debug("Sync replicaiton not configured for datatset {}. ",zfsDatasetName);
			return ;
		}
		if(dp.isProject()) {
			throw new SyncRepException("Unable to delete project "+dp.getProjectName()+" as sync replication is configured on it.");
		} 
		if(dp.isDataset()) {
			for(SyncReplicationStatus status:config.getStatusList()) {
				if( status != null && zfsDatasetName.equals(status.getBaseDataSetName())) {
					throw new SyncRepException("Unable to delete dataset "+dp.getDatasetName()+" as sync replication is configured on it.");
				}
			}
		}
	}

	public void deleteSnapshot(SyncReplicationConfig conf,boolean recursive, String path) {
		syncReplicationHelperService.deleteZebiSnapshot(path, recursive);
		try {			
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("",conf.getPartnerHostName());
			// The pool prefix is swapped for the partner pool and the rest kept, e.g.
			// poolA/Local/db/lun1@s with partner poolB gives poolB/Local/db/lun1@s.
			String destPath = conf.getPartnerPoolName()+"/"+path.substring(path.indexOf("/")+1);
			service.deleteZebiSnapshotInPartner(destPath, recursive);
		} catch (Exception e) {
			logger.error("Unable to delete snapshot at partner.",e); 
		}
	}
		
	/**
	 * Renames the partner's host. The new name must resolve; the machine account is renamed
	 * tentatively; the new name must reach the same guid and be its management address, or the
	 * account is restored. Other accounts for that guid are then deleted and the change synced
	 * through CCR, before the partner record, pool pairs and group configs are renamed and an
	 * event is sent.
	 */
	@Override
	@RemotingInclude
	@Secured("auth#")
	public void editPartnerData(SyncRepPartnerConfig partnerConfig, String newHostName) {
		logger.debug("editing partner data...");

		//check new newhost is resolvable or not.
		InetAddress  inetAddress = null;
		try {
			inetAddress = inetAddressService.getByName(newHostName);
		} 
		catch (UnknownHostException uhe) {
			logger.error("target hostname '{}' is not resolvable.Please check your dns server or local host table.", newHostName);
			throw new SyncRepException("Target host is not resolvable. Please check your dns server or local host table for the host " + newHostName);
		}
		
		// The account is renamed before the checks below, because the partner lookup uses the
		// account under its new name.
		MachineAccount ma=machineAccountDao.findByPeerIdandName(partnerConfig.getPartnerArrayGUID(), partnerConfig.getPartnerHostName());
		if( null != ma) {
			ma.setPeerHostName(newHostName);
			machineAccountDao.update(ma);
		}

		//check newhost points to correct partner
		try {
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("",newHostName);
			logger.info("guid for new partner : " + service.getManagementGuid());
			if(!partnerConfig.getPartnerArrayGUID().equalsIgnoreCase(service.getManagementGuid()) ) {
				throw new SyncRepException("Unable to add hostname '"+newHostName +"', as it is not associated with existing partner.");
			}
			if(inetAddress != null && ! (inetAddress.getHostAddress().equals(service.getManagementAddress()))) {
				throw new SyncRepException("Cannot add syncRep partner using '"+newHostName+"'. Please use array management hostname or address to configure syncRep partner.");
			}

		} catch (Exception e) {
			// Restores the account's old name so a failed check leaves the partner reachable under
			// its old host.
			MachineAccount ma1 = machineAccountDao.findByPeerIdandName(partnerConfig.getPartnerArrayGUID(),newHostName);
			if( null != ma1) {
				ma1.setPeerHostName(partnerConfig.getPartnerHostName());
				machineAccountDao.update(ma1);
			}
			throw new SyncRepException(e.getMessage());
		}

		//re-fetch the accounts after user verification
		List<MachineAccount> peerIdAccounts = machineAccountDao.loadByPeerId(partnerConfig.getPartnerArrayGUID());

		// Only the account updated above is kept. Every other machine account for this peer GUID
		// is deleted before the change is synced through CCR; if none was updated, none is deleted.
		for (MachineAccount ac : peerIdAccounts) {
			if (null == ma || ac.getId() == ma.getId()) {
				continue;
			} else {
				machineAccountDao.delete(ac);
			}
		}
		// The account change is synced to the other controller before the partner record is
		// renamed.
		ccrService.sync("machine_account");
		
		SyncRepPartnerConfig host = syncRepPairPartnerDao.findByPeerHostId(partnerConfig.getPartnerArrayGUID());
		if(host != null ) {
			host.setPartnerHostName(newHostName);
			syncRepPairPartnerDao.updatePartnerData(host);
			ccrService.sync("syncrep_partner");
		}
		updateSyncrepPoolPairDB(partnerConfig.getPartnerHostName(),newHostName);
		updateTargetHostForSRGConfigs(partnerConfig, newHostName);

		//create event 
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_PARTNER_UPDATED;

		SyncRepEventData syncRepEventData = new SyncRepEventData();
		EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
				partnerConfig.getPartnerHostName(), "syncReplication-service", eventDescriptionParameters);
		eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF, eventGeneralData,
				syncRepEventData);
	}

	private void updateSyncrepPoolPairDB(String oldHostName, String newHostName) {
		logger.debug("updating pool pair details as partner hostname is changed.");
		List<SyncRepPoolPairConfig> poolPairConfigList = getSyncRepPoolPairList(oldHostName);
		updateSyncrepPoolPair(poolPairConfigList, newHostName );
		
	}
	
	private void updateTargetHostForSRGConfigs(SyncRepPartnerConfig partnerConfig, String newhostName) {
		List<SyncReplicationConfig> configs = loadAllSyncRepConfig();
		for(SyncReplicationConfig config: configs) {
			if(config.getPartnerHostGuid().equals(partnerConfig.getPartnerArrayGUID())) {
				config.setPartnerHostName(newhostName);
				syncReplicationHelperService.updateSyncrepConfig(config.getPoolName(),config.getGuid());
			}
		}
		
	}

	/**
	 * Each pair is updated while the growing list is passed every time, so earlier pairs are saved
	 * again on each step.
	 */
	private void updateSyncrepPoolPair( List<SyncRepPoolPairConfig> poolPairConfigList,String newHostname ){
		
		List<SyncRepPoolPairConfig> sppList = new ArrayList<SyncRepPoolPairConfig>();
		for(SyncRepPoolPairConfig syncRepPoolPairConfig:poolPairConfigList) {
			syncRepPoolPairConfig.setPartnerHostName(newHostname);
			sppList.add(syncRepPoolPairConfig);
			syncReplicationHelperService.updateSyncrepPoolPair(sppList);
		}
	}

	/**
	 * Restores the previous witness on both sides; a null witness means nothing to restore.
	 */
	private void rollbackQuorum(ISyncReplicationPartnerService service, SyncRepQuorumConfig quorum) {
		if (null == quorum) return;
		logger.debug("rollback quorum settings");
		service.editQuorumWitnessAtPartner(quorum);
		syncReplicationHelperService.editQuorumWitness(quorum);
	}

	/**
	 * Saves the new witness on both sides and stops if host and passphrase are unchanged.
	 * Otherwise it registers the partner and then this array with the quorum, restoring the old
	 * witness if either fails. It then pushes each active quorum-enabled group's state again,
	 * registering groups the quorum does not know with generation 1, and reports failed groups
	 * together.
	 */
	@RemotingInclude
	@Secured("auth#")
	public void editQuorumWitnessData(SyncRepQuorumConfig config, String targetHost) {
		try {
			logger.debug("editing quorum witness data...");
			ISyncReplicationPartnerService service = getSyncRepPartnerService("", targetHost);
			SyncRepQuorumConfig quorum = null;

			List<SyncRepQuorumConfig> quorumConfigList = syncRepQuorumDao.getQuorumList();

			if (null == quorumConfigList) {
				throw new SyncRepException("No quorum configured to edit.");
			}
			// The stored witness is kept as the rollback copy before the edit overwrites it.
			quorum = quorumConfigList.get(0);
			String arrGuid = clusterService.getManagementGuid();
			String partnerArrGuid = service.getManagementGuid();

			service.editQuorumWitnessAtPartner(config);
			syncReplicationHelperService.editQuorumWitness(config);

			if (Objects.equals(config.getHostName(), quorum.getHostName())
					&& Objects.equals(config.getPassPhrase(), quorum.getPassPhrase())) {
				// quorum data not changed so no need to rollback/register
				// quorum.
				return;
			}

			try {
				registerArrayToQuorumInPartner(targetHost);
			} catch (Exception exc) {
				logger.error("unable to register quorum to partner.", exc);
				rollbackQuorum(service, quorum);
				throw new ZebiException("Unable to register syncrep quorum to partner.", exc);
			}
			try {
				quorumService.registerArray(arrGuid);
			} catch (Exception ex) {
				logger.error("unable to register quorum to local.", ex);
				// A failed local registration also unregisters the partner, so the quorum is not
				// left with one array.
				service.UnRegisterPartnerToQuorum(partnerArrGuid);
				rollbackQuorum(service, quorum);
				throw new ZebiException("Unable to register syncrep quorum to local.", ex);
			}

			List<SyncReplicationConfig> configList = loadAllSyncRepConfig();
			List<String> failedSrgRegisterationList = new ArrayList<String>();
			for (SyncReplicationConfig confg : configList) {
				// Only active, quorum-enabled groups are pushed, since the active side owns the
				// quorum entry.
				if (confg.isActive() && confg.isQuorumEnabled()) {
					try {
						Map<String, String> statusMap = quorumService.getSyncrepGroupStatus(confg.getGuid());
						quorumService.updateSyncrepGroupStatus(arrGuid, confg.getStatus().getCurrentState().getMessage(),
								confg.getGuid(), statusMap.get("genID"));
					} catch (Exception e) {
						try {
							//arrGuid first because it will become primary
							String[] arrayGuidArray = new String[] { arrGuid, partnerArrGuid };
							// A group the quorum does not answer for is registered again with this
							// array first, which makes it the primary.
							quorumService.registerSyncrepGroup(confg.getGuid(), arrayGuidArray);
							String state = null;
							if (confg.getStatus().getCurrentState() == SyncReplicationStatus.State.INSYNC) {
								state = SyncReplicationStatus.State.INSYNC.getMessage();
							} else {
								state = SyncReplicationStatus.State.OUT_OF_SYNC.getMessage();
							}
							quorumService.updateSyncrepGroupStatus(arrGuid, state, confg.getGuid(), "1");
						} catch (Exception ex) {
							logger.error("Error while registering syncrep group.", ex);
							failedSrgRegisterationList.add(confg.getProjectName());
						}
					}
				}
			}

			if (!failedSrgRegisterationList.isEmpty()) {
				throw new SyncRepException("Registration with quorum for project: "
						+ failedSrgRegisterationList.toString() + " is failed. please contact to customer support.");
			}

			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_QUORUM_UPDATED;

			SyncRepEventData syncRepEventData = new SyncRepEventData();
			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetHost,
					"syncReplication-service", eventDescriptionParameters);
			eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF, eventGeneralData,
					syncRepEventData);

		} catch (Exception e) {
			logger.error("Unable to edit quorum : {} ",config,e);
			throw new SyncRepException("Unable to edit quorum. " + e.getMessage(),e);
		}
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void editPoolNetworkMappingData(SyncRepPoolPairConfig[] poolPairConfigList, String targetHostname) {
		logger.debug("editing pool network data...");
		try {
			ZebiInfo localZebiInfo = zebiInfoService.getZebiInfo();
			List<SyncRepPoolPairConfig> sppList = new ArrayList<>();
			// Builds the partner's mirrored copy of each pair, swapping pools and floating IP
			// lists, with this array's management IP as host.
			for(SyncRepPoolPairConfig syncRepPoolPairConfig : poolPairConfigList) {
				SyncRepPoolPairConfig s = new SyncRepPoolPairConfig();
				s.setPartnerHostName(localZebiInfo.getArrayMgmtIp());
				s.setLocalPoolName(syncRepPoolPairConfig.getPartnerPoolName());
				s.setPartnerPoolName(syncRepPoolPairConfig.getLocalPoolName());
				s.setLocalPoolFloatingIPList(syncRepPoolPairConfig.getPartnerPoolFloatingIPList());
				s.setPartnerPoolFloatingIPList(syncRepPoolPairConfig.getLocalPoolFloatingIPList());
				sppList.add(s);
			}
			try{
				//Saving pool pair config to target host
				ISyncReplicationPartnerService service = getSyncRepPartnerService("", targetHostname);
				service.updateSyncrepPoolPairAtPartner(sppList);
			} catch (Exception e){
				logger.error("unable to update pool pair at partner.", e);
				throw new SyncRepException("unable to update pool pair at partner.", e);
			}
			// The local pairs are saved only after the partner accepted its copy; then each local
			// pool's network data is updated.
			syncReplicationHelperService.updateSyncrepPoolPair(Arrays.asList(poolPairConfigList));
			for(SyncRepPoolPairConfig config : poolPairConfigList) {
				syncReplicationHelperService.updatepoolNetworkData(config.getLocalPoolName(), config);
			}
			
			// event creation
			Map<String, String> eventDescriptionParameters = new HashMap<String,String>();
			SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_NETWORK_UPDATED; 
			SyncRepEventData syncRepEventData = new SyncRepEventData();
			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetHostname, "syncReplication-service" , eventDescriptionParameters);	
			eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF, eventGeneralData, syncRepEventData);
		} catch (Exception e) {
			logger.error("Unable to edit pool pair.", e);
			throw new ZebiException("Unable to edit pool pair. " + e.getMessage(), e);
		}
	}


	@RemotingInclude
	@Secured("auth#")
	@AutoForward
	public void editScope(SyncReplicationConfig config) {
		logger.debug("saving scope data...");
		try {
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
					config.getPartnerHostName());
			// The partner's scope is changed first; a local failure afterwards leaves the partner
			// already changed.
			service.editScopeAtPartner(config.getPartnerPoolName(), config);
			syncReplicationHelperService.editScope(config.getPoolName(), config);

		} catch (Exception e) {
			logger.error("Unable to save scope dataset.", e);
			throw new SyncRepException("Unable to save scope dataset.", e);
		}
	}

	public SyncReplicationStatus getSyncRepStatusOnDataset(String zfsDatasetName, SyncReplicationConfig conf) {
		DatasetPath dp = new DatasetPath(zfsDatasetName);
		SyncReplicationStatus status = null;
		if (conf != null && dp.isDataset()) {
			for (SyncReplicationStatus sta : conf.getStatusList()) {
				if (sta.getBaseDataSetName().equals(zfsDatasetName)) {
					return sta;
				}
			}
		}
		return status;
	}

	/**
	 * For a full project, INSYNC volumes get a sync snapshot through their LU and the other
	 * children a plain snapshot, then the project itself is snapshotted non-recursively locally
	 * and at the partner. If no volume is INSYNC, a recursive plain snapshot is taken locally
	 * only. For a volume, a sync snapshot is used if it is INSYNC, else a plain one.
	 */
	public void takeSyncrepSnapshots(SyncReplicationConfig config, String zfsDatasetName, String snapshotName, boolean isFullProject) {
		DatasetPath dp = new DatasetPath(zfsDatasetName);
		if (dp.isProject()) {
			if (isFullProject) {
				List<ZFSObject> syncRepLunList = new ArrayList<>();
				ZFSObject zfsObject = libzfs.open(zfsDatasetName);
				List<ZFSObject> list = zfsObject.filesystems(false);
				zfsObject.dispose();
				for (ZFSObject z : list) {
					// Children whose type cannot be read are neither sync-snapshotted nor excluded
					// from the plain snapshots below.
					String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
					if(type == null){
						;// ignore
					}
					else if ("volume".equals(type)) {
						SyncReplicationStatus status = getSyncRepStatusOnDataset(z.getName(), config);
						if (status != null && status.getCurrentState() == State.INSYNC) {
							syncRepLunList.add(z);
						}
					}
				}
				if (syncRepLunList.isEmpty()) {
					// nothing to do. Use normal procedure
					syncReplicationHelperService.takeZebiSnapshot(zfsDatasetName, snapshotName, true);
					for (ZFSObject z : list) {
						z.dispose();
					}
				} else {
					for (ZFSObject vol : syncRepLunList) {
						Volume volume = (Volume) subProjectService.getSubProject(vol.getName());
						LibStmf.luSyncTakeSnap(volume.getLuName(), snapshotName);
						vol.dispose();
					}
					// Removing the sync-snapshotted volumes leaves only the children that still
					// need a plain snapshot.
					list.removeAll(syncRepLunList);
					for (ZFSObject sh : list) {
						syncReplicationHelperService.takeZebiSnapshot(sh.getName(), snapshotName, false);
						sh.dispose();
					}
					takeSnapshot(zfsDatasetName, snapshotName, false, config);
				}
			} else {
				takeSnapshot(zfsDatasetName, snapshotName, false, config);
			}
		} else {
			SyncReplicationStatus status = getSyncRepStatusOnDataset(dp.getDatasetPath(), config);
			if (status != null && status.getCurrentState() == State.INSYNC) {
				Volume vol = (Volume)subProjectService.getSubProject(dp.getDatasetPath());
				LibStmf.luSyncTakeSnap(vol.getLuName(), snapshotName);
			} else {
				syncReplicationHelperService.takeZebiSnapshot(zfsDatasetName, snapshotName, false);
			}
		}

	}

	/**
	 * A partner failure is only logged, so the local snapshot stays even if the partner has none.
	 */
	public void takeSnapshot(String zfsDatasetName, String snapshotName, boolean recursive, SyncReplicationConfig config) {
		// take snapshot on the source side.
		syncReplicationHelperService.takeZebiSnapshot(zfsDatasetName, snapshotName, recursive);
		try {
			// take snapshot on the target host.
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			service.takeZebiSnapshotInPartner(config.getPartnerDatasetPath(null), snapshotName, recursive);
		} catch (Exception e) {
			logger.error("Unable to take snapshot at partner.", e);
		}
	}

	/**
	 * Returns DISABLE or SOURCE when the operation may go ahead; TARGET and TRANSITION throw with
	 * their own error codes. Other ZebiExceptions are logged and the mode found so far is
	 * returned. A project's mode comes from its group's active flag.
	 */
	@Override
	@AutoForward(paramType = ForwardType.DATA_PATH)
	public String checkSyncReplicationStateValidDataset(String zfsDatasetPath, String actionError, 
			String luName, String datasetType){
		String remoteSyncMode = "DISABLE";
		try {
			switch(datasetType){
			case "Volume":
				Volume vol = new Volume();
				vol.setZfsDataSetName(zfsDatasetPath);
				vol.setLuName(luName);
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(vol);
				break;
			case "Project":
				DatasetPath datasetPath = new DatasetPath(zfsDatasetPath);
				Project proj = projectService.getProject(datasetPath.getProjectPath());
				SyncReplicationConfig config = null;
				if (proj != null) {
					config = getSyncReplicationConfigByGuid(datasetPath.getPoolName(), proj.getGuid());
				}
				if(null != config){
					// An active group's project is treated as SOURCE and a standby one as TARGET.
					remoteSyncMode = config.isActive() ? "SOURCE" : "TARGET";
				}
				break;
			default:
			}
			if(remoteSyncMode.equals("DISABLE")){
				return "DISABLE";
			}
			else if(remoteSyncMode.equals("TARGET")){
				throw new ZebiException(actionError + ". Dataset is a sync replication standby target. Please retry the operation on the active dataset.", 
						ZebiErrorCode.EZEBI_SYNCREP_TARGET);
			}
			else if(remoteSyncMode.equals("TRANSITION")){
				throw new ZebiException(actionError + ". Dataset is enabled for sync replication and it is in transition state."
						+ "Please retry the operation.", ZebiErrorCode.EZEBI_SYNCREP_IN_TRANSITION);
			}
		} catch (ZebiException ex) {
			switch (ex.getZebiErrorCode()) {
			case EZEBI_SYNCREP_IN_TRANSITION:
			case EZEBI_SYNCREP_TARGET:
				logger.debug(String.format("Invalid sync replication state for operation %s.", actionError), ex);
				throw ex;
			default:
				logger.error("Unexpected error checking the sync replication state.", ex);
			}
		}

		return remoteSyncMode;
	}

	@Override
	@AutoForward(paramType = ForwardType.DATA_PATH)
	public String checkSyncReplicationStateValid(String zfsDatasetPath, String actionError) {
		String luName = "";
		String datasetType  = "";
		String remoteSyncMode = "DISABLE";
		try {
			// Paths starting with / are share folders and are never checked.
			if(zfsDatasetPath.startsWith("/")){
				logger.debug("Dataset {} is a share folder. Ignoring sync replicaiton state checks for this dataset.", zfsDatasetPath);
				return "DISABLE";
			}
			ZFSObject z = null; 
			try{
				z = libzfs.open(zfsDatasetPath); 
				datasetType = ProjectServiceHelper.getObjectType(z); // based on zfs obj type.
				switch(datasetType){
				case "Volume":
					String version = "";
					luName = subProjectService.getZfsLuName(z, zfsDatasetPath, version);
					break;
				case "Project":
					break;
				default:
					// Anything other than a volume or project is not subject to sync replication.
					return "DISABLE";
				}
			}catch(Exception e){
				logger.trace("Unexpected error opening dataset on operation's sync replication state check.", e);
				// A dataset that cannot be opened is treated as not replicated rather than failing
				// the caller's operation.
				return "DISABLE";
			}
			finally{
				if(z != null){
					z.dispose();
				}
			}
			return checkSyncReplicationStateValidDataset(zfsDatasetPath, actionError, luName, datasetType);

		} catch (ZebiException ex) {
			switch (ex.getZebiErrorCode()) {
			case EZEBI_SYNCREP_IN_TRANSITION:
			case EZEBI_SYNCREP_TARGET:
				logger.debug(String.format("Invalid sync replication state for operation %s.", actionError), ex);
				throw ex;
			default:
				logger.error("Unexpected error checking the sync replication state.", ex);
			}
		}
		return remoteSyncMode;
	}


	/**
	 * ADDED, DELETED and CHANGED schedule events all trigger the same full resend of the affected
	 * project's schedules.
	 */
	protected class SnapshotScheduleEventListener implements ServiceEventListener {

		public void onEvent(SnapshotSchedulerEvent event) {
			Object source = event.getSource();
			if (null == source) {
				return;
			}
			logger.debug("Received SnapshotSchedulerEvent {}.", event);
			switch (event.eventType) {
			case ADDED:
				logger.debug("SnapshotSchedulerEvent is added.");
				updateSourceHostsSnapshotSchedules(source);
				break;
			case DELETED:
				logger.debug("SnapshotSchedulerEvent is deleted.");
				updateSourceHostsSnapshotSchedules(source);
				break;
			case CHANGED:
				logger.debug("SnapshotSchedulerEvent is changed.");
				updateSourceHostsSnapshotSchedules(source);
				break;
			}
		}
	}

	/**
	 * A Project source resends project schedules; a SubProject source resends every volume's
	 * schedules; any other source is ignored.
	 */
	private void updateSourceHostsSnapshotSchedules(Object source) {
		boolean isProject = false;
		String projectName;
		String poolName;
		if (source instanceof Project) {
			Project project = (Project) source;
			projectName = project.getProjectName();
			poolName = project.getPoolName();
			isProject = true;
		} else if (source instanceof SubProject) {
			SubProject subproject = (SubProject) source;
			projectName = subproject.getProjectName();
			poolName = subproject.getPoolName();
		} else {
			return;
		}
		populateSnapSchedulesToSyncReplicationHost(poolName, projectName, isProject);
	}

	/**
	 * Does nothing unless the project has a group that is INSYNC. For a project it sends the
	 * project's schedules to the partner project; for volumes it sends either the project
	 * schedules or the volume's own, setting the partner's override flag to match.
	 */
	public void populateSnapSchedulesToSyncReplicationHost(String poolName, String projectName, boolean isProject) {
		Project project = projectService.findProject(poolName, projectName);
		SyncReplicationConfig config = null;
		if (project != null) {
			config = getSyncReplicationConfigByGuid(poolName, project.getGuid());
		}
		if (config == null) {
			return;
		}
		if (config != null && config.getStatus().getCurrentState() == State.INSYNC) {
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
					config.getPartnerHostName());
			if (isProject) {
				List<SnapshotSchedule> projectSchedules = replicationTargetService.fetchSnapshotSchedulesForProject(project);
				Project partnerProject = service.getProjectByPath(config.getPartnerDatasetPath(null));
				service.populateProjectSnapshotSchedule(partnerProject, projectSchedules);
			} else {
				List<Volume> volList = getSyncRepVolumeList(project);
				for (Volume vol : volList) {
					boolean isSnapshotRuleOverridden = snapshotService.getSnapshotRuleOverride(vol);
					Volume partnerVol = service.getVolumeByPath(config.getPartnerDatasetPath(vol.getName()));
					// Volumes that do not override follow the project schedules, so the partner
					// copy gets those with override off.
					if (!isSnapshotRuleOverridden) {
						List<SnapshotSchedule> projectSchedules = replicationTargetService
								.fetchSnapshotSchedulesForProject(project);
						service.setOverrideSnapshotSchedule(partnerVol.getZfsDataSetName(), false);
						service.populateVolumeSnapshotSchedule(partnerVol, projectSchedules);
					} else {
						List<SnapshotSchedule> subProjectSchedules = replicationTargetService
								.fetchSnapshotSchedulesForShare(vol);
						service.setOverrideSnapshotSchedule(partnerVol.getZfsDataSetName(), true);
						service.populateVolumeSnapshotSchedule(partnerVol, subProjectSchedules);
					}
				}
			}
		}
	}

	@Secured("auth#")
	public void cloneVolumeSyncrepSnapshot(SyncReplicationConfig config, SubProject volume, VolumeCloneOptions vc) {
		DatasetPath dp = new DatasetPath(volume.getZfsDataSetName());
		SyncReplicationStatus status = getSyncRepStatusOnDataset(dp.getDatasetPath(), config);
		// Clones only from an INSYNC LUN, so the snapshot exists on both arrays.
		if (status != null && status.getCurrentState() == State.INSYNC) {
			cloneVolume(config, volume, vc);
		} else {
			throw new ZebiException("Unable to create clone as the synchronous replication is in progress. "
					+ "Please retry the clone operation after synchronous replication is IN_SYNC.");
		}
	}

	@Secured("auth#")
	public void cloneVolume(SyncReplicationConfig config, SubProject volume, VolumeCloneOptions vc) {
		try {
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			// The snapshot must exist on the partner and the partner clone must succeed before the
			// local clone is made.
			boolean snapExists = service.getSnapshotByName(config.getPartnerDatasetPath(volume.getName()),
					vc.getSnapshotName());
			if (!snapExists) {
				throw new ZebiException("Unable to create clone as the snapshot does not exist on the target array.");
			}
			boolean isCloneDoneInPartner = service.cloneVolumeInPartner(config,
					config.getPartnerDatasetPath(volume.getName()), vc);
			if (!isCloneDoneInPartner) {
				throw new ZebiException("Unable to create clone with the snapshot as partner is not " + "in IN-SYNC state.");
			}
			snapshotService.cloneVolumeSnapshotUsingWizard(volume, vc, false);
		} catch (ZebiException zex) {
			logger.error("Unable to create clone(zex).", zex);
			throw zex;
		} catch (Exception e) {
			logger.error("Unable to create clone(ex).", e);
			// A null message is replaced by an empty one in the final text.
			String msg = null == e.getMessage() ? "" : e.getMessage();
			throw new ZebiException(String.format("Unable to create clone. %s", msg), e);
		}
	}

	/**
	 * OUT_OF_SYNC or SYNCING groups roll back locally only. INSYNC groups check for the snapshot
	 * at the partner, move out of sync on both sides, disable the local sync mode, roll back both
	 * sides, restore the modes and resync. Other states do nothing.
	 */
	public void rollBackVolumeSyncRepSnapshot(SyncReplicationConfig config, SubProject volume, String snapshotName, String guid) {
		DatasetPath dp = new DatasetPath(volume.getZfsDataSetName());
		SyncReplicationStatus status = getSyncRepStatusOnDataset(dp.getDatasetPath(), config);
		if (status != null
				&& (status.getCurrentState() == State.OUT_OF_SYNC || status.getCurrentState() == State.SYNCING)) {
			syncReplicationHelperService.rollBackSyncRepSnapshot(volume.getZfsDataSetName(), snapshotName);
		} else if(status != null && status.getCurrentState() == State.INSYNC){
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			boolean snapExists = service.getSnapshotByName(config.getPartnerDatasetPath(volume.getName()),
					snapshotName);
			if (!snapExists) {
				throw new ZebiException("Unable to perform rollback as the snapshot doesnot exist in the target.");
			}	

			try {
				Map<String, String> syncrepGrpStatusMap = new HashMap<String, String>();
				String genId = null;
				String ownerId = null;
				if (config.isQuorumEnabled()) {
					syncrepGrpStatusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
					genId = syncrepGrpStatusMap.get("genID");
					ownerId = syncrepGrpStatusMap.get("ownerID");
				} else {
					// Without quorum the owner is this array when active, else the partner, and
					// genId stays null so no quorum update is made.
					ownerId = config.isActive() ? clusterService.getManagementGuid() : config.getPartnerHostGuid();
				}
				this.moveSrgOutOfSync(config, genId, ownerId);
				service.moveSrgOutOfSyncAtPartner(config, genId, ownerId);
			} catch (Exception e) {
				logger.error("Unable to move srg out of sync", e);					
				throw new SyncRepException("Unable to move srg out of sync", e);
			}


			Volume vol = (Volume)volume;
			// disable the local sync mode during the rollback
			String localrSyncModeBeforeRollBack = syncReplicationHelperService.getRemoteSyncMode(vol);
			// Only a SOURCE LU is switched to DISABLE, and the restore below turns DISABLE back
			// into SOURCE.
			if(localrSyncModeBeforeRollBack.equalsIgnoreCase("SOURCE")){
				LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "DISABLE");
			}		
			// A failed rollback is reported only after the sync modes are restored and the resync
			// is started below, so the group is not left with its LU sync mode disabled.
			SyncRepException rollBackError = null;
			try {
				rollBackSnapshot(volume, snapshotName, config);
			} catch (SyncRepException e) {
				rollBackError = e;
			}
			String localrSyncModeAfterRollBack = syncReplicationHelperService.getRemoteSyncMode(vol);
			if(localrSyncModeAfterRollBack.equalsIgnoreCase("DISABLE")){
				LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "SOURCE");
			}

			// The partner LU may be left in TRANSITION by the move out of sync; it is set back to
			// TARGET before resync.
			String partnerVolPath = config.getPartnerDatasetPath(vol.getName());
			Volume partnerVol = service.getVolumeByPath(partnerVolPath);
			String remoterSyncMode = service.getRemoteSyncModeFromPartner(partnerVol);
			// move the partner's remote sync mode from TRANSITION back to TARGET
			if(remoterSyncMode.equalsIgnoreCase("TRANSITION")){
				service.modifyLuAtPartner(partnerVol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "TARGET");
			}
			// perform the srgResync
			startSrgResync(config);				
			// Raised only after the resync has started, so the sync modes are restored whatever
			// the rollback outcome.
			if (rollBackError != null) {
				throw rollBackError;
			}
		}
	}

	/**
	 * Performs rollback of snapshot, locally and on the partner.
	 */
	public void rollBackSnapshot(SubProject volume, String snapshotName, SyncReplicationConfig config) {
		// Failures are logged and rethrown. If the local rollback throws, the partner
		// rollback is not attempted.
		try {
			// The local rollback runs first; the partner path swaps in the partner pool and
			// project for the volume's name.
			syncReplicationHelperService.rollBackSyncRepSnapshot(volume.getZfsDataSetName(), snapshotName);
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			service.rollBackSyncRepSnapshot(config.getPartnerDatasetPath(volume.getName()), snapshotName);
		}
		catch (Exception e) {
			logger.error("Unable to rollback snapshot.", e);
			throw new SyncRepException("Unable to rollback snapshot.", e);
		}
	}

	@Override
	@RemotingInclude
	@Secured("auth#")
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public boolean isSyncReplicationConfigured(String zfsDatasetName) {
		boolean isSyncRepEnabled = false;
		DatasetPath dp = new DatasetPath(zfsDatasetName);
		/*
		 * If dataset path starts with /, it is considered as a share
		 * folder and sync replication related checks are skipped for it.
		 */
		if (zfsDatasetName.startsWith("/")){
			logger.debug("Dataset {} is a share folder. Ignoring sync replication checks for this dataset.",zfsDatasetName);
			return isSyncRepEnabled;
		}
		// Without a project there is no group to consult.
		Project p = projectService.getProject(dp.getProjectPath());
		if (p == null) {
			return isSyncRepEnabled;
		}

		SyncReplicationConfig config = getSyncReplicationConfigByGuid(dp.getPoolName(), p.getGuid());
		if (config == null || config.getStatusList() == null || config.getStatusList().isEmpty()) {
			logger.debug("Sync replicaiton not configured for datatset {}. ", zfsDatasetName);
			return isSyncRepEnabled;
		}

		// Any project of a group counts as configured; a volume counts only when a LUN status
		// names its exact path.
		if (dp.isProject()) {
			isSyncRepEnabled = true;
		}
		else if (dp.isDataset()) {
			for (SyncReplicationStatus status : config.getStatusList()) {
				if (status != null && status.getBaseDataSetName().equals(zfsDatasetName)) {
					isSyncRepEnabled = true;
				}
			}
		}

		return isSyncRepEnabled;
	}

	/**
	 * Sets the property locally, then at the partner. On any failure the old value is restored
	 * locally only, and the handle is disposed in every case.
	 */
	public void setPropertyForSyncRep(String zfsDatasetPath, String key, String newValue, String oldValue, boolean isProject,
			SyncReplicationConfig config) {
		String partnerPath = "";
		DatasetPath dp = new DatasetPath(zfsDatasetPath);
		ZFSObject obj = libzfs.open(zfsDatasetPath);
		try {
			obj.setProperty(key, newValue);

			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			if (isProject) {
				partnerPath = config.getPartnerDatasetPath(null);
			}
			else {
				partnerPath = config.getPartnerDatasetPath(dp.getDatasetName());
			}

			service.setPropertyInPartner(partnerPath, key, newValue);
		}
		catch (Exception e) {
			obj.setProperty(key, oldValue);
			throw new ZebiException(e);
		}
		finally {
			obj.dispose();
		}
	}

	/**
	 * Saves locally, then at the partner project. On failure the old threshold is saved back
	 * locally.
	 */
	public void setSpaceUsageForSyncRepProject(Project p, SpaceUsageThreshold oldSspaceUsageThreshold) {
		try {
			subProjectService.saveSpaceUsageThreshold(p, p.getSpaceUsageThreshold());

			SyncReplicationConfig config = getSyncReplicationConfigByGuid(p.getPoolName(), p.getGuid());
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			Project partnerProj = service.getProjectByPath(config.getPartnerDatasetPath(null));
			service.setSpaceUsageInPartnerProject(partnerProj, p.getSpaceUsageThreshold());
		}
		catch (Exception e) {
			logger.info("Setting old values as setting in local failed.");
			subProjectService.saveSpaceUsageThreshold(p, oldSspaceUsageThreshold);
			throw new ZebiException(e);
		}
	}

	/**
	 * Same as the project case for a volume, locating the group through the volume's project.
	 */
	public void setSpaceUsageForSyncRepVolume(Volume v, SpaceUsageThreshold oldSspaceUsageThreshold) {
		try {
			subProjectService.saveSpaceUsageThreshold(v, v.getSpaceUsageThreshold());
			DatasetPath dp = new DatasetPath(v.getZfsDataSetName());
			Project p = projectService.getProject(dp.getProjectPath());

			SyncReplicationConfig config = getSyncReplicationConfigByGuid(dp.getPoolName(), p.getGuid());
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			Volume partnerVol = service.getVolumeByPath(config.getPartnerDatasetPath(v.getName()));
			service.setSpaceUsageInPartnerVolume(partnerVol, v.getSpaceUsageThreshold());
		}
		catch (Exception e) {
			logger.debug("Setting old values as setting in local failed.");
			subProjectService.saveSpaceUsageThreshold(v, oldSspaceUsageThreshold);
			throw new ZebiException(e);
		}
	}

	/**
	 * Changes the LU property locally, then on the partner volume's LU. On failure the old value
	 * is written back locally.
	 */
	public void setStmfProperty(Volume vol, StmfLuProp stmfLuPropSize, String newValue, String oldValue, SyncReplicationConfig config) {
		try {
			LibStmf.modifyLu(vol.getLuName(), stmfLuPropSize, newValue);
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			String partnerVolPath = config.getPartnerDatasetPath(vol.getName());
			Volume partnerVol = service.getVolumeByPath(partnerVolPath);
			service.modifyLuAtPartner(partnerVol.getLuName(), stmfLuPropSize, newValue);
		}
		catch (Exception e) {
			LibStmf.modifyLu(vol.getLuName(), stmfLuPropSize, oldValue);
			throw new ZebiException(e);
		}
	}

	/**
	 * If the partner's free space cannot be read, it stays Double.MAX_VALUE and the check passes.
	 * Example: 200 GiB needed against 150 GiB free gives false, while equal values pass.
	 */
	private boolean isValidTargetSpaceForSyncrep(SyncReplicationConfig config) {
		double dstFreeSize = Double.MAX_VALUE;
		ZfsObjectSpaceInfo dstPoolSpaceInfo = null;
		boolean flag = false;
		try {
			double srcDataSetSize = getEstimatedSize(config);
			logger.debug("source data set size: " + srcDataSetSize);
			// Get the pool space info on target
			try {
				ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
				Pool pool = new Pool();
				pool.setPoolName(config.getPartnerPoolName());
				dstPoolSpaceInfo = service.getPoolSpaceInfoAtPartner(pool);
				// Getting the exact available space size
				dstFreeSize = dstPoolSpaceInfo.getAvailableSpace();
			}
			catch (Exception e) {
				// Logged message if that there is any error to get pool space
				// info
				logger.error("Unable to get target pool available space size.",e);
			}
			logger.debug("target pool available space size : " + dstFreeSize);
			// similar to say : if (srcDataSetSize > dstFreeSize)

			int val = Double.compare(srcDataSetSize, dstFreeSize);
			// Double.compare above zero means the source needs more than the partner has.
			if (val > 0) {
				// Required space is not available.
				flag = false;
			}
			else {
				flag = true;
			}
		}
		catch (Exception e) {
			logger.error("Error happened while calculating valid target space.",e);
		}
		return flag;
	}

	/**
	 * Sums the used space of each included volume; a volume that cannot be opened adds nothing.
	 */
	private double getEstimatedSize(SyncReplicationConfig config) {
		Double estimatedSize = 0d;
		// Get estimated of the src data set
		List<Volume> localVolumeList = syncReplicationHelperService.getIncludedDatasetList(config);
		for (Volume volume : localVolumeList) {
			ZFSObject sourceZFS = null;
			try {
				// Get the total size of the source sub-project
				String path = config.getLocalDatasetPath(volume.getName());
				sourceZFS = libzfs.open(path);
				estimatedSize = estimatedSize + getUsedSpace(sourceZFS);
			}
			catch (Exception e) {
				// a dataset that can't be read is left out of the estimate
			}
			finally {
				if (sourceZFS != null) {
					sourceZFS.dispose();
				}
			}
		}
		return estimatedSize;
	}

	private List<Snapshot> getSrcFilteredSnapshotList(SyncReplicationConfig config, SyncReplicationTask task) {
		// get the snapshots of all the included datasets on source
		List<Snapshot> subProjectSnapshotsList = new ArrayList<Snapshot>();
		List<Volume> localVolumeList = syncReplicationHelperService.getIncludedDatasetList(config);
		logger.debug("Getting snapshot list for all sub projects ...");
		// Each included volume's snapshots are appended in volume order.
		for (Volume srcVol : localVolumeList) {
			String zfsPath = config.getPoolName() + "/Local/" + config.getProjectName() + "/"
					+ srcVol.getName();
			Volume srcVolume = (Volume) subProjectService.getSubProject(zfsPath);
			subProjectSnapshotsList.addAll(snapshotService.getSnapshotListForShares(srcVolume));
		}
		return subProjectSnapshotsList;
	}

	/**
	 * True when any config on the pool has a status that is not ERROR; configs without a status
	 * are skipped.
	 */
	public boolean checkIfSyncReplicationIsActiveOnPool(Pool pool) {

		List<SyncReplicationConfig> configList = syncReplicationHelperService.loadAllSyncrepConfig(pool.getPoolName());
		for (SyncReplicationConfig config : configList) {
			if (null != config && null != config.getStatus()
					&& config.getStatus().getCurrentState() != SyncReplicationStatus.State.ERROR )
				return true;
		}
		return false;
	}
	
	/**
	 * Flags each running process of the pool as abandoned and removes it from the active map
	 * through the values view. The runners then stop at their next check with ABANDONING. An empty
	 * pool name is rejected first.
	 */
	@Override
	public void abandonSyncrepByPool(String poolName) {

		logger.debug("Abandon running syncrep process for the pool {}.", poolName);

		logger.debug("Pool : {} is removed, loading all syncrep config from activeSyncReplicationGroup map.", poolName);
		
		if(StringUtil.isEmpty(poolName)){
			logger.error("Abandon syncrep called with empty pool name.");
			throw new NullPointerException("Pool Name can not be empty.");
		}
		
		Collection<SyncReplicationProcess> procCollection = activeSyncReplicationGroup.values();
		// The loop runs over an array copy, so removing entries from the map during the loop is
		// allowed.
		SyncReplicationProcess[] procArray = procCollection.toArray(new SyncReplicationProcess[0]);
		for(SyncReplicationProcess process : procArray){
			if(poolName.equals(process.getConfig().getPoolName()))
			{
				process.abandon();
				procCollection.remove(process);
			}
		}
		
	}

	private List<Snapshot> getSnapshotListForDst(SyncReplicationTask task) {
		ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService("",task.getPartnerHostName());
		return partnerService.getSnapshotList(task.getPartnerDatasetPath());
	}

	// Aborts old replication recv processes of the replication config that covers the task's dataset.
	private void abortOldReplicationRecvProcess(SyncReplicationConfig config, SyncReplicationTask task) {
		// Looks up the replication config covering only this task's dataset, then aborts the
		// receive side of each of its tasks. Failures are only logged.
		try {
			PoolResource poolResource = poolResourceService.getPoolResource(task.getPoolName());
			JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);
			ReplicationConfig replicationConfig = null;
			List<ReplicationTask> replicationTaskList = new ArrayList<ReplicationTask>();

			replicationConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(), new ArrayList<String>(Arrays.asList(task.getDatasetName())));
			if(null != replicationConfig)
				replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());

			for(ReplicationTask replicationTask : replicationTaskList){
				replicationService.abortOldReplicationRecvProcess(replicationConfig, replicationTask);
			}
		} catch (Exception e) {
			logger.error("Error happened while aborting old replication recv process.",e);
		}
	}
	

	@RemotingInclude
	@Secured("auth#")
	public List<String> listPoolPairFloatingIps() {
		List<String> allIpsFromPoolPair = new ArrayList<String>();
		try {
			// Gathers both sides' floating IPs of every pool pair; returns an empty list when none
			// are configured or on failure.
			SyncRepPairConfig pairConf = getSyncRepPairConfiguration();
			if (null != pairConf) {
				List<SyncRepPoolPairConfig> list = pairConf.getSyncRepPoolPairConfig();
				for (SyncRepPoolPairConfig pair : list) {
					allIpsFromPoolPair.addAll(pair.getLocalPoolFloatingIPList());
					allIpsFromPoolPair.addAll(pair.getPartnerPoolFloatingIPList());
				}
			}
		} catch (Exception e) {
			logger.error("Unable to fetch pool pair floating IPs involved in syncreplication",e);
		}
		return allIpsFromPoolPair;
	}


	/**
	 * Raises events only on changes: the first failure, or a failure on the very first check,
	 * sends FAILED, and the first success after a failure sends RESTORED. Example: fail, fail, ok,
	 * ok, fail sends FAILED, RESTORED, FAILED.
	 */
	public class SyncRepQuorumConnectivityWorker implements Runnable {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		@Override
		public void run() {
			logger.info("Starting sync replication Quorum connectivity check worker thread.");
			SecurityContextHolder.getContext().setAuthentication(auth);
			// This array's guid and info are read once when the worker starts and reused on every
			// pass.
			String arrayGuid = clusterService.getManagementGuid();
			ZebiInfo localZebiInfo = zebiInfoService.getZebiInfo();
			SyncRepQuorumConfig quorumConfig = null;
			String targetHost = "";
			boolean failedFlag = false;
			boolean successFlag = false;
            boolean firstTime = true;
			while (true) {

				try {
					SyncRepPairConfig pairConf = getSyncRepPairConfiguration();
					if (null != pairConf) {
						quorumConfig = pairConf.getQuorumConfig();
						SyncRepPartnerConfig partnerConfig = pairConf.getSyncRepPartnerConfig();
						if (null != partnerConfig) {
							targetHost = partnerConfig.getPartnerHostName();
						}
					}
				} catch (Exception e) {
					logger.error("Error while fetching quorum details in Quorum worker.");
				}

				// Nothing is checked until a pair with a quorum witness has been read.
				if (null != quorumConfig) {

					try {
                        quorumService.getArrayStatus(arrayGuid);
						if(failedFlag == true){
							logger.debug("Quorum restored access to controller name : " + localZebiInfo.getLocalHostName());
							Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
							eventDescriptionParameters.put("<host_name>", localZebiInfo.getLocalHostName());
							SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_QUORUM_CONNECTIVITY_RESTORED;
							SyncRepEventData syncRepEventData = new SyncRepEventData();
							EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),targetHost,"syncReplication-service",eventDescriptionParameters);
							eventCreatorIF.createAndSendEvent(ReplicationEventIF.class,syncRepEventTypeIF,eventGeneralData, syncRepEventData);
							successFlag = true;
							failedFlag = false;
						}
                    } catch (Exception e) {
                        // A success that follows an earlier failure clears firstTime's effect,
                        // since successFlag then carries the state.
                        if(successFlag == true || firstTime == true) {
							logger.debug("\nUnable to reach the quorum from controller name : " + localZebiInfo.getLocalHostName());
							Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
							eventDescriptionParameters.put("<host_name>", localZebiInfo.getLocalHostName());
							SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_QUORUM_CONNECTIVITY_FAILED;
							SyncRepEventData syncRepEventData = new SyncRepEventData();
							EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),targetHost,"syncReplication-service",eventDescriptionParameters);
							eventCreatorIF.createAndSendEvent(ReplicationEventIF.class,syncRepEventTypeIF,eventGeneralData, syncRepEventData);
							failedFlag = true;
							successFlag = false;
                            firstTime = false;
						}
					}
				}

				try {
					// Let the thread sleep for specified time interval
					Thread.sleep(syncReplicationThreadTimeInterval * 60 * 1000);
				} catch (InterruptedException e) {
					logger.error("Unable to sleep the sync replication snapshot worker thread.", e);
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}//END OF SyncRepQuorumConnectivityWorker class
	
	/*	This method is wrapped with AutoForward
	 * and used to update the task as incomplete for all syncrep task.
	 */
	@AutoForward
	public void updateTaskAsInComplete(SyncReplicationConfig config) {
		// Resets every stored task to incomplete, so the next start resumes and reruns every LUN.
		logger.info("updateTaskAsInComplete : for config {} ", config);
		PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
		JdbcSyncReplicationTaskDao taskDao = poolResource
		.getDao(JdbcSyncReplicationTaskDao.class);
		List<SyncReplicationTask> list = taskDao.findByConfigId(config.getId());
		if(null !=list && !list.isEmpty()){
			for(SyncReplicationTask task : list){
				task.setCompleted(false);
				taskDao.update(task);
			}
		}
	}
}
