package com.selsario.skywalk.replication.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.dto.ResourceGroupStatus;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.dto.ReplicationNetwork;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventData;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationProcessEventData;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.DatasetDependencyResult;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.DatasetSnapshotCount;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dao.JdbcMigrationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationTaskDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dao.MigrationPartnerDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationPartner;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStates;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationStatus.State;
import com.selsario.skywalk.replication.dto.MigrationTask;
import com.selsario.skywalk.replication.dto.MigrationWizardDestinationPoolData;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.service.MigrationException.MigrationErrorCode;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.dto.SyncRepPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
 * Drives LU migration. Spring service, also exposed through Flex remoting as "migrationService".
 * <p>
 * It registers migration partners and reads pools, projects, initiators and target groups from a
 * destination array; in the getDst* methods, an empty host name means the local array.
 * Local-array migrations use the local project and helper services, and all other migrations go
 * through the partner service (IMigrationPartnerService) on the destination host; partner-array
 * failures are wrapped in ZebiException.
 * <p>
 * It drives migrations through the replication machinery and undoes their source-side state on
 * abort or failure, sets up the LUN views a volume migration needs, and decides whether a delete
 * or rollback must be refused because a migration is still running. It owns the background loop
 * that starts, resumes and throttles migrations for every pool in the light pool list, plus the
 * restart and cleanup helpers those migrations rely on.
 */
@Service(value="migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService
{
    @Autowired
    ReplicationService replicationService;

    @Autowired
    ReplicationTargetService replicationTargetService;

    @Autowired
    ReplicationConfigService replicationConfigService;

    @Autowired
    MigrationPartnerDao migrationPartnerDao;

    @Autowired
    ClusterService clusterService;

    @Autowired
    HAService haService;

    @Autowired
    ProjectService projectService;

    @Autowired
    SubProjectService subProjectService;

    @Autowired
    FcService fcService;

    @Autowired
    IscsiService iscsiService;

    @Autowired
    SnapshotService snapshotService;

    @Autowired
    DashboardService dashboardService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    ZebiAnalyticService zebiAnalyticService;

    @Autowired
    private JmxHelper jmxHelper;

    @Autowired
    BaseStmfService baseSTMFService;

    @Autowired
    private MachineAccountDao machineAccountDao;
    
    @Autowired
    private PoolService poolService;

    @Autowired
    private MigrationHelperService migrationHelperService;

    @Autowired
    VolumeService volumeService;

    @Autowired
    CCRService ccrService;

    @Autowired
    ZebiAnalyticService zaService;
    
    @Autowired
    private ServiceManager serviceManager;

    private ExecutorService migrationExecutor;
    private ExecutorService migrationHostScanExecutor;
    @Autowired private ReplicationSnapshotHelper snapshotHelper;
    @Autowired private EventCreatorIF eventCreatorIF;
    @Autowired private JdbcSystemEventLogDaoIF sysDaoIF;

    @Autowired
    private ResourceDao resourceDao;

    @Autowired
    private ZebiInfoService zebiInfoService;

    @Autowired
    NetworkService networkService;

    @Autowired
    private InetAddressService inetAddressService;

    @Autowired
    private VMWareAccessService vmwareAccessService;

    @Autowired
    private DeleteService deleteService;

    @Autowired
    private SyncReplicationService syncReplicationService;

    /**
     * Per-source-pool cap on migrations held in activeMigrationGroup, enforced in the worker loop.
     * With a value of 0 or below, only configs that are CONNECTED, or NOT_CONNECTED with a manual
     * cutover initiated, can be started.
     */
    @Value ("${source.migration.thread.pool.count}")
    public int sourceMigrationThreadCount;

    @Value ("${destination.migration.thread.pool.count}")
    public int destinationMigrationThreadCount;
    
    /**
     * Number of attempts invoke makes; values of 0 or less mean no attempt.
     */
    @Value ("${migration.destination.disconnect.retry.count}")
    public int migrationDestinationDisconnectRetryCount;

    /**
     * Seconds to wait between invoke attempts.
     */
    @Value ("${migration.destination.disconnect.retry.delay}")
    public int migrationDestinationDisconnectRetryDelay;

    @Value ("${project.migration.max.dataset.count}")
    public int maxDatasetCountForProjectMigration;

    private static final String SPACE_USAGE_WIDGET = "SPACE_USAGE_WIDGET";
    /**
     * Escaped because String.split takes a regex, where a bare "|" is alternation and would split
     * between every character.
     */
    private static final String SEPARATOR_REGEX = "\\|";
    private static final String SEPARATOR = "|";
    public static final String PREFIX_PREPRIMESNAP = "preprime_snap";
    public static final String PRIMESNAP = "prime-snap";
    public static final String DST_CLEANUP = "dstCleanup";
    private static final int POST_CUTOVER_DELAY = 10;

    /* Active migration job wrappers indexed by config guid. */
    /**
     * Keyed by migration config GUID. In the code shown it is read and changed only while holding
     * this object's lock.
     *
     * Keyed by migration config GUID. Removals are done under the lock on this service.
     *
     * Active migration processes by key. abandonMigrationByPool removes entries whose source pool
     * matches.
     *
     * The map is keyed by the config guid. It also serves as the lock for pause state changes.
     *
     * Keyed by migration guid, and only touched inside synchronized (this).
     *
     * Hash map to store Migration details of active or in progress migrations.
     * MapKey  : Guid of Migration Config
     * MapData : MigrationProcess of the migration.
     */
    private Map<String, MigrationProcess> activeMigrationGroup;
    /**
     * While this is false, pause and resume are refused.
     */
    private boolean serviceReady;

    public static final String LU_MIG_STATE_STR_PRESYNC = "Presync";
    public static final String LU_MIG_STATE_STR_SYNC_IN_PROG = "Sync in progress";
    public static final String LU_MIG_STATE_STR_RECV_IN_PROG = "Recv in progress";
    public static final String LU_MIG_STATE_STR_GIVEOVER_READY = "Giveover Ready";
    public static final String LU_MIG_STATE_STR_TAKEOVER_READY = "Takeover Ready";

    public static final String STMF_RSYNC_DISABLE = "DISABLE";
    public static final String STMF_RSYNC_SOURCE = "SOURCE";
    public static final String STMF_RSYNC_TARGET = "TARGET";
    /**
     * Both transition constants are "TRANSITION", so comparing a state string against them cannot
     * tell the two directions apart.
     */
    public static final String STMF_RSYNC_TRANS_TO_TARGET = "TRANSITION";
    public static final String STMF_RSYNC_TRANS_TO_SOURCE = "TRANSITION";

    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String TIME_TAKEN = "timeTaken";
    public static final String STATUS = "status";
    public static final String COMPLETED = "Completed";
    public static final String IN_PROGRESS = "In progress";
    public static final String LUN_CREATED_COUNT = "lunCreatedCount";
    public static final String MIGRATED_LUN_COUNT = "migratedLunCount";
    public static final String SPEED = "speed";
    public static final String NOT_CONNECTED_INITIATORS = "notConnectedInitiators";
    public static final String NOT_CONNECTED_INITIATORS_MESSAGE = "notConnectedInitiatorsMessage";
    public static final String TOTAL_DATA_TRANSFER = "totalDataTransfer";
    public static final String CURRENT_TASK_DATA_SENT = "currentTaskDataSent";
    public static final String COMPLETE_TASK_DATA_SENT = "completeTaskDataSent";
    public static final String MANUAL_CUTOVER_INITIATED = "manualCutoverInitiated";
    public static final String CPU_USAGE = "cpuUsage";

    public final String SCHEDULED = "Scheduled";
    public final String MIGRATION_IN_PROGRESS = "Migration in progress";
    public final String PREPARED_FOR_MIGRATION = "Prepared for migration";
    public final String PREPARING_FOR_MIGRATION = "Preparing for migration";
    public final String CONFIGURED_FOR_MIGRATION = "Configured for migration";
    public final String MIGRATION_COMPLETED = "Migration completed";
    public final String MIGRATION_COMPLETING = "Migration completing";
    public final String DESTINATION_DATASET = "Destination dataset";
    public final String DESTINATION_HOSTNAME = "Destination hostname";
    public final String MANUAL_CUTOVER_IN_PROGRESS = "Manual cutover is in progress";
    public final String SOURCE_CONFIG_FLAG = "Source config";

    private ExecutorService singleThreadExec;

    public final String INVALID_CONFIG_ID_ERROR = "Invalid migration configuration (No ID)";
    public final String ERROR_MESSAGE = "Please check the network connection and make sure host";

    public MigrationService()
    {
        // Created in the constructor, so the map exists before injection and before any init
        // callback runs.
        activeMigrationGroup = new ConcurrentHashMap<String, MigrationProcess>();
    }
    
    /**
     * Runs after injection. serviceReady becomes true only once both executors exist.
     */
    public void afterPropertiesSet()
    {
        migrationExecutor = Executors.newCachedThreadPool(new SelsarioThreadFactory("MigrationThreadPool", true, false));
        migrationHostScanExecutor = Executors.newCachedThreadPool(
                new SelsarioThreadFactory("Migration-scan-host", true, false));
        serviceReady = true;
    }
    
    /**
     * Runs after the context is initialized. A single-thread executor keeps exactly one
     * MigrationWorker running.
     */
    @PostInitialize
    public void initService() {
        logger.info("Starting the migration worker thread...");
        singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("Migration_worker"));
        singleThreadExec.execute(new MigrationWorker());
    }

    /**
     * shutdownNow interrupts running migration tasks and the worker. The host-scan pool uses
     * shutdown, which lets already submitted scans finish.
     */
    @PreDestroy
    public void stopService() {
        if (migrationExecutor != null) {
            migrationExecutor.shutdownNow();
        }

        migrationHostScanExecutor.shutdown();
        singleThreadExec.shutdownNow();
    }

    /**
     * Order of checks. The local array must have a management IP. The host name must resolve. The
     * peer is then queried with the given credentials, and the resolved address must equal the
     * peer's own array management IP, so a name resolving to any other address is rejected.
     * Nothing is written locally until the peer passes its readiness check.
     */
    @RemotingInclude
    @Secured("auth#")
    public void addMigrationPartner(String hostName, String userName, String password) throws Exception
    {
        ZebiInfo srcZebiInfo = zebiInfoService.getZebiInfo();

        if (StringUtil.isWhite(srcZebiInfo.getArrayMgmtIp())) {
            throw new ZebiException("Array management IP is not configured for source array." +
                    " Please add the same to proceed with the configuration..");
        }

        InetAddress inet = null;
        try {
            inet = inetAddressService.getByName(hostName);
        } catch (UnknownHostException uhe)
        {
            throw new ZebiException("Cannot add migration partner using '" + hostName + "'. " +
                    "Unable to resolve hostname to configure migration partner.");
        }
        
        ZebiInfo tgtzebiInfo = jmxHelper.getTargetSystemInfo(userName, password, hostName);
        String arrMgmtIP = tgtzebiInfo.getArrayMgmtIp();

        if (inet != null && !inet.getHostAddress().equals(arrMgmtIP)) {
            throw new ZebiException("Cannot add migration partner using '" + hostName + "'. " +
                    "Please use array management hostname or address to configure migration partner.");
        }

        if (tgtzebiInfo != null && !StringUtils.isEmpty(tgtzebiInfo.getHaId()))
        {
            // The peer's HA id matching this array's management GUID means the name points back at
            // this array.
            if(tgtzebiInfo.getHaId().equals(clusterService.getManagementGuid())){
                throw new ZebiException("Host '" + hostName + "' can not be a target as the IP/Hostname is configured to this host. ",
                        ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }
            // One partner per peer HA id, whatever host name was used to register it.
            MigrationPartner mp = migrationPartnerDao.findByPeerHostId(tgtzebiInfo.getHaId());
            if (mp != null) {
                throw new ZebiException("Host '" + hostName + "' is already configured as a migration target (Host: '" + mp.getHostname() + "'). ",
                        ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }

            boolean deleteReplicationTargetOnError = false;
            try {
                MachineAccount ma = machineAccountDao.findByPeerHostId(tgtzebiInfo.getHaId());

                // An existing replication trust with this peer is reused only when it was made
                // with the same host name. A mismatch is rejected rather than silently creating a
                // second entry for the same peer.
                if (ma != null && !ma.getPeerHostName().equals(hostName)) {
                    throw new ZebiException("Host '" + hostName + "' is already configured as a replication target (Host: '" + ma.getPeerHostName() + "'). " +
                            "Please update replication host: '" + ma.getPeerHostName() + "' with '" + hostName + "' to register migration partner.",
                            ZebiErrorCode.EZEBI_RESOURCE_EXIST);
                } else if (ma == null) {
                    // The flag is set only after a new trust is requested here. A trust that
                    // already existed is never deleted by the rollback below.
                    replicationConfigService.requestReplicationTrust(userName,password,hostName);
                    deleteReplicationTargetOnError = true;
                }

                // Check the config on peer host before configuring locally.
                checkIfMigrationPartnerReady(hostName, tgtzebiInfo.getHaId());

                MigrationPartner entity = new MigrationPartner(hostName, tgtzebiInfo.getHaId());
                migrationHelperService.saveMigrationPartner(entity);
            }catch (ZebiException ze) {
                // Rollback of the trust created above. A failure while deleting it is only logged,
                // and the original error is still rethrown.
                if (deleteReplicationTargetOnError) {
                    logger.error("Exception while adding migration partner. Deleting replication target.", ze);
                    try {
                        replicationConfigService.deleteReplicationTarget(hostName, false);
                    } catch (Exception e) {
                        logger.error("Error deleting replication target "+hostName, e);
                    }
                }
                throw ze;
            }catch (Exception e) {
                if (deleteReplicationTargetOnError) {
                    logger.error("Exception while adding migration partner. Deleting replication target.", e);
                    try {
                        replicationConfigService.deleteReplicationTarget(hostName, false);
                    } catch (Exception ex) {
                        logger.error("Error deleting replication target "+hostName, ex);
                    }
                }
                // Any non-ZebiException failure is wrapped with a generic message. ZebiExceptions
                // pass through unchanged.
                throw new ZebiException("Unable to add migration partner.", e);
            }
        }else
        {
            // A peer that reports no HA id cannot be checked for duplicates or self-registration,
            // so it is refused.
            throw new ZebiException("Error in getting the target host '" + hostName + "' type. it can not be added.",
                    ZebiErrorCode.EZEBI_HOST_UNKNOWN);
        }
    }

    /**
     * Removal delegates entirely to deleting the replication target for this host, with the same
     * false argument the rollback in addMigrationPartner uses.
     */
    @RemotingInclude
    @Secured("auth#")
    public void deleteMigrationPartner(String hostName)
    {
        replicationConfigService.deleteReplicationTarget(hostName, false);
    }

    /**
     * Any DAO failure is rethrown as a ZebiException with a fixed message.
     */
    @RemotingInclude
    @Secured("auth#")
    public List<MigrationPartner> listMigrationPartner()
    {
        List<MigrationPartner> listMigrationPartner = new ArrayList<MigrationPartner>();
        try
        {
            listMigrationPartner = migrationPartnerDao.listMigrationPartner();
            return listMigrationPartner;
        } catch (Exception e)
        {
            throw new ZebiException("Unable to get the list of migration partners.", e);
        }
    }

   /**
    * Remote entry point; hands an empty array GUID to the private overload.
    */
   @RemotingInclude
   @Secured("auth#")
   public void checkIfMigrationPartnerReady(String targetHost) throws Exception {
       checkIfMigrationPartnerReady(targetHost, "");
   }

    /**
     * Any failure reading the peer's version is reported as "does not support Migration", and the
     * underlying cause is dropped. The peer's version must be at least the local
     * IMigrationPartnerService.OBJ_ID, so a peer reporting a lower value fails here. The readiness
     * check on the peer runs only after the version passes.
     */
    private void checkIfMigrationPartnerReady(String targetHost, String arrayGuid) throws Exception {
        IMigrationPartnerService service = getMigrationPartnerService(arrayGuid, targetHost);
        long version;
        try {
            version = service.getMigrationVersion();
        } catch (Exception e) {
            throw new ZebiException("Target " + targetHost + " does not support Migration.");
        }
        if (version < IMigrationPartnerService.OBJ_ID) {
            throw new ZebiException("Target " + targetHost + " migration version is less than the source version.");
        }
        service.checkMigrationReadiness();
        logger.info("Migration partner {} is Ready.", targetHost);
    }

    /**
     * A pool is a valid migration source only when its resource group is exactly "Online" on its
     * active node. It must also have at least one logical hostname (data floating IP).
     */
    @RemotingInclude
    @Secured("method#data#create")
   public void checkIfMigrationSourceReady(String poolName){
       String resourceGroupName = clusterService.getResourceGroupNameByPool(poolName);
       HashMap<String, ResourceGroup> resourceGroupMap = resourceDao.getResourceGroupMap();
       ResourceGroup rg = resourceGroupMap.get(resourceGroupName);
       HashMap<String, ResourceGroupStatus> status = rg.getStatus();
       ResourceGroupStatus resourceGroupStatus = status.get(rg.getActiveNode());
       if(!resourceGroupStatus.getState().equals("Online")){
           throw new ZebiException("Resource group status is not online for source pool "+ poolName +".");
       }
       List<String> srcLogicalHostnameList = clusterService.getLogicalHostnameListByPool(poolName);
       if(srcLogicalHostnameList.isEmpty()){
           throw new ZebiException("Data floating IP is not configured for source pool "+ poolName +".");
       }
   }


    /**
     * Empty host means the local cluster's pools; otherwise the partner's light pool list is used.
     * This never returns an empty list: no pools is an error.
     */
    private List<Pool> getDstLightPoolsList(String targetHost)
    {
        logger.trace("Getting pool list from target {}.", targetHost);
        List<Pool> poolList = new ArrayList<Pool>();

        if (StringUtil.isEmpty(targetHost)) {
            poolList = clusterService.getClusterPoolList(false, false);
        }else {
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
            poolList = service.listLightPools();
        }
        if(poolList.size()==0){
            throw new ZebiException("No pools present on the destination array "+targetHost);
        }
        return poolList;
    }

    /**
     * The source pool's internal target is updated before its logical hostnames are read. Those
     * hostnames are passed to the peer with the pool name.
     */
    @RemotingInclude
    @Secured("auth#")
    public Map<String, String> getDstPoolErrorStatus(String targetHost, String srcPoolName)
    {

        logger.info("Getting destination pool status from target {} ", targetHost);
        migrationHelperService.updateInternalTarget(srcPoolName);
        List<String> srcLogicalHostnameList = clusterService.getLogicalHostnameListByPool(srcPoolName);
        Map<String, String> poolStatus = new LinkedHashMap<String, String>();
        IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
        poolStatus = service.getPoolErrorStatus(targetHost, srcPoolName, srcLogicalHostnameList);
        return poolStatus;
    }
    
    /**
     * Empty host means the local pool's projects. Only remote lookup failures are wrapped; local
     * failures propagate as they are.
     */
    private List<Project> getDstProjectsList(String poolName, String targetHost)
    {
        List<Project> projectList = new ArrayList<Project>();
        logger.trace("Getting project list from target:'{}' and poolname: '{}'", targetHost, poolName);
        if (StringUtil.isEmpty(targetHost)) {
            Pool pool = new Pool();
            pool.setPoolName(poolName);
            projectList = projectService.getProjectList(pool);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
                try {
                    projectList = service.listAllProjects(poolName);
                } catch (Exception e) {
                    throw new ZebiException("Unable to get the project list from target host.", e);
                }

        }

        // Removal goes through the iterator, because removing from the list inside a for-each loop
        // throws ConcurrentModificationException. The returned list must therefore support remove.
        Iterator<Project> projItr = projectList.iterator();
        while (projItr.hasNext()) {
            Project proj = projItr.next();

            // Skip projects that are marked for delete.
            if (proj.getMarkedForDelete()) {
                projItr.remove();
            }
        }

        return projectList;
    }

    /**
     * Empty host lists the local FC initiators. Only a failure of the remote call is wrapped;
     * getting the partner service itself sits outside the try.
     */
    @RemotingInclude
    @Secured("auth#")
    public List<FcRemoteHbaPort> getDstFcInitiatorList(String targetHost)
    {
        List<FcRemoteHbaPort> fcInitiatorList = new ArrayList<FcRemoteHbaPort>();
        logger.trace("Getting FC Initiator list from target: '{}'", targetHost);
        if (StringUtil.isEmpty(targetHost)) {
            fcInitiatorList = fcService.getFcInitiatorList();
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
            try {
                fcInitiatorList = service.getFcInitiatorList();
            } catch (Exception e) {
                throw new ZebiException("Unable to get the FC initiator list from target host.", e);
            }
        }
        return fcInitiatorList;
    }

    /**
     * Empty host lists the local iSCSI initiators. As with FC, only the remote call is wrapped.
     */
    @RemotingInclude
    @Secured("auth#")
    public List<IscsiInitiator> getDstIscsiInitiatorList(String targetHost)
    {
        List<IscsiInitiator> iscsiInitiatorList = new ArrayList<IscsiInitiator>();
        logger.trace("Getting ISCSI initiator list from target: '{}'", targetHost);
        if (StringUtil.isEmpty(targetHost)) {
            iscsiInitiatorList = iscsiService.getIscsiInitiatorList();
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
            try {
                iscsiInitiatorList = service.getIscsiInitiatorList();
            } catch (Exception e) {
                throw new ZebiException("Unable to get the iSCSI initiator list from target host.", e);
            }
        }
        return iscsiInitiatorList;
    }

    /**
     * Empty host lists the local target groups for the pool. Here the partner-service lookup sits
     * inside the try, so its failures are wrapped too.
     */
    @RemotingInclude
    @Secured("auth#")
    public List<TargetGroup> getDstIscsiTargetGroupList(String hostname, String poolName)
    {
        List<TargetGroup> targetGroupList = new ArrayList<TargetGroup>();
        logger.trace("Getting ISCSI Target Group list from target: '{}'", hostname);
        if (StringUtil.isEmpty(hostname)) {
            targetGroupList = baseSTMFService.listIscsiTargetGroupByPool(poolName);
        } else {
            try {
                IMigrationPartnerService service = getMigrationPartnerService("", hostname);
                targetGroupList = service.listIscsiTargetGroup(poolName);
            } catch (Exception e) {
                throw new ZebiException("Unable to get the iSCSI Target Group list from target host.", e);
            }
        }
        List<TargetGroup> finalTargetGroupList = new ArrayList<TargetGroup>();
        for (TargetGroup targetGroup : targetGroupList)
        {
            // Internal and remote target groups are dropped, so only groups that are neither are
            // returned.
            if (!targetGroup.isInternalTargetGroup() && !targetGroup.isRemoteTargetGroup())
            {
                finalTargetGroupList.add(targetGroup);
            }else
            {
                logger.trace("Skipping internal\remote targte group: '{}'", targetGroup.getTargetGroupName());
            }
        }
        return finalTargetGroupList;
    }
    @RemotingInclude
    @Secured("auth#")
    public List<TargetGroup> getDstFcTargetGroupList(String hostname, String poolName) {
        List<TargetGroup> targetGroupList = new ArrayList<TargetGroup>();
        logger.trace("Getting FC Target Group list from target: '{}'", hostname);
        // An empty hostname means the local system; any other value queries the partner host.
        if(StringUtil.isEmpty(hostname)) {
            targetGroupList = fcService.listFcTargetGroupByPool(poolName, true);

        } else {
            try {
                IMigrationPartnerService service = getMigrationPartnerService("", hostname);
                targetGroupList = service.listFcTargetGroup(poolName);
            } catch (Exception e) {
                // Only partner failures are wrapped; local lookup errors pass through unchanged.
                throw new ZebiException("Unable to get the FC target Group list from target host.", e);
            }
        }

        // Now we need to clean up the final list of unwanted entries i.e. internal\remote targetgroups
        List<TargetGroup> finalTargetGroupList = new ArrayList<TargetGroup>();
        for(TargetGroup targetGroup : targetGroupList) {
            // Internal and remote target groups are never offered as migration destinations.
            if(targetGroup.isInternalTargetGroup() || targetGroup.isRemoteTargetGroup()) {
                logger.trace("Skipping internal\remote targte group: '{}'", targetGroup.getTargetGroupName());
                continue;
            } else {
                finalTargetGroupList.add(targetGroup);
            }
        }

        return finalTargetGroupList;
    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    @AutoForward
    public List<Volume> listVolumes(Project p) {
        List<Volume> volumeList = new ArrayList<>();
        logger.debug("Getting list of volumes for project {}", p.getZfsDataSetName());
         try {
            volumeList = subProjectService.getVolumeList(p);
            Iterator<Volume> volumeItr = volumeList.iterator();
            // Remove volumes already migrated, marked for delete, or taking part in a clone relation
            while (volumeItr.hasNext()) {
                Volume vol =  volumeItr.next();
                // Excludes volumes already migrated, marked for delete, or with clone type 1 or 2.
                if( (vol.isMigrationCompleted() || vol.getMarkedForDelete() || 1L == vol.getCloneType()
                        || 2L == vol.getCloneType()))
                    volumeItr.remove();
            }

            Iterator<Volume> volumeIterator = volumeList.iterator();
            // Remove the volume whose protocol differs from the project's, unless the project is custom
            while (volumeIterator.hasNext()) {
                String protocol = volumeIterator.next().getProtocol();
                // Unless the project purpose is "custom", a volume is kept only if its protocol
                // equals the first entry of the project's intended protocol list, so that list
                // must not be empty.
                if (!(p.getPurpose().equals("custom")) && !(p.getIntendedProtocolList().get(0).equals(protocol)))
                    volumeIterator.remove();
            }

            //check for volume which is a part of some old configuration but not yet completed.
            // In that case, we don't want to reconfigure it and remove that from the list
            List<MigrationConfig> configList = getMigrationConfigByProject(p.getPoolName(), p.getProjectName());
            for(MigrationConfig config: configList){
                Iterator<Volume> volIterator = volumeList.iterator();

                while(volIterator.hasNext()){
                    String volumeName = volIterator.next().getName();
                    // A volume in a completed config stays listed; only one in a config that is
                    // not yet complete is removed.
                    if(isMigrationConfigIncludeDataset(config, volumeName) && !config.isMigrationCompleted()){
                         logger.info("Volume {} is already part of existing config: {} and cannot be reconfigured for migration. ",volumeName, config.getGuid());
                         volIterator.remove();
                    }
                }
            }
        } catch(Exception e) {
            // Any failure, including in the filters, is wrapped with the project name.
            throw new ZebiException("Unable to get the list of volumes for project: "+p.getProjectName()+".", e);
        }
        logger.debug("Successfully return the volume list for project '{}'.",  p.getProjectName());
        return volumeList;
    }

    /**
     * Returns data by pool. Details include
     * 1.) Destination pool details
     * 2.) Space usage information of the pool
     * 3.) List of projects of the pool
     * @param targetHost
     * @return List of Migration data.
     */
    @RemotingInclude
    @Secured("auth#")
    public List<MigrationWizardDestinationPoolData> getMigrationWizardDestinationPoolData(String targetHost) {
        List<MigrationWizardDestinationPoolData> migrationWizardDestinationPoolDataList = new ArrayList<MigrationWizardDestinationPoolData>();

        HashMap<String, PoolSpaceUsageWidgetStat> poolSpaceUsageWidgetMap = new HashMap<String, PoolSpaceUsageWidgetStat>();
        // The pool list is fetched before space data; a pool missing from the space map gets a
        // null stat.
        List<Pool> poolList = getDstLightPoolsList(targetHost);
        if(StringUtil.isEmpty(targetHost)) {
            // Locally, space usage comes from the dashboard's latest widget data, whose
            // POOL_SPACE_USAGE_DATA entry is cast to a map keyed by pool name.
            HashMap<String, Object> spaceUsageWidgetMap = dashboardService.fetchLatestDataForWidget("SPACE_USAGE_WIDGET");
            poolSpaceUsageWidgetMap = (HashMap<String, PoolSpaceUsageWidgetStat>) spaceUsageWidgetMap.get("POOL_SPACE_USAGE_DATA");
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
            poolSpaceUsageWidgetMap = service.getPoolSpaceUsage();
        }

        for(Pool pool: poolList) {
                MigrationWizardDestinationPoolData m = new MigrationWizardDestinationPoolData();
                m.setPool(pool);
                m.setPoolSpaceUsageWidgetStat(poolSpaceUsageWidgetMap.get(pool.getPoolName()));
                // Makes one project lookup per pool, on the same host.
                m.setProjectList(getDstProjectsList(pool.getPoolName(), targetHost));
                migrationWizardDestinationPoolDataList.add(m);
        }
        return migrationWizardDestinationPoolDataList;
    }

    /**
     * Runs one migration's preparation end to end: register the process, mark it PREPARING, check
     * the controller and space, set up initiator and target groups, create the destination project
     * and LUNs, add mappings, then record the result. Any failure inside the try leaves status
     * ERROR, runs cleanup, sends a failure event and rethrows as ZebiException.
     */
    private synchronized void prepareMigration(MigrationConfig config) {

        Instant start = Instant.now();
        MigrationStatus status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(),config.getGuid());
        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
        String jobId=config.getJobId();
        //add process entry to keep track of all migrations status
        synchronized (this) {
            MigrationProcess existProcess = activeMigrationGroup.get(config.getGuid());
            // An entry already present for this GUID is kept, not replaced.
            if(existProcess == null) {
                MigrationProcess process = new MigrationProcess(config, status);
                activeMigrationGroup.put(config.getGuid(), process);
            }
        }

        logger.info("Start preparing for migration..");
        status.setCurrentStatus(MigrationStatus.State.PREPARING);
        // Later steps use the status object returned by update, whose id becomes the parent id of
        // each LUN row.
        status = statusDao.update(status);
        Map<String,String> eventDescriptionParameters = new HashMap<>();
        String datasetType = config.isProjectLevelMigration()?"Project":"Volume";
        // A volume-level config is named after its first source dataset. This runs before the try,
        // so an error here never sets status ERROR.
        String datasetName=config.isProjectLevelMigration() ? config.getSrcProjectName() : config.getSrcDatasetList().get(0);
        eventDescriptionParameters.put("<dataset_type>", datasetType);
        eventDescriptionParameters.put("<dataset_name>", datasetName);
        try {
            //check whether source and destination pool are not active on same controller
            if(isDstPoolActiveOnCurrentController(config)) {
                throw new ZebiException("Source and destination pools are active on same controller.");
            }
            if(!isValidDstSpaceForMigration(config)) {
                throw new ZebiException("Migration failed as destination pool/project doesn't have enough space.");
            }
            SystemEventLogIF eventLogIF=getMigrationEventLog(jobId);
            if(eventLogIF != null) {
                sendMigrationEvent(eventLogIF,MigrationEventTypeIF.PREPARING_FOR_MIGRATION,MigrationStates.PREPARING_MIGRATION_SETUP, config,eventLogIF.getErrorMessage(),eventDescriptionParameters);
            }
            else {
                sendMigrationEvent(jobId,config.getDstHostName(),MigrationEventTypeIF.PREPARING_FOR_MIGRATION,MigrationStates.PREPARING_MIGRATION_SETUP, "", config,eventDescriptionParameters);
            }

            createInternalInitiatorGroups(config.getDstHostName());
            updateInternalTargets(config.getSrcPoolName(),config.getDstPoolName(),config.getDstHostName());
            cleanupTargets(config);
            setTargets(config.getSrcPoolName(), config.getDstPoolName(),config.getDstHostName());
            eventLogIF=getMigrationEventLog(jobId);
            sendMigrationEvent(eventLogIF,MigrationEventTypeIF.PREPARING_FOR_MIGRATION,MigrationStates.CREATING_DESTINATION_PROJECT, config,eventLogIF.getErrorMessage(),eventDescriptionParameters);
            boolean iscreated = createDstProject(config);
            eventLogIF=getMigrationEventLog(jobId);
            sendMigrationEvent(eventLogIF,MigrationEventTypeIF.PREPARING_FOR_MIGRATION,MigrationStates.CREATING_DESTINATION_LUNs, config,eventLogIF.getErrorMessage(),eventDescriptionParameters);
            createDstVolume(config, iscreated);
            eventLogIF=getMigrationEventLog(jobId);
            sendMigrationEvent(eventLogIF,MigrationEventTypeIF.MIGRATION_SETUP_DONE,MigrationStates.MIGRATION_SETUP_COMPLETED, config,eventLogIF.getErrorMessage(),eventDescriptionParameters);
            addMappingsData(config);

            long endTime = new Date().getTime();
            Instant end = Instant.now();
            Duration timeTaken = Duration.between(start,end);
            Map<String, String> migrationPreparationMap = new HashMap<String, String>();
            Map<String, String> migratingMap = new HashMap<String, String>();

            // Counts configured source datasets, e.g. a config with 3 volumes records "3".
            migrationPreparationMap.put("lunCreatedCount", String.valueOf(config.getSrcDatasetList().size()));
            migrationPreparationMap.put("startTime", String.valueOf(status.getStartTimestamp()));
            // A connectivity-test run records counts and start time but never sets PREPARED,
            // endTime or timeTaken, so its status stays PREPARING.
            if (!config.isTestHostConnectivity()) {
                migrationPreparationMap.put("status", "Completed");
                migrationPreparationMap.put("endTime", String.valueOf(endTime));
                // Milliseconds from the start of this method, so the status and pool lookups are
                // included.
                migrationPreparationMap.put("timeTaken", String.valueOf(timeTaken.toMillis()));
                status.setCurrentStatus(MigrationStatus.State.PREPARED);
            }
            status.setMigrationPreparation(migrationPreparationMap);
            status.setMigrationStarted(migratingMap);
            status = statusDao.update(status);

            config.setStatus(status);
            // creating LUN level migration Status
            if (config.isProjectLevelMigration()) {
                List<String> srcVolumeNameList = config.getSrcDatasetList();
                for(String volumeName : srcVolumeNameList ) {
                    MigrationStatus lunStatus = new MigrationStatus();
                    // Gives e.g. "p1/Local/proj/v1" for pool p1, project proj, volume v1.
                    lunStatus.setBaseDataSetName(config.getSrcPoolName()+"/"+"Local"+"/"+config.getSrcProjectName()+"/"+volumeName);
                    // Links each LUN row to the project-level status saved just above.
                    lunStatus.setParentId(config.getStatus().getId());
                    lunStatus.setCurrentStatus(MigrationStatus.State.PREPARED);
                    lunStatus.setGuid(config.getGuid());
                    lunStatus.setStartTimestamp(new java.util.Date().getTime());
                    lunStatus.setMigrationConfigId(config.getId());
                    lunStatus.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
                    statusDao.updateLunLevelMigrationStatus(lunStatus);
                }
            }

        } catch (Exception e) {
            logger.error("Migration failed. Reason : ", e);

            //update migration status
            status.setCurrentStatus(MigrationStatus.State.ERROR);
            // Only MigrationException and ZebiException messages reach the user; any other
            // exception shows the generic text, and its raw message goes to errMsg only.
            if(e instanceof MigrationException || e instanceof ZebiException) {
                status.setErrMessageForUser(e.getMessage());
            }
            else {
                status.setErrMessageForUser("Unable to prepare for migration.");
            }
            status.setErrMsg(e.getMessage());
            status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
            // A failed status write is only logged, so LUN status updates, cleanup and the failure
            // event still run.
            try {
                statusDao.update(status);
            }
            catch(Exception ex) {
                logger.error("Failed to update migration status for migration config {} ", config, ex);
            }

            //update migration status of all lun level migration
            if (config.isProjectLevelMigration()) {
                // Reads LUN rows by the parent status id, so only rows already written by the
                // success path are set to ERROR.
                List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
                for(MigrationStatus lunLevelstatus : lunLevelMigrationStatusList){
                    lunLevelstatus.setCurrentStatus(MigrationStatus.State.ERROR);
                    statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                }
            }

            synchronized (this) {
                activeMigrationGroup.remove(config.getGuid());
            }

            //clean up migration config stuff after the failure
            try {
                // Cleanup errors are logged and swallowed so the original cause is the one
                // rethrown.
                cleanUpAtFailedState(config);
            }
            catch(Exception ex) {
                logger.error("Unable to do cleanup during prepare migration failure for config: {}. ", config, ex);
            }

            // The failure event needs the <failure_message> parameter on top of the type and name
            // set before the try.
            eventDescriptionParameters.put("<failure_message>", e.getMessage());          // in case of failure err message param should be added
            SystemEventLogIF eventLogIF=getMigrationEventLog(jobId);
            if(eventLogIF != null) {
                sendMigrationEvent(eventLogIF,MigrationEventTypeIF.MIGRATION_FAILED,MigrationStates.MIGRATION_FAILED, config,eventLogIF.getErrorMessage(),eventDescriptionParameters);
            }
            else{
                sendMigrationEvent(jobId,config.getDstHostName(),MigrationEventTypeIF.MIGRATION_FAILED,MigrationStates.MIGRATION_FAILED, "", config,eventDescriptionParameters);
            }
            logger.error("Failed during migration prepare for "+datasetType+" '"+datasetName+  "'. Reason: " + e.getMessage(), e);
            throw new ZebiException("Failed during migration prepare for "+datasetType+" '"+ datasetName +"'. Reason: ", e);
        } finally {
            // remove migration process from tracker
            synchronized (this) {
                // Runs on success and on failure, so the GUID stays in activeMigrationGroup only
                // while preparation is running.
                activeMigrationGroup.remove(config.getGuid());
            }
        }
    }


    /**
     * Update internal targets for the source pool and for the destination pool,
     * locally or on the target host
     * @param targetHost
     */
    private void updateInternalTargets(String srcPoolName,String dstPoolName, String targetHost) {

        logger.debug("Updating internal targets...");
        // Locally both pools are updated here; with a target host only the source pool is, and the
        // destination pool is updated on the partner.
        if(StringUtil.isEmpty(targetHost)) {

            migrationHelperService.updateInternalTarget(srcPoolName);
            migrationHelperService.updateInternalTarget(dstPoolName);

        } else {
            migrationHelperService.updateInternalTarget(srcPoolName);

            // Obtained outside the try, so a failure to get the partner service is not wrapped in
            // the message below.
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
            try {
                service.updateInternalTargetAtDst(dstPoolName);
            } catch (Exception e) {
                throw new ZebiException("Unable to update internal targets", e);
            }
        }

    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    @AutoForward
    public String saveMigrationConfig(MigrationConfig config) {
        // Delegates to the two-argument overload with false.
        return saveMigrationConfig(config,false);
    }

    /**
     * Saves a migration configuration on the source and the destination, creates its status rows,
     * sends the configured event and returns a fresh job id. Throws before any change when the
     * destination lacks space.
     */
    private String saveMigrationConfig(MigrationConfig config, boolean restart) {
        if (!isValidDstSpaceForMigration(config)) {
            throw new ZebiException("Unable to configure migration due to insufficient space in destination pool/project. Please make sure there is sufficient space before reconfiguring migration.");
        }
        String jobId = UUID.randomUUID().toString();
        long startTime = new Date().getTime();
        Instant start = Instant.now();
        String guid = null;
        // get JDBC DAO from ZFS
        PoolResource poolResource = poolResourceService.getPoolResource(
                config.getSrcPoolName());
        JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);

        config.setJobId(jobId);
        config.setSrcHostName(clusterService.getArrayManagementAddress());
        config.setSrcHostGuid(clusterService.getManagementGuid());
        if (!config.getDstHostName().isEmpty()) {
            MigrationPartner partner = migrationPartnerDao.findByPeer(config.getDstHostName());
            if (partner != null) {
                config.setDstHostGuid(partner.getArray_guid());
            }
        } else {
            config.setDstHostGuid("");
        }
        // An unscheduled job, or one whose schedule time is already past, is set to start now. For
        // example a schedule time one hour ago becomes the current time.
        if (config.isSchedule() == false) {
            config.setScheduleTime(new Date().getTime());
        } else if (config.getScheduleTime() < new Date().getTime()) {
            config.setScheduleTime(new Date().getTime());
        }
        // On restart the existing guid is kept, so rows and in-memory entries keyed by it still
        // match; only the job id is new on every save.
        if (restart == false) {
            guid = UUID.randomUUID().toString();
            config.setGuid(guid);
        }
        config.setMigrationCompleted(false); // when new config is saved migration is not completed
        config.setDstCleanupPending(MigrationConfig.CleanupPending.NONE);
        config.setSrcFailureCleanupPending(true);
        config.setDstCutOverPending(true);

        logger.info("Saving migration config with guid {} and  jobid = {}.", config.getGuid(), jobId);

        // copy iscsi initiator info if present
        // initiator have to be created prior to databases
        if (restart == false) {
            // Initiators are copied only on a first save. When both lists are filled, only the
            // iSCSI initiators are created, because the Fibre Channel branch is an else.
            if (null != config.getNewIscsiInitiatorList() && !config.getNewIscsiInitiatorList().isEmpty()) {
                createIscsiInitiatorsOnDest(config.getDstHostName(), config.getNewIscsiInitiatorList());
            }
            // copy FiberChannel initiator info if present
            // initiator have to be created prior to databases
            else if (null != config.getNewFcInitiatorList() && !config.getNewFcInitiatorList().isEmpty()) {
                createFcInitiatorsOnDest(config.getDstHostName(), config.getNewFcInitiatorList());
            }
        }
        // establish trust with the destination and register this array as its migration partner
        if (!config.isLocalArrayMigration()) {
            ZebiInfo srcZebiInfo = zebiInfoService.getZebiInfo();
            jmxHelper.createMachineTrustForTarget(config.getDstHostName());
            IMigrationPartnerService service = getMigrationPartnerService("", config.getDstHostName());
            MigrationPartner targetEntity = new MigrationPartner(srcZebiInfo.getArrayMgmtIp(), srcZebiInfo.getHaId());
            service.saveMigrationPartnerAtDst(targetEntity);
        }
        // The returned configuration replaces the local one, so the id used for status rows and
        // for the destination copy below is the one saved at the source.
        config = migrationHelperService.saveConfiguration(config.getSrcPoolName(), config, restart, true);
        try {
            // The source copy is saved before the destination copy. A local migration stores a
            // second copy in the destination pool, with the last flag false where the source copy
            // had it true.
            if (config.isLocalArrayMigration()) {
                migrationHelperService.saveConfiguration(config.getDstPoolName(), config, restart, false);
            } else {
                IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
                service.saveConfigurationAtDst(config.getDstPoolName(), config, restart, false);
            }
        } catch (Exception e) {
            logger.error("Error while saving migration configuration in partner.", e);
            // delete the config saved at source to avoid partially saved migration config
            // if error occurred saving the config at destination host.
            if (restart == false) {
                logger.debug("Deleting saved config {} from source.", config);
                dao.delete(config);
            }
            throw new ZebiException("Error while saving migration configuration in partner. ", e);
        }

        // The time taken covers validation through both configuration saves; it excludes creating
        // the status rows.
        long endTime = new Date().getTime();
        Instant end = Instant.now();
        Duration timeTaken = Duration.between(start, end);
        // create a migration status at source
        MigrationStatus status = new MigrationStatus();
        status.setGuid(config.getGuid());
        status.setStartTimestamp(startTime);
        status.setMigrationConfigId(config.getId());
        // A parent id of 0 marks the top-level status; per-volume rows point to its id instead.
        status.setParentId(0L);
        status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
        status.setCurrentStatus(MigrationStatus.State.NOT_STARTED);
        Map<String, String> migrationConfiguredMap = new HashMap<>();
        migrationConfiguredMap.put("startTime", String.valueOf(startTime));
        migrationConfiguredMap.put("endTime", String.valueOf(endTime));
        migrationConfiguredMap.put("timeTaken", String.valueOf(timeTaken.toMillis()));
        migrationConfiguredMap.put("status", "Completed");
        status.setMigrationConfigured(migrationConfiguredMap);
        logger.info("Saving migration status for migration config {}...", config);
        // On restart the old status rows for this configuration id are deleted before a fresh one
        // is inserted. A failed delete is only logged, so saving still goes on.
        if (restart) {
            try {
                statusDao.deleteByMigrationConfigID(config.getId());
            } catch (Exception e) {
                logger.error("Failed to delete the migration_status DB entry. ", e);
            }

        }
        // The returned row carries the generated id that the per-volume rows below use as their
        // parent id.
        status = statusDao.insert(status);
        config.setStatus(status);
        //Will exist only in case of project level migration.
        if (config.isProjectLevelMigration()) {
            List<String> srcVolumeNameList;
            srcVolumeNameList = config.getSrcDatasetList();
            for (String volumeName : srcVolumeNameList) {
                MigrationStatus lunStatus = new MigrationStatus();
                // For pool "p1", project "proj" and volume "v1" this gives "p1/Local/proj/v1".
                lunStatus.setBaseDataSetName(config.getSrcPoolName() + "/" + "Local" + "/" + config.getSrcProjectName() + "/" + volumeName);
                lunStatus.setParentId(config.getStatus().getId());
                lunStatus.setCurrentStatus(MigrationStatus.State.NOT_STARTED);
                lunStatus.setGuid(config.getGuid());
                lunStatus.setStartTimestamp(new Date().getTime());
                lunStatus.setMigrationConfigId(config.getId());
                lunStatus.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
                statusDao.insert(lunStatus);
            }
        }


        //Final config and status values for making it effective for async code to use.
        final MigrationConfig mconfig = config;
        final MigrationStatus mstatus = status;
        //send event
        Map<String, String> eventDescriptionParameters = new HashMap();
        String datasetType = config.isProjectLevelMigration() ? "Project" : "Volume";
        // A volume-level migration is named after the first source dataset; an empty list throws
        // here.
        String datasetName = config.isProjectLevelMigration() ? config.getSrcProjectName() : config.getSrcDatasetList().get(0);
        eventDescriptionParameters.put("<dataset_type>", datasetType);
        eventDescriptionParameters.put("<dataset_name>", datasetName);
        sendMigrationEvent(jobId, config.getDstHostName(), MigrationEventTypeIF.MIGRATION_CONFIGURED, MigrationStates.MIGRATION_CONFIGURED, "", config, eventDescriptionParameters);

        if (config.isTestHostConnectivity()) {
            ExecutorService executorService = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("Migration-Preparation", true, false));
            Runnable worker = new Runnable() {
                @Override
                public void run() {
                    try {
                        MigrationProcess process = new MigrationProcess(mconfig, mstatus);
                        // Writes to the active map take the service instance lock, the same lock
                        // startMigration uses.
                        synchronized (MigrationService.this) {
                            activeMigrationGroup.put(mconfig.getGuid(), process);
                        }
                        prepareMigration(mconfig);
                        testHostConnectivityCheck(mconfig);
                    } catch (Exception e) {
                        logger.error("Unable to do preparation for migration config {} . Reason :", mconfig, e);
                    } finally {
                        synchronized (MigrationService.this) {
                            activeMigrationGroup.remove(mconfig.getGuid());
                        }
                    }
                }
            };
            executorService.submit(worker);
        }

        return jobId;
    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    @AutoForward
    public List<MigrationStatus> getMigrationStatusAtLunLevel(MigrationConfig config) {
        List<MigrationStatus> migrationStatusList = new ArrayList<>();
        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
        migrationStatusList.addAll(statusDao.findAllLunLevelStatusByParentId(config.getStatus().getId()));
        return migrationStatusList;
    }

    /**
     * Only jobs in the in-memory active map are found; any other guid gives null.
     */
    public MigrationStatus getMigrationStatusById(String guid) {
        MigrationStatus status = null;
        if (!serviceReady) {
            throw new ZebiException("Migration service is not ready yet.");
        }
        if (null == guid) {
            throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
                    "Invalid migration configuration (No ID)");
        }
        MigrationProcess process = activeMigrationGroup.get(guid);
        if (null != process) {
            status = process.getStatus();
        }
        return status;
    }

    /**
     * Returns true when any configuration on the pool has a status that does not allow deleting
     * it. Null configurations and null statuses are skipped.
     */
    public boolean checkIfMigrationIsActiveOnPool(Pool pool) {
        List<MigrationConfig> configList = migrationHelperService.loadAllMigrationConfig(pool);
        for (MigrationConfig config : configList) {
            if (null != config && null != config.getStatus()) {
                if (!config.getStatus().isDeleteConfigAllowed()) {
                    return true;
                }
            }
        }
        return false;
    }

    @RemotingInclude
    @Secured("auth#")
    public List<MigrationConfig> loadAllMigrationConfig() {
        List<MigrationConfig> migrationconfigList = new ArrayList<>();

        List<Pool> lightPoolList = poolService.getLightPoolListHA(false);
        for (Pool p : lightPoolList) {
            migrationconfigList.addAll(migrationHelperService.loadAllMigrationConfig(p));
        }
        return migrationconfigList;
    }

    public List<MigrationConfig> loadAllSrcMigrationConfig() {
        List<MigrationConfig> migrationconfigList = new ArrayList<>();

        List<Pool> lightPoolList = poolService.getLightPoolListHA(false);
        for (Pool p : lightPoolList) {
            migrationconfigList.addAll(migrationHelperService.loadAllSourceMigrationConfig(p));
        }
        return migrationconfigList;

    }

    public List<MigrationConfig> loadAllDstMigrationConfig() {
        List<MigrationConfig> migrationconfigList = new ArrayList<>();

        List<Pool> lightPoolList = poolService.getLightPoolListHA(false);
        for (Pool p : lightPoolList) {
            migrationconfigList.addAll(migrationHelperService.loadAllDestinationMigrationConfig(p));
        }
        return migrationconfigList;
    }

    /**
     * Starts or resumes a migration. It returns quietly when CPU is short, the pool is cooling off
     * or the job is paused without resume. Any exception marks the job and its volume rows ERROR,
     * runs cleanup and sends a failure event instead of propagating.
     */
    public void startMigration(MigrationConfig config, boolean resume) {

        String jobId = config.getJobId();

        //Common event params
        Map<String, String> eventDescriptionParameters = new HashMap();
        String datasetType = config.isProjectLevelMigration() ? "Project" : "Volume";
        String datasetName = config.isProjectLevelMigration() ? config.getSrcProjectName() : config.getSrcDatasetList().get(0);
        eventDescriptionParameters.put("<dataset_type>", datasetType);
        eventDescriptionParameters.put("<dataset_name>", datasetName);

        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
        JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
        MigrationStatus status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
        try {
            // The paused flag is cleared and persisted first, so a resume that fails later still
            // leaves the job unpaused.
            if (resume && config.isPaused()) {
                config.setPaused(false);
                dao.savePauseStatus(config);
            }

            // The controller and remote sync checks are skipped once the job is completing or can
            // no longer be aborted.
            if (status.getCurrentStatus() != MigrationStatus.State.COMPLETING &&
                    this.isAbortAble(config)) {

                if (isDstPoolActiveOnCurrentController(config)) {
                    throw new ZebiException("Source and destination pools are active on same controller.");
                }

                if (!isRemoteSyncModeEnabled(config)) {
                    throw new ZebiException("Unable to start migration job due to an internal error during migration prepare. Please restart migration again.");
                }
            }

            // Space and CPU are checked only while the job is PREPARED. Low or unknown CPU returns
            // without an error and leaves the state as it is. The reason goes into the preparation
            // map, which the finally block writes back even on success, when the reason has been
            // removed.
            if (status.getCurrentStatus() == MigrationStatus.State.PREPARED) {
                if (!isValidDstSpaceForMigration(config)) {
                    throw new ZebiException("Migration failed as destination pool/project doesn't have enough space.");
                }

                Map<String, String> statusMap = status.getMigrationPreparation();
                try {
                    boolean sufficientCPUAvailable = checkCPUUtilisatonForMigrationAtSrcSide(config);

                    if (!sufficientCPUAvailable) {
                        logger.warn("Sufficient CPU is not available at source to start migration for config: {}", config);
                        statusMap.put("cpuUsage", "Sufficient CPU is not available at source to start migration.");
                        return;
                    }

                    sufficientCPUAvailable = checkCPUUtilisatonForMigrationAtDstSide(config);
                    if (!sufficientCPUAvailable) {
                        logger.warn("Sufficient CPU is not available at destination to start migration for config: {}", config);
                        statusMap.put("cpuUsage", "Sufficient CPU is not available at destination to start migration.");
                        return;
                    }
                    statusMap.remove("cpuUsage");
                } catch (Exception ex) {
                    logger.error("Error while fetching current CPU usage for config: {}", config, ex);
                    statusMap.put("cpuUsage", "Fetching current CPU usage...");
                    return;
                } finally {
                    status.setMigrationPreparation(statusMap);
                    statusDao.update(status);
                }
            }

            logger.info("Starting Migration for config:'{}' with resume:'{}'.", config, resume);
            if (!serviceReady) {
                throw new ZebiException("Migration service is not ready yet.");
            }
            Long id = config.getId();
            if (null == id) {
                throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
                        "Invalid migration configuration (No ID)");
            }
            if (null == poolResource || poolResource.isCoolingOffPeriod()) {
                logger.warn("Ignore starting Migration {} while pool in cooling off period", config);
                return;
            }
            if (config != null && status != null) {
                status.setMigrationConfigId(config.getId());
            }
            if (config.isPaused() && !resume) {
                logger.warn("Migration {} is paused. Manual resume is required to start it.", config);
                return;
            }
            MigrationProcess process = new MigrationProcess(config, status);//build object from config, status
            // An existing entry is replaced unless it is already MIGRATING, including an entry
            // left by preparation.
            synchronized (this) {
                MigrationProcess existProcess = activeMigrationGroup.get(config.getGuid());
                if (null != existProcess) {
                    if (existProcess.getStatus().getCurrentStatus() == MigrationStatus.State.MIGRATING) {
                        throw new MigrationException(
                                MigrationException.MigrationErrorCode.MIGRATION_RUNNING,
                                "Migration has already started.");
                    }
                }
                activeMigrationGroup.put(config.getGuid(), process);
            }
            process.setConfig(config);
            statusDao.update(status);

            // Tasks left from an earlier run switch the process to RESTART so the runner resumes
            // them.
            List<MigrationTask> taskList = buildUnfinishedTasks(config);
            if (null != taskList && taskList.size() > 0) {
                logger.debug("Found Migration tasks:{} to be resumed.", taskList.size());
                process.setTaskList(taskList);
                process.getStatus().setCurrentStatus(MigrationStatus.State.RESTART);
            }
            // The migration runs asynchronously, so returning here does not mean it has finished.
            migrationExecutor.execute(new MigrationRunner(process, jobId));
        }
        catch (Exception e) {
            logger.error("Migration failed to start. Reason: ", e.getMessage(), e);
            status.setCurrentStatus(MigrationStatus.State.ERROR);
            status.setErrMessageForUser(e.getMessage());
            status.setErrMsg(e.getMessage());
            status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
            try {
                statusDao.update(status);
            } catch (Exception ex) {
                logger.error("Failed to update migration status for migration config {} ", config, ex);
            }
            if (config.isProjectLevelMigration()) {
                List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
                for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
                    lunLevelstatus.setCurrentStatus(MigrationStatus.State.ERROR);
                    statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                }
            }
            // The failed job is dropped from the active map, so getMigrationStatusById no longer
            // returns it.
            if (MigrationStatus.State.ERROR == status.getCurrentStatus()) {
                synchronized (this) {
                    activeMigrationGroup.remove(config.getGuid());
                }
            }
            // A failed cleanup is only logged so that the failure event is still sent.
            try {
                logger.debug("Invoking cleanup for failed migration with config {} ", config);
                cleanUpAtFailedState(config);
            } catch (Exception ex) {
                logger.error("Failed to cleanup migration for migration config {} ", config, ex);
            }

            //send event.
            eventDescriptionParameters.put("<failure_message>", e.getMessage());
            SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
            sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_FAILED, MigrationStates.MIGRATION_FAILED, config, eventLogIF.getErrorMessage(), eventDescriptionParameters);

            logger.error("Failed to migrate " + datasetType + "'" + datasetName + "'. Reason : " + e.getMessage(), e);
        }
    }

    /**
     * Tasks are looked up by the configuration's numeric id.
     */
    private List<MigrationTask> buildUnfinishedTasks(MigrationConfig config) {
        logger.debug("Checking for unfinished tasks for migration config {}", config);
        List<MigrationTask> taskList = new ArrayList<>();
        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationTaskDao dao = poolResource.getDao(JdbcMigrationTaskDao.class);
        taskList.addAll(dao.findByGuid(config.getId()));
        return taskList;
    }

    @Override
    @AutoForward
    public boolean createDstProject(MigrationConfig config) {
        logger.info("Creating destination project...");
        boolean success = false;
        String srcProjectPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName();
        Project srcProject = projectService.getProject(srcProjectPath);
        IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(),
                config.getDstHostName());
        String dstProjectPath = config.getDstPoolName() + "/Local/" + config.getDstProjectName();
        boolean projectExistsInDst = service.dstDataSetPathExists(dstProjectPath);
        if (!projectExistsInDst) {
            srcProject.setPoolName(config.getDstPoolName());
            srcProject.setProjectName(config.getDstProjectName());
            srcProject.setEdit(false);
            srcProject.setMountPoint("/export/"+config.getDstProjectName());
            srcProject.setMigrationDestination(true);
            service.createDstProject(srcProject);
            success = true;
        } else {
            logger.info("Project {} already exists in migration partner.", config.getDstProjectName());
        }
        return success;

    }

    /**
     * For each source volume, marks its LU as the migration source, creates a matching volume on
     * the partner with internal mappings on both sides, and rescans the source LU.
     */
    @Override
    @AutoForward
    public void createDstVolume(MigrationConfig config, boolean isProjectCreated) {
	logger.info("Creating destination volumes...");
	List<String> srcVolumeNameList = config.getSrcDatasetList();
	IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
	// Views are overridden per volume unless the destination project was just created, or its
	// default iSCSI views or its default FC views match the configured list in size and content.
	// Because && binds tighter than ||, either match alone is enough. Volume-level migration
	// always overrides.
	boolean isOverrideViews = true;
	if (config.isProjectLevelMigration()) {
	    //Verify that destination project already has the views for the  project, if so then set override views flag to false
	    Project dstProject = service.getProjectByPath(config.getDstDatasetPath(null));
	    if (isProjectCreated) {
		isOverrideViews = false;
	    } else if (dstProject.getDefaultIscsiViews().size() == config.getViewList().size()
		    && dstProject.getDefaultIscsiViews().containsAll(config.getViewList())
		    || dstProject.getDefaultFcViews().size() == config.getViewList().size()
		    && dstProject.getDefaultFcViews().containsAll(config.getViewList())) {
		isOverrideViews = false;
	    }
	}
	for (String volumeName : srcVolumeNameList) {
	    String zfsPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName() + "/" + volumeName;
	    Volume srcVol = (Volume) subProjectService.getSubProject(zfsPath);
	    try {
		//update tpgid prefix on local array
		long remoteTpgID = srcVol.getTpgidPrefix() + 1000l;
		LibStmf.modifyLu(srcVol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_TPGID_PREFIX, String.valueOf(remoteTpgID));

		// An empty or null destination host name marks a migration within the same array.
		if (StringUtils.isEmpty(config.getDstHostName())) {
		    //no destination host means same array migration
		    migrationHelperService.enableSameArrayMigration(srcVol.getZfsDataSetName());
		    srcVol.setSameArrayMigration(true);
		}

		LibStmf.modifyLu(srcVol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, String.valueOf("SOURCE"));
		LibStmf.modifyLu(srcVol.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_TYPE, String.valueOf("LLM"));
		LibStmf.modifyLu(srcVol.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_ID, config.getGuid());

		// Must stay before the next line: the original prefix becomes the destination's remote
		// prefix, so it has to be read before it is overwritten with the bumped value.
		srcVol.setRemoteTpgidPrefix(srcVol.getTpgidPrefix());
		srcVol.setTpgidPrefix(remoteTpgID);

		// From here srcVol no longer describes the source. It is rewritten into the destination
		// volume sent to the partner, so the source-side calls below use zfsPath instead.
		srcVol.setPoolName(config.getDstPoolName());
		srcVol.setProjectName(config.getDstProjectName());
		srcVol.setEdit(false);
		srcVol.setZfsDataSetName(null);

		if (config.isProjectLevelMigration()) {
		    if (isOverrideViews) {
			logger.trace("Updated override views flag to true for volume :{}.", volumeName);
			srcVol.setOverrideViews(true);
		    }
		    srcVol.setName(volumeName); //Name of source and destination sub project should be same.
		} else {
		    srcVol.setName(config.getDstDatasetName());
		    srcVol.setOverrideViews(true);
		}
		//If managementUrl is the local array's URL then set it to the partner array's management URL, else set it to empty
		if (srcVol.getMgmtUrl().equals(clusterService.getManagementAddress())) {
		    srcVol.setMgmtUrl(service.getManagementAddress());
		} else {
		    srcVol.setMgmtUrl("");
		}
		srcVol.setMigrationDestination(true);

		// Initiator groups are not carried to the destination volume.
		srcVol.setViewList(new ArrayList<>());//clear initiator groups information

		srcVol.setOverrideProjectSnapshotSettings(true);

		//Add internal mapping on the source volume
		addInternalMappingOnSrcVolume(zfsPath, config);

		service.createDstVolume(srcVol, config);
		// Reads the dataset name only after the partner call; before it, the name is the null set
		// above.
		addInternalMappingOnDstVolume(srcVol.getZfsDataSetName(), config);
		//scan on source to update the migration information
		migrationHelperService.scanLun(config.getSrcPoolName(), srcVol.getLuName());
	    } catch (Exception e) {
		// Any failure stops the loop, and volumes handled in earlier iterations keep their
		// changes. A ZebiException's message is carried into the new message; other causes are
		// kept only as the chained cause.
		if (e instanceof ZebiException) {
		    throw new ZebiException("Unable to create volume in migration partner. " + e.getMessage(), e);
		} else {
		    throw new ZebiException("Unable to create volume in migration partner. ", e);
		}
	    }
	}
    }

    /**
     * This method returns the MigrationConfig by migration config guid.
     *
     * @param poolName
     * @param guid
     * @return
     */
    @Override
    @RemotingInclude
    @Secured({"auth#"})
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public MigrationConfig getMigrationConfigByGuid(String poolName, String guid) {

	MigrationStatus migrationStatus = null;
	MigrationConfig migrationConfig = null;
	PoolResource poolResource = poolResourceService.getPoolResource(poolName);
	JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
	migrationConfig = dao.findByGuid(guid);
	if (migrationConfig != null) {
	    // Source and same-array configs take their status from this array; others ask the source
	    // host's partner service. A failure leaves the status null and is logged only for
	    // unfinished migrations.
	    try {
		//Update Status
		if (migrationConfig.isSourceConfig()) {
		    //Migration Task Status
		    migrationStatus = migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());
		} else if (migrationConfig.isLocalArrayMigration()) {
		    migrationStatus = migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());

		} else {
		    IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getSrcHostGuid(), migrationConfig.getSrcHostName());
		    migrationStatus = service.getSourceMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());
		}
	    } catch (Exception e) {
		if (!migrationConfig.isMigrationCompleted()) {
		    logger.error("Unable to get status for migration config {} ", migrationConfig);
		}
	    }
	    // A found config always carries a status: an empty MigrationStatus when none was fetched,
	    // and UNKNOWN turned into COMPLETED for finished migrations. Null is returned only when no
	    // config has the guid.
	    migrationConfig.setStatus(migrationStatus);
	    if (null == migrationConfig.getStatus()) {
		migrationConfig.setStatus(new MigrationStatus());
	    }
	    if (migrationConfig.getStatus().getCurrentStatus() == MigrationStatus.State.UNKNOWN && migrationConfig.isMigrationCompleted()) {
		migrationConfig.getStatus().setCurrentStatus(MigrationStatus.State.COMPLETED);
		migrationConfig.setDisplayStatus(MigrationStatus.State.COMPLETED.getMessage());
	    }
	}
	return migrationConfig;
    }

    /**
     * This method returns the migration common config and migration task objects associated with a source project.
     *
     * @param poolName
     * @param projectName
     * @return
     */
    @Override
    @RemotingInclude
    @Secured({"auth#"})
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<MigrationConfig> getMigrationConfigByProject(String poolName, String projectName) {
	logger.trace("Getting all migration config for source project: {}, pool: {}", projectName, poolName);
	List<MigrationConfig> configList = new ArrayList<MigrationConfig>();
	List<MigrationConfig> srcConfigList = null;
	List<MigrationConfig> dstConfigList = null;
	MigrationStatus migrationStatus = null;
	try {
	    if (poolName.isEmpty() || projectName.isEmpty()) {
		logger.error("Pool name and/or project name is empty. Please provide correct values.");
		throw new ZebiException("Pool name and/or project name is empty. Please provide correct values.");
	    }
	    PoolResource poolResource = poolResourceService.getPoolResource(poolName);
	    JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
	    // A project is matched both as source and as destination, so a config naming it on both
	    // sides appears twice in the result.
	    srcConfigList = dao.findBySrcProjectName(projectName);
	    dstConfigList = dao.findByDstProjectName(projectName);
	    configList.addAll(srcConfigList);
	    configList.addAll(dstConfigList);
	    if (configList != null && configList.size() > 0) {
		logger.trace("Found {} migration configs for project {}.", configList.size(), projectName);
		for (MigrationConfig config : configList) {
		    String displayStatus = "";
		    // A status failure for a source config is not caught here. It reaches the outer catch
		    // and fails the whole call, unlike the branch below.
		    if (config.isSourceConfig()) {
			//Migration Task Status
			migrationStatus = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
			config.setStatus(migrationStatus);
		    } else {
			try {
			    if (config.isLocalArrayMigration()) {
				migrationStatus = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
			    } else {
				IMigrationPartnerService service = getMigrationPartnerService(config.getSrcHostGuid(), config.getSrcHostName());
				migrationStatus = service.getSourceMigrationStatus(config.getSrcPoolName(), config.getGuid());
			    }
			    config.setStatus(migrationStatus);
			} catch (Exception e) {
			    if (!config.isMigrationCompleted()) {
				logger.error("Unable to get status for migration config {} ", config);
			    }
			    config.setDisplayStatus(MigrationStatus.State.UNKNOWN.getMessage());
			    MigrationStatus status = new MigrationStatus();
			    status.setCurrentStatus(MigrationStatus.State.UNKNOWN);
			    status.setErrMessageForUser("Unable to get migration status from source host.");
			    status.setErrMsg("Unable to get migration status from source host.");
			    status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
			    config.setStatus(status);
			}
		    }

		    if (config.getStatus() != null) {
			if ((config.getStatus().getCurrentStatus() == MigrationStatus.State.NOT_STARTED
				|| config.getStatus().getCurrentStatus() == MigrationStatus.State.PREPARED)) {
			    // Shows as scheduled only while the schedule time is still in the future; a past
			    // time shows as not started.
			    if (config.isSchedule() && config.getScheduleTime() - System.currentTimeMillis() > 0) {
				displayStatus = "Scheduled";
			    } else {
				displayStatus = MigrationStatus.State.NOT_STARTED.getMessage();
			    }
			} else if (config.getStatus().getCurrentStatus() == MigrationStatus.State.UNKNOWN) {
			    if (config.isMigrationCompleted()) {
				config.getStatus().setCurrentStatus(MigrationStatus.State.COMPLETED);
				displayStatus = MigrationStatus.State.COMPLETED.getMessage();
			    }
			    config.getStatus().setErrMessageForUser("Unable to get migration status from source host.");
			    config.getStatus().setErrMsg("Unable to get migration status from source host.");
			    config.getStatus().setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
			} else if ((config.getStatus().getCurrentStatus() == MigrationStatus.State.CONNECTED || config.getStatus().getCurrentStatus() == MigrationStatus.State.NOT_CONNECTED)
				&& Boolean.valueOf(config.getStatus().getMigrationConnected().get("manualCutoverInitiated"))) {
			    // Reached only when the manualCutoverInitiated entry holds the string "true"; a
			    // missing entry reads as false.
			    displayStatus = "Manual cutover is in progress";
			} else {
			    displayStatus = config.getStatus().getCurrentStatus().getMessage();
			}
			config.setDisplayStatus(displayStatus);
		    } else {
			MigrationStatus status = new MigrationStatus();
			if (config.isMigrationCompleted()) {
			    config.setDisplayStatus(MigrationStatus.State.COMPLETED.getMessage());
			    status.setCurrentStatus(MigrationStatus.State.COMPLETED);
			} else {
			    config.setDisplayStatus(MigrationStatus.State.UNKNOWN.getMessage());
			    status.setCurrentStatus(MigrationStatus.State.UNKNOWN);
			}
			status.setErrMessageForUser("Unable to get migration status from source host.");
			status.setErrMsg("Unable to get migration status from source host.");
			status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
			config.setStatus(status);
		    }
		}
	    }
	    return configList;
	} catch (Exception e) {
	    // Every failure, including the empty-name check above, is rethrown as a ZebiException with
	    // this generic message.
	    logger.error("Error in getting the list of migration config for project {}.", projectName, e);
	    throw new ZebiException("Error in getting the list of migration config.", e);
	}
    }

    public void updateConnectivityStatus(MigrationConfig migrationConfig, MigrationStatus status) {
	migrationHelperService.updateConnectivityStatus(migrationConfig.getSrcPoolName(), migrationConfig, status);
    }

    private List<Snapshot> getSrcFilteredSnapshotList(MigrationConfig config, MigrationTask task) {
	List<Snapshot> snapshotList = new ArrayList<Snapshot>();
	List<Snapshot> allSubProjectSnapshotList = new ArrayList<Snapshot>();
	// -1 means migrate no snapshots. A null task collects matching snapshots of every dataset in
	// the config; otherwise only those of the task's source path are collected.
	if (config.getSnapshotStartTime() == -1) {
	    logger.info("Migration is configured to migrate no snapshots.");
	} else if (task == null) {
	    logger.trace("Getting snapshot list for all sub projects ...");
	    for (String srcDataSet : config.getSrcDatasetList()) {
		String zfsPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName() + "/" + srcDataSet;
		Volume srcVolume = (Volume) subProjectService.getSubProject(zfsPath);
		ArrayList<Snapshot> subProjectSnapshotsList = snapshotService.getSnapshotListForShares(srcVolume);
		List<Snapshot> subProjectSnapshotList = filterSnapshot(config, subProjectSnapshotsList);
		allSubProjectSnapshotList.addAll(subProjectSnapshotList);
	    }
	    snapshotList.addAll(allSubProjectSnapshotList);
	} else {
	    logger.trace("Getting snapshot list for the current task...");
	    String zfsPath = task.getSrcPath();
	    Volume srcVolume = (Volume) subProjectService.getSubProject(zfsPath);
	    ArrayList<Snapshot> subProjectSnapshotsList = snapshotService.getSnapshotListForShares(srcVolume);
	    snapshotList = filterSnapshot(config, subProjectSnapshotsList);
	}
	return snapshotList;
    }

    /**
     * This function filters the snapshot list by snapshot creation time. It will pick all the snapshots created at or after the
     * snapshot start time of the migration config, skipping snapshots that should not be migrated.
     */
    private List<Snapshot> filterSnapshot(MigrationConfig config, ArrayList<Snapshot> allSnapshotsList) {
	logger.trace("Filter migration snapshot list based on snapshot start time configured.");
	logger.trace("Snapshot start time configured for migration: {} ", config.getSnapshotStartTime());
	List<Snapshot> snapshotList = new ArrayList<Snapshot>();
	// Reverses the caller's list in place, so the caller's list stays reversed and the result
	// follows the reversed order.
	Collections.reverse(allSnapshotsList);//reverse the order
	for (Snapshot s : allSnapshotsList) {
	    if (!isSnapshotUsedForMigration(s.getFullPath(), false)) {
		logger.trace("Snapshot {} skipped as it should not be migrated", s.getFullPath());
		continue;
	    }
	    String dateInString = s.getSnapshotCreationTime();
	    SimpleDateFormat sdf = SnapshotService.getSnapshotSimpleDateFormat();
	    Date date = null;
	    try {
		date = sdf.parse(dateInString);
	    } catch (ParseException e) {
		//snapshots with an unparseable creation time are skipped
	    }
	    // The start time is inclusive. Snapshots whose creation time could not be parsed are
	    // dropped.
	    if ((date != null) && (date.getTime() >= config.getSnapshotStartTime())) {
		logger.trace("Snapshot {} with creation date {} is added to migration list", s.getSnapshotName(), dateInString);
		snapshotList.add(s);
	    }
	}
	return snapshotList;
    }

    /**
     * Returns false for Veeam, VSS, copy and replication snapshots (and prime snapshots on delete), true otherwise.
     */
    public boolean isSnapshotUsedForMigration(String path, boolean isDeleteOperation) {
	DatasetPath datasetPath = new DatasetPath(path);
	String snapshotName = datasetPath.getSnapshotName();
	// Prime snapshots are excluded only for a delete; for migration itself they pass the name
	// check.
	if (snapshotName.startsWith("Veeam") || snapshotName.startsWith("copy-temp-")
		|| snapshotName.startsWith("replica-") || snapshotName.startsWith("from-replica-")
		|| snapshotName.startsWith("VSS-")
		|| (isDeleteOperation && (snapshotName.startsWith("preprime_snap") || snapshotName.startsWith("prime-snap")))) {
	    return false;
	}
	//check for any hidden VSS snapshot
	if (snapshotService.hasInternalVssSnapshot(path)) {
	    return false;
	}
	return true;
    }

    /**
     * This method return FC initiator list for a project.
     *
     * @param project
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<FcRemoteHbaPort> getSrcFcInitiatorListForProject(Project project) {
	return fcService.getFcRemoteHbaPortListForProject(project);
    }

    /**
     * This method returns ISCSI initiator list for a project.
     *
     * @param project
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<IscsiInitiator> getSrcIscsiInitiatorListForProject(Project project) {
	return iscsiService.getIscsiInitiatorListForProject(project);
    }

    /**
     * This method return FC initiator list for a volume.
     *
     * @param v
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<FcRemoteHbaPort> getSrcFcInitiatorListForVolume(Volume v) {
	return fcService.getFcRemoteHbaPortListForVolume(v);
    }

    /**
     * This method returns ISCSI initiator list for a volume.
     *
     * @param v
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<IscsiInitiator> getSrcIscsiInitiatorListForVolume(Volume v) {
	return iscsiService.getIscsiInitiatorListForVolume(v);
    }

    /**
     * This method returns the snapshots of every volume of a project, keyed by volume name.
     *
     * @param project
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public Map<String, List<Snapshot>> listAllSubProjectSnapshots(Project project) {
	// Keyed by volume name; a later volume with the same name replaces an earlier entry.
	Map<String, List<Snapshot>> snapshotMap = new HashMap<String, List<Snapshot>>();
	List<Volume> volumeList = subProjectService.getVolumeList(project);
	for (Volume v : volumeList) {
	    List<Snapshot> snapshotList = listSnapshotForSubProject(v);
	    snapshotMap.put(v.getName(), snapshotList);
	}
	return snapshotMap;
    }

    /**
     * This function return the list of all the snapshots for a project, with used and referenced space in bytes.
     *
     * @param project
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<Snapshot> listSnapshotForProject(Project project) {
	List<Snapshot> snapshotList = snapshotService.getSnapshotListForProjectWithOutReplica(project);
	for (Snapshot s : snapshotList) {
	    //convert used and referenced space to bytes
	    String[] space = s.getUsedSpace().split(" ");
	    String[] refSpace = s.getRefSpace().split(" ");
	    if (space != null && space.length > 0) {
		// Space strings hold a value and a unit separated by a space. For example, "1.5 g" gives
		// 1.5 and "G".
		s.setUsedSpaceInBytes(convertToBytes(Double.valueOf(space[0]), space[1].toUpperCase()));
	    }
	    if (refSpace != null && refSpace.length > 0) {
		s.setRefSpaceInBytes(convertToBytes(Double.valueOf(refSpace[0]), refSpace[1].toUpperCase()));
	    }
	}
	return snapshotList;
    }

    /**
     * This function return the list of all the snapshots for a sub project, with used and referenced space in bytes.
     *
     * @param subProject
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<Snapshot> listSnapshotForSubProject(SubProject subProject) {
	List<Snapshot> snapshotList = snapshotService.getSnapshotListForShares(subProject);
	for (Snapshot s : snapshotList) {
	    //convert used and referenced space to bytes
	    String[] space = s.getUsedSpace().split(" ");
	    String[] refSpace = s.getRefSpace().split(" ");
	    if (space != null && space.length > 0) {
		s.setUsedSpaceInBytes(convertToBytes(Double.valueOf(space[0]), space[1].toUpperCase()));
	    }
	    if (refSpace != null && refSpace.length > 0) {
		s.setRefSpaceInBytes(convertToBytes(Double.valueOf(refSpace[0]), refSpace[1].toUpperCase()));
	    }
	}
	return snapshotList;
    }

    /**
     * Creates remote copies of the given iSCSI targets and their target groups, either locally or on the target host.
     *
     * @param iscsiTargetList targets to copy
     */
    private void createIscsiTargets(List<IscsiTarget> iscsiTargetList, boolean local, String targetHost) {
	logger.debug("Creating ISCSI target group and targets...");
	ArrayList<IscsiTarget> finalIscsiTargetList = new ArrayList<IscsiTarget>();
	IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
	String arrayGuid = "";
	// When local, targets are saved on this array and named with the partner's guid. Otherwise
	// they are saved on the target host and named with this array's guid. For example, "tgt1"
	// becomes "tgt1-remote-" followed by that guid.
	if (local) {
	    arrayGuid = service.getManagementGuid();
	} else {
	    arrayGuid = clusterService.getManagementGuid();
	}
	for (IscsiTarget tgt : iscsiTargetList) {
	    if (tgt.isRemoteTarget() || tgt.isInternalTarget()) { //If tgt. pointing to remote or internal target then skip.
		continue;
	    }
	    // Targets from the caller are renamed in place before the group check, so a target whose
	    // group is internal or remote is renamed yet not saved.
	    tgt.setRemoteTarget(true);
	    tgt.setTargetName(tgt.getTargetName() + "-remote-" + arrayGuid);
	    TargetGroup tgp = tgt.getTargetGroup();
	    if (tgp.isInternalTargetGroup() || tgp.isRemoteTargetGroup()) {
		continue;
	    }
	    tgp.setTargetGroupName(tgp.getTargetGroupName() + "-remote-" + arrayGuid);
	    tgt.setTargetGroup(tgp);
	    logger.debug("Remote ISCSI target: '{}' and target group '{}' will be created", tgt.getTargetName(), tgp.getTargetGroupName());
	    finalIscsiTargetList.add(tgt);
	}
	if (local) {
	    iscsiService.saveIscsiTargets(finalIscsiTargetList);
	} else {
	    try {
		// Only the remote save is wrapped; a failure of the local save propagates as thrown.
		service.saveIscsiTargets(finalIscsiTargetList);
	    } catch (Exception e) {
		throw new ZebiException("Unable to save the iSCSI target list in target host.", e);
	    }
	}
    }

    /**
     * local=true creates, on this array, copies of the partner's FC targets. local=false creates
     * this array's targets on the partner. The group suffix is always the guid of the array that
     * owns the original targets.
     */
    private void createFcTargets(List<FcHbaPort> fcTargetList, boolean local, String targetHost) {
        logger.debug("Creating FC target group and targets.");
        Map<TargetGroup, List<BaseTarget>> fcMap = new HashMap<>();
        IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
        String arrayGuid = "";
        if (local) {
            arrayGuid = service.getManagementGuid();
        } else {
            arrayGuid = clusterService.getManagementGuid();
        }
        for (FcHbaPort fcPort : fcTargetList) {
            TargetGroup tg = fcPort.getTargetGroup();
            // Members are collected before the group is renamed. They are matched by the group's
            // current name.
            List<BaseTarget> members = getMembers(tg, fcTargetList);
            tg.setTargetGroupName(tg.getTargetGroupName() + "-remote-" + arrayGuid);
            // The group is put into the map only after renaming, so it is not changed while it is
            // a key.
            fcMap.put(tg, members);
        }
        if (local) {
            migrationHelperService.createFcTargets(fcMap);
        } else {
            try {
                service.createFcTargets(fcMap);
            } catch (Exception e) {
                throw new ZebiException("Unable to save the FC target list in target host.", e);
            }
        }
    }

    private List<BaseTarget> getMembers(TargetGroup tg, List<FcHbaPort> fcTargetList) {
        List<BaseTarget> members = new ArrayList<>();
        for (FcHbaPort fcPort : fcTargetList) {
            if (fcPort.getTargetGroup().getTargetGroupName().equals(tg.getTargetGroupName())) {
                BaseTarget target = new BaseTarget();
                // replaceAll treats "wwn" as a regex and replaces every occurrence, not just a
                // prefix.
                target.setTargetName(fcPort.getTargetName().replaceAll("wwn", "rwwn"));
                target.setTargetGroup(tg);
                target.setOfflineNeeded(false);
                members.add(target);
            }
        }
        return members;
    }

    /**
     * Reads the TPG ids from the side that owns the FC ports: local reads here, otherwise from the
     * partner.
     */
    private Map<String, Integer> getTpgIds(boolean local, String targetHost, List<FcHbaPort> fcTargetList) {
        Map<String, Integer> fcMap = new HashMap<>();
        if (local) {
            fcMap = migrationHelperService.getNpivTpgIds(fcTargetList);
        } else {
            try {
                IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
                fcMap = service.getTpgIds(fcTargetList);
            } catch (Exception e) {
                throw new ZebiException("Unable to get Tpg Ids from target host.", e);
            }
        }
        return fcMap;
    }

    private void assignTpgIds(Map<String, Integer> targetMap, boolean local, String targetHost) {
        if (local) {
            migrationHelperService.assignRemoteTpgIds(targetMap);
        } else {
            try {
                IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
                service.assignTpgId(targetMap);
            } catch (Exception e) {
                throw new ZebiException("Unable to assign tpgids in target host.", e);
            }
        }
    }


    private void copyDestinationTargetsOnLocalForProject(String targetHost, Project destProject) {
        // A local-array migration has no partner, so there is nothing to copy.
        if (StringUtils.isEmpty(targetHost)) {
            return;
        }
        Map<String, Integer> targetMap = new HashMap<>();
        IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
        // Only the first intended protocol decides. Anything other than an exact, case-sensitive
        // "iSCSI" is treated as FC. An empty protocol list throws.
        if (destProject.getIntendedProtocolList().get(0).equals("iSCSI")) {
            List<IscsiTarget> iscsiTargetList = new ArrayList<>();
            try {
                iscsiTargetList = service.getIscsiTargetListForProject(destProject);
            } catch (Exception e) {
                throw new ZebiException("Unable to get ISCSI target list from target host.", e);
            }
            createIscsiTargets(iscsiTargetList, true, targetHost);
        } else {
            List<FcHbaPort> fcTargetList = new ArrayList<>();
            try {
                fcTargetList = service.getNpivHbaPortListForProject(destProject);
            } catch (Exception e) {
                throw new ZebiException("Unable to get FC target list from target host.", e);
            }
            // FC order: read the TPG ids on the partner, assign them here, then create the
            // targets. The target groups are created only after the ids are in place.
            targetMap = getTpgIds(false, targetHost, fcTargetList);
            assignTpgIds(targetMap, true, targetHost);
            createFcTargets(fcTargetList, true, targetHost);

        }
    }

    private void copyDestinationTargetsOnLocalForVolume(String targetHost, Volume destVol) {
        if (StringUtils.isEmpty(targetHost)) {
            return;
        }
        Map<String, Integer> targetMap = new HashMap<>();
        IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
        if (destVol.getProtocol().equals("iSCSI")) {
            List<IscsiTarget> iscsiTargetList = new ArrayList<>();
            try {
                iscsiTargetList = service.getIscsiTargetListForVolume(destVol);
            } catch (Exception e) {
                throw new ZebiException("Unable to get the iSCSI target list from target host.", e);
            }
            createIscsiTargets(iscsiTargetList, true, targetHost);
        } else {
            List<FcHbaPort> fcTargetList = new ArrayList<>();
            try {
                fcTargetList = service.getNpivHbaPortListForVolume(destVol);
            } catch (Exception e) {
                throw new ZebiException("Unable to get the FC target list from target host.", e);
            }
            targetMap = getTpgIds(false, targetHost, fcTargetList);
            assignTpgIds(targetMap, true, targetHost);
            createFcTargets(fcTargetList, true, targetHost);
        }
    }

    /**
     * Mirror of copyDestinationTargetsOnLocalForProject. Ids are read here and assigned, then
     * targets are created, on the partner.
     */
    private void copyLocalTargetsOnDestinationForProject(String targetHost, Project srcProject) {
        if (StringUtils.isEmpty(targetHost)) {
            return;
        }
        if (srcProject.getIntendedProtocolList().get(0).equals("iSCSI")) {
            List<IscsiTarget> iscsiTargetList = iscsiService.getIscsiTargetListForProject(srcProject);
            createIscsiTargets(iscsiTargetList, false, targetHost);
        } else {
            List<FcHbaPort> fcTargetList = fcService.getNpivHbaPortListForProject(srcProject);
            // Ids come from this array's ports and are assigned on the partner before its targets
            // are created.
            Map<String, Integer> targetMap = getTpgIds(true, targetHost, fcTargetList);
            assignTpgIds(targetMap, false, targetHost);
            createFcTargets(fcTargetList, false, targetHost);
        }
    }

    private void copyLocalTargetsOnDestinationForVolume(String targetHost, Volume srcVol) {
        if (StringUtils.isEmpty(targetHost)) {
            return;
        }
        if (srcVol.getProtocol().equals("iSCSI")) {
            List<IscsiTarget> iscsiTargetList = iscsiService.getIscsiTargetListForVolume(srcVol);
            createIscsiTargets(iscsiTargetList, false, targetHost);
        } else {
            List<FcHbaPort> fcTargetList = fcService.getNpivHbaPortListForVolume(srcVol);
            Map<String, Integer> targetMap = getTpgIds(true, targetHost, fcTargetList);
            assignTpgIds(targetMap, false, targetHost);
            createFcTargets(fcTargetList, false, targetHost);
        }
    }

    private void createIscsiInitiatorsOnDest(String targetHost, List<IscsiInitiator> initiators) {
        IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
        try {
            service.createIscsiInitiators(initiators);
        } catch (Exception e) {
            throw new ZebiException("Unable to create iSCSI initiator in target host.", e);
        }
    }

    /**
     * An empty target host means both pools are on this HA pair, so the internal targets are wired
     * between this node and its peer.
     */
    private void setTargets(String srcPoolName, String destPoolName, String targetHost) {
        if (StringUtil.isEmpty(targetHost)) {
            logger.debug("Setting internal target for local and peer node...");
            IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(srcPoolName, true);
            IscsiTarget remoteInternalTarget = poolService.getDefaultIscsiTarget(destPoolName, true);
            List<Pair<IPInterface, String>> allIPsHAPair = networkService.getAllIPsHA();
            try {
                // The peer is configured before this node. If the peer is unreachable, the method
                // throws before any local change is made.
                serviceManager.getPeerService(IMigrationHelperService.class).setTarget(localInternalTarget, remoteInternalTarget, allIPsHAPair);
            } catch (Exception e) {
                logger.debug("Source is unable to reach destination. Please check network connectivity.\n" + e);
                throw new ZebiException("Source is unable to reach destination. Please check network connectivity.", e);
            }
            // Arguments are mirrored relative to the peer call: each side gets the other side's
            // target first.
            migrationHelperService.setTarget(remoteInternalTarget, localInternalTarget, allIPsHAPair);
        } else {
            logger.debug("Setting internal target for source and partner array...");
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
            IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(srcPoolName, true);
            try {
                // The combined IP list holds this array's HA addresses followed by the partner's.
                // Both sides receive the same list.
                List<Pair<IPInterface, String>> allIPs = new ArrayList<>();
                List<Pair<IPInterface, String>> localIPsPair = networkService.getAllIPsHA();
                List<Pair<IPInterface, String>> remoteIPsPair = service.getAllIPs();
                allIPs.addAll(localIPsPair);
                allIPs.addAll(remoteIPsPair);
                IscsiTarget remoteInternalTarget = service.getIscsiInternalTarget(destPoolName);
                // The destination is set up before the source, inside the same try, so any failure
                // is reported as a connectivity error.
                service.setTargetHAatDst(destPoolName, localInternalTarget, remoteInternalTarget, allIPs);
                migrationHelperService.setTargetHA(srcPoolName, remoteInternalTarget, localInternalTarget, allIPs);
            } catch (Exception e) {
                logger.debug("Source is unable to reach destination. Please check network connectivity.\n" + e);
                throw new ZebiException("Source is unable to reach destination. Please check network connectivity.", e);
            }
        }
    }

    private void cleanupTargets(MigrationConfig migrationConfig) {
        String targetHost = "";
        String localPoolName = "";
        String remotePoolName = "";
        List<MigrationConfig> migrationConfigList = null;
        try {
            targetHost = migrationConfig.getDstHostName();
            String guid = migrationConfig.getGuid();
            migrationConfigList = this.loadAllMigrationConfig();
            Boolean isActive = false;
            for (MigrationConfig config : migrationConfigList) {
                // Configs that are finished, failed, aborted or never started do not hold the
                // shared targets.
                if (config.getStatus().getCurrentStatus().equals(MigrationStatus.State.COMPLETED) || config.getStatus().getCurrentStatus().equals(MigrationStatus.State.ERROR) || config.getStatus().getCurrentStatus().equals(MigrationStatus.State.ABORTED) || config.getStatus().getCurrentStatus().equals(MigrationStatus.State.NOT_STARTED)) {
                    continue;
                }
                // Skips the config being cleaned up.
                if (config.getGuid().compareTo(guid) == 0) {
                    continue;
                }
                // For a destination-side config the roles are swapped. Our destination host is
                // compared with its source host, and the pools are crossed.
                if (config.isSourceConfig()) {
                    if (migrationConfig.getDstHostGuid().equals(config.getDstHostGuid())) {
                        // Sharing either pool with the same partner is enough to keep the targets.
                        if (migrationConfig.getSrcPoolName().equals(config.getSrcPoolName()) || migrationConfig.getDstPoolName().equals(config.getDstPoolName())) {
                            isActive = true;
                            break;
                        }
                    }
                } else {
                    if (migrationConfig.getDstHostGuid().equals(config.getSrcHostGuid())) {
                        if (migrationConfig.getDstPoolName().equals(config.getSrcPoolName()) || migrationConfig.getSrcPoolName().equals(config.getDstPoolName())) {
                            isActive = true;
                            break;
                        }
                    }
                }
            }
            // Targets are removed only when no other running migration between these arrays uses
            // either pool.
            if (!isActive) {
                localPoolName = migrationConfig.getSrcPoolName();
                remotePoolName = migrationConfig.getDstPoolName();
                if (migrationConfig.isLocalArrayMigration()) {
                    IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(localPoolName, true);
                    IscsiTarget remoteInternalTarget = poolService.getDefaultIscsiTarget(remotePoolName, true);
                    migrationHelperService.cleanupTargetHA(remoteInternalTarget);
                    migrationHelperService.cleanupTargetHA(localInternalTarget);
                } else {
                    IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(), targetHost);
                    IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(localPoolName, true);
                    IscsiTarget remoteInternalTarget = service.getIscsiInternalTarget(remotePoolName);
                    migrationHelperService.cleanupTargetHA(remoteInternalTarget);
                    service.cleanupTargetHA(localInternalTarget);
                }
            }
        } catch (Exception e) {
            logger.error("Unable to cleanup targets for config {}. ", migrationConfig, e);
        }
    }

    /**
     * Drives one migration from preparation through cutover and cleanup, and records its outcome.
     */
    private class MigrationRunner implements Runnable {
        MigrationProcess process;
        String jobId;

        public MigrationRunner(MigrationProcess process, String jobId) {
            this.process = process;
            this.jobId = jobId;
        }

		@Override
		public void run() {
			boolean resume = false;
			MigrationConfig migrationConfig = process.getConfig();
			MigrationStatus status = process.getStatus();
			List<MigrationTask> taskList = new ArrayList<>();
			PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
			JdbcMigrationStatusDao statusDao = poolResource
					.getDao(JdbcMigrationStatusDao.class);
			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			String datasetType = migrationConfig.isProjectLevelMigration() ? "Project" : "Volume";
			// For a volume migration only the first source dataset names the event, so that list
			// must not be empty.
			String datasetName = migrationConfig.isProjectLevelMigration() ? migrationConfig.getSrcProjectName()
					: migrationConfig.getSrcDatasetList().get(0);
			eventDescriptionParameters.put("<dataset_type>", datasetType);
			eventDescriptionParameters.put("<dataset_name>", datasetName);

			try {
				checkMigrationProcessInterrupt(process);
				double totalEstimatedSize = 0;
				Instant start = Instant.now();
				Map<String, String> migratingMap = new HashMap<>();
				// An existing started map is reused so keys recorded by an earlier run are kept.
				if (status.getMigrationStarted() != null) {
					logger.trace("Migration start time as in migrationStarted map : {}",
							status.getMigrationStarted().get("startTime"));
					migratingMap = status.getMigrationStarted();
				}

				// A restart continues from the stored status: the original start time is kept so
				// the total time taken spans the restart, and the task list comes from the process
				// rather than being prepared again.
				if (MigrationStatus.State.RESTART == status.getCurrentStatus()) {
					taskList = process.getTaskList();
					resume = true;

					// reload the stored status
					status = statusDao.findByGuid(migrationConfig.getGuid());
					migratingMap = status.getMigrationStarted();
					migratingMap.put("status", "In progress");
					totalEstimatedSize = status.getTotalEstimatedSize();
					// startTime is stored as epoch milliseconds in text form, as written when the
					// migration first started.
					if (migratingMap.get("startTime") != null)
						start = Instant.ofEpochMilli(Long.valueOf(migratingMap.get("startTime")));
					// A restart that finds RESUMING moves straight to MIGRATING so the task stages
					// below run.
					if (status.getCurrentStatus() == MigrationStatus.State.RESUMING) {
						status.setCurrentStatus(MigrationStatus.State.MIGRATING);
					}
					statusDao.update(status);
					logger.debug("Restarting migration process: '{}' with '{}' uncompleted tasks", process,
							(status.getTaskSize() - status.getCompletedTask()));
				} else if (MigrationStatus.State.PREPARED == status.getCurrentStatus()
						|| MigrationStatus.State.RESUMING == status.getCurrentStatus()) {
					if (migrationConfig.isTestHostConnectivity()) {
						testHostConnectivityCheck(migrationConfig);
					}
					// On this path taskList is still the empty list created above, so tasks are
					// always prepared here.
					if (taskList == null || taskList.isEmpty())
						taskList = prepareMigrationTask(process.getConfig());

					totalEstimatedSize = getEstimatedSize(migrationConfig);

					migratingMap.put("startTime", String.valueOf(new Date().getTime()));
					migratingMap.put("status", "In progress");
					status.setMigrationStarted(migratingMap);
					status.setTotalEstimatedSize(totalEstimatedSize);
					status.setTaskSize(taskList.size() - 1);

					status.setCurrentStatus(MigrationStatus.State.MIGRATING);
					// The shared entry for this guid must already be registered; it is updated so
					// other callers see the MIGRATING status.
					activeMigrationGroup.get(migrationConfig.getGuid()).setStatus(status);
					statusDao.update(status);
					logger.info("Migration task preparation done...");
				}

				process.setStatus(status);
				checkMigrationProcessInterrupt(process);
				activeMigrationGroup.get(migrationConfig.getGuid()).setTaskList(taskList);
				checkMigrationProcessInterrupt(process);

				// Both task stages run only while not paused and MIGRATING; an interrupt raised
				// between them stops before the second stage.
				if (!migrationConfig.isPaused() && status.getCurrentStatus() == MigrationStatus.State.MIGRATING) {

					logger.info("Running migration tasks for migration config = {}", migrationConfig);
					runMigrationTasks(process, taskList, migratingMap, resume, false);
					checkMigrationProcessInterrupt(process); // check for interrupt between the two stages

					// if migration is not paused & aborted then proceed further
					runMigrationTasks(process, taskList, migratingMap, resume, true);

					invoke("migrateSnapshotSchedulesForProject", new Class[] { MigrationConfig.class },
							new Object[] { migrationConfig }, process);

					Instant end = Instant.now();
					Duration timeTaken = Duration.between(start, end);
					migratingMap.put("timeTaken", String.valueOf(timeTaken.toMillis()));
					Map<String, String> dataTransferCompleted = new HashMap<String, String>();
					dataTransferCompleted.put("startTime", String.valueOf(new Date().getTime()));
					dataTransferCompleted.put("timeTaken", String.valueOf(timeTaken.toMillis()));
					dataTransferCompleted.put("migratedLunCount",
							String.valueOf(migrationConfig.getSrcDatasetList().size()));
					dataTransferCompleted.put("totalDataTransfer", String.valueOf(totalEstimatedSize));
					// Average speed is size per millisecond, e.g. 10,000,000 over 4,000 ms gives
					// 2,500. A zero-millisecond run divides by zero in double arithmetic, giving
					// Infinity (or NaN when the size is also 0), which longValue turns into
					// Long.MAX_VALUE or 0.
					Double avgSpeed = totalEstimatedSize / timeTaken.toMillis();
					dataTransferCompleted.put("speed", String.valueOf(avgSpeed.longValue()));
					dataTransferCompleted.put("endTime", String.valueOf(new Date().getTime()));
					dataTransferCompleted.put("status", "Completed");
					migratingMap.put("status", "Completed");
					status.setMigrationStarted(migratingMap);

					status.setMigrationDataTransferCompleted(dataTransferCompleted);

					// INSYNC is persisted before the snapshot cleanup below, so a rerun that finds
					// INSYNC resumes at cleanup.
					status.setCurrentStatus(MigrationStatus.State.INSYNC);
					statusDao.update(status);
					eventDescriptionParameters.put("<progress_message>", " ");
					SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
					if (eventLogIF != null) {
						sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
								MigrationStates.CHECKING_DESTINATION_IO_PATHS, migrationConfig,
								eventLogIF.getErrorMessage(), eventDescriptionParameters);
					} else {
						sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
								MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
								MigrationStates.CHECKING_DESTINATION_IO_PATHS, "", migrationConfig,
								eventDescriptionParameters);
					}
				}

				// This runs for INSYNC whether it was reached just now or loaded from an earlier
				// run.
				if (status.getCurrentStatus() == MigrationStatus.State.INSYNC) {
					// cleanup migration snapshots from source and destination
					cleanupMigrationSnapshotInSrcAndDst(migrationConfig);
				}

				checkMigrationProcessInterrupt(process);

				// && binds tighter than ||, so the pause flag only gates the INSYNC case; a
				// CONNECTED status or a manual cutover request enters this block even when the
				// migration is paused.
				if (!migrationConfig.isPaused() && status.getCurrentStatus() == MigrationStatus.State.INSYNC
						|| status.getCurrentStatus() == MigrationStatus.State.CONNECTED
						|| Boolean.valueOf(status.getMigrationConnected().get("manualCutoverInitiated"))) {
					Instant start2 = Instant.now();
					Map<String, String> migrationConnectedMap = null;
					String errorMessage = "";
					if (Boolean.valueOf(status.getMigrationConnected().get("manualCutoverInitiated"))) {
						migrationConnectedMap = status.getMigrationConnected();

					} else {
						migrationConnectedMap = new HashMap<String, String>();
					}
					Map<String, List<String>> lunCutOverRedinessStatus = new HashMap<>();
					migrationConnectedMap.put("startTime", String.valueOf(new Date().getTime()));
					migrationConnectedMap.put("status", "In progress");
					boolean cutover = false;
					// The key is present only when the stored map was reused for a manual cutover
					// (a new map never has it), so automatic runs poll here and manual runs skip
					// straight to cutover.
					if (migrationConnectedMap.get("manualCutoverInitiated") == null) {
						// At most 60 checks with a 5-second sleep before each, so about five
						// minutes plus the time of each readiness call before the path check is
						// treated as failed.
						for (int i = 0; i < 60; i++) {
							checkMigrationProcessInterrupt(process);
							try {
								// An interrupt here is only logged and the loop goes on; stopping
								// the wait relies on checkMigrationProcessInterrupt at the top of
								// each pass.
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								logger.error(e.getMessage(), e);
							}
							try {
								lunCutOverRedinessStatus = getLunCutOverReadinessStatus(migrationConfig, true);
							} catch (Exception e) {
								// A failure with the same message as the previous pass is logged
								// without the stack trace; a new message gets the full trace.
								// Either way the pass is skipped without deciding readiness.
								if (errorMessage.equalsIgnoreCase(e.getMessage()))
									logger.error(
											"Error while fetching lun cutover readiness status. Reason : {}", e.getMessage());
								else
									logger.error("Error while fetching lun cutover readiness status.", e);
								errorMessage = e.getMessage();
								continue;
							}
							// ready when no initiator is pending or a cutover marker file exists
							if (lunCutOverRedinessStatus.size() == 0 || new File(
									"/" + migrationConfig.getSrcProjectName() + "-cutover").exists()) {
								eventDescriptionParameters.put("<progress_message>", " ");
								SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
								if (eventLogIF != null) {
									sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
											MigrationStates.READY_TO_CUTOVER, migrationConfig,
											eventLogIF.getErrorMessage(), eventDescriptionParameters);
								} else {
									sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
											MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
											MigrationStates.READY_TO_CUTOVER, "", migrationConfig,
											eventDescriptionParameters);
								}

								if (migrationConfig.isProjectLevelMigration()) {

									List<MigrationStatus> lunLevelMigrationStatusList = statusDao
											.findAllLunLevelStatusByParentId(status.getId());
									for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
										lunLevelstatus.setCurrentStatus(MigrationStatus.State.CONNECTED);
										statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
									}

								}
								status.setConnectionEstablishedTime(new Date().getTime());
								status.setCurrentStatus(MigrationStatus.State.CONNECTED);
								statusDao.update(status);

								cutover = true;
								break;
							} else {
								logger.error(
										"Destination IO path check failed for initiators {} ",
										lunCutOverRedinessStatus);
								checkMigrationProcessInterrupt(process);
							}
						}

					} else {
						// With a manual cutover the readiness result is fetched once only to
						// record initiators that are still not connected; cutover proceeds whether
						// or not the call succeeds.
						try {
							lunCutOverRedinessStatus = getLunCutOverReadinessStatus(migrationConfig, true);
						} catch (Exception e) {
							logger.error("Error while fetching lun cutover readiness status.", e);
						}
						cutover = true;

					}
					Instant end2 = Instant.now();
					Duration timeTaken2 = Duration.between(start2, end2);
					migrationConnectedMap.put("status", "Completed");
					migrationConnectedMap.put("timeTaken", String.valueOf(timeTaken2.toMillis()));
					migrationConnectedMap.put("endTime", String.valueOf(new Date().getTime()));
					status.setMigrationConnected(migrationConnectedMap);
					statusDao.update(status);
					ObjectMapper mapper = new ObjectMapper();
					String lunCutOverRedinessStatusAsJSONString = mapper
							.writeValueAsString(lunCutOverRedinessStatus);
					// This key is added after the update above, so it is stored only by a later
					// update: on the failed path it is persisted with the JSON, while the cutover
					// path clears it to "" before saving.
					migrationConnectedMap.put("notConnectedInitiators",
							lunCutOverRedinessStatus.size() == 0 ? "" : lunCutOverRedinessStatusAsJSONString);
					status.setMigrationConnected(migrationConnectedMap);
					if (!cutover) {
						logger.error(
								"Destination IO path check failed. Please check the IO paths and do manual cutover for migration config = {}",
								migrationConfig);
						checkMigrationProcessInterrupt(process);
						if (migrationConfig.isProjectLevelMigration()) {

							List<MigrationStatus> lunLevelMigrationStatusList = statusDao
									.findAllLunLevelStatusByParentId(status.getId());
							Set<String> lunNameSet = lunCutOverRedinessStatus.keySet();
							for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
								// The LUN name is the text after the last "/" of the base dataset
								// name, e.g. "pool/proj/lun1" gives "lun1"; a name without "/" is
								// used whole.
								if (lunNameSet.contains(lunLevelstatus.getBaseDataSetName()
										.substring(lunLevelstatus.getBaseDataSetName().lastIndexOf("/") + 1))) {
									lunLevelstatus.setCurrentStatus(MigrationStatus.State.NOT_CONNECTED);

								} else {
									lunLevelstatus.setCurrentStatus(MigrationStatus.State.CONNECTED);
								}
								statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
							}
						}
						status.setCurrentStatus(MigrationStatus.State.NOT_CONNECTED);
						statusDao.update(status);
						eventDescriptionParameters.put("<progress_message>", " ");
						SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
						if (eventLogIF != null) {
							sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
									MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED, migrationConfig,
									eventLogIF.getErrorMessage(), eventDescriptionParameters);
						} else {
							sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
									MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
									MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED, "", migrationConfig,
									eventDescriptionParameters);
						}

					} else if (migrationConfig.isAutomaticCutOver()
							|| Boolean.valueOf(status.getMigrationConnected().get("manualCutoverInitiated"))) {
						checkMigrationProcessInterrupt(process);
						cutOver(migrationConfig, taskList, process);
						if (migrationConfig.isProjectLevelMigration()) {

							List<MigrationStatus> lunLevelMigrationStatusList = statusDao
									.findAllLunLevelStatusByParentId(status.getId());
							for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
								lunLevelstatus.setCurrentStatus(MigrationStatus.State.COMPLETING);
								statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
							}
						}
						// Clearing the flag means a later run reads false and does not take the
						// manual-cutover path again.
						status.getMigrationConnected().put("manualCutoverInitiated", Boolean.FALSE.toString());
						status.setCurrentStatus(MigrationStatus.State.COMPLETING);
						status.getMigrationConnected().put("notConnectedInitiators", "");
						statusDao.update(status);

						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						cleanUp(migrationConfig);
					}
				}

				// Status is reloaded so that COMPLETING is seen both when set just above and when
				// an earlier run stopped after setting it but before cleanup finished.
				status = migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(),
						migrationConfig.getGuid());
				if (MigrationStatus.State.COMPLETING == status.getCurrentStatus()) {
					if (migrationConfig.isProjectLevelMigration()) {

						List<MigrationStatus> lunLevelMigrationStatusList = statusDao
								.findAllLunLevelStatusByParentId(status.getId());
						for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
							if (lunLevelstatus.getCurrentStatus() != MigrationStatus.State.COMPLETING) {
								lunLevelstatus.setCurrentStatus(MigrationStatus.State.COMPLETING);
								statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
							}
						}
					}
					// A destination cutover still pending from an earlier run is finished before
					// cleanup.
					if (migrationConfig.isDstCutOverPending()) {
						cutOver(migrationConfig, taskList, process);
					}
					cleanUp(migrationConfig);

				}

				// The active map is shared by all runners, so removal is done under the service
				// lock.
				synchronized (MigrationService.this) {
					activeMigrationGroup.remove(migrationConfig.getGuid());
				}
				statusDao.update(status);
			} catch (MigrationException e) {
				logger.error("Migration failed. Reason : ", e);
				MigrationErrorCode errorCode = e.getErrorCode();
				// An abort is attempted first; if it fails the status is still marked ABORTED and
				// saved below.
				if (e.getErrorCode() == MigrationErrorCode.ABORTING) {
					try {
						abortMigrationProcess(status, migrationConfig, taskList, jobId);
					} catch (Exception ex) {
						logger.error("Failed to abort migration for migration config {} ",
								migrationConfig, ex);
					}
					String errorMessage = "Migration is aborted.";
					status.setErrCode(errorCode);
					status.setErrMsg(errorMessage);
					status.setErrMessageForUser(errorMessage);
					if ((null != status.getMigrationStarted())
							&& (null != status.getMigrationStarted().get("status"))) {
						// Matches the "In progress" value written when the migration started,
						// ignoring case.
						if (status.getMigrationStarted().get("status").compareToIgnoreCase("In Progress") == 0) {
							status.getMigrationStarted().put("status", MigrationStatus.State.ABORTED.name());
						}
					}
					status.setCurrentStatus(MigrationStatus.State.ABORTED);
				} else if (e.getErrorCode() == MigrationErrorCode.ABANDONING) {
					String errorMessage = "Migration is abandoned.";
					status.setCurrentStatus(MigrationStatus.State.ABANDONED);
					status.setErrCode(errorCode);
					status.setErrMsg(errorMessage);
					status.setErrMessageForUser(errorMessage);
					eventDescriptionParameters.put("<failure_message>", errorMessage);
					SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
					if (eventLogIF != null) {
						sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_ABANDONED,
								MigrationStates.MIGRATION_ABANDONED, migrationConfig, eventLogIF.getErrorMessage(),
								eventDescriptionParameters);
					} else {
						sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
								MigrationEventTypeIF.MIGRATION_ABANDONED, MigrationStates.MIGRATION_ABANDONED, "",
								migrationConfig, eventDescriptionParameters);
					}
				} else if (e.getErrorCode() == MigrationErrorCode.PAUSING) {
					// Pausing changes nothing on the status here; the update below saves it as it
					// stands.
					pauseMigrationProcess(migrationConfig);
				} else {
					String errorMessage = "Migration failed : " + e.getErrorMessage();
					status.setCurrentStatus(MigrationStatus.State.ERROR);
					status.setErrCode(errorCode);
					status.setErrMsg(errorMessage);
					status.setErrMessageForUser(errorMessage);
					if ((null != status.getMigrationStarted())
							&& (null != status.getMigrationStarted().get("status"))) {
						if (status.getMigrationStarted().get("status").compareToIgnoreCase("In Progress") == 0) {
							status.getMigrationStarted().put("status", "Failed");
						}
					}
					// ERROR is saved before the per-LUN rows, the event and cleanup, so a failure
					// in those steps still leaves the parent status recorded.
					try {
						statusDao.update(status);
					} catch (Exception ex) {
						logger.error("Failed to update migration status for migration config {} ",
								migrationConfig, ex);
					}
					if (migrationConfig.isProjectLevelMigration()) {

						List<MigrationStatus> lunLevelMigrationStatusList = statusDao
								.findAllLunLevelStatusByParentId(status.getId());
						for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
							lunLevelstatus.setCurrentStatus(MigrationStatus.State.ERROR);
							statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
						}
					}
					eventDescriptionParameters.put("<failure_message>", errorMessage + " Reason: " + e.getMessage());

					SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
					if (eventLogIF != null) {
						sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_FAILED,
								MigrationStates.MIGRATION_FAILED, migrationConfig, eventLogIF.getErrorMessage(),
								eventDescriptionParameters);
					} else {
						sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
								MigrationEventTypeIF.MIGRATION_FAILED, MigrationStates.MIGRATION_FAILED, "",
								migrationConfig, eventDescriptionParameters);
					}
					try {
						cleanUpAtFailedState(migrationConfig);
					} catch (Exception ex) {
						logger.error("Failed to cleanup migration for migration config {} ",
								migrationConfig, ex);
					}
				}

				synchronized (MigrationService.this) {
					activeMigrationGroup.remove(migrationConfig.getGuid());
				}
				// Every outcome but ABANDONING is persisted here, including a second save of the
				// ERROR status.
				if (e.getErrorCode() != MigrationErrorCode.ABANDONING) {
					try {
						statusDao.update(status);
					} catch (Exception ex) {
						logger.error("Failed to update migration status for migration config {} ",
								migrationConfig, ex);
					}
				}
			} catch (Throwable e) {
				logger.error("Migration failed. Reason: ", e);
				status.setCurrentStatus(MigrationStatus.State.ERROR);
				status.setErrMessageForUser("Migration failed, possibly due to migration partner not reachable.");
				status.setErrMsg(e.getMessage());
				status.setErrCode(MigrationErrorCode.UNKNOWN);
				if ((null != status.getMigrationStarted()) && (null != status.getMigrationStarted().get("status"))) {
					if (status.getMigrationStarted().get("status").compareToIgnoreCase("In Progress") == 0) {
						status.getMigrationStarted().put("status", "Failed");
					}
				}
				try {
					statusDao.update(status);
				} catch (Exception ex) {
					logger.error("Failed to update migration status for migration config {} ",
							migrationConfig, ex);
				}
				if (migrationConfig.isProjectLevelMigration()) {

					List<MigrationStatus> lunLevelMigrationStatusList = statusDao
							.findAllLunLevelStatusByParentId(status.getId());
					for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
						lunLevelstatus.setCurrentStatus(MigrationStatus.State.ERROR);
						statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
					}
				}
				// The status is set to ERROR above, so the entry is always removed here.
				if (MigrationStatus.State.ERROR == status.getCurrentStatus()) {
					synchronized (MigrationService.this) {
						activeMigrationGroup.remove(migrationConfig.getGuid());
					}
				}
				eventDescriptionParameters.put("<failure_message>", e.getMessage());

				SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
				if (eventLogIF != null) {
					sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_FAILED,
							MigrationStates.MIGRATION_FAILED, migrationConfig, eventLogIF.getErrorMessage(),
							eventDescriptionParameters);
				} else {
					sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
							MigrationEventTypeIF.MIGRATION_FAILED, MigrationStates.MIGRATION_FAILED, "",
							migrationConfig, eventDescriptionParameters);
				}
				try {
					cleanUpAtFailedState(migrationConfig);
				} catch (Exception ex) {
					logger.error("Failed to cleanup migration for migration config {} ",
							migrationConfig, ex);
				}
			}
		}
    }

    /**
     * With no partner, this array's internal initiators are grouped under its own guid. Otherwise
     * each array gets a group of the other array's initiators, named with the other array's guid.
     */
    private void createInternalInitiatorGroups(String targetHost) {
        logger.debug("Creating internal initiator groups...");
        if (StringUtil.isEmpty(targetHost)) {
            List<String> localHostList = migrationHelperService.getInternalInitiatorList();
            String arrayGuid = clusterService.getManagementGuid();
            migrationHelperService.createInternalInitiatorGroup(localHostList, arrayGuid);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
            List<String> remoteHostList = service.getInternalInitiatorList();
            String arrayGuid = service.getManagementGuid();
            migrationHelperService.createInternalInitiatorGroup(remoteHostList, arrayGuid);

            List<String> localHostList = migrationHelperService.getInternalInitiatorList();
            arrayGuid = clusterService.getManagementGuid();
            service.createInternalInitiatorGroup(localHostList, arrayGuid);
        }

    }

    /**
     * An empty guid with a non-empty host makes the guid be looked up from the host. With an empty
     * host, the guid is used as passed.
     */
    protected IMigrationPartnerService getMigrationPartnerService(String arrayGuid, String remoteHost) {
        if (!StringUtils.isEmpty(remoteHost) && StringUtils.isEmpty(arrayGuid)) {
            arrayGuid = getTargetArrayGuid(remoteHost);
        }
        return replicationConfigService.getTargetService(arrayGuid, remoteHost, IMigrationPartnerService.class);
    }


    /**
     * Replication task DAOs are per pool and come from that pool's resource.
     */
    private JdbcReplicationTaskDao getJdbcReplicationTaskDaoInstance(String poolName) {
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        return poolResource.getDao(JdbcReplicationTaskDao.class);
    }

    /**
     * An empty destination dataset name means a project migration. That gives one task for the
     * project, plus one per source dataset keeping its own name.
     */
    private List<MigrationTask> prepareMigrationTask(MigrationConfig config) {
        List<MigrationTask> migrationTaskList = new ArrayList<>();
        if (StringUtil.isEmpty(config.getDstDatasetName())) {
            logger.info("Saving migration task for project {}...", config.getSrcProjectName());
            MigrationTask task = new MigrationTask();
            task.setMigrationConfigId(config.getId());
            task.setSrcPoolName(config.getSrcPoolName());
            task.setLocal(config.isLocal());
            task.setSrcProjectName(config.getSrcProjectName());
            task.setDstHostName(config.getDstHostName());
            task.setDstPoolName(config.getDstPoolName());
            task.setDstProjectName(config.getDstProjectName());
            migrationTaskList.add(task);

            for (String srcDataset : config.getSrcDatasetList()) {
                logger.info("Saving migration task for volume {}...", srcDataset);
                task = new MigrationTask();
                task.setMigrationConfigId(config.getId());
                task.setSrcPoolName(config.getSrcPoolName());
                task.setLocal(config.isLocal());
                task.setSrcProjectName(config.getSrcProjectName());
                task.setSrcDatasetName(srcDataset);
                task.setDstHostName(config.getDstHostName());
                task.setDstPoolName(config.getDstPoolName());
                task.setDstProjectName(config.getDstProjectName());
                task.setDstDatasetName(task.getSrcDatasetName());
                migrationTaskList.add(task);
            }
        } else {
            logger.info("Saving migration task for volume {}...", config.getSrcDatasetList().get(0));
            MigrationTask task = new MigrationTask();
            task.setMigrationConfigId(config.getId());
            task.setSrcPoolName(config.getSrcPoolName());
            task.setLocal(config.isLocal());
            task.setSrcProjectName(config.getSrcProjectName());
            task.setSrcDatasetName(config.getSrcDatasetList().get(0));
            task.setDstHostName(config.getDstHostName());
            task.setDstPoolName(config.getDstPoolName());
            task.setDstProjectName(config.getDstProjectName());
            task.setDstDatasetName(config.getDstDatasetName());
            migrationTaskList.add(task);
        }
        logger.info("Saving migration tasks to db...");
        // Tasks are stored in the source pool's database, one insert per task. A failure part way
        // leaves the earlier inserts in place.
        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationTaskDao migrationTaskDao = poolResource.getDao(JdbcMigrationTaskDao.class);
        for (MigrationTask task : migrationTaskList) {
            migrationTaskDao.insert(task);
        }
        return migrationTaskList;
    }


    private List<ReplicationTask> prepareReplicationTask(MigrationTask migrationTask, MigrationConfig config, ReplicationConfig replicationConfig) {
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        List<Snapshot> snapshotList = new ArrayList<>();
        List<String> snapshotNameList = new ArrayList<>();
        int execOrder = 0;
        String startSnapshot = null;
        // The handle is opened before the snapshot lookup and disposed only after the task loop.
        ZFSObject z = libzfs.open(migrationTask.getSrcPath());
        try {
            snapshotList = getSrcFilteredSnapshotList(config, migrationTask);
            for (Snapshot s : snapshotList) {
                snapshotNameList.add(s.getSnapshotName());
            }
        } catch (Exception e) {
            logger.error("Unable to get the snapshot list from source during prepare replicaiton task.", e);
        }
        // Builds an incremental chain, one task per snapshot in list order. For snapshots a, b, c
        // the tasks are (null→a, order 0), (a→b, 1), (b→c, 2). The first has no start snapshot, so
        // it is a full send. If the snapshot lookup failed, the list is empty and no tasks are
        // returned.
        for (String snapshotName : snapshotNameList) {
            ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, migrationTask.getSrcDatasetName());
            replicationTask.setDstDataSet(migrationTask.getDstPath());
            replicationTask.setExecOrder(execOrder++);
            replicationTask.setEndSnapshot(snapshotName);
            replicationTask.setStartSnapshot(startSnapshot);
            replicationTask.setForceRollback(true);
            // Sync replication is set only for single-volume tasks, which are the ones carrying a
            // destination dataset name.
            if (!StringUtil.isEmpty(migrationTask.getDstDatasetName())) {
                replicationTask.setSyncrep(true);
            }
            startSnapshot = replicationTask.getEndSnapshot();
            replicationTaskList.add(replicationTask);
        }
        z.dispose();
        return replicationTaskList;
    }

    private List<ReplicationTask> prepareReplicationTaskForPreprime(MigrationTask migrationTask, ReplicationConfig replicationConfig, MigrationProcess process) throws Exception {
        int execOrder = 0;
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, migrationTask.getSrcDatasetName());
        replicationTask.setDstDataSet(migrationTask.getDstPath());
        replicationTask.setExecOrder(execOrder++);
        // One task from the latest existing snapshot to "preprime_snap". execOrder++ gives it
        // order 0.
        replicationTask.setEndSnapshot("preprime_snap");
        // The snapshot is fetched by reflective method name. Renaming getLatestSnapshot breaks
        // this at runtime, not at compile time.
        replicationTask.setStartSnapshot((String) invoke("getLatestSnapshot", new Class[]{MigrationTask.class}, new Object[]{migrationTask}, process));
        replicationTask.setForceRollback(true);
        if (!StringUtil.isEmpty(migrationTask.getDstDatasetName())) {
            replicationTask.setSyncrep(true);
        }
        replicationTaskList.add(replicationTask);
        return replicationTaskList;
    }

    @RemotingInclude
    public Map<String, List<String>> getLunCutOverReadinessStatus(MigrationConfig config) {
        return getLunCutOverReadinessStatus(config, true);
    }

    /**
     * For a local-array migration the readiness check runs against the destination pool on this
     * array. Otherwise it runs on the destination partner.
     */
    public Map<String, List<String>> getLunCutOverReadinessStatus(MigrationConfig config, boolean log) {
        Map<String, List<String>> lunCutOverRedinessStatus = new HashMap<String, List<String>>();
        if (config.isLocalArrayMigration()) {
            lunCutOverRedinessStatus = migrationHelperService.getLunCutOverReadinessStatus(config.getDstPoolName(), config, log);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
            lunCutOverRedinessStatus = service.getLunCutOverReadinessStatusAtDst(config, log);
        }
        return lunCutOverRedinessStatus;
    }

    @Override
    @RemotingInclude
    @Secured({"auth#"})
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<String> listSubProjectExistOnDst(String srcPoolName, String targetName, Map<String, String> volPathGuidMap) {
        List<String> datasetList = new ArrayList<String>();
        // An empty targetName means the lookup is done locally. Otherwise the partner is resolved
        // by name alone.
        if (StringUtil.isEmpty(targetName)) {
            datasetList = migrationHelperService.listSubProjectsExistOnDst(volPathGuidMap, targetName);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", targetName);
            datasetList = service.listSubProjectsExistOnDst(volPathGuidMap, targetName);
        }
        return datasetList;
    }

    /**
     * Destination-side cleanup failures are logged and swallowed, so the local target and DB
     * cleanup below always runs.
     */
    public void cleanUpMigrationPartner(String hostName, String arrayGuid) {
        try {
            String srcHostName = clusterService.getArrayManagementAddress();
            String srcArrayGuid = clusterService.getManagementGuid();
            // The partner is located by host name alone, with an empty GUID.
            IMigrationPartnerService service = getMigrationPartnerService("", hostName);
            service.cleanupRemoteTargetsAtDst(srcArrayGuid);
            service.deleteMigrationPartnerDBEntriesInDst(srcHostName, srcArrayGuid);
        } catch (Exception e) {
            logger.error("Unable to delete migration partner entries on destination", e);
        }
        migrationHelperService.cleanupRemoteTargets(arrayGuid);
        migrationHelperService.deleteMigrationPartnerDBEntries(hostName, arrayGuid);
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("auth#")
    public void manualCutover(MigrationConfig migrationConfig) {
        logger.debug("Executing manual cutover for migration config : " + migrationConfig);
        MigrationStatus status = null;
        JdbcMigrationStatusDao statusDao = null;
        if (null == migrationConfig) {
            throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR, "Invalid Migration configuration.");
        }
        try {
            PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
            statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
            status = statusDao.findByGuid(migrationConfig.getGuid());
            // Only a CONNECTED job with automatic cutover is refused here. NOT_CONNECTED and every
            // other state pass this check.
            if (status.getCurrentStatus() != MigrationStatus.State.NOT_CONNECTED) {
                if (status.getCurrentStatus() == MigrationStatus.State.CONNECTED) {
                    if (migrationConfig.isAutomaticCutOver()) {
                        throw new MigrationException(MigrationException.MigrationErrorCode.MANUAL_CUTOVER_ERROR,
                                "Manual cutover not allowed for this migration job.");
                    }
                }
            }
            // The "manualCutoverInitiated" key acts as a one-time flag. Any non-null value rejects
            // a second request, and the flag is stored as "true" and persisted before returning.
            if (status.getMigrationConnected().get("manualCutoverInitiated") != null) {
                throw new MigrationException(MigrationException.MigrationErrorCode.MANUAL_CUTOVER_ERROR,
                        "Manual cutover already in progress for this migration job.");
            }
            status.getMigrationConnected().put("manualCutoverInitiated", Boolean.TRUE.toString());
            statusDao.update(status);
        } catch (Exception e) {
            logger.error("Unable to do manual cutover for migration config {}.", migrationConfig, e);
            throw new ZebiException("Unable to do manual cutover. Reason: " + e.getMessage());
        } finally {
            synchronized (this) {
                activeMigrationGroup.remove(migrationConfig.getGuid());
            }
        }
    }

    /**
     * Cuts over every volume task in order. The config's dstCutOverPending flag is cleared only
     * when all tasks succeed, because every failure path below either returns or rethrows before
     * reaching the flag update.
     */
    private void cutOver(MigrationConfig migrationConfig, List<MigrationTask> taskList, MigrationProcess process) throws Exception {
        boolean success = true;
        int i = 0;
        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
        // This placeholder keeps firstTask non-null when taskList is empty.
        MigrationTask firstTask = new MigrationTask();
        if (taskList.size() > 0) {
            firstTask = taskList.get(0);
        }
        if (isAbortAble(migrationConfig)) {
            for (MigrationTask task : taskList) {
                if (!task.isProjectMigrationTask()) {
                    // Every non-project task is queried even after one returns false. temp is
                    // evaluated before the AND, so there is no short-circuit, and any false result
                    // stops the cutover before any task has been touched.
                    boolean temp = (Boolean) invoke("isDstCutoverPossible", new Class<?>[]{MigrationConfig.class, MigrationTask.class}, new Object[]{migrationConfig, task}, process);
                    success = success && temp;
                }
            }
            if (!success) {
                throw new MigrationException(MigrationException.MigrationErrorCode.CANNOT_PROCEED, "Unable to proceed with migration.");
            }
        }
        // The project-level task is dropped from the caller's list itself, not from a copy, so the
        // caller sees the shortened list.
        if (firstTask.isProjectMigrationTask()) {
            taskList.remove(0);
        }
        for (MigrationTask task : taskList) {
            try {
                logger.info("Invoking cutover for task: {}", task);
                cutOver(task);
                i = i + 1;
            } catch (Exception e) {
                // i counts tasks already cut over. Only a MigrationException on the very first
                // task is rethrown. Any later failure, and any other exception type, is recorded
                // as a user message and the method returns normally.
                if (i == 0) {
                    // This is an exact class match, so subclasses of MigrationException take the
                    // "Unable to reach destination" path instead.
                    if (e.getClass() == MigrationException.class) {
                        Volume vol = (Volume) subProjectService.getSubProject(task.getSrcPath());
                        StmfLu srcStmflu = new StmfLu(vol.getLuName());
                        String srcRemoteSyncMode = migrationHelperService.getRemoteSyncMode(vol);
                        // The sync mode is reverted to SOURCE only when the LU is still backed by
                        // this volume's dataset and is left in TRANSITION, so the source keeps
                        // serving I/O after a failed cutover.
                        if (srcStmflu.getDatasetName().equalsIgnoreCase(vol.getZfsDataSetName())) {
                            if (srcRemoteSyncMode.equalsIgnoreCase("TRANSITION")) {
                                LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "SOURCE");
                            }
                        }
                        throw e;
                    }
                    MigrationStatus status = process.getStatus();
                    status.setErrMessageForUser("Unable to reach destination.");
                    statusDao.update(status);
                    return;
                } else {
                    if (e.getClass() == MigrationException.class) {
                        Volume vol = (Volume) subProjectService.getSubProject(task.getSrcPath());
                        StmfLu srcStmflu = new StmfLu(vol.getLuName());
                        String srcRemoteSyncMode = migrationHelperService.getRemoteSyncMode(vol);
                        if (srcStmflu.getDatasetName().equalsIgnoreCase(vol.getZfsDataSetName())) {
                            if (srcRemoteSyncMode.equalsIgnoreCase("TRANSITION")) {
                                LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "SOURCE");
                            }
                        }
                        MigrationStatus status = process.getStatus();
                        status.setErrMessageForUser("Unable to finish migration. Please contact customer support.");
                        statusDao.update(status);
                        return;
                    }
                    MigrationStatus status = process.getStatus();
                    status.setErrMessageForUser("Unable to reach destination.");
                    statusDao.update(status);
                    return;
                }
            }
        }
        migrationConfig.setDstCutOverPending(false);
        configDao.updateDstCutOverPendingFlag(migrationConfig);
    }

    /**
     * Post-cutover sequence. Source LUs in TRANSITION are set to TARGET, then snapshot schedules
     * are removed, then there is a 5 minute wait, then source cleanup, then destination cleanup,
     * then targets and HBA rescan. Completion is recorded last, only if the destination cutover is
     * no longer pending.
     */
    private void cleanUp(MigrationConfig migrationConfig) {
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        Map<String, String> migrationFinishedMap = new HashMap<String, String>();
        String datasetType = migrationConfig.isProjectLevelMigration() ? "Project" : "Volume";
        // A volume-level migration names its event after the first source dataset, so the dataset
        // list must not be empty.
        String datasetName = migrationConfig.isProjectLevelMigration() ? migrationConfig.getSrcProjectName() : migrationConfig.getSrcDatasetList().get(0);
        eventDescriptionParameters.put("<dataset_type>", datasetType);
        eventDescriptionParameters.put("<dataset_name>", datasetName);
        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
        JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);
        JdbcMigrationTaskDao poolDao = poolResource.getDao(JdbcMigrationTaskDao.class);
        List<MigrationTask> taskList = poolDao.findByGuid(migrationConfig.getId());
        MigrationStatus status = migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());
        Volume srcVolume = null;
        Volume dstVolume = null;
        // If either lookup fails it is only logged, and srcVolume or dstVolume stays null when
        // passed to rescanHba.
        try {
            srcVolume = getSrcVolume(migrationConfig);
            dstVolume = getDstVolume(migrationConfig);
        } catch (Exception e) {
            logger.error("Unable to rescan host", e);
        }
        for (MigrationTask task : taskList) {
            Volume vol, dstVol;
            String dstRemoteSyncMode = "";
            String dstMigrationState = "";
            if (!task.isProjectMigrationTask()) {
                vol = (Volume) subProjectService.getSubProject(task.getSrcPath());
                StmfLu srcStmflu = new StmfLu(vol.getLuName());
                if (srcStmflu.getDatasetName().equalsIgnoreCase(vol.getZfsDataSetName())) {
                    if (srcStmflu.getRemoteSyncMode().equalsIgnoreCase("TRANSITION")) {
                        LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "TARGET");
                    }
                }
                try {
                    if (migrationConfig.isLocalArrayMigration()) {
                        dstVol = (Volume) subProjectService.getSubProject(task.getDstPath());
                        dstRemoteSyncMode = migrationHelperService.getRemoteSyncMode(dstVol);
                        dstMigrationState = migrationHelperService.getLunMigrationState(dstVol);
                    } else {
                        IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(), migrationConfig.getDstHostName());
                        dstVol = service.getVolumeByPath(task.getDstPath());
                        dstRemoteSyncMode = service.getRemoteSyncModeFromDst(dstVol);
                        dstMigrationState = service.getLunMigrationStateFromDst(dstVol);
                    }
                    // Schedules are removed only when the destination LU reports SOURCE sync mode
                    // and the Presync state.
                    if (dstRemoteSyncMode.equalsIgnoreCase("SOURCE") && dstMigrationState.equalsIgnoreCase("Presync")) {
                        deleteSnapshotSchedules(vol);
                    }
                } catch (Exception e) {
                    logger.error("unable to get the destination volume for migration config : {} .", migrationConfig, e);
                }
            }
        }
        logger.info("Waiting for 5 mins before doing post cutover clean up for migration config : {}.", migrationConfig);
        // 60 sleeps of 5000 ms give 300000 ms, which is 5 minutes. An interrupt ends only the
        // current 5 s step, and the loop still runs all 60.
        for (int i = 0; i < 60; i++) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logger.info("Clean up at source node.");
        try {
            cleanUpAtSource(migrationConfig, taskList);
        } catch (Exception e) {
            logger.error("Unable to do clean up at source.", e);
        }
        logger.info("Clean up at partner node {}.", migrationConfig.getDstHostName());
        try {
            // The destination outcome is stored as NONE on success or SUCCESS_CLEANUP_PENDING on
            // failure. The finally block persists it either way and replaces migrationConfig with
            // the returned config, so the later isDstCutOverPending check reads that result.
            invoke("cleanUpAtDestination", new Class<?>[]{MigrationConfig.class}, new Object[]{migrationConfig}, null);
            migrationConfig.setDstCleanupPending(MigrationConfig.CleanupPending.NONE);
        } catch (Exception e) {
            migrationConfig.setDstCleanupPending(MigrationConfig.CleanupPending.SUCCESS_CLEANUP_PENDING);
            logger.error("Unable to do clean up at destination.", e);
        } finally {
            migrationConfig = configDao.updateDstCleanupPendingFlag(migrationConfig);
        }
        logger.info("Clean up remote targets for source and destination pools.");
        cleanupTargets(migrationConfig);
        rescanHba(migrationConfig, srcVolume, dstVolume);
        if (!migrationConfig.isDstCutOverPending()) {
            if (migrationConfig.isProjectLevelMigration()) {
                List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
                for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
                    lunLevelstatus.setCurrentStatus(MigrationStatus.State.COMPLETED);
                    statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                }
            }
            status.setEndTimestamp(new Date().getTime());
            status.setCurrentStatus(MigrationStatus.State.COMPLETED);
            migrationConfig.setMigrationCompleted(true);
            // A failure to mark the partner as completed is only logged. The source is still
            // marked completed below.
            try {
                if (migrationConfig.isLocalArrayMigration()) {
                    migrationHelperService.updateCompleted(migrationConfig.getDstPoolName(), migrationConfig);
                } else {
                    IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(), migrationConfig.getDstHostName());
                    service.updateCompletedAtDst(migrationConfig.getDstPoolName(), migrationConfig);
                }
            } catch (Exception e) {
                logger.error("Unable to update completed status in migration partner for config : {}", migrationConfig);
            }
            migrationHelperService.updateCompleted(migrationConfig.getSrcPoolName(), migrationConfig);
            //Step to add timeTaken values into migration Finished map
            String migrationPreparationTime = status.getMigrationPreparation().get("timeTaken").toString();
            String migrationDataTransferTime = status.getMigrationDataTransferCompleted().get("timeTaken").toString();
            Double timeTaken = Double.valueOf(status.getMigrationConnected().get("timeTaken"));
            Double totalTime = (Double.valueOf(migrationPreparationTime) + Double.valueOf(migrationDataTransferTime) + (timeTaken));
            // include the 5 minute wait before clean up
            totalTime = totalTime + 300000;
            migrationFinishedMap.put("timeTaken", String.valueOf(totalTime));
            migrationFinishedMap.put("endTime", String.valueOf(status.getEndTimestamp()));
            migrationFinishedMap.put("status", "Completed");
            status.setMigrationFinished(migrationFinishedMap);
            statusDao.update(status);
            if (activeMigrationGroup.get(migrationConfig.getGuid()) != null)
                activeMigrationGroup.get(migrationConfig.getGuid()).setStatus(status);
            SystemEventLogIF eventLogIF = getMigrationEventLog(migrationConfig.getJobId());
            if (eventLogIF != null) {
                sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_COMPLETED, MigrationStates.MIGRATION_COMPLETED, migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
            } else {
                sendMigrationEvent(migrationConfig.getJobId(), migrationConfig.getDstHostName(), MigrationEventTypeIF.MIGRATION_COMPLETED, MigrationStates.MIGRATION_COMPLETED, "", migrationConfig, eventDescriptionParameters);
            }
            logger.debug("Migration is completed for migration config : {}. Removing entry from active migration map.", migrationConfig);
            // This always holds here because the state was set to COMPLETED above. The active
            // entry is removed only once completion has been stored.
            if (MigrationStatus.State.COMPLETED == status.getCurrentStatus()) {
                synchronized (this) {
                    if (activeMigrationGroup != null) {
                        activeMigrationGroup.remove(migrationConfig.getGuid());
                    }
                }
            }
        }
    }

    /**
     * Runs per volume task after the project task is dropped from the list. Exceptions propagate
     * to cleanUp, which logs them.
     */
    private void cleanUpAtSource(MigrationConfig migrationConfig, List<MigrationTask> taskList) {
        MigrationTask firstTask = new MigrationTask();
        if (taskList.size() > 0) {
            firstTask = taskList.get(0);
        }
        if (firstTask.isProjectMigrationTask()) {
            taskList.remove(0);
        }
        for (MigrationTask task : taskList) {
            String dstRemoteSyncMode = "";
            String dstMigrationState = "";
            Volume dstVol = null;
            Volume srcVol = (Volume) subProjectService.getSubProject(task.getSrcPath());
            ZFSObject zVol = libzfs.open(srcVol.getZfsDataSetName());
            // These ZFS user properties are written on the source dataset of every task, whatever
            // the cutover state.
            zVol.setProperty("com.selsario.zebi:skip_import", "true");
            zVol.setProperty("com.selsario.zebi:override_def_views", "true");
            zVol.setProperty("com.selsario.zebi:migrated", "true");
            // The handle is released once all three properties are set.
            zVol.dispose();
            // An empty destination host name is treated as a same-array migration.
            if (StringUtils.isEmpty(migrationConfig.getDstHostName())) {
                migrationHelperService.disableSameArrayMigration(srcVol.getZfsDataSetName());
            }
            if (migrationConfig.isLocalArrayMigration()) {
                dstVol = (Volume) subProjectService.getSubProject(task.getDstPath());
                dstRemoteSyncMode = migrationHelperService.getRemoteSyncMode(dstVol);
                dstMigrationState = migrationHelperService.getLunMigrationState(dstVol);
            } else {
                IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(), migrationConfig.getDstHostName());
                dstVol = service.getVolumeByPath(task.getDstPath());
                dstRemoteSyncMode = service.getRemoteSyncModeFromDst(dstVol);
                dstMigrationState = service.getLunMigrationStateFromDst(dstVol);
            }
            if (dstRemoteSyncMode.equalsIgnoreCase("SOURCE") && dstMigrationState.equalsIgnoreCase("Presync")) {
                migrationHelperService.cleanupMigrationSnapshot(task.getSrcPath(), false);
            }
            // The source LU is deleted only once the destination cutover is done and the LU is
            // still bound to this volume in TARGET mode.
            if (!migrationConfig.isDstCutOverPending()) {
                StmfLu srcStmflu = new StmfLu(srcVol.getLuName());
                if (srcStmflu.getDatasetName().equalsIgnoreCase(srcVol.getZfsDataSetName())) {
                    if (srcStmflu.getRemoteSyncMode().equalsIgnoreCase("TARGET")) {
                        logger.debug("Deleting Lu: " + srcStmflu.getDatasetName());
                        LibStmf.deleteLu(srcVol.getLuName(), false);
                    }
                }
            }
        }
        // Task and replication rows are kept while the destination cutover is pending, so the job
        // can still be resumed or cleaned up.
        if (!migrationConfig.isDstCutOverPending()) {
            logger.debug("Deleting migration config DB entries.");
            deleteMigrationConfigDBEntries(migrationConfig);
        }
    }

    /**
     * Returns true when the destination cleanup failed and is still pending, and false when it
     * succeeded.
     */
    public boolean cleanUpDstDatasets(MigrationConfig config) {
        boolean dstCleanupPending = true;
        logger.info("Executing clean up at destination node {} ", config.getDstHostName());
        try {
            invoke("cleanupAtDstInAbortState", new Class<?>[]{MigrationConfig.class}, new Object[]{config}, null);
            dstCleanupPending = false;
        } catch (Exception e) {
            logger.error("Unable to do clenaup at destination in abort/failed state for migration config : {}.", config, e);
        }
        return dstCleanupPending;
    }

    /**
     * Task rows are deleted first, then the replication entries for the same config.
     */
    @Override
    @AutoForward
    public void deleteMigrationConfigDBEntries(MigrationConfig migrationConfig) {
        logger.info("Deleting all migration tasks from DB for migration config = {} .", migrationConfig);
        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        JdbcMigrationTaskDao poolDao = poolResource.getDao(JdbcMigrationTaskDao.class);
        poolDao.deleteMigrationTasks(migrationConfig.getId());
        deleteReplicationDBEntries(migrationConfig);
    }

   @RemotingInclude
   @Override
   @Secured({ "object#data#update_replication", "method#replication#delete" })
   @AutoForward
   public void deleteMigrationConfig(MigrationConfig migrationConfig) {
      if (null == migrationConfig) {
         throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
            "Invalid Migration configuration.");
      }
      try {
         PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());

         JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);

         MigrationStatus status =
            migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());
         // This check runs before anything is removed, so a refused delete leaves all config and
         // status rows intact.
         if (!status.isDeleteConfigAllowed()) {
            throw new MigrationException(MigrationException.MigrationErrorCode.MIGRATION_RUNNING,
               "Cannot delete migration config. Please abort migration and retry.");
         }

         // Destination datasets are removed only for aborted or failed migrations.
         if ((status.getCurrentStatus() == MigrationStatus.State.ABORTED)
            || (status.getCurrentStatus() == MigrationStatus.State.ERROR)) {
            cleanUpDstDatasets(migrationConfig);
         }
         logger.info("Deleting all migration config and status from DB for migration config = {} .", migrationConfig);
         // Local DB entries go first. The partner-side delete below may fail without stopping the
         // source-side removal that follows.
         deleteMigrationConfigDBEntries(migrationConfig);

         try {
            if (migrationConfig.isLocalArrayMigration()) {
               migrationHelperService.deleteMigrationConfigHelper(migrationConfig.getDstPoolName(), migrationConfig);
            } else {

               IMigrationPartnerService service =
                  getMigrationPartnerService(migrationConfig.getDstHostGuid(), migrationConfig.getDstHostName());
               service.deleteDstMigrationConfig(migrationConfig.getDstPoolName(), migrationConfig);

            }
         } catch (Exception ex) {
            logger.error("Unable to delete migration config {} in partner.", migrationConfig);
         }
         migrationHelperService.deleteMigrationConfigHelper(migrationConfig.getSrcPoolName(), migrationConfig);
         statusDao.deleteByMigrationConfigID(migrationConfig.getId());
      } catch (MigrationException e) {
         throw e;
      } catch (Exception e) {
         throw new ZebiException("Unable to delete migration config.", e);
      }
   }


   public void doPendingCleanupInPool(String poolName) {

      // These two pool names are never cleaned. Any other pool gets destination cleanup first,
      // then source cleanup. poolName must be non-null.
      if (poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool")) {
         return;
      }
      doDstCleanupInPool(poolName);
      doSrcCleanupInPool(poolName);
   }

   private void doDstCleanupInPool(String dstPoolName) {
      MigrationConfig srcConfig = null;
      IMigrationPartnerService service = null;
      logger.info("Invoking destination cleanup in pool : {}.", dstPoolName);
      PoolResource poolResource = poolResourceService.getPoolResource(dstPoolName);
      JdbcMigrationConfigDao configdao = poolResource.getDao(JdbcMigrationConfigDao.class);
      List<MigrationConfig> migrationConfigList = configdao.getUnfinishedDstMigrationConfig(dstPoolName);
      logger.info(" {} unfinised migration config found at destination array.", migrationConfigList.size());

      for (MigrationConfig dstConfig : migrationConfigList) {
         // do not act on the source config fetched for a previous entry
         srcConfig = null;
         try {
            // The partner service is fetched only for migrations between arrays. Local migrations
            // use the helper service on this array.
            if (!dstConfig.isLocalArrayMigration()) {
               service = getMigrationPartnerService(dstConfig.getSrcHostGuid(), dstConfig.getSrcHostName());
            }

            try {
               if (dstConfig.isLocalArrayMigration()) {
                  srcConfig = migrationHelperService.getMigrationConfig(dstConfig.getSrcPoolName(), dstConfig.getGuid());
               } else {

                  srcConfig = service.getSrcMigrationConfig(dstConfig.getSrcPoolName(), dstConfig.getGuid());
               }
            } catch (Exception e) {
               logger.error("Unable to get the migration config from source for dst config : {}.", dstConfig, e);

            }
            // A null source config means the fetch above failed. That entry is skipped and its
            // pending cleanup stays recorded for the next pass.
            if (srcConfig != null) {
               // Any pending value other than NONE means the source still expects destination
               // cleanup. SUCCESS_CLEANUP_PENDING cleans the partner node and then clears the flag
               // on the source side. FAILURE_CLEANUP_PENDING only reruns the failed-state cleanup;
               // no flag is updated here.
               if (!srcConfig.getDstCleanupPending().equals(MigrationConfig.CleanupPending.NONE)) {
                  if (srcConfig.getDstCleanupPending().equals(MigrationConfig.CleanupPending.SUCCESS_CLEANUP_PENDING)) {
                     logger.info("Retrying destination cleanup in success case for migration config {} .", dstConfig);
                     migrationHelperService.cleanUpAtPartnerNode(dstConfig.getDstPoolName(), dstConfig);
                     if (srcConfig.isLocalArrayMigration()) {
                        migrationHelperService.updateDstCleanupFlag(dstConfig.getSrcPoolName(), dstConfig);
                     } else {
                        service.updateDstCleanupFlagAtDst(dstConfig.getSrcPoolName(), dstConfig);
                     }
                  } else if (srcConfig.getDstCleanupPending().equals(MigrationConfig.CleanupPending.FAILURE_CLEANUP_PENDING)) {
                     logger.info("Retrying destination cleanup in failed case for migration config : {} .", dstConfig);

                     if (srcConfig.isLocalArrayMigration()) {
                        migrationHelperService.cleanUpDstAtAbortState(srcConfig);
                     } else {
                        service.cleanUpAtDestinationInFailedState(dstConfig);
                     }
                  }
               }
            }
         } catch (Exception e) {
            logger.error("Unable to do destination cleanup for migration config : {}.", dstConfig, e);
         }
      }
   }

   private void doSrcCleanupInPool(String srcPoolName) {
      logger.info("Invoking source cleanup in pool : {}.", srcPoolName);
      PoolResource poolResource = poolResourceService.getPoolResource(srcPoolName);
      JdbcMigrationConfigDao configdao = poolResource.getDao(JdbcMigrationConfigDao.class);
      JdbcMigrationStatusDao statusdao = poolResource.getDao(JdbcMigrationStatusDao.class);
      List<MigrationConfig> migrationConfigList = configdao.getUnfinishedSrcMigrationConfig(srcPoolName);
      logger.info(" {} unfinised migration config found at source array.", migrationConfigList.size());
      for (MigrationConfig srcConfig : migrationConfigList) {
         try {
            MigrationStatus migrationStatus = statusdao.findByGuid(srcConfig.getGuid());
            // Configs with no status row are skipped entirely, so their cleanup flag is never
            // touched here.
            if (migrationStatus != null) {
               if ((migrationStatus.getCurrentStatus() == MigrationStatus.State.ERROR)
                  && (srcConfig.isSrcFailureCleanupPending())) {
                  logger.info("Retrying source cleanup in error case for migration config : {} .", srcConfig);
                  // Source cleanup after an error is retried only while the failure-cleanup flag
                  // is still set.
                  cleanUpAtFailedState(srcConfig);
                  srcConfig.setSrcFailureCleanupPending(false);
               } else if (migrationStatus.getCurrentStatus() == MigrationStatus.State.ABORTING) {
                  logger.info("Retrying source cleanup in aborting case for migration config : {} .", srcConfig);
                  // An interrupted abort is resumed by running the abort again. The flag is then
                  // cleared and persisted below.
                  abortMigration(srcConfig, true);
                  srcConfig.setSrcFailureCleanupPending(false);
               }
               // This runs for every config that has a status row, even when neither branch
               // matched. In that case the flag is written back unchanged.
               configdao.updateSrcCleanupPendingFlag(srcConfig);
            }
         } catch (Exception e) {
            logger.error("Unable to do source cleanup for migration config : {}.", srcConfig, e);
         }
      }
   }

   private void runMigrationTask(MigrationTask migrationTask, MigrationConfig config, Map<String, String> statusMap,
      MigrationProcess process, boolean resume, boolean migratePrimeSnap) throws Exception {
      String lastHistoricalSnap = null;
      if (!migratePrimeSnap) {

         // The process is checked for interruption before each long step, so an abort takes effect
         // between phases rather than partway through one.
         checkMigrationProcessInterrupt(process);

         // The presence of either preprime_snap or prime-snap on the source shows the historical
         // phase already finished. Historical snapshots are then not resent on a rerun.
         if (!libzfs.exists(migrationTask.getSrcPath() + "@" + "preprime_snap")
            && !libzfs.exists(migrationTask.getSrcPath() + "@" + "prime-snap")) {

            lastHistoricalSnap = sendHistoricalSnapshots(migrationTask, config, statusMap, process, resume);
         }
      } else {

         checkMigrationProcessInterrupt(process);
         // Project tasks do nothing in the prime phase; only dataset tasks send preprime and prime
         // snapshots.
         if (!migrationTask.isProjectMigrationTask()) {
            if (!libzfs.exists(migrationTask.getSrcPath() + "@" + "prime-snap")) {
               lastHistoricalSnap = sendPreprimeSnapshot(migrationTask, statusMap, process, resume);
            } else {
               lastHistoricalSnap = "preprime_snap";
            }

            checkMigrationProcessInterrupt(process);
            sendPrimeSnapshot(migrationTask, lastHistoricalSnap, statusMap, process);
         }
      }
   }

   private String sendHistoricalSnapshots(MigrationTask migrationTask, MigrationConfig config,
      Map<String, String> statusMap, MigrationProcess migrationProcess, boolean resume) throws Exception {

      logger.info("Start sending historical snapshots for {}", migrationTask.getSrcPath());
      PoolResource poolResource = poolResourceService.getPoolResource(migrationTask.getSrcPoolName());
      JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
      JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);

      runPreChecks(migrationTask);
      ReplicationConfig replicationConfig = null;
      List<ReplicationTask> replicationTaskList = new ArrayList<ReplicationTask>();

      // A fresh run always creates a new replication config and task list. A resumed run reuses
      // what is stored for this dataset.
      if (!resume) {
         // prepare replication config
         replicationConfig = prepareReplicationConfig(migrationTask);
         // Saving the replication config to db
         logger.debug("Saving replication config to db for {}: ", migrationTask.getSrcPath());
         // The instance returned by insert is the one used from here on, including its id for the
         // task lookup.
         replicationConfig = replicationConfigDao.insert(replicationConfig);

         // prepare replication task list
         replicationTaskList = prepareReplicationTask(migrationTask, config, replicationConfig);

         // Saving the replication task to db
         logger.debug("Saving replication tasks to db for {}", migrationTask.getSrcPath());
         logger.trace("Replication task list {}", replicationTaskList);
         // A failed task insert leaves the config row in the database. A later resume finds that
         // config and rebuilds its tasks.
         try {
            JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
            dao.insert(replicationTaskList);
         } catch (RuntimeException e) {
            String message =
               "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() + "' Remote:'"
                  + replicationConfig.getRemoteHost() + "') tasks to database";
            logger.error(message);
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);


         }

      } else {
         logger.debug("Since resume is true, loading replication config  and replication tasks from  db for '{}' ",
            migrationTask.getSrcPath());
         replicationConfig = getReplicationConfigForSourceDataset(migrationTask.getSrcPoolName(),
            migrationTask.getSrcProjectName(), new ArrayList<String>(Arrays.asList(migrationTask.getSrcDatasetName())));

         // The config and tasks are deleted only after a successful replication. With no stored
         // config, any snapshot already on the destination means this phase completed earlier, and
         // null is returned.
         if (replicationConfig == null) {
            List<Snapshot> snapshotList = (List<Snapshot>)invoke("getSnapshotListForDst", new Class[] { MigrationTask.class },
               new Object[] {migrationTask}, migrationProcess);
            if (snapshotList.size() > 0) {
               logger.debug("Historical snapshots already migrated for {}. Proceeding with next task",
                  migrationTask.getSrcPath());
               return null;
            }

            // prepare replication config
            replicationConfig = prepareReplicationConfig(migrationTask);
            // Saving the replication config to db
            logger.debug("Saving replication config to db for {} ", migrationTask.getSrcPath());
            replicationConfig = replicationConfigDao.insert(replicationConfig);
         }

         replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());

         // A stored config can have no tasks if the task insert failed after the config insert.
         // The tasks are regenerated so the resume can still proceed.
         if (replicationTaskList.size() == 0) {
            // prepare replication task list
            replicationTaskList = prepareReplicationTask(migrationTask, config, replicationConfig);

            // Saving the replication task to db
            logger.debug("Saving replication tasks to db for {}: {}", migrationTask.getSrcPath(), replicationTaskList);
            try {
               JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
               dao.insert(replicationTaskList);
            } catch (RuntimeException e) {
               String message =
                  "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() + "' Remote:'"
                     + replicationConfig.getRemoteHost() + "') tasks to database";
               logger.error(message);
               throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);

            }
         }
      }
      checkMigrationProcessInterrupt(migrationProcess);

      // running replication
      String lastSnapshot = runReplicationForMigration(replicationConfig, replicationTaskList, statusMap, migrationProcess, migrationTask);
      logger.info("Replication completed for {}. Deleting replication config for historical snapshot from db.",
         migrationTask.getSrcPath());

      // delete replication config form DB if replication is success
      replicationConfigService.deleteConfig(replicationConfig);
      replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);
      return lastSnapshot;
   }

   private String sendPreprimeSnapshot(MigrationTask migrationTask, Map<String, String> statusMap,
      MigrationProcess process, boolean resume) throws Exception {

      String preprimeSnap = "preprime_snap";
      logger.info("Start taking preprime snapshot with name {}...", preprimeSnap);

      PoolResource poolResource = poolResourceService.getPoolResource(migrationTask.getSrcPoolName());
      JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
      JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);


      checkMigrationProcessInterrupt(process);

      ReplicationConfig replicationConfig = null;
      List<ReplicationTask> replicationTaskList = new ArrayList<ReplicationTask>();

      ZFSObject z;
      // The snapshot is created only when absent, so a retry after a partial run does not try to
      // recreate an existing name.
      if (!libzfs.exists(migrationTask.getSrcPath() + "@" + "preprime_snap")) {
         z = libzfs.open(migrationTask.getSrcPath());
         ZFSSnapshot snapshot = z.createSnapshot(preprimeSnap, false);

         snapshotService.setQuiesceResult(snapshot.getName(), "no", "");
         snapshot.dispose();
         z.dispose();
      } else {
         logger.info("Preprime snapshot already exists on source dataset {}.", migrationTask.getSrcPath());
      }

      // The resume handling matches the historical phase. Stored config and tasks are reused, and
      // missing tasks are regenerated.
      if (!resume) {
         // prepare replication config
         replicationConfig = prepareReplicationConfig(migrationTask);
         // Saving the replication config to db
         logger.debug("Saving replication config for preprime snapshot to db for {}: ", migrationTask.getSrcPath());
         replicationConfig = replicationConfigDao.insert(replicationConfig);

         // prepare replication task list
         replicationTaskList = prepareReplicationTaskForPreprime(migrationTask, replicationConfig, process);
         // Saving the replication task to db
         logger.debug("Saving replication tasks for preprime snapshot to db for {}: {}", migrationTask.getSrcPath(),
            replicationTaskList);
         try {
            JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
            dao.insert(replicationTaskList);
         } catch (RuntimeException e) {
            String message =
               "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() + "' Remote:'"
                  + replicationConfig.getRemoteHost() + "') tasks to database";
            logger.error(message);
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);

         }

      } else {
         logger.debug("Since resume is true, loading replication config  and replication tasks from  db for '{}' ",
            migrationTask.getSrcPath());
         replicationConfig = getReplicationConfigForSourceDataset(migrationTask.getSrcPoolName(),
            migrationTask.getSrcProjectName(), new ArrayList<String>(Arrays.asList(migrationTask.getSrcDatasetName())));

         if (replicationConfig == null) {
            List<Snapshot> snapshotList = (List<Snapshot>)invoke("getSnapshotListForDst", new Class[] { MigrationTask.class },
               new Object[] {migrationTask}, process);
            boolean snapshotFound = false;

            // The name match is case-insensitive. Finding preprime_snap on the destination means
            // it was already sent, so the prime step can continue from it.
            for (Snapshot snap : snapshotList) {
               if (snap.getSnapshotName().equalsIgnoreCase("preprime_snap")) {
                  snapshotFound = true;
               }
            }

            if (snapshotFound) {
               logger.debug("Preprime snapshot already migrated for {}. Proceeding with migrating prime snapshot.",
                  migrationTask.getSrcPath());
               // The returned name is used as the base snapshot for sending the prime snapshot.
               return "preprime_snap";
            }

            // prepare replication config
            replicationConfig = prepareReplicationConfig(migrationTask);
            // Saving the replication config to db
            logger.debug("Saving replication config to db for {} ", migrationTask.getSrcPath());
            replicationConfig = replicationConfigDao.insert(replicationConfig);
         }

         logger.debug("Since resume is true, loading replication tasks from db for {}.", migrationTask.getSrcPath());
         replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());

         if (replicationTaskList.size() == 0) {
            // prepare replication task list
            replicationTaskList = prepareReplicationTaskForPreprime(migrationTask, replicationConfig, process);
            // Saving the replication task to db
            logger.debug("Saving replication tasks for preprime snapshot to db for {}: {}", migrationTask.getSrcPath(),
               replicationTaskList);
            try {
               JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
               dao.insert(replicationTaskList);
            } catch (RuntimeException e) {
               String message =
                  "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() + "' Remote:'"
                     + replicationConfig.getRemoteHost() + "') tasks to database";
               logger.error(message);
               throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
            }
         }

      }
      checkMigrationProcessInterrupt(process);

      // running replication
      String lastSnapshot = runReplicationForMigration(replicationConfig, replicationTaskList, statusMap, process, migrationTask);
      logger
         .info(
            "Replication completed for preprime snapshot for  {}. Deleting replication config for preprime snapshot from db.",
            migrationTask.getSrcPath());
      replicationConfigService.deleteConfig(replicationConfig);
      replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);
      // This is the last snapshot replicated, which runMigrationTask passes on as the base for the
      // prime snapshot.
      return lastSnapshot;
   }

    private void sendPrimeSnapshot( MigrationTask migrationTask, String lastHistoricalSnap, Map<String, String> statusMap,
            MigrationProcess process) throws Exception {
        String primeSnapshotName = "prime-snap";
        Volume dstVolume = null;
        String srcVolumeDatasetName = migrationTask.getSrcPath();
        PoolResource poolResource = poolResourceService.getPoolResource(migrationTask.getSrcPoolName());
        JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
        JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);
        Volume srcVolume = (Volume) subProjectService.getSubProject(srcVolumeDatasetName);
        logger.info("Start taking prime snapshot with name {}...", primeSnapshotName);
        String migrationPeerName = migrationHelperService.scanLun(srcVolume.getPoolName(),srcVolume.getLuName());
        StmfLu srcStmflu = new StmfLu(srcVolume.getLuName());
        logger.debug("Source lu migration State :: {}",srcStmflu.getMigrationState());
        // Checked before the destination is asked to set up the prime snapshot, so a paused,
        // aborted or abandoned process does no remote work.
        checkMigrationProcessInterrupt(process);
        dstVolume = (Volume) invoke("sendPrimeSnapAtDst", new Class[] { MigrationTask.class }, new Object[] {migrationTask }, process);
        // The send is skipped when the source already has "prime-snap", so a resumed migration
        // does not start the prime snapshot send again.
        if(!libzfs.exists(migrationTask.getSrcPath() + "@" + primeSnapshotName)){
            LibStmf.luMigStartSend(dstVolume.getLuName(),primeSnapshotName,migrationPeerName);
        }else{
            logger.info("Prime snapshot already exist on source dataset with name {}. ", migrationTask.getSrcPath() + "@" + primeSnapshotName);
        }
        // The prime snapshot send is expected to leave the source LU in "Sync in progress"; any
        // other state stops the migration here, before any replication config or task is written.
        if(!(srcStmflu.getMigrationState().equalsIgnoreCase("Sync in progress"))){
            throw new MigrationException(MigrationException.MigrationErrorCode.UNKNOWN, "Invaild migration state detected for lu : " +srcVolume.getLuName());
        }
        ReplicationConfig replicationConfig = null;
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        // Check whether replication config in db is exist for part of migration task or not
        replicationConfig = getReplicationConfigForSourceDataset(migrationTask.getSrcPoolName(), migrationTask.getSrcProjectName(),
                new ArrayList<String>(Arrays.asList(migrationTask.getSrcDatasetName())));
        // An existing config for this source dataset means an earlier run got this far. It is
        // reused so its stored tasks are found by config id below.
        if(replicationConfig != null){
            logger.info("Since resume is true, loading replication config from  db for {}.", migrationTask.getSrcPath());
        }else{
            logger.info("Creating new replication config for prime snapshot for task {}.", migrationTask.getSrcPath());
            replicationConfig = prepareReplicationConfig(migrationTask);
            replicationConfig = replicationConfigDao.insert(replicationConfig);
        }
        replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());
        // Tasks already stored for the config are replayed as they are. A new task is built only
        // when none exist.
        if(replicationTaskList.size() > 0){
            logger.debug("Since resume is true, loading replication tasks from db for {}.", migrationTask.getSrcPath());
        }else{
            int execOrder = 0;
            ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, migrationTask.getSrcDatasetName());
            replicationTask.setDstDataSet(migrationTask.getDstPath());
            replicationTask.setExecOrder(execOrder++);
            replicationTask.setEndSnapshot(primeSnapshotName);
            // The incremental range runs from the last historical snapshot when one is given, else
            // from the snapshot the destination reports as latest, and always ends at
            // "prime-snap".
            if (lastHistoricalSnap != null) {
                replicationTask.setStartSnapshot(lastHistoricalSnap);
            } else {
                replicationTask.setStartSnapshot((String) invoke("getLatestSnapshot", new Class[] { MigrationTask.class },
                        new Object[] { migrationTask }, process));
            }
            // Force rollback lets the destination discard changes made after the start snapshot so
            // the incremental stream can be applied.
            replicationTask.setForceRollback(true);
            // Sync replication is set only when a destination dataset name is given.
            if(!StringUtil.isEmpty(migrationTask.getDstDatasetName())){
                replicationTask.setSyncrep(true);
            }
            replicationTaskList.add(replicationTask);
            logger.debug("Saving replication tasks for prime snapshot to db for {}: {}", migrationTask.getSrcPath(), replicationTaskList);
            try {
                JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                    dao.insert(replicationTaskList);
            } catch (RuntimeException e) {
                String message = "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() + "' Remote:'" + replicationConfig.getRemoteHost()
                        + "') tasks to database";
                logger.error(message);
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
            }
        }
        // Last interrupt check before replication starts. Once replication finishes, the config,
        // tasks and sync-done calls below run without further checks.
        checkMigrationProcessInterrupt(process);
        runReplicationForMigration(replicationConfig, replicationTaskList, statusMap, process, migrationTask);
        // The config and its tasks are removed only after replication returns, so a failure leaves
        // them in the database for a resume.
        logger.info("Replication completed for {}. Deleting replication config for prime snapshot from db.", migrationTask.getSrcPath());
        replicationConfigService.deleteConfig(replicationConfig);
        replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);
        logger.debug("Calling sync done for source and destination volumes.");
        // Sync done is sent on the source only if it is still syncing. The destination is then
        // always told to finish its side.
        if(srcStmflu.getMigrationState().equalsIgnoreCase("Sync in progress")){
            LibStmf.luMigSyncDone(srcVolume.getLuName());
        }
        invoke("callLuMigSyncDone", new Class[] { Volume.class, MigrationTask.class }, new Object[] { dstVolume, migrationTask },null);
    }

    private void cutOver(MigrationTask migrationTask) throws Exception{
        Volume srcVol = (Volume) subProjectService.getSubProject(migrationTask.getSrcPath());
        StmfLu srcStmflu = LibStmf.getLuByName(srcVol.getLuName());
        String migrationStatus = srcStmflu.getMigrationState();
        String remoteSyncMode = srcStmflu.getRemoteSyncMode();
        // Sync finish on the source runs only when the LU is "Giveover Ready" and holds the SOURCE
        // role. The destination cutover is attempted either way.
        if ((migrationStatus.equals("Giveover Ready")) && (remoteSyncMode.equals("SOURCE"))) {
            migrationHelperService.callLuMigSyncFinish(srcVol);
            logger.info("Successfully called migration sync finish on source array for volume {}.", srcVol);
        }
        try{
            invoke("cutOverAtDst", new Class[] { MigrationTask.class,Volume.class }, new Object[] {migrationTask,srcVol},null);
            logger.info("Successfully called migration sync finish on destination array for volume {}.", srcVol);
        }catch(Exception e){
            logger.error("Unable to do cutover at destination for migration task : {}", migrationTask);
            throw e;
        }
    }

    private byte[] getPgrFile(Volume vol){
        // The file sits at the pool root with a leading dot and the LU name in lower case, for
        // example pool "p1" and LU "ABC" give "/p1/.abc.pgr".
        String pgrFilePath = "/" + vol.getPoolName() + "/."+ vol.getLuName().toLowerCase() +".pgr";
        File f = new File(pgrFilePath);
        if(!f.exists()){
            logger.error("Unable to copy pgr file '" + pgrFilePath + "' to the destination as the pgr file does not exists on source.");
        }
        FileInputStream fis = null;
        // The buffer is sized from the file length, so the whole file is expected in one read.
        byte[] pgrByteArray = new byte[(int) f.length()];
        try {
            fis = new FileInputStream(f);
            fis.read(pgrByteArray);
        }catch(Exception e) {
            logger.error("Error while reading pgr file '"+pgrFilePath+"'.",e);
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return pgrByteArray;
    }

    // No pre-checks are performed yet.
    private void runPreChecks(MigrationTask task) {
    }

    private ReplicationConfig prepareReplicationConfig(MigrationTask task) {
        Project project = projectService.findProject(task.getSrcPoolName(), task.getSrcProjectName(), task.isLocal());
        ReplicationConfig config = new ReplicationConfig();
        config.setRemoteHost(task.getDstHostName());
        List<String> includedDataSet = new ArrayList<>();
        // An empty source dataset name leaves the included list empty.
        if(!StringUtil.isEmpty(task.getSrcDatasetName())){
            includedDataSet.add(task.getSrcDatasetName());
        }
        config.setIncludedDataSetList(includedDataSet);
        config.setProjectGuid(project.getGuid());
        config.setPoolName(task.getSrcPoolName());
        config.setProjectName(task.getSrcProjectName());
        config.setRemotePoolName(task.getDstPoolName());
        config.setRemoteProjectName(task.getDstProjectName());
        config.setBaseDataSetName(project.getZfsDataSetName());
        // The remote base dataset is always under "Local", for example pool "tank" and project
        // "proj" give "tank/Local/proj".
        config.setRemoteBaseDataSetName(task.getDstPoolName() + "/" + "Local" + "/" + task.getDstProjectName());
        config.setActiveSourceGuid(clusterService.getManagementGuid());
        // Each call makes a new config GUID, so every prepared config is distinct.
        config.setConfigGuid(UUID.randomUUID().toString());
        config.setScopeOption(ReplicationConfig.ScopeOption.MIGRATE);
        config.setChannelOption(ReplicationConfig.ChannelOption.SECURE);
        config.setCompressionOption(ReplicationConfig.CompressionOption.PLAN);
        // For migration, source is always push replication
        config.setSourceRole(true);
        return config;
    }

    public EventGeneralData getEventGeneralData(String uuid, String targetEntity, String errorMessage, MigrationConfig config, String extraInfo,
            Map<String, String> eventDescriptionParameters) {
        EventGeneralData eventGeneralData = new EventGeneralData(uuid, targetEntity, "migration-service",
                eventDescriptionParameters, errorMessage);
        eventGeneralData.setExtraInfo(extraInfo);
        // Events sent again with the same id update the existing record instead of adding a new
        // one.
        eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
        return eventGeneralData;
    }

    /**
     * Turns a "|"-separated state history into display messages in the same order. Names that are
     * not known states are kept as they are.
     */
    public static List<String> stateToMessageList(String extraInfo) {
        List<String> stateMessageList = new ArrayList<>();
        // The bar is escaped because split takes a regular expression.
        String[] split = extraInfo.split("\\|");
        for (String stateName : split) {
            MigrationStates state = MigrationStates.getState(stateName);
            if (state != null) {
                String message = state.getMessage();
                stateMessageList.add(message);
            }else {
                stateMessageList.add(stateName);
            }
        }

        return stateMessageList;
    }

    public IEventSpecificDataIF getEventSpecificData(String extraInfo, MigrationConfig config) {
        List<String> stateMessageList = stateToMessageList(extraInfo);

        MigrationProcessEventData migrationProcessEventData;
        // Project-level migration reports no dataset. Otherwise the first source dataset is used,
        // so the list must not be empty.
        if (config.isProjectLevelMigration()) {
            migrationProcessEventData = new MigrationProcessEventData(config.getSrcPoolName(), config.getSrcProjectName(),
                    config.getDstHostName(), config.getDstPoolName(), config.getDstProjectName(), stateMessageList);
        } else {
            migrationProcessEventData = new MigrationProcessEventData(config.getSrcPoolName(), config.getSrcProjectName(),
                    config.getSrcDatasetList().get(0), config.getDstHostName(), config.getDstPoolName(), config.getDstProjectName(),
                    config.getDstDatasetName(), stateMessageList);
        }

        return new MigrationEventData(migrationProcessEventData);
    }

    /**
     * Starts a new event whose history holds only this state.
     */
    private MigrationEventIF sendMigrationEvent(String uuid, String targetEntity, MigrationEventTypeIF eventTypeIF,
            MigrationStates state, String errorMessage, MigrationConfig config, Map<String, String> eventDescriptionParameters) {
        EventGeneralData eventGeneralData = getEventGeneralData(uuid, targetEntity, errorMessage, config, state.name(),
                eventDescriptionParameters);
        eventGeneralData.setSubState(state.name());
        IEventSpecificDataIF migrationEventData = getEventSpecificData(state.name(), config);
        MigrationEventIF migrationEvent = (MigrationEventIF) eventCreatorIF.createAndSendEvent(MigrationEventIF.class,
                eventTypeIF, eventGeneralData, migrationEventData);
        return migrationEvent;
    }

    /**
     * Create new event with addition state information based on previous event record.
     */
    private MigrationEventIF createMigrationEvent(SystemEventLogIF migrationEventLog, MigrationConfig config,
            MigrationEventTypeIF eventTypeIF, MigrationStates state, String errorMessage, Map<String, String> eventDescriptionParameters) {
        String extraInfo = migrationEventLog.getExtraInfo();
        // Appends the state to the history stored with the previous event, unless it is already
        // the last entry. For example "A|B" plus B stays "A|B", while "A|B" plus C becomes
        // "A|B|C".
        if (StringUtil.isEmpty(extraInfo)) {
            extraInfo = state.name();
        } else {
            String[] split = extraInfo.split("\\|");
            boolean equals = split[split.length - 1].equals(state.name());
            if (!equals) {
                extraInfo = extraInfo.concat("|").concat(state.name());
            }
        }

        // The job id and target entity come from the previous record, so the new event refers to
        // the same migration.
        EventGeneralData eventGeneralData = getEventGeneralData(migrationEventLog.getJobId(),
                migrationEventLog.getTargetEntity(), errorMessage, config, extraInfo, eventDescriptionParameters);
        eventGeneralData.setSubState(state.name());
        IEventSpecificDataIF migrationEventData = getEventSpecificData(extraInfo, config);
        return (MigrationEventIF) eventCreatorIF.createNewEvent(MigrationEventIF.class, eventTypeIF, eventGeneralData,
                migrationEventData);
    }

    /**
     * Like createMigrationEvent, but the event is also sent.
     */
    private MigrationEventIF sendMigrationEvent(SystemEventLogIF migrationEventLog, MigrationEventTypeIF eventTypeIF,
            MigrationStates state, MigrationConfig config, String errorMessage, Map<String, String> eventDescriptionParameters) {
        MigrationEventIF migrationEvent = createMigrationEvent(migrationEventLog, config, eventTypeIF, state, errorMessage,
                eventDescriptionParameters);
        migrationEvent.sendEvent();
        return migrationEvent;
    }

    /**
     * Finds the migration-category event record for a job id.
     */
    public SystemEventLogIF getMigrationEventLog(String jobId) {
        return sysDaoIF.getByJobIdAndEventType(jobId, MigrationEventCategoryIF.MIGRATION.getEventCategoryName());
    }

    /**
     * This method checks whether migration process is interrupted or not.
     * Currently supported interrupts are 1)ABORTED 2)ABONDONED 3)PAUSED
     */
    private void checkMigrationProcessInterrupt(MigrationProcess process) {
        // Checked in this order, so an aborted process reports ABORTING even when it is also
        // paused or abandoned.
        if (process.isAborted()) {
            throw new MigrationException(MigrationException.MigrationErrorCode.ABORTING, "Aborting Migration process " + process + ".");
        }
        if (process.isAbandoned()) {
            throw new MigrationException(MigrationException.MigrationErrorCode.ABANDONING, "Abandoning Migration process " + process + ".");
        }
        if (process.isPaused()) {
            throw new MigrationException(MigrationException.MigrationErrorCode.PAUSING, "Pausing Migration process " + process + ".");
        }
    }

    /**
     * This method checks whether replication process is interrupted or not. Currently supported interrupts are 1)ABORTED
     * 2)ABONDONED 3)PAUSED
     */
    private void checkReplicationProcessInterrupt(ReplicationProcess process) {
        // Same order as the migration check: abort, then abandon, then pause.
        if (process.isAborted()) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABORTING, "Aborting replication process " + process + ".");
        }
        if (process.isAbandoned()) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABANDONING, "Abandoning replication process " + process + ".");
        }
        if (process.isPaused()) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.PAUSING, "Pausing replication process " + process + ".");
        }
    }

    /**
     * The first snapshot counts its full referenced space and each later one only its used space.
     * For example 10 GB referenced plus 1 GB and 2 GB used give 13 GB.
     */
    private double getSnapshotSize(MigrationConfig migrationConfig) {
        double totalSnapshotSize = 0;
        List<Snapshot> snapshotList = getSrcFilteredSnapshotList(migrationConfig, null);
        if (snapshotList.size() > 0) {
            double refSpace = snapshotList.get(0).getRefSpaceInBytes();
            totalSnapshotSize = totalSnapshotSize + refSpace;
        }
        for (int i = 1; i < snapshotList.size(); i++) {
            totalSnapshotSize = totalSnapshotSize + snapshotList.get(i).getUsedSpaceInBytes();
        }
        return totalSnapshotSize;
    }

    @Override
    @RemotingInclude
    @Secured({ "object#data#update_replication", "method#replication#operate" })
    @AutoForward
    public void saveSnapshotData(MigrationConfig config) {
        MigrationStatus mStatus = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
        // Changes are allowed only when there is no status yet or the migration is ABORTED or in
        // ERROR.
        if (mStatus != null && mStatus.getCurrentStatus() != MigrationStatus.State.ABORTED && mStatus.getCurrentStatus() != MigrationStatus.State.ERROR) {
            throw new ZebiException("Migration status should be in aborted or error state to modify snapshot settings.");
        }

        logger.info("Saving snapshot data for config {}", config);
        migrationHelperService.saveSnapshotDataHelper(config.getSrcPoolName(), config);
    }

    @Override
    @RemotingInclude
    @Secured({ "object#data#update_replication", "method#replication#operate" })
    @AutoForward
    public void saveSettingsData(MigrationConfig config) {
        MigrationStatus mStatus = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
        // Same rule as for snapshot settings: no status, ABORTED or ERROR.
        if (mStatus != null && mStatus.getCurrentStatus() != MigrationStatus.State.ABORTED && mStatus.getCurrentStatus() != MigrationStatus.State.ERROR) {
            throw new ZebiException("Migration status should be in aborted or error state to modify migration settings.");
        }

        logger.info("Saving settings data for config {}", config);
        migrationHelperService.saveSettingsDataHelper(config.getSrcPoolName(), config);
    }

    @Override
    @Secured("auth#")
    @RemotingInclude
    @AutoForward
    public Double getEstimatedDataSize(MigrationConfig migrationConfig) {
        Double estimatedSize = new Double(0);
        // Sums the referenced bytes of every source dataset. For example 4 GB and 6 GB give 10 GB.
        for (String migrateVolume : migrationConfig.getSrcDatasetList()) {
            String path = migrationConfig.getSrcDatasetPath(migrateVolume);
            ZFSObject sourceZFS = libzfs.open(path);
            long referenced = sourceZFS.getZfsPropertyLong(zfs_prop_t.ZFS_PROP_REFERENCED);
            // Each handle is disposed right after its property is read, before the next dataset is
            // opened.
            sourceZFS.dispose();
            estimatedSize += referenced;
        }
        return estimatedSize;
    }

    /**
     * Total estimate is the snapshot size plus the current data size of the source datasets.
     */
    private double getEstimatedSize(MigrationConfig migrationConfig) {
        double totalSnapshotSize = getSnapshotSize(migrationConfig);

        double totalDataSize = getEstimatedDataSize(migrationConfig);

        return totalSnapshotSize + totalDataSize;

    }
	
	/**
	 * Returns false as soon as one volume task has its data path switched or its LU is in Presync
	 * with remote sync mode TRANSITION or TARGET. Project tasks are skipped, so an empty or
	 * project-only task list counts as abortable.
	 */
	public boolean isAbortAble(MigrationConfig config) {
		boolean isAbortAble = true;
		logger.info("Checking if migration config : {} is abortable or not...", config);
		PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
		JdbcMigrationTaskDao taskDao = poolResource.getDao(JdbcMigrationTaskDao.class);
		List<MigrationTask> taskList = taskDao.findByGuid(config.getId());
		for (MigrationTask task : taskList) {
			
			// ignore project migration task.
			if (task.isProjectMigrationTask())
				continue;
			
			// Get the LU which needs to be checked.
			Volume vol = (Volume) subProjectService.getSubProject(task.getSrcPath());
			
			// This LU is built from the name alone and is only used to compare its dataset with
			// the volume's. The live LU state is read afterwards through LibStmf.
			StmfLu srcStmflu = new StmfLu(vol.getLuName());
			// Check if data path is switched
			if (!srcStmflu.getDatasetName().equalsIgnoreCase(vol.getZfsDataSetName())) {
				isAbortAble = false;
				break;
			}
			// Migration state and remote sync mode are read from the LU that LibStmf looks up by
			// name.
			srcStmflu = LibStmf.getLuByName(vol.getLuName());
			String migrationStatus = srcStmflu.getMigrationState();
			String remoteSyncMode = srcStmflu.getRemoteSyncMode();
			if (migrationStatus.equals("Presync") &&
				(remoteSyncMode.equals("TRANSITION") || remoteSyncMode.equals("TARGET"))) {
				isAbortAble = false;
				break;
			}
		}
		
		if (isAbortAble) {
			logger.info("Migration config : {} is abortable.", config);
		} else {
			logger.info("Migration config : {} is not abortable.", config);
		}
		return isAbortAble;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({"object#data#update_replication","method#replication#operate"})
	public void abortMigration(MigrationConfig config) {
		// An external request always runs the state checks that the internal path skips.
		abortMigration(config, false);
	}

	private void abortMigration(MigrationConfig config, boolean internal) {
		if (null == config) {
			throw new ZebiException("Invalid migration config.");
		}

		// This runs before the ready and ID checks. An LU in a late migration stage blocks the
		// abort whatever state is stored.
		if (!isAbortAble(config)) {
			throw new MigrationException(MigrationErrorCode.NOT_ABORTABLE, "This migration job cannot be aborted. Please wait for it to complete. ");
		}

		MigrationProcess process = activeMigrationGroup.get(config.getGuid());
		String jobId = config.getJobId();
		PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
		JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);
		JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
		JdbcMigrationTaskDao taskDao = poolResource.getDao(JdbcMigrationTaskDao.class);
		JdbcReplicationConfigDao repConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
		MigrationStatus status = null;

		try {
			logger.trace("Invoking Abort Migration for config:{}.", config);
			if (!serviceReady) {
				throw new ZebiException("Migration service is not ready yet.");
			}

			Long id = config.getId();
			if (null == id) {
				throw new MigrationException(MigrationErrorCode.CONFIG_ERROR, "Invalid migration configuration (No ID)");
			}
			
			status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
			if (status == null) {
				throw new MigrationException(MigrationErrorCode.UNKNOWN, "Migration status is not found for migration config = "+config);
			}

			boolean runningState = status.isRunningState();
			logger.info("Current state = {} of the migration config = {}", status.getCurrentStatus(), config);
			// With internal set, the ABORTING, ABORTED and running checks are bypassed. Only the
			// state change below is applied.
			synchronized (activeMigrationGroup) {
				if (!internal) {
					// check the running state.
					if (status.getCurrentStatus() == State.ABORTING) {
						throw new MigrationException(MigrationErrorCode.NOT_ABORTABLE, "This migration job is being aborted. Please wait for it to complete. ");
					} else if (status.getCurrentStatus() == State.ABORTED) {
						throw new MigrationException(MigrationErrorCode.ABORTED, "This migration job is already aborted. ");
					}

					if (!runningState) {
						throw new MigrationException(MigrationErrorCode.NOT_ABORTABLE, "Migration status should be running to abort. ");
					}
				}
	
				// ABORTING is persisted here only for an in-memory process. Without one, the else
				// branch below persists it instead.
				if (process != null && process.getStatus() != null) {
					process.getStatus().setCurrentStatus(State.ABORTING);
					status.setCurrentStatus(State.ABORTING);
					status.setErrMessageForUser("Migration is being aborted.");
					status.setErrMsg("Migration is being aborted.");
					statusDao.update(status);
				}
			}

			if (null != process) {
				logger.debug("Aborting Migration process for config = {}", config);
				// A failure to stop or delete the replication is logged and swallowed, so
				// process.abort() still runs.
				try {
					ReplicationConfig replicationConfig = getReplicationConfigForSourceDataset(config.getSrcPoolName(), config.getSrcProjectName(), config.getSrcDatasetList());
					if (replicationConfig != null) {
						replicationService.abortReplication(replicationConfig, false);
						replicationConfigService.deleteConfig(replicationConfig);
					}
				} catch (Exception e) {
					logger.error("Unable to abort replication process. ", e);
				}
				process.abort();
			} else {
				// no active process for this migration; abort it directly.
				try {
					// The process is registered under the guid while its tasks are aborted. The
					// finally block removes it whether or not the abort succeeds.
					synchronized (this) {
						process = new MigrationProcess(config, status);
						process.getStatus().setCurrentStatus(State.ABORTING);
						status.setCurrentStatus(State.ABORTING);
						status.setErrMessageForUser("Migration is being aborted.");
						status.setErrMsg("Migration is being aborted.");
						statusDao.update(status);
						process.abort();
						activeMigrationGroup.put(config.getGuid(), process);
					}
					
					// abort the migration tasks
					List<MigrationTask> taskList = taskDao.findByGuid(config.getId());
					abortMigrationProcess(status, config, taskList, jobId);

					// ABORTED is stored only if abortMigrationProcess returns normally. On an
					// exception the stored state stays ABORTING.
					status.setCurrentStatus(State.ABORTED);
					status.setErrMessageForUser("Migration is aborted.");
					status.setErrMsg("Migration is aborted.");
					statusDao.update(status);
					logger.debug("Migration process with config {} is aborted", config);
				} finally {
					synchronized (this) {
						activeMigrationGroup.remove(config.getGuid());
					}
				}
			}
			
			// The paused flag is cleared after an abort. A failure to save it is logged and does
			// not fail the abort.
			if (config.isPaused()) {
				config.setPaused(false);
				try {
					configDao.savePauseStatus(config);
					logger.debug("Paused flag set to {} successfully for migration config {}", config.isPaused(), config);
				} catch (Exception ex) {
					logger.error("Failed to update paused flag for migration config in DB. ", ex);
				}
			}
		} catch (MigrationException ex) {
			// A MigrationException is rethrown unchanged so callers keep its error code. Any other
			// exception is wrapped in a ZebiException.
			throw ex;
		} catch (Exception e) {
			throw new ZebiException(" Unable to abort migration. Error : " + e.getMessage(), e);
		}
	}

	
	/**
	 * The whole replication is rerun only after a POOL_OFFLINING or NETWORK_ERROR failure, and
	 * only once the destination dataset is found again. The loop has no overall limit, so it
	 * repeats as long as each failure is followed by a successful lookup.
	 */
	private String runReplicationForMigration(ReplicationConfig replicationConfig, List<ReplicationTask> replicationTaskList,	Map<String, String> statusMap, MigrationProcess migrationProcess, MigrationTask migrationTask) {
		MigrationConfig config = migrationProcess.getConfig();
		// try again while the destination dataset is still found after a disconnect
		while (true) {
			try {
				logger.trace("Running replication for migration config {}", config);
				return runReplicationForMigration(replicationConfig, replicationTaskList, statusMap, migrationProcess);
			} catch (MigrationException e) {
				if (e.getErrorCode() == MigrationErrorCode.POOL_OFFLINING || e.getErrorCode() == MigrationErrorCode.NETWORK_ERROR) {
					logger.error("Replication failed for migration task {}.", migrationTask, e);
					// check the dataset and continue..
					boolean datasetFound = false;
					// At most migrationDestinationDisconnectRetryCount lookups are made. With a
					// count of 0 the original exception is rethrown at once.
					for (int i = 0; i < migrationDestinationDisconnectRetryCount; i++) {
						logger.info("Retry count {} to connect destination.", i);
						try {
							// The delay is in seconds. For example, a delay of 30 sleeps 30000 ms
							// before each lookup.
							Thread.sleep(migrationDestinationDisconnectRetryDelay * 1000);
						} catch (InterruptedException ix) {
							logger.error("Unable to sleep the thread.", ix);
						}
						// do retry...
						try {
							// The partner service is resolved again on every attempt. Any lookup
							// failure counts as not found for that attempt.
							IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
							if (migrationTask.isProjectMigrationTask()) {
								Project p = service.getProjectByPath(migrationTask.getDstPath());
								// The task type decides whether the destination path is looked up
								// as a project or as a volume.
								if (p != null) {
									datasetFound = true;
									break;
								}
							} else {
								Volume v = service.getVolumeByPath(migrationTask.getDstPath());
								if (v != null) {
									datasetFound = true;
									break;
								}
							}
						} catch (Exception ex) {
							logger.error("Unable to get the destination dataset {}.", migrationTask.getDstPath(), ex);
							// ignore..
						}
					}
					if (!datasetFound) {
						throw e;
					}
				} else {
					throw e;
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}


    private String runReplicationForMigration(ReplicationConfig replicationConfig,
                                              List<ReplicationTask> replicationTaskList,
                                              Map<String, String> statusMap,
                                              MigrationProcess migrationProcess) {
        TaskEntry currentTaskEntry = null;
        long errorDatasent = 0;
        ReplicationProcess replicationProcess = new ReplicationProcess();
        replicationProcess.setConfig(replicationConfig);
        replicationProcess.setTaskList(replicationTaskList);
        replicationProcess.getStatus().setCurrentStatus(ReplicationStatus.State.START);
        ReplicationStatus status = replicationProcess.getStatus();

        replicationService.insertIntoReplicationCache(replicationConfig, replicationProcess);
        try {
            checkReplicationProcessInterrupt(replicationProcess);

            replicationService.updateTargetReplicationNetworks(replicationProcess);
            replicationService.setTaskReceiveCheckPoint(replicationProcess);
            replicationService.setEstimatedSize(replicationProcess);
            replicationService.synchReplicationTasksToDb(replicationProcess.getTaskList());

            String previousTaskDS = null;
            Long completeTaskDataSent = 0L;

            for (TaskEntry taskEntry : replicationProcess.getTaskEntryList()) {
                ReplicationTask task = taskEntry.getTask();
                try {
                    // Networks are refreshed per task. A failure here is only logged, and the task
                    // keeps whatever networks it already had.
                    List<ReplicationNetwork> targetNetworks = replicationService.getTargetReplicationNetworks(replicationProcess.getConfig());
                    task.setTargetNetworks(targetNetworks);
                } catch (Exception e) {
                    logger.error("Failed to update the task with replication network error:{}", e.getMessage());
                }
                checkReplicationProcessInterrupt(replicationProcess);
                // Set before the skip checks, so the next task sees the latest dataset visited
                // even if this one is skipped.
                previousTaskDS = task.getSrcDataSet();
                // A dataset being destroyed is marked completed and persisted, so it is not picked
                // up again.
                if (snapshotHelper.isInconsistent(task.getSrcDataSet())) {
                    logger.error("Dataset {} is being destroyed. Mark as completed", task.getSrcDataSet());
                    task.setCompleted(true);
                    replicationService.synchReplicationTaskToDb(task);
                    continue;
                }


                // The current task is set even for tasks already completed, before they are
                // skipped.
                replicationProcess.getConfig().setCurrentTask(task);
                if (task.isCompleted()) {
                    logger.trace("Replication task {} is already completed.", task);
                    continue;
                } else {
                    // currentTaskEntry is cleared before throwing, so the outer catch neither
                    // records sent bytes for nor aborts a task that never started.
                    if (migrationProcess.isAborted()) {
                        currentTaskEntry = null;
                        logger.debug("Aborting Replication process: {}", migrationProcess);
                        throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABORTING, "");
                    }
                    if (migrationProcess.isPaused()) {
                        currentTaskEntry = null;
                        logger.debug("Pausing Replication process: {}", migrationProcess);
                        throw new ReplicationException(ReplicationException.ReplicationErrorCode.PAUSING, "");
                    }
                    // Recorded only once the task is about to run, so the error handling below
                    // knows which entry was in flight.
                    currentTaskEntry = taskEntry;
                    taskEntry.setThread(Thread.currentThread());
                    logger.trace("Running replication task for {}.", task);
                    boolean waitingresume = false;
                    // Retries the same task until it either completes or throws. A missing start
                    // snapshot or a target in wait state loops again. A missing non-replica end
                    // snapshot falls through to the byte totals and the break below.
                    while (true) {
                        try {
                            checkReplicationProcessInterrupt(replicationProcess);
                            replicationService.runReplicationTask(replicationProcess, taskEntry, previousTaskDS,
                                    waitingresume, true, true);
                            checkReplicationProcessInterrupt(replicationProcess);
                            replicationService.completingReplicationTask(replicationProcess, taskEntry);
                        } catch (ReplicationException re) {
                            // create new source snapshot and
                            // restart replication
                            if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.START_SNAPSHOT_MISSING) {
                                replicationService.disposeSendResouce(taskEntry);
                                replicationService.setStartingSnapshot(task, replicationConfig);
                                continue;
                            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.END_SNAPSHOT_MISSING) {
                                // CASE: replica-xxx end snapshot is missing.
                                if (task.getEndSnapshot().startsWith("replica-")) {
                                    logger.error("Missing current replica- snapshot for task:{}", task);
                                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING, re.getMessage());
                                }

                                // the end snapshot is missing, so mark the
                                // task to completed
                                task.setCompleted(true);
                                replicationService.synchReplicationTaskToDb(task);
                                logger.info("Mark task: {} to completed as end snapshot or dataset doesn't exist anymore.", task);
                                status.incCompleteTask();
                                replicationService.disposeSendResouce(taskEntry);
                            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.TARGET_IN_WAIT_STATE) {
                                logger.error("Target is in waiting state, will try to resume task:{}", task);
                                // From here on every retry of this task passes waitingresume as
                                // true, so the target is asked to resume rather than start over.
                                waitingresume = true;
                                continue;
                            } else {
                                throw re;
                            }
                        }

                        statusMap.put("speed", String.valueOf(task.getSendSpeed()));
                        statusMap.put("currentTaskDataSent", String.valueOf(task.getDataSentForTask()));
                        // Running total over finished tasks, including a task closed because its
                        // end snapshot vanished.
                        completeTaskDataSent += task.getDataSentForTask();
                        statusMap.put("completeTaskDataSent", String.valueOf(completeTaskDataSent));
                        previousTaskDS = task.getSrcDataSet();

                        taskEntry.setThread(null);
                        taskEntry.setSocket(null);
                        taskEntry.setChannel(null);

                        break;
                    }
                }
            }
            // Errors while completing the process are logged and swallowed, so a finished transfer
            // is not reported as a failed migration.
            try {
                logger.debug("Replication config {} received {} bytes from zfs send. Estimated size = {}", replicationConfig, status.getDataSent(),
                        status.getTotalEstimatedSize());
                logger.debug("Percent complete = {}", status.getPercentComplete());

                completeReplicationProcess(replicationProcess);
            } catch (Throwable t) {
                logger.error("Unexpected exception in completing replication process", t);
            }
            // Reached only when no ReplicationException or other exception escaped the task loop.
            replicationService.removeFromReplicationCache(replicationConfig);
        } catch (ReplicationException re) {
            if (currentTaskEntry != null) {
                ReplicationTask currentTask = currentTaskEntry.getTask();
                // Bytes already sent for the interrupted task are stored on it through
                // addLastSentData.
                errorDatasent = currentTask.getDataSentForTask();
                currentTask.addLastSentData(errorDatasent);
            }
            if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.ABORTING) {
                // Clears this thread's interrupt flag so the cleanup calls that follow do not run
                // with an interrupt still pending.
                Thread.interrupted();
                status.setCurrentStatus(ReplicationStatus.State.ABORTING);
                if (null != currentTaskEntry) {
                    replicationService.abortReplicationTask(replicationProcess, currentTaskEntry);
                }
                replicationService.abortReplicationProcess(replicationProcess, false);
                throw new MigrationException(MigrationException.MigrationErrorCode.ABORTING, " Migration process is aborting. ");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.ABANDONING) {
                Thread.interrupted();
                status.setCurrentStatus(ReplicationStatus.State.ABANDONING);
                if (null != currentTaskEntry) {
                    replicationService.abandonReplicationTask(replicationProcess, currentTaskEntry);
                }
                replicationService.abandonReplicationProcess(replicationProcess, false);
                throw new MigrationException(MigrationException.MigrationErrorCode.ABANDONING, " Migration process is abandoning. ");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.PAUSING) {
                Thread.interrupted();
                status.setCurrentStatus(ReplicationStatus.State.PAUSING);
                replicationService.pauseReplicationProcess(replicationProcess, currentTaskEntry, false);
                throw new MigrationException(MigrationException.MigrationErrorCode.PAUSING, " Migration process is pausing. ");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.TARGET_POOL_VERSION_NOT_COMPATIBLE) {
                String msg = "Target pool version is not compatible to source pool version for replication.";
                if (status.isRunningState()) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);

                    status.setErrMsg(msg);
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser(msg);
                }
                replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);

                // Set again outside the running-state check, so the message is kept even when the
                // status had already left the running state.
                status.setErrMsg(msg);
                status.setErrMessageForUser(msg);
                throw new MigrationException(MigrationException.MigrationErrorCode.TARGET_POOL_VERSION_NOT_COMPATIBLE, " Destination pool version not compatible to source pool version for migration. ");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.POOL_OFFLINING) {
                logger.trace("Target pool is going offline.");
                if (status.isRunningState()) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    String msg = "Target pool is going offline.";

                    status.setErrMsg(msg);
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser(msg);
                }
                replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
                throw new MigrationException(MigrationException.MigrationErrorCode.POOL_OFFLINING, " Destination pool is going offline .");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING) {
                Thread.interrupted();
                status.setCurrentStatus(ReplicationStatus.State.ERROR);
                status.setErrMsg(re.getErrorMessage());
                status.setErrCode(re.getErrorCode());
                status.setErrMessageForUser(re.getErrorMessage());
                if (null != currentTaskEntry) {
                    replicationService.abortReplicationTask(replicationProcess, currentTaskEntry);
                }
                replicationService.abortReplicationProcess(replicationProcess, true, false);
                logger.error(" Replica snapshot missing. ", re);
                throw new MigrationException(MigrationException.MigrationErrorCode.UNKNOWN, " Unknown error has occurred . ");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.NETWORK_ERROR) {
                logger.trace("Network error has occured at destination.");
                if (status.isRunningState()) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    String msg = "Network error has occured at destination.";

                    status.setErrMsg(msg);
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser(msg);
                }
                replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
                throw new MigrationException(MigrationException.MigrationErrorCode.NETWORK_ERROR, " Network error has occured at destination.");
            } else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.CONFIG_ERROR) {
                logger.info("Target pool is going offline due to some config error.");
                if (status.isRunningState()) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    String msg = "Target pool is going offline due to some config error.";

                    status.setErrMsg(msg);
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser(msg);
                }
                replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
                throw new MigrationException(MigrationException.MigrationErrorCode.POOL_OFFLINING, " Destination pool is going offline.");
            } else {
                logger.error("In ReplicationRunner.", re);
                if (status.isRunningState()) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    status.setErrMsg(re.getErrorMessage());
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser("Unknown Replication Error has occurred in Replication Runner ");
                }
                replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
                // Error messages that equal the POOL_OFFLINING text are still reported as
                // POOL_OFFLINING, even though the code was something else.
                if (replicationProcess.getStatus().getErrMsg() != null && replicationProcess.getStatus().getErrMsg().
                        equalsIgnoreCase(ReplicationException.ReplicationErrorCode.POOL_OFFLINING.getErrorDetails().getErrorMessage())) {
                    throw new MigrationException(MigrationException.MigrationErrorCode.POOL_OFFLINING, " Destination pool is going offline .");
                } else {

                    throw new MigrationException(MigrationException.MigrationErrorCode.UNKNOWN, " Unknown error has occurred. ");
                }
            }
        } catch (Exception e) {
            String msg = "Unprocessed exception in Replication Runner.";
            logger.error(msg, e);
            ReplicationException.ReplicationErrorCode errcode = ReplicationException.ReplicationErrorCode.UNKNOWN;
            if (e instanceof ZFSException) {
                errcode = ReplicationException.ReplicationErrorCode.ZFS_ERROR;
            }
            // This ZebiException message is mapped to POOL_OFFLINING right away. Status is not
            // updated and the task is not failed on this path.
            if (e instanceof ZebiException) {
                if (e.getMessage().contains("Please check the network connection and make sure host")) {
                    throw new MigrationException(MigrationException.MigrationErrorCode.POOL_OFFLINING, " Destination pool is going offline.");
                }
            }
            if (status.isRunningState()) {
                status.setCurrentStatus(ReplicationStatus.State.ERROR);
                status.setErrMsg(e.getMessage());
                status.setErrCode(errcode);
                status.setErrMessageForUser(e.getMessage());

                // The call is made only for the exception it may throw. Its message and code then
                // replace the generic error text in the status.
                try {
                    //Note: following code is to get actual error details
                    replicationService.getReplicationTargetService(replicationConfig.getPeerGuid(), replicationConfig.getRemoteHost());
                } catch (ReplicationException re) {
                    status.setErrMsg(re.getMessage());
                    status.setErrCode(re.getErrorCode());
                    status.setErrMessageForUser(re.getMessage());
                }
            }
            replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
            throw new ZebiException("Unknown error has occurred. ");
        }
        // Returns the end snapshot of the last task in the list, whether or not that task ran.
        // Returns null when the list is empty.
        return (replicationTaskList.isEmpty() ? null : replicationTaskList.get(replicationTaskList.size() - 1).getEndSnapshot());
    }

    @Override
    public void abandonMigrationByPool(String poolName) {
        logger.debug("Abandon running migration process for the pool {}.", poolName);
        logger.debug("Pool : {} is removed, loading all migration config from activeMigrationGroup map.", poolName);
        // Any name that StringUtil.isEmpty treats as empty is rejected with a
        // NullPointerException, before the map is read.
        if (StringUtil.isEmpty(poolName)) {
            logger.error("Abandon migration called with empty pool name.");
            throw new NullPointerException("Pool Name can not be empty.");
        }
        Collection<MigrationProcess> procCollection = activeMigrationGroup.values();
        // Iterates a snapshot array because entries are removed from the live values view inside
        // the loop.
        MigrationProcess[] procArray = procCollection.toArray(new MigrationProcess[0]);
        for (MigrationProcess process : procArray) {
            if (poolName.equals(process.getConfig().getSrcPoolName())) {
                process.abandon();
                // Removing through the values view drops the matching map entry. This happens only
                // after abandon() has been called on the process.
                procCollection.remove(process);
            }
        }
    }


    /**
     * Every source dataset must resolve to a Volume, or the cast fails.
     */
    private void stmfLuMigResetAtSource(MigrationConfig migrationConfig) {
        // Reset the LU migration state on every source volume.
        for (String srcDatasetName : migrationConfig.getSrcDatasetList()) {
            String srcVolumeDatasetName = migrationConfig.getSrcDatasetPath(srcDatasetName);
            Volume srcVolume = (Volume) subProjectService.getSubProject(srcVolumeDatasetName);
            logger.info("Calling stmfLuMigReset on source Lu : '{}'", srcVolume.getLuName());
            volumeService.luMigReset(srcVolume.getLuName());
        }
    }

    /**
     * Steps run in order and stop at the first exception. Migration task rows are deleted last, so
     * any earlier failure leaves them in the database.
     */
    private void cleanUpAtSourceDuringAbortMigration(MigrationConfig migrationConfig) {
        logger.info("Invoking clean up at source during migration abort/failed case.");

        //Delete repl tasks from replication DB.
        deleteReplicationDBEntries(migrationConfig);

        //Set stmf lu prop REMOTE_SYNC_MODE to DISABLE on source if its value is SOURCE.
        for (String srcDatasetName : migrationConfig.getSrcDatasetList()) {
            String srcVolumeDatasetName = migrationConfig.getSrcDatasetPath(srcDatasetName);
            Volume srcVolume = (Volume) subProjectService.getSubProject(srcVolumeDatasetName);
            String srcRemoteSyncMode = migrationHelperService.getRemoteSyncMode(srcVolume);
            // Only SOURCE is switched to DISABLE. Every other remote sync mode is left as it is.
            if (srcRemoteSyncMode.equalsIgnoreCase("SOURCE")) {
                LibStmf.modifyLu(srcVolume.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "DISABLE");
            }
        }

        //Remove views to internalTg and dstTg
        this.cleanupInternalAndRemoteMappingsFromSrc(migrationConfig);


        for (String srcDatasetName : migrationConfig.getSrcDatasetList()) {
            Volume vol = (Volume) subProjectService.getSubProject(
                    migrationConfig.getSrcDatasetPath(srcDatasetName));
            // An empty destination host name is treated as a local migration here.
            if (StringUtils.isEmpty(migrationConfig.getDstHostName())) {
                //disable migration in case of local migration
                migrationHelperService.disableSameArrayMigration(vol.getZfsDataSetName());
            }
            // Runs for every source dataset, local or remote.
            migrationHelperService.cleanupMigrationSnapshot(migrationConfig.getSrcDatasetPath(srcDatasetName), false);
        }

        //Delete Migration Tasks.
        logger.info("Deleting all migration tasks from DB for ID = '{}' .", migrationConfig.getId());
        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        // Migration tasks are stored per pool, so the DAO comes from the source pool's resource.
        JdbcMigrationTaskDao poolDao = poolResource.getDao(JdbcMigrationTaskDao.class);
        poolDao.deleteMigrationTasks(migrationConfig.getId());

    }

    /**
     * Keeps only views whose target group is neither internal nor remote. Writing the filtered
     * list back removes the rest from the volume.
     */
    private void cleanupInternalAndRemoteMappingsFromSrc(MigrationConfig config) {
        // Delete internal and remote target group views from source.

        //if local migration, call updateCCR
        if (config.isLocalArrayMigration()) {
            // A CCR update failure is logged only and does not stop the view cleanup below.
            try {
                baseSTMFService.updateCCR();
            } catch (Exception e) {
                logger.error("Unable to run update CCR during failure cleanup for migration config : {}.", config, e);
            }
        }

        for (String srcDatasetName : config.getSrcDatasetList()) {
            String srcZfsDatasetPath = config.getSrcDatasetPath(srcDatasetName);

            Volume vol = (Volume) subProjectService.getSubProject(
                    srcZfsDatasetPath);
            List<ITView> viewList = vol.getViewList();
            List<ITView> originalViews = new ArrayList<ITView>();
            //Exclude controller and remote view from views list
            for (ITView view : viewList) {
                if (!view.getTargetGroup().isInternalTargetGroup() &&
                        !migrationHelperService.isRemoteTargetGroup(vol.getPoolName(), view.getTargetGroup())) {
                    originalViews.add(view);
                }
            }

            // A volume with no such views is rewritten with the same view list.
            vol.setViewList(originalViews);
            volumeService.updateViewsForVolume(vol);
        }
    }

	/**
	 * The runner captures the config and volumes as they were when it was submitted.
	 *
	 * The return value of rescanHba is dropped here, so failed initiators are only logged when run
	 * this way.
	 */
	private class scanHostRunner implements Runnable {

		MigrationConfig config;
		Volume srcVolume;
		Volume dstVolume;

		public scanHostRunner(MigrationConfig config, Volume srcVolume, Volume dstVolume) {
			this.config = config;
			this.srcVolume = srcVolume;
			this.dstVolume = dstVolume;
		}

		@Override
		public void run() {
			rescanHba(config, srcVolume, dstVolume);
		}

	}

	private void abortMigrationProcess(MigrationStatus status, MigrationConfig migrationConfig,
			List<MigrationTask> taskList, String jobId) {
		PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());

		JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
		JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);

		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		// Volume-level jobs name the event after the first source dataset, so an empty dataset
		// list throws here.
		String datasetType = (migrationConfig.isProjectLevelMigration()) ? "Project" : "Volume";
		String datasetName = (migrationConfig.isProjectLevelMigration()) ? migrationConfig.getSrcProjectName()
				: migrationConfig.getSrcDatasetList().get(0);
		eventDescriptionParameters.put("<dataset_type>", datasetType);
		eventDescriptionParameters.put("<dataset_name>", datasetName);

		// For project-level jobs each LUN-level child status is marked ABORTED before the cleanup
		// steps run.
		if (migrationConfig.isProjectLevelMigration()) {
			List<MigrationStatus> lunLevelMigrationStatusList = statusDao
					.findAllLunLevelStatusByParentId(status.getId());
			for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
				lunLevelstatus.setCurrentStatus(MigrationStatus.State.ABORTED);
				statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
			}
		}

		// Both volumes are looked up before any cleanup step runs, so the rescan gets the volumes
		// as they stood at that point.
		Volume srcVolume = null;
		Volume dstVolume = null;
		try {
			srcVolume = getSrcVolume(migrationConfig);
			dstVolume = getDstVolume(migrationConfig);
		} catch (Exception e) {
			logger.error("Unable to get source or destination volume", e);
		}
		
		logger.info("Migration process getting aborted. Performing post cleanup actions.");
		stmfLuMigResetAtSource(migrationConfig);
		migrationHelperService.cleanUpDstAtAbortState(migrationConfig);
		cleanUpAtSourceDuringAbortMigration(migrationConfig);
		migrationConfig.setSrcFailureCleanupPending(false);
		// The config returned by the DAO replaces the local one, and every later step, including
		// the rescan, works on that returned object.
		migrationConfig = configDao.updateSrcCleanupPendingFlag(migrationConfig);

		logger.info("Clean up remote targets on abort for source and destination pools");
		cleanupTargets(migrationConfig);
		
		// The rescan is queued on the executor and not run inline, so abort handling returns
		// without waiting for it. srcVolume and dstVolume may be null here when the lookup above
		// failed, since that failure is only logged.
		migrationHostScanExecutor.execute(new scanHostRunner(migrationConfig, srcVolume, dstVolume));

		eventDescriptionParameters.put("<failure_message>", "Migration is aborted.");
		SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
		// When an event log exists for the job, its error message is reused. Otherwise the event
		// goes out with an empty message.
		if (eventLogIF != null) {
			sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_ABORTED, MigrationStates.MIGRATION_ABORT,
					migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
		} else {
			sendMigrationEvent(jobId, migrationConfig.getDstHostName(), MigrationEventTypeIF.MIGRATION_ABORTED,
					MigrationStates.MIGRATION_ABORT, "", migrationConfig, eventDescriptionParameters);
		}
	}

	/**
	 * Unlike abort, this also deletes the migration DB data and sends no event. LUN-level statuses
	 * are not touched here.
	 */
	private void cleanUpAtFailedState(MigrationConfig migrationConfig) {
		PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
		JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);
		stmfLuMigResetAtSource(migrationConfig);
		
		Volume srcVolume = null;
		Volume dstVolume = null;
		try {
			srcVolume = getSrcVolume(migrationConfig);
			dstVolume = getDstVolume(migrationConfig);
		} catch (Exception e) {
			logger.error("Unable to get source or destination volume", e);
		}
		
		migrationHelperService.cleanUpDstAtAbortState(migrationConfig);
		cleanUpAtSourceDuringAbortMigration(migrationConfig);
		migrationConfig.setSrcFailureCleanupPending(false);
		migrationConfig = configDao.updateSrcCleanupPendingFlag(migrationConfig);
		cleanupMigrationDBData(migrationConfig, migrationConfig.getSrcPoolName(), true, "");
		
		logger.info("Clean up remote targets for source and destination pools.");
		cleanupTargets(migrationConfig);
		
		// Same asynchronous rescan as on abort. Either volume may be null if its lookup failed.
		migrationHostScanExecutor.execute(new scanHostRunner(migrationConfig, srcVolume, dstVolume));
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("auth#")
	public void pauseMigration(MigrationConfig config) {
		pauseMigration(config, false);
	}

	private void pauseMigration(MigrationConfig config, boolean internal) {
		if (null == config) {
			throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
					"Invalid Migration configuration.");
		}

		MigrationProcess process = activeMigrationGroup.get(config.getGuid());
		PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
		
		JdbcReplicationConfigDao repConfigDao = poolResource
				.getDao(JdbcReplicationConfigDao.class);

		MigrationStatus status = null;
		boolean preparingMigration = false;
		try {
			if (!serviceReady) {
				throw new ZebiException("Migration service is not ready yet.");
			}
			Long id = config.getId();
			if (null == id) {
				throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
						"Invalid migration configuration (No ID)");
			}
			status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
			boolean runningState = status.isRunningStateForPause();
			// The state checks and the in-memory PAUSING mark both happen while holding the map's
			// monitor. runningState is computed before the lock is taken.
			synchronized (activeMigrationGroup) {
				// Internal pauses skip every user-facing state check, so they go ahead from any
				// current state.
				if (!internal) {
					if (status.getCurrentStatus() == MigrationStatus.State.PAUSING) {
						throw new MigrationException(MigrationException.MigrationErrorCode.CAN_NOT_PAUSE,
								"This migration job is being paused. Please wait for it to complete.");
					} else if (status.getCurrentStatus() == MigrationStatus.State.ABORTING) {
						throw new MigrationException(MigrationException.MigrationErrorCode.CAN_NOT_PAUSE,
								"Cannot pause migration job that is aborting.");
					} else if (status.getCurrentStatus() == MigrationStatus.State.PAUSED) {
						throw new MigrationException(MigrationException.MigrationErrorCode.CAN_NOT_PAUSE,
								"This migration job is already paused.");
					} else if (!runningState) {
						throw new MigrationException(MigrationException.MigrationErrorCode.CAN_NOT_PAUSE,
								"Migration status should be in running state to pause.");
					}
				}

				// A job that is PREPARED or PREPARING is routed to pauseMigrationProcess even when
				// a live process exists.
				if (status.getCurrentStatus() == MigrationStatus.State.PREPARED
						|| status.getCurrentStatus() == MigrationStatus.State.PREPARING) {
					preparingMigration = true;
				}

				if (process != null && process.getStatus() != null) {
					process.getStatus().setCurrentStatus(MigrationStatus.State.PAUSING);
				}
			}

			// A null process means the guid has no in-memory entry in activeMigrationGroup. Both
			// that case and the preparing case fall through to the else branch.
			if (process != null && !preparingMigration) {
				logger.info("Pausing Migration job for config : '{}'", config);

				// Replication is paused before the process itself. When no replication config
				// matches the source dataset, only the process is paused.
				ReplicationConfig replicationConfig = getReplicationConfigForSourceDataset(config.getSrcPoolName(),
						config.getSrcProjectName(), config.getSrcDatasetList());
				if (replicationConfig != null) {
					replicationService.pauseReplication(replicationConfig);
				}

				process.pause();

			} else {
				logger.error("Migration job is missing to pause. Config id='{}', status='{}'", id,
						status.getCurrentStatus());
				pauseMigrationProcess(config);
			}
		} catch (MigrationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ZebiException("Unable to pause migration. Error : " + e.getMessage(), e);
		}
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("auth#")
	public void resumeMigration(MigrationConfig config) {
		if (config == null) {
			throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
					"Invalid Migration configuration.");
		}

		String jobId = config.getJobId();
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		String datasetType = (config.isProjectLevelMigration()) ? "Project" : "Volume";
		String datasetName = (config.isProjectLevelMigration()) ? config.getSrcProjectName()
				: config.getSrcDatasetList().get(0);
		eventDescriptionParameters.put("<dataset_type>", datasetType);
		eventDescriptionParameters.put("<dataset_name>", datasetName);

		PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
		JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
		JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);

		MigrationStatus status = null;
		try {
			if (!serviceReady) {
				throw new ZebiException("Migration service is not ready yet.");
			}
			Long id = config.getId();
			if (null == id) {
				throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
						"Invalid migration configuration (No ID)");
			}
			status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
			// The checks run in a fixed order: ERROR or ABORTED first, then RESUMING, then
			// anything other than PAUSED. Only PAUSED gets past all three.
			boolean errorState = status.getCurrentStatus() == MigrationStatus.State.ERROR
					|| status.getCurrentStatus() == MigrationStatus.State.ABORTED;
			if (errorState) {
				throw new MigrationException(MigrationException.MigrationErrorCode.CANNOT_RESUME,
						"Migration job is in error or aborted state. Cannot resume migration.");
			}

			if (status.getCurrentStatus() == MigrationStatus.State.RESUMING) {
				throw new MigrationException(MigrationException.MigrationErrorCode.RESUMING,
						"Migration is already being resumed.");
			}

			if (status.getCurrentStatus() != MigrationStatus.State.PAUSED) {
				throw new MigrationException(MigrationException.MigrationErrorCode.MIGRATION_RUNNING,
						"Migration job must be in paused state to resume.");
			}

			logger.debug("Resuming migration for config: '{}'", config);

			// The resumed event is sent before any status is written to the DB.
			sendMigrationEvent(jobId, config.getDstHostName(), MigrationEventTypeIF.MIGRATION_RESUMED,
					MigrationStates.RESUMING_MIGRATION, "", config, eventDescriptionParameters);

			// This only records RESUMING and clears the stored error fields. Nothing in this
			// method restarts the process.
			status.setCurrentStatus(MigrationStatus.State.RESUMING);
			status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
			status.setErrMsg("");
			status.setErrMessageForUser("");
			statusDao.update(status);
			config.setPaused(false);
			// A failure to save the pause flag is only logged, and the status update above still
			// stands.
			try {
				configDao.savePauseStatus(config);
			} catch (Exception ex) {
				logger.error("Failed to update the migration config in DB. ", ex);
			}

			// For project-level jobs every LUN-level child status is moved to RESUMING along with
			// the parent.
			if (config.isProjectLevelMigration()) {
				List<MigrationStatus> lunLevelMigrationStatusList = statusDao
						.findAllLunLevelStatusByParentId(status.getId());
				for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
					lunLevelstatus.setCurrentStatus(MigrationStatus.State.RESUMING);
					statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
				}
			}

		} catch (MigrationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ZebiException("Unable to resume migration. Error : " + e.getMessage(), e);
		}
	}

	private void migrateSnapshotSchedulesForProject(MigrationConfig config) {
		List<SnapshotSchedule> snapshotSchedule = null;
		long id = 0;
		
		IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
		if (isProjSnapshotScheduleMigrationRequired(config)) {

			logger.debug("Migrating snapshot schedule for project: '{}'", config.getSrcProjectName());
			// The path takes the form pool/Local/project, e.g. "p1/Local/projA".
			String zfsDataPath = config.getSrcPoolName() + "/" + "Local" + "/" + config.getSrcProjectName();
			Project srcProject = projectService.getProject(zfsDataPath);
			snapshotSchedule = snapshotService.fetchSnapshotSchedulesForProject(srcProject);
			// Every copied schedule gets id 0, so none carries its source-side id to the
			// destination.
			for (SnapshotSchedule sch : snapshotSchedule) {
				sch.setId(id);
			}

			if (snapshotSchedule != null && snapshotSchedule.size() > 0) {
				String zfsDataPathDst = config.getDstPoolName() + "/" + "Local" + "/"
						+ config.getDstProjectName();
				service.createDstSnapshotScheduleForProject(snapshotSchedule, zfsDataPathDst);
			}
		}

		// Check if override flag needs to be reset //
		if (!isMigratingToExistingProject(config)) {
			// For each source volume that follows the project schedules, the destination's
			// override flag is cleared. Volume-level jobs resolve every entry to the single
			// destination dataset name.
			for (String srcDataset : config.getSrcDatasetList()) {
				String srcDatasetPath = config.getSrcDatasetPath(srcDataset);
				String dstDatasetPath = "";
				if (config.isProjectLevelMigration()) {
					dstDatasetPath = config.getDstDatasetPath(srcDataset);
				} else {
					dstDatasetPath = config.getDstDatasetPath(config.getDstDatasetName());
				}
				Volume volSrc = (Volume) subProjectService.getSubProject(srcDatasetPath);
				if (volSrc.isOverrideProjectSnapshotSettings() == false) {
					logger.debug("Reset override snapshot schedule flag for destination dataset {} to false",
							dstDatasetPath);
					service.setOverrideSnapshotSchedule(dstDatasetPath, false);
				}
			}
		}
	}

	private void migrateSnapshotSchedulesForSubProject(MigrationConfig config, String zfsDataPathSrc,
			String zfsDataPathDst) {
		logger.debug("Migrating snapshot schedule for sub project, source:'{}', destinaiton:'{}'.", zfsDataPathSrc,
				zfsDataPathDst);
		List<SnapshotSchedule> snapshotSchedule = null;
		long id = 0;
		
		IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());

		// An empty source path skips the fetch. An empty destination path skips the create step.
		if (!zfsDataPathSrc.isEmpty()) {
			Volume srcVolume = (Volume) subProjectService.getSubProject(zfsDataPathSrc);
			snapshotSchedule = snapshotService.fetchSnapshotSchedulesForShare(srcVolume);
		}

		if (snapshotSchedule != null) {
			for (SnapshotSchedule sch : snapshotSchedule) {
				sch.setId(id);
			}
		}
		if (snapshotSchedule != null && snapshotSchedule.size() > 0 && !zfsDataPathDst.isEmpty()) {
			service.createDstSnapshotScheduleForVolume(snapshotSchedule, zfsDataPathDst);
		}
	}

	private void migrateSchedulesFromProjectToVolume(MigrationConfig config, String zfsDataPathDst) {
		logger.debug("Migrating snapshot schedule from project to sub project '{}'.", zfsDataPathDst);
		List<SnapshotSchedule> snapshotSchedule = null;
		long id = 0;
		IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());

		String zfsDataPath = config.getSrcPoolName() + "/" + "Local" + "/" + config.getSrcProjectName();
		Project srcProject = projectService.getProject(zfsDataPath);
		snapshotSchedule = snapshotService.fetchSnapshotSchedulesForProject(srcProject);

		// Project schedules become volume schedules here: projectSnapshot is cleared and the id is
		// set to 0.
		for (SnapshotSchedule sch : snapshotSchedule) {
			sch.setProjectSnapshot(false);
			sch.setId(id);
		}
		if (snapshotSchedule != null && snapshotSchedule.size() > 0 && !zfsDataPathDst.isEmpty()) {
			// The override flag is set before the schedules are created on the destination volume.
			service.setOverrideSnapshotSchedule(zfsDataPathDst, true);
			service.createDstSnapshotScheduleForVolume(snapshotSchedule, zfsDataPathDst);
		}

	}

	private void createFcInitiatorsOnDest(String targetHost, List<FcRemoteHbaPort> initiators) {
		// The partner is resolved by host name only, with an empty guid.
		IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
		try {
			service.createFcInitiators(initiators);
		} catch (Exception e) {
			throw new ZebiException("Unable to create FC initiator in target host.", e);
		}
	}

	@Override
	@RemotingInclude
	@Secured({ "object#data#update_replication", "method#replication#operate" })
	@AutoForward
	public void saveMappingsData(MigrationConfig config) {
		MigrationStatus mStatus = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
		// Mappings may be changed only when there is no status or when it is ABORTED or ERROR.
		if (mStatus != null && mStatus.getCurrentStatus() != MigrationStatus.State.ABORTED
				&& mStatus.getCurrentStatus() != MigrationStatus.State.ERROR) {
			throw new ZebiException("Migration status should be in aborted or error state to modify mappings.");
		}
		logger.info("Saving mappings data for config {}", config);

		// iSCSI initiators take precedence. FC initiators are created only when the iSCSI list is
		// null or empty.
		if (null != config.getNewIscsiInitiatorList() && !config.getNewIscsiInitiatorList().isEmpty()) {
			createIscsiInitiatorsOnDest(config.getDstHostName(), config.getNewIscsiInitiatorList());
		} else if (null != config.getNewFcInitiatorList() && !config.getNewFcInitiatorList().isEmpty()) {
			createFcInitiatorsOnDest(config.getDstHostName(), config.getNewFcInitiatorList());
		}

		migrationHelperService.saveMappingsDataHelper(config.getSrcPoolName(), config);
	}

	private void addMappingsData(MigrationConfig config) {
		IMigrationPartnerService partnerService = getMigrationPartnerService("", config.getDstHostName());
		logger.info("Saving mappings data... ");

		List<ITView> views = config.getViewList();

		// Map all target groups to destination targets
		for (ITView view : views) {
			String tgName = view.getTargetGroup().getTargetGroupName();
			TargetGroup tg = partnerService.getDstTargetGroup(tgName);
			view.setTargetGroup(tg);
		}

		copyLocalTargetsOnDestination(config);
		copyDestinationTargetsOnLocal(config);

		if (config.isProjectLevelMigration()) {
			// The destination volume keeps the source volume's name under the destination project,
			// e.g. "p1/Local/projA/vol1" maps to "p2/Local/projB/vol1".
			for (String srcVolName : config.getSrcDatasetList()) {
				String srcVolPath = config.getSrcPoolName() + "/Local/"
						+ config.getSrcProjectName() + "/" + srcVolName;
				String dstVolPath = config.getDstPoolName() + "/Local/"
						+ config.getDstProjectName() + "/" + srcVolName;

				addRemoteAndExternalMappings(srcVolPath, dstVolPath, config);
			}
			// Project-level external mappings are added after all the per-volume mappings.
			addExternalMappingsOnDstProject(config);

		} else {
			// Volume-level jobs use the first source dataset and the configured destination
			// dataset name.
			String srcVolPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName()
					+ "/" + config.getSrcDatasetList().get(0);
			String dstVolPath = config.getDstPoolName() + "/Local/" + config.getDstProjectName()
					+ "/" + config.getDstDatasetName();
			addRemoteAndExternalMappings(srcVolPath, dstVolPath, config);
		}
	}

	private void addExternalMappingsOnDstProject(MigrationConfig config) {
		IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(),
				config.getDstHostName());
		partnerService.addExtMappingsOnDstProject(config);
	}

    /**
     * The source volume is mapped internally with the partner array's management guid.
     */
    public void addInternalMappingOnSrcVolume(String srcVolPath, MigrationConfig config) {
        IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
        String partnerArrayGuid = partnerService.getManagementGuid();
        migrationHelperService.addInternalMappingOnVolume(srcVolPath, partnerArrayGuid);
    }

    /**
     * The destination volume is mapped internally with this array's management guid, through the
     * partner.
     */
    public void addInternalMappingOnDstVolume(String dstVolPath, MigrationConfig config) {
        String arrayGuid = clusterService.getManagementGuid();
        IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
        partnerService.addInternalMappingOnVolumeAtDst(dstVolPath, arrayGuid);
    }

    /**
     * Order matters: the views created on the source volume by the first step are the ones
     * addExternalMappingsOnDstVolume later searches for to copy LUN numbers. Running it first
     * would leave those destination views without a LUN number.
     */
    private void addRemoteAndExternalMappings(String srcVolPath, String dstVolPath, MigrationConfig config) {

        // Map destination's external targets on the source volume.
        addRemoteMappingsOnSrcVolume(srcVolPath, config);

        // For destination volume, map the targets (from TGs respositories of source and destination
        // arrays) that are present on the source volume.
        addRemoteMappingsOnDstVolume(srcVolPath, dstVolPath, config);

        // For destination volume, map the destination's external views with plain TG names.
        addExternalMappingsOnDstVolume(srcVolPath, dstVolPath, config);
    }

    /**
     * Create a View on source volume for each destination view on the external target.
     *
     * @param srcVolPath
     * @param config
     */
    private void addRemoteMappingsOnSrcVolume(String srcVolPath, MigrationConfig config) {

        IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
        String arrayGuid = "";

        Volume srcVol = (Volume) subProjectService.getSubProject(srcVolPath);
        List<ITView> srcViews = srcVol.getViewList();

        // Collect list of external views on the source volume.
        List<ITView> srcExternalViews = new ArrayList<>();
        for (ITView srcView : srcViews) {
            // External means neither an internal target group nor a remote target group on the
            // source pool. Only these views produce new mappings.
            if (!srcView.getTargetGroup().isInternalTargetGroup()
                    && !migrationHelperService.isRemoteTargetGroup(config.getSrcPoolName(), srcView.getTargetGroup())) {
                srcExternalViews.add(srcView);
            }
        }

        // Collect list of destination view's target groups.
        List<ITView> dstExternalViews = new ArrayList<>();
        for (ITView dstView : config.getViewList()) {
            TargetGroup tg = dstView.getTargetGroup();
            if (!tg.isInternalTargetGroup() && !partnerService.isRemoteTargetGroup(config.getDstPoolName(), tg)) {
                dstExternalViews.add(dstView);
            }
        }

        // Create a map of host group and lun numbers.
        Map<String, HashSet<Short>> hgLunNbrMap = new HashMap<String, HashSet<Short>>();

        for (ITView srcView : srcExternalViews) {
            String hgName = srcView.getHostGroup().getHostGroupName();
            short lunNumber = srcView.getLunNbr();

            if (!hgLunNbrMap.containsKey(hgName)) {
                HashSet<Short> set = new HashSet<>();
                set.add(lunNumber);
                hgLunNbrMap.put(hgName, set);
            } else {
                hgLunNbrMap.get(hgName).add(lunNumber);
            }
        }

        // Keyed by target group name. Destination views sharing a target group collapse into one
        // entry, and the last view's read-only flag wins.
        Map<String, Boolean> remoteTgMap = new HashMap<>();

        for (ITView dstView : dstExternalViews) {
            String tgName;
            if (config.isLocalArrayMigration()) {
                tgName = dstView.getTargetGroup().getTargetGroupName();
            } else {
                arrayGuid = partnerService.getManagementGuid();
                // For example, target group "tg1" becomes "tg1-remote-<partner guid>", named after
                // the destination array.
                tgName = dstView.getTargetGroup().getTargetGroupName() + "-remote-" + arrayGuid;
            }
            remoteTgMap.put(tgName, dstView.getReadOnly());
        }
        // Every source host group is paired with every destination target group. For example, 2
        // host groups and 3 target groups give up to 6 views.
        for (String hgName : hgLunNbrMap.keySet()) {
            for (Map.Entry<String, Boolean> entry : remoteTgMap.entrySet()) {
                String tgName = entry.getKey();
                boolean readonly = entry.getValue();

                ITView remoteView = new ITView();
                HostGroup hg = new HostGroup();
                hg.setHostGroupName(hgName);
                TargetGroup remoteTg = new TargetGroup();
                remoteTg.setTargetGroupName(tgName);
                remoteView.setHostGroup(hg);
                remoteView.setTargetGroup(remoteTg);
                remoteView.setReadOnly(readonly);
                // The candidate has no LUN number yet when compared with the existing views (via
                // ITView.equals). A view already present is not added again.
                if (!srcViews.contains(remoteView)) {
                    // Recovers the plain target group name. For example, "tg1-remote-<guid>" gives
                    // "tg1", and a name without the suffix is returned whole. A name that itself
                    // contains "-remote" is cut at its first occurrence.
                    String dstTgName = tgName.split("-remote")[0];
                    // The LUN number is chosen by the partner against the destination pool, given
                    // the LUNs this host group already uses on the source.
                    Short lunNmbr = partnerService.getLunNumberPostValidationFrmDst(config.getDstPoolName(), hgLunNbrMap.get(hgName), hgName,
                            dstTgName, readonly);
                    remoteView.setLunNbr(lunNmbr);
                    volumeService.addViewToVolume(remoteView, srcVol, false);
                }
            }
        }
    }

    /**
     * Create a View on destination volume for each destination host group and each external target
     * group of the source volume.
     *
     * @param srcVolPath
     * @param dstVolPath
     * @param config
     */
    private void addRemoteMappingsOnDstVolume(String srcVolPath, String dstVolPath, MigrationConfig config) {

        IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
        String arrayGuid = "";

        Volume srcVol = (Volume) subProjectService.getSubProject(srcVolPath);
        List<ITView> srcViews = srcVol.getViewList();

        // Collect list of external views on the source volume.
        List<ITView> srcExternalViews = new ArrayList<>();
        for (ITView srcView : srcViews) {
            if (!srcView.getTargetGroup().isInternalTargetGroup()
                    && !migrationHelperService.isRemoteTargetGroup(config.getSrcPoolName(), srcView.getTargetGroup())) {
                srcExternalViews.add(srcView);
            }
        }

        // Collect list of destination view's target groups.
        List<ITView> dstViews = config.getViewList();
        List<ITView> dstExternalViews = new ArrayList<>();
        for (ITView dstView : dstViews) {
            if (!dstView.getTargetGroup().isInternalTargetGroup()
                    && !partnerService.isRemoteTargetGroup(config.getDstPoolName(), dstView.getTargetGroup())) {
                dstExternalViews.add(dstView);
            }
        }

        // Distinct host groups of the destination's external views. Duplicates collapse, so each
        // host group gets at most one view per target group.
        Set<String> hgSet = new HashSet<>();

        for (ITView dstView : dstExternalViews) {
            String hgName = dstView.getHostGroup().getHostGroupName();
            hgSet.add(hgName);
        }

        Map<String, Boolean> remoteTgMap = new HashMap<>();
        for (ITView srcView : srcExternalViews) {
            String tgName;
            if (config.isLocalArrayMigration()) {
                tgName = srcView.getTargetGroup().getTargetGroupName();
            } else {
                arrayGuid = clusterService.getManagementGuid();
                // Here the suffix carries this array's guid, because these target groups belong to
                // the source array and are named as seen from the destination.
                tgName = srcView.getTargetGroup().getTargetGroupName() + "-remote-" + arrayGuid;
            }
            remoteTgMap.put(tgName, srcView.getReadOnly());
        }

        Volume dstVol = partnerService.getVolumeByPath(dstVolPath);
        // Listed once, before the loop. Views added below are not in this list, so duplicates
        // within one run are avoided only by the set and map above.
        List<ITView> existingDstViews = dstVol.getViewList();
        for (String hgName : hgSet) {
            for (Map.Entry<String, Boolean> entry : remoteTgMap.entrySet()) {
                String tgName = entry.getKey();
                boolean readonly = entry.getValue();

                ITView remoteView = new ITView();
                HostGroup hg = new HostGroup();
                hg.setHostGroupName(hgName);
                TargetGroup remoteTg = new TargetGroup();
                remoteTg.setTargetGroupName(tgName);
                remoteView.setHostGroup(hg);
                remoteView.setTargetGroup(remoteTg);
                remoteView.setReadOnly(readonly);

                if (!existingDstViews.contains(remoteView)) {
                    String srcTgName = tgName.split("-remote")[0];
                    // The LUN number is taken from the first source view with the same host group
                    // and plain target group name. With no match, the view is added without a LUN
                    // number.
                    for (ITView srcView : srcViews) {
                        if (srcView.getHostGroup().getHostGroupName().equals(hgName)
                                && srcView.getTargetGroup().getTargetGroupName().equals(srcTgName)) {
                            remoteView.setLunNbr(srcView.getLunNbr());
                            break;
                        }
                    }
                    partnerService.addViewToVolumeAtDst(remoteView, dstVol);
                }
            }
        }
    }

    /**
     * Create a View on the destination volume for each external destination view of the config.
     *
     * @param srcVolPath
     * @param dstVolPath
     * @param config
     */
    private void addExternalMappingsOnDstVolume(String srcVolPath, String dstVolPath, MigrationConfig config) {

        IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
        String arrayGuid = "";

        Volume srcVol = (Volume) subProjectService.getSubProject(srcVolPath);
        List<ITView> srcViews = srcVol.getViewList();

        // Collect list of external views of the destination.
        List<ITView> dstExternalViews = new ArrayList<>();
        for (ITView dstView : config.getViewList()) {
            if (!dstView.getTargetGroup().isInternalTargetGroup()
                    && !partnerService.isRemoteTargetGroup(config.getDstPoolName(), dstView.getTargetGroup())) {
                dstExternalViews.add(dstView);
            }
        }

        Volume dstVol = partnerService.getVolumeByPath(dstVolPath);
        List<ITView> existingDstViews = dstVol.getViewList();
        // Views are taken from the config and changed in place by setLunNbr before being sent to
        // the partner.
        for (ITView view : dstExternalViews) {
            if (existingDstViews.contains(view)) {
                continue;
            }
            String srcTgName;
            // The name this destination target group has on the source volume, as created by
            // addRemoteMappingsOnSrcVolume. It is suffixed with the partner guid for cross-array
            // migrations.
            if (config.isLocalArrayMigration()) {
                srcTgName = view.getTargetGroup().getTargetGroupName();
            } else {
                arrayGuid = partnerService.getManagementGuid();
                srcTgName = view.getTargetGroup().getTargetGroupName() + "-remote-" + arrayGuid;
            }

            for (ITView srcView : srcViews) {
                if (srcView.getHostGroup().getHostGroupName().equals(view.getHostGroup().getHostGroupName())
                        && srcView.getTargetGroup().getTargetGroupName().equals(srcTgName)) {
                    view.setLunNbr(srcView.getLunNbr());
                    break;
                }
            }
            partnerService.addViewToVolumeAtDst(view, dstVol);
        }
    }

    /**
     * Add the destination targets on the source dataset.
     *
     * @param config
     */
    private void copyDestinationTargetsOnLocal(MigrationConfig config) {

        logger.debug("Copying destination targets on local...");
        // Project-level migrations store the config views as the project's default iSCSI or FC
        // views. Volume-level migrations replace the view list of the volume.
        if (config.isProjectLevelMigration()) {
            // Paths have the form pool/Local/project[/volume], e.g. "pool1/Local/proj1/vol1".
            String srcProjectPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName();
            Project srcProject = projectService.getProject(srcProjectPath);
            // Only the first intended protocol decides. Anything other than exactly "iSCSI" is
            // treated as FC, and an empty protocol list throws.
            boolean iSCSI = srcProject.getIntendedProtocolList().get(0).equals("iSCSI");
            if (iSCSI) {
                srcProject.setDefaultIscsiViews(config.getViewList());
            } else {
                srcProject.setDefaultFcViews(config.getViewList());
            }
            copyDestinationTargetsOnLocalForProject(config.getDstHostName(), srcProject);
        } else {
            // Volume-level migration uses only the first entry of the source dataset list.
            String srcVolName = config.getSrcDatasetList().get(0);
            String srcVolPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName() + "/" + srcVolName;
            Volume srcVol = (Volume) subProjectService.getSubProject(srcVolPath);
            srcVol.setViewList(config.getViewList());
            copyDestinationTargetsOnLocalForVolume(config.getDstHostName(), srcVol);
        }
    }

    /**
     * Add the source targets on the destination.
     *
     * @param config
     */
    private void copyLocalTargetsOnDestination(MigrationConfig config) {

        logger.debug("Copying local targets on destination...");
        if (config.isProjectLevelMigration()) {
            String srcProjectPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName();
            Project srcProject = projectService.getProject(srcProjectPath);
            copyLocalTargetsOnDestinationForProject(config.getDstHostName(), srcProject);
        } else {
            String srcVolName = config.getSrcDatasetList().get(0);
            String srcVolPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName() + "/" + srcVolName;
            Volume srcVol = (Volume) subProjectService.getSubProject(srcVolPath);
            copyLocalTargetsOnDestinationForVolume(config.getDstHostName(), srcVol);
        }
    }

    /**
     * Return true if dataset is participating in the migration config.
     * @param config MigrationConfig
     * @param volumeName String
     * @return boolean
     */
    private boolean isMigrationConfigIncludeDataset(MigrationConfig config, String volumeName){
        // Source configs and destination project-level configs match against the source dataset
        // list (case-sensitive). A destination volume-level config matches its destination dataset
        // name, ignoring case.
        boolean isIncluded = false;
        if (config.isSourceConfig()) {
            if (config.getSrcDatasetList().contains(volumeName)) {
                isIncluded = true;
            }
        } else {
            if (config.isProjectLevelMigration()) {
            	if (config.getSrcDatasetList().contains(volumeName)) {
                    isIncluded = true;
                }
            } else {
                if (config.getDstDatasetName().equalsIgnoreCase(volumeName)) {
                    isIncluded = true;
                }
            }
        }
        return isIncluded;
    }

    public void checkIfMigrationIsActiveOnDatasetAndDependants(String zfsDatasetPath, String snapshotName, boolean isRollbackOperation) {

        boolean isMigrationActive = false;
        List<ZFSObject> childList = null;
        ZFSObject dataset = null;
        List<String> datasetList = new ArrayList<String>();
        String userMessageString = "";
        String dependantDatasetWithActiveMigration = null;
        String snapshotFullPath = zfsDatasetPath + "@" + snapshotName;
        boolean isDeleteSnapshotOperation = false;

        // Paths starting with "/" are share folders and skip all migration checks.
        if (zfsDatasetPath.startsWith("/")) {
            logger.debug("Dataset {} is a share folder. Ignoring migration checks for this dataset.", zfsDatasetPath);
            return;
        } else {
            if (isRollbackOperation) {
                userMessageString = "Unable to rollback to snapshot " + snapshotFullPath;
            } else {
            	if (snapshotName == null) {
            		userMessageString = "Unable to delete dataset " + zfsDatasetPath;
            	} else {
            		userMessageString = "Unable to delete snapshot " + snapshotFullPath;
            		isDeleteSnapshotOperation = true;
            	}
            }

            // Check migration status for the parent dataset.
            logger.trace("Checking migration status for parent dataset:{}", zfsDatasetPath);
            try {
            	// The third argument is false only when deleting a snapshot. It is true for
            	// dataset deletes and rollbacks.
            	if (isDeleteSnapshotOperation) {
            		checkMigrationStatusForDataset(zfsDatasetPath, userMessageString, false);
            	} else {
            		checkMigrationStatusForDataset(zfsDatasetPath, userMessageString, true);
            	}
            } catch (ZebiException e) {
                // A migration that has already completed to this dataset does not block the
                // operation. Any other ZebiException, and any other exception type, propagates.
                if (e.getZebiErrorCode() == ZebiErrorCode.EZEBI_DATASET_MIGRATED) {
                    // It is ok if volume is a destination volume after migration is completed.
                    // Continue to check dependants
                } else {
                    // Migration is active on the volume so we re-throw this exception
                    throw e;
                }
            }
            // Now process the dependants.
            if (snapshotName == null || snapshotName.isEmpty()) {
                // Check if migration is active on this dataset and all its dependants.
                try {
                    datasetList.add(zfsDatasetPath);
                    // get the list of dependants
                    dataset = libzfs.open(zfsDatasetPath);
                    childList = deleteService.getAllDependentsExceptSnapshot(dataset);
                } catch (Exception e) {
                    // If the dependants cannot be listed, only the parent path stays in
                    // datasetList and the operation is not blocked by dependants.
                    logger.error("Error getting list of dependants for datatset {}", zfsDatasetPath);
                } finally {
                    // Releases the native dataset handle even when listing the dependants failed.
                    if (dataset != null) {
                        dataset.dispose();
                    }
                }
                if (childList != null) {
                    for (ZFSObject obj : childList) {
                        logger.debug("Checking migration status for dependant dataset {}", obj.getName());
                        isMigrationActive = checkIfMigrationIsActiveOnDataset(obj.getName(), false);
                        if (isMigrationActive) {
                            logger.error("Cannot delete {} as migration is active on dependant dataset {}. ", zfsDatasetPath, obj.getName());
                            dependantDatasetWithActiveMigration = obj.getName();
                            break;
                        } else {
                            datasetList.add(obj.getName());
                        }
                    }
                    // Every child handle is released, including the ones left unchecked after a
                    // break.
                    for (ZFSObject obj : childList) {
                        obj.dispose();
                    }
                }
            } else {
                //Check if migration is active on clones of this snapshot
                if (isRollbackOperation) {
                    SubProject subProject = subProjectService.getSubProject(zfsDatasetPath);
                    // Only cloned volumes among the datasets affected by the rollback are checked
                    // for migrations.
                    DatasetDependencyResult dataDependancyResult = snapshotService.getAllDataSetsUnderEffectOnRollbackToSubProjectSnapshot(subProject, snapshotName);
                    //now check for migration status for all the dependant datasets.
                    logger.trace("Checking migration status for all dependant datasets of snapshot {}", snapshotFullPath);
                    List<DatasetSnapshotCount> clonedVolumeList = dataDependancyResult.getClonedVolumes();
                    for (DatasetSnapshotCount clonedVolume : clonedVolumeList) {
                        String cloneDatasetPath = clonedVolume.getDatasetName();
                        isMigrationActive = checkIfMigrationIsActiveOnDataset(cloneDatasetPath, false);
                        if (isMigrationActive) {
                            logger.error("Cannot rollback to {} as migration is active on dependant dataset {}. ", snapshotFullPath, cloneDatasetPath);
                            dependantDatasetWithActiveMigration = cloneDatasetPath;
                            break;
                        } else {
                            datasetList.add(cloneDatasetPath);
                        }
                    }
                } else {
                    // Check if migration is active on clones of this snapshot
                    Map<String, Object> tempMap = projectService.getDependents(snapshotFullPath);
                    //now check for migration status for all the clones
                    logger.trace("Checking migration status for all dependant datasets of snapshot {}", zfsDatasetPath);
                    // Unchecked cast. A missing "volumes" entry gives null and a
                    // NullPointerException in the loop below.
                    List<DatasetSnapshotCount> clonedVolumeList = (List<DatasetSnapshotCount>) tempMap.get("volumes");
                    for (DatasetSnapshotCount clonedVolume : clonedVolumeList) {
                        String cloneDatasetPath = clonedVolume.getDatasetName();
                        isMigrationActive = checkIfMigrationIsActiveOnDataset(cloneDatasetPath, false);
                        if (isMigrationActive) {
                            logger.error("Cannot delete {} as migration is active on dependant dataset {}. ", snapshotFullPath, cloneDatasetPath);
                            dependantDatasetWithActiveMigration = cloneDatasetPath;
                            break;
                        } else {
                            datasetList.add(cloneDatasetPath);
                        }
                    }
                }
            }
        }

        // isMigrationActive keeps the result of the last check. It can be true here only through
        // one of the breaks above.
        if (isMigrationActive) {
            throw new ZebiException(userMessageString + ". Reason: Dependent dataset '"
                    + dependantDatasetWithActiveMigration
                    + "' under migration. Please abort the migration job or wait until it finishes and then try again.",
                    ZebiErrorCode.EZEBI_MIGRATION_IN_PROGRESS);
        } else {
            // Second pass, reached only when no dependant is busy. DB records are cleaned for the
            // parent or clones and all checked dependants only after everything has been checked,
            // so a refused operation leaves all records in place.
            for (String datasetPath : datasetList) {
                checkIfMigrationIsActiveOnDataset(datasetPath, true);
            }
        }

    }

    /**
     * Returns true only when at least one matching migration config is not in a final state. Any
     * exception is logged and the method returns false, so a failed lookup reads as "no active
     * migration". With deleteDBRecords set, migration DB entries are removed only when every
     * matching config is finished.
     */
    public boolean checkIfMigrationIsActiveOnDataset(String zfsDatasetPath, boolean deleteDBRecords) {
        boolean isProject = false;
        String poolName = "";
        String projectName = "";
        List<MigrationConfig> configList = new ArrayList<>();

        try {
            logger.trace("Checking if migration is active on dataset '{}'", zfsDatasetPath);
            DatasetPath dataset = new DatasetPath(zfsDatasetPath);
            poolName = dataset.getPoolName();
            projectName = dataset.getProjectName();

            // A project path takes every config of the project. A dataset path takes only configs
            // that include that dataset.
            if (dataset.isProject()) {
                isProject = true;
                configList = getMigrationConfigByProject(poolName, projectName);
            } else {
                for (MigrationConfig config : getMigrationConfigByProject(poolName, projectName)) {
                    if (isMigrationConfigIncludeDataset(config, dataset.getDatasetName())) {
                        configList.add(config);
                    }
                }
            }
            if (configList.size() > 0) {
            	boolean migInProgress = false;
                for (MigrationConfig c : configList) {
                	// One unfinished config is enough to report the migration as active.
                	if (!isDatasetReadyForDelete(c)) {
                		migInProgress = true;
                		break;
                	}
                }

                if (migInProgress) {
                    return true;
                } else {
                	if (deleteDBRecords) {
                		for (MigrationConfig c : configList) {
                			boolean deleteConfig = true;
                			logger.info("Migration for {} dataset is completed Hence deleting migration_config,migration_status and migration_task "
                					+ "entries from DB.", c.getSrcDatasetList().toString());
                			// Check if all datasets which are part of migration config are deleted or not.
                			if (!isProject && c.isProjectLevelMigration()) {
                				boolean isSourceConfig = c.isSourceConfig();
                				for (String srcDataset : c.getSrcDatasetList()) {
                					// Exact, case-sensitive match skips the dataset being deleted.
                					if (srcDataset.compareTo(dataset.getDatasetName()) == 0) {
                						continue;
                					}
                					String path = "";
                					if (isSourceConfig) {
                						path = c.getSrcDatasetPath(srcDataset);
                					} else {
                						path = c.getDstDatasetPath(srcDataset);
                					}
                					if (projectService.dataSetPathExists(path)) {
                						deleteConfig = false;
                						break;
                					}
                				}
                				/*
                				 * If all other datasets are deleted, clean up all migration entries; otherwise
                				 * only a partial cleanup is done for this dataset.
                				 */
                				if (deleteConfig) {
                					cleanupMigrationDBData(c, poolName, false, "");
                				} else {
                					cleanupMigrationDBData(c, poolName, true, zfsDatasetPath);
                				}
                			} else {
                				cleanupMigrationDBData(c, poolName, false, "");
                			}
                		}
                	}
                }
            } else {
                logger.trace("No migration is configure on {} dataset.", zfsDatasetPath);
                return false;
            }
        } catch (Exception e) {
            logger.error("Failed during migration DB cleanup.", e);
        }
        return false;
    }

    /**
     * Return true if Dataset is ready for delete operation and migration config can be used for clean-up.
     * @param config
     * @return boolean
     */
    private boolean isDatasetReadyForDelete(MigrationConfig config) {
        // Only COMPLETED, ABORTED, ERROR, UNKNOWN and ABORTING count as ready. A null config or
        // null status counts as still in progress and blocks the delete.
        if (config == null) {
            return false;
        } else {
        	if (config.getStatus() != null) {
        		if (config.getStatus().getCurrentStatus() != MigrationStatus.State.COMPLETED
                        && config.getStatus().getCurrentStatus() != MigrationStatus.State.ABORTED
                        && config.getStatus().getCurrentStatus() != MigrationStatus.State.ERROR
                        && config.getStatus().getCurrentStatus() != MigrationStatus.State.UNKNOWN
                        && config.getStatus().getCurrentStatus() != MigrationStatus.State.ABORTING) {
                    return false;
                }
            } else {
            	return false;
            }
        }
        return true;
    }


    /**
     * Cleans up migration DB Entries.
     *
     * @param config  Migration Configuration.
     * @param srcPoolname  Source Pool Name.
     * @param partialCleanup  Flag to check partial migration cleanup
     * @param zfsDatasetPath  Source Volume ZFS path
     */
    private void cleanupMigrationDBData(MigrationConfig config, String srcPoolname, boolean partialCleanup, String zfsDatasetPath) {

        // Each delete sits in its own try block, so a failure is logged and the later deletes
        // still run. A full cleanup removes the config row, all of its status rows and all of its
        // tasks. A partial cleanup with a dataset path keeps the config row and removes only that
        // dataset's status row and tasks. A partial cleanup with an empty path keeps config and
        // status but still removes every task of the config.
        JdbcMigrationConfigDao configdao = null;
        JdbcMigrationStatusDao statusDao = null;
        JdbcMigrationTaskDao taskDao = null;
        PoolResource poolResource = null;
        List<MigrationStatus> statusForEachLun = new ArrayList<MigrationStatus>();
        try {
            poolResource = poolResourceService.getPoolResource(srcPoolname);
            configdao = poolResource.getDao(JdbcMigrationConfigDao.class);
            statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
            taskDao = poolResource.getDao(JdbcMigrationTaskDao.class);
            //Remove mig config DB entry
            try {
                if ( !partialCleanup ) {
                    configdao.deleteById(config.getId());
                }
            } catch (Exception e) {
                logger.error("Failed to delete the migration_config DB entry.", e);
            }
            //Remove mig_status DB entry
            try {
                // The dataset path match ignores case, and only the first matching LUN-level
                // status row is deleted.
                if ( partialCleanup && !zfsDatasetPath.isEmpty() ) {
                    statusForEachLun = getMigrationStatusAtLunLevel(config);
                    for (MigrationStatus status : statusForEachLun) {
                        if (status.getBaseDataSetName().compareToIgnoreCase(zfsDatasetPath) == 0) {
                            statusDao.delete(status);
                            break;
                        }
                    }
                } else {
                    if ( !partialCleanup ) {
                        statusDao.deleteByMigrationConfigID(config.getId());
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to delete the migration_status DB entry.", e);
            }
            //Remove mig_task DB entry
            try {
                if ( partialCleanup && !zfsDatasetPath.isEmpty() ) {
                    SubProject subProjDataset = subProjectService.getSubProject(zfsDatasetPath);
                    taskDao.deleteMigrationTasksForVolume(config.getId(), subProjDataset.getName());
                } else {
                    taskDao.deleteMigrationTasks(config.getId());
                }
                // Replication entries are removed in both modes, but only when the task delete
                // above did not throw, because they share one try block.
                deleteReplicationDBEntries(config);
            } catch (Exception e) {
                logger.error("Failed to delete the migration_task DB entry.", e);
            }
        } catch (Exception e) {
            logger.error("Failed during migration DB cleanup.", e);
        }
    }

    /**
     * Only checked when no destination host name is set, meaning the destination is expected to be
     * a pool on this system. Returns true when that pool is imported on this controller as well.
     * With a host name set, this always returns false.
     */
    private boolean isDstPoolActiveOnCurrentController(MigrationConfig config) {
        if (StringUtils.isEmpty(config.getDstHostName())) {
            List<Pool> poolList = poolService.getLightPoolList(false);
            for (Pool pool : poolList) {
                if (pool.getPoolName().equals(config.getDstPoolName())) {
                    logger.error("Both pools are active on same controller.Please check HA configurations.");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *  MigrationWorker thread that runs with a 1 minute interval to start scheduled migrations and to
     *  continue migrations that are not yet finished.
     */
    public class MigrationWorker implements Runnable {

        /**
         * Field initializers run on the constructing thread, so this captures the caller's
         * authentication. run() installs it on the worker thread so secured service calls made
         * from the loop carry the same identity.
         */
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        @Override
        public void run() {
            List<MigrationConfig> configList = null;
            MigrationStatus status = null;
            MigrationConfig config = null;

            int activeMigrationCount = 0;
            logger.info("Starting migration worker thread with interval of 1 minute....");
            SecurityContextHolder.getContext().setAuthentication(auth);
            //Clean up stale targets.
            cleanupInactiveTargets();
            // This loop never exits. An interrupt during the sleep is logged and the next pass
            // still runs. Each config has its own try block, so one failing config does not stop
            // the others in the same pool.
            while (true) {
                try {
                    List<Pool> poolList = poolService.getLightPoolList(false);
                    for (int i = 0; i < poolList.size(); i++) {
                    PoolResource poolResource = poolResourceService.getPoolResource(poolList.get(i).getPoolName());
                    JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
                    JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
                    configList = dao.findLatestMigrationConfig();
                    logger.trace("Loading active migration config from pool {}...", poolList.get(i).getPoolName());
                    for (int j = 0; j < configList.size(); j++) {
                        try {
                            config = configList.get(j);
                            // Configs that already have a process in activeMigrationGroup are left
                            // alone. Only idle configs are evaluated on each pass.
                            if (!activeMigrationGroup.containsKey(config.getGuid())) {
                                //Check the migration status of the migration config
                                status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(),config.getGuid());
                                // Connectivity is refreshed only for NOT_CONNECTED and CONNECTED
                                // states. If the refresh fails, it is logged and the config is
                                // still evaluated with the status already read.
                                if ( null != status &&
                                        (status.getCurrentStatus() == MigrationStatus.State.NOT_CONNECTED ||
                                                status.getCurrentStatus() == MigrationStatus.State.CONNECTED ) ) {
                                    try {
                                        updateConnectivityStatus(config, status);
                                    } catch (Exception e) {
                                        logger.error("Unable to update the connectivity status for migration config = {}", config, e);
                                    }
                                }
                                // A NOT_CONNECTED config waits unless the manualCutoverInitiated
                                // key is present in its connection map.
                                if ( status.getCurrentStatus() == MigrationStatus.State.NOT_CONNECTED &&
                                        null == status.getMigrationConnected().get("manualCutoverInitiated") ) {
                                    continue;
                                }
                                // A PAUSED config gets a new host connectivity test only when its
                                // preparation status equals the DESTINATION_IO_PATH_CHECK_FAILED
                                // message.
                                if ( status.getCurrentStatus() == MigrationStatus.State.PAUSED ) {
                                    String checkConnectivity = status.getMigrationPreparation()
                                            .get("status");
                                    if ( checkConnectivity.compareTo(MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED.getMessage()) == 0 ) {
                                        logger.info("Testing host connectivity for migration with config {}", config);
                                        testHostConnectivityCheck(config);
                                    }
                                    if ( status.getCurrentStatus() == MigrationStatus.State.PAUSED ) {
                                        continue;
                                    }
                                }

                                // CONNECTED configs, and NOT_CONNECTED ones with manual cutover
                                // initiated, bypass the per-pool cap; a missing flag reads as
                                // false through Boolean.valueOf. For example, with a cap of 2 and
                                // two active processes on pool p1, a third NOT_STARTED config on
                                // p1 is skipped until a later pass.
                                if ( status.getCurrentStatus() != MigrationStatus.State.CONNECTED &&
                                        !(status.getCurrentStatus() == MigrationStatus.State.NOT_CONNECTED &&
                                                Boolean.valueOf(status.getMigrationConnected().get("manualCutoverInitiated"))) ) {
                                    activeMigrationCount = getActiveMigrationCountForPool(poolList.get(i).getPoolName());
                                    if (activeMigrationCount >= sourceMigrationThreadCount) {
                                        continue;
                                    }
                                }
                                /**
                                 * If config is scheduled and scheduleStartTime is in future, we will wait to run
                                 * else we will run the config
                                 */
                                if (null != status) {
                                    // A CONNECTED config moves on only with automatic cutover or
                                    // an initiated manual cutover. Otherwise it stays connected
                                    // and waits.
                                    if ((status.getCurrentStatus() != MigrationStatus.State.CONNECTED) ||
                                            config.isAutomaticCutOver() || Boolean.valueOf(status
                                                    .getMigrationConnected().get("manualCutoverInitiated"))) {
                                        // A schedule time still in the future holds the config
                                        // back. A RESUMING config is set back to NOT_STARTED,
                                        // together with its LUN-level rows for project-level
                                        // migrations, unless every source LU is in SOURCE remote
                                        // sync mode. The later run then goes through
                                        // prepareMigration again.
                                        if (config.isSchedule() && config.getScheduleTime() - System.currentTimeMillis() > 0) {
                                            if (status.getCurrentStatus() == MigrationStatus.State.RESUMING
                                                    && !isRemoteSyncModeEnabled(config)) { //Bring the status from resuming back to not started
                                                status.setCurrentStatus(MigrationStatus.State.NOT_STARTED);
                                                statusDao.update(status);
                                                if (config.isProjectLevelMigration()) { //If Project level migration, bring LUN level migration status from resuming to not started
                                                    List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
                                                    for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
                                                        lunLevelstatus.setCurrentStatus(MigrationStatus.State.NOT_STARTED);
                                                        statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                                                    }
                                                }
                                            }
                                        } else {
                                            logger.info("Migration Status : {} for migration config : {}", status, config);
                                            logger.debug("Starting migration for  migration config : {}...", config);
                                            logger.debug("Migration start Time = " + new Date());
                                            config.setStatus(status);
                                            // NOT_STARTED is prepared and then started, and
                                            // PREPARED is started directly; both pass false.
                                            // RESUMING and every other state not matched here pass
                                            // true.
                                            if (status.getCurrentStatus() == MigrationStatus.State.NOT_STARTED) {
                                                prepareMigration(config);
                                                startMigration(config, false);
                                            } else if (status.getCurrentStatus() == MigrationStatus.State.PREPARED) {
                                                startMigration(config, false);
                                            } else if (status.getCurrentStatus() == MigrationStatus.State.PREPARING) {
                                                // A PREPARING config that still shows the
                                                // CHECKING_DESTINATION_IO_PATHS message resumes its
                                                // connectivity test. One with no preparation status
                                                // at all is aborted and restarted.
                                                if (status.getMigrationPreparation() != null && status.getMigrationPreparation().get("status") != null) {
                                                    String checkConnectivity = status.getMigrationPreparation().get("status");
                                                    if (checkConnectivity.compareTo(MigrationStates.CHECKING_DESTINATION_IO_PATHS.getMessage()) == 0) {
                                                        logger.debug("Testing host connectivity for migration with config {}", config);
                                                        testHostConnectivityCheck(config);
                                                    }
                                                } else {
                                                    logger.debug("Aborting migration with config {} as migration is in status PREPARING.", config);
                                                    // The abort must come first, because
                                                    // restartMigration accepts only a config whose
                                                    // status is ABORTED.
                                                    abortMigration(config, true);
                                                    restartMigration(config);
                                                }
                                            } else if (status.getCurrentStatus() == MigrationStatus.State.RESUMING) {
                                                if (isRemoteSyncModeEnabled(config)) {
                                                    startMigration(config, true);
                                                } else {
                                                    prepareMigration(config);
                                                    startMigration(config, true);
                                                }
                                            } else {
                                                startMigration(config, true);
                                            }
                                        }
                                    }
                                } else {
                                    logger.error("No migration status found for migration config : {}.", config);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Exception while running migration config : {} .", config, e);
                        }
                    }
                }
                } catch (Exception e) {
                    logger.error("Unable to run the migration worker thread.", e);
                }
                try {
                    // 60000 ms gives the one-minute interval between passes.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    logger.error("Unable to sleep the migration worker thread for 1 min.", e);
                }
            }
        }
    }

    /**
     * Returns true only when every source LU reports remote sync mode SOURCE, compared
     * case-insensitively. It stops at the first LU with another mode, and an empty dataset list
     * yields true. Volume paths are built as pool/Local/project/volume.
     */
    private boolean isRemoteSyncModeEnabled(MigrationConfig config) {

        boolean isEnabled = true;
        List<String> srcVolumeNameList = config.getSrcDatasetList();

        for (String volumeName : srcVolumeNameList) {
            String zfsPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName() + "/" + volumeName;

            Volume srcVol = (Volume) subProjectService.getSubProject(zfsPath);
            StmfLu srcStmflu = new StmfLu(srcVol.getLuName());
            logger.info("Source lu remote sync mode :: {}", srcStmflu.getRemoteSyncMode());
            if (!srcStmflu.getRemoteSyncMode().equalsIgnoreCase("SOURCE")) {
                isEnabled = false;
                break;
            }
        }
        return isEnabled;
    }


    /**
     * Removes all the stale targets on the system.
     */
    private void cleanupInactiveTargets() {
        // Target cleanup starts from all remote internal targets. It first removes those holding a
        // sync replication partner floating IP, then those used by any migration not COMPLETED,
        // ERROR or ABORTED, and cleans up whatever remains. Everything is in one try block, so a
        // failure anywhere, for example while loading configs, skips all cleanup for this call.
        try {
            List<String> allRemoteInternalTargetList = migrationHelperService.getTargetList();

            SyncRepPairConfig syncRepPairConfig = syncReplicationService.getSyncRepPairConfiguration();
            if (null != syncRepPairConfig) {
                String targetHost = syncRepPairConfig.getSyncRepPartnerConfig().getPartnerHostName();
                List<SyncRepPoolPairConfig> poolPairConfigList = syncReplicationService.getSyncRepPoolPairList(targetHost);
                List<String> syncrepPartnerIpList = new ArrayList<String>();
                for (SyncRepPoolPairConfig poolPair : poolPairConfigList) {
                    syncrepPartnerIpList.addAll(poolPair.getPartnerPoolFloatingIPList());
                }
                List<String> syncrepTargetList = new ArrayList<String>();
                for (String remoteInternalTarget : allRemoteInternalTargetList) {
                    for (String syncrepPartnerIp : syncrepPartnerIpList) {
                        // The IP match is a substring test: a target counts as a sync replication
                        // target if the IP appears anywhere in its name.
                        if (remoteInternalTarget.contains(syncrepPartnerIp)) {
                            syncrepTargetList.add(remoteInternalTarget);
                            break;
                        }
                    }
                }
                logger.info("Syncrep active remote internal target list : {} ", syncrepTargetList);
                allRemoteInternalTargetList.removeAll(syncrepTargetList);
            }

            List<MigrationConfig> migrationConfigList = loadAllMigrationConfig();
            logger.info("All migration config list : {}", migrationConfigList);
            List<MigrationConfig> migConfigList = new ArrayList<MigrationConfig>();
            List<String> activeRemoteInternalTargetList = new ArrayList<String>();
            for (MigrationConfig migConfig : migrationConfigList) {
                // COMPLETED, ERROR and ABORTED are treated as finished. Their targets become
                // eligible for cleanup.
                if ( !migConfig.getStatus().getCurrentStatus().equals(MigrationStatus.State.COMPLETED)
                        && !migConfig.getStatus().getCurrentStatus().equals(MigrationStatus.State.ERROR)
                        && !migConfig.getStatus().getCurrentStatus().equals(MigrationStatus.State.ABORTED)) {

                    migConfigList.add(migConfig);
                }
            }
            logger.info("Active migration config list : {}", migConfigList);
            for (MigrationConfig migrationConfig : migConfigList) {
               activeRemoteInternalTargetList.addAll(getRemoteTargetList(migrationConfig));
            }
            logger.info("Active remote internal target list : {}", activeRemoteInternalTargetList);

            allRemoteInternalTargetList.removeAll(activeRemoteInternalTargetList);
            for (String remoteInternalTarget : allRemoteInternalTargetList) {
                migrationHelperService.cleanupTarget(remoteInternalTarget);
            }
        } catch (Exception e) {
            logger.error("Unable to clean up inactive targets. ", e);
        }
    }

    /**
     * Counts processes whose source pool name equals poolName, ignoring case.
     */
    private int getActiveMigrationCountForPool(String poolName) {
        int count = 0;
        Collection<MigrationProcess> activeProcess = activeMigrationGroup.values();
        for (MigrationProcess process : activeProcess) {
            if (process.getConfig().getSrcPoolName().equalsIgnoreCase(poolName)) {
                count++;
            }
        }
       return count;
    }

    /**
     * Restarts incomplete/failed migration
     *
     * @param  config   migration config
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public void restartMigration(MigrationConfig config) {
        // Preconditions are checked in this order: the config is non-null, every source dataset
        // exists, an ERROR state is aborted, the status must then be ABORTED, and the destination
        // pool must not be imported on this controller. Only after all of them pass are the
        // destination datasets cleaned and the config saved again. Every failure, including the
        // null config check, reaches the caller as an UNKNOWN MigrationException that carries the
        // inner message.
        try {
            if (null == config) {
                logger.debug("Unable to restart migration. Invalid Migration configuration.");
                throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
                        "Invalid Migration configuration.");
            }
            for (String srcDataset : config.getSrcDatasetList()) {
                String srcDatasetPath = config.getSrcDatasetPath(srcDataset);
                if (!libzfs.exists(srcDatasetPath)) {
                    throw new ZebiException("Source dataset '" + srcDatasetPath + "' configured as part of migration does" +
                            " not exists. " +
                            "Please delete existing config and reconfigure migration job to continue.");
                }
            }
            logger.debug("Restarting migration. Config: '{}'", config);
            MigrationStatus status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
            if (status.getCurrentStatus() == MigrationStatus.State.ERROR) {
                abortMigration(config, true);
            }
            // Status is read again because the abort above changes the stored state.
            status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
            if (status.getCurrentStatus() != MigrationStatus.State.ABORTED) {
                throw new ZebiException("Migration should be in failed or aborted state to restart migration.");
            }
            if (isDstPoolActiveOnCurrentController(config)) {
                throw new ZebiException("Source and destination pools are active on same controller.");
            }
            cleanUpDstDatasets(config);
            saveMigrationConfig(config, true);
            logger.info("Successfully restarted migration with config: '{}'", config);
        } catch (Exception e) {
            logger.error("Unable to restart migration ", e);
            throw new MigrationException(MigrationException.MigrationErrorCode.UNKNOWN,
                    " Unable to restart migration. " + e.getMessage(), e);
        }
    }

    /**
     * Returns each source volume in the migration.
     *
     *
     * @param config Migration config
     * @return Volume list in the migration config.
     */
    @RemotingInclude
    @Secured("auth#")
    public List<Volume> getSrcVolumeList(MigrationConfig config) {
        // Each source dataset path is cast to Volume. Any failure, including a dataset that cannot
        // be loaded, is rethrown as a ZebiException.
        logger.info("Getting all volumes for migration config: {}", config);
        List<Volume> volumeList = new ArrayList<Volume>();
        try {
            for (String volumeName : config.getSrcDatasetList()) {
                String zfsPath = config.getSrcDatasetPath(volumeName);
                Volume srcVol = (Volume) subProjectService.getSubProject(zfsPath);
                volumeList.add(srcVol);
            }
            return volumeList;
        } catch (Exception e) {
            throw new ZebiException("Unable to get volume list.", e);
        }
    }


    /**
     * Handles Migration configurations if any FM event detected.
     *
     *
     * luNameList list of LU names to be handled.
     */
    public void handleFMEvent(List<String> luNameList) {
        // Returns at once. The LU list is handled on a new single-thread executor created per
        // call, and exceptions from that work are only logged.
        logger.info("FM Events got for luName list = {}.", luNameList);
        ExecutorService executorService = Executors.newSingleThreadExecutor(
                new SelsarioThreadFactory("Handle-Fm-Event-migration", true, false));
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                try {
                    runHandleFMEvent(luNameList);

                } catch (Exception e) {
                    logger.error("Unable to handle FM event for guid = '{}' .", luNameList, e);
                }
            }
        };
        executorService.submit(worker);
    }

    /**
     * Deletes replication DB entries of the migration's source dataset.
     *
     *
     * config  migration config
     *
     */
    @AutoForward
    private void deleteReplicationDBEntries(MigrationConfig config) {

        // Acts only on the source side of a migration. The replication config is removed through
        // the replication config service and its tasks through the task DAO. Failures are logged
        // and not rethrown, so the caller's cleanup continues.
        try {
            if (config.isSourceConfig()) {
                logger.info("Deleting replication db entries for migration config: '{}' .", config);
                PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
                JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
                JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);
                ReplicationConfig replicationConfig = getReplicationConfigForSourceDataset(config.getSrcPoolName(),
                                                                         config.getSrcProjectName(), config.getSrcDatasetList());
                //Remove replication DB entries for local dataset
                if (replicationConfig != null) {
                    replicationConfigService.deleteConfig(replicationConfig);
                    replicationTaskDao.deleteByConfigId(replicationConfig.getId());
                }
            }
        } catch (Exception e) {
            logger.error("Unable to delete the replication related DB entries for migration {} ", config, e);
        }
    }


    /**
     * If no event log exists for the config's job id, generate a new job id and store it
     * in the db together with the schedule time.
     *
     *
     * config  migration config
     *
     */
    private String checkAndUpdateMigrationConfigJobId(MigrationConfig config) {
        // An existing event log for the current job id means that id is reused. Otherwise a random
        // UUID becomes the job id and is stored together with the config's current schedule time.
        String jobId;
        SystemEventLogIF eventLogIF = getMigrationEventLog(config.getJobId());
        if (eventLogIF == null) {
            jobId = UUID.randomUUID().toString();
            config.setJobId(jobId);
            PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
            JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);
            configDao.updateJobIdAndScheduleTime(config);
            logger.debug("Created and updated new job id {} and schedule time {} for config {}",
                    jobId, config.getScheduleTime(), config);
        } else {
            jobId = config.getJobId();
        }
        return jobId;
    }

    /**
     * Marks the replication COMPLETED and persists its outcome. The task list must be non-empty,
     * because the last task supplies the snapshot the next run starts from.
     */
    protected void completeReplicationProcess(ReplicationProcess process) {
        logger.debug("Completing cleanup for replication process {}", process);

        ReplicationConfig config = process.getConfig();
        List<ReplicationTask> tasks = process.getTaskList();
        // The last task is the most recent one, and its end snapshot becomes lastSnapshotName. An
        // empty list throws IndexOutOfBoundsException here, before any status change.
        ReplicationTask task = process.getTaskList().get(tasks.size() - 1);
        ReplicationStatus status = process.getStatus();

        //change to completing
        status.setCurrentStatus(ReplicationStatus.State.COMPLETING);

        // reload config to be sure we reflect changes.
        ReplicationConfig dbConfig = replicationConfigService.getReplicationConfig(config.getId(), config.getPoolName());
        dbConfig.setLastSnapshotName(task.getEndSnapshot());
        dbConfig.setPaused(false);
        // unsetting this value as we don't have replication in progress
        dbConfig.setSourceRoleConflict(false);

        // Task rows are deleted before the config is saved, so a saved config never points past
        // tasks that still exist.
        replicationService.deleteReplicationTaskDatabase(dbConfig, tasks);
        replicationConfigService.updateReplicationConfig(dbConfig);

        status.setProcess(null);

        // finally keep in mutex with removeFromReplicationCache
        synchronized (this) {
            // The state change and the cache removal share one monitor, so code synchronized on
            // this service sees both or neither.
            status.setCurrentStatus(ReplicationStatus.State.COMPLETED);
            replicationService.removeFromReplicationCache(config);
        }
        logger.debug("Replication process '{}' has completed.", process);
    }


    /**
     * Polls until the destination IO paths are reachable: up to 60 checks with 5 second sleeps
     * between them, about 295 seconds of sleep. A paused migration gets one check. On failure the
     * migration is paused; on success a PREPARING status becomes PREPARED and a paused one is
     * resumed.
     */
    private void testHostConnectivityCheck(MigrationConfig migrationConfig){
        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);

        MigrationStatus status = migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());
        Map<String, String> statusMap = status.getMigrationPreparation();

        boolean isConnected = false;
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        SystemEventLogIF eventLogIF;

        Map<String, List<String>> preCheckforHostConnectivityMap = new HashMap<String, List<String>>();
        // startTime must already be in the preparation map. A missing or non-numeric value throws
        // NumberFormatException before the try, so no error status is written.
        long startTime = Long.valueOf(statusMap.get("startTime"));
        String datasetType = migrationConfig.isProjectLevelMigration()?"Project":"Volume";
        // A volume-level migration is named by its first dataset; an empty list throws here.
        String datasetName =  migrationConfig.isProjectLevelMigration() ? migrationConfig.getSrcProjectName() : migrationConfig.getSrcDatasetList().get(0);

        eventDescriptionParameters.put("<dataset_type>",datasetType);
        eventDescriptionParameters.put("<dataset_name>",datasetName);
        eventDescriptionParameters.put("<progress_message>", " ");

        eventLogIF = getMigrationEventLog(migrationConfig.getJobId());
        boolean updatedActiveMigrationGroupflag = false;
        try {

            // register the process unless this migration is already active
            synchronized (this) {
                // Only the call that adds the entry removes it in finally, so a process registered
                // elsewhere is left in place.
                MigrationProcess existProcess = activeMigrationGroup.get(migrationConfig.getGuid());
                if (null == existProcess) {
                    MigrationProcess process = new MigrationProcess(migrationConfig, status);
                    activeMigrationGroup.put(migrationConfig.getGuid(), process);
                    updatedActiveMigrationGroupflag = true;
                }
            }

			if(eventLogIF != null){
                sendMigrationEvent(eventLogIF, MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.CHECKING_DESTINATION_IO_PATHS, migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
            }else{
                sendMigrationEvent(migrationConfig.getJobId(), migrationConfig.getDstHostName(), MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.CHECKING_DESTINATION_IO_PATHS, "", migrationConfig, eventDescriptionParameters);
            }
            statusMap.put("status", MigrationStates.CHECKING_DESTINATION_IO_PATHS.getMessage());
            status.setMigrationPreparation(statusMap);
            statusDao.update(status);
            int maxLoop = 60;
            if(status.getCurrentStatus().equals(State.PAUSED)){
                maxLoop = 1;
            }
            for(int i = 1; i<=maxLoop;i++){
                preCheckforHostConnectivityMap = getLunCutOverReadinessStatus(migrationConfig, true);
                // An empty map means no unreachable hosts. The cutover marker file at the root
                // counts as connected whatever the map says.
                if(preCheckforHostConnectivityMap.size() == 0 || new File("/"+migrationConfig.getSrcProjectName()+"-cutover").exists()){
                    isConnected = true;
                    break;
                }else{
                    logger.error("Destination host(s) is not reachable... preCheckforHostConnectivityMap: {} ",  preCheckforHostConnectivityMap);
                    // No sleep after the last attempt.
                    if(i != maxLoop){
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            long endTime = new Date().getTime();
            // Measured from the stored startTime, so it covers all preparation so far, not just
            // this loop.
            long timeTaken = endTime - startTime;
            statusMap.put("endTime", String.valueOf(endTime));
            statusMap.put("timeTaken", String.valueOf(timeTaken));

            if(!isConnected){
                statusMap.put("status",MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED.getMessage());
                eventDescriptionParameters.put("<progress_message>", " ");

                eventLogIF = getMigrationEventLog(migrationConfig.getJobId());
                if(eventLogIF != null){
					 sendMigrationEvent(eventLogIF, MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED, migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
                }else{
                    sendMigrationEvent(migrationConfig.getJobId(), migrationConfig.getDstHostName(), MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED, "", migrationConfig, eventDescriptionParameters);
                }
                statusMap.put("notConnectedInitiatorsMessage", "Unable to proceed with migration due to destination IO path check failure. Please rescan the problematic hosts and wait for migration to get resume. ");
                ObjectMapper mapper = new ObjectMapper();
                // The unreachable hosts are stored as JSON so the status map keeps only string
                // values.
                String preCheckforHostConnectivityMapAsJSONString = mapper.writeValueAsString(preCheckforHostConnectivityMap);
                statusMap.put("notConnectedInitiators", preCheckforHostConnectivityMapAsJSONString);
                status.setMigrationPreparation(statusMap);
                statusDao.update(status);

                // An already paused migration is not paused again, which avoids a second pause
                // event.
                if(!status.getCurrentStatus().equals(State.PAUSED)){
                    pauseMigration(migrationConfig, true);
                }
            }else{
                statusMap.put("status",MigrationStates.DESTINATION_IO_PATH_CHECK_SUCCEEDED.getMessage());
                eventDescriptionParameters.put("<progress_message>", " ");
                eventLogIF = getMigrationEventLog(migrationConfig.getJobId());
                if(eventLogIF != null){
                    sendMigrationEvent(eventLogIF, MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.DESTINATION_IO_PATH_CHECK_SUCCEEDED, migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
                }else{
                    sendMigrationEvent(migrationConfig.getJobId(), migrationConfig.getDstHostName(), MigrationEventTypeIF.PREPARING_FOR_MIGRATION, MigrationStates.DESTINATION_IO_PATH_CHECK_SUCCEEDED, "", migrationConfig, eventDescriptionParameters);
                }
                status.setMigrationPreparation(statusMap);
                if(status.getCurrentStatus().equals(State.PREPARING)) {
                    status.setCurrentStatus(State.PREPARED);
                }
                // A paused migration goes through resumeMigration; the status is saved here only
                // when not paused.
                if(status.getCurrentStatus().equals(State.PAUSED)){
                    resumeMigration(migrationConfig);
                }else{
                    statusDao.update(status);
                }
            }
        } catch (Exception e){
            logger.error("Migration failed. Reason : ", e.getMessage());
            statusMap.put("status",MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED.getMessage());
            status.setCurrentStatus(MigrationStatus.State.ERROR);
            status.setErrMessageForUser(e.getMessage());
            status.setErrMsg(e.getMessage());
            status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
            try{
                statusDao.update(status);
            }catch (Exception ex){
                logger.error("Failed to update migration status for migration config {} ", migrationConfig, ex);
            }
            if (migrationConfig.isProjectLevelMigration()){
                List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
                for(MigrationStatus lunLevelstatus : lunLevelMigrationStatusList){
                    lunLevelstatus.setCurrentStatus(MigrationStatus.State.ERROR);
                    statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                }
            }
            try{
                this.cleanUpAtFailedState(migrationConfig);
            }catch (Exception ex){
                logger.error("Unable to do cleanup during prepare migration failure for config: {}. ", migrationConfig, ex);
            }
            eventDescriptionParameters.put("<failure_message>", e.getMessage());
            eventLogIF = getMigrationEventLog(migrationConfig.getJobId());
            if(eventLogIF != null){
                sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_FAILED, MigrationStates.MIGRATION_FAILED, migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
            }else{
                sendMigrationEvent(migrationConfig.getJobId(), migrationConfig.getDstHostName(), MigrationEventTypeIF.MIGRATION_FAILED, MigrationStates.MIGRATION_FAILED, "", migrationConfig, eventDescriptionParameters);
            }
            throw new ZebiException("Unable to check test host connectivity.",e);

        } finally {
            if (updatedActiveMigrationGroupflag)
            {
                synchronized (this) {
                    activeMigrationGroup.remove(migrationConfig.getGuid());
                }
            }
        }

    }


    /**
     * Marks the migration and its LUN-level statuses PAUSED and sets the config's paused flag. A
     * failure to save the flag is only logged, so the PAUSED status stays.
     */
    private void pauseMigrationProcess(MigrationConfig config){
        String datasetType = config.isProjectLevelMigration()?"Project":"Volume";
        String datasetName = config.isProjectLevelMigration() ? config.getSrcProjectName() : config.getSrcDatasetList().get(0);
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        eventDescriptionParameters.put("<dataset_type>",datasetType);
        eventDescriptionParameters.put("<dataset_name>",datasetName);
        eventDescriptionParameters.put("<progress_message>", " ");
        SystemEventLogIF eventLogIF = getMigrationEventLog(config.getJobId());
        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
        JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);

        MigrationStatus status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
        String errorMessage = "Migration is paused.";
        // The unreachable initiators recorded at start replace the default pause message.
        if (status.getMigrationStarted().get("notConnectedInitiators") != null) {
            errorMessage = status.getMigrationStarted().get("notConnectedInitiators");
        }
        status.setCurrentStatus(MigrationStatus.State.PAUSED);
        status.setErrCode(MigrationException.MigrationErrorCode.PAUSING);
        status.setErrMsg(errorMessage);
        String errMsgForNotConnectedInitiators = status.getMigrationPreparation().get("notConnectedInitiatorsMessage");
        status.setErrMessageForUser(errMsgForNotConnectedInitiators + "" + status.getMigrationPreparation().get("notConnectedInitiators"));
        statusDao.update(status);
        config.setPaused(true);
        try{
            configDao.savePauseStatus(config);
        }catch (Exception ex){
            logger.error("Failed to update the migration config in DB. ", ex);
        }

        if (config.isProjectLevelMigration()){
            List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
            for(MigrationStatus lunLevelstatus : lunLevelMigrationStatusList){
                lunLevelstatus.setCurrentStatus(MigrationStatus.State.PAUSED);
                statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
            }
        }
        // Only the exact, case-sensitive text "In Progress" is replaced.
        if (status.getMigrationStarted() != null && status.getMigrationStarted().get("status")!= null && status.getMigrationStarted().get("status").compareTo("In Progress") == 0) {
            status.getMigrationStarted().put("status", MigrationStatus.State.PAUSED.name());
        }
        eventDescriptionParameters.put("<failure_message>", errorMessage);
        eventLogIF = getMigrationEventLog(config.getJobId());
        if(eventLogIF != null) {
            sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_PAUSED, MigrationStates.MIGRATION_PAUSE, config, eventLogIF.getErrorMessage(), eventDescriptionParameters);
        }else{
            sendMigrationEvent(config.getJobId(), config.getDstHostName(), MigrationEventTypeIF.MIGRATION_PAUSED, MigrationStates.MIGRATION_PAUSE, "", config, eventDescriptionParameters);
        }
    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<MigrationConfig> getMigrationConfigForDataset(final String datasetPath) {
        List<MigrationConfig> configListforDataset = new ArrayList<MigrationConfig>();
        logger.trace("Getting migration config for dataset :", datasetPath);
        try {
            DatasetPath dp = new DatasetPath(datasetPath);
            String projectName = dp.getProjectName();
            String poolName = dp.getPoolName();
            if (dp.isDataset()) {
                String volName = dp.getDatasetName();
                // get all migration config for specific project
                List<MigrationConfig> configList = getMigrationConfigByProject(poolName, projectName);
                logger.trace("Found {} config for project {}", configList.size(), projectName);
                for (MigrationConfig config : configList) {
                    if (isMigrationConfigIncludeDataset(config, volName)) {
                        configListforDataset.add(config);
                    }
                }
            } else if (dp.isProject()) {
                configListforDataset = getMigrationConfigByProject(poolName, projectName);
                logger.trace("Found {} config for project {}", configListforDataset.size(), projectName);
            }
            return configListforDataset;
        } catch (Exception e) {
            throw new ZebiException("Error in getting migration config for dataset.", e);
        }
    }

    /**
     * Returns "" when the hostname is empty or no partner is known for it.
     */
    private String getTargetArrayGuid(String targetHostname) {
        String targetGuid = "";
        if (!targetHostname.isEmpty()) {
            MigrationPartner mp = migrationPartnerDao.findByPeer(targetHostname);
            if (null != mp) {
                targetGuid = mp.getArray_guid();
            }
        }
        return targetGuid;
    }

    /**
     * The first call only sets the snapshot override property to "true". Schedules are deleted
     * only on a later call, once that property is already "true".
     */
    private void deleteSnapshotSchedules(Volume vol) {
        boolean override = false;
        ZFSObject zVol = libzfs.open(vol.getZfsDataSetName());
        String snapOverride = zVol.getUserProperty("com.selsario.zebi:snap_override");
        if (snapOverride != null && "true".equals(snapOverride)) override = true;
        if (override) {
            // delete existing schedule
            snapshotService.deleteSnapshotSchedules(vol.getZfsDataSetName());
            logger.debug("Deleting snapshot schedule for {}", vol.getZfsDataSetName());
        } else {
            zVol.setProperty("com.selsario.zebi:snap_override", "true");
            logger.debug("Setting snapshot override flag to true for {}", vol.getZfsDataSetName());
        }
        zVol.dispose();
    }

    /**
     * Reflectively calls a method declared on the runtime class and retries it on failure.
     * getDeclaredMethod needs the exact parameter types and ignores inherited methods. With a
     * retry count of 0 or less the method is never called, and the exception at the end is thrown
     * at once.
     */
    Object invoke(String methodName, Class[] params, Object[] args, MigrationProcess process) throws Exception {
        Method method = this.getClass().getDeclaredMethod(methodName, params);
        String errorMessage = "";
        logger.info("Invoking method :: "+method);
        // Worst case wait is count times delay, e.g. 5 attempts with a 10 second delay sleep 50
        // seconds. The sleep also follows the final failed attempt.
        for(int i=0; i < migrationDestinationDisconnectRetryCount; i++){
            if (process != null) {
                // Checked before every attempt, including the first, so an interrupted process
                // stops retrying. It is skipped when process is null.
                checkMigrationProcessInterrupt(process);
            }

            // invoke the method; on a destination disconnect it fails and is retried after a delay
            try {
                return method.invoke(this, args);
            } catch (Exception e) {
                // Method.invoke wraps the target's exception, so the real failure is the cause.
                // Only an exact MigrationException ends the retries; subclasses are retried like
                // any other failure.
                if(e.getCause() != null && e.getCause().getClass() == MigrationException.class){
                    throw new MigrationException(MigrationException.MigrationErrorCode.CANNOT_PROCEED, "Unable to proceed with migration.", e);
                }
                // Repeats of the previous attempt's message are logged without a stack trace. On
                // the first attempt errorMessage is "", so only an empty cause message matches.
                if(e.getCause() != null && errorMessage.equalsIgnoreCase(e.getCause().getMessage())){
                    logger.error("Unable to invoke the method : {}. Reason : {}", methodName , e.getCause().getMessage());
                }
                else{
                    logger.error("Unable to invoke the method : {}.", methodName , e);
                }
                if(e.getCause() != null){
                    errorMessage = e.getCause().getMessage();
                }
                //Waiting to recover from disconnect path before retrying again.
                Thread.sleep(migrationDestinationDisconnectRetryDelay * 1000);
                logger.info("Retry count : {} for invoking the method : {}.", i , methodName);
            }
        }
        // Reached only when every attempt failed, or when no attempt was made.
        throw new Exception("Error while invoking the method : "+methodName+" with args: "+Arrays.asList(args));
    }

    /**
     * Moves the destination LU from "Recv in progress" to "Takeover Ready" and throws unless it
     * ends in "Takeover Ready". A volume that is already Takeover Ready passes without a sync done
     * call.
     */
    private void callLuMigSyncDone(Volume dstVolume, MigrationTask migrationTask){
        // The partner service is needed even for a local migration, because the LU state is always
        // read through it.
        IMigrationPartnerService partnerService = getMigrationPartnerService("", migrationTask.getDstHostName());
        String dstVolumeDatasetName = migrationTask.getDstPath();
        if (dstVolume == null) {
            if (migrationTask.isLocalArrayMigration()) {
                dstVolume = (Volume)subProjectService.getSubProject(dstVolumeDatasetName);
            } else {
                dstVolume = partnerService.getVolumeByPath(dstVolumeDatasetName);
            }
        }

        String dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVolume);
        logger.debug("Destination lu migration State :: {} for destination volume : {}.", dstStmfluMigState, dstVolume);
        if (dstStmfluMigState.equals("Recv in progress")) {
            if (migrationTask.isLocalArrayMigration()) {
                migrationHelperService.callLuMigSyncDone(dstVolume);
            } else {
                partnerService.callLuMigSyncDoneAtDst(dstVolume);
            }
        }
        // Read again so the check reflects the state after any sync done call.
        dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVolume);
        if (dstStmfluMigState.equals("Takeover Ready")) {
            logger.info("After calling LuMigSyncDone at destination, Destination lu mig state :: {} for destination volume : {}.", dstStmfluMigState, dstVolume);
        }
        else {
            throw new MigrationException(MigrationException.MigrationErrorCode.LU_MIG_STATE_INCONSISTENT, "Lu mig state are in inconsistant at destination during LuMigSyncDone.");
        }
    }

    private Volume sendPrimeSnapAtDst(MigrationTask migrationTask) {

        Volume dstVolume = null;
        IMigrationPartnerService partnerService = getMigrationPartnerService("", migrationTask.getDstHostName());
        String dstVolumeDatasetName = migrationTask.getDstPath();
        if (migrationTask.isLocalArrayMigration()) {
            dstVolume = (Volume) subProjectService.getSubProject(dstVolumeDatasetName);
        } else
            dstVolume = partnerService.getVolumeByPath(dstVolumeDatasetName);

        String dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVolume);
        logger.info("Destination lu migration State :: {} for destination volume : {}.", dstStmfluMigState, dstVolume);
        /*check for destination side migration state.*/
        if (!dstStmfluMigState.equals("Recv in progress")) {
            if (migrationTask.isLocalArrayMigration())
                migrationHelperService.callLuMigStartRecv(dstVolume);
            else {
                partnerService.callLuMigStartRecvAtDst(dstVolume);
            }
        }
        return dstVolume;
    }

    private String getLatestSnapshot(MigrationTask migrationTask) {

        IMigrationPartnerService partnerService = getMigrationPartnerService("", migrationTask.getDstHostName());
        return partnerService.getLatestSnapshotName(migrationTask.getDstPath());
    }

    private boolean isDstCutoverPossible(MigrationConfig config, MigrationTask task) {

        if (config.isLocalArrayMigration()) {
            Volume dstVol = (Volume) subProjectService.getSubProject(task.getDstPath());
            String dstStmfluMigState = migrationHelperService.getLunMigrationState(dstVol);
            String dstRemoteSyncMode = migrationHelperService.getRemoteSyncMode(dstVol);
            // Cutover is possible only when the destination LU is Takeover Ready and its remote
            // sync mode is TARGET.
            if (dstStmfluMigState.equals("Takeover Ready") && dstRemoteSyncMode.equals("TARGET")) {
                return true;
            }
        } else {
            IMigrationPartnerService partnerService = getMigrationPartnerService("", config.getDstHostName());
            Volume dstVol = partnerService.getVolumeByPath(task.getDstPath());
            String dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVol);
            String dstRemoteSyncMode = partnerService.getRemoteSyncModeFromDst(dstVol);
            if (dstStmfluMigState.equals("Takeover Ready") && dstRemoteSyncMode.equals("TARGET")) {
                return true;
            }
        }

        return false;
    }

    private List<Snapshot> getSnapshotListForDst(MigrationTask migrationTask) {

        IMigrationPartnerService partnerService = getMigrationPartnerService("", migrationTask.getDstHostName());
        return partnerService.getSnapshotList(migrationTask.getDstPath());
    }

    private void cutOverAtDst(MigrationTask migrationTask, Volume srcVol) {
        // The PGR file is read from the source volume before any destination state is checked, so
        // it is ready to copy the moment the destination reports Takeover Ready.
        byte[] byteArray = getPgrFile(srcVol);

        if (migrationTask.isLocalArrayMigration()) {
            Volume dstVol = (Volume) subProjectService.getSubProject(migrationTask.getDstPath());
            String dstStmfluMigState = migrationHelperService.getLunMigrationState(dstVol);
            logger.info("Destination lu migration State :: {} for destination volume : {}.", dstStmfluMigState, dstVol);
            String dstRemoteSyncMode = migrationHelperService.getRemoteSyncMode(dstVol);
            logger.info("Destination lu remote sync mode :: {} for destination volume : {}.", dstRemoteSyncMode, dstVol);
            /*check for destination side migration state.*/
            if (dstStmfluMigState.equals("Takeover Ready") && dstRemoteSyncMode.equals("TARGET")) {
                logger.info("Copying the Pgr file and calling LuMigFinish at destination for migration task : {}.", migrationTask);
                /*copy Pgr file at destination.*/
                migrationHelperService.copyPgrFile(dstVol.getPoolName(), dstVol.getLuName(), byteArray);
                /*Finish cutover at destination and set remote sync mode to SOURCE.*/
                migrationHelperService.callLuMigSyncFinish(dstVol);
            }
            /*check for destination side migration state.*/
            dstStmfluMigState = migrationHelperService.getLunMigrationState(dstVol);
            dstRemoteSyncMode = migrationHelperService.getRemoteSyncMode(dstVol);
            // The states are read again after the finish call, so a destination already at
            // Presync/SOURCE from an earlier run passes without a second PGR copy or finish call.
            if (dstStmfluMigState.equals("Presync") && dstRemoteSyncMode.equals("SOURCE")) {
                logger.info("After calling LuMigFinish at destination, Destination lu migration State :: {} & Destination lu remote sync mode :: {} for destination volume : {}.", dstStmfluMigState, dstRemoteSyncMode, dstVol);
            } else {
                // A remote sync mode of DISABLE is accepted and only logged; any other pairing
                // than Presync/SOURCE throws LU_MIG_STATE_INCONSISTENT.
                if (!dstRemoteSyncMode.equals("DISABLE")) {
                    throw new MigrationException(MigrationException.MigrationErrorCode.LU_MIG_STATE_INCONSISTENT, "Lu mig state are in inconsistant at destination during LuMigFinish.");
                }
                logger.info("Destination lu remote sync mode :: {} for destination volume : {}.", dstRemoteSyncMode, dstVol);
            }

        } else {
            IMigrationPartnerService partnerService = getMigrationPartnerService("", migrationTask.getDstHostName());
            Volume dstVol = partnerService.getVolumeByPath(migrationTask.getDstPath());
            String dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVol);
            logger.info("Destination lu migration State :: {} for destination volume : {}.", dstStmfluMigState, dstVol);
            String dstRemoteSyncMode = partnerService.getRemoteSyncModeFromDst(dstVol);
            logger.info("Destination lu remote sync mode :: {} for destination volume : {}.", dstRemoteSyncMode, dstVol);
            /*check for destination side migration state.*/
            if (dstStmfluMigState.equals("Takeover Ready") && dstRemoteSyncMode.equals("TARGET")) {
                logger.info("Copying the Pgr file and calling LuMigFinish at destination for migration task : {}.", migrationTask);
                /*copy Pgr file at destination.*/
                partnerService.copyPgrFileToDst(dstVol.getPoolName(), dstVol.getLuName(), byteArray);
                /*Finish cutover at destination and set remote sync mode to SOURCE.*/
                partnerService.callLuMigSyncFinishAtDst(dstVol);
            }
            /*check for destination side migration state.*/
            dstStmfluMigState = partnerService.getLunMigrationStateFromDst(dstVol);
            dstRemoteSyncMode = partnerService.getRemoteSyncModeFromDst(dstVol);
            // Same rule as the local branch: Presync/SOURCE passes, DISABLE is logged, anything
            // else throws LU_MIG_STATE_INCONSISTENT.
            if (dstStmfluMigState.equals("Presync") && dstRemoteSyncMode.equals("SOURCE")) {
                logger.info("After calling LuMigFinish at destination, Destination lu migration State :: {} & Destination lu remote sync mode :: {} for destination volume : {}.", dstStmfluMigState, dstRemoteSyncMode, dstVol);
            } else {
                if (!dstRemoteSyncMode.equals("DISABLE")) {
                    throw new MigrationException(MigrationException.MigrationErrorCode.LU_MIG_STATE_INCONSISTENT, "Lu mig state are in inconsistant at destination during LuMigFinish.");
                }
                logger.info("Destination lu remote sync mode :: {} for destination volume : {}.", dstRemoteSyncMode, dstVol);
            }
        }
    }

    private void cleanUpAtDestination(MigrationConfig config) {
        logger.trace("Invoking clean up at partner node", config.getDstHostName());
        if (config.isLocalArrayMigration()) {
            migrationHelperService.cleanUpAtPartnerNode(config.getDstPoolName(), config);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
            try {
                service.cleanUpAtPartnerNodeForDst(config);
            } catch (Exception e) {
                // Remote cleanup failures are wrapped in ZebiException. Local-array cleanup
                // failures propagate unchanged.
                throw new ZebiException("Unable to do the clean up at partner node", e);
            }

        }
    }

    public void runHandleFMEvent(List<String> luNameList) {
        List<MigrationConfig> allSourceMigrationConfig = loadAllSrcMigrationConfig();
        List<MigrationConfig> allActiveSourceMigrationConfig = new LinkedList<MigrationConfig>();
        List<MigrationConfig> allActiveDestinationMigrationConfig = new LinkedList<MigrationConfig>();
        for (MigrationConfig srcConfig : allSourceMigrationConfig) {
            // Configs with no status, or whose status already allows deleting the config, are not
            // treated as active and are never aborted here.
            if (srcConfig.getStatus() == null || srcConfig.getStatus().isDeleteConfigAllowed()) {
                continue;
            }
            allActiveSourceMigrationConfig.add(srcConfig);
        }
        for (MigrationConfig srcConfig : allActiveSourceMigrationConfig) {
            try {
                for (String srcDatasetName : srcConfig.getSrcDatasetList()) {
                    String zfsDataset = srcConfig.getSrcDatasetPath(srcDatasetName);
                    Volume vol = (Volume)subProjectService.getSubProject(zfsDataset);
                    // LU names are uppercased before lookup, so entries in luNameList must be
                    // uppercase to match.
                    if (luNameList.contains(vol.getLuName().toUpperCase())) {
                        logger.debug("Aborting migration process due to FM event in source. Config: {}", srcConfig);
                        abortMigration(srcConfig);
                        // The break aborts a config once, even when several of its LUs appear in
                        // the list.
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to handle source side FM Event for migration config : {}.Reason : ", srcConfig, e);
            }
        }
        List<MigrationConfig> allDestinationMigrationConfig = loadAllDstMigrationConfig();
        for (MigrationConfig dstConfig : allDestinationMigrationConfig) {
            if (dstConfig.getStatus() == null || dstConfig.getStatus().isDeleteConfigAllowed()) {
                continue;
            }
            allActiveDestinationMigrationConfig.add(dstConfig);
        }
        for (MigrationConfig dstConfig : allActiveDestinationMigrationConfig) {
            try {
                // On this node the config is a destination, so the volume is looked up on the
                // source host and the source is asked to abort.
                for (String srcDatasetName : dstConfig.getSrcDatasetList()) {
                    String zfsDataset = dstConfig.getSrcDatasetPath(srcDatasetName);
                    IMigrationPartnerService service = getMigrationPartnerService(dstConfig.getSrcHostGuid(),
                        dstConfig.getSrcHostName());
                    Volume vol = service.getVolumeByPath(zfsDataset);
                    if (luNameList.contains(vol.getLuName().toUpperCase())) {
                        logger.debug("Aborting migration process due to FM event in destination. Config: {}", dstConfig);
                        service.abortMigrationFromSource(dstConfig);
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to handle destination side FM Event for migration config : {}.Reason : ", dstConfig, e);
            }
        }
    }

    public void cleanupMigrationSnapshotInSrcAndDst(MigrationConfig config) {

        /* delete the source side snapshot for all types. */
        for (String name : config.getSrcDatasetList()) {
            // Source-side migration snapshots are removed for every dataset before any destination
            // cleanup.
            migrationHelperService.cleanupMigrationSnapshot(config.getSrcDatasetPath(name), true);
        }
        if (config.isProjectLevelMigration()) {
            for (String name : config.getSrcDatasetList()) {
                if (config.isLocalArrayMigration()) {
                    migrationHelperService.cleanupMigrationSnapshot(config.getDstDatasetPath(name), true);
                } else {
                    try {
                        IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(),
                                config.getDstHostName());
                        service.cleanupMigrationSnapshotAtDst(config.getDstDatasetPath(name));
                    } catch (Exception e) {
                        logger.error("Unable to cleanup the migration snapshots at partner node", e);
                    }
                }
            }
        } else {
            // A volume-level migration has a single destination dataset, named by
            // getDstDatasetName rather than the source list.
            if (config.isLocalArrayMigration()) {
                migrationHelperService.cleanupMigrationSnapshot(config.getDstDatasetPath(config.getDstDatasetName()),
                        true);
            } else {
                try {
                    IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(),
                            config.getDstHostName());
                    service.cleanupMigrationSnapshotAtDst(config.getDstDatasetPath(config.getDstDatasetName()));
                } catch (Exception e) {
                    logger.error("Unable to cleanup the migration snapshots at partner node", e);
                }
            }
        }
    }

    private void cleanupAtDstInAbortState(MigrationConfig config) {
        boolean isProjectEmpty = false;
        if (config.isLocalArrayMigration()) {
            isProjectEmpty = migrationHelperService.cleanUpLUNsAtPartnerNode(config.getDstPoolName(), config);
            if (isProjectEmpty) {
                // Project paths are built as pool + "/Local/" + project. For example, pool p1 and
                // project prj give p1/Local/prj.
                String dstZfsDatasetPath = config.getDstPoolName() + "/Local/" + config.getDstProjectName();
                String srcZfsDatasetPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName();
                Project srcProject = new Project();
                srcProject  = projectService.getProject(srcZfsDatasetPath);
                String GUID = srcProject.getGuid();
                String partnerSrcGUID = migrationHelperService.getSrcGUIDFromDst(dstZfsDatasetPath);
                // The destination project is deleted only if LUN cleanup left it empty and the
                // source GUID it records matches this source project's GUID. A null GUID, or one
                // from another source, keeps the project.
                if (partnerSrcGUID != null &&  partnerSrcGUID.equals(GUID)) {
                    migrationHelperService.deleteDstProject(dstZfsDatasetPath);
                }
            }
        } else {
            IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(),
                    config.getDstHostName());
            isProjectEmpty = service.cleanUpLUNsAtPartnerNodeForDst(config.getDstPoolName(), config);
            if (isProjectEmpty) {
                String dstZfsDatasetPath = config.getDstPoolName() + "/Local/" + config.getDstProjectName();
                String srcZfsDatasetPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName();
                Project srcProject = new Project();
                srcProject  = projectService.getProject(srcZfsDatasetPath);
                String GUID = srcProject.getGuid();
                String partnerSrcGUID = service.getSrcGUIDFromDestination(dstZfsDatasetPath);
                if (partnerSrcGUID != null && partnerSrcGUID.equals(GUID)) {
                    service.deleteDestinationProject(dstZfsDatasetPath);
                }
            }
        }
    }

    private boolean isValidDstSpaceForMigration(MigrationConfig migrationConfig) {
        double dstFreeSize = 0;
        Project dstProject = null;
        ZfsObjectSpaceInfo dstPoolSpaceInfo = null;
        double srcDataSetSize = getEstimatedSize(migrationConfig);
        if (migrationConfig.isLocalArrayMigration()) {
            dstProject = projectService.getProject(migrationConfig.getDstDatasetPath(null));
            if (dstProject == null) {
                Pool pool = new Pool();
                pool.setPoolName(migrationConfig.getDstPoolName());
                dstPoolSpaceInfo = poolService.getPoolSpaceInfo(pool);
            }
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", migrationConfig.getDstHostName());
            dstProject = service.getProjectByPath(migrationConfig.getDstDatasetPath(null));
            if (dstProject == null) {
                Pool pool = new Pool();
                pool.setPoolName(migrationConfig.getDstPoolName());
                dstPoolSpaceInfo = service.getDstPoolSpaceInfo(pool);
            }
        }
        // If the destination project exists, its own available space is used. Otherwise the whole
        // destination pool's available space is used.
        if (dstProject == null) {
            dstFreeSize = dstPoolSpaceInfo.getAvailableSpace();
        } else {
            dstFreeSize = dstProject.getSpaceInfo().getAvailableSpace();
        }

        // Equal sizes pass. An estimate of 100 against 100 free returns true, and 100.5 against
        // 100 returns false.
        int val = Double.compare(srcDataSetSize, dstFreeSize);
        if (val > 0) {
            return false;
        } else {
            return true;
        }
    }

    private void runMigrationTasks(MigrationProcess process, List<MigrationTask> taskList,
                                   Map<String, String> migratingMap, boolean resume, boolean migratePrimeSnap) throws Exception {

        MigrationConfig migrationConfig = process.getConfig();
        MigrationStatus status = process.getStatus();

        PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
        JdbcMigrationTaskDao taskDao = poolResource.getDao(JdbcMigrationTaskDao.class);
        int count = 0;
        MigrationStatus lunLevelStatus = null;
        String jobId = migrationConfig.getJobId();
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();

        /* create a map containing data for event description */
        String datasetType = migrationConfig.isProjectLevelMigration() ? "Project" : "Volume";
        // A volume-level migration takes its name from the first source dataset, so the list must
        // not be empty.
        String datasetName = migrationConfig.isProjectLevelMigration() ? migrationConfig.getSrcProjectName()
                :migrationConfig.getSrcDatasetList().get(0);
        eventDescriptionParameters.put("<dataset_type>", datasetType);
        eventDescriptionParameters.put("<dataset_name>", datasetName);

        for (MigrationTask task : taskList) {
            // Tasks finished in an earlier run are not migrated again. Their LUN-level status is
            // still forced to INSYNC so the status table matches the task table.
            if (task.getCompleted() == 1) {
                lunLevelStatus = statusDao.findLunLevelStatusByParentId(status.getId(), task.getSrcPath());
                if (lunLevelStatus != null) {
                    lunLevelStatus.setCurrentStatus(MigrationStatus.State.INSYNC);
                    lunLevelStatus.setBaseDataSetName(task.getSrcPath());
                    statusDao.updateLunLevelMigrationStatus(lunLevelStatus);
                }
                // This migration task is already completed in previous iteration
                continue;
            }

            // check whether user has paused the migration or not
            checkMigrationProcessInterrupt(process);
            // update migration status start the migration of lun
            if (!migratePrimeSnap) {
                // The progress text uses the same count, so the first task run in this call
                // reports "(0/N)" where N is the size of the source dataset list.
                eventDescriptionParameters.put("<progress_message>", "Migrating " + task.getSrcDatasetName() + " (" + count +
                     "/" + migrationConfig.getSrcDatasetList().size() + ") volume(s).");
                SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
                // An existing event log for the job is reused so its error message is carried
                // forward. Otherwise a new event is raised for the job.
                if (eventLogIF != null) {
                    sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_IN_PROGRESS, MigrationStates.MIGRATING_DATA,
                            migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
                } else {
                    sendMigrationEvent(jobId, migrationConfig.getDstHostName(), MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
                            MigrationStates.MIGRATING_DATA, "", migrationConfig, eventDescriptionParameters);
                }
            }
            status.setCurrentTask(task);

            if (!task.isProjectMigrationTask()) {
                lunLevelStatus = statusDao.findLunLevelStatusByParentId(status.getId(), task.getSrcPath());
                if (lunLevelStatus != null) {
                    lunLevelStatus.setCurrentStatus(MigrationStatus.State.MIGRATING);
                    lunLevelStatus.setBaseDataSetName(task.getSrcPath());
                    statusDao.updateLunLevelMigrationStatus(lunLevelStatus);
                }
            }
            // check whether user has paused the migration or not
            checkMigrationProcessInterrupt(process);
            if (!migrationConfig.isPaused() && migrationConfig.isProjectLevelMigration()) {
                // In a project-level migration that is not paused, a task runs only if its
                // LUN-level status exists and is MIGRATING. lunLevelStatus is refreshed only for
                // LUN tasks, so a project task sees the value left by the previous task, or null
                // if it is first.
                if (lunLevelStatus != null) {
                    if (lunLevelStatus.getCurrentStatus() == MigrationStatus.State.MIGRATING) {
                        // run the migration task
                        runMigrationTask(task, migrationConfig, migratingMap, process, resume, migratePrimeSnap);
                    }
                }
            } else {
                // run the migration task
                runMigrationTask(task, migrationConfig, migratingMap, process, resume, migratePrimeSnap);
            }
            if (migratePrimeSnap) {

                if (!task.isProjectMigrationTask()) {
                    String zfsPathSrc = task.getSrcPath();
                    String zfsPathDst = task.getDstPath();
                    Volume volSrc = (Volume) subProjectService.getSubProject(zfsPathSrc);
                    // A volume that overrides project snapshot settings gets its own schedules
                    // migrated. Otherwise the project's schedules are applied to the destination
                    // volume.
                    if (volSrc.isOverrideProjectSnapshotSettings()) {
                        invoke("migrateSnapshotSchedulesForSubProject",
                                new Class<?>[]{MigrationConfig.class, String.class, String.class},
                                new Object[]{migrationConfig, zfsPathSrc, zfsPathDst}, process);
                    } else {
                        invoke("migrateSchedulesFromProjectToVolume", new Class<?>[]{MigrationConfig.class, String.class},
                                new Object[]{migrationConfig, zfsPathDst}, process);
                    }
                }

                if (!task.isProjectMigrationTask()) {
                    if (lunLevelStatus != null) {
                        if (lunLevelStatus.getCurrentStatus() == MigrationStatus.State.MIGRATING) {
                            lunLevelStatus.setCurrentStatus(MigrationStatus.State.INSYNC);
                            lunLevelStatus.setBaseDataSetName(task.getSrcPath());
                            statusDao.updateLunLevelMigrationStatus(lunLevelStatus);
                        }
                    }
                }
                // Only the prime-snapshot pass marks a task completed and persists it. A later
                // call then skips it through the completed == 1 check at the top of the loop.
                task.setCompleted(1);
                taskDao.update(task);

                checkMigrationProcessInterrupt(process);
            }
            if (!migratePrimeSnap) {
                // count is stored before it is incremented. It counts only tasks run in this call,
                // so after the third task run here, migratedLunCount and completedTask are "2" and
                // 2, and count becomes 3.
                migratingMap.put("migratedLunCount", String.valueOf(count));
                migratingMap.put("endTime", String.valueOf(new Date().getTime()));
                status.setMigrationStarted(migratingMap);
                status.setCompletedTask(count);
                ++count;
            }

            // check whether user has paused the migration or not
            checkMigrationProcessInterrupt(process);
        }
    }

    
    @RemotingInclude
    @Secured("auth#")
    public int getMaxDatasetCountForProjectMigration() {
        return maxDatasetCountForProjectMigration;
    }	
    
    /**
     * Get the source volume from migration config object
     * In case of project level migration consider any 1 volume.
     *
     * @param migrationConfig
     * @return Volume
     */
    private Volume getSrcVolume(MigrationConfig migrationConfig) {
        // Requires a non-empty source dataset list. For project-level migration, only the first
        // dataset stands in for the whole project.
        String srcDatasetName = migrationConfig.getSrcDatasetList().get(0);
        return (Volume) subProjectService.getSubProject(migrationConfig.getSrcDatasetPath(srcDatasetName));
    }

    /**
     * Get the destination volume from migration config object
     * In case of project level migration consider any 1 volume.
     *
     * @param migrationConfig
     * @return Volume
     */
    private Volume getDstVolume(MigrationConfig migrationConfig) {
        // For project-level migration, the destination path is built from the source dataset name,
        // so both sides must use the same name.
        String dstDatasetName = migrationConfig.isProjectLevelMigration() ? migrationConfig.getSrcDatasetList().get(0):
                migrationConfig.getDstDatasetName();

        if (migrationConfig.isLocalArrayMigration()) {
            return (Volume) subProjectService.getSubProject(migrationConfig.getDstDatasetPath(dstDatasetName));
        } else {
            IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(),
                    migrationConfig.getDstHostName());
            return service.getVolumeByPath(migrationConfig.getDstDatasetPath(dstDatasetName));
        }
    }

    /**
     * Perform rescan hba on source and destination datasets
     * of the migration ( based on migration config ).
     * Returns the initiators that failed to be scanned.
     */
    private Set<String> rescanHba(final MigrationConfig migrationConfig, final Volume srcVolume, Volume dstVolume) {
        logger.debug("Scanning hosts for source and destination volumes...");
        List<String> failedInitiatorListSrc = new ArrayList<String>();
        List<String> failedInitiatorListDst = new ArrayList<String>();
        Set<String> failedInitiators = new HashSet<String>();
        try {

            if ( srcVolume != null ) {
                failedInitiatorListSrc = migrationHelperService.rescanHbaForVolume(srcVolume);
            } else {
                logger.error("Unable to scan hosts mapped to source dataset. Unable to get source volume from config {}",
                        migrationConfig);
            }

            if ( dstVolume != null ) {
                if(migrationConfig.isLocalArrayMigration()) {
                    failedInitiatorListDst = migrationHelperService.rescanHbaForVolume(dstVolume);
                } else {
                    try {
                        IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(),
                                migrationConfig.getDstHostName());
                        failedInitiatorListDst = service.rescanHbaForDestinationVolume(dstVolume);
                    } catch(Exception e) {
                        logger.error("Error while scanning hosts mapped to destination dataset for config {}.", migrationConfig, e);
                    }
                }
            } else {
                logger.error("Unable to scan hosts mapped to destination dataset. Unable to get destination volume from config");
            }

            if ( ! failedInitiatorListSrc.isEmpty() ) {
                logger.error("Failed to scan source initiators : {}", failedInitiatorListSrc);
            }

            if ( ! failedInitiatorListDst.isEmpty() ) {
                logger.error("Failed to scan destination initiators : {}", failedInitiatorListDst);
            }

            // Both lists start empty, so a skipped or failed side adds nothing.
            failedInitiators.addAll(failedInitiatorListSrc);
            failedInitiators.addAll(failedInitiatorListDst);
        } catch ( Exception e ) {
            logger.error("Error during scan host.", e);
        }
        return failedInitiators;

    }

    /**
     * Checks the CPU utilisation on the source pool of the migration.
     * @param config
     * @return result of the CPU utilisation check for the source pool
     */
    private boolean checkCPUUtilisatonForMigrationAtSrcSide(MigrationConfig config) {
        
        String srcPoolName = config.getSrcPoolName();
        return migrationHelperService.checkCPUUtilisatonForMigration(srcPoolName);
    }
    
    /**
     * Checks the CPU utilisation on the destination pool of the migration,
     * locally or through the migration partner.
     * @param config
     * @return result of the CPU utilisation check for the destination pool
     */
    private boolean checkCPUUtilisatonForMigrationAtDstSide(MigrationConfig config) {
        
        boolean flag = false;
        String dstPoolName = config.getDstPoolName();
        if(config.isLocalArrayMigration()) {
            flag = migrationHelperService.checkCPUUtilisatonForMigration(dstPoolName);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", config.getDstHostName());
            flag = service.checkCPUUtilisatonForMigrationAtDst(dstPoolName);
        }
        
        return flag;
    }
    
    /**
     * This method returns a map containing dataset migration details.
     *
     * @param datasetPath
     * @return map
     */
    private Map<String, String> getMigrationDetailsForDataset(String datasetPath)
    {
        Map<String, String> migrationDetailsMap = new HashMap<>();
        List<MigrationConfig> configList = getMigrationConfigForDataset(datasetPath);
        MigrationConfig config = null;
        DatasetPath dp = new DatasetPath(datasetPath);

        // One config is used as is. With two, a config is picked only when the path is a dataset,
        // and only the source-side one. With zero, more than two, or two and no match, the map
        // comes back empty.
        if(configList.size()==1) {
            config = configList.get(0);
        } else if(configList.size()==2) {
            if(dp.isDataset()) {
                for(MigrationConfig conf : configList) {
                    if(conf.isSourceConfig()){
                        config = conf;
                        break;
                    }
                }
            }
        }
        
        // A state outside the six handled ones leaves "status" unset but still fills the
        // destination and source-config keys. Callers test "status" for null, so such a dataset
        // counts as not under migration.
        if(config != null) {
            MigrationStatus status = config.getStatus();
            if(status.isProgressState()) {
                migrationDetailsMap.put("status", "Migration in progress");
            } else if(status.isPreparingState()) {
                migrationDetailsMap.put("status", "Preparing for migration");
            } else if(status.isPreparedState()) {
                migrationDetailsMap.put("status", "Prepared for migration");
            } else if(status.isCompletingState()) {
                migrationDetailsMap.put("status", "Migration completing");
            } else if(status.getCurrentStatus() == MigrationStatus.State.COMPLETED ) {
                migrationDetailsMap.put("status", "Migration completed");
            } else if( status.getCurrentStatus() == MigrationStatus.State.NOT_STARTED){
                migrationDetailsMap.put("status", "Configured for migration");
            }
            
            // The destination path is derived from the dataset's own name, so both sides share the
            // same dataset name.
            migrationDetailsMap.put("Destination dataset", config.getDstDatasetPath(dp.getDatasetName()));
            migrationDetailsMap.put("Destination hostname", config.getDstHostName());
            migrationDetailsMap.put("Source config", config.isSourceConfig() ?"true":"false");
        }

        return migrationDetailsMap;
    }

    /**
     * Returns the migration details of the dataset backing the given LU.
     * 
     * @param luGuid
     * @return map containing migration details
     */
    @Secured("auth#")
    public Map<String, String> checkMigrationStatusByGuid(String luGuid)
    {
        // An LU not registered locally is resolved through the peer service. A blank dataset name
        // from either path is reported as EZEBI_RESOURCE_NOT_FOUND.
        boolean luExists = LibStmf.existsLu(luGuid);
        String datasetName = "";

        if(!luExists) {
            IMigrationHelperService peerService = serviceManager.getPeerService(IMigrationHelperService.class);
            datasetName = peerService.getLuDatasetName(luGuid);
        } else {
            StmfLu stmflu = new StmfLu(luGuid);
            datasetName = stmflu.getDatasetName();
        }

        if(!StringUtil.isWhite(datasetName)) {
            return getMigrationDetailsForDataset(datasetName);
        } else {
            throw new ZebiException("Invalid guid or Lu does not exist for guid " + luGuid, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
    }

    /*
     * Checks if the target group is used by volumes which are
     * in progress or prepared for migration.
     */
    @Secured("auth#")
    public boolean checkIfTargetGroupInUseForMigration(TargetGroup targetGroup) {
        String tgName = targetGroup.getTargetGroupName();
        if(tgName != null) {
            List<String> volList = volumeService.getVolumePathsMappedToTargetGroup(tgName);
            // Each mapped path must have at least three "/"-separated segments, or indexing
            // path[2] throws ArrayIndexOutOfBoundsException.
            for(String vol : volList) {
                String[] path = vol.split("/");
                String datasetName = new StringBuilder().append("/").append(path[0]).append("/").append("Local").append("/").append(path[1]).append(path[2]).toString() ;
                Map<String, String> migrationDetails = getMigrationDetailsForDataset(datasetName);
                if(migrationDetails.get("status") != null) {
                    String status = migrationDetails.get("status");
                    // Only "in progress" and "prepared" count as in use. Preparing, completing,
                    // configured and completed volumes do not block the target group.
                    if((status.compareToIgnoreCase("Migration in progress") == 0) || (status.compareToIgnoreCase("Prepared for migration") == 0)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * This method checks if the dataset is present in migration or not and, depending on
     * the migration state, throws an exception so the calling operation is not performed.
     *
     * @param datasetPath (source dataset name, only in case of source)
     * @param errorMessage (message from the calling function)
     * @param checkMigrationPrepared (If migration state is "prepared", depending on this flag we allow/deny operation)
     * @throws ZebiException
     */
    @Override
    @Secured("auth#")
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
    public void checkMigrationStatusForDataset(String datasetPath, String errorMessage, boolean checkMigrationPrepared)
            throws ZebiException {
        // Paths with a leading "/" are treated as share folders and skip all migration checks.
        if ( datasetPath.startsWith("/")) { // check for share folder
            logger.debug("Dataset {} is a share folder. Ignoring migration checks for this dataset.", datasetPath);
            return;
        }
        ZFSObject z = null;
        try {
            // Opened only to read its type. Anything that is not a ZFS volume returns with no
            // checks. Any failure to open or read it becomes a ZebiException. The finally block
            // disposes the handle even on the early return.
            z = libzfs.open(datasetPath);
            if ( z.getType() != ZFSType.VOLUME ) {
                return;
            }
        } catch ( Exception e ){
            throw new ZebiException("Dataset path '" + datasetPath + "' is invalid or does not exist");
        } finally {
            if ( z != null) {
                z.dispose();
            }
        }

        Map<String, String> migrationStatusMap = getMigrationDetailsForDataset(datasetPath);

        if(migrationStatusMap.get("status") != null) {
            String status = migrationStatusMap.get("status");
            // Removed so the source/destination flag is not attached to the exception's extended
            // data. It is never null here, because "status" is only present when a config was
            // found, and that same branch always fills "Source config".
            String isSource = migrationStatusMap.remove("Source config");

            // && binds tighter than ||, so "Preparing for migration" blocks only when
            // checkMigrationPrepared is true, while "Migration completing" blocks whatever the
            // flag. Either way the error is raised only for the source side. In the next branch,
            // "Prepared" and "Configured" block only with the flag set, and "Migration in
            // progress" always blocks, on either side.
            if(checkMigrationPrepared && (status.compareToIgnoreCase("Preparing for migration") == 0)
                    ||  (status.compareToIgnoreCase("Migration completing") == 0) ) {
                /**
                 * If dataset migration is preparing or completing and it is the source dataset then
                 * errors out
                 */
                if(isSource.equalsIgnoreCase("true")) {
                    ZebiException exception = new ZebiException(errorMessage + ". Reason: Dataset under migration. Please abort the migration job or wait until it finishes and then try again.",
                            ZebiErrorCode.EZEBI_MIGRATION_IN_PROGRESS);
                    exception.setExtendedData(migrationStatusMap);
                    throw exception;
                }
            }
            else if((checkMigrationPrepared && (status.compareToIgnoreCase("Prepared for migration") == 0
                    || status.compareToIgnoreCase("Configured for migration") == 0 ))
                    || (status.compareToIgnoreCase("Migration in progress") == 0)) {
               /**
                * If dataset migration is in progress, or prepared/configured when checked, then errors out
                */
                ZebiException exception = new ZebiException(errorMessage + ". Reason: Dataset under migration. Please abort the migration job or wait until it finishes and then try again.",
                         ZebiErrorCode.EZEBI_MIGRATION_IN_PROGRESS);             
                exception.setExtendedData(migrationStatusMap);
                throw exception;
            } else if((status.compareToIgnoreCase("Migration completed") == 0) && (isSource.equalsIgnoreCase("true"))) {
               /**
                * Dataset has been migrated and can't be associated with any other operation
                */
               ZebiException exception = new ZebiException(errorMessage + ". Reason: Dataset has been migrated. ",
                       ZebiErrorCode.EZEBI_DATASET_MIGRATED);
               exception.setExtendedData(migrationStatusMap);
               throw exception;
           }
       }
    }
    
    /**
     * Get the remote internal TPG list of migration partner 
     * @param migrationConfig
     * @return remoteInternalTPGList 
     */
    private List<String> getRemoteTargetList(MigrationConfig migrationConfig) {
        String remotePoolName = "";
        String targetHost = "";
        String guid = "";
        IscsiTarget remoteInternalTarget = null;
        List<String> remoteInternalTPGList = new ArrayList<String>();
                
        // "Remote" means the opposite end of this config. A source config looks at the destination
        // pool and host, a destination config at the source pool and host.
        if(migrationConfig.isSourceConfig()) {
            remotePoolName = migrationConfig.getDstPoolName();
            targetHost = migrationConfig.getDstHostName();
            guid = migrationConfig.getDstHostGuid();
        } else {
            remotePoolName = migrationConfig.getSrcPoolName();
            targetHost = migrationConfig.getSrcHostName();
            guid = migrationConfig.getSrcHostGuid();
        }
        
        if(migrationConfig.isLocalArrayMigration()) {
            remoteInternalTarget = poolService.getDefaultIscsiTarget(remotePoolName, true);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService(guid, targetHost);
            remoteInternalTarget = service.getIscsiInternalTarget(remotePoolName);
        }
        
        for(String tpg : remoteInternalTarget.getTpgTagList()) {
            // Each entry is "targetName,tpgTag". For example, target "t1" with tags "2" and "3"
            // gives "t1,2" and "t1,3".
            remoteInternalTPGList.add(remoteInternalTarget.getTargetName() + "," + tpg);
        }
        
        return remoteInternalTPGList;
    }
    
    /**
     * Checks if migration config is in activemigration group or not.
     * 
     * @param config
     * @return true if active else false
     */
    public boolean isMigrationActive(MigrationConfig config) {
        // Keyed by the migration config's GUID, so only the GUID decides whether it matches.
        return activeMigrationGroup.containsKey(config.getGuid());
    }
    
    /**
     * Check if replication config is present on source pool of migration pair
     * for all volumes present in project included for migration
     */
    private ReplicationConfig getReplicationConfigForSourceDataset(String srcPoolName, String srcProjectName, List<String> srcDatasetList) {
        PoolResource poolResource = poolResourceService.getPoolResource(srcPoolName);
        JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
        List<ReplicationConfig> replicationConfigList = replicationConfigDao.findByNameForMigration(srcPoolName, srcProjectName);
        if ( replicationConfigList != null ) {
            for ( ReplicationConfig repConfig : replicationConfigList ) {
                // Returns the first config, in DAO order, whose included datasets are all in the
                // source list. A config with an empty included list always matches. A null DAO
                // result gives null.
                if (srcDatasetList.containsAll(repConfig.getIncludedDataSetList()) ) {
                    return repConfig;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns false only if the destination project reports the source project's GUID
     * as its source; true otherwise or on error.
     * @param config
     * @return isMigratingToExistingProject
     */
    private boolean isMigratingToExistingProject(MigrationConfig config) {
        // Returns false only when the destination project reports the source project's GUID as its
        // source. Any other outcome returns true, including a missing GUID or any exception.
        String partnerSrcGUID = "";
        try {
            // The partner service is looked up even for local-array migration, so a failure here
            // also lands in the catch and returns true.
            IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
            if(config.isLocalArrayMigration()) {
                partnerSrcGUID = migrationHelperService.getSrcGUIDFromDst(config.getDstDatasetPath(null));
            } else {
                partnerSrcGUID =  service.getSrcGUIDFromDestination(config.getDstDatasetPath(null));
            }
            String srcZfsDatasetPath = config.getSrcDatasetPath(null);
            // A missing source project, or one without a GUID, never matches, so the result is
            // true.
            Project srcProject = projectService.getProject(srcZfsDatasetPath);
            String GUID = srcProject.getGuid();
            if(partnerSrcGUID != null && partnerSrcGUID.equals(GUID)) {
                return false;
            }
        } catch (Exception e) {
            logger.error("Error in checking destination project details.{} ", config.getDstDatasetPath(null), e);
            return true;
        } 
        return true;
    }
    
    /**
     * Checks if snapshot schedules of source project should be migrated or not based on 
     * whether migrating into existing project or not and if snapshot schedules already exist- list  
     * @param config
     * @return isMigrationRequired
     */
    private boolean isProjSnapshotScheduleMigrationRequired(MigrationConfig config) {
        logger.debug("Checking if project snapshot schedules should be migrated for source project {}", config.getSrcProjectName());
        List<SnapshotSchedule> snapshotScheduleList = null;
        try {
            // A true result from isMigratingToExistingProject means the destination is not linked
            // to this source project, and schedules are then not migrated.
            if(isMigratingToExistingProject(config)) {
                return false;
            }
            logger.debug("Checking snapshot schedule list on destination project {}", config.getDstDatasetPath(null));
            IMigrationPartnerService service =  getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
            
            if(config.isLocalArrayMigration()) {
                snapshotScheduleList  = migrationHelperService.listSnapshotSchedulesHelper(config.getDstDatasetPath(null));
            }else {
                snapshotScheduleList  = service.listSnapshotSchedulesForDstProject(config.getDstDatasetPath(null));
            }
            // Existing schedules on the destination project are never overwritten. Only an empty
            // or null list allows migration.
            if(snapshotScheduleList!= null && snapshotScheduleList.size()!=0) {
                return false;
            } else {
                logger.debug("There are no snapshot schedules on destination project {}.", config.getDstDatasetPath(null));
            }
        } catch (Exception e) {
            logger.error("Cannot migrate snapshot schedules. Error in getting destination project {} details", config.getDstDatasetPath(null), e);
            return false;
        }  
        return true;
    }



}
