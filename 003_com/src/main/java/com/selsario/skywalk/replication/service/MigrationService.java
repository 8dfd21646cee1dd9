package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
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
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dao.MigrationPartnerDao;
import com.selsario.skywalk.replication.dto.MigrationPartner;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import org.springframework.util.StringUtils;

/**
 * Spring service that is also a Flex remoting destination. It registers migration partners and
 * reads pools, projects, initiators and target groups from a destination array. In the getDst*
 * methods, an empty host name means the local array.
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

    @Value ("${source.migration.thread.pool.count}")
    public int sourceMigrationThreadCount;

    @Value ("${destination.migration.thread.pool.count}")
    public int destinationMigrationThreadCount;
    
    @Value ("${migration.destination.disconnect.retry.count}")
    public int migrationDestinationDisconnectRetryCount;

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

    private Map<String, MigrationProcess> activeMigrationGroup;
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



}
