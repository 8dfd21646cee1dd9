/*
 * Manages a two-controller HA pair as a remoting-exposed Spring service. It reads the cluster mode
 * and the resource and resource-group maps from DAOs and turns them into status views, filtered
 * host and pool lists and labels. Pairing with a peer runs as a staged sequence driven by the
 * peer's reported mode; other entry points move, start, stop or restart resource groups, rebuild
 * quorum disks, keep management address, GUID and key properties, and reconcile NPIV FC resources
 * per pool. Most read methods return empty results unless clusterDao reports BOOT_AS_CLUSTER, and
 * work on the peer goes through haService using PEER_NODE or LOCAL_NODE. The methods share three
 * pieces of state: clusteringProgress (text the UI polls while pairing), latestPeerMode (written
 * by getHAStatus and read by the group operations), and a cached peer SystemHost that a mutex
 * guards and a 30-minute window refreshes.
 */
package com.selsario.skywalk.ha.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.PolledMethod;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.vmware.VMWarePluginRegService;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ClusterDao;
import com.selsario.skywalk.ha.dao.DeviceDao;
import com.selsario.skywalk.ha.dao.FixQuorumDao;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.dto.Cluster;
import com.selsario.skywalk.ha.dto.ClusterConfig;
import com.selsario.skywalk.ha.dto.ClusterMode;
import com.selsario.skywalk.ha.dto.Did;
import com.selsario.skywalk.ha.dto.HANodeInfo;
import com.selsario.skywalk.ha.dto.HAStatus;
import com.selsario.skywalk.ha.dto.LogicalHostnameInfo;
import com.selsario.skywalk.ha.dto.QuorumStatus;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.dto.ResourceGroupStatus;
import com.selsario.skywalk.ha.dto.StmfProxy;
import com.selsario.skywalk.healthcheck.service.HealthCheckService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.network.dto.SystemHost;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventDataIF;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventIF;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.event.ResourceEvent;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.system.dao.SystemPropertyDao;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiupgrade.service.HAUpgrade;
import com.selsario.skywalk.zebiupgrade.service.UpgradeService;
import com.selsario.solaris.lib.stmf.LibStmf;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.jmx.access.MBeanConnectFailureException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;

/**
 * Registered as the "clusterService" bean and exposed as a remoting destination. Only methods
 * marked RemotingInclude are callable remotely, and Secured gates each call by the listed
 * permission strings.
 */
@Service("clusterService")
@RemotingDestination
public class ClusterService extends BaseService {

    /** The Constant HA_CONTROLLER_NAME_PREFIX. */
    public static final String HA_CONTROLLER_NAME_PREFIX = "ha-controller-";

    /** The Constant CONTROLLER_SUFFIX_A. */
    public static final String CONTROLLER_SUFFIX_A = "a";

    /** The Constant CONTROLLER_SUFFIX_B. */
    public static final String CONTROLLER_SUFFIX_B = "b";

    /** The Constant DEFAULT_RESOURCE_GROUP_1. */
    public static final String DEFAULT_RESOURCE_GROUP_1 = "defaultResourceGroup1";

    /** The Constant DEFAULT_RESOURCE_GROUP_2. */
    public static final String DEFAULT_RESOURCE_GROUP_2 = "defaultResourceGroup2";

    /** The Constant RESOURCE_GROUP_A. */
    public static final String RESOURCE_GROUP_A = "Resource Group-A";

    /** The Constant RESOURCE_GROUP_B. */
    public static final String RESOURCE_GROUP_B = "Resource Group-B";

    /** Array management interface is managed by Array Management Resource group */
    public static final String ARRAY_RESOURCE_GROUP = "arrayResourceGroup";

    /**
     * A pool counts as an HA pool when "<poolName>.cachefile" exists in this directory; isHAPool
     * checks this and getPoolCachefilePath builds the path.
     */
    public static final String POOL_CACHEFILE_DIR_PATH = "/etc/cluster/ccr/global";

    @Autowired
    private SystemPropertyDao systemDao;

    @Autowired
    private ClusterDao clusterDao;

    @Autowired
    private ResourceDao resourceDao;

    @Autowired
    private FixQuorumDao fixQuorumDao;

    @Autowired
    private DeviceDao deviceDao;

    @Autowired
    private DiskService diskService;

    @Autowired
    private HAService haService;

    @Autowired
    private JmxHelper jmxHelper;

    @Autowired
    private InetAddressService inetAddressService;

    @Autowired
    private SystemInfoService systemInfoService;

    @Autowired
    private CommonInfoService commonInfoService;

    @Autowired
    private VMWarePluginRegService vmwarePluginRegService;

    @Autowired
    private BaseStmfService baseSTMFService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private PoolService poolService;

    @Autowired
    private FcService fcService;

    @Autowired
    AuthenticationService authService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private UpgradeService upgradeService;
    
    @Autowired
    private HAUpgrade haUpgrade;

    @Autowired
    protected CommandExecutor commandExecutor;
    
    @Autowired
    private HealthCheckService healthCheckService;

    /**
     * Passed unchanged as the private-network argument to both initCluster and initCustomCluster
     * while the peer is being configured.
     */
    @Value("${appliance.ha.clprivnet}")
    private String clprivnet;

    /**
     * Copied into the ClusterConfig by establishVirtualCluster. A non-empty value sends
     * establishSBBCluster down the custom-interconnect path both when the peer is initialised and
     * when the local node joins.
     */
    @Value("${appliance.interconnect}")
    private String customInterconnect;

    /**
     * Only the first character is examined, by resetQuorumDisks: revisions starting with B through
     * F use fixQuorumDao instead of rebuilding the quorum list.
     */
    @Value("${appliance.revision}")
    public String applianceRevision;

    @Value("${zebi.guid}")
    private String localControllerGuid;

    /**
     * Compared case-insensitively with "true" before a health-checked switchover. Any other value,
     * such as "false" or "no", skips the health check entirely, and the field defaults to "true"
     * when the property is absent.
     */
    @Value("${ha.health.check.enabled:true}")
    private String haHealthCheckEnabled="true";

    /**
     * Human-readable pairing step that establishSBBCluster overwrites or extends with "..." as it
     * advances, and getClusteringProgress returns for the UI to poll. It starts as "Initializing"
     * and is set to "" only when pairing ends without a reboot.
     */
    private String clusteringProgress = "Initializing";

    /**
     * Last peer mode code recorded by getHAStatus whenever the local mode is CONFIGURED or higher.
     * Online, offline and restart read it to choose the target for groups that are not active
     * here, so it is only as fresh as the latest getHAStatus call.
     */
    private int latestPeerMode = ClusterMode.UNKNOWN.code;

    /**
     * Peer host details fetched from haService. They stay null until a fetch succeeds or
     * getPeerHostAddress or getPeerFQDN rebuild them from the stored "ha_peer_host" property.
     */
    private SystemHost cachedPeerSystemHost = null;

    /**
     * Time in milliseconds of the last refresh attempt on the peer host cache. Zero means "refresh
     * on next read"; resetPeerHostName sets it back to zero.
     */
    private long cachedPeerSystemHostTimeStamp = 0;

    /* synchronization lock for modifying cachedPeerSystemHost & cachedPeerSystemHostTimeStamp */
    private final Object peerSystemHostMutex = new Object();

    /**
     * Runs once after bean initialisation and delegates to checkAndDisableNFSResources, so startup
     * never fails because of NFS handling: every error is caught and logged there.
     */
    @PostInitialize
    public void startService() {
        checkAndDisableNFSResources();
    }

    /**
     * Lists HA pools from the HAStoragePlus resources, which is empty unless the node is booted as
     * cluster. Each pool is handled in its own try, so one pool failing is logged and the rest are
     * still processed; the outer catch covers a failure while building the list itself.
     */
    private void checkAndDisableNFSResources() {
        try {
            List<Pool> poolList = getPoolListByResource();
            for (Pool pool : poolList) {
                try {
                    poolService.checkAndDisableNFSResource(pool.getPoolName());
                } catch (Exception e) {
                    logger.warn("Unable to check and disable nfs resource for pool: {}", pool.getPoolName(), e);
                }
            }
        } catch (Exception e) {
            logger.error("Error while running check and disable nfs resources.", e);
        }
    }

    /**
     * Gets the active network resource group list.
     * 
     * @return the active resource group list
     */
    @Secured("auth#")
    public List<String> getActiveNetworkResourceGroupList() {
        // Returns the names of resource groups that have floating IPs and are active on this node.
        // It is empty when the node is not booted as cluster.
        ArrayList<String> list = new ArrayList<String>();
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            String localHost = getLocalNodeName();
            HashMap<String, ResourceGroup> resourceGroupMap = resourceDao.getResourceGroupMap();
            HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
            // Attaching resources to their groups comes before the loop, so each group holds its
            // resources when isFloatingIpConfigured is asked about it.
            processResources(resourceGroupMap, resourceMap);

            for (Entry<String, ResourceGroup> entry : resourceGroupMap.entrySet()) {
                ResourceGroup group = entry.getValue();
                // Groups whose names start with "system" are always left out, whatever their
                // floating-IP setting.
                if (!group.getGroupName().startsWith("system") && group.isFloatingIpConfigured()) {
                    if (localHost.equals(group.getActiveNode())) {
                        // A group counts as active unless its status map has an entry for the
                        // active node whose state is exactly "Offline". A missing map or a missing
                        // entry keeps the group in the list.
                        HashMap<String, ResourceGroupStatus> map = group.getStatus();
                        if (map != null) {
                            ResourceGroupStatus status = map.get(group.getActiveNode());
                            if ((status != null) && (status.getState().equals("Offline"))) {
                                continue;
                            }
                        }
                        list.add(group.getGroupName());
                    }
                }
            }
        }
        return list;
    }

    /**
     * Gets the logical hostnames local IP group list.
     * 
     * @return the logical hostnames
     */
    @Secured("auth#")
    public LogicalHostnameInfo getLogicalHostnameInfo() {
        // Fills a LogicalHostnameInfo from every LogicalHostname resource, matched by substring on
        // the resource type. Each one adds its hostname and resource name, and the IPMP groups
        // that belong to this node are taken from its description.
        LogicalHostnameInfo info = new LogicalHostnameInfo();
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            String localNode = getLocalNodeName();
            HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
            for (Entry<String, Resource> entry : resourceMap.entrySet()) {
                Resource resource = entry.getValue();
                if (resource.getResourceType().indexOf("LogicalHostname") > -1) {
                    info.addHost(resource.getHostname());
                    info.addResource(resource.getResourceName());
                    // The description is a comma-separated list of "ipmp@node" entries. With local
                    // node "n1" and description "ipmp0@n1,ipmp1@n2", only "ipmp0" is added. An
                    // entry for this node is recognised only by its "@"+localNode suffix.
                    String[] descriptions = resource.getDescription().split(",");
                    for (String description : descriptions) {
                        if (description.endsWith("@" + localNode)) {
                            String ipmp = description.substring(0, description.indexOf("@"));
                            info.addIpmp(ipmp);
                        }
                    }
                }
            }
        }
        return info;
   }

    @Secured("auth#")
    public List<Pool> getPoolListByResource() {
        // Builds lightweight Pool objects carrying just the name and GUID from each HAStoragePlus
        // resource. It does not query the pool service, so callers get no other pool details.
        List<Pool> list = new ArrayList<Pool>();
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
            for (Entry<String, Resource> entry : resourceMap.entrySet()) {
                Resource resource = entry.getValue();
                if (resource.getResourceType().indexOf("HAStoragePlus") > -1) {
                    Pool pool = new Pool();
                    pool.setPoolName(resource.getPoolName());
                    pool.setGuid(resource.getPoolId());
                    list.add(pool);
                }
            }
        }
        return list;
    }
    
    @Secured("auth#")
    public boolean isHAPool(String poolName) {
        // Checks only whether the cachefile exists and does not look at the cluster mode. For pool
        // "p1" it tests "/etc/cluster/ccr/global/p1.cachefile".
        File f = new File(getPoolCachefilePath(poolName));
        return f.exists();
    }
    
    /**
     * Gets the pool cachefile path.
     * 
     * @param poolName the pool name
     * @return the pool cachefile path
     */
    public String getPoolCachefilePath(String poolName) {
        return POOL_CACHEFILE_DIR_PATH + "/" + poolName + ".cachefile";
    }
    
    /**
     * Gets the logical hostnames.
     * 
     * @return the logical hostnames
     */
    @Secured("auth#")
    @RemotingInclude
    public List<String> getLogicalHostnameList() {
        // Collects the hostname of every LogicalHostname resource; the result is empty when the
        // node is not booted as cluster.
        List<String> list = new ArrayList<String>();
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
            for (Entry<String, Resource> entry : resourceMap.entrySet()) {
                Resource resource = entry.getValue();
                if (resource.getResourceType().indexOf("LogicalHostname") > -1) {
                    list.add(resource.getHostname());
                }
            }
        }
        return list;
    }
    
    /**
     * Gets the logical hostnames.
     * 
     * @param poolName the pool name
     * @return the logical hostnames
     */
    @Secured("auth#")
    public List<String> getLogicalHostnameListByPool(String poolName) {
        // Works in two passes. First the group of the first resource whose pool name matches is
        // found; HashMap order decides which match is first. Then every LogicalHostname resource
        // in that group is collected. An unknown pool yields an empty list, and poolName must be
        // non-null because equals is called on it.
        List<String> list = new ArrayList<String>();
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
            String groupName = null; //find resource group name
            for (Entry<String, Resource> entry : resourceMap.entrySet()) {
                Resource resource = entry.getValue();
                if (poolName.equals(resource.getPoolName())) {
                    groupName = resource.getGroupName();
                    break;
                }
            }
            
            if(groupName != null) {
                for (Entry<String, Resource> entry : resourceMap.entrySet()) {
                    Resource resource = entry.getValue();
                    if (resource.getResourceType().indexOf("LogicalHostname") > -1) {
                        if(groupName.equals(resource.getGroupName())) {
                            list.add(resource.getHostname());
                        }
                    }
                }
            }
        } else {
            return list;
        }
        return list;
    }
    
    /**
     * Returns true when either the local or the peer IPMP group of the resource starts with ipg.
     * The match is a prefix match, so "mgmt0" also matches any group name beginning with "mgmt0".
     * Both fields are filled by getFloatingIpList, and a null in either is skipped.
     */
    private boolean isResouceOnIpGroup(Resource res, String ipg) {
        String resIpg = res.getLocalIpmpGroup();
        if(resIpg != null) {
            if (resIpg.startsWith(ipg)) {
                return true;
            }
        }
        
        resIpg = res.getPeerIpmpGroup();
        if(resIpg != null) {
            if (resIpg.startsWith(ipg)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Gets the management logical hostnames.
     * 
     * @return the logical hostnames
     */
    @Secured("auth#")
    public List<String> getManagementLogicalHostnameList() {
        // Returns floating hostnames placed on the management IPMP groups "ipmp0" or "mgmt0".
        // getFloatingIpList is used instead of the raw map because it sets the local and peer IPMP
        // groups that isResouceOnIpGroup reads.
        List<String> mgmtIpGroupList = Arrays.asList("ipmp0", "mgmt0");
        List<String> list = new ArrayList<String>();
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            List<Resource> resources = getFloatingIpList();
            for(Resource resource : resources) {
                if (resource.getResourceType().indexOf("LogicalHostname") > -1) {
                    // The break adds each hostname once, even when the resource matches both
                    // management group names.
                    for(String ig : mgmtIpGroupList) {
                        if(isResouceOnIpGroup(resource, ig)) {
                            list.add(resource.getHostname());
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * Gets the management logical hostnames.
     * 
     * @return the logical hostnames
     */
    @Secured("auth#")
    public List<String> getManagementLogicalHostnameListByPool(String poolName) {
        // Combines getLogicalHostnameListByPool and getManagementLogicalHostnameList. It finds the
        // pool's group from the first resource with that pool name, then keeps only floating
        // hostnames in that group that sit on "ipmp0" or "mgmt0". It is empty when the pool has no
        // resource or the node is not clustered.
        List<String> mgmtIpGroupList = Arrays.asList("ipmp0", "mgmt0");
        List<String> list = new ArrayList<String>();
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
            String groupName = null; //find resource group name
            for (Entry<String, Resource> entry : resourceMap.entrySet()) {
                Resource resource = entry.getValue();
                if (poolName.equals(resource.getPoolName())) {
                    groupName = resource.getGroupName();
                    break;
                }
            }
            if(groupName != null) {
                List<Resource> resources = getFloatingIpList();
                for(Resource resource : resources) {
                    if(groupName.equals(resource.getGroupName())) {
                        if (resource.getResourceType().indexOf("LogicalHostname") > -1) {
                            for(String ig : mgmtIpGroupList) {
                                if(isResouceOnIpGroup(resource, ig)) {
                                    list.add(resource.getHostname());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            return list;
        }
        return list;
    }
   
    @Secured("auth#")
    public Map<String, List<String>> getResourceGroupToLogicalHostNameMap() {
        // Groups each LogicalHostname resource's hostname under its group name. Groups with no
        // floating hostnames get no key at all rather than an empty list, and the map is empty
        // when the node is not booted as cluster.
        Map<String, List<String>> resourceGroupToLogicalHostNameMap = new HashMap<String,List<String>>();
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
            for (Entry<String, Resource> entry : resourceMap.entrySet()) {
                Resource resource = entry.getValue();
                if (resource.getResourceType().indexOf("LogicalHostname") > -1) {
                    List<String> logicalHostNameList = resourceGroupToLogicalHostNameMap.get(resource.getGroupName());
                    if(logicalHostNameList == null) {
                        logicalHostNameList = new ArrayList<String>();
                        logicalHostNameList.add(resource.getHostname());
                        resourceGroupToLogicalHostNameMap.put(resource.getGroupName(), logicalHostNameList);
                    }
                    else
                        logicalHostNameList.add(resource.getHostname());
                }
            }
        }
        return resourceGroupToLogicalHostNameMap;
    }
    
    /**
     * Checks if is HA cluster supported.
     * 
     * @return true, if is HA cluster supported
     */
    @Secured("auth#")
    @RemotingInclude
    public boolean isHAReady() {
        
        // Returns true in two cases: the disk service reports a non-HA appliance and haSupported
        // is false, or the cluster mode is BOOT_AS_CLUSTER. An HA appliance that has not yet
        // booted into the cluster returns false, as does a non-HA disk report combined with
        // haSupported being true.
        if (!diskService.isHAAppliance()) {
            if (!haSupported()) {
                // This appliance is NON-HA and the diskservice reports that it is
                // NON-HA - good. 
                return true;
            } 
        }
        
        if (clusterDao.getClusterMode() == ClusterMode.BOOT_AS_CLUSTER) {
            // We are booted as HA entity 
            return true;
        }
        
        // All other cases	
        return false;
    }

    @Secured("auth#")
    @RemotingInclude
    public HAStatus getHAMode() {

        // Lighter than getHAStatus: node and controller names are filled from the stored
        // properties. The local mode comes from haService rather than clusterDao, and this method
        // never writes latestPeerMode.
        HAStatus haStatus = new HAStatus();
        haStatus.setLocalNode(getLocalNodeName());
        haStatus.setPeerNode(getPeerNodeName());
        haStatus.setLocalController(getLocalControllerName());
        haStatus.setPeerController(getPeerControllerName());
        
        try {
            // Only a ConnectException is turned into UNKNOWN for the local node; other exceptions
            // from haService propagate to the caller.
            haStatus.setLocalMode(haService.getClusterMode(HAService.LOCAL_NODE));
        } catch (ConnectException ce) {
            logger.debug(ce.getMessage(), ce);
            haStatus.setLocalMode(ClusterMode.UNKNOWN.code);
        }

        if (haStatus.getLocalMode() == ClusterMode.BOOT_AS_CLUSTER.code) {
            HashMap<String, ResourceGroup> resourceGroupMap = resourceDao.getResourceGroupMap();
            HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
            processResources(resourceGroupMap, resourceMap);
            processResourceGroups(resourceGroupMap, haStatus);
            haStatus.setResourceGroupList(new ArrayList<ResourceGroup>(resourceGroupMap.values()));
        }

        // Without HA support the peer is never contacted and its mode is reported as UNKNOWN.
        // Otherwise any exception from the peer query also gives UNKNOWN.
        if (!haSupported()) {
            haStatus.setPeerMode(ClusterMode.UNKNOWN.code);
            return haStatus;
        }
        try {
            haStatus.setPeerMode(haService.getClusterMode(HAService.PEER_NODE));
        } catch (Exception ce) {
            logger.debug(ce.getMessage(), ce);
            haStatus.setPeerMode(ClusterMode.UNKNOWN.code);
        }

        return haStatus;
    }

    /**
     * Polled status call. It reports local mode from clusterDao, the appliance info, and, when
     * clustered, the cluster, the resource groups with their resources and labels, and the peer
     * node name. Peer mode and details are gathered only when the local mode code is CONFIGURED or
     * higher.
     */
    @Secured("method#ha#read")
    @PolledMethod
    @RemotingInclude
    public HAStatus getHAStatus() throws ConnectException {

        HAStatus haStatus = new HAStatus();
        haStatus.setLocalNode(getLocalNodeName());
        haStatus.setLocalHost(getLocalHostName());
        haStatus.setLocalController(getLocalControllerName());
        haStatus.setPeerController(getPeerControllerName());
        ClusterMode localMode = clusterDao.getClusterMode();
        haStatus.setLocalMode(localMode.code);
        Appliance info = haService.getApplianceInfo(HAService.LOCAL_NODE);
        haStatus.setLocalApplianceInfo(info);

        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            Cluster cluster = clusterDao.getCluster();
            HashMap<String, ResourceGroup> resourceGroupMap = resourceDao.getResourceGroupMap();
            HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
            processResources(resourceGroupMap, resourceMap);
            processResourceGroups(resourceGroupMap, haStatus);
            haStatus.setPeerNode(getPeerNodeName());
            haStatus.setResourceGroupList(new ArrayList<ResourceGroup>(resourceGroupMap.values()));
            haStatus.setCluster(cluster);
        }
        
        // This relies on ClusterMode codes being ordered, so any mode whose code is at least
        // CONFIGURED's (configured or booted) takes the peer branch.
        if (localMode.code >= ClusterMode.CONFIGURED.code) {
            String peerNode = getPeerNodeName();
            // The peer mode starts as UNKNOWN and keeps that value when the peer does not answer
            // the reachability test or its query fails with one of the logged exceptions.
            haStatus.setPeerMode(ClusterMode.UNKNOWN.code);
            String peer = peerNode;
            // Before pairing has stored "ha_peer_node", the peer controller name is the address
            // probed for reachability.
            if (StringUtil.isEmpty(peer)) {
                peer = haStatus.getPeerController();
            }
            if (isNodeReachable(peer)) {
                try {
                    int peerMode = haService.getClusterMode(HAService.PEER_NODE);
                    haStatus.setPeerMode(peerMode);
                    haStatus.setPeerNode(peerNode);
                    Appliance peerinfo = haService.getApplianceInfo(HAService.PEER_NODE);
                    haStatus.setPeerApplianceInfo(peerinfo);
                    haStatus.setPeerHost(getPeerHostName());
                } catch (BadCredentialsException be) {
                    haStatus.setPeerMode(ClusterMode.BAD_CREDENTIAL.code);
                    haStatus.setErrorMessage(be.getMessage());
                    logger.trace(be.getMessage(), be);
                } catch (ReplicationException re) {
                    if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.AUTH_MISSING) {
                        haStatus.setPeerMode(ClusterMode.BAD_CREDENTIAL.code);
                        String errorMessage = "The credentials of the host '" + getPeerHostName()
                                                      + "' is not valid.";
                        haStatus.setErrorMessage(errorMessage);
                    }
                } catch (ZebiException ze) {
                    if (ze.getDetails().indexOf("SSL") > -1) {
                        haStatus.setPeerMode(ClusterMode.BAD_CERTIFICATE.code);
                        String errorMessage = "The SSL certificate of the host '" + getPeerHostName()
                                                      + "' is not trusted.";
                        haStatus.setErrorMessage(errorMessage);
                    } else if (ze.getCode() != null && ze.getZebiErrorCode()==ZebiErrorCode.EZEBI_HOST_UNREACHABLE) {
                        logger.debug(ze.getMessage());
                    } else {
                        throw ze;
                    }
                } catch (ConnectException re) {
                    logger.debug(re.getMessage()); // do not throw exception
                } catch (MBeanConnectFailureException jce) {
                    logger.debug(jce.getMessage()); // do not throw exception
                }
            }
            // Recorded even when the value is UNKNOWN or an error state, so a failed poll makes
            // the group operations treat the peer as not booted as cluster.
            latestPeerMode = haStatus.getPeerMode();
            haStatus.setMgmtAddress(getManagementAddress());
        }
        
        return haStatus;
    }

    @PolledMethod
    @Secured({"method#ha#read", "method#main#read"})
    @RemotingInclude
    public Map<String, String> getHAIP() throws ConnectException {
        // Maps "Local" to this host's IP and "Peer" to the peer's IP. The "Peer" key is omitted
        // when the address is empty, as it always is without HA support.
        Map<String, String> ipMap = new HashMap<String, String>();
        ipMap.put("Local", getLocalHostAddress());
        // Clearing the cache first makes every poll fetch the peer host again from haService
        // instead of reusing a value up to 30 minutes old.
        resetPeerHostName();
        String peerHost = getPeerHostAddress();
        if (!StringUtil.isEmpty(peerHost)) {
            ipMap.put("Peer", peerHost);
        }
        return ipMap;
    }

    @Secured("method#ha#update")
    @RemotingInclude
    public void establishSingleNodeCluster() {
    }

    @Secured("method#ha#update")
    @RemotingInclude
    public HAStatus establishVirtualCluster(ClusterConfig config) throws ConnectException {
        // Overwrites whatever interconnect the caller sent with the configured property. The
        // custom-cluster paths in establishSBBCluster are therefore chosen exactly when that
        // property is non-empty.
        config.setCustomInterconnect(this.customInterconnect);
        return establishSBBCluster(config);
    }

    /**
     * Pairing state machine keyed on the peer's mode. INSTALLED configures the peer; CONFIGURED
     * reboots it and waits for BOOT_AS_CLUSTER; BOOT_AS_NONCLUSTER is an error; BOOT_AS_CLUSTER
     * joins this node and reboots it. peerMode is read again after each stage, so a peer that
     * starts as INSTALLED can pass through every stage in one call.
     */
    @Secured("method#ha#update")
    @RemotingInclude
    public HAStatus establishSBBCluster(ClusterConfig config) throws ConnectException {
        clusteringProgress = "Connecting to peer node";
        String peerJmxHostAddress = jmxHelper.getHAJmxHostAddress(HAService.PEER_NODE);
        // Reachability is tested before any credentials are sent; an unresolvable or unreachable
        // peer ends the call with a ZebiException at this point.
        testNodeReachable(peerJmxHostAddress);
        clusteringProgress = "Authenticating to peer node";
        jmxHelper.requestMachineTrustBetweenHA(config.getUsername(), config.getPassword(),
                                               peerJmxHostAddress);
        String peerControllerName = getPeerControllerName();
        String localControllerName = getLocalControllerName();
        ClusterMode peerMode = ClusterMode.fromCode(haService.getClusterMode(HAService.PEER_NODE));
        if (peerMode == ClusterMode.INSTALLED) {
            clusteringProgress = "Configuring peer node " + peerControllerName;

            // Quorum disks are looked up before any host entries are written, so a pair without
            // quorum candidates is rejected while both nodes are still untouched.
            List<String> quorumDisks = diskService.getQuorumDisks();
            if (quorumDisks.size() == 0) {
                throw new ZebiException("Unable to identify quorum disks needed for this "
                        + systemInfoService.getArrayOSName() + " HA pair.");
            }
            // Both controller names are added to the host tables of both nodes, four entries in
            // all, each pointing at that controller's HA JMX address, so each node can resolve
            // both controllers by name.
            haService.addPeerHost(HAService.PEER_NODE, peerControllerName,
                    jmxHelper.getHAJmxHostAddress(HAService.PEER_NODE));
            haService.addPeerHost(HAService.PEER_NODE, localControllerName,
                    jmxHelper.getHAJmxHostAddress(HAService.LOCAL_NODE));
            haService.addPeerHost(HAService.LOCAL_NODE, peerControllerName,
                    jmxHelper.getHAJmxHostAddress(HAService.PEER_NODE));
            haService.addPeerHost(HAService.LOCAL_NODE, localControllerName,
                    jmxHelper.getHAJmxHostAddress(HAService.LOCAL_NODE));
            String localNodeName = localControllerName;
            String peerNodeName = peerControllerName;
            // The standard path hands the full quorum list to initCluster. The custom-interconnect
            // path passes only the first quorum disk, so with disks [d1, d2] only d1 is used.
            if (StringUtil.isEmpty(config.getCustomInterconnect())) {
                haService.initCluster(HAService.PEER_NODE, localNodeName, peerNodeName, clprivnet,
                                      quorumDisks);
            } else {
                haService.initCustomCluster(HAService.PEER_NODE, localNodeName, peerNodeName,
                                            clprivnet, config.getCustomInterconnect(),
                                            quorumDisks.get(0));
            }
            // At this stage the node names are simply the controller names. They are stored so
            // getLocalNodeName and getPeerNodeName work before the cluster exists.
            systemDao.setSystemProperty("ha_peer_node", peerNodeName);
            systemDao.setSystemProperty("ha_local_node", localNodeName);

            // Read again so that a peer which is now CONFIGURED continues straight into the reboot
            // stage below.
            peerMode = ClusterMode.fromCode(haService.getClusterMode(HAService.PEER_NODE));
        }

        if (peerMode == ClusterMode.CONFIGURED) {
            clusteringProgress = "Rebooting peer node " + peerControllerName;
            haService.rebootNode(HAService.PEER_NODE, HAService.HA_MODE);
            boolean rebooted = false;
            int i = 0;
            // Up to 15 testPeerNode calls with no delay between them. A return of 0 counts as
            // rebooted; a non-zero code adds "..." to the progress text, and an exception just
            // logs the attempt number. Each outcome uses up one attempt.
            for (; i < 15; i++) {
                try {
                    int code = haService.testPeerNode(HAService.LOCAL_NODE);
                    if (code != 0) {
                        clusteringProgress = clusteringProgress + "...";
                    } else {
                        rebooted = true;
                        break;
                    }
                } catch (Exception e) {
                    logger.debug("waiting for reboot {}", i);
                }
            }
            if (rebooted) {
                clusteringProgress = "Connecting to peer node " + peerControllerName + "...";
                // Polls the peer mode every 5 seconds, at most 60 times, which is about 5 minutes.
                // A successful read that is not yet BOOT_AS_CLUSTER hits continue and skips the
                // "..." append, so dots are added only after failed reads.
                for (int count = 0; count < 60; count++) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        logger.trace(e.getMessage());
                    }
                    try {
                        peerMode = ClusterMode.fromCode(haService.getClusterMode(HAService.PEER_NODE));
                        if (peerMode == ClusterMode.BOOT_AS_CLUSTER) {
                            break;
                        }
                        continue;
                    } catch (ConnectException rmiException) {
                        logger.trace(rmiException.getMessage());
                    } catch (ZebiException unreachableException) {
                        logger.trace(unreachableException.getMessage());
                    } catch (Exception e) {
                        logger.trace(e.getMessage(), e);
                    }
                    clusteringProgress = clusteringProgress + "...";
                }
                if (peerMode != ClusterMode.BOOT_AS_CLUSTER) {
                    logger.error("Timeout waiting for {} to boot from {} into HA-mode", peerControllerName, peerMode.code);
                    throw new ZebiException("Timeout waiting for " + peerControllerName
                            + " to boot into HA-mode.");
                } else {
                    // We successfully booted into cluster mode.
                    logger.debug("Resetting array management address.");
                    // Once the peer is booted as cluster, the stored array management address is
                    // emptied; getManagementAddress then falls back to it only when
                    // "ha_mgmt_address" is also empty.
                    commonInfoService.setProperty("array_mgmt_address", "", false);
                }

            } else {
                logger.error("Timeout waiting for {} to reboot ", peerControllerName);
                throw new ZebiException("Timeout waiting for " + peerControllerName
                        + " to reboot.");
            }
        }
        
        if (peerMode == ClusterMode.BOOT_AS_NONCLUSTER) {
            throw new ZebiException("Peer node " + peerControllerName
                    + " was booted in non-HA mode. Please boot it in HA mode or unconfigure the HA pair.");
        }
        
        if (peerMode == ClusterMode.BOOT_AS_CLUSTER) {
            // The peer's existing STMF proxy settings are captured before the join; they decide
            // how the local proxy is configured after it.
            StmfProxy oldPeerStmfProxy = haService.getStmfProxy(HAService.PEER_NODE);
            
            String stmfProxyHost = "";
            // A peer with no proxy is configured with its own private hostname and option "-s".
            // That hostname stays in stmfProxyHost for the local configuration after the join; if
            // the peer was already configured, stmfProxyHost stays "".
            if(!oldPeerStmfProxy.isConfigured()) {
                try {
                    stmfProxyHost = haService.getPrivateHostname(HAService.PEER_NODE);
                    haService.configStmfProxy(HAService.PEER_NODE, stmfProxyHost, 6543, "-s");
                } catch(ZebiException ze) {
                    logger.error(ze.getMessage(),ze);
                    throw new ZebiException("Unable to configure stmf proxy service on "+peerControllerName);
                }
            }
            
            clusteringProgress = "Configuring local node " + localControllerName;
            HANodeInfo haNodeInfo = haService.getHANodeInfo(HAService.PEER_NODE);
            // The names come from the peer's point of view, so they are swapped: the peer's local
            // node name is our peer, and the peer's peer name is our local name. An empty local
            // name falls back to the stored "ha_local_node" property.
            String peerNodeName = haNodeInfo.getLocalNodeName();
            String localNodeName = haNodeInfo.getPeerNodeName();
            if (StringUtil.isEmpty(localNodeName)) {
                localNodeName = getLocalNodeName();
            }
            if (config.isUpdateHostTable()) {
                SystemHost peerSystemHost = haService.getSystemHost(HAService.PEER_NODE);
                SystemHost localSystemHost = haService.getSystemHost(HAService.LOCAL_NODE);
                // indexOf != 0 means the peer node name does not start with
                // HA_CONTROLLER_NAME_PREFIX. When it also differs from the peer's host name,
                // "controller.node" aliases for both nodes are added to the local host table.
                if (peerNodeName.indexOf(HA_CONTROLLER_NAME_PREFIX) != 0
                        && !peerNodeName.equals(peerSystemHost.getHostName())) {
                    haService.addPeerHost(HAService.LOCAL_NODE, peerControllerName + "."
                            + peerNodeName, jmxHelper
                            .getHAJmxHostAddress(HAService.PEER_NODE));
                    haService.addPeerHost(HAService.LOCAL_NODE, localControllerName + "."
                            + localNodeName, jmxHelper
                            .getHAJmxHostAddress(HAService.LOCAL_NODE));
                }
                // Each node learns the other's host name, and each gets a "host.domain" entry for
                // the other at the other's IP address.
                haService.setPeerHostName(HAService.LOCAL_NODE, peerSystemHost.getHostName());
                haService.setPeerHostName(HAService.PEER_NODE, localSystemHost.getHostName());
                haService.addPeerHost(HAService.LOCAL_NODE, peerSystemHost.getHostName() + "."
                        + peerSystemHost.getDomainName(), peerSystemHost.getIpAddress());
                haService.addPeerHost(HAService.PEER_NODE, localSystemHost.getHostName() + "."
                        + localSystemHost.getDomainName(), localSystemHost.getIpAddress());
            }
            // Install mode is enabled and both node names are allowed on the peer before this node
            // tries to join; the join depends on the peer accepting it.
            haService.enableInstallMode(HAService.PEER_NODE);
            haService.allowNodes(HAService.PEER_NODE, localNodeName, peerNodeName);

            systemDao.setSystemProperty("ha_peer_node", peerNodeName);
            systemDao.setSystemProperty("ha_local_node", localNodeName);

            // A non-zero join result aborts with a ZebiException before the STMF proxy, GUID or
            // reboot steps run.
            int joinResult = 0;
            if (StringUtil.isEmpty(config.getCustomInterconnect())) {
                joinResult = clusterDao.joinSBBCluster(localNodeName, peerNodeName);
            } else {
                joinResult = clusterDao.joinCustomCluster(localNodeName, peerNodeName, config
                        .getCustomInterconnect());
            }
            if (joinResult == 0) {
                // There are three proxy cases. If the peer was already "-c", this node is
                // configured as "-s" with the peer's old proxy host and the peer's service is
                // enabled. If the peer had another option, the peer's service is enabled first and
                // this node becomes "-c". If the peer had no proxy, this node becomes "-c"
                // pointing at the host set above. Local failures abort; peer enable failures are
                // only logged.
                if(oldPeerStmfProxy.isConfigured()) {
                    if(oldPeerStmfProxy.getProxyOption().equals("-c")) { 
                        try {
                          haService.configStmfProxy(HAService.LOCAL_NODE, oldPeerStmfProxy.getProxyHost(), 6543, "-s");
                        } catch(ZebiException ze) {
                            throw new ZebiException("Unable to configure stmf proxy service on "+localControllerName);
                        }             
                        
                        try {
                          haService.enableStmfProxyService(HAService.PEER_NODE);
                        } catch(ZebiException ze) {
                            logger.error("Unable to enable stmf proxy service on {}.", peerControllerName, ze);
                        }             
                    } else {
                        try {
                          haService.enableStmfProxyService(HAService.PEER_NODE);
                        } catch(ZebiException ze) {
                            logger.error("Unable to enable stmf proxy service on {}.", peerControllerName, ze);
                        }
                        
                        try {
                          haService.configStmfProxy(HAService.LOCAL_NODE, oldPeerStmfProxy.getProxyHost(), 6543, "-c");
                        } catch(ZebiException ze) {
                          throw new ZebiException("Unable to configure stmf proxy service on "+localControllerName);
                        }             
                    }
                } else {
                    try {
                      haService.configStmfProxy(HAService.LOCAL_NODE, stmfProxyHost, 6543, "-c");
                    } catch(ZebiException ze) {
                       throw new ZebiException("Unable to configure stmf proxy service on "+localControllerName);
                    }     
                }            
                
                // Failure to create the default FC target group is logged and pairing continues.
                try{
                    // Create default FC target group
                    fcService.createDefaultFCTargetGroup();
                }catch(Exception e){
                    logger.error("Unable to create default fc target group.", e);
                }

                clusteringProgress = "Rebooting local node " + localControllerName;
                // This status snapshot, taken before the local reboot, is the value returned to
                // the caller.
                HAStatus status = getHAStatus();


                // Ensure unique guids for cluster
                HANodeInfo localNodeInfo = haService.getHANodeInfo(HAService.LOCAL_NODE);
                HANodeInfo peerNodeInfo = haService.getHANodeInfo(HAService.PEER_NODE);
                String peerGuid = peerNodeInfo.getLocalNodeGuid();
                String localGuid = localNodeInfo.getLocalNodeGuid();

                // The HA GUID is the peer's if it is 36 characters long, otherwise this node's if
                // 36 characters, otherwise a new random UUID, which is 36 characters in canonical
                // form. Both nodes then get the same HA GUID and each other's node GUID.
                String haGuid = peerNodeInfo.getHaGuid();
                if (StringUtil.isEmpty(haGuid) || haGuid.length() != 36) {
                    haGuid = localNodeInfo.getHaGuid();
                    if (StringUtil.isEmpty(haGuid) || haGuid.length() != 36) {
                        haGuid = UUID.randomUUID().toString();
                    }
                }

                haService.setPeerNodeGuid(HAService.PEER_NODE, localGuid);
                haService.setHAGuid(HAService.PEER_NODE, haGuid);

                haService.setPeerNodeGuid(HAService.LOCAL_NODE, peerGuid);
                haService.setHAGuid(HAService.LOCAL_NODE, haGuid);

                Appliance localinfo = haService.getApplianceInfo(HAService.LOCAL_NODE);
                Appliance peerinfo = haService.getApplianceInfo(HAService.PEER_NODE);
                String localSerial = localinfo.getChassisId();
                String peerSerial = peerinfo.getChassisId();
                // Serials are ordered by String.hashCode so both controllers build the same key
                // whichever runs this. If hash(local)=10 and hash(peer)=5, the key is
                // "local_peer"; equal hashes put the peer serial first. getManagementKey builds a
                // similar key with "." instead of "_".
                String haMgmtKey = (localSerial.hashCode() > peerSerial.hashCode()) ? localSerial
                        + "_" + peerSerial : peerSerial + "_" + localSerial;
                commonInfoService.setProperty("ha_mgmt_key", haMgmtKey, false);
                haService.changeIscsiInitiatorNameHA();
                // Reboot and return to UI
                haService.rebootNode(HAService.LOCAL_NODE, 1);
                return status;
            } else {
                throw new ZebiException(localControllerName
                        + " is not able to join this HA pair.");
            }
        }
        // Reached when the peer mode matched none of the stages, for example UNKNOWN. The progress
        // text is cleared and a fresh status is returned without error.
        clusteringProgress = "";
        return getHAStatus();
    }

    @Secured("method#ha#update")
    @RemotingInclude
    public HAStatus repairSBBCluster(ClusterConfig config) throws ConnectException {
        // Only repeats the reachability test and the machine-trust request with new credentials;
        // no cluster configuration is changed.
        String peerJmxHostAddress = jmxHelper.getHAJmxHostAddress(HAService.PEER_NODE);
        testNodeReachable(peerJmxHostAddress);
        jmxHelper.requestMachineTrustBetweenHA(config.getUsername(), config.getPassword(),
                                               peerJmxHostAddress);
        return getHAStatus();
    }

    @Secured( {"method#ha#operate", "method#network/interface#update"})
    @RemotingInclude
    public synchronized HAStatus onlineResourceGroup(String groupName) throws ConnectException {
        // The flag passed to haService is true when the group is active on this node. It is also
        // true when the group is elsewhere but the last peer mode seen was not BOOT_AS_CLUSTER. It
        // is false only for a group active elsewhere on a peer last seen booted as cluster. The
        // group must exist in the map.
        boolean local = isResourceGroupLocal(groupName);
        boolean leader = true;
        if (!local) {
            leader = (latestPeerMode != ClusterMode.BOOT_AS_CLUSTER.code);
            local = leader;
        }
        haService.onlineResourceGroup(local, groupName);
        return getHAStatus();
    }

    @Secured( {"method#ha#operate", "method#network/interface#update"})
    @RemotingInclude
    public synchronized HAStatus offlineResourceGroup(String groupName) throws ConnectException {
        // Uses the same choice of the local flag as onlineResourceGroup, which relies on
        // latestPeerMode from the most recent getHAStatus.
        boolean local = isResourceGroupLocal(groupName);
        boolean leader = true;
        if (!local) {
            leader = (latestPeerMode != ClusterMode.BOOT_AS_CLUSTER.code);
            local = leader;
        }
        haService.offlineResourceGroup(local, groupName);
        return getHAStatus();
    }

    @Secured("method#ha#operate")
    public synchronized HAStatus switchResourceGroup(String groupName, String nodeName) throws ConnectException {
        // The group is treated as local when it is moved away from this node
        boolean isResourceLocal = (!getLocalNodeName().equals(nodeName));
        haService.switchResourceGroup(isResourceLocal, groupName, nodeName);
        return getHAStatus();
    }

    @Secured("method#ha#operate")
    @RemotingInclude
    public synchronized HAStatus switchResourceGroup(String groupName, String nodeName, boolean healthCheck)
            throws ConnectException {
        // The group is treated as local when it is moved away from this node
        boolean isResourceLocal = (!getLocalNodeName().equals(nodeName));
        // Only an exact case-insensitive "true" enables the check; when the check is off in either
        // place the switch goes ahead with just an info log.
        if("true".equalsIgnoreCase(haHealthCheckEnabled)){
            SystemEventLogIF hcEvent = new SystemEventLogIF();
        
            if(healthCheck){           
                // The email id is cleared before the on-demand run, and a false return from the
                // trigger aborts the switch before any wait.
                healthCheckService.setEmail_id(null);
                boolean status =  healthCheckService.triggerHealthCheckOnDemand("HA", groupName, isResourceLocal, null, hcEvent);
                if(!status){
                    throw new ZebiException("Failed to start the health check process on the array. Unable to switch over the resource group to the peer controller.");                    
                }
                // Waits in 500 ms sleeps until the health check service reports the validation
                // finished; interrupts are ignored and the loop keeps waiting.
                while(!healthCheckService.isValidationFinish()){
                    try{ Thread.sleep(500);}catch(InterruptedException e){}
                }
                boolean isError = false;
                // The success flag that is checked depends on direction: a group leaving this node
                // needs local validation success, and a group coming here needs peer validation
                // success.
                if(isResourceLocal && !healthCheckService.isValidationSuccess()){
                    isError = true;
                }else if(!isResourceLocal && !healthCheckService.isPeerValidationSuccess()){
                    isError = true;
                }
                if(isError){
                    StringBuffer sbHcDetails = healthCheckService.generateHealthCheckErrorMessage(hcEvent.getJobId());
                    String msg = "Failed to switch over the resource group to the peer controller. The health check process discovered errors on the array. See the Notifications page for more details. ";
                    if(sbHcDetails.length()>0){
                        msg += sbHcDetails.toString();
                    }
                    // The error carries EZEBI_RESOURCE_CORRUPTED and the health-check job id under
                    // "jobId" in extended data, so the UI can link to that job; any generated
                    // details are appended to the message.
                    ZebiException zex =  new ZebiException(msg,ZebiErrorCode.EZEBI_RESOURCE_CORRUPTED);
                    Map<String,String> extendedData = new HashMap<String, String>();
                    extendedData.put("jobId", hcEvent.getJobId());
                    zex.setExtendedData(extendedData);
                    throw zex;                    
                }
            }else{
                logger.info("Health check disabled from UI, Ignoring same and proceeding with switch over");
            }
        }else{
            logger.info("Health check disabled from backend, Ignoring same and proceeding with switch over");
        }
        haService.switchResourceGroup(isResourceLocal, groupName, nodeName);
        return getHAStatus();
    }

    @Secured("method#ha#operate")
    public synchronized void switchResourceGroup(boolean local, boolean switchback)
            throws ConnectException {
        // Fresh status supplies node names and modes, and the switch is refused if either node is
        // in NON-HA mode.
        HAStatus haStatus = getHAStatus();
        String localNodeName = haStatus.getLocalNode();
        String peerNodeName = haStatus.getPeerNode();
        if (haStatus.getLocalMode() == ClusterMode.BOOT_AS_NONCLUSTER.code) {
            throw new ZebiException("Can not switch resources as " + localNodeName
                    + " is in NON-HA mode.");
        }
        if (haStatus.getPeerMode() == ClusterMode.BOOT_AS_NONCLUSTER.code) {
            throw new ZebiException("Can not switch resources as " + peerNodeName
                    + " is in NON-HA mode.");
        }
        // When local is false the two names are swapped, so localNodeName always means the side
        // being acted on and peerNodeName the other side.
        if (!local) {
            localNodeName = haStatus.getPeerNode();
            peerNodeName = haStatus.getLocalNode();
        }
        // Switchback moves that side's own resource group, taken from the status snapshot, back
        // onto it. Otherwise every active, non-offline default group on that side is moved to the
        // other node through the overload without a health check.
        if (switchback) {
            ResourceGroup resourceGroup = haStatus.getLocalResourceGroup();
            if (!local) {
                resourceGroup = haStatus.getPeerResourceGroup();
            }
            String groupName = null;
            if (resourceGroup == null) {
                throw new ZebiException("Can not find the resource group to switch back from "
                        + peerNodeName);
            }
            groupName = resourceGroup.getGroupName();
            switchResourceGroup(groupName, localNodeName);
        } else {
            for (String groupName : getActiveDefaultResourceGroupList(localNodeName)) {
                switchResourceGroup(groupName, peerNodeName);
            }
        }
    }

    @Secured("method#ha#operate")
    @RemotingInclude
    public synchronized HAStatus restartResourceGroup(String groupName) throws ConnectException {
        // Uses the same choice of the local flag as onlineResourceGroup, so restarts follow the
        // last peer mode recorded by getHAStatus.
        boolean local = isResourceGroupLocal(groupName);
        boolean leader = true;
        if (!local) {
            leader = (latestPeerMode != ClusterMode.BOOT_AS_CLUSTER.code);
            local = leader;
        }
        haService.restartResourceGroup(local, groupName);
        return getHAStatus();
    }

    /**
     * Compares the group's active node with the stored "ha_local_node" property, not with the OS
     * host name.
     */
    public boolean isResourceGroupLocal(String groupName) {
        HashMap<String, ResourceGroup> resourceGroupMap = resourceDao.getResourceGroupMap();
        ResourceGroup group = resourceGroupMap.get(groupName);
        return getLocalNodeName().equals(group.getActiveNode());
    }

    @Secured("method#ha#operate")
    @RemotingInclude
    public synchronized HAStatus failbackResourceGroups() throws ConnectException {
        resourceDao.failbackResourceGroups();
        return getHAStatus();
    }

    @Secured("auth#")
    @RemotingInclude
    public HAStatus addResource(Resource resource) throws ConnectException {
        // Floating hostnames must resolve before the resource is created; an unresolvable name
        // aborts with a ZebiException before resourceDao is called.
        if (resource.getResourceType().indexOf("LogicalHostname") > -1) {
            String hostName = resource.getHostname();
            try {
                inetAddressService.getByName(hostName);
            } catch (UnknownHostException uhe) {
                throw new ZebiException("Unable to add failover hostname " + hostName
                        + " because it is not resolvable. Please check your dns server or local host table.", uhe);
            }
            // Both node names and both IPMP groups are recorded for the floating address, so the
            // resource can run on either node.
            resourceDao.addLogicalHostnameResource(resource.getResourceName(), resource
                    .getGroupName(), hostName, getLocalNodeName(), resource.getLocalIpmpGroup(),
                    getPeerNodeName(), resource.getPeerIpmpGroup(), resource.getDescription(),
                    resource.getNetmask(), resource.getFailoverMode());
        } else if (resource.getResourceType().indexOf("HAStoragePlus") > -1) {
            // For pool resources the local flag is whether "/<poolName>/Local" exists on this
            // node; for pool "p1" it tests "/p1/Local".
            File f = new File("/" + resource.getPoolName() + "/Local");
            boolean local = f.exists();
            haService.addPoolResource(local, resource.getResourceName(), resource.getGroupName(),
                    resource.getPoolName(), resource.getPoolId(), resource.getDescription());
        }
        // Both the ResourceEvent and the HA notification are sent for any resource type, even one
        // that matched neither branch above.
        fireEvent(new ResourceEvent(resource, ServiceEventType.ADDED));
        //*** generate & fire event :---------------------->>>>>>>>>>>>>>>>>>>>>>>>>>>
        raiseEvent(HAEventTypeIF.HA_RESOURCE_ADDED, resource);
        return getHAStatus();
    }

    @Secured("auth#")
    @RemotingInclude
    public HAStatus removeResource(Resource resource) throws ConnectException {
        // The group must exist, because its active node decides where the removal runs.
        boolean local = isResourceGroupLocal(resource.getGroupName());
        if ((resource.getResourceType() != null)
                && (resource.getResourceType().indexOf("LogicalHostname") > -1)) {
            haService.removeHostnameResource(local, resource.getResourceName(), resource
                    .getGroupName(), resource.getHostname());
            // Holds the same lock as setManagementAddress. Removing the floating hostname
            // currently used as management address clears that address with force, so no
            // check-and-set can interleave.
            synchronized(commonInfoService) {
                String mgmtAddress = getManagementAddress();
                if(resource.getHostname().equals(mgmtAddress)) {
                    setManagementAddress("", true);
                }
           }
        } else if ((resource.getResourceType() != null)
                && (resource.getResourceType().indexOf("HAStoragePlus") > -1)) {
            // Pool removal goes through a forced pool export. If the export reports the resource
            // not found, the HA pool resource is removed directly with the POOL_EXPORTED operation
            // name; any other error is rethrown before events are fired.
            String rsoperation = PoolEventTypeIF.POOL_EXPORTED.name();
            Pool pool = new Pool();
            pool.setPoolName(resource.getPoolName());
            pool.setCachefile(PoolService.HA_PLUGIN_NAME);
            try {
                poolService.exportPool(pool, true, true);
            } catch (ZebiException ze) {
                if (ze.getZebiErrorCode() == ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND) {
                    haService.removePoolResource(true, resource.getResourceName(), pool.getPoolName(), rsoperation);
                } else {
                    throw ze;
                }
            }
        }
        fireEvent(new ResourceEvent(resource, ServiceEventType.DELETED));
        //*** generate & fire event :---------------------->>>>>>>>>>>>>>>>>>>>>>>>>>
        raiseEvent(HAEventTypeIF.HA_RESOURCE_DELETED, resource);
        return getHAStatus();
    }

    @Secured("method#ha#update")
    @RemotingInclude
    public HAStatus resetResource(Resource resource) throws ConnectException {
        // The reset runs on the node where the group is active; types matching neither branch do
        // nothing and just return fresh status.
        boolean local = isResourceGroupLocal(resource.getGroupName());
        if (resource.getResourceType().indexOf("LogicalHostname") > -1) {
            haService.resetHostnameResource(local, resource.getResourceName(), resource
                    .getGroupName(), resource.getHostname());
        } else if (resource.getResourceType().indexOf("HAStoragePlus") > -1) {
            haService.resetPoolResource(local, resource.getResourceName(), resource.getGroupName(),
                    resource.getPoolName());
        }
        return getHAStatus();
    }

    @Secured("auth#")
    @RemotingInclude
    public List<FcHbaPort> getClusterFcHbaPortList() {
        // Fetches peer ports on a background thread while local ports are collected here, then
        // merges them. Ports are marked local or peer with the matching host name, and
        // target-group members that no port matches are added as offline placeholders.
        List<FcHbaPort> localList = new ArrayList<FcHbaPort>();
        
        Future<List<FcHbaPort>> future = null;
        if (haSupported()) {
            //創建一個執行者對象
            ExecutorService executorService =
                    Executors.newSingleThreadExecutor(new SelsarioThreadFactory(
                            "CS", true, false));
            try {
                Callable<List<FcHbaPort>> fcHbaPortListPeer =
                        new Callable<List<FcHbaPort>>() {
                            @Override
                            public List<FcHbaPort> call() throws Exception {
                                List<FcHbaPort> peerList =
                                        haService.getFcHbaPortList(
                                                HAService.PEER_NODE, true);
                                for (FcHbaPort port : peerList) {
                                    port.setLocal(false);
                                    port.setNodeName(getPeerHostName());
                                    for (FcRemoteHbaPort rport : port.getRemotePorts()) {
                                        rport.setLocal(false);
                                    }
                                }
                                return peerList;
                            }
                        };
                // 執行一個帶有返回結果的任務
                future = executorService.submit(fcHbaPortListPeer);
            } catch (Exception e) {
                logger.error(e.getMessage());
            } finally {
                // 關閉執行緒池
                executorService.shutdown();
            }
        }

        List<FcHbaPort> fcHbaPortListLocal = haService.getFcHbaPortList(HAService.LOCAL_NODE, true);
        if (fcHbaPortListLocal != null) {
            for (FcHbaPort port : fcHbaPortListLocal) {
                port.setLocal(true);
                port.setNodeName(getLocalHostName());
                for (FcRemoteHbaPort rport : port.getRemotePorts()) {
                    rport.setLocal(true);
                }
            }
            localList.addAll(fcHbaPortListLocal);
        }

        if (haSupported()) {
            if (future != null) {
                try {
                    // future.get blocks until the peer call finishes, with no timeout. A failed
                    // peer call is logged and the result then holds local ports only.
                    localList.addAll(future.get());
                } catch (InterruptedException | ExecutionException e) {
                    logger.error(e.getMessage());
                }
            }
        }

        return populateMissingFcHbaPortList(localList);
    }

    @Secured("auth#")
    public FcHbaPort getFcHbaPort(String wwn) {
        // An empty or null WWN returns null without querying ports.
        if (StringUtils.isEmpty(wwn)) {
            return null;
        }
        List<FcHbaPort> fcHbaPorts = getClusterFcHbaPortList();
        for (FcHbaPort target : fcHbaPorts) {
            String currWwn = target.getPortWWN();
            // The match ignores case and accepts the WWN with or without a "wwn." prefix:
            // "wwn.ABC" and "abc" both match a port whose WWN is "abc". This rebuilds the full
            // cluster port list on every call.
            if (wwn.equalsIgnoreCase(currWwn) || wwn.equalsIgnoreCase("wwn." + currWwn)) {
                return target;
            }
        }
        return null;
    }

    @Secured("auth#")
    @RemotingInclude
    public List<Pool> getClusterPoolList(boolean includeSystemPool, boolean includeHAPoolResource) {
        // Local pools come first and peer pools are appended; a peer failure is logged and only
        // local pools are returned.
        List<Pool> poolList = haService.getLightPoolList(HAService.LOCAL_NODE, includeSystemPool);
        if (haSupported()) {
            try {
                List<Pool> peerList = haService.getLightPoolList(HAService.PEER_NODE, includeSystemPool);
                if (peerList != null) {
                    poolList.addAll(peerList);
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        // HA pool resources are added only when no listed pool has the same name. This covers
        // pools imported on neither node, which appear with just name and GUID.
        if (includeHAPoolResource) {
            List<Pool> haList = getPoolListByResource();
            for (Pool poolResource : haList) {
                boolean found = false;
                for (Pool pool : poolList) {
                    if (pool.getPoolName().equals(poolResource.getPoolName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    poolList.add(poolResource);
                }
            }
        }
        return poolList;
    }

    @Secured("method#ha#read")
    @RemotingInclude
    public String getClusteringProgress() {
        return clusteringProgress;
    }

    @Secured("method#ha#update")
    @RemotingInclude
    public void setClusterProperties(Cluster cluster) {
        clusterDao.setClusterProperties(cluster);
    }

    @Secured("auth#")
    @RemotingInclude
    public Boolean checkQuorumWarning() {
        boolean quorumWarning = false;
        // A warning is possible only when HA is ready and the cluster's install mode is
        // "disabled". No quorum devices at all is a warning, as is any device with possible votes
        // above zero but zero present votes.
        if (isHAReady()) {
            Cluster cluster = clusterDao.getCluster();
            if ("disabled".equals(cluster.getInstallMode())) {
                List<QuorumStatus> list = deviceDao.getQuorumStatusList();
                if (list.size() == 0) {
                    quorumWarning = true;
                } else {
                    for (QuorumStatus status : list) {
                        if ((status.getPossibleVotes() > 0) && (status.getPresentVotes() == 0)) {
                            quorumWarning = true;
                            break;
                        }
                    }
                }
            }
        }
        return quorumWarning;
    }

    @Secured("method#ha#read")
    @RemotingInclude
    public List<QuorumStatus> getQuorumStatusList() {
        
        // Each status is enriched with its disk alias, looked up by device name, and with the Disk
        // for that alias. An entry missing from either map leaves that field null.
        List<QuorumStatus> list = deviceDao.getQuorumStatusList();
        
        HashMap<String, String> didToAliasMap = deviceDao.getDidToAliasMap();
        HashMap<String, Disk> diskMap = diskService.getAllDiskMap(false);
        for (QuorumStatus qs : list) {
            qs.setAlias(didToAliasMap.get(qs.getDeviceName()));
            qs.setDisk(diskMap.get(qs.getAlias()));
        }
        
        return list;
    }

    @Secured("method#ha#update")
    @RemotingInclude
    public synchronized List<QuorumStatus> resetQuorumDisks() {
        // The DID data is repopulated first so that the alias-to-DID map reflects the current
        // disks.
        deviceDao.populateDid();
        List<String> newQuorumList = diskService.getQuorumDisks();
        if (newQuorumList.size() == 0) {
            throw new ZebiException("Unable to find default quorum disks.");
        }
        // Revisions starting with B to F use fixQuorumDao and skip the manual rebuild, including
        // the clearDid calls.
        if (applianceRevision.startsWith("B") || applianceRevision.startsWith("C") ||
           applianceRevision.startsWith("D") || applianceRevision.startsWith("E") || applianceRevision.startsWith("F")) {
            fixQuorumDao.execute();
        } else {
        // The old quorum list is captured before the new disks are added, so the cleanup loop sees
        // only pre-existing quorum devices.
        List<QuorumStatus> oldQuorumList = getQuorumStatusList();
        HashMap<String, String> aliasToDidMap = deviceDao.getAliasToDidMap();

        for (String newQuorumAlias : newQuorumList) {
            String did = aliasToDidMap.get(newQuorumAlias);
            deviceDao.addQuorum(did);
        }
        deviceDao.updatePostConfig(getLocalNodeName(), getPeerNodeName(), newQuorumList);

        // Old quorum devices not in the new list are removed. Ones still wanted are removed and
        // re-added, and a failure there is only logged, so the reset continues.
        for (QuorumStatus quorum : oldQuorumList) {
            String quorumAlias = quorum.getAlias();
            boolean found = false;
            for (String newQuorumAlias : newQuorumList) {
                if (quorumAlias.equals(newQuorumAlias)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                deviceDao.removeQuorum(quorum.getDeviceName());
            } else {
                try {
                    deviceDao.removeQuorum(quorum.getDeviceName());
                    deviceDao.addQuorum(quorum.getDeviceName());
                } catch (ZebiException ze) {
                    logger.error("Unable to reset existing quorum disks: {}", ze.getMessage());
                }
            }
        }
        // DID state is cleared on both nodes afterwards; failures, including an unreachable peer,
        // are logged at debug and ignored.
        try {
            haService.clearDid(HAService.LOCAL_NODE);
            haService.clearDid(HAService.PEER_NODE);
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }
        }
        return getQuorumStatusList();
    }

    @Secured("method#ha#read")
    @RemotingInclude
    public List<Did> getDidList() {
        return deviceDao.getDidList();
    }

    @Secured("method#ha#update")
    @RemotingInclude
    public List<Did> populateDidList() {
        deviceDao.populateDid();
        return getDidList();
    }

    @RemotingInclude
    @Secured("method#ha#update")
    public String setManagementAddress(String address, boolean force) {
        // The unlocked read lets a non-forced call return at once when an address is already set.
        // Then nothing is written, and the requested address is returned anyway.
        String mgmtAddr = commonInfoService.getProperty("ha_mgmt_address");
        if(StringUtils.isEmpty(mgmtAddr) || force) {
            synchronized (commonInfoService){
                String oldAddr = commonInfoService.getProperty("ha_mgmt_address");
                commonInfoService.setProperty("ha_mgmt_address", address, true);
                    // Plugin info is pushed only when the new address is non-empty and differs
                    // from the stored one. A plugin failure is rethrown only for forced calls, and
                    // the new address stays stored in either case.
                    if ((!StringUtils.isEmpty(address)) && (!address.equals(oldAddr))){
                        try {
                            vmwarePluginRegService.updateMgmtInfo();
                        } catch (ZebiException e) {
                            if(force) throw e;
                        }
                    }
            }
        }
        return address;
    }

    @Secured("auth#")
    public String getManagementGuid(boolean forcePopulate) {
        // A stored GUID counts as valid only when it is 36 characters long. Otherwise a new random
        // UUID is stored when forcePopulate is set or HA is not supported, with HA support passed
        // as the third setProperty argument. In HA without force, a RESOURCE_NOT_FOUND error is
        // thrown.
        String mgmtGuid = commonInfoService.getProperty("ha_guid");
        if (StringUtils.isEmpty(mgmtGuid) || (mgmtGuid.length() != 36)) {
            if (forcePopulate || !haSupported()) {
                mgmtGuid = UUID.randomUUID().toString();
                commonInfoService.setProperty("ha_guid", mgmtGuid, haSupported());
            } else {
                throw new ZebiException("Unable to get array management GUID.",ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
        }
        return mgmtGuid;
    }

    @RemotingInclude
    public String getManagementAddress() {
        // In HA the plugin address "ha_mgmt_address" wins, falling back to "array_mgmt_address"
        // when it is empty. Without HA the local host IP is used.
        if (haSupported()) {
            String pluginMgmtAddress = commonInfoService.getProperty("ha_mgmt_address");
            if (StringUtil.isEmpty(pluginMgmtAddress)) {
                // Fall back to the array management address
                return commonInfoService.getProperty("array_mgmt_address");
            } else {
                return pluginMgmtAddress;
            }
        } else {
            return getLocalHostAddress();
        }
    }

    @Deprecated
    public String getManagementKey() {
        // A stored key is returned as is. Without a local chassis serial, or without a peer serial
        // in HA, the management address is returned instead and nothing is stored.
        // Single-controller appliances use the serial alone. HA orders the serials by hashCode and
        // joins them with "."; without HA support the local serial is returned unstored.
        String haMgmtKey = commonInfoService.getProperty("ha_mgmt_key");
        if (StringUtil.isEmpty(haMgmtKey)) {
            Appliance info = haService.getApplianceInfo(HAService.LOCAL_NODE);
            String localSerial = info.getChassisId();
            if (StringUtil.isEmpty(localSerial)) {
                return getManagementAddress();
            }

            if (systemInfoService.isSingleControllerAppliance()) {
                haMgmtKey = localSerial;
                commonInfoService.setProperty("ha_mgmt_key", haMgmtKey, false);
            } else {
                if (haSupported()) {
                    Appliance peerinfo = haService.getApplianceInfo(HAService.PEER_NODE);
                    String peerSerial = peerinfo.getChassisId();
                    if (StringUtil.isEmpty(peerSerial)) {
                        return getManagementAddress();
                    }
                    haMgmtKey = (localSerial.hashCode() > peerSerial.hashCode()) ? localSerial + "."
                            + peerSerial : peerSerial + "." + localSerial;
                    commonInfoService.setProperty("ha_mgmt_key", haMgmtKey, true);
                } else {
                     haMgmtKey = localSerial;
                     logger.error("Unable to get chassis serial from peer controller");
                }
            }
        }
        return haMgmtKey;
    }

    @Deprecated
    public String getManagementName() {
        // Without HA support this is the local host name. In HA the array management host name is
        // preferred; if that is empty, the two host names are joined with "|" in ascending
        // hashCode order, so with hash(a)=3 and hash(b)=7 the result is "a|b".
        String mgmtName;
        if (!haSupported()) {
            mgmtName = getLocalHostName();
        } else {
            String arrayHostName = getArrayManagementHostName();
            if (StringUtil.isEmpty(arrayHostName)) {
                String localHost = getLocalHostName();
                String peerHost = getPeerHostName();
                mgmtName = (localHost.hashCode() < peerHost.hashCode()) ? localHost + "|"
                        + peerHost : peerHost + "|" + localHost;
            } else {
                mgmtName = arrayHostName;
            }
        }
        return mgmtName;
    }

    @RemotingInclude
    public String getManagementGuid() {
        // Never forces a new GUID, so in HA a missing or malformed GUID raises RESOURCE_NOT_FOUND.
        return getManagementGuid(false);
    }

    /**
     * Adds each resource to the group object named by its group name, changing the map's values in
     * place. Resources whose group is not in the map are dropped silently.
     */
    protected void processResources(HashMap<String, ResourceGroup> resourceGroupMap,
                                    HashMap<String, Resource> resourceMap) {
        for (Entry<String, Resource> entry : resourceMap.entrySet()) {
            Resource resource = entry.getValue();
            String groupName = resource.getGroupName();
            ResourceGroup group = resourceGroupMap.get(groupName);
            if (group != null) {
                group.addResource(resource);
            }
        }
    }

    /**
     * Labels each group by the last character, upper-cased, of the controller that owns its
     * preferred node. With local controller "ha-controller-a", a group preferring the local node
     * becomes "Resource Group A"; any other preferred node uses the peer controller's letter.
     */
    protected void processResourceGroups(HashMap<String, ResourceGroup> resourceGroupMap,
                                         HAStatus status) {
        for (Entry<String, ResourceGroup> entry : resourceGroupMap.entrySet()) {
            ResourceGroup rg = entry.getValue();
            String preferredNode = rg.getPreferredNode();
            String groupLabel = "Resource Group";
            if (preferredNode.equals(status.getLocalNode())) {
                groupLabel = "Resource Group "
                        + (status.getLocalController().substring(status.getLocalController()
                                                                         .length() - 1))
                                                                                        .toUpperCase();
            } else {
                groupLabel = "Resource Group "
                        + (status.getPeerController().substring(status.getPeerController().length() - 1))
                                                                                                         .toUpperCase();
            }
            rg.setGroupLabel(groupLabel);
        }
    }

    public void addPoolResource(String poolId, String poolName, String preferredNode,
                                String preferredIp, String preferredMask) {
        // Uses the first default group, in map order, whose preferred node matches ignoring case.
        // The group's active node decides whether haService adds "pool_<poolName>" locally. If no
        // group matches, the final exception is thrown.
        HashMap<String, ResourceGroup> resourceGroupMap = resourceDao.getResourceGroupMap();
        for (ResourceGroup rg : resourceGroupMap.values()) {
            if (rg.getGroupName().startsWith("defaultResourceGroup")
                    && rg.getPreferredNode().equalsIgnoreCase(preferredNode)) {
                boolean local = getLocalNodeName().equalsIgnoreCase(rg.getActiveNode());
                haService.addPoolResource(local, "pool_" + poolName, rg.getGroupName(), poolName,
                        poolId, "");
                // A floating management address is added only when both IP and mask are given. It
                // is added after the pool resource, so a failure here leaves the pool resource in
                // place and throws.
                if (!StringUtil.isEmpty(preferredIp) && !StringUtil.isEmpty(preferredMask)) {
                    try {
                        inetAddressService.getByName(preferredIp);
                    } catch (UnknownHostException uhe) {
                        throw new ZebiException("Unable to add floating management address "
                                + preferredIp + " because it is not resolvable. Please check your dns server or local host table.", uhe);
                    }
                    try {
                        String localNodeName = getLocalNodeName();
                        String peerNodeName = getPeerNodeName();
                        String resourceName = "host_" + preferredIp.replace(".", "__");
                        resourceDao.addLogicalHostnameResource(resourceName, rg.getGroupName(),
                                preferredIp, localNodeName, "mgmt0", peerNodeName, "mgmt0", "mgmt0@"
                                        + peerNodeName + ",mgmt0@" + localNodeName, preferredMask, null);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        throw new ZebiException("Unable to add floating management address "
                                + preferredIp + ". Please add it in the HA page.", e);
                          }
                }
                return;
            }
        }
        throw new ZebiException("Unable to add pool " + poolName + " as " + preferredNode
                + "-preferred HA resource");
    }

    @Secured("method#network/dns#read")
    public Cluster getCluster() throws ConnectException {
        // Returns null rather than throwing when this node is not booted as cluster.
        Cluster cluster = null;
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            cluster = clusterDao.getCluster();
        }
        return cluster;
    }

    @Secured("auth#")
    public boolean isHANode(String hostName) {
        // Exact comparison with the stored local and peer node names; an empty peer name is never
        // matched.
        String localNode = getLocalNodeName();
        if (hostName.equals(localNode)) {
            return true;
        }
        String peerNode = getPeerNodeName();
        if (!StringUtil.isEmpty(peerNode) && hostName.equals(peerNode)) {
            return true;
        }
        return false;
    }

    public boolean isNodeReachable(String hostName) {
        // An empty name is unreachable without any lookup; resolve and reach failures become false
        // and are logged at debug.
        if (StringUtil.isEmpty(hostName))
            return false;
        try {
            testNodeReachable(hostName);
            return true;
        } catch (ZebiException e) {
            logger.debug(e.getMessage());
            return false;
        }
    }

    protected void testNodeReachable(String hostName) {
        try {
            // The reachability probe waits at most 3000 ms. An unresolvable name maps to
            // EZEBI_HOST_UNKNOWN; a timeout or IOException maps to EZEBI_HOST_UNREACHABLE.
            InetAddress address = inetAddressService.getByName(hostName);
            if(!address.isReachable(3000)) {
                throw new ZebiException("Unable to reach host '" + hostName + "'", ZebiErrorCode.EZEBI_HOST_UNREACHABLE);
            }
        } catch (UnknownHostException uhe) {
            throw new ZebiException("Unable to resolve host name '" + hostName + "'", ZebiErrorCode.EZEBI_HOST_UNKNOWN, uhe);
        } catch (IOException ioe) {
            throw new ZebiException("Unable to reach host '" + hostName + "'", ZebiErrorCode.EZEBI_HOST_UNREACHABLE, ioe);
        }
    }

    public String getPeerNodeName() {
        // Cluster node name stored during pairing; it can differ from the peer's host name and is
        // empty or null before pairing.
        return systemDao.getSystemProperty("ha_peer_node");
    }

    public void resetPeerHostName() {
        // Zeroing the timestamp makes the next peer host getter fetch from haService again.
        synchronized (peerSystemHostMutex) {
            cachedPeerSystemHost = null;
            cachedPeerSystemHostTimeStamp = 0;
        }
    }
    
    //This method is useful if you are sure that cachedPeerSystemHost is set,
    //and don't want to unnecessarily query the peer
    @Deprecated
    public String getPeerHostNameWithoutRefresh() {
        // Reads only the cache and never contacts the peer. If the cache is null, the exception is
        // swallowed and the stored "ha_peer_host" property is returned.
        String peerHostName = "";
        if (haSupported()) {
            try {
                peerHostName = cachedPeerSystemHost.getHostName();
            } catch(Exception e) {}
            if (StringUtil.isWhite(peerHostName)) {
                peerHostName = systemDao.getSystemProperty("ha_peer_host");
            }
       }
        return peerHostName;
    }

    public String getPeerHostName() {
        if (haSupported()) {
            synchronized (peerSystemHostMutex) {
                // refresh the cached peer host when it was reset or is older than 30 minutes
                long now = System.currentTimeMillis();
                // The window is 30*60*1000 = 1,800,000 ms. The timestamp is set before the fetch,
                // so a failed fetch is not retried until the window expires or resetPeerHostName
                // runs.
                if ((cachedPeerSystemHostTimeStamp == 0) || ((now - cachedPeerSystemHostTimeStamp) > 30 * 60 * 1000)) {
                    try {
                        cachedPeerSystemHostTimeStamp = System.currentTimeMillis();
                        cachedPeerSystemHost = haService.getSystemHost(HAService.PEER_NODE);
                        // Each successful refresh also persists the host name, which is the
                        // fallback whenever the cache is null.
                        systemDao.setSystemProperty("ha_peer_host", cachedPeerSystemHost.getHostName());
                    } catch (Exception e) {
                        logger.debug(e.getMessage());
                    }
                }
                if (cachedPeerSystemHost != null) {
                    return cachedPeerSystemHost.getHostName();
                } else {
                    return systemDao.getSystemProperty("ha_peer_host");
                }
            }
        } else {
            return "";
        }
    }

    public String getPeerHostAddress() {
        if (haSupported()) {
            synchronized (peerSystemHostMutex) {
                // refresh the cached peer host when it was reset or is older than 30 minutes
                long now = System.currentTimeMillis();
                if ((cachedPeerSystemHostTimeStamp == 0) || ((now - cachedPeerSystemHostTimeStamp) > 30 * 60 * 1000)) {
                    try {
                        cachedPeerSystemHostTimeStamp = System.currentTimeMillis();
                        cachedPeerSystemHost = haService.getSystemHost(HAService.PEER_NODE);
                        systemDao.setSystemProperty("ha_peer_host", cachedPeerSystemHost.getHostName());
                    } catch (Exception e) {
                        logger.debug(e.getMessage());
                    }
                }
                // With no cached host, the stored peer host name is resolved and a SystemHost with
                // IP and domain is cached without updating the timestamp. A resolution failure
                // returns the host name itself instead of an IP.
                if (cachedPeerSystemHost != null) {
                    return cachedPeerSystemHost.getIpAddress();
                } else {
                    String peerHostname = systemDao.getSystemProperty("ha_peer_host");
                    if (!StringUtil.isEmpty(peerHostname)) {
                        try {
                            SystemHost host = new SystemHost();
                            host.setHostName(peerHostname);
                            InetAddress address = inetAddressService.getByName(peerHostname);
                            String ip = address.getHostAddress();
                            host.setIpAddress(ip);
                            String fqdn = address.getCanonicalHostName();
                            // The domain is everything after the first dot of the canonical name:
                            // "h.d1.d2" gives "d1.d2". A name without a dot leaves the domain
                            // unset.
                            if (fqdn.contains(".")) {
                                String domainName = fqdn.substring(fqdn.indexOf(".") + 1);
                                host.setDomainName(domainName);
                            }
                            cachedPeerSystemHost = host;
                            return ip;
                        } catch (UnknownHostException ue) {
                            logger.debug(ue.getMessage());
                            return peerHostname;
                        }
                    }
                    return peerHostname;
                }
            }
        } else {
            return "";
        }
    }

    public String getPeerFQDN() {
        if (haSupported()) {
            synchronized (peerSystemHostMutex) {
                // refresh the cached peer host when it was reset or is older than 30 minutes
                long now = System.currentTimeMillis();
                if ((cachedPeerSystemHostTimeStamp == 0) || ((now - cachedPeerSystemHostTimeStamp) > 30 * 60 * 1000)) {
                    try {
                        cachedPeerSystemHostTimeStamp = System.currentTimeMillis();
                        cachedPeerSystemHost = haService.getSystemHost(HAService.PEER_NODE);
                        systemDao.setSystemProperty("ha_peer_host", cachedPeerSystemHost.getHostName());
                    } catch (Exception e) {
                        logger.debug(e.getMessage());
                    }
                }
                // A cached host is returned through its toString. The fallback branch rebuilds the
                // cache the same way getPeerHostAddress does but returns the resolved canonical
                // name.
                if (cachedPeerSystemHost != null) {
                    return cachedPeerSystemHost.toString();
                } else {
                    String peerHostname = systemDao.getSystemProperty("ha_peer_host");
                    if (!StringUtil.isEmpty(peerHostname)) {
                        try {
                            SystemHost host = new SystemHost();
                            host.setHostName(peerHostname);
                            InetAddress address = inetAddressService.getByName(peerHostname);
                            String ip = address.getHostAddress();
                            host.setIpAddress(ip);
                            String fqdn = address.getCanonicalHostName();
                            if (fqdn.contains(".")) {
                                String domainName = fqdn.substring(fqdn.indexOf(".") + 1);
                                host.setDomainName(domainName);
                            }
                            cachedPeerSystemHost = host;
                            return fqdn;
                        } catch (UnknownHostException ue) {
                            logger.debug(ue.getMessage());
                            return peerHostname;
                        }
                    }
                    return peerHostname;
                }
            }
        } else {
            return "";
        }
    }

    public String getLocalNodeName() {
        // Cluster node name stored during pairing; isResourceGroupLocal and the resource filters
        // compare active nodes against it.
        return systemDao.getSystemProperty("ha_local_node");
    }

    public String getLocalHostName() {
        return systemInfoService.getLocalHostName();
    }

    public String getLocalHostAddress() {
        return systemInfoService.getLocalHostIp();
    }

    public String getLocalControllerName() {
        return systemInfoService.getLocalControllerName();
    }

    public String getPeerControllerName() {
        return systemInfoService.getPeerControllerName();
    }

    @RemotingInclude
    @Secured("auth#")
    public Map<String, List<String>> getResourceGroupToPoolMap() {
        return resourceDao.getResourceGroupToPoolMap();
    }

    @RemotingInclude
    @Secured("auth#")
    public String getResourceGroupNameByPool(String poolName) {
        // Returns the group of the first resource, in HashMap order, whose pool name matches; it
        // is null when none matches.
        String resourceGroupName = null;
        HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
        for (Resource r : resourceMap.values()) {
            if (poolName.equals(r.getPoolName())) {
                resourceGroupName = r.getGroupName();
                break;
            }
        }
        return resourceGroupName;
    }

    public String getResourceGroupLabelByPool(String poolName) {

        String resourceGroupName = getResourceGroupNameByPool(poolName);

        // Only the two default groups have labels; any other group, or no group at all, gives "".
        if (StringUtils.equalsIgnoreCase(DEFAULT_RESOURCE_GROUP_1, resourceGroupName)) {
            return RESOURCE_GROUP_A;
        } else if (StringUtils.equalsIgnoreCase(DEFAULT_RESOURCE_GROUP_2, resourceGroupName)) {
            return RESOURCE_GROUP_B;
        } else {
            return "";
        }
    }

    /**
     * Same filter as getActiveNetworkResourceGroupList but limited to groups named
     * "defaultResourceGroup..." on the given node. It needs no floating-IP check and keeps groups
     * unless their state on the active node is "Offline".
     */
    private List<String> getActiveDefaultResourceGroupList(String nodeName) {
        ArrayList<String> list = new ArrayList<String>();
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {

            HashMap<String, ResourceGroup> resourceGroupMap = resourceDao.getResourceGroupMap();

            // ignore IPmultiplexed and arrayResourceGroup resource group
            for (ResourceGroup group : resourceGroupMap.values()) {
                if (group.getGroupName().startsWith("defaultResourceGroup")) {
                    if (nodeName.equals(group.getActiveNode())) {
                        HashMap<String, ResourceGroupStatus> map = group.getStatus();
                        if (map != null) {
                            ResourceGroupStatus status = map.get(group.getActiveNode());
                            if ((status != null) && (status.getState().equals("Offline"))) {
                                continue;
                            }
                        }
                        list.add(group.getGroupName());
                    }
                }
            }
        }
        return list;
    }

    @RemotingInclude
    @Secured("auth#")
    public HashMap<String, ResourceGroup> getActiveDefaultResourceGroups(String nodeName) {

        // Keyed by the name from the active list while groups are matched ignoring case; inactive
        // groups are left out.
        HashMap<String, ResourceGroup> activeGroupMap = new HashMap<String, ResourceGroup>();

        List<String> activeGroups = getActiveDefaultResourceGroupList(nodeName);
        HashMap<String, ResourceGroup> resourceGroupMap = resourceDao.getResourceGroupMap();

        for (ResourceGroup rg : resourceGroupMap.values()) {
            for (String activeGroupName : activeGroups) {
                if (activeGroupName.equalsIgnoreCase(rg.getGroupName())) {
                    activeGroupMap.put(activeGroupName, rg);
                }
            }
        }

        return activeGroupMap;
    }

    private List<FcHbaPort> populateMissingFcHbaPortList(List<FcHbaPort> fcHbaPortList) {
        List<FcHbaPort> allFcHbaPortList = new ArrayList<FcHbaPort>();

        allFcHbaPortList.addAll(fcHbaPortList);

        // Only target groups whose intended protocol is "FC" are scanned for members that no known
        // port covers.
        List<TargetGroup> targetGroupList = baseSTMFService.listTargetGroup();

        List<TargetGroup> fcTgList = new ArrayList<TargetGroup>();

        for (TargetGroup tg : targetGroupList) {
            if ("FC".equals(tg.getIntendedProtocol())) {
                fcTgList.add(tg);
            }
        }

        for (TargetGroup tg : fcTgList) {
            List<String> targetList = baseSTMFService.listTargetGroupMember(tg.getTargetGroupName());

            for (String targetName : targetList) {

                // Members starting with "rwwn" are never turned into placeholder ports.
                if (targetName.startsWith("rwwn")) {
                    continue;
                }

                boolean found = false;
                for (FcHbaPort port : fcHbaPortList) {
                    if (targetName.equals(port.getTargetName())) {
                        found = true;
                        break;
                    }
                }

                // target group members without a known port are reported as offline peer ports
                if (!found) {
                    FcHbaPort peerPort = new FcHbaPort();
                    peerPort.setLocal(false);
                    peerPort.setNodeName(getPeerHostName());
                    peerPort.setStatus(false);
                    peerPort.setTargetName(targetName);
                    peerPort.setTargetGroup(tg);
                    peerPort.setRemotePorts(new ArrayList<FcRemoteHbaPort>());
                    peerPort.setSupportedSpeeds("2Gb 4Gb 8Gb ");
                    // The first four characters, the "wwn." prefix, are cut off and the rest
                    // lower-cased: "wwn.ABCD" becomes "abcd". The placeholder is reported as an
                    // offline peer port in that target group.
                    peerPort.setPortWWN(targetName.substring("wwn.".length()).toLowerCase());
                    peerPort.setState("offline");
                    peerPort.setNpiv(tg.isNpiv());
                    allFcHbaPortList.add(peerPort);
                }
            }
        }

        return allFcHbaPortList;
    }

    public String getArrayManagementHostName() {
        // In HA the stored array hostname may be empty; without HA support this returns the local
        // host name.
        if (haSupported()) {
            return commonInfoService.getProperty("array_mgmt_hostname");
        } else {
            return getLocalHostName();
        }
    }

    public void setArrayManagementHostName(String arrayMgmtHostname) {
        // The hostname is always persisted through LibStmf and the result is only logged. In HA it
        // is also stored as a property and updateCCR is called.
        int result = LibStmf.persistArrayHostname(arrayMgmtHostname);
        logger.debug("persistArrayHostname({}) returned : {}", arrayMgmtHostname, result);
        if (haSupported()) {
            commonInfoService.setProperty("array_mgmt_hostname", arrayMgmtHostname, true);
            baseSTMFService.updateCCR();
        }
    }

    @RemotingInclude
    public String getArrayManagementAddress() {
        // In HA this can be empty after pairing, since establishSBBCluster clears it once the peer
        // boots as cluster.
        if (haSupported()) {
            return commonInfoService.getProperty("array_mgmt_address");
        } else {
            return getLocalHostAddress();
        }
    }

    public void setArrayManagementAddress(String arrayMgmtAddress) {
        if (haSupported()) {
            String oldArrayMgmtAddress = commonInfoService.getProperty("array_mgmt_address");
            // The old plugin address is read before the overwrite. getManagementAddress falls back
            // to the array address when no plugin address is set, so an unset plugin address also
            // counts as following it and gets updated. Without HA support nothing happens.
            String oldPluginMgmtAddress = getManagementAddress();
            commonInfoService.setProperty("array_mgmt_address", arrayMgmtAddress, true);
            // update the plugin address too when it followed the array address
            if (oldPluginMgmtAddress.equals(oldArrayMgmtAddress)) {
                try {
                    setManagementAddress(arrayMgmtAddress, true);
                } catch (Exception e) {
                    logger.error("Unable to change plugin mgmt address to " + arrayMgmtAddress, e);
                }
            }
        }
    }

    public List<Resource> getFloatingIpList() {
        // The resources returned are changed in place: each "ipmp@node" description entry sets the
        // local or peer IPMP group by node suffix. Entries without "@", or for other nodes, are
        // ignored.
        List<Resource> ipList = new ArrayList<Resource>();
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
            for (Entry<String, Resource> entry : resourceMap.entrySet()) {
                Resource resource = entry.getValue();
                if (resource.getResourceType().indexOf("LogicalHostname") > -1) {
                    String localNodeName = getLocalNodeName();
                    String peerNodeName = getPeerNodeName();
                    String[] descriptions = resource.getDescription().split(",");
                    for (String description : descriptions) {
                        if (description.indexOf("@") < 0) {
                            continue;
                        }
                        String ipmp = description.substring(0, description.indexOf("@"));
                        if (description.endsWith("@" + localNodeName)) {
                            resource.setLocalIpmpGroup(ipmp);
                        } else if (description.endsWith("@" + peerNodeName)) {
                            resource.setPeerIpmpGroup(ipmp);
                        }
                    }
                    ipList.add(resource);
                }
            }
        }
        return ipList;
    }

    @Secured("auth#")
    @RemotingInclude
    public Pair<String, String> getArrayManagementInfo() {
        // The address and FQDN come from separate sources; the address follows HA support as in
        // getArrayManagementAddress.
        String arrayMgmtAddress = getArrayManagementAddress();
        String arrayFQDN = networkService.getArrayFQDN();
        return new Pair<String, String>(arrayMgmtAddress, arrayFQDN);
    }

    @Secured("auth#")
    public boolean arrayResourceGroupOnLocalController() {
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            HashMap<String, ResourceGroup> resourceGroupMap = resourceDao.getResourceGroupMap();

            // True only when booted as cluster and the array management group exists with an
            // active node equal, ignoring case, to this node.
            ResourceGroup arrayResGrp = resourceGroupMap.get(ARRAY_RESOURCE_GROUP);

            if (arrayResGrp != null) {
                String activeNode = arrayResGrp.getActiveNode();
                String localNodeName = getLocalNodeName();

                if ((activeNode != null) && activeNode.equalsIgnoreCase(localNodeName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public List<Resource> getNpivPortList() {
        List<Resource> npivList = new ArrayList<Resource>();
        ClusterMode localMode = clusterDao.getClusterMode();
        if (localMode == ClusterMode.BOOT_AS_CLUSTER) {
            HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
            for (Resource resource : resourceMap.values()) {
                if (resource.getResourceType().indexOf("hanpiv") > -1) {
                    // The description is "pool,member1,member2,..." and "p1,aa,bb" sets pool "p1"
                    // and members {aa, bb}. Repeated members collapse in the Set, and the
                    // resources are changed in place.
                    String[] tokens = resource.getDescription().split(",");
                    resource.setPoolName(tokens[0]);
                    Set<String> npivMembers = new HashSet<String>();
                    for (int i=1; i < tokens.length; i++ ) {
                        npivMembers.add(tokens[i]); 
                    }
                    resource.setNpivMembers(npivMembers);
                    npivList.add(resource);
                }
            }
        }
        return npivList;
    }
    
    public List<Resource> getNpivPortListByPool(String poolName) {
        List<Resource> npivList = new ArrayList<Resource>();
        for(Resource resource : getNpivPortList()) {
            // Every NPIV resource must carry a pool name, since equals is called on it.
            if (resource.getPoolName().equals(poolName)) {
                npivList.add(resource);
            }
        }
        return npivList;
    }
    
    public void saveNpivPorts(List<FcHbaPort> npivPorts) {
        //Collect all existing npiv resources in the system into a map
        Map<String, Resource> systemNpivMap = new HashMap<String, Resource>();
        for(Resource npiv : getNpivPortList()) {
            // Resources are keyed by "portWWN:nodeWWN" so the port list sent by the UI can be
            // matched against them.
            systemNpivMap.put(npiv.getNpivPortWWN() + ":" + npiv.getNpivNodeWWN(), npiv);
        }
        //Initialize list to collect added npivs
        List<FcHbaPort> portsToCreate = new ArrayList<FcHbaPort>();
        //Traverse npiv ports from list sent from UI and compare with system npiv port map
        for(FcHbaPort port : npivPorts) {
            // A UI port with no members is skipped without being taken out of the map. Its
            // existing resource, if any, is therefore removed below along with the system-only
            // ports.
            if(port.getNpivMembers().isEmpty()) {
                continue;
            }
            //checks if UI port exists in system npiv map. 
            Resource systemNpiv = systemNpivMap.remove(port.getPortWWN() + ":" + port.getNodeWWN());
            if(systemNpiv == null) {
                //UI npivport not in system, it is newly added port, collect it 
                portsToCreate.add(port);
            } else {
                //Checks whether active member list in UI port and system npiv port are different
                if(!port.getNpivMembers().equals(systemNpiv.getNpivMembers())) {
                    //They are different and so needs to be updated 
                    String portList = port.getNpivMembersString();
                    String description = port.getPoolName() + "," + portList;
                    resourceDao.modifyNpivPortMembers(systemNpiv.getResourceName(), portList, description);
                }
            }
        }
        //Remove system-only npivports
        for (Resource npiv: systemNpivMap.values()) {
            resourceDao.removeNpivResource(npiv.getResourceName());
        }
        //Create new npiv ports collected in portsToCreate list
        for (FcHbaPort port : portsToCreate) {
            createNpivPort(port);
        }
        //Save npiv ports to disk.
        for (Pool pool : getPoolListByResource()) {
            poolService.storeNpivPortInfo(pool.getPoolName());
            fcService.updateNpivTargetGroupMembers(pool.getPoolName());
        }
    }
    
    public void createNpivPort(FcHbaPort port) {
        String npivPortWWN = port.getPortWWN();
        String npivNodeWWN = port.getNodeWWN();
        // A port sent without a node WWN takes the pool's NPIV node WWN.
        if(StringUtil.isEmpty(npivNodeWWN)) {
            npivNodeWWN = poolService.getNpivNodeWWN(port.getPoolName());
        }
        // Resources are named "npiv_<portWWN>" and linked to the pool resource "pool_<poolName>"
        // in the pool's group; the resource is created and then enabled.
        String npivResourceName = "npiv_" + npivPortWWN;
        String poolResourceName = "pool_" + port.getPoolName();
        String resourceGroupName = getResourceGroupNameByPool(port.getPoolName());
        String portList = port.getNpivMembersString();
        String description = port.getPoolName() + "," + portList;
        resourceDao.addNpivResource(npivResourceName, resourceGroupName, npivPortWWN, npivNodeWWN, portList, poolResourceName, description);
        resourceDao.enableNpivResource(npivResourceName);
    }
    
    public void raiseEvent(HAEventTypeIF haEventTypeIF, Resource resource) {
        HAEventDataIF haEventDataIF = new HAEventDataIF();
        haEventDataIF.setResource(resource);
        // Placeholders start as group and resource name. Floating IPs use the hostname and pool
        // resources use the pool name when these are not blank. Other types get no
        // "<resource_type>" entry.
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        eventDescriptionParameters.put("<res_group_name>", resource.getGroupName());
        eventDescriptionParameters.put("<resource_name>", resource.getResourceName());
        if ( -1 != resource.getResourceType().indexOf("LogicalHostname")) {
            eventDescriptionParameters.put("<resource_type>", "Floating IP type ");
            if (!StringUtil.isWhite(resource.getHostname())) {
                eventDescriptionParameters.put("<resource_name>", resource.getHostname());
            } else {
                eventDescriptionParameters.put("<resource_name>", resource.getResourceName());
            }
        } else if ( -1 != resource.getResourceType().indexOf("HAStoragePlus")) {
            eventDescriptionParameters.put("<resource_type>", "Pool type ");
            if (!StringUtil.isWhite(resource.getPoolName())) {
                eventDescriptionParameters.put("<resource_name>", resource.getPoolName());
            } else {
                eventDescriptionParameters.put("<resource_name>", resource.getResourceName());
            }
        }
        // Each event gets a new random UUID as its id, with the resource name as subject.
        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), resource
                .getResourceName(), "cluster-service", eventDescriptionParameters);
        eventCreatorIF.createAndSendEvent(HAEventIF.class, haEventTypeIF, eventGeneralData,haEventDataIF);
    }
    
    public void configureNPIVResources(String poolName,
            List<FcHbaPort> localPhysPorts, List<FcHbaPort> peerPhysPorts) {
        try {
            // Ports are reduced to their WWNs; the unused lists start as full copies and shrink as
            // NPIV members claim ports.
            List<String> localPhysPortList = new ArrayList<String>();
            for (FcHbaPort port : localPhysPorts) {
                localPhysPortList.add(port.getPortWWN());
            }
            List<String> peerPhysPortList = new ArrayList<String>();
            for (FcHbaPort port : peerPhysPorts) {
                peerPhysPortList.add(port.getPortWWN());
            }
            
            List<String> unusedLocalPhysPortList = new ArrayList<String>(localPhysPortList);
            List<String> unusedPeerPhysPortList = new ArrayList<String>(peerPhysPortList);
            //get the npivlist
            List<Resource> npivPorts = getNpivPortListByPool(poolName);
            
            // for every npiv
            //     if (npiv has port from local)
            //          remove port from unused list
            //     else if (npiv has port from peer)
            //          remove port from unused list
            //     end if
            // end for
            List<Resource> modifiedNpivPorts = new ArrayList<Resource>();
            List<Resource> deletableNpivPorts = new ArrayList<Resource>();
            
            
            // First pass: any physical port already used by an NPIV of this pool is taken out of
            // the unused lists.
            for (Resource resource : npivPorts) {
                for (String member : resource.getNpivMembers()) {
                    if (localPhysPortList.contains(member)) {
                        unusedLocalPhysPortList.remove(member);
                    } else if (peerPhysPortList.contains(member)) {
                        unusedPeerPhysPortList.remove(member);
                    }
                }
            }

            // at this point unusedLocal list will contain those ports from local
            // controller for whom we cannot find an npiv in the resource group
            // same for unusedPeer list
            
            for (Resource resource : npivPorts) {
                
                // for every npiv resource
                //    keep members found on either controller
                //    if no local member is found, take one from the local unused list
                //    if no peer member is found, take one from the peer unused list
                //    delete the npiv if it ends up without members
                
                boolean localFound = false;
                // Second pass: members still on either controller are kept. An NPIV with no local
                // member takes the next unused local port, and one with no peer member takes the
                // next unused peer port. An NPIV left with no members is deleted, and one whose
                // members changed is updated.
                boolean peerFound = false;
                Set<String> currentMembers = resource.getNpivMembers();
                Set<String> activeMembers = new HashSet<String>();
                Set<String> newMembers = new HashSet<String>();
                for (String member : currentMembers) {
                    if (localPhysPortList.contains(member)) {
                        localFound = true;
                        activeMembers.add(member);
                    } else if (peerPhysPortList.contains(member)) {
                        peerFound = true;
                        activeMembers.add(member);
                    }
                }
                                
                if (!localFound && !unusedLocalPhysPortList.isEmpty()) {
                    newMembers.add(unusedLocalPhysPortList.remove(0));
                }
                if (!peerFound && !unusedPeerPhysPortList.isEmpty()) {
                    newMembers.add(unusedPeerPhysPortList.remove(0));
                }
                
                newMembers.addAll(activeMembers);
                if (newMembers.isEmpty()) {
                    deletableNpivPorts.add(resource);
                } else {
                    if (!newMembers.equals(currentMembers)) {
                        resource.setNpivMembers(newMembers);
                        modifiedNpivPorts.add(resource);
                    }
                }
            }
            Map<String, String> unusedPortMap = new HashMap<String, String>();

            // Leftover ports are paired by position only when both lists are the same length: [L1,
            // L2] and [P1, P2] give L1–P1 and L2–P2. With 2 local and 1 peer no NPIV is created
            // and a warning is logged.
            if (unusedLocalPhysPortList.size() == unusedPeerPhysPortList.size()) {
                for (int i=0; i < unusedLocalPhysPortList.size(); i++) {
                    unusedPortMap.put(unusedLocalPhysPortList.get(i), unusedPeerPhysPortList.get(i));
                }
            } else {
                logger.warn("Number of FC HBA physical ports did not match across HA - cannot create NPIV resources.");
            }
            
            String wwnn = poolService.getNpivNodeWWN(poolName);
        
            // Existing port WWNs in the pool's group are collected in upper case, matching the
            // case getNpivPortWWN produces, so it can skip them.
            List<String> wwpnList = new ArrayList<String>();
            String rg = getResourceGroupNameByPool(poolName);
            for (Resource resource : getNpivPortList()) {
                if (resource.getGroupName().equals(rg)) {
                    wwpnList.add(resource.getNpivPortWWN().toUpperCase());
                }
            }

            for (Entry<String, String> entry : unusedPortMap.entrySet()) {
                String portWWN = getNpivPortWWN(wwnn, wwpnList);
                FcHbaPort port = new FcHbaPort();
                port.setPoolName(poolName);
                port.setPortWWN(portWWN.toLowerCase());
                port.getNpivMembers().add(entry.getKey());
                port.getNpivMembers().add(entry.getValue());
                createNpivPort(port);
                // The new WWN is added to the list so the next pair gets a different one.
                wwpnList.add(portWWN);
            }
            
            for (Resource resource : modifiedNpivPorts) {
                // Members are joined with commas, and the description repeats the "pool,members"
                // format that getNpivPortList parses.
                StringBuilder members = new StringBuilder();
                for(String member : resource.getNpivMembers()) {
                    if (members.length() > 0) {
                        members.append(",");
                    }
                    members.append(member);
                }
                String portList = members.toString();
                String description = resource.getPoolName() + "," + portList;
                resourceDao.modifyNpivPortMembers(resource.getResourceName(), portList, description);
            }
            
            for (Resource resource : deletableNpivPorts) {
                resourceDao.removeNpivResource(resource.getResourceName());
            }
            // Stored after all changes; any exception in the method is logged, not thrown, so pool
            // operations calling this keep going.
            poolService.storeNpivPortInfo(poolName);
        } catch (Exception e) {
            logger.error("Error while configuring NPIV resources for pool: {}", poolName, e );
        }
    }
    
    private String getNpivPortWWN(String wwnn, List<String> wwpnList) {
        // Counts up from the node WWN read as hex and returns the first upper-case hex value not
        // in the list. With wwnn "10" (16) and list ["11"], i=1 gives "11", which is taken, and
        // i=2 gives "12". Leading zeros are not kept.
        String portWWN = "";
        for (int i=1; ; i++) {
            long sum = Long.parseLong(wwnn, 16) + i;
            portWWN = Long.toHexString(sum).toUpperCase();
            if(!wwpnList.contains(portWWN)) {
                return portWWN;
            }
        }
    }
    
    public void unconfigureNPIVResources(String poolName) {
        List<Resource> npivList = getNpivPortListByPool(poolName);
        // Each NPIV is removed on its own; one failure is logged and the rest are still removed.
        for(Resource npiv : npivList) {
            try {
                resourceDao.removeNpivResource(npiv.getResourceName());
            } catch(Exception e) {
                logger.error("Unable to delete npiv resource {} of pool {}", new Object [] {npiv.getResourceName(), poolName, e});
            }
         }
    }
    
    public void clearLUProviderData() {
        if (haSupported()) {
            //Clear only if more than one upgrade has been done
            List<Pair<String, String>> upgradeHistory =  upgradeService.getUpgradeHistory();
            if(upgradeHistory.size() > 1) {
                String localZebiVersion = haUpgrade.getZebiVersion();
                String peerZebiVersion = haUpgrade.getPeerZebiVersion();
                // Clear only when both nodes run the same version
                if(localZebiVersion.equals(peerZebiVersion)) {
                    baseSTMFService.clearLUProviderData();
                }
            }
        }
    }
    
    public void checkAndEnableNFSResource(String poolName) {
        // HA pools are handled through resourceDao. Otherwise the NFS server is enabled whenever
        // the status check exits non-zero or does not answer exactly "online" after trimming.
        if(isHAPool(poolName)) {
            resourceDao.checkAndEnableNFSResource(poolName);         
        } else {
            logger.debug("checking if nfs service is enabled..");
            String response = commandExecutor.executeCBCommandString("findServiceStatus nfs/server", "misc.pl");
            int exitStatus = this.commandExecutor.getExitStatus();
            if (!((exitStatus == 0) && "online".equals(response.trim()))) {
                //if NFS service is offline then enabling so that dataset can be created.
                logger.debug("NFS Service offline, hence enabling so that dataset can be created");
                commandExecutor.executeCBCommand("enableService nfs/server", "misc.pl");
            }
        }
    }
    
    @Secured("auth#")
    public List<ResourceGroup> getResourceGroupList(){
        // Groups come without their resources attached; getResourceGroupListWithResources attaches
        // them first.
        return new ArrayList<ResourceGroup>(resourceDao.getResourceGroupMap().values());
    }
    
    @Secured("auth#")
    public List<ResourceGroup> getResourceGroupListWithResources(){
        HashMap<String, ResourceGroup> resourceGroupMap = resourceDao.getResourceGroupMap();
        HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
        // Resources are attached to their groups in place before the values are copied into the
        // returned list.
        processResources(resourceGroupMap, resourceMap);
        return new ArrayList<ResourceGroup>(resourceGroupMap.values());
    }

}
