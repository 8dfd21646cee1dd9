package com.selsario.skywalk.network.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.util.IPUtil;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ClusterDao;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.dto.HAStatus;
import com.selsario.skywalk.ha.dto.LogicalHostnameInfo;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.network.dao.NetworkCommandExecutorBridge;
import com.selsario.skywalk.network.dao.PciLocationDao;
import com.selsario.skywalk.network.dto.AdvancedNetworkSettingsData;
import com.selsario.skywalk.network.dto.AggregatedLink;
import com.selsario.skywalk.network.dto.ArrayNetworkConfig;
import com.selsario.skywalk.network.dto.ArraySystemHost;
import com.selsario.skywalk.network.dto.BaseLink;
import com.selsario.skywalk.network.dto.DNS;
import com.selsario.skywalk.network.dto.Host;
import com.selsario.skywalk.network.dto.HostConfiguration;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.dto.IpmpGroup;
import com.selsario.skywalk.network.dto.IpmpInterface;
import com.selsario.skywalk.network.dto.NetworkConfiguration;
import com.selsario.skywalk.network.dto.PhysicalLink;
import com.selsario.skywalk.network.dto.ReplicationNetwork;
import com.selsario.skywalk.network.dto.Route;
import com.selsario.skywalk.network.dto.Slot;
import com.selsario.skywalk.network.dto.SystemHost;
import com.selsario.skywalk.network.dto.VlanLink;
import com.selsario.skywalk.network.proxyconfig.dto.ProxyConfig;
import com.selsario.skywalk.network.proxyconfig.service.ProxyConfigService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventData;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventIF;
import com.selsario.skywalk.notificationSystem.events.network.NetworkEventTypeIF;
import com.selsario.skywalk.system.dao.SystemPropertyDao;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfTarget;

import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * This class is the service interface for all network-related functions
 */
@Service("networkService")
@RemotingDestination
public class NetworkService extends BaseService implements INetworkService
{
	/**
	 * Collector name stamped on every network event that saveNetworkConfiguration sends for
	 * aggregation and IPMP group changes.
	 */
	public static final String COLLECTOR_NAME = "Network-Service";	

    /**
     * Sole source of live network state and sole writer of it; every read method here fetches
     * fresh maps from it, so the objects it returns can be mutated freely during one call.
     */
    @Autowired
    private NetworkCommandExecutorBridge networkCommandExecutorBridge;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HAService haService;
    @Autowired
    private ClusterDao clusterDao;    
    @Autowired
    private DiskService diskService;
    @Autowired 
    private SystemInfoService systemInfoService;
    @Autowired
    private JmxHelper jmxHelper;   
    /**
     * Read only for the "ha_local_node" property, which decides whether the JMX host entry must be
     * rebuilt when the host name changes.
     */
    @Autowired
    private SystemPropertyDao systemDao;
    /**
     * Gives the peer controller's INetworkService, so the HA paths can run the same read or save
     * on the other node.
     */
    @Autowired
    private ServiceManager serviceManager;
    @Autowired 
    private CommonInfoService commonInfoService;
    /**
     * Used to stop and restart monitoring of floating host resources around interface changes and
     * to update a floating IP's failover mode in place.
     */
    @Autowired 
    private ResourceDao resourceDao;
    /**
     * Maps a link name to a chassis slot id; its answers are cached in linkNameToSlotIdMap.
     */
    @Autowired
    private PciLocationDao pciLocationDao;
    @Autowired
    private ProxyConfigService proxyConfigService;
    @Autowired 
    private SystemConfigService systemConfigService;
    @Autowired
    public CCRService ccrService;
	/**
	 * Receives the aggregation and IPMP group created, modified and deleted events built at the
	 * end of saveNetworkConfiguration.
	 */
	@Autowired
	private EventCreatorIF eventCreatorIF;

	@Autowired
	private FcService fcService;

	/**
	 * Copied into every NetworkConfiguration built by getNetworkConfiguration so the client can
	 * tell whether probe settings are offered.
	 */
	@Value("${gui.network.ipmp.probe.enabled}")
	private Boolean guiIpmpProbeEnabled;

	/**
	 * Passed to the slot lookup together with the HA flag, so the same link name can map to
	 * different slots per revision.
	 */
	@Value("${appliance.revision}")
    public String applianceRevision;
    
    /**
     * Cache of link name to slot id; a miss asks pciLocationDao once and stores the answer,
     * including -1 for links without a slot, so those are not looked up again.
     */
    private Map<String, Integer> linkNameToSlotIdMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * Cache of link name to maximum link speed, filled only for links whose name does not match
     * one of the fixed prefixes in getMaxCapLinkSpeed.
     */
    private Map<String, Integer> linkNameToMaxCapSpeedMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    
    /**
     * Adds a host entry for the peer controller through the bridge; no validation of the name or
     * address happens here.
     */
    @Secured({"method#network#update", "method#ha#update"})
    public void addPeerHost(String hostName, String hostIp)
    {
        networkCommandExecutorBridge.addPeerHost(hostName, hostIp);
    }
    
    /**
     * Removes the peer controller's host entry by name through the bridge.
     */
    @Secured({"method#network#update", "method#ha#update"})
    public void removePeerHost(String hostName)
    {
        networkCommandExecutorBridge.removePeerHost(hostName);
    }
    
    /**
     * Returns true only when every name resolves to at least one DNS A record; the first name
     * without one stops the loop, and an empty list returns true.
     */
    @Secured("method#network/dns#read")
    public boolean dnsLookup(List<String> hostNames)
    {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Selects the JDK's JNDI DNS provider; with no provider URL set it uses the system's
        // configured DNS servers.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        DirContext ictx = null;
        boolean allResolved = true;
        try
        {
            // Any failure from here on, including a name that does not exist, is caught below and
            // turns the result into false.
            ictx = new InitialDirContext(env);
            for (String hostName : hostNames)
            {
                // Only IPv4 A records are requested; for a name with none, attrs.get("A") returns
                // null and the resulting exception is caught as a failed lookup.
                Attributes attrs = ictx.getAttributes(hostName, new String[] { "A" });
                NamingEnumeration<?> nameEnum = attrs.get("A").getAll();
                if (!nameEnum.hasMoreElements())
                {
                    allResolved = false;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
            allResolved = false;
        }
        finally
        {
            // The context is closed even after a failure; a close error is only logged at debug
            // level and does not change the result.
            if (ictx != null)
            {
                try
                {
                    ictx.close();
                }
                catch (Exception e)
                {
                    logger.debug(e.getMessage());
                }
            }
        }
        return allResolved;
    }

	/**
	 * Builds the host view: the system host with its derived address, netmask and gateway, the
	 * other host entries, and the peer host when HA is supported. The logical hostname query runs
	 * on a background thread while the bridge reads run on the caller's thread.
	 */
	@Override
	@Secured({ "method#network#read", "method#main#read" })
	public HostConfiguration getHostConfiguration() {
		ExecutorService threadPool = Executors.newSingleThreadExecutor();
		// SecurityContextHolder is thread-local by default, so the caller's Authentication is
		// captured here and installed in the worker so the cluster call passes its security
		// checks.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		Future<LogicalHostnameInfo> logicalHostnameInfoFuture = threadPool.submit(() -> {
			SecurityContextHolder.getContext().setAuthentication(auth);
			return clusterService.getLogicalHostnameInfo();
		});
		// Shutting down right after submit lets the one queued task finish while refusing new
		// tasks, so the worker thread ends by itself once the call returns.
		threadPool.shutdown();

        SystemHost peerHost = null;
        
        // The peer host is filled only on HA systems; otherwise peerSystemHost stays null in the
        // result.
        if(this.haSupported()) {
        	SystemHost host = new SystemHost();
            host.setHostName(clusterService.getPeerHostName());
            host.setIpAddress(clusterService.getPeerHostAddress());
            peerHost = host;
        }
        
        HashMap<String, IpmpGroup> ipmpGroupMap = networkCommandExecutorBridge.getIpmpGroupMap();
        HashMap<String, IPInterface> ipInterfaceMap = networkCommandExecutorBridge.getIPInterfaceMap();
        List<Host> hostList = networkCommandExecutorBridge.getHostList();
        SystemHost systemHost = networkCommandExecutorBridge.getSystemHost();
        List<Route> routeList = networkCommandExecutorBridge.getPermRoutes();

        LogicalHostnameInfo logicalHostnameInfo = new LogicalHostnameInfo();
		try {
			// Blocks until the background query ends; on any failure the empty LogicalHostnameInfo
			// created above is used, so no host names or groups get marked as HA-owned.
			logicalHostnameInfo = logicalHostnameInfoFuture.get();
		} catch (Exception e) {
			logger.error("Error getting logicalHostnameInfo: ", e);
		} finally {
			threadPool.shutdown();
		}

        // Order matters: processHostList removes the localhost and system host entries from
        // hostList and derives the system host fields before processLogicalHostname marks names in
        // the remaining entries.
        processHostList(hostList, systemHost, ipInterfaceMap, routeList, ipmpGroupMap);        
        processLogicalHostname(logicalHostnameInfo, ipmpGroupMap, hostList);

        HostConfiguration hosts = new HostConfiguration();
        hosts.setHostList(hostList);
        hosts.setSystemHost(systemHost);
        hosts.setPeerSystemHost(peerHost);
		
        return hosts;
	}

    /**
     * Validates every requested static route against the current interfaces and floating IPs, then
     * applies only the difference from the current routes; an unreachable gateway throws before
     * anything is changed.
     */
    @Override
    @Secured({"method#network/interface#update"})
    public synchronized void saveRouteConfiguration(NetworkConfiguration config) throws ConnectException
    {
        //Process routes
        //Verify that reachable route(s) from interfaces only
        NetworkConfiguration currentConfig = getNetworkConfiguration();
        // Floating IP resources are checked first, so a gateway reachable only through an HA
        // floating address is accepted and marked floating instead of rejected.
        List<Resource> floatingIpList = clusterService.getFloatingIpList();
        List<Route> currentRouteList = currentConfig.getStaticRouteList();
        List<Route> newRouteList = config.getStaticRouteList();
        for (Route route : newRouteList)
        {
            if (gatewayReachable(floatingIpList, route.getGateway(), route.getIfp()))
            {
                route.setFloating(true);
            }
            else if (!gatewayReachable(currentConfig, route.getGateway(), route.getIfp()))
            {
                // Reached when the gateway is outside the subnet of every persisted interface
                // matching ifp; the exception leaves all routes untouched because no change has
                // been sent yet.
                throw new ZebiException(route.getType() + " route " + route.getGateway() + " is not reachable from " + currentConfig.getSystemHost().getHostName() + " " + route.getIfp());
            }
        }

        //Remove routes that are not 'added back'
        List<Route> routeListToRemove = new ArrayList<Route>();
        List<Route> routeListToAdd = new ArrayList<Route>();
        // Routes are compared by toRouteParams equality, so a route whose gateway changed shows up
        // once in the removal list as its old form and once in the addition list as its new form.
        for (Route oldRoute : currentRouteList)
        {
            boolean found = false;

            for (Route newRoute : newRouteList)
            {
                if (newRoute.toRouteParams().equals(oldRoute.toRouteParams()))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                routeListToRemove.add(oldRoute);
            }
        }

        //Add Routes that is not exist and do not worry about simple modification case
        for (Route newRoute : newRouteList)
        {
            boolean found = false;
            for (Route oldRoute : currentRouteList)
            {
                if (oldRoute.toRouteParams().equals(newRoute.toRouteParams()))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                routeListToAdd.add(newRoute);
            }
        }

        // Removal and addition go to the bridge in one call; the loops above are the same diff
        // that processRouteList computes.
        networkCommandExecutorBridge.setPermRoutes(routeListToRemove, routeListToAdd);
    }
        
    /**
     * Applies a new system host name, domain, address, netmask and gateway after rejecting clashes
     * with HA service addresses and the peer controller. Host file entries are rewritten only when
     * the name or address changed, and the gateway change is delegated to saveRouteConfiguration;
     * both paths return false.
     */
    @Override
    @Secured({"method#network/interface#update"})
    public synchronized boolean saveSystemHostConfiguration(NetworkConfiguration config) throws ConnectException
    {
        LogicalHostnameInfo logicalHostnameInfo = clusterService.getLogicalHostnameInfo();
        List<Route> routeList = networkCommandExecutorBridge.getPermRoutes();
        List<Host> currentHostList = networkCommandExecutorBridge.getHostList();
        SystemHost currentSystemHost = networkCommandExecutorBridge.getSystemHost();
        HashMap<String, IPInterface> ipInterfaceMap = networkCommandExecutorBridge.getIPInterfaceMap();
        HashMap<String, IpmpGroup> ipmpGroupMap = networkCommandExecutorBridge.getIpmpGroupMap();

        // Fills currentSystemHost's address, netmask and gateway from hosts, interfaces and
        // routes, so the comparisons below test derived values rather than empty fields.
        processHostList(currentHostList, currentSystemHost, ipInterfaceMap, routeList, ipmpGroupMap);
         
        SystemHost systemHost = config.getSystemHost();
        boolean hostNameChanged = !systemHost.getHostName().equals(currentSystemHost.getHostName());
        // toHost joins host and domain names, so a domain-only change sets this flag without
        // setting hostNameChanged.
        boolean hostOrDomainNameChanged = !systemHost.toHost().getHostNames().equals(currentSystemHost.toHost().getHostNames());
        // Besides real changes, a missing "mgmt0" and "ipmp0" group also counts as an address
        // change, which forces the host entries to be rewritten.
        boolean hostAddressChanged = !systemHost.getIpAddress().equals(currentSystemHost.getIpAddress()) || !systemHost.getNetmask().equals(currentSystemHost.getNetmask())
                || (!ipmpGroupMap.containsKey("mgmt0") && !ipmpGroupMap.containsKey("ipmp0"));
        // The same missing-group condition forces the default route to be resaved even when the
        // gateway string is unchanged.
        boolean gatewayChanged = !currentSystemHost.getGateway().equals(systemHost.getGateway())
                || (!ipmpGroupMap.containsKey("mgmt0") && !ipmpGroupMap.containsKey("ipmp0"));

        //Process the modification of system-host
        String systemIp = systemHost.getIpAddress();

        // Both the new address and the new name are checked against HA logical hostnames, so the
        // system host cannot reuse an address or name that a floating resource already owns.
        if (logicalHostnameInfo.containHost(systemIp))
        { throw new ZebiException("System host address " + systemIp + " conflicts with HA service IP.", ZebiErrorCode.EZEBI_RESOURCE_EXIST); }

        String systemName = systemHost.getHostName();
        if (logicalHostnameInfo.containHost(systemName))
        { throw new ZebiException("System host name " + systemName + " conflicts with HA service address.", ZebiErrorCode.EZEBI_RESOURCE_EXIST); }

        // On a non-HA system these peer values come from the cluster service; if they match the
        // new address or name the save is rejected the same way.
        String peerHostAddress = clusterService.getPeerHostAddress();
        if (systemIp.equals(peerHostAddress))
        {
            String errorMessage = "System host address " + systemIp + " conflicts with host '" + clusterService.getPeerHostName() + "' host address.";
            throw new ZebiException(errorMessage, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }

        String peerHostName = clusterService.getPeerHostName();
        if (systemName.equals(peerHostName))
        {
            String errorMessage = "System host name " + systemName + " conflicts with host '" + clusterService.getPeerHostName() + "' host name";
            throw new ZebiException(errorMessage, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }

        String jmxLocalIp = jmxHelper.getHAJmxHostAddress(HAService.LOCAL_NODE);
        if (hostOrDomainNameChanged || hostAddressChanged)
        {
            boolean jmxSpecial = false;
            String haLocalNodeName = systemDao.getSystemProperty("ha_local_node");

            if (hostNameChanged)
            {   
            	// The JMX entry needs special handling only when "ha_local_node" names the current
            	// host name, because that entry is about to lose its name.
            	jmxSpecial = !StringUtil.isEmpty(haLocalNodeName) && haLocalNodeName.equals(currentSystemHost.getHostName()); 
            }
            //Remove current entries in host from hostlist
            Iterator<Host> iterHost = currentHostList.iterator();
            // Drops every entry on the old system address, plus the JMX entry when it must be
            // rebuilt, so stale names cannot survive the rename.
            while (iterHost.hasNext())
            {
                Host host = iterHost.next();
                if (host.getIpAddress().equals(currentSystemHost.getIpAddress()) || (jmxSpecial && host.getIpAddress().equals(jmxLocalIp)))
                {
                    iterHost.remove();
                }
            }
            if (jmxSpecial)
            {
                //restore the jmx entry with local controller hostName and ha_local_node
                Host jmxHost = new Host();
                String localControllerName = clusterService.getLocalControllerName();
                jmxHost.setIpAddress(jmxLocalIp);
                jmxHost.setHostNames(localControllerName + " " + haLocalNodeName);
                // The rebuilt JMX entry lists the local controller name and the HA local node name
                // on the JMX address.
                currentHostList.add(0, jmxHost);
            }
            // A peer that cannot be told about the new name only causes a log line; the local
            // change still goes ahead.
            if (haSupported())
            {
                try
                {
                    haService.setPeerHostName(HAService.PEER_NODE, systemHost.getHostName());
                }
                catch (Exception e)
                {
                    logger.error("Unable to notify peer node that local hostname is changed", e.getMessage());
                }
            }

            // Each add at index 0 pushes earlier ones down, so the final order is localhost, the
            // new system host entry, the JMX entry if rebuilt, then the remaining entries.
            currentHostList.add(0, systemHost.toHost());
            Host localHost = Host.createLocalHost();
            currentHostList.add(0, localHost);
            networkCommandExecutorBridge.setHostList(currentHostList);
            // The host list, system host record and system address are written in that order, then
            // the cached system host is dropped so later reads see the new values.
            networkCommandExecutorBridge.setSystemHost(systemHost);
            networkCommandExecutorBridge.setSystemAddress(systemHost);
            systemInfoService.resetSystemHostCache();
        }

        if (gatewayChanged)
        {
            String oldSystemGateway = currentSystemHost.getGateway();
            String newSystemGateway = systemHost.getGateway();
            // Only the first default route on the old gateway is moved to the new one; other
            // default routes keep their gateways.
            for (Route route : routeList)
            {
                if (route.getType().equals("default") && route.getGateway().equals(oldSystemGateway))
                {
                    route.setGateway(newSystemGateway);
                    break;
                }
            }
            // The whole current route list replaces the caller's static routes, and
            // saveRouteConfiguration rereads the live routes and diffs them against it; the nested
            // call re-enters this object's monitor, which Java allows for the same thread.
            config.setStaticRouteList(routeList);
            saveRouteConfiguration(config);
            return false;
        }
        return false;
    }
        
    /**
     * Return true when ifconfig is needed for the new IP interface.
     */
    private boolean ifconfigNeeded(IPInterface oldIp, IPInterface newIp)
    {

        // A link without an existing IP interface always needs one configured.
        if (oldIp == null)
        {
            return true;
        }

        // An old interface outside any IPMP group that lacks an address or a mask counts as
        // unconfigured, so it is always reconfigured.
        if (StringUtil.isEmpty(oldIp.getIpmpGroupName())
                && (StringUtil.isEmpty(oldIp.getIpAddress()) || StringUtil.isEmpty(oldIp.getCidrMask())))
        {
            return true;
        }

        if (oldIp.isPersisted() != newIp.isPersisted())
        {
            return true;
        }

        if (!StringUtil.equals(oldIp.getIpAddress(), newIp.getIpAddress()))
        {
            return true;
        }

        if (!StringUtil.isEmpty(newIp.getIpAddress()) && !StringUtil.equals(oldIp.getCidrMask(), newIp.getCidrMask()))
        {
            return true;
        }

        if (!StringUtil.equals(oldIp.getIpmpGroupName(), newIp.getIpmpGroupName()))
        {
            return true;
        }

        // MTU is compared only for interfaces whose link name differs from their IPMP group name,
        // which leaves out an IPMP group's own interface.
        if (!StringUtil.equals(newIp.getLinkName(), newIp.getIpmpGroupName()))
        {
            // A new MTU above zero means fixed; the old one counts as fixed only when IFF_FIXEDMTU
            // is set, so old unfixed versus new 9000 returns true, and both fixed at 1500 falls
            // through to false.
            boolean isNewMtuFixed = (newIp.getMtu() > 0);
            boolean isOldMtuFixed = (oldIp.getFlags() & IPInterface.IFF_FIXEDMTU) > 0;
            if (isNewMtuFixed != isOldMtuFixed)
            {
                return true;
            }
            if (isNewMtuFixed && (newIp.getMtu() != oldIp.getMtu()))
            {
                return true;
            }
        }

        return false;
    } 
	
    /**
     * Applies a full network configuration by diffing it against the live state. Order: reject
     * interconnect edits, remove obsolete routes, work out which IP interfaces, VLANs and
     * aggregations to remove and how, then set physical links, aggregations, VLANs, IPMP groups,
     * IP interfaces, plumbing and new routes, and send events. Bridge errors are collected rather
     * than thrown, so later steps still run, and everything collected is thrown as one
     * ZebiException at the end.
     */
    protected void saveNetworkConfiguration(NetworkConfiguration config) throws ConnectException
    {
            
        logger.debug("applyNetworkConfiguration start");

        // Runs before any state is read, so a request touching interconnect links fails with
        // nothing changed.
        checkPhysicalLinksForInterconnects(config);

        //check for mgmt0/ipmp0
        boolean hackToResetDefaultGateway = false;
        // Set together with hackToResetDefaultGateway when the management physical interface moves
        // into an IPMP group; it holds that group's name.
        String newMgmtGroup = "";
        String mgmtPhysInterface = NetworkCommandExecutorBridge.getManagementPhysicalInterface();

        //get HA resource info for floating IPs
        LogicalHostnameInfo logicalHostnameInfo = clusterService.getLogicalHostnameInfo();
             
        //Init old network settings
        HashMap<String, PhysicalLink> interconnectLinkMap = new HashMap<String, PhysicalLink>();
        // The bridge fills interconnectLinkMap with interconnect links and returns the others,
        // keeping interconnects out of the diff below.
        HashMap<String, PhysicalLink> physicalLinkMap = networkCommandExecutorBridge.getPhysicalLinkMap(interconnectLinkMap);
        HashMap<String, VlanLink> vlanLinkMap = networkCommandExecutorBridge.getVlanLinkMap();
        HashMap<String, AggregatedLink> aggregatedLinkMap = networkCommandExecutorBridge.getAggregatedLinkMap();
        HashMap<String, BaseLink> baseLinkMap = networkCommandExecutorBridge.getBaseLinkMap();
        HashMap<String, IPInterface> ipInterfaceMap = networkCommandExecutorBridge.getIPInterfaceMap();
        HashMap<String, IpmpGroup> ipmpGroupMap = networkCommandExecutorBridge.getIpmpGroupMap();
        HashMap<String, IpmpInterface> ipmpInterfaceMap = networkCommandExecutorBridge.getIpmpInterfaceMap();
        List<Host> currentHostList = networkCommandExecutorBridge.getHostList();
        SystemHost currentSystemHost = networkCommandExecutorBridge.getSystemHost();
        List<Route> routeList = networkCommandExecutorBridge.getPermRoutes();

        //Process routes
        List<Route> newRouteList = config.getStaticRouteList();
        List<Route> routeListToRemove = new ArrayList<Route>();
        List<Route> routeListToAdd = new ArrayList<Route>();
        // Route removals computed here are sent to the bridge immediately after this call, before
        // the HA address checks below; additions wait until the IP interfaces are set near the end
        // of the try block.
        processRouteList(routeList, newRouteList, routeListToRemove, routeListToAdd);

        //Remove routes that are no longer configured
        networkCommandExecutorBridge.setPermRoutes(routeListToRemove, null);
            
        // Linking the current objects gives each old IP interface its computed IPMP group name and
        // each link its parent, both of which the removal rules below read.
        processHostList(currentHostList, currentSystemHost, ipInterfaceMap, routeList, ipmpGroupMap);
        processInterfaces(physicalLinkMap, vlanLinkMap, aggregatedLinkMap, baseLinkMap, ipInterfaceMap, ipmpGroupMap, ipmpInterfaceMap, interconnectLinkMap);
        processLogicalHostname(logicalHostnameInfo, ipmpGroupMap, currentHostList);

        // A second fresh copy of the group map: groups that stay or are modified are taken out of
        // it later, so what remains at the end are the groups deleted by this save.
        HashMap<String, IpmpGroup> existingIpmpGroupMap = networkCommandExecutorBridge.getIpmpGroupMap();

        // Collect new settings
        HashMap<String, AggregatedLink> newAggrLinkMap = new HashMap<String, AggregatedLink>();
        HashMap<String, VlanLink> newVlanLinkMap = new HashMap<String, VlanLink>();
        HashMap<String, IPInterface> newIpInterfaceMap = new HashMap<String, IPInterface>();
        List<String> physicalPlumbList = new ArrayList<String>();

        // Collect the IP aliases of the IPMP groups
        for (IpmpGroup ipmp : config.getIpmpGroupList())
        {
            // New IP interfaces are keyed by ifconfig name; a later put with the same name
            // replaces an earlier one.
            List<IPInterface> aliases = ipmp.getIpAliases();
            if (aliases != null)
            {
                for (IPInterface alias : aliases)
                {
                    newIpInterfaceMap.put(alias.getIfconfigName(), alias);
                }
            }
        }

        for (PhysicalLink pLink : config.getPhysicalLinkList())
        {
            for (IPInterface ip : pLink.getIpList())
            {
                newIpInterfaceMap.put(ip.getIfconfigName(), ip);
            }

            if ((pLink.getVlanLinks() == null) || (pLink.getVlanLinks().size() <= 0))
            {

                // Only add the bare physical interface name if
                // -- it has no VLANs configured on top
                // -- it has no IP address assigned
                // -- it has no parent link

                String addr = pLink.getIpInterface().getIpAddress();
                if (pLink.getParentLink() == null && (StringUtil.isEmpty(addr) || addr.equals("0.0.0.0")))
                {
                    physicalPlumbList.add(pLink.getLinkName());
                }
            }
            else
            {
                for (VlanLink vLink : pLink.getVlanLinks())
                {
                    newVlanLinkMap.put(vLink.getLinkName(), vLink);
                    for (IPInterface ip : vLink.getIpList())
                    {
                        newIpInterfaceMap.put(ip.getIfconfigName(), ip);
                    }
                }
            }
        }

        // Aggregations are collected in full here; the version sent to the bridge is trimmed later
        // to just what changed.
        for (AggregatedLink aLink : config.getAggregatedLinkList())
        {
            newAggrLinkMap.put(aLink.getLinkName(), aLink);
            for (IPInterface ip : aLink.getIpList())
            {
                newIpInterfaceMap.put(ip.getIfconfigName(), ip);
            }
            if (aLink.getVlanLinks() != null)
            {

                for (VlanLink vLink : aLink.getVlanLinks())
                {
                    newVlanLinkMap.put(vLink.getLinkName(), vLink);
                    for (IPInterface ip : vLink.getIpList())
                    {
                        newIpInterfaceMap.put(ip.getIfconfigName(), ip);
                    }
                }
            }
        }

        // A persisted address equal to an HA logical hostname is rejected; non-persisted aliases
        // are floating addresses and are skipped.
        Set<String> haLogicalHostNames = logicalHostnameInfo.getHostSet();
        if (haLogicalHostNames != null && (haLogicalHostNames.size() > 0))
        {
            for (IPInterface ip : newIpInterfaceMap.values())
            {
                if (ip.isPersisted())
                {
                    String ipAddress = ip.getIpAddress();
                    if (haLogicalHostNames.contains(ipAddress))
                    {
                        throw new ZebiException("IP address " + ipAddress + " configured on " + ip.getIfconfigName() + " conflicts with HA service IP.",
                                ZebiErrorCode.EZEBI_RESOURCE_EXIST);
                    }
                }
            }
        }
        // Each IPMP group's own interface is checked against the same HA host set.
        for (IpmpGroup ipmp : config.getIpmpGroupList())
        {
            if (ipmp.getIpInterface() != null)
            {
                IPInterface ip = ipmp.getIpInterface();
                if (ip.isPersisted())
                {
                    String ipAddress = ip.getIpAddress();
                    if (haLogicalHostNames.contains(ipAddress))
                    {
                        throw new ZebiException("IP address " + ipAddress + " configured on " + ipmp.getLinkName() + " conflicts with HA service IP.",
                                ZebiErrorCode.EZEBI_RESOURCE_EXIST);
                    }
                }
            }
        }

        //Clean up old settings
        List<IPInterface> ipListToRemove = new ArrayList<IPInterface>();
        for (Map.Entry<String, IPInterface> entry : ipInterfaceMap.entrySet())
        {
            IPInterface oldip = entry.getValue();
            String ifconfigName = entry.getKey();
            // Private HA interfaces and non-persisted interfaces are never removed or reset by
            // this diff.
            if (!NetworkCommandExecutorBridge.isPrivateHAInterface(ifconfigName) && oldip.isPersisted())
            {
                IPInterface newip = newIpInterfaceMap.get(ifconfigName);

                //Check if this is IPMP group
                if (newip == null)
                {
                    // An old interface missing from the collected map can still be an IPMP group's
                    // own interface, found by matching the group's link name.
                    for (IpmpGroup ipmp : config.getIpmpGroupList())
                    {
                        if (ifconfigName.equals(ipmp.getLinkName()))
                        {
                            newip = ipmp.getIpInterface();
                            break;
                        }
                    }
                }

                // Moving the management interface from no group into a group means the default
                // gateway route must be rebound to that group later.
                if (oldip.getLinkName().equals(mgmtPhysInterface))
                {
                    //Handle the case that the management interface is moved into an ipmp group
                    if (oldip.getIpmpGroupName() == null && newip != null && newip.getIpmpGroupName() != null)
                    {
                        //The default gateway route will need to be set on the ipmp group
                        hackToResetDefaultGateway = true;
                        newMgmtGroup = newip.getIpmpGroupName();
                    }
                }

                //Unplumb the IP interface when it is removed or emptied,
                //reset IP and group when it moves to a different ipmp group,
                //reset IP when the address or subnet mask changes
                if (newip == null || (newip.isEmpty() && newip.getIpmpGroupName() == null))
                {
                    // Example: an old interface whose link now has no interface, or one that is
                    // empty and outside any group, is unplumbed completely.
                    oldip.removeOptions = IPInterface.UNPLUMB;
                    ipListToRemove.add(oldip);
                }
                else if (oldip.getIpmpGroupName() != null && newip.getIpmpGroupName() != null
                        && !oldip.getIpmpGroupName().equals(oldip.getLinkName()) && !oldip.getIpmpGroupName().equals(newip.getIpmpGroupName()))
                {
                    oldip.removeOptions = IPInterface.RESET_IP | IPInterface.RESET_GROUP;
                    ipListToRemove.add(oldip);
                }
                else
                {
                    boolean ipMismatch = (oldip.getIpAddress() != null && !oldip.getIpAddress().equals(newip.getIpAddress()));
                    boolean subnetMismatch = (!StringUtil.isEmpty(newip.getIpAddress()) && !"0.0.0.0".equals(newip.getIpAddress())
                            && oldip.getSubnetMask() != null && !oldip.getSubnetMask().equals(newip.getSubnetMask()));

                    if (ipMismatch || subnetMismatch)
                    {
                        oldip.removeOptions = IPInterface.RESET_IP;
                        ipListToRemove.add(oldip);
                    }
                }
            }
        }

        // A VLAN that is gone or has different VLAN parameters is removed; its IP interface is
        // upgraded to UNPLUMB if already listed, or added to the list.
        List<VlanLink> vlanLinkToRemove = new ArrayList<VlanLink>();
        for (Map.Entry<String, VlanLink> entry : vlanLinkMap.entrySet())
        {
            VlanLink oldlink = entry.getValue();

            String linkName = entry.getKey();
            if (NetworkCommandExecutorBridge.isPrivateHAInterface(linkName))
            {
                continue;
            }
            VlanLink newlink = newVlanLinkMap.get(linkName);
            if (newlink == null || !oldlink.toVlanParams().equals(newlink.toVlanParams()))
            {
                vlanLinkToRemove.add(oldlink);
                Boolean found = false;
                for (IPInterface ip : ipListToRemove)
                {
                    if (ip.getIfconfigName().equals(oldlink.getLinkName()))
                    {
                        found = true;
                        ip.removeOptions = IPInterface.UNPLUMB;
                        break;
                    }
                }
                if (!found)
                {
                    ipListToRemove.add(oldlink.getIpInterface());
                }
                // Removing the name from ipInterfaceMap makes ifconfigNeeded see no old interface
                // later, so any new interface on the recreated VLAN is configured from scratch.
                ipInterfaceMap.remove(oldlink.getLinkName());
            }
        }

        List<AggregatedLink> aggrLinkToRemove = new ArrayList<AggregatedLink>();
        for (Map.Entry<String, AggregatedLink> entry : aggregatedLinkMap.entrySet())
        {
            AggregatedLink oldlink = entry.getValue();
            String linkName = entry.getKey();
           
            AggregatedLink newlink = newAggrLinkMap.get(linkName);
            // A changed aggregation is not removed itself; its IP interface is unplumbed and
            // dropped from ipInterfaceMap so it is reapplied, and only an aggregation missing from
            // the new config is deleted.
            if (newlink == null || !oldlink.toAggrParams().equals(newlink.toAggrParams()))
            {
                if (newlink == null)
                {
                    aggrLinkToRemove.add(oldlink);
                }
                Boolean found = false;
                for (IPInterface ip : ipListToRemove)
                {
                    if (ip.getIfconfigName().equals(oldlink.getLinkName()))
                    {
                        found = true;
                        ip.removeOptions = IPInterface.UNPLUMB;
                        break;
                    }
                }
                if (!found)
                {
                    ipListToRemove.add(oldlink.getIpInterface());
                }
                ipInterfaceMap.remove(oldlink.getLinkName());
            }
        }
        
        // Holds at most the one default route to rebind; it is removed now and added back once the
        // new group has its IP interface.
        List<Route> defaultRoute = new ArrayList<Route>(1);
        if (hackToResetDefaultGateway)
        {
            Route defaultGW = null;
            
            for (Route route : routeList)
            {
                // The matching route is the default route on the current system gateway whose
                // interface is empty or the management physical interface.
                if (route.getType().equals("default") 
                    && (StringUtil.isEmpty(route.getIfp()) || mgmtPhysInterface.equals(route.getIfp()))
                    && route.getGateway().equals(currentSystemHost.getGateway()))
                {
                    defaultGW = route;   
                    defaultRoute.add(defaultGW);
                    
                    break;
                }
            }
        
            //default route cannot change boundary interface. Instead, remove and add a new default route
            networkCommandExecutorBridge.setPermRoutes(defaultRoute, null);    
            // With no matching route, an empty removal was sent above and a new permanent default
            // route on the system gateway is built instead.
            if (defaultGW == null)
            {
                defaultGW = new Route();
                defaultGW.setIp(currentSystemHost.getGateway());
                defaultGW.setType("default");
                defaultGW.setPermanent(true);
                defaultRoute.add(defaultGW);
            }
            
            defaultGW.setIfp(newMgmtGroup);
        }    
        
        // This is the config's own list: unchanged links are removed from it in place, so config
        // is mutated and only changed or new links reach the bridge.
        List<PhysicalLink> newPhysLinkList = config.getPhysicalLinkList();
        Iterator<PhysicalLink> iterPhys = newPhysLinkList.iterator();

        while (iterPhys.hasNext())
        {
            PhysicalLink newPhysLink = iterPhys.next();
            String linkName = newPhysLink.getLinkName();

            PhysicalLink oldPhysLink = physicalLinkMap.get(linkName);
            if (oldPhysLink != null && oldPhysLink.toPhysParams().equals(newPhysLink.toPhysParams()))
            {//not changed
                iterPhys.remove();
                continue;
            }
            // A changed physical link gets its IP interface unplumbed and dropped from
            // ipInterfaceMap, so its new interface is reapplied from scratch.
            Boolean found = false;
            for (IPInterface ip : ipListToRemove)
            {
                if (ip.getIfconfigName().equals(oldPhysLink.getLinkName()))
                {
                    found = true;
                    ip.removeOptions = IPInterface.UNPLUMB;
                    break;
                }
            }
            if (!found)
            {
                ipListToRemove.add(oldPhysLink.getIpInterface());
            }
            ipInterfaceMap.remove(oldPhysLink.getLinkName());
        }

        // Collects error text from every step so one failing bridge call does not stop the steps
        // after it.
        StringBuilder resultBuilder = new StringBuilder();
        try
        {
            try
            {
                // Floating host resources are taken off monitoring while interfaces change;
                // failure is recorded but the changes still go ahead.
                unMonitorLogicalHostnameResourceList(logicalHostnameInfo.getResourceList());
            }
            catch (Exception e)
            {
                resultBuilder.append(System.lineSeparator()).append("Unable to stop monitoring floating network resources.").append(e.getMessage())
                        .append(System.lineSeparator());
            }

            // Clearing comes first so names and addresses freed by removed links and interfaces
            // are available to the set calls that follow.
            String result = networkCommandExecutorBridge.clearNetworkConfiguration(ipListToRemove, vlanLinkToRemove, aggrLinkToRemove);
            if (!StringUtil.isWhite(result))
            {
                resultBuilder.append(result);
            }

            result = networkCommandExecutorBridge.setPhysicalLinkList(newPhysLinkList);
            if (!StringUtil.isWhite(result))
            {
                resultBuilder.append("Error(s) occurred while setting Physical Links: ").append(System.lineSeparator()).append(result)
                        .append(System.lineSeparator());
            }

            //Process call setAggregatedLinkList
            List<AggregatedLink> newAggrLinkList = config.getAggregatedLinkList();
            Iterator<AggregatedLink> iterAggr = newAggrLinkList.iterator();
            while (iterAggr.hasNext())
            {
                AggregatedLink newAggrLink = iterAggr.next();

                String linkName = newAggrLink.getLinkName();
                AggregatedLink oldAggrLink = aggregatedLinkMap.get(linkName);
                // Unchanged aggregations are dropped; one whose member set changed is sent with
                // linkOver holding only added members and linkToRemove the removed ones; any other
                // change is sent with an empty linkOver.
                if (oldAggrLink != null)
                {
                    if (oldAggrLink.toAggrParams().equals(newAggrLink.toAggrParams()))
                    {//not changed
                        iterAggr.remove();
                    }
                    else if (!oldAggrLink.getLinkOver().equals(newAggrLink.getLinkOver()))
                    {
                        //Find list of links to remove and add
                        String linkToRemove = "";
                        String linkToAdd = "";
                        // Example: old "net0 net1", new "net1 net2" gives linkToRemove "net0 "
                        // with a trailing space and linkOver "net2".
                        String[] oldLinks = oldAggrLink.getLinkOver().split(" ");
                        String[] newLinks = newAggrLink.getLinkOver().split(" ");
                        for (String oldLink : oldLinks)
                        {
                            boolean found = false;
                            for (String newLink : newLinks)
                            {
                                if (newLink.equals(oldLink))
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                            {
                                linkToRemove += oldLink + " ";
                            }
                        }
                        newAggrLink.linkToRemove = linkToRemove;

                        for (String newLink : newLinks)
                        {
                            boolean found = false;
                            for (String oldLink : oldLinks)
                            {
                                if (newLink.equals(oldLink))
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                            {
                                linkToAdd += newLink + " ";
                            }
                        }

                        newAggrLink.setLinkOver(linkToAdd.trim());
                    }
                    else
                    {
                        newAggrLink.setLinkOver("");
                    }
                }
            }
            result = networkCommandExecutorBridge.setAggregatedLinkList(newAggrLinkList);
            if (!StringUtil.isWhite(result))
            {
                resultBuilder.append("Error(s) occurred while setting Aggregated interfaces: ").append(System.lineSeparator()).append(result)
                        .append(System.lineSeparator());
            }

            //Make sure that vlan is set prior to set ipmp group list as we are updating ipmp based on changed VLAN
            List<VlanLink> newVlanLinkList = new ArrayList<VlanLink>();
            // Only VLANs that are new or whose VLAN parameters changed are sent.
            for (Map.Entry<String, VlanLink> entry : newVlanLinkMap.entrySet())
            {
                VlanLink newVlanLink = entry.getValue();

                String linkName = entry.getKey();
                VlanLink oldVlanLink = vlanLinkMap.get(linkName);
                if (oldVlanLink != null && oldVlanLink.toVlanParams().equals(newVlanLink.toVlanParams()))
                {
                    //not changed
                    continue;
                }
                newVlanLinkList.add(newVlanLink);
            }

            result = networkCommandExecutorBridge.setVlanLinkList(newVlanLinkList);
            if (!StringUtil.isWhite(result))
            {
                resultBuilder.append("Error(s) occurred while setting Vlan Links: ").append(System.lineSeparator()).append(result)
                        .append(System.lineSeparator());
            }

            // Skip IPMP groups that did not change
            List<IpmpGroup> newIpmpGroupList = config.getIpmpGroupList();
            Iterator<IpmpGroup> iterIpmp = newIpmpGroupList.iterator();
            while (iterIpmp.hasNext())
            {
                IpmpGroup newGroup = iterIpmp.next();
                String groupName = newGroup.getLinkName();
                IpmpGroup oldGroup = ipmpGroupMap.get(groupName);
                // Unchanged groups are dropped from the config's list in place, so
                // newIpmpGroupList later holds only new or modified groups for the events.
                if (oldGroup != null && oldGroup.toGroupParams().equals(newGroup.toGroupParams()))
                {
                    iterIpmp.remove();
                    //This is not modified - we need to remove it from existingIpmpGroupMap as we use it later in network change event
                    if (existingIpmpGroupMap.containsKey(groupName))
                    {
                        existingIpmpGroupMap.remove(groupName);
                    }
                }
            }

            networkCommandExecutorBridge.setIpmpGroupList(newIpmpGroupList);

            //Set only the persisted IP interfaces that need an ifconfig
            List<IPInterface> newIpInterfaceList = new ArrayList<IPInterface>();
            // Only persisted interfaces that ifconfigNeeded flags are sent; ipInterfaceMap no
            // longer holds entries for removed or changed links, so their interfaces count as new.
            for (Map.Entry<String, IPInterface> entry : newIpInterfaceMap.entrySet())
            {
                IPInterface newip = entry.getValue();
                if (newip.isPersisted())
                {
                    String ifconfigName = entry.getKey();
                    IPInterface oldip = ipInterfaceMap.get(ifconfigName);
                    if (ifconfigNeeded(oldip, newip))
                    {
                        newIpInterfaceList.add(newip);
                    }
                }
            }
            
            result = networkCommandExecutorBridge.setIPInterfaceList(newIpInterfaceList);
            if (!StringUtil.isWhite(result))
            {
                resultBuilder.append("Error(s) occurred while setting IP Interfaces: ").append(System.lineSeparator()).append(result)
                        .append(System.lineSeparator());
            }

            //Plumb all new set for plumb
            networkCommandExecutorBridge.plumbPhysicalLinks(physicalPlumbList);

            //Add back the default route on the new management ipmp group
            if (hackToResetDefaultGateway)
            {
                networkCommandExecutorBridge.setPermRoutes(null, defaultRoute);
            }
            
            //Add new routes that is not exist and do not worry about simple modification case
            if (!routeListToAdd.isEmpty())
            {
                networkCommandExecutorBridge.setPermRoutes(null, routeListToAdd);
            }
			// Notifications for aggregated links
			for (AggregatedLink aggr : aggrLinkToRemove) {
				// Example: removing aggregation "aggr1" sends a deleted event with uuid
				// "aggr1_remove".
				String uuid = aggr.getLinkName() + "_remove";
				Map<String, String> eventDescriptionParameters = new HashMap<>();
				eventDescriptionParameters.put("<LinkAggrName>", aggr.getLinkName());
				NetworkEventData networkEventdata = new NetworkEventData();
				EventGeneralData eventGeneralData = new EventGeneralData(uuid, aggr.getLinkName(), COLLECTOR_NAME,
						eventDescriptionParameters);
				NetworkEventTypeIF networkEventTypeIF = NetworkEventTypeIF.NETWORK_LINK_AGGREGATE_DELETED;
				eventCreatorIF.createAndSendEvent(NetworkEventIF.class, networkEventTypeIF, eventGeneralData,
						networkEventdata);
			}
			// newAggrLinkList holds only changed or new aggregations; an existing name yields a
			// modified event with uuid suffix "_modify", otherwise a created event with "_create".
			for (AggregatedLink aggr : newAggrLinkList) {
				String uuid = "";
				NetworkEventTypeIF networkEventTypeIF = NetworkEventTypeIF.NETWORK_LINK_AGGREGATE_CREATED;
				boolean bExisting = aggregatedLinkMap.containsKey(aggr.getLinkName());
				if (bExisting) {
					uuid = aggr.getLinkName() + "_modify";
					networkEventTypeIF = NetworkEventTypeIF.NETWORK_LINK_AGGREGATE_MODIFIED;
				} else {
					uuid = aggr.getLinkName() + "_create";
				}

				Map<String, String> eventDescriptionParameters = new HashMap<>();
				eventDescriptionParameters.put("<LinkAggrName>", aggr.getLinkName());
				NetworkEventData networkEventdata = new NetworkEventData();
				EventGeneralData eventGeneralData = new EventGeneralData(uuid, aggr.getLinkName(), COLLECTOR_NAME,
						eventDescriptionParameters);
				eventCreatorIF.createAndSendEvent(NetworkEventIF.class, networkEventTypeIF, eventGeneralData,
						networkEventdata);
			}
			// Notifications for created or modified IPMP groups
			for (IpmpGroup ipmpGroup : newIpmpGroupList) {
				String uuid = "";
				NetworkEventTypeIF networkEventTypeIF = NetworkEventTypeIF.NETWORK_IPMP_GROUP_CREATED;
				boolean bExisting = ipmpGroupMap.containsKey(ipmpGroup.getLinkName());
				if (bExisting) {
					uuid = ipmpGroup.getLinkName() + "_modify";
					networkEventTypeIF = NetworkEventTypeIF.NETWORK_IPMP_GROUP_MODIFIED;
					// A modified group is taken out of existingIpmpGroupMap so it does not also
					// receive a deleted event.
					if (existingIpmpGroupMap.containsKey(ipmpGroup.getLinkName())) {
						existingIpmpGroupMap.remove(ipmpGroup.getLinkName());
					}
				} else {
					uuid = ipmpGroup.getLinkName() + "_create";
				}

				Map<String, String> eventDescriptionParameters = new HashMap<>();
				eventDescriptionParameters.put("<IPMPName>", ipmpGroup.getLinkName());
				eventDescriptionParameters.put("<NodeName>", clusterService.getLocalHostName());
				NetworkEventData networkEventdata = new NetworkEventData();
				EventGeneralData eventGeneralData = new EventGeneralData(uuid, ipmpGroup.getLinkName(), COLLECTOR_NAME,
						eventDescriptionParameters);
				eventCreatorIF.createAndSendEvent(NetworkEventIF.class, networkEventTypeIF, eventGeneralData,
						networkEventdata);
			}
			// Notifications for deleted IPMP groups
			for (IpmpGroup ipmp : existingIpmpGroupMap.values()) {
				// Groups left here existed before this save and are not in the new list, so each
				// one gets a deleted event with uuid suffix "_delete".
				String uuid = ipmp.getLinkName() + "_delete";
				Map<String, String> eventDescriptionParameters = new HashMap<>();
				eventDescriptionParameters.put("<IPMPName>", ipmp.getLinkName());
				eventDescriptionParameters.put("<NodeName>", clusterService.getLocalHostName());
				NetworkEventData networkEventdata = new NetworkEventData();
				EventGeneralData eventGeneralData = new EventGeneralData(uuid, ipmp.getLinkName(), COLLECTOR_NAME,
						eventDescriptionParameters);
				NetworkEventTypeIF networkEventTypeIF = NetworkEventTypeIF.NETWORK_IPMP_GROUP_DELETED;
				eventCreatorIF.createAndSendEvent(NetworkEventIF.class, networkEventTypeIF, eventGeneralData,
						networkEventdata);
			}
            systemInfoService.resetSystemHostCache();
        }
        finally
        {
            try
            {
                // Monitoring is restored in finally, so it comes back even when a step above
                // throws.
                reMonitorLogicalHostnameResourceList(logicalHostnameInfo.getResourceList());
            }
            catch (Exception e)
            {
                resultBuilder.append(System.lineSeparator()).append("Error while resource re-monitor setting for resources.").append(e.getMessage())
                        .append(System.lineSeparator());
            }
        }

        logger.debug("applyNetworkConfiguration done");

        String finalResult = resultBuilder.toString();
        // Errors collected from bridge calls and monitoring are thrown together after all steps
        // have run, so the configuration may already be partly applied when this is thrown.
        if (!StringUtil.isWhite(finalResult))
        { throw new ZebiException(finalResult); }
    }
     
    /**
     * Rejects a null config, any physical link that is a private interconnect or a private HA
     * interface, and any IPMP group listing such a link; a null physical link list returns early
     * and skips the group check as well.
     */
    private void checkPhysicalLinksForInterconnects(NetworkConfiguration config)
    {
        if (null == config)
        { throw new ZebiException("Null or empty network configuration to save. Please check settings and try again"); }
        List<PhysicalLink> physLinks = config.getPhysicalLinkList();

        if (null == config.getPhysicalLinkList())
        { return; }

        for (PhysicalLink pLink : physLinks)
        {
            if (pLink.getPrivateInterconnect() || NetworkCommandExecutorBridge.isPrivateHAInterface(pLink.getLinkName()))
            {
                throw new ZebiException(String.format("Modificaiton of interconnect network links is not supported, link:%s", pLink.getLinkName()));
            }
        }

        if (null != config.getIpmpGroupList())
        {
            for (IpmpGroup ipmp : config.getIpmpGroupList())
            {
                List<String> groupLinks = ipmp.getGroupLinks();
                for (String linkName : groupLinks)
                {
                    if (NetworkCommandExecutorBridge.isPrivateHAInterface(linkName))
                    { throw new ZebiException(String.format("Addition of interconnect network links to ipmp groups is not supported, link:%s", linkName)); }
                }
            }
        }
    }

    private void unMonitorLogicalHostnameResourceList(List<String> resources)
    {
        resourceDao.unMonitorLogicalHostnameResourceList(resources);
    }

    private void reMonitorLogicalHostnameResourceList(List<String> resources)
    {
        resourceDao.reMonitorLogicalHostnameResourceList(resources);
    }

    /**
     * Checks that an IPMP group used by a floating IP, or named "ipmp0" or "mgmt0", has at least
     * one member whose physical link is present and not "down". VLAN members are judged by their
     * parent link and aggregations by any member link; every other group passes.
     */
    @SuppressWarnings("unused")
    private void validateIpmpGroup(IpmpGroup ipmp, HashMap<String, PhysicalLink> physicalLinkMap)
    {
        boolean ipmpGroupOK = true;
        if (ipmp.isLogicalHost() || "ipmp0".equals(ipmp.getLinkName())
                || "mgmt0".equals(ipmp.getLinkName()))
        {
            ipmpGroupOK = false;
            if (ipmp.getIpmpLinks() != null)
            {
                for (BaseLink ipmpChildLink : ipmp.getIpmpLinks())
                {
                    if ("vlan".equals(ipmpChildLink.getLinkClass()))
                    {
                        // A VLAN member is replaced by its parent so the class tests below see a
                        // physical link or an aggregation.
                        ipmpChildLink = ((VlanLink) ipmpChildLink).getVlanParentLink();
                    }
                    if ("phys".equals(ipmpChildLink.getLinkClass()))
                    {
                        PhysicalLink pLink = physicalLinkMap.get(ipmpChildLink.getLinkName());
                        if (pLink != null && !"down".equals(pLink.getLinkState()))
                        {
                            ipmpGroupOK = true;
                            break;
                        }
                    }
                    else if ("aggr".equals(ipmpChildLink.getLinkClass()))
                    {
                        for (PhysicalLink cLink : ((AggregatedLink) ipmpChildLink).getPhysicalLinks())
                        {
                            PhysicalLink pLink = physicalLinkMap.get(cLink.getLinkName());
                            if (pLink != null && !"down".equals(pLink.getLinkState()))
                            {
                                ipmpGroupOK = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (!ipmpGroupOK)
        {
            // The two messages tell a floating IP group apart from a management group.
            if (ipmp.isLogicalHost())
            {
                throw new ZebiException("Unable to save network settings: IPMP group '" + ipmp.getLinkName()
                        + "' is used by a foating IP address in the HA module. However, none of the physical network links in that IPMP group is currently online. Please correct this issue first.");
            }
            else if ("ipmp0".equals(ipmp.getLinkName())
                    || "mgmt0".equals(ipmp.getLinkName()))
            {
                throw new ZebiException("Unable to save network settings: IPMP group '" + ipmp.getLinkName()
                        + "' is reserved for management purpose. However, none of the physical network links in that IPMP group is currently online. Please correct this issue first.");
            }
        }
    }

    @Secured("method#network/interface#read")
    public List<PhysicalLink> getPhysicalLinkList()
    {
        return networkCommandExecutorBridge.getPhysicalLinkList();
    }

    @Secured("method#network/interface#read")
    public List<PhysicalLink> getPhysicalLinkListAll()
    {
        return networkCommandExecutorBridge.getPhysicalLinkListAll();
    }

    /**
     * Keeps the bridge's filtered order and adds each interface at most once, when its link name
     * equals any requested name; an empty request returns an empty list.
     */
    @Secured({ "method#network/interface#read", "method#ha#read" })
    public List<IPInterface> getIPInterfaceByLink(List<String> links)
    {

        List<IPInterface> allIpList = networkCommandExecutorBridge.getFilteredIPInterfaceList();
        List<IPInterface> ipList = new ArrayList<IPInterface>();
        for (IPInterface ip : allIpList)
        {
            for (String ig : links)
            {
                if (StringUtil.equals(ig, ip.getLinkName()))
                {
                    ipList.add(ip);
                    break;
                }
            }
        }
        return ipList;
    }

    @Secured({ "method#network/interface#read", "method#ha#read", "method#replication#read" })
    public List<IPInterface> getIPInterfaceListForIscsiTarget()
    {
        //Returns the filtered IP interfaces
        return networkCommandExecutorBridge.getFilteredIPInterfaceList();
    }
    
    /**
     * Returns every filtered interface whose flags carry neither IFF_FAILED nor IFF_OFFLINE; the
     * result depends only on those flags.
     */
    @Secured({ "method#network/interface#read", "method#ha#read", "method#replication#read" })
    public List<IPInterface> getOnlineIPInterfacesForPool(String poolName)
    {
    	List<IPInterface> interfaces = networkCommandExecutorBridge.getFilteredIPInterfaceList();
        
        List<IPInterface> online = new ArrayList<IPInterface>();
        // Unsigned widening keeps the mask to the low 32 bits even if a flag constant has its top
        // bit set, where plain int-to-long widening would sign-extend.
        long failedOrOfflineMask = Integer.toUnsignedLong(IPInterface.IFF_FAILED) | Integer.toUnsignedLong(IPInterface.IFF_OFFLINE);
        for (IPInterface iface : interfaces) {
        	if ((iface.getFlags() & failedOrOfflineMask) != 0) {
        		//not online.
        		continue;
        	}
        	online.add(iface);
        }
        
        return online;
    }

    @Override
    @Secured({ "method#network/interface#read", "method#ha#read" })
    public List<IpmpGroup> getIpmpGroupList()
    {
        return networkCommandExecutorBridge.getIpmpGroupList();
    }

    @Secured({ "method#network/interface#read", "method#ha#read", "method#main#read" })
    public SystemHost getSystemHost()
    {
        return networkCommandExecutorBridge.getSystemHost();
    }
    
    /**
     * Builds the full configuration from fresh bridge maps, with the logical hostname query on a
     * background thread carrying the caller's Authentication. Interconnect links go to their own
     * list, and the cluster mode and the probe setting are added for the client.
     */
    public NetworkConfiguration getNetworkConfiguration()
    {
		ExecutorService threadPool = Executors.newSingleThreadExecutor();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		Future<LogicalHostnameInfo> logicalHostnameInfoFuture = threadPool.submit(() -> {
			SecurityContextHolder.getContext().setAuthentication(auth);
			return clusterService.getLogicalHostnameInfo();
		});
		threadPool.shutdown();

        //Init network settings
        HashMap<String, PhysicalLink> interconnectLinkMap = new HashMap<String, PhysicalLink>();
        HashMap<String, PhysicalLink> physicalLinkMap = networkCommandExecutorBridge.getPhysicalLinkMap(interconnectLinkMap);
        HashMap<String, VlanLink> vlanLinkMap = networkCommandExecutorBridge.getVlanLinkMap();
        HashMap<String, AggregatedLink> aggregatedLinkMap = networkCommandExecutorBridge.getAggregatedLinkMap();
        HashMap<String, BaseLink> baseLinkMap = networkCommandExecutorBridge.getBaseLinkMap();
        HashMap<String, IPInterface> ipInterfaceMap = networkCommandExecutorBridge.getIPInterfaceMap();
        HashMap<String, IpmpGroup> ipmpGroupMap = networkCommandExecutorBridge.getIpmpGroupMap();
        HashMap<String, IpmpInterface> ipmpInterfaceMap = networkCommandExecutorBridge.getIpmpInterfaceMap();
        List<Host> hostList = networkCommandExecutorBridge.getHostList();
        SystemHost systemHost = networkCommandExecutorBridge.getSystemHost();
        // The enum's numeric code is stored, not the enum itself.
        int clusterMode = clusterDao.getClusterMode().code;
        List<Route> routeList = networkCommandExecutorBridge.getPermRoutes();

		// A failed background query leaves this empty, so no group is marked as a logical host.
		LogicalHostnameInfo logicalHostnameInfo = new LogicalHostnameInfo();
		try {
			logicalHostnameInfo = logicalHostnameInfoFuture.get();
		} catch (Exception e) {
			logger.error("Error retrieving logicalHostnameInfo: ", e);
		} finally {
			threadPool.shutdown();
		}

        //begin processing data for the function
        processHostList(hostList, systemHost, ipInterfaceMap, routeList, ipmpGroupMap);
        // Must run after processHostList and before the maps are copied into the result, because
        // it builds the parent, VLAN, member and IP interface links the output carries.
        processInterfaces(physicalLinkMap, vlanLinkMap, aggregatedLinkMap, baseLinkMap, ipInterfaceMap, ipmpGroupMap, ipmpInterfaceMap, interconnectLinkMap);
        processLogicalHostname(logicalHostnameInfo, ipmpGroupMap, hostList);

        //prepare data for outputs
        NetworkConfiguration config = new NetworkConfiguration();
        // The route list is fetched again here rather than reusing routeList.
        config.setStaticRouteList(networkCommandExecutorBridge.getPermRoutes());
        config.setInterconnectLinks(new ArrayList<PhysicalLink>(interconnectLinkMap.values()));
        config.setPhysicalLinkList(new ArrayList<PhysicalLink>(physicalLinkMap.values()));
        config.setAggregatedLinkList(new ArrayList<AggregatedLink>(aggregatedLinkMap.values()));
        config.setIpmpGroupList(new ArrayList<IpmpGroup>(ipmpGroupMap.values()));
        config.setHostList(hostList);
        config.setSystemHost(systemHost);
        config.setClusterMode(clusterMode);
        config.setGuiIpmpProbeEnabled(guiIpmpProbeEnabled);

        //output result of the function
        return config;
    }

    /**
     * Mutates both arguments: removes the localhost and system host entries from hostList and
     * fills systemHost's address, netmask, IP link, DHCP flag and gateway. Other methods expect
     * these derived fields to be set before they compare or return the system host.
     */
    protected void processHostList(List<Host> hostList, SystemHost systemHost, HashMap<String, IPInterface> ipInterfaceMap, List<Route> routeList, HashMap<String, IpmpGroup> ipmpGroupMap)
    {
        String systemHostNames = systemHost.toHostNames();
        Host localHost = null, sysHost = null;

        // The loop does not stop at a match, so with several entries equal to the system host
        // names the last one wins.
        for (Host host : hostList)
        {
            if ("127.0.0.1".equals(host.getIpAddress()) && "localhost loghost".equals(host.getHostNames()))
            {
                localHost = host;
            }
            if (systemHostNames.equals(host.getHostNames()))
            {
                systemHost.setIpAddress(host.getIpAddress());
                sysHost = host;
            }
        }
        // Fallback match on the last name: for host name "array1", an entry with names
        // "array1.example.com array1" matches because it ends with " array1".
        if (sysHost == null)
        {
            for (Host host : hostList)
            {
                if (host.getHostNames().endsWith(" " + systemHost.getHostName()))
                {
                    systemHost.setIpAddress(host.getIpAddress());
                    sysHost = host;
                }
            }
        }

        if (localHost != null)
        {
            hostList.remove(localHost);
        }
        if (sysHost != null)
        {
            hostList.remove(sysHost);
        }
        if (ipInterfaceMap != null)
        {
            String systemAddress = systemHost.getIpAddress();
            for (IPInterface ipInterface : ipInterfaceMap.values())
            {
                // The first interface running DHCP found in map order sets the address, netmask
                // and DHCP flag and ends the search; otherwise the interface carrying the system
                // address gives the netmask and IP link.
                if ((ipInterface.getFlags() & IPInterface.IFF_DHCPRUNNING) == IPInterface.IFF_DHCPRUNNING)
                {
                    systemHost.setIpAddress(ipInterface.getIpAddress());
                    systemHost.setNetmask(ipInterface.getSubnetMask());
                    systemHost.setDhcp(true);
                    break;
                }
                else
                {
                    if (!StringUtil.isEmpty(systemAddress) && systemAddress.equals(ipInterface.getIpAddress()))
                    {
                        systemHost.setNetmask(ipInterface.getSubnetMask());
                        systemHost.setIpLink(ipInterface.getIfconfigName());
                        break;
                    }
                }
            }
        }

        // With no interface on the system address, an HA appliance uses "ipmp0" only when "mgmt0"
        // is absent and "ipmp0" exists, otherwise "mgmt0"; non-HA systems use the management
        // physical interface.
        if (StringUtil.isEmpty(systemHost.getIpLink()))
        {
            if (diskService.isHAAppliance())
            {
                if (!ipmpGroupMap.containsKey("mgmt0") && ipmpGroupMap.containsKey("ipmp0"))
                {
                    systemHost.setIpLink("ipmp0");
                }
                else
                {
                    systemHost.setIpLink("mgmt0");
                }
            }
            else
            {
                systemHost.setIpLink(NetworkCommandExecutorBridge.getManagementPhysicalInterface());
            }
        }

        //Get the gw on management interface
        String defaultMgmtGateway = "";
        for (Route route : routeList)
        {
            if ("default".equals(route.getType()) && IPUtil.sameSubnet(systemHost.getIpAddress(), systemHost.getNetmask(), route.getGateway()))
            {
                defaultMgmtGateway = route.getGateway();
                break;
            }
        }
        systemHost.setGateway(defaultMgmtGateway);
    }

    /**
     * Marks which host names and IPMP groups the HA layer owns, so the client can keep them from
     * being edited.
     */
    protected void processLogicalHostname(LogicalHostnameInfo info, HashMap<String, IpmpGroup> ipmpGroupMap, List<Host> hostList)
    {
        //process Host
        for (Host host : hostList)
        {
            if (host.getHostNames() != null)
            {
                String[] hosts = host.getHostNames().split(" ");
                for (String hostName : hosts)
                {
                    // A name is marked used when it is an HA node, a logical hostname, or starts
                    // with "ha-controller-".
                    if (clusterService.isHANode(hostName) || info.containHost(hostName) || hostName.startsWith("ha-controller-"))
                    {
                        host.addUsedHostname(hostName);
                    }
                }
            }
        }
        //process IPMP Group
        for (Map.Entry<String, IpmpGroup> entry : ipmpGroupMap.entrySet())
        {
            IpmpGroup ipmpGroup = entry.getValue();
            // A group referenced by any logical hostname resource becomes a logical host group;
            // other groups keep the flag as received.
            if (info.containIpmp(ipmpGroup.getLinkName()))
            {
                ipmpGroup.setLogicalHost(true);
            }
        }
    }
    
    /**
     * Links the flat maps into a graph in a set order: base parameters first, then VLANs,
     * aggregations and physical links with their IPMP memberships, then IP interfaces by link
     * name, and last the IPMP group MTU. The final MTU pass reads group membership built by the
     * earlier steps, so it must stay last.
     */
    protected void processInterfaces(HashMap<String, PhysicalLink> physicalLinkMap, 
            HashMap<String, VlanLink> vlanLinkMap, 
            HashMap<String, AggregatedLink> aggregatedLinkMap, 
            HashMap<String, BaseLink> baseLinkMap, 
            HashMap<String, IPInterface> ipInterfaceMap, 
            HashMap<String, IpmpGroup> ipmpGroupMap, 
            HashMap<String, IpmpInterface> ipmpInterfaceMap,
            HashMap<String, PhysicalLink> interconnectLinkMap)
    {
        for (Map.Entry<String, BaseLink> entry : baseLinkMap.entrySet())
        {
            BaseLink baseLink = entry.getValue();
            String linkName = baseLink.getLinkName();
            String linkClass = baseLink.getLinkClass();
            if (linkClass.equals("phys"))
            {
                PhysicalLink physLink = physicalLinkMap.get(linkName);
                // Interconnect links are looked up as a fallback, so they receive base parameters
                // even though they are kept out of physicalLinkMap.
                if (null == physLink && null != interconnectLinkMap)
                {
                    physLink = interconnectLinkMap.get(linkName);
                }

                if (physLink != null)
                {
                    physLink.setBaseParams(baseLink);
                }
            }
            else if (linkClass.equals("aggr"))
            {
                AggregatedLink aggrLink = aggregatedLinkMap.get(linkName);
                if (aggrLink != null)
                {
                    aggrLink.setBaseParams(baseLink);
                }
            }
            else if (linkClass.equals("vlan"))
            {
                VlanLink vlanLink = vlanLinkMap.get(linkName);
                if (vlanLink != null)
                {
                    vlanLink.setBaseParams(baseLink);
                }
            }
        }
        
        for (Map.Entry<String, VlanLink> entry : vlanLinkMap.entrySet())
        {
            VlanLink vlanLink = entry.getValue();
            // IPMP membership is found through the ipmp interface entry named after the link; an
            // unknown group name leaves the link's parent set to null.
            IpmpInterface ipmp = ipmpInterfaceMap.get(vlanLink.getLinkName());
            if (ipmp != null)
            {
                IpmpGroup group = ipmpGroupMap.get(ipmp.getGroupName());
                if (group != null)
                {
                    group.addIpmpLink(vlanLink);
                }
                vlanLink.setParentLink(group);
                vlanLink.setIpmpStatus(ipmp);
            }
            // A VLAN's parent is looked up among physical links first, then aggregations, and the
            // VLAN is added to that parent's VLAN list.
            PhysicalLink physLink = physicalLinkMap.get(vlanLink.getLinkOver());
            if (physLink != null)
            {
                vlanLink.setVlanParentLink(physLink);
                physLink.addVlanLink(vlanLink);
            }
            else
            {
                AggregatedLink aggrLink = aggregatedLinkMap.get(vlanLink.getLinkOver());
                if (aggrLink != null)
                {
                    vlanLink.setVlanParentLink(aggrLink);
                    aggrLink.addVlanLink(vlanLink);
                }
            }
        }

        for (Map.Entry<String, AggregatedLink> entry : aggregatedLinkMap.entrySet())
        {
            AggregatedLink aggrLink = entry.getValue();
            // Every space-separated member in linkOver is looked up in physicalLinkMap and gets
            // the aggregation as its parent.
            String[] physLinks = aggrLink.getLinkOver().split(" ");
            for (String physLinkId : physLinks)
            {
                PhysicalLink physLink = physicalLinkMap.get(physLinkId);
                physLink.setParentLink(aggrLink);
                aggrLink.addPhysicalLink(physLink);
            }
            IpmpInterface ipmp = ipmpInterfaceMap.get(aggrLink.getLinkName());
            if (ipmp != null)
            {
                IpmpGroup group = ipmpGroupMap.get(ipmp.getGroupName());
                if (group != null)
                {
                    group.addIpmpLink(aggrLink);
                }
                aggrLink.setParentLink(group);
                aggrLink.setIpmpStatus(ipmp);
            }
        }
        for (Map.Entry<String, PhysicalLink> entry : physicalLinkMap.entrySet())
        {
            PhysicalLink physLink = entry.getValue();
            // Integer division turns the maximum speed into whole gigabits: 10000 gives "10G",
            // 1000 gives "1G", 2500 gives "2G".
            String maxSpeed = getMaxCapLinkSpeed(physLink.getLinkName()) / 1000 + "G";
            physLink.setMaxSpeed(maxSpeed);
            IpmpInterface ipmp = ipmpInterfaceMap.get(physLink.getLinkName());
            if (ipmp != null)
            {
                IpmpGroup group = ipmpGroupMap.get(ipmp.getGroupName());
                if (group != null)
                {
                    group.addIpmpLink(physLink);
                }
                physLink.setParentLink(group);
                physLink.setIpmpStatus(ipmp);
            }
        }
        for (Map.Entry<String, IPInterface> entry : ipInterfaceMap.entrySet())
        {
            IPInterface ipInterface = entry.getValue();
            String linkName = ipInterface.getLinkName();
            // An interface is attached to the first owner found by link name, in the order
            // physical link, aggregation, VLAN, IPMP group.
            PhysicalLink physLink = physicalLinkMap.get(linkName);
            if (physLink != null)
            {
                ipInterface.computeAndSetIpmpGroupName(physLink);
                physLink.addIPInterface(ipInterface);
            }
            else
            {
                AggregatedLink aggrLink = aggregatedLinkMap.get(linkName);
                if (aggrLink != null)
                {
                    ipInterface.computeAndSetIpmpGroupName(aggrLink);
                    aggrLink.addIPInterface(ipInterface);
                }
                else
                {
                    VlanLink vlanLink = vlanLinkMap.get(linkName);
                    if (vlanLink != null)
                    {
                        ipInterface.computeAndSetIpmpGroupName(vlanLink);
                        vlanLink.addIPInterface(ipInterface);
                    }
                    else
                    {
                        IpmpGroup ipmpGroup = ipmpGroupMap.get(linkName);
                        if (ipmpGroup != null)
                        {
                            ipInterface.computeAndSetIpmpGroupName(ipmpGroup);
                            ipmpGroup.addIPInterface(ipInterface);
                            // The group's base interface, alias index 0, supplies the group MTU;
                            // the last loop may reset it.
                            if(ipInterface.getAliasIndex() == 0) {
                                ipmpGroup.setGroupMtu(ipInterface.getMtu());
                            }
                        }
                    }
                }
            }
        }

        for (Map.Entry<String, IpmpGroup> entry : ipmpGroupMap.entrySet())
        {
            IpmpGroup ipmpGroup = entry.getValue();

            boolean withFixedMtuLink = false;

            // Check if there is a FIXED MTU Link. If not explicitly show IPMP group MTU as 0
            if (null == ipmpGroup.getIpmpLinks())
            {
                // A group with no member links keeps the MTU taken from its own interface, since
                // the reset below is skipped.
                logger.error("Found ipmp group with no links : {}", ipmpGroup.getLinkName());
                continue;
            }    
            
            // The group MTU is shown only when some member's interface has a positive MTU with
            // IFF_FIXEDMTU set; otherwise it is reset to 0.
            for (BaseLink ipmpLink : ipmpGroup.getIpmpLinks())
            {   
                IPInterface ipInterface = ipmpLink.getIpInterface();
                if (ipInterface != null && 
                    ipInterface.getMtu() > 0 && ((ipInterface.getFlags() & IPInterface.IFF_FIXEDMTU) > 0)) 
                {
                    withFixedMtuLink = true;
                    break;
                }
            } 
            if (! withFixedMtuLink)
            {
                ipmpGroup.setGroupMtu(0);
            }
        }
    }

    /**
     * Returns HostName, IPAddress and DomainName in that insertion order, as "N/A" each when the
     * configuration cannot be read.
     */
    public Map<String, String> populateNetworkProperties()
    {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        SystemHost systemHost = null;
        try
        {
            NetworkConfiguration netConf = getNetworkConfiguration();
            systemHost = netConf.getSystemHost();
        }
        catch (Exception e)
        {
            logger.error("Unable to get network properties", e);
        }
        if (systemHost != null)
        {
            properties.put("HostName", systemHost.getHostName());
            properties.put("IPAddress", systemHost.getIpAddress());
            properties.put("DomainName", systemHost.getDomainName());
        }
        else
        {
            properties.put("HostName", "N/A");
            properties.put("IPAddress", "N/A");
            properties.put("DomainName", "N/A");
        }
        return properties;
    }
 
    /**
     * On HA returns the pool's floating addresses from the cluster; otherwise the node address
     * first, then every other non-empty filtered interface address, with the pool name not
     * consulted.
     */
    @Secured({ "auth#" })
    public List<String> getServiceIPListByPool(String poolName)
    {
        if (haSupported())
        { return clusterService.getLogicalHostnameListByPool(poolName); }
        else
        {
            String nodeIp = systemInfoService.getLocalHostIp();
            List<String> ipList = new ArrayList<String>();
            if (!StringUtil.isEmpty(nodeIp))
            {
                ipList.add(nodeIp);
            }
            List<IPInterface> ipInterfaceList = getIPInterfaceListForIscsiTarget();
            for (IPInterface ip : ipInterfaceList)
            {
                String ipAddr = ip.getIpAddress();
                // Only the node address is filtered out as a duplicate; repeated addresses among
                // the interfaces stay.
                if (!StringUtil.isEmpty(ipAddr) && !ipAddr.equals(nodeIp))
                {
                    ipList.add(ipAddr);
                }
            }
            return ipList;
        }
    }

    /**
     * Same result as getServiceIPListByPool, but with all logical hostnames on HA instead of those
     * for one pool.
     */
    @Secured({ "auth#" })
    public List<String> getServiceIPList()
    {
        if (haSupported())
        { return clusterService.getLogicalHostnameList(); }
        else
        {
            String nodeIp = systemInfoService.getLocalHostIp();
            List<String> ipList = new ArrayList<String>();
            if (!StringUtil.isEmpty(nodeIp))
            {
                ipList.add(nodeIp);
            }
            List<IPInterface> ipInterfaceList = getIPInterfaceListForIscsiTarget();
            for (IPInterface ip : ipInterfaceList)
            {
                String ipAddr = ip.getIpAddress();
                if (!StringUtil.isEmpty(ipAddr) && !ipAddr.equals(nodeIp))
                {
                    ipList.add(ipAddr);
                }
            }
            return ipList;
        }
    }

    /**
     * Builds the array-wide host view: on HA the local and peer system hosts are placed as A or B
     * by controller role, and domain, netmask and gateway come from the local host in both cases.
     */
    @Secured({ "method#network#read", "method#replication#read", "method#data_service#read" })
    public ArraySystemHost getArraySystemHost()
    {
        ArraySystemHost arraySystemHost = new ArraySystemHost();
        arraySystemHost.setArrayMgmtHostName(clusterService.getArrayManagementHostName());
        arraySystemHost.setArrayMgmtAddress(clusterService.getArrayManagementAddress());

        SystemHost localSystemHost = null;
        if (haSupported())
        {
			// The peer query runs on a worker thread carrying the caller's Authentication while
			// the local host configuration is read on this thread.
			ExecutorService threadPool = Executors.newSingleThreadExecutor();
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();

			Future<HostConfiguration> peerSystemHostConfigFuture = threadPool.submit(() -> {
				SecurityContextHolder.getContext().setAuthentication(auth);
				return serviceManager.getPeerService(INetworkService.class).getHostConfiguration();
			});
			threadPool.shutdown();
			
			localSystemHost = getHostConfiguration().getSystemHost();

			SystemHost peerSystemHost = null;
			try {
				HostConfiguration peerHostConfig = peerSystemHostConfigFuture.get();
				peerSystemHost = peerHostConfig.getSystemHost();
			} catch (Exception e) {
				logger.error("Unable to get peer system host. Reason: {}", e.getMessage());
			} finally {
				threadPool.shutdown();
			}

            localSystemHost.setLocal(true);
            if (peerSystemHost == null)
            {
                peerSystemHost = new SystemHost();
                String peerHostName = clusterService.getPeerHostName();
                String peerHostAddress = clusterService.getPeerHostAddress();
                peerSystemHost.setHostName(peerHostName);
                peerSystemHost.setIpAddress(peerHostAddress);
            }
            peerSystemHost.setLocal(false);
            if (isControllerA())
            {
                arraySystemHost.setSystemHostA(localSystemHost);
                arraySystemHost.setSystemHostB(peerSystemHost);
            }
            else
            {
                arraySystemHost.setSystemHostA(peerSystemHost);
                arraySystemHost.setSystemHostB(localSystemHost);
            }
        }
        else
        {
            localSystemHost = getHostConfiguration().getSystemHost();
            localSystemHost.setLocal(true);
            arraySystemHost.setSystemHostA(localSystemHost);
        }
        arraySystemHost.setDomainName(localSystemHost.getDomainName());
        arraySystemHost.setNetmask(localSystemHost.getNetmask());
        arraySystemHost.setGateway(localSystemHost.getGateway());

        return arraySystemHost;
    }

    /**
     * Saves both controllers' system hosts from the array view: the peer first on HA, then the
     * local one, then a DNS resource sync, and on HA the array management name and address. A
     * failure on the peer throws before any local change.
     */
    @Secured({ "method#network/interface#update" })
    public void saveArraySystemHost(ArraySystemHost arraySystemHost) throws ConnectException
    {
        SystemHost localSystemHost = null;
        SystemHost peerSystemHost = null;

        // The local host is the A entry when it is flagged local, otherwise the B entry.
        if (arraySystemHost.getSystemHostA().isLocal())
        {
            localSystemHost = arraySystemHost.getSystemHostA();
            peerSystemHost = arraySystemHost.getSystemHostB();
        }
        else
        {
            localSystemHost = arraySystemHost.getSystemHostB();
            peerSystemHost = arraySystemHost.getSystemHostA();
        }

        if (haSupported())
        {
            // Domain, netmask and gateway are shared array-wide and copied onto each controller's
            // host before saving.
            peerSystemHost.setDomainName(arraySystemHost.getDomainName());
            peerSystemHost.setNetmask(arraySystemHost.getNetmask());
            peerSystemHost.setGateway(arraySystemHost.getGateway());
            NetworkConfiguration peerNetworkConfig = new NetworkConfiguration();
            peerNetworkConfig.setSystemHost(peerSystemHost);
            serviceManager.getPeerService(INetworkService.class).saveSystemHostConfiguration(peerNetworkConfig);
        }
        else
        {
            // Without HA, the array management name and address become the single controller's own
            // host name and address.
            localSystemHost.setHostName(arraySystemHost.getArrayMgmtHostName());
            localSystemHost.setIpAddress(arraySystemHost.getArrayMgmtAddress());
        }

        localSystemHost.setDomainName(arraySystemHost.getDomainName());
        localSystemHost.setNetmask(arraySystemHost.getNetmask());
        localSystemHost.setGateway(arraySystemHost.getGateway());
        NetworkConfiguration localNetworkConfig = new NetworkConfiguration();
        localNetworkConfig.setSystemHost(localSystemHost);
        saveSystemHostConfiguration(localNetworkConfig);

        ccrService.syncSystemResource(CCRService.SYSTEM_RESOURCE.DNS);

        if (haSupported())
        {
            saveArrayManagementInfo(arraySystemHost.getArrayMgmtHostName(), arraySystemHost.getArrayMgmtAddress(), arraySystemHost.getNetmask());
        }
    }

    /**
     * Gathers both controllers' simple configurations on HA, ordered A and B by controller role,
     * with a live sync check, the stored sync preference, resource groups, array management data
     * and NPIV ports.
     */
    @Secured({ "method#network#read" })
    public ArrayNetworkConfig getArrayNetworkConfig() throws ConnectException
    {
        ArrayNetworkConfig arrayNetworkConfig = new ArrayNetworkConfig();
        if (haSupported())
        {
			ExecutorService threadPool = Executors.newSingleThreadExecutor();
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();

			Future<NetworkConfiguration> peerNetworkConfigFuture = threadPool.submit(() -> {
				SecurityContextHolder.getContext().setAuthentication(auth);
				return serviceManager.getPeerService(INetworkService.class).getSimpleNetworkConfiguration();
			});
			threadPool.shutdown();

			NetworkConfiguration localNetworkConfig = this.getSimpleNetworkConfiguration();
			
			NetworkConfiguration peerNetworkConfig = null;
			try {
				// A failed peer read leaves peerNetworkConfig null, which is handled below by
				// reporting the controllers as not in sync.
				peerNetworkConfig = peerNetworkConfigFuture.get();
				peerNetworkConfig.setLocal(false);
			} catch (Exception e) {
				logger.error("Unable to get peer network config. Reason: {}", e.getMessage());
			} finally {
				threadPool.shutdown();
			}

            localNetworkConfig.setLocal(true);
            if (isControllerA())
            {
                arrayNetworkConfig.setNetworkConfigA(localNetworkConfig);
                arrayNetworkConfig.setNetworkConfigB(peerNetworkConfig);
            }
            else
            {
                arrayNetworkConfig.setNetworkConfigA(peerNetworkConfig);
                arrayNetworkConfig.setNetworkConfigB(localNetworkConfig);
            }
            if (peerNetworkConfig == null)
            {
                arrayNetworkConfig.setNetworkConfigSyncActualStatus(false);
                arrayNetworkConfig.setNetworkConfigSync(false);
            }
            else
            {
                boolean actualSyncStatus = getNetworkConfigSyncActualStatus(arrayNetworkConfig.getNetworkConfigA(),
                        arrayNetworkConfig.getNetworkConfigB());
                arrayNetworkConfig.setNetworkConfigSyncActualStatus(actualSyncStatus);

                String dbSyncString = commonInfoService.getProperty("network_interface_sync");
                // A missing or empty stored preference counts as true here.
                boolean dbSyncStatus = (StringUtil.isEmpty(dbSyncString)) ? true : Boolean.valueOf(dbSyncString);
                arrayNetworkConfig.setNetworkConfigSync(dbSyncStatus);
            }

            HAStatus haStatus = clusterService.getHAStatus();
            arrayNetworkConfig.setResourceGroupList(haStatus.getResourceGroupList());
            arrayNetworkConfig.setArrayMgmtHostName(clusterService.getArrayManagementHostName());
            arrayNetworkConfig.setArrayMgmtAddress(clusterService.getArrayManagementAddress());
            
            // Runs last because it moves NPIV ports out of both controllers' FC port lists, which
            // are filled by the configurations read above.
            populateNpivPorts(arrayNetworkConfig);
        }
        else
        {
            NetworkConfiguration localNetworkConfig = getSimpleNetworkConfiguration();
            localNetworkConfig.setLocal(true);
            arrayNetworkConfig.setNetworkConfigA(localNetworkConfig);
            arrayNetworkConfig.setNetworkConfigSync(true);
        }

        return arrayNetworkConfig;
    }

    /**
     * Saves NPIV ports and the network configuration of both controllers. Floating IPs that no
     * longer match are removed from the cluster before the saves and new ones are added after, so
     * interface changes do not run under resources that point at them.
     */
    @Secured({ "method#network/interface#update" })
    public void saveArrayNetworkConfig(ArrayNetworkConfig config) throws ConnectException {
        // NPIV ports are saved even when the network part is skipped.
        if (config.isSaveNpiv()) {
            clusterService.saveNpivPorts(config.getNpivPortList());
        }
        
        if (!config.isSaveNetwork()) {
            return;
        }
    	
        NetworkConfiguration localNetworkConfig = null;
        NetworkConfiguration peerNetworkConfig = null;

		// The local configuration is whichever of A or B is flagged local; when neither is, both
		// stay null.
		if (config.getNetworkConfigA() != null && config.getNetworkConfigA().isLocal()) {
			localNetworkConfig = config.getNetworkConfigA();
			peerNetworkConfig = config.getNetworkConfigB();
		} else if (config.getNetworkConfigB() != null && config.getNetworkConfigB().isLocal()) {
			localNetworkConfig = config.getNetworkConfigB();
			peerNetworkConfig = config.getNetworkConfigA();
		}

        List<IPInterface> floatingIpsToAdd = new ArrayList<IPInterface>();
        List<Resource> floatingIpsToDelete = new ArrayList<Resource>();

		if (haSupported()) {
			processFloatingIps(config, floatingIpsToAdd, floatingIpsToDelete);
			for (Resource ip : floatingIpsToDelete) {
				clusterService.removeResource(ip);
			}
		}

        StringBuilder resultBuilder = new StringBuilder();
        try
        {
            // Errors on each controller are collected under that host's name rather than stopping
            // the other controller's save.
            saveSimpleNetworkConfiguration(localNetworkConfig);
        }
        catch (ZebiException e)
        {
            resultBuilder.append("Error(s) in host: ").append(clusterService.getLocalHostName()).append(System.lineSeparator()).append(e.getMessage())
                    .append(System.lineSeparator());
        }
        
        if (haSupported())
        {
            try
            {
				if (peerNetworkConfig != null) {
					serviceManager.getPeerService(INetworkService.class).saveSimpleNetworkConfiguration(peerNetworkConfig);
				}
            }
            catch (ZebiException e)
            {
                resultBuilder.append(System.lineSeparator()).append("Error(s) in host: ").append(clusterService.getPeerHostName())
                        .append(System.lineSeparator()).append(e.getMessage()).append(System.lineSeparator());
            }

            for (IPInterface ip : floatingIpsToAdd)
            {
                Resource newIp = new Resource();
                String resourceName = "host_" + ip.getIpAddress().replace(".", "__");
                newIp.setResourceName(resourceName);
                newIp.setResourceType("LogicalHostname");
                newIp.setHostname(ip.getIpAddress());
                newIp.setGroupName(ip.getResourceGroupName());
                // The same IPMP group name is used for the local and the peer side, matching the
                // check in getNetworkConfigSyncActualStatus that both must be equal.
                newIp.setLocalIpmpGroup(ip.getIpmpGroupName());
                newIp.setPeerIpmpGroup(ip.getIpmpGroupName());
                newIp.setNetmask(ip.getSubnetMask());
                newIp.setFailoverMode(ip.getFailoverMode());
                clusterService.addResource(newIp);
            }
        }
        
        // All collected errors are thrown together after both controllers and the floating IP
        // additions have been processed.
        String result = resultBuilder.toString();
        if (!StringUtil.isWhite(result))
        {
            String finalResult = "Network configuration saved with following error(s):" + System.lineSeparator() + result;
            throw new ZebiException(finalResult);
        }
    }

    /**
     * Extends the full configuration with data for the simplified editor: each IPMP group's VLAN
     * and member link names, resource group and failover mode for floating aliases, virtual groups
     * for stand-alone links, and slot and FC port info.
     */
    @Override
    @Secured({ "method#network#read" })
    public NetworkConfiguration getSimpleNetworkConfiguration()
    {
        NetworkConfiguration config = getNetworkConfiguration();
        List<Resource> floatingIpList = clusterService.getFloatingIpList();

        for (IpmpGroup ipmpGroup : config.getIpmpGroupList())
        {
            if (ipmpGroup.getIpmpLinks() != null)
            {
                for (BaseLink ipmpLink : ipmpGroup.getIpmpLinks())
                {
                    String linkClass = ipmpLink.getLinkClass();
                    // -1 stands for an untagged member; -2 is treated as not yet set, so the first
                    // member decides the group VLAN.
                    int linkVlan = (linkClass.equals(BaseLink.LINK_VLAN)) ? ((VlanLink) ipmpLink).getVlan() : -1;
                    // Example: members over VLAN 100 on net0 and net1 give group VLAN 100 and
                    // group links net0 and net1; a later untagged member is logged and recorded as
                    // inconsistent.
                    if (ipmpGroup.getGroupVlan() == -2)
                    {
                        ipmpGroup.setGroupVlan(linkVlan);
                    }
                    else if (ipmpGroup.getGroupVlan() != linkVlan)
                    {
                        logger.error("Inconsistent VLAN '" + ipmpGroup.getGroupVlan() + "' and '" + linkVlan + "' detected in interface group " + ipmpGroup.getLinkName());
                        ipmpGroup.addInconsistentVlan(linkVlan);
                    }
                    if (linkClass.equals(BaseLink.LINK_VLAN))
                    {
                        ipmpGroup.addGroupLink(((VlanLink) ipmpLink).getVlanParentLink().getLinkName());
                    }
                    else
                    {
                        ipmpGroup.addGroupLink(ipmpLink.getLinkName());
                    }
                }
            }
            // A group with no members ends with VLAN -1, the untagged value.
            if (ipmpGroup.getGroupVlan() == -2)
            {
                ipmpGroup.setGroupVlan(-1);
            }
            Collections.sort(ipmpGroup.getGroupLinks());
            
            if (ipmpGroup.getIpAliases() != null)
            {
                for (IPInterface ip : ipmpGroup.getIpAliases())
                {
                    // Non-persisted aliases are floating addresses; the first floating resource
                    // with the same address supplies their resource group and failover mode.
                    if (!ip.isPersisted())
                    {
                        for (Resource resource : floatingIpList)
                        {
                            if (resource.getHostname().equals(ip.getIpAddress()))
                            {
                                ip.setResourceGroupName(resource.getGroupName());
                                ip.setFailoverMode(resource.getFailoverMode());
                                break;
                            }
                        }
                    }
                }
            }
        }
        config.setVirtualIpmpGroupList(getVirtualIpmpGroupList(config));

        populateSlotInfo(config);
      
        return config;
    }
    
    //Sets link ids and link states of the Ethernet links and adds them to their slots
    void populateSlotLinksEthernet(List<PhysicalLink> links, List<Slot> slotList, boolean includeInterconnect) {
       
        // Assigns each Ethernet link a link id and a link state id (0 down, 1 degraded or unknown,
        // 2 up at full duplex and maximum speed) and files it into a slot. With
        // includeInterconnect only displayed interconnect links are handled; without it private
        // interconnect links get ids but no slot.
        for (PhysicalLink pLink : links)
        {
            String linkName = pLink.getLinkName();
            String type = null;
                        
            if (includeInterconnect)
            {
                if (!NetworkCommandExecutorBridge.isDisplayedInterconnectLink(linkName))
                {
                    continue;
                }
            } 
            int maxCapLinkSpeed = getMaxCapLinkSpeed(linkName);
            // The slot type is the maximum speed in whole gigabits, for example 10000 gives "10G
            // Ethernet".
            type = maxCapLinkSpeed / 1000 + "G Ethernet";

            logger.trace("link:{} Speed[cur:{} max:{}] type:{} intrPrv:{} state:{} dplx:{}",
                             linkName, maxCapLinkSpeed, pLink.getSpeed(), type, pLink.getPrivateInterconnect(), pLink.getLinkState(), pLink.getDuplex());

            String linkId = NetworkCommandExecutorBridge.getLinkInstanceSuffixId(linkName);
            // A link whose name has no usable instance suffix is left out of every slot.
            if (StringUtil.isWhite(linkId))
            {
                logger.error("Unsupported slot link id for: {}, skipping slot link", linkName);
                continue;
            }
            pLink.setLinkId(linkId);

            if ("down".equals(pLink.getLinkState()))
            {
                pLink.setLinkStateId(0);
            }
            else if ("unknown".equals(pLink.getLinkState()))
            {
                pLink.setLinkStateId(1);
            }
            else if ("up".equals(pLink.getLinkState()))
            {
                // An up link scores 2 only at full duplex and a current speed string equal to the
                // maximum, for example "10000" on a 10000 link; any other up link scores 1, and a
                // state other than down, unknown or up leaves the id unset.
                if ("full".equals(pLink.getDuplex()))
                {
                    if (pLink.getSpeed().equals("" + maxCapLinkSpeed))
                    {
                        pLink.setLinkStateId(2);
                    }
                    else
                    {
                        pLink.setLinkStateId(1);
                    }
                }
                else
                {
                    pLink.setLinkStateId(1);
                }
            }
            
            //If this is a private interconnect interface, skip
            if (pLink.getPrivateInterconnect() && !includeInterconnect)
            {
                // Private interconnect links still get link and state ids above but join a slot
                // only in the interconnect pass.
                continue;
            }
            populateSlotList(linkName, type, slotList);
        }
        
    }

    /**
     * Fills the slot list for Ethernet and FC ports, a separate interconnect slot list, and the FC
     * port list with state ids, then sorts slots, their link names and the physical link list.
     */
    private void populateSlotInfo(NetworkConfiguration config)
    {
        List<Slot> slotList = new ArrayList<Slot>();
        List<Slot> interconnectSlotList = new ArrayList<Slot>();
        
        populateSlotLinksEthernet(config.getPhysicalLinkList(), slotList, false);
        populateSlotLinksEthernet(config.getInterconnectLinks(), interconnectSlotList, true);
        
        Map<String, StmfTarget> fcTargetMap = new HashMap<String, StmfTarget>();
        // FC targets are kept only for the "qlt" provider, keyed by identifier, so a port can be
        // matched to its target by name.
        for (StmfTarget tgt : LibStmf.listTarget())
        {
            String providerName = tgt.getProvider();
            if ("qlt".equals(providerName))
            {
                fcTargetMap.put(tgt.getIdent(), tgt);
            }
        }

		List<FcHbaPort> fcPortList = fcService.getFcHbaPortList();
        config.setFcHbaPortList(fcPortList);
       
        String nodeName = clusterService.getLocalHostName();
        for (FcHbaPort port : fcPortList)
        {
            port.setNodeName(nodeName); //Update to include node name
                       
            // The last supported speed token is treated as the port's top speed; a port online at
            // that speed gets state 2, online at another speed 1, offline 0.
            String[] supportedSpeeds = port.getSupportedSpeeds().split(" ");
            String linkSpeed = supportedSpeeds[supportedSpeeds.length-1];
            if (port.getStatus())
            {
                String currentSpeed = port.getCurrentSpeed().trim();
                if (currentSpeed.equals(linkSpeed))
                {
                    port.setLinkStateId(2);
                }
                else
                {
                    port.setLinkStateId(1);
                }
            }
            else
            {
                port.setLinkStateId(0);
            }
            
            if (!port.isNpiv())
            {
            	//Skip NPIV ports
                StmfTarget tgt = fcTargetMap.get(port.getTargetName());
                if (tgt != null)
                { 
                	String alias = tgt.getAlias();
                    // Example: an alias "qlt3,port" gives link name "qlt3" and link id "3".
                    String linkName = alias.split(",")[0];
                    String linkId = linkName.split("qlt")[1]; //instance Id of qlt for displaying slot/port
                    // Drops the last character of the top speed, for example "16G" gives "16 Fibre
                    // Channel".
                    String linkType = linkSpeed.substring(0, linkSpeed.length() - 1) + " Fibre Channel";//strip the last character of the speed
                    port.setLinkName(linkName);
                    port.setLinkId(linkId);
                    populateSlotList(linkName, linkType, slotList);
                } 
            }
        }

        // Sorting by id first means, without HA, lower slots are moved before higher ones.
        Collections.sort(slotList, new Comparator<Slot>()
        {

            @Override
            public int compare(Slot slot1, Slot slot2)
            {
                return Integer.valueOf(slot1.getSlotId()).compareTo(Integer.valueOf(slot2.getSlotId()));
            }
        });
        
        if (!haSupported())
        {
            //Without HA, move slots above 3 into free slots 2 and 3
            List<Integer> slotIdList = new ArrayList<Integer>();
            for (Slot slot: slotList) {
                slotIdList.add(slot.getSlotId());
            }
            
            for (Slot slot: slotList) {
                // Example: slots 1, 4 and 5 become 1, 2 and 3; a sixth slot above 3 stays put once
                // 2 and 3 are taken, and the list is not sorted again after the moves.
                if (slot.getSlotId() > 3) {
                    for (int tempSlotId = 2; tempSlotId <= 3; tempSlotId++)
                    {
                       if (!slotIdList.contains(tempSlotId))
                       {
                           slot.setSlotId(tempSlotId);
                           slotIdList.add(tempSlotId);
                           break;
                       }
                    }
                }
            }
        }

        for (Slot slot : slotList)
        {
            Collections.sort(slot.getPhysicalLinkList());
        }

        Collections.sort(config.getPhysicalLinkList(), new Comparator<PhysicalLink>()
        {
            @Override
            public int compare(PhysicalLink pLink1, PhysicalLink pLink2)
            {
                return pLink1.getLinkName().compareTo(pLink2.getLinkName());
            }
        });

        config.setSlotList(slotList);
        //Slot list of the private interconnect links
		config.setInterconnectSlots(interconnectSlotList);
    }
    
    /**
     * Adds the link name to the slot with the cached or looked-up id, creating that slot with the
     * given type when it is new; a slot id of -1 means the link belongs to no slot and is skipped.
     */
    private void populateSlotList(String linkName, String linkType, List<Slot> slotList)
    {
        Integer slotId = linkNameToSlotIdMap.get(linkName);
        if (slotId == null)
        {
            slotId = pciLocationDao.getSlotId(linkName, haSupported(), applianceRevision );
            linkNameToSlotIdMap.put(linkName, slotId);
        }
        
        if (slotId == -1)
        {
            return;
        }
        // A slot keeps the type of the first link filed into it.
        Slot slot = null;
        for (Slot s : slotList)
        {
            if (slotId == s.getSlotId())
            {
                slot = s;
                break;
            }
        }
        if (slot == null)
        {
            slot = new Slot(slotId, linkType);
            slotList.add(slot);
        }
        List<String> pLinkList = slot.getPhysicalLinkList();
        pLinkList.add(linkName);
    }
     
    /**
     * Turns the simplified editor form back into concrete links before calling
     * saveNetworkConfiguration: IPMP groups are rebuilt from their group link names, tagged groups
     * get a generated VLAN per member, and on HA links lose their own addresses. Without HA,
     * virtual groups the editor dropped have their link address or VLAN removed.
     */
    @Override
    @Secured({ "method#network/interface#update" })
    public synchronized void saveSimpleNetworkConfiguration(NetworkConfiguration config) throws ConnectException
    {
        // Existing VLAN links are read so generateVlanLinkName can reuse the name already used for
        // the same parent and VLAN id.
        HashMap<String, VlanLink> vlanLinkMap = networkCommandExecutorBridge.getVlanLinkMap();
        HashMap<String, BaseLink> baseLinkMap = new HashMap<String, BaseLink>();

        //Build Base Link
        List<PhysicalLink> physLinkList = config.getPhysicalLinkList();
        // VLAN and parent links are cleared because they are rebuilt below from each group's group
        // links.
        for (PhysicalLink pLink : physLinkList)
        {
            baseLinkMap.put(pLink.getLinkName(), (BaseLink) pLink);
            pLink.clearVlanLink();
            pLink.setParentLink(null);
            
            //Clear the IP address
            if (haSupported())
            {
                // On HA, addresses live on IPMP groups, so each physical link's own address and
                // aliases are blanked.
                IPInterface ip = pLink.getIpInterface();
                ip.setIpAddress("");
                pLink.setIpAliases(null);
            }
        }

        List<AggregatedLink> aggrLinkList = config.getAggregatedLinkList();
        for (AggregatedLink aLink : aggrLinkList)
        {
            baseLinkMap.put(aLink.getLinkName(), (BaseLink) aLink);
            aLink.clearVlanLink();
            aLink.setParentLink(null);
            // Members get the aggregation's MTU, but only those that are also present in the
            // physical link list.
            for (PhysicalLink childLink : aLink.getPhysicalLinks())
            {
                BaseLink pLink = baseLinkMap.get(childLink.getLinkName());
                if (pLink != null)
                {
                    pLink.setLinkMTU(aLink.getLinkMTU());
                }
            }
            
            //Clear the IP interface portion
            if (haSupported())
            {
                IPInterface ip = aLink.getIpInterface();
                ip.setIpAddress("");
                aLink.setIpAliases(null);
            }
        }

        List<IpmpGroup> ipmpGroupList = config.getIpmpGroupList();
        for (IpmpGroup ipmpGroup : ipmpGroupList)
        {
            int groupVlan = ipmpGroup.getGroupVlan();
            int groupMtu = ipmpGroup.getGroupMtu();

            // The group's membership is rebuilt from scratch, so only the listed group links end
            // up in it.
            ipmpGroup.clearIpmpLinks();
            List<String> groupLinks = ipmpGroup.getGroupLinks();
            for (String groupLinkName : groupLinks)
            {
                BaseLink link = baseLinkMap.get(groupLinkName);
                if (link != null)
                {
                    // A fixed group MTU larger than a member's link MTU is rejected; for example
                    // group MTU 9000 over a 1500 link throws.
                    if (groupMtu > 0 && groupMtu > link.getLinkMTU())
                    {   
                        throw new ZebiException(("Custom MTU (" + groupMtu + ") of " + ipmpGroup.getLinkName()
                                + " cannot be larger than the MTU (" + link.getLinkMTU() + ") of " + link.getLinkName()
                                + ". Please review it and save again."));
                    }

                    // A tagged group gets one new VLAN per member, carrying the member's link MTU
                    // and the group's fixed MTU on its IP interface; an untagged group takes the
                    // member link directly.
                    if (groupVlan >= 0)
                    {
                        VlanLink vlanLink = new VlanLink();
                        vlanLink.setVlan(groupVlan);
                        vlanLink.setLinkMTU(link.getLinkMTU());
                        vlanLink.setLinkClass(BaseLink.LINK_VLAN);
                        vlanLink.setLinkOver(link.getLinkName());
                        vlanLink.setLinkName(generateVlanLinkName(link.getLinkName(), groupVlan, vlanLinkMap));
                        vlanLink.setVlanParentLink(link);
                        vlanLink.getIpInterface().setMtu(groupMtu);
                        vlanLink.setParentLink(ipmpGroup);
                        ipmpGroup.addIpmpLink(vlanLink);
                        if (BaseLink.LINK_PHYS.equals(link.getLinkClass()))
                        {
                            ((PhysicalLink) link).addVlanLink(vlanLink);
                        }
                        else if (BaseLink.LINK_AGGR.equals(link.getLinkClass()))
                        {
                            ((AggregatedLink) link).addVlanLink(vlanLink);
                        }
                    }
                    else
                    {
                        link.getIpInterface().setMtu(groupMtu);
                        link.setParentLink(ipmpGroup);
                        ipmpGroup.addIpmpLink(link);
                    }
                }
            }
        }

        if (!haSupported())
        {
            //Without HA, find removed virtual groups and clear their links
            List<IpmpGroup> virtualIpmpGroupList = getVirtualIpmpGroupList(config);
            // Virtual groups derived from the links as they stand now are matched by name against
            // the editor's virtual group list; any not listed there is removed.
            l2: for (IpmpGroup vGroup : virtualIpmpGroupList)
            {
                String vGroupName = vGroup.getLinkName();
                for (IpmpGroup group : config.getVirtualIpmpGroupList())
                {
                    if (group.getLinkName().equals(vGroupName))
                    {
                        continue l2;
                    }
                }
                //Could not find vGroup, delete
                if (vGroup.getGroupVlan() == -1)
                {
                    //Not VLAN, clear the IP of the link
                    for (PhysicalLink pLink : config.getPhysicalLinkList())
                    {
                        if (pLink.getLinkName().equals(vGroupName))
                        {
                            IPInterface ip = pLink.getIpInterface();
                            ip.setIpAddress("");
                            pLink.setIpAliases(null);
                            // Leaving through the label right after the match ends the search for
                            // this group.
                            continue l2;
                        }
                    }
                    for (AggregatedLink aLink : config.getAggregatedLinkList())
                    {
                        if (aLink.getLinkName().equals(vGroupName))
                        {
                            IPInterface ip = aLink.getIpInterface();
                            ip.setIpAddress("");
                            aLink.setIpAliases(null);
                            break;
                        }
                    }
                }
                else
                    //delete vlan link
                {
                    for (PhysicalLink pLink : config.getPhysicalLinkList())
                    {
                        List<VlanLink> vLinkList = pLink.getVlanLinks();
                        if (vLinkList != null)
                        {
                            for (VlanLink vLink : vLinkList)
                            {
                                if (vLink.getLinkName().equals(vGroupName))
                                {
                                    // Continuing the outer loop right after removing the VLAN
                                    // keeps the for-each from touching the changed list again.
                                    vLinkList.remove(vLink);
                                    continue l2;
                                }
                            }
                        }
                    }

                    for (AggregatedLink aLink : config.getAggregatedLinkList())
                    {
                        List<VlanLink> vLinkList = aLink.getVlanLinks();
                        if (vLinkList != null)
                        {
                            for (VlanLink vLink : vLinkList)
                            {
                                if (vLink.getLinkName().equals(vGroupName))
                                {
                                    vLinkList.remove(vLink);
                                    continue l2;
                                }
                            }
                        }
                    }
                }
            }
        }

        saveNetworkConfiguration(config);
    }

    /**
     * Splits floating IPs into those to add and cluster resources to delete by comparing the
     * non-persisted aliases in both controllers' groups with the current floating resources.
     * Groups' logical host flags are reset and set again from whether they hold such an alias.
     */
    private void processFloatingIps(ArrayNetworkConfig config, List<IPInterface> floatingIpsToAdd, List<Resource> floatingIpsToDelete) throws ConnectException
    {
        List<IPInterface> floatingIpList = new ArrayList<IPInterface>();

        if (config.getNetworkConfigA() != null)
        {
            for (IpmpGroup ipmpGroup : config.getNetworkConfigA().getIpmpGroupList())
            {
                ipmpGroup.setLogicalHost(false);
                if (ipmpGroup.getIpAliases() != null)
                {
                    for (IPInterface ip : ipmpGroup.getIpAliases())
                    {
                        if (!ip.isPersisted())
                        {
                            floatingIpList.add(ip);
                            ipmpGroup.setLogicalHost(true);
                        }
                    }
                }
            }
        }

        if (config.getNetworkConfigB() != null)
        {
            for (IpmpGroup ipmpGroup : config.getNetworkConfigB().getIpmpGroupList())
            {
                ipmpGroup.setLogicalHost(false);
                if (ipmpGroup.getIpAliases() != null)
                {
                    for (IPInterface ip : ipmpGroup.getIpAliases())
                    {
                        if (!ip.isPersisted())
                        {
                            floatingIpList.add(ip);
                            ipmpGroup.setLogicalHost(true);
                        }
                    }
                }
            }
        }

        List<Resource> oldFloatingIpList = clusterService.getFloatingIpList();

        for (IPInterface ip : floatingIpList)
        {
            boolean create = true;
            for (Resource oldIp : oldFloatingIpList)
            {
                // A matching resource must share address, netmask and resource group, and its
                // local or peer IPMP group, picked by where the resource group is active, must
                // equal the alias's group.
                if (ip.getIpAddress().equals(oldIp.getHostname()))
                {
                    boolean match = false;
                    if (ip.getSubnetMask().equals(oldIp.getNetmask()) && ip.getResourceGroupName().equals(oldIp.getGroupName()))
                    {
                        boolean local = clusterService.isResourceGroupLocal(ip.getResourceGroupName());
                        if (local)
                        {
                            if (ip.getIpmpGroupName().equals(oldIp.getLocalIpmpGroup()))
                            {
                                match = true;
                            }
                        }
                        else
                        {
                            if (ip.getIpmpGroupName().equals(oldIp.getPeerIpmpGroup()))
                            {
                                match = true;
                            }
                        }
                    }
                    // A match keeps the resource and only updates the failover mode when it
                    // differs; a mismatch deletes the old resource and the alias is created anew.
                    if (match)
                    {
                        if (!ip.getFailoverMode().equals(oldIp.getFailoverMode()))
                        {
                            resourceDao.updateLogicalHostnameResource(oldIp.getResourceName(), ip.getFailoverMode());
                        }
                        create = false;
                    }
                    else
                    {
                        floatingIpsToDelete.add(oldIp);
                    }
                    break;
                }
            }
            if (create)
            {
                floatingIpsToAdd.add(ip);
            }
        }

        l2: for (Resource oldIp : oldFloatingIpList)
        {
            // The array management address is never deleted here; saveArrayManagementInfo owns it.
            if ((oldIp.getGroupName() != null) && oldIp.getGroupName().equals("arrayResourceGroup"))
            {
                // Skip the array management IP resource
                continue;
            }
            for (IPInterface ip : floatingIpList)
            {
                if (ip.getIpAddress().equals(oldIp.getHostname()))
                    continue l2;
            }
            // A resource active on the peer is deleted only when both controllers' configurations
            // were supplied, since with one side missing its alias may just not be listed.
            boolean local = clusterService.isResourceGroupLocal(oldIp.getGroupName());
            if (!local)
            {
                boolean configA = config.getNetworkConfigA() != null;
                boolean configB = config.getNetworkConfigB() != null;
                if (configA && configB)
                {
                    floatingIpsToDelete.add(oldIp);
                }
            }
            else
            {
                floatingIpsToDelete.add(oldIp);
            }
        }
    }
    
    /**
     * On HA, stores the array management host name and moves the array management floating address
     * to a new address or netmask; nothing is done without HA.
     */
    public void saveArrayManagementInfo(String arrayHostName, String arrayMgmtAddress, String netmask) throws ConnectException
    {
        if (haSupported())
        {
            if (arrayHostName != null)
            {
                clusterService.setArrayManagementHostName(arrayHostName);
            }
            String oldArrayMgmtAddress = clusterService.getArrayManagementAddress();
            // A null address leaves the resource and the stored address as they are.
            if (arrayMgmtAddress != null)
            {
                boolean newResourceNeeded = true;
                Resource oldResourceToBeRemoved = null;
                HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
               
                for (Map.Entry<String, Resource> entry : resourceMap.entrySet())
                {
                    Resource resource = entry.getValue();
                    if (resource.getResourceType().contains("LogicalHostname"))
                    {
                        String hostName = resource.getHostname();
                        String hostNetmask = resource.getNetmask();
                        // Reusing an address that another floating resource already holds is
                        // rejected; the same address and netmask already in the array resource
                        // group needs no new resource.
                        if (hostName.equals(arrayMgmtAddress))
                        {
                            if (!resource.getGroupName().equals("arrayResourceGroup"))
                            {
                                logger.error("Existing floating IP address {} is not allowed. Use a new IP address for the Array Management IP.",
                                        arrayMgmtAddress);
                                throw new ZebiException("Existing floating IP address is not allowed. Use a new IP address for the Array Management IP.");
                            }
                            else if (hostNetmask.equals(netmask))
                            {
                                newResourceNeeded = false;
                            }
                        }
                        // The old resource is removed when it is on the previous array management
                        // address and either the address or the netmask is changing.
                        if (hostName.equals(oldArrayMgmtAddress) && (!hostName.equals(arrayMgmtAddress) || !hostNetmask.equals(netmask)))
                        {
                            oldResourceToBeRemoved = resource;
                        }
                    }
                }
                //If the old array mgmt address is different from the new array mgmt address remove old resource
                if (oldResourceToBeRemoved != null)
                {
                    clusterService.removeResource(oldResourceToBeRemoved);
                }

                if (newResourceNeeded)
                {
                    Resource mgmtIp = new Resource();
                    String resourceName = "host_" + arrayMgmtAddress.replace(".", "__");
                    mgmtIp.setResourceName(resourceName);
                    mgmtIp.setResourceType("LogicalHostname");
                    mgmtIp.setHostname(arrayMgmtAddress);
                    mgmtIp.setGroupName("arrayResourceGroup");
                    // The local and peer sides each use their first group named "ipmp0" or
                    // "mgmt0"; the peer's list is fetched remotely.
                    List<IpmpGroup> localIpmpGroups = getIpmpGroupList();
                    for (IpmpGroup ipmpGroup : localIpmpGroups)
                    {
                        String linkName = ipmpGroup.getLinkName();
                        if (linkName.equals("ipmp0")
                                || linkName.equals("mgmt0"))
                        {
                            mgmtIp.setLocalIpmpGroup(linkName);
                            break;
                        }
                    }
                    List<IpmpGroup> peerIpmpGroups = serviceManager.getPeerService(INetworkService.class).getIpmpGroupList();

                    for (IpmpGroup ipmpGroup : peerIpmpGroups)
                    {
                        String linkName = ipmpGroup.getLinkName();
                        if (linkName.equals("ipmp0")
                                || linkName.equals("mgmt0"))
                        {
                            mgmtIp.setPeerIpmpGroup(linkName);
                            break;
                        }
                    }

                    mgmtIp.setNetmask(netmask);
                    clusterService.addResource(mgmtIp);

                    // The stored address is updated only when a new resource is created.
                    clusterService.setArrayManagementAddress(arrayMgmtAddress);
                }
            }
        }
    }

    /**
     * Returns the name of an existing VLAN with the same id over the same link; otherwise builds
     * prefix plus vlan times 1000 plus the trailing instance number. Example: "net1" with VLAN 100
     * gives "net100001".
     */
    private String generateVlanLinkName(String baseLinkName, int vlan, HashMap<String, VlanLink> vlanLinkMap)
    {
        for (Map.Entry<String, VlanLink> entry : vlanLinkMap.entrySet())
        {
            VlanLink link = entry.getValue();
            if ((vlan == link.getVlan()) && baseLinkName.equals(link.getLinkOver()))
            { return link.getLinkName(); }
        }

        for (int i = baseLinkName.length() - 1; i >= 0; i--)
        {
            char c = baseLinkName.charAt(i);
            if (!Character.isDigit(c))
            {
                int instance = Integer.parseInt(baseLinkName.substring(i + 1));
                return baseLinkName.substring(0, i + 1) + (vlan * 1000 + instance);
            }
        }
        
        // Reached when the name is all digits, since there is then no prefix to split off.
        throw new ZebiException("Invalid link name " + baseLinkName);
    }

    /**
     * Virtual groups exist only without HA; on HA an empty list is returned.
     */
    private List<IpmpGroup> getVirtualIpmpGroupList(NetworkConfiguration config)
    {
        List<IpmpGroup> virtualIpmpGroupList = new ArrayList<IpmpGroup>();
        if (!haSupported())
        {
            for (PhysicalLink pLink : config.getPhysicalLinkList())
            {
                populateVirtualIpmpGroupList(pLink, virtualIpmpGroupList);
                if (pLink.getVlanLinks() != null)
                {
                    for (VlanLink vLink : pLink.getVlanLinks())
                    {
                        populateVirtualIpmpGroupList(vLink, virtualIpmpGroupList);
                    }
                }
            }
            for (AggregatedLink aLink : config.getAggregatedLinkList())
            {
                populateVirtualIpmpGroupList(aLink, virtualIpmpGroupList);
                if (aLink.getVlanLinks() != null)
                {
                    for (VlanLink vLink : aLink.getVlanLinks())
                    {
                        populateVirtualIpmpGroupList(vLink, virtualIpmpGroupList);
                    }
                }
            }
        }

        return virtualIpmpGroupList;
    }

    /**
     * Gives a link outside any IPMP group one virtual group named after it, holding the link's
     * non-empty IP interfaces; a link with none gets no group.
     */
    private void populateVirtualIpmpGroupList(BaseLink link, List<IpmpGroup> virtualIpmpGroupList)
    {
        if (link.getParentLink() != null && BaseLink.LINK_IPMP.equals(link.getParentLink().getLinkClass()))
        { return; } //Ignore link used by ipmp

        IpmpGroup vGroup = null;
        
        //Create a virtual group for the link holding its non-empty IP interfaces
        List<IPInterface> ipList = link.getIpList();
        for (IPInterface ip : ipList)
        {
            //Check if it is empty interface
            if (!ip.isEmpty())
            {
                if (vGroup == null)
                {
                    String linkName = link.getLinkName();
                    String linkClass = link.getLinkClass();
                    boolean vlan = linkClass.equals(BaseLink.LINK_VLAN);
                    // For a VLAN the group link is its parent's name and the group VLAN its id;
                    // for other links the link itself and -1.
                    String groupLink = (vlan) ? ((VlanLink) link).getVlanParentLink().getLinkName() : linkName;
                    int linkVlan = (vlan) ? ((VlanLink) link).getVlan() : -1;
                    
                    vGroup = new IpmpGroup();
                    vGroup.setLinkName(linkName);
                    vGroup.addGroupLink(groupLink);
                    vGroup.addIpmpLink(link);
                    vGroup.setGroupVlan(linkVlan);
                    
                    // The virtual group state is "failed" for a down link and "ok" for any other
                    // state.
                    if ("down".equals(link.getLinkState()))
                    {
                        vGroup.setLinkState("failed");
                    }
                    else
                    {
                        vGroup.setLinkState("ok");
                    }
                    virtualIpmpGroupList.add(vGroup);
                }
                vGroup.addIPInterface(ip);
            }
        }
    }

    /**
     * Combines proxy settings, the full network configuration and DNS into one object for the
     * advanced settings view.
     */
    @Secured({ "method#network#read" })
    public AdvancedNetworkSettingsData getAdvancedNetworkSettingsData()
    {
        AdvancedNetworkSettingsData data = new AdvancedNetworkSettingsData();

        ProxyConfig proxyConfig = proxyConfigService.getProxyConfig();
        data.setProxyConfig(proxyConfig);

        NetworkConfiguration networkConfig = getNetworkConfiguration();
        data.setNetworkConfig(networkConfig);

        DNS dns = systemConfigService.getDNS();
        data.setDns(dns);

        return data;
    }

    /**
     * Routes are saved on the peer first on HA, then proxy, DNS and local routes; a peer failure
     * throws before any local change.
     */
    @Secured({ "method#network/interface#update" })
    public void saveAdvancedNetworkSettingsData(AdvancedNetworkSettingsData data) throws ConnectException
    {
        if (haSupported())
        {
            serviceManager.getPeerService(INetworkService.class).saveRouteConfiguration(data.getNetworkConfig());
        }
        proxyConfigService.saveAllProxyConfig(data.getProxyConfig());

        systemConfigService.saveDNS(data.getDns());

        saveRouteConfiguration(data.getNetworkConfig());
    }

    /**
     * Orders replication addresses as pool service IPs, then other online local interface
     * addresses, then the array management address last when a local interface holds it.
     */
    @Secured({"method#network#read", "method#replication#read", "method#ha#read"})
    public List<ReplicationNetwork> getReplicationNetworksByPool(String poolName)
    {
        List<ReplicationNetwork> repNetworks = new ArrayList<ReplicationNetwork>();

        String arrayMgmtIp = "";

        // Without HA there are no service IPs or array management address, so only local addresses
        // are returned.
        List<String> serviceIps = null;
        if (haSupported())
        {
            serviceIps = clusterService.getLogicalHostnameListByPool(poolName);
            arrayMgmtIp = clusterService.getArrayManagementAddress();
        }
        
        boolean arrayMgmtOnController = false;
        List<String> controllerIps = new ArrayList<String>();
        for (IPInterface iface : getOnlineIPInterfacesForPool(poolName))
        {
            // Local interfaces holding a service IP are skipped, since those are listed as SERVICE
            // entries.
            if (serviceIps != null && serviceIps.contains(iface.getIpAddress()))
            {
                // the service IP has already been handled
                continue;
            }
            if (!StringUtil.isEmpty(arrayMgmtIp) && iface.getIpAddress().equals(arrayMgmtIp))
            {
                // if array mgmt is on the controller, hold on to it but use it as the last one
                arrayMgmtOnController = true;
                continue;
            }
            controllerIps.add(iface.getIpAddress());
        }
        if (serviceIps != null)
        {
            for (String serviceIp : serviceIps)
            {
                repNetworks.add(new ReplicationNetwork(serviceIp, ReplicationNetwork.IpType.SERVICE));
            }
        }
        for (String controllerIp : controllerIps)
        {
            repNetworks.add(new ReplicationNetwork(controllerIp, ReplicationNetwork.IpType.LOCAL));
        }
        if (arrayMgmtOnController)
        {
            repNetworks.add(new ReplicationNetwork(arrayMgmtIp, ReplicationNetwork.IpType.ARRAY_MANAGEMENT));
        }
        
        return repNetworks;
    }
    
    /**
     * True when a floating resource on the given group, on either controller, shares a subnet with
     * the gateway; an empty interface name is never matched here.
     */
    private boolean gatewayReachable(List<Resource> floatingIpList, String ip, String ifp)
    {
        if (StringUtil.isEmpty(ifp))
        {
            return false;
        }
        for (Resource resource : floatingIpList)
        {
            if (ifp.equals(resource.getLocalIpmpGroup()) || ifp.equals(resource.getPeerIpmpGroup()))
            {
                if (IPUtil.sameSubnet(resource.getHostname(), resource.getNetmask(), ip))
                {
                    logger.debug("Gateway {} is reachable through {}:{}/{}", ip, ifp, resource.getHostname(), resource.getNetmask());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks persisted interfaces on IPMP groups, aggregations and their VLANs, and physical links
     * and their VLANs, stopping at the first that reaches the gateway.
     */
    private boolean gatewayReachable(NetworkConfiguration config, String ip, String ifp)
    {
        for (IpmpGroup ipmpGroup : config.getIpmpGroupList())
        {
            for (IPInterface i : ipmpGroup.getIpList())
            {
                if (ipReachable(i, ip, ifp))
                {
                    return true;
                }
            }
        }
        for (AggregatedLink aLink : config.getAggregatedLinkList())
        {
            if (ipReachable(aLink.getIpInterface(), ip, ifp))
            {
                return true;
            }
            if (aLink.getVlanLinks() != null)
            {
                for (VlanLink vLink : aLink.getVlanLinks())
                {
                    if (ipReachable(vLink.getIpInterface(), ip, ifp))
                    {
                        return true;
                    }
                }
            }
        }

        for (PhysicalLink pLink : config.getPhysicalLinkList())
        {
            if (ipReachable(pLink.getIpInterface(), ip, ifp))
            {
                return true;
            }
            if (pLink.getVlanLinks() != null)
            {
                for (VlanLink vLink : pLink.getVlanLinks())
                {
                    if (ipReachable(vLink.getIpInterface(), ip, ifp))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An empty interface name matches any link; a named one must equal the interface's link name.
     */
    private boolean ipReachable(IPInterface link, String ip, String ifp)
    {
        if (link == null || !link.isPersisted())
        {
            return false;
        }
        if (!StringUtil.isEmpty(ifp) && !ifp.equals(link.getLinkName()))
        {
            return false;
        }
        return IPUtil.sameSubnet(link.getIpAddress(), link.getSubnetMask(), ip);
    }
    
    /**
     * A missing property reads as false here, unlike getArrayNetworkConfig, which treats it as
     * true.
     */
    @Secured({ "method#network#read", "method#ha#update" })
    public boolean isNetworkConfigInSync()
    {
        String syncString = commonInfoService.getProperty("network_interface_sync");
        return Boolean.valueOf(syncString);
    }
    
    @Secured({ "method#network/interface#update" })
    public void setNetworkConfigSync(boolean sync)
    {
        commonInfoService.setProperty("network_interface_sync", String.valueOf(sync), true);
    }
    
    /**
     * Reports the controllers as in sync when both have the same numbers of physical links,
     * aggregations and IPMP groups, each A item has a same-named B item with equal sync
     * parameters, and every floating IP uses the same group on both sides.
     */
    private boolean getNetworkConfigSyncActualStatus(NetworkConfiguration configA, NetworkConfiguration configB)
    {
        List<PhysicalLink> physicalLinkListA = configA.getPhysicalLinkList();
        List<PhysicalLink> physicalLinkListB = configB.getPhysicalLinkList();
        if (physicalLinkListA.size() != physicalLinkListB.size())
        {
            logger.warn("Network config mismatch: number of physical links did not match.");
            return false;
        }
        // Items are matched by name; the first mismatch or missing name is logged and ends the
        // check.
        l1: for (PhysicalLink physLinkA : physicalLinkListA)
        {
            for (PhysicalLink physLinkB : physicalLinkListB)
            {
                if (physLinkA.getLinkName().equals(physLinkB.getLinkName()))
                {
                    if (!physLinkA.getNetworkSyncParams().equals(physLinkB.getNetworkSyncParams()))
                    {
                        logger.warn("Network config mismatch: physical link '{}' did not match.", physLinkA.getLinkName());
                        return false;
                    }
                    continue l1;
                }
            }
            logger.warn("Network config mismatch: physical link '{}' not found in controller-B.", physLinkA.getLinkName());
            return false;
        }

        List<AggregatedLink> aggregatedLinkListA = configA.getAggregatedLinkList();
        List<AggregatedLink> aggregatedLinkListB = configB.getAggregatedLinkList();
        if (aggregatedLinkListA.size() != aggregatedLinkListB.size())
        {
            logger.warn("Network config mismatch: number of aggregated links did not match.");
            return false;
        }
        l2: for (AggregatedLink aggrLinkA : aggregatedLinkListA)
        {
            for (AggregatedLink aggrLinkB : aggregatedLinkListB)
            {
                if (aggrLinkA.getLinkName().equals(aggrLinkB.getLinkName()))
                {
                    if (!aggrLinkA.getNetworkSyncParams().equals(aggrLinkB.getNetworkSyncParams()))
                    {
                        logger.warn("Network config mismatch: aggregated link '{}' did not match.", aggrLinkA.getLinkName());
                        return false;
                    }
                    continue l2;
                }
            }
            logger.warn("Network config mismatch: aggregated link '{}' not found in controller-B.", aggrLinkA.getLinkName());
            return false;
        }

        List<IpmpGroup> ipmpGroupListA = configA.getIpmpGroupList();
        List<IpmpGroup> ipmpGroupListB = configB.getIpmpGroupList();
        if (ipmpGroupListA.size() != ipmpGroupListB.size())
        {
            logger.warn("Network config mismatch: number of ipmp groups did not match.");
            return false;
        }
        l3: for (IpmpGroup ipmpGroupA : ipmpGroupListA)
        {
            for (IpmpGroup ipmpGroupB : ipmpGroupListB)
            {
                if (ipmpGroupA.getLinkName().equals(ipmpGroupB.getLinkName()))
                {
                    if (!ipmpGroupA.getNetworkSyncParams().equals(ipmpGroupB.getNetworkSyncParams()))
                    {
                        logger.warn("Network config mismatch: ipmp group '{}' did not match.", ipmpGroupA.getLinkName());
                        return false;
                    }
                    continue l3;
                }
            }
            logger.warn("Network config mismatch: ipmp group '{}' not found in controller-B.", ipmpGroupA.getLinkName());
            return false;
        }

        // Floating IPs come from the cluster, not from either configuration passed in.
        List<Resource> floatingIpList = clusterService.getFloatingIpList();
        for (Resource ip : floatingIpList)
        {
            if (!ip.getLocalIpmpGroup().equals(ip.getPeerIpmpGroup()))
            {
                logger.warn("Network config mismatch: floating IP '{}' is configured on the different ipmp groups of the controllers.", ip.getHostname());
                return false;
            }
        }
        return true;
    }
    
    /**
     * Joins the array management name on HA, or the system host name otherwise, with the system
     * domain: "array1" and "example.com" give "array1.example.com".
     */
    @Secured({ "method#network#read", "method#main#read" })
    public String getArrayFQDN()
    {
        SystemHost systemHost = networkCommandExecutorBridge.getSystemHost();
        String arrayFQDN = (haSupported()) ? clusterService.getArrayManagementHostName() : systemHost.getHostName();
        arrayFQDN += "." + systemHost.getDomainName();
        return arrayFQDN;
    }

	/**
	 * Reads the full local configuration and checks the named group.
	 */
	@Override
	public boolean checkIfIpmpGroupHas1GInterface(String ipmpGroupName) {
		NetworkConfiguration config = getNetworkConfiguration();
		return checkIfIpmpGroupHas1GInterface(ipmpGroupName, config);
	}

	/**
	 * Looks only at the first group with that name and returns true when any physical member,
	 * direct or inside an aggregation, has a name starting with "igb", the prefix
	 * getMaxCapLinkSpeed treats as 1000; VLAN members are not considered.
	 */
	public boolean checkIfIpmpGroupHas1GInterface(String ipmpGroupName, NetworkConfiguration config) {
		for (IpmpGroup ipmpGroup : config.getIpmpGroupList()) {
			if (!ipmpGroup.getLinkName().equals(ipmpGroupName)) {
				continue;
			}

			List<PhysicalLink> pLinks = new ArrayList<PhysicalLink>();
			for (BaseLink ipmpChildLink : ipmpGroup.getIpmpLinks()) {
				if ("phys".equals(ipmpChildLink.getLinkClass())) {
					pLinks.add((PhysicalLink) ipmpChildLink);
				}
					else if ("aggr".equals(ipmpChildLink.getLinkClass())) {
					for (PhysicalLink pLink : ((AggregatedLink) ipmpChildLink).getPhysicalLinks()) {
						pLinks.add(pLink);
					}
				}
			}

			for (PhysicalLink pLink : pLinks) {
				if (pLink.getLinkName().startsWith("igb")) {
					return true;
				}
			}
			break;
		}
		return false;
	}
    
	/**
	 * Returns the fastest member's speed in whole gigabits, counting an aggregation as the sum of
	 * its members and a VLAN as its parent. Example: a 10000 link and an aggregation of two 1000
	 * links give max(10, 2), so "10G".
	 */
	@Secured("method#network#read")
	public String getMaxSpeedFromIPMPGroup(IpmpGroup ipmpGroup) {
		int maxSpeed = 0;
		for (BaseLink ipmpChildLink : ipmpGroup.getIpmpLinks()) {
			if ("phys".equals(ipmpChildLink.getLinkClass())) {
				int physicalLinkSpeed = getPhysicalLinkSpeed((PhysicalLink) ipmpChildLink);
				maxSpeed = physicalLinkSpeed > maxSpeed ? physicalLinkSpeed : maxSpeed;
			} else if ("aggr".equals(ipmpChildLink.getLinkClass())) {
				int aggregatedLinkSpeed = 0;
				for (PhysicalLink pLink : ((AggregatedLink) ipmpChildLink).getPhysicalLinks()) {
					aggregatedLinkSpeed += getPhysicalLinkSpeed(pLink);
				}
				maxSpeed = aggregatedLinkSpeed > maxSpeed ? aggregatedLinkSpeed : maxSpeed;
			} else if ("vlan".equals(ipmpChildLink.getLinkClass())) {
				BaseLink vlanParentLink = ((VlanLink) ipmpChildLink).getVlanParentLink();
				if (vlanParentLink instanceof PhysicalLink) {
					int physicalLinkSpeed = getPhysicalLinkSpeed((PhysicalLink) vlanParentLink);
					maxSpeed = physicalLinkSpeed > maxSpeed ? physicalLinkSpeed : maxSpeed;
				} else if (vlanParentLink instanceof AggregatedLink) {
					int aggregatedLinkSpeed = 0;
					for (PhysicalLink pLink : ((AggregatedLink) vlanParentLink).getPhysicalLinks()) {
						aggregatedLinkSpeed += getPhysicalLinkSpeed(pLink);
					}
					maxSpeed = aggregatedLinkSpeed > maxSpeed ? aggregatedLinkSpeed : maxSpeed;
				}
			}
		}
		return maxSpeed + "G";
	}

	/**
	 * Uses the current speed string; integer division makes "1000" give 1 and "100" give 0.
	 */
	private int getPhysicalLinkSpeed(PhysicalLink pLink) {
		return Integer.parseInt(pLink.getSpeed()) / 1000;
	}

	/**
	 * Looks the interface's link up as an IPMP group, then a physical link, then an aggregation,
	 * then a virtual group, and returns "" when none matches or a speed cannot be parsed.
	 */
	@Secured("method#network#read")
	public String getLinkSpeed(IPInterface ipInterface, NetworkConfiguration simpleNetworkConfiguration) {
		String linkName = ipInterface.getLinkName();
		try {
			List<IpmpGroup> ipmpGroupList = simpleNetworkConfiguration.getIpmpGroupList();
			IpmpGroup ipmpGroupCandidate = null;
			for (IpmpGroup ipmpGroup : ipmpGroupList) {
				if (ipmpGroup.getLinkName().equals(linkName)) {
					ipmpGroupCandidate = ipmpGroup;
					break;
				}
			}
			if (ipmpGroupCandidate != null) {
				return getMaxSpeedFromIPMPGroup(ipmpGroupCandidate);
			}

			List<PhysicalLink> physicalLinkList = simpleNetworkConfiguration.getPhysicalLinkList();
			for (PhysicalLink physicalLink : physicalLinkList) {
				String physicalLinkName = physicalLink.getLinkName();
				if (physicalLinkName.equals(linkName)) {
					int physSpeed = getPhysicalLinkSpeed(physicalLink);
					return physSpeed + "G";
				}
			}

			List<AggregatedLink> aggregatedLinkList = simpleNetworkConfiguration.getAggregatedLinkList();
			for (AggregatedLink aggregatedLink : aggregatedLinkList) {
				if (aggregatedLink.getLinkName().equals(linkName)) {
					List<PhysicalLink> physicalLinks = aggregatedLink.getPhysicalLinks();
					int linkSpeed = 0;
					for (PhysicalLink physicalLink : physicalLinks) {
						linkSpeed += getPhysicalLinkSpeed(physicalLink);
					}
					return linkSpeed + "G";
				}
			}

			// The virtual group list must be set on the configuration before this call, as
			// getAllIPs does.
			List<IpmpGroup> virtualIpmpGroupList = simpleNetworkConfiguration.getVirtualIpmpGroupList();
			for (IpmpGroup ipmpGroup : virtualIpmpGroupList) {
				if (ipmpGroup.getLinkName().equals(linkName)) {
					ipmpGroupCandidate = ipmpGroup;
					break;
				}
			}
			if (ipmpGroupCandidate != null) {
				return getMaxSpeedFromIPMPGroup(ipmpGroupCandidate);
			}

			return "";

		} catch (Exception e) {
			logger.error("Unable to get the link speed for link '" + linkName + "'. ");
			logger.debug("Unable to get the link speed for link '" + linkName + "'. ", e);
			return "";
		}
	}

	/**
	 * Returns the aggregations in the bridge map's order in a new list.
	 */
	public List<AggregatedLink> getAggregatedLinkList()
    {
    	HashMap<String, AggregatedLink> aggregatedLinkMap = networkCommandExecutorBridge.getAggregatedLinkMap();
        return new ArrayList<AggregatedLink>(aggregatedLinkMap.values());
    }
	
    /**
     * Moves NPIV ports out of both controllers' FC port lists into one list keyed by port WWN,
     * then merges the cluster's NPIV resources into it. Resources with no matching port get a new
     * entry whose node name comes from where their resource group is active; every matched or
     * created entry gets the pool and member data.
     */
    private void populateNpivPorts(ArrayNetworkConfig config)
    {
    	List<FcHbaPort> npivPortList = new ArrayList<FcHbaPort>();
    	Map<String, FcHbaPort> npivPortMap = new HashMap<String, FcHbaPort>();
    	
    	if (config.getNetworkConfigA() != null) {
    		Iterator<FcHbaPort> iter = config.getNetworkConfigA().getFcHbaPortList().iterator();
    		while (iter.hasNext()) {
    			FcHbaPort port = iter.next();
    			if (port.isNpiv()) {
    				npivPortList.add(port);
    				npivPortMap.put(port.getPortWWN(), port);
    				iter.remove();
    			}
    		}
    	}
    	
    	if (config.getNetworkConfigB() != null) {
    		Iterator<FcHbaPort> iter = config.getNetworkConfigB().getFcHbaPortList().iterator();
    		while (iter.hasNext()) {
    			FcHbaPort port = iter.next();
    			if (port.isNpiv()) {
    				npivPortList.add(port);
    				npivPortMap.put(port.getPortWWN(), port);
    				iter.remove();
    			}
    		}
    	}

    	for (Resource npiv : clusterService.getNpivPortList())
    	{
    		FcHbaPort port = npivPortMap.get(npiv.getNpivPortWWN());
    		if (port == null) {
    			port = new FcHbaPort();
    			port.setPortWWN(npiv.getNpivPortWWN());
    			port.setNodeWWN(npiv.getNpivNodeWWN());
    		
    			//Determine node name based off resource group
    			for (ResourceGroup rg : config.getResourceGroupList())
    			{
    				if (rg.getGroupName().equals(npiv.getGroupName()))
    				{
    					// The node name is the local host when the group's active node is this
    					// node, otherwise the peer host; a resource group not in the list leaves
    					// it unset.
    					boolean local = clusterService.getLocalNodeName().equals(rg.getActiveNode());
    					String nodeName = (local) ? clusterService.getLocalHostName() : clusterService.getPeerHostName();
						port.setNodeName(nodeName);
    					break;
    				}
    			}
    			
    			npivPortList.add(port);
    		}
    		
    		port.setPoolName(npiv.getPoolName());
    		port.setNpivMembers(npiv.getNpivMembers());
    	}
    	
    	config.setNpivPortList(npivPortList);
    }
    
    /**
     * Link names starting with "igb" or "ixgbe" get fixed speeds of 1000 and 10000; others are
     * asked of the bridge once and cached, and callers divide the value by 1000 for gigabits.
     */
    private int getMaxCapLinkSpeed(String linkName)
    {
    	//Known speeds for igb/ixgbe links
        if(linkName.startsWith("igb")) {
            return 1000;
        } else if(linkName.startsWith("ixgbe")) {
            return 10000;
        }

        Integer maxCapLinkSpeed = linkNameToMaxCapSpeedMap.get(linkName);
        if (maxCapLinkSpeed == null) {
            maxCapLinkSpeed = networkCommandExecutorBridge.getMaxCapLinkSpeed(linkName);
            linkNameToMaxCapSpeedMap.put(linkName, maxCapLinkSpeed);
        }
        return maxCapLinkSpeed;
    }
    
    protected void processRouteList(List<Route> currentRouteList, List<Route> newRouteList, List<Route> routeListToRemove, List<Route> routeListToAdd)
    {
        //Remove routes that are not 'added back'
        for (Route oldRoute : currentRouteList)
        {
            boolean found = false;

            for (Route newRoute : newRouteList)
            {
                if (newRoute.toRouteParams().equals(oldRoute.toRouteParams()))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                routeListToRemove.add(oldRoute);
            }
        }
        
        //Add Routes that is not exist and do not worry about simple modification case
        for (Route newRoute : newRouteList)
        {
            boolean found = false;
            for (Route oldRoute : currentRouteList)
            {
                if (oldRoute.toRouteParams().equals(newRoute.toRouteParams()))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                routeListToAdd.add(newRoute);
            }
        }
    }

    /**
     * Returns local and, on HA, peer IP interfaces with their link speeds, one per address, local
     * first. The peer query runs on a worker thread while the local list is built; a peer failure
     * only drops the peer's addresses.
     */
    public List<Pair<IPInterface, String>> getAllIPsHA()
    {
        LinkedHashMap<String, Pair<IPInterface, String>> allIPs = new LinkedHashMap<String, Pair<IPInterface, String>>();
        
        Future<List<Pair<IPInterface, String>>> future = null;
        if (haSupported())
        {
            // The executor accepts one task and is shut down at once, so its thread ends after the
            // peer call returns.
            ExecutorService executorService = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("SS", true, false));
            try
            {
                // For H/A, to get the list of IP interfaces from peer node
                Callable<List<Pair<IPInterface, String>>> allIpListPeer = new Callable<List<Pair<IPInterface, String>>>()
                {
                    @Override
                    public List<Pair<IPInterface, String>> call() throws Exception
                    {
                        return serviceManager.getPeerService(INetworkService.class).getAllIPs();
                    }
                };
                future = executorService.submit(allIpListPeer);
            }
            catch (Exception e)
            {
                logger.error(e.getMessage());
            }
            finally
            {
                executorService.shutdown();
            }
        }
        
        // Always collect the local controller's IP addresses
        List<Pair<IPInterface, String>> localIps = new ArrayList<Pair<IPInterface, String>>(getAllIPs());
        // future.get waits for the peer's list and appends it after the local one.
        if (haSupported() && future != null)
        {
            try
            {
                localIps.addAll(future.get());
            }
            catch (InterruptedException | ExecutionException e)
            {
                logger.error(e.getMessage());
            }
        }
        
        // Drop duplicate IP addresses, keeping the first one
        for (Pair<IPInterface, String> localIpPair : localIps)
        {
        	// Because local entries come first in the LinkedHashMap, a duplicate address keeps the
        	// local interface and speed.
        	String ipAddress = localIpPair.getFirst().getIpAddress();
        	if (allIPs.containsKey(ipAddress))
        	{
        		continue;
        	}
        	allIPs.put(ipAddress, localIpPair);
        }
        
        return new ArrayList<Pair<IPInterface, String>>(allIPs.values());
    }
    
    /**
     * Pairs each filtered local interface with its speed text; a failed speed lookup gives "" for
     * that interface, and a wider failure returns an immutable empty list.
     */
    @Override
    public List<Pair<IPInterface, String>> getAllIPs()
    {   
        try 
        {
            // Get all controller network interfaces
            List<IPInterface> filteredIPInterfaceList = networkCommandExecutorBridge.getFilteredIPInterfaceList();
            
            List<Pair<IPInterface, String>> ipInterfaceStringPair = new ArrayList<Pair<IPInterface, String>>();
            // Retrieve the local controller network configuration
            NetworkConfiguration simpleNetworkConfiguration = getNetworkConfiguration();
            // The virtual groups are set here because getNetworkConfiguration does not fill them
            // and getLinkSpeed reads them.
            simpleNetworkConfiguration.setVirtualIpmpGroupList(getVirtualIpmpGroupList(simpleNetworkConfiguration));
            String linkSpeed;
            for (IPInterface ipInterface : filteredIPInterfaceList)
            {
                linkSpeed = "";
                try
                {
                	linkSpeed = getLinkSpeed(ipInterface, simpleNetworkConfiguration);
            	}
                catch (Exception e)
                {   
                	logger.error("Could not get link speed for IP : " + ipInterface.getIpAddress());
                }   
                 
                ipInterfaceStringPair.add(new Pair<IPInterface, String>(ipInterface , linkSpeed));
            }
            
            return ipInterfaceStringPair;
        }
        catch (Exception e)
        {
            String errorMessage = "Unable to get input IPs from node '" + systemInfoService.getLocalControllerName() + "'.";
            logger.error(errorMessage);
            return Collections.emptyList();
        }
    }
    
    /**
     * On HA returns the array management host name, falling back to the system host name when it
     * is empty; without HA returns the system host name.
     */
    public String getArrayHostname()
    {
    	String displayHostname;

        if (haSupported()) {
            // With HA, display the array management hostname,
            // falling back to the system host name when it is empty
        	displayHostname = clusterService.getArrayManagementHostName();
        
            if (StringUtil.isEmpty(displayHostname))
            {
                SystemHost systemHost = getSystemHost();
                displayHostname = systemHost.getHostName();
            }
            
        } else {
        	// Without HA, display the host name of the system host
            SystemHost systemHost = getSystemHost();
            displayHostname = systemHost.getHostName();
        }

    	return displayHostname;
    
    }
       
}
