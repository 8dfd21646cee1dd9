/*
 * Runs high-availability controller operations for a two-controller cluster, either on this
 * controller or on its peer. Most public methods take a local flag: when it is set, the work is
 * done here through the injected services and DAOs; otherwise the same method is called on the
 * peer's IHAService proxy from getPeerService, with LOCAL_NODE as the flag. Pool-affecting group
 * operations first resolve every failover hostname in the group, then shut down the group's pools,
 * run the cluster action in a PoolResourceCallback, and finally end each pool's cooling-off
 * period. Reboot and poweroff power off all pool resources first and cancel that if the command
 * does not return 0. File copies between controllers use a download token stored on the sending
 * side and removed in a finally block.
 */
package com.selsario.skywalk.ha.service;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.dao.DownloadInfoDao;
import com.selsario.skywalk.common.dto.DownloadInfo;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseJmxService;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ClusterDao;
import com.selsario.skywalk.ha.dao.DeviceDao;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.dto.ClusterMode;
import com.selsario.skywalk.ha.dto.HANodeInfo;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.dto.StmfProxy;
import com.selsario.skywalk.ha.service.internalFileTransfer.InternalFileTransferService;
import com.selsario.skywalk.intellicare.AnalyticsHistoryDataUploader;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServerManager;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.network.dto.IpmpGroup;
import com.selsario.skywalk.network.dto.SystemHost;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.network.service.SystemConfigService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.PoolResourceCallback;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.service.activeDirectory.dto.ActiveDirectory;
import com.selsario.skywalk.service.activeDirectory.service.ADService;
import com.selsario.skywalk.service.kerberosAccess.dto.KerberosKeytab;
import com.selsario.skywalk.service.kerberosAccess.service.KerberosAccessService;
import com.selsario.skywalk.service.servicesStatus.service.ServicesStatusService;
import com.selsario.skywalk.system.dao.SystemPropertyDao;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.solaris.lib.disk.LibZebiDisk;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.topo.jna.libzbtopo;

import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("haService")
@RemotingDestination
public class HAService extends BaseJmxService implements IHAService {

	public static int HA_MODE = 1;
	public static int NONHA_MODE =2 ;

	/**
	 * Spring injects the controller.time.drift.tolerance.seconds property into this field,
	 * replacing the initializer; 60 remains only when injection does not happen.
	 */
	@Value("${controller.time.drift.tolerance.seconds}")
    protected int controllerTimeDriftTolerance = 60;
	
	@Logging
	private Logger logger;
	
	@Autowired
	protected PeerZebiJmxServerManager manager;
	@Autowired
	private DiskService diskService;
	@Autowired
	private PoolService poolService;
	@Autowired
	private PoolResourceService poolResourceService;
	@Autowired
	private NetworkService networkService;
	@Autowired
	private ClusterDao clusterDao;
	@Autowired
	private ClusterService clusterService;
	/**
	 * Both systemDao and systemPropertyDao hold a SystemPropertyDao. getHANodeInfo reads the HA
	 * node properties through systemPropertyDao, while the setters and getters below read and
	 * write them through systemDao.
	 */
	@Autowired
	private SystemPropertyDao systemDao;
	@Autowired
	private DeviceDao deviceDao;
	@Autowired
	private ResourceDao resourceDao;
	@Autowired
	private InetAddressService inetAddressService;
	@Autowired
	private ServicesStatusService serviceStatusService;
	@Autowired
	private FcService fcService;
	@Autowired
	private SystemConfigService systemService;
	@Autowired
	private SystemInfoService systemInfoService;
	@Autowired
	private CommonInfoService commonInfoService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	protected LibZFS libzfs;
	@Autowired
	protected LibZebiDisk libdisk;
	@Autowired
	private ReplicationConfigService replicationConfigService;
	@Autowired
	private KerberosAccessService kaService;
	@Autowired
	private SystemPropertyDao systemPropertyDao;
	@Autowired
	public CCRService ccrService;
	@Autowired
	private ADService adService;
	/**
	 * Two CommandExecutor fields exist: ce is used by getPeerUptime and commandExecutor by
	 * changeIscsiInitiatorName.
	 */
	@Autowired
	private CommandExecutor ce;
	@Autowired
	IscsiService iscsiService;
	@Autowired
	private DashboardService dashboardService;
	@Autowired
	private BaseStmfService baseSTMFService;
	
	@Autowired
	private AnalyticsHistoryDataUploader ahdu; 
	@Autowired
	private DownloadInfoDao downloadInfoDao;
	@Autowired
	private InternalFileTransferService ifts;
	
	@Autowired
	private EventCreatorIF eventCreatorIF;
	
	@Autowired
	private CommandExecutor commandExecutor;
	
	/**
	 * GUID of this controller, taken from the zebi.guid property and reported as the local GUID in
	 * getHANodeInfo.
	 */
	@Value("${zebi.guid}")
	private String localNodeGuid;
	

	/**
	 * Every remote branch in this class goes through this proxy, so each peer call is a round trip
	 * to the other controller's service.
	 */
	protected IHAService getPeerService() {
		return getHAMachineService(IHAService.class, false);
	}
	
	/**
	 * Returns the name from the current thread's Spring Security authentication. A missing context
	 * or authentication raises an exception inside the try, which is logged, and null is returned.
	 */
	protected String getPeerUserName(){
		logger.trace("calling security context");
		String peerName = null;
		try {
		    SecurityContext context = SecurityContextHolder.getContext();
		    Authentication auth = context.getAuthentication();
		    peerName = auth.getName();
		} catch (Exception e) {
			logger.error("Unexpected getPeerName exception.", e);
		}
		
		logger.trace("peerName reported by SecurityContextHolder is {}.", peerName);
		return peerName;
	}

	/**
	 * Used as a precheck before any pool is touched. An unresolvable name raises
	 * UnknownHostException out of the loop, so callers abort before shutting down a pool or
	 * changing the group.
	 */
	protected void checkHostnamesInGroup(String groupName) throws UnknownHostException {
		HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
		for(Map.Entry<String, Resource> entry : resourceMap.entrySet())
		{
			Resource resource = entry.getValue();
			// Resource types are matched by substring, so any type containing LogicalHostname
			// counts.
			if(groupName.equals(resource.getGroupName()) && 
					resource.getResourceType().indexOf("LogicalHostname")>-1) {
				String hostName = resource.getHostname();
				inetAddressService.getByName(hostName);
			}
		}
	}
	
	/**
	 * Only resources of the group whose type contains HAStoragePlus are shut down; the callback
	 * runs once, after all of them, and only if none of the shutdowns threw.
	 */
	protected void shutdownPoolsInGroup(String groupName, PoolResourceCallback actions) {
		HashMap<String, Resource> resourceMap = resourceDao.getResourceMap();
		List<PoolResource> poolResourceList = new ArrayList<PoolResource>();
		
		try {
			for(Map.Entry<String, Resource> entry : resourceMap.entrySet())
			{
				Resource resource = entry.getValue();
				if(groupName.equals(resource.getGroupName()) && 
						resource.getResourceType().indexOf("HAStoragePlus")>-1) {
					String poolName = resource.getPoolName();
					PoolResource poolResource = poolResourceService.getPoolResource(poolName);
					// The pool is added to the list before its shutdown is attempted, so the
					// finally block also ends the cooling-off period of a pool whose shutdown
					// threw.
					poolResourceList.add(poolResource);
					poolResource.shutdownPoolResources(null, false);
				}
			}
			actions.callback();
		} finally {
			for(PoolResource poolResource: poolResourceList) {
				poolResource.stopCoolingOffPeriod();
			}
		}
	}

	/**
	 * The node name is compared with this controller's number; any other name, including a wrong
	 * one, sends the reboot to the peer.
	 */
	@Override
	@RemotingInclude
	public synchronized int rebootNode(String nodeName, int mode) {
		boolean local = getControllerNo().equals(nodeName);
		return rebootNode(local, mode);
	}
	
	/**
	 * The method is synchronized, so a reboot cannot overlap with a poweroff or another reboot
	 * issued through this instance.
	 */
	@Override
	@RemotingInclude
	public synchronized int rebootNode(boolean local, int mode) {
		if(local) {
			// ret starts at -1 and only clusterDao sets it, so cancelPoweroffAllResources runs
			// when a step throws or the reboot command returns a non-zero code. In that case the
			// resources powered off just before are brought back.
			int ret = -1;
			try {
				poolResourceService.poweroffAllResources();
				systemService.updateBootArchive();
				raiseEvent(IntelliFlashEventTypeIF.CONTROLLER_REBOOT_INITIATED);
				logger.error("reboot request logged");
				ret = clusterDao.rebootNode(mode);
			} finally {
				if(ret != 0) {
					poolResourceService.cancelPoweroffAllResources();
				}
			}
			return ret;
		} else {
			// The peer runs its own local branch, including its own poweroff and cancel handling.
			try {
				return getPeerService().rebootNode(LOCAL_NODE, mode);
			} catch (Exception e) {
				logger.error("Exception while rebooting peer mode. " + e.getMessage());
				// If the remote call fails, the peer is tested from here. The exception is
				// rethrown only when the test returns 0; any other code makes the method return 0.
				int code = testPeerNode(true);
				if(code == 0) {
					throw e;
				}

				return 0;
			}
		}
	}

	/**
	 * Same name-to-controller check as rebootNode(String, int).
	 */
	@Override
	public synchronized int poweroffNode(String nodeName) {
		boolean local = getControllerNo().equals(nodeName);
		return poweroffNode(local);
	}

	/**
	 * The local branch follows the same rule as rebootNode: ret stays -1 unless clusterDao returns
	 * it, and any result other than 0, or an exception, cancels the resource poweroff.
	 */
	@Override
	public synchronized int poweroffNode(boolean local) {
		if(local) {
			int ret = -1;
			try {
				poolResourceService.poweroffAllResources();
				systemService.updateBootArchive();
				raiseEvent(IntelliFlashEventTypeIF.CONTROLLER_POWEROFF_INITIATED);
				ret = clusterDao.poweroffNode();
			} finally {
				if(ret != 0) {
					poolResourceService.cancelPoweroffAllResources();
				}
			}
			return ret;
		} else if(haSupported()) {
			return getPeerService().poweroffNode(LOCAL_NODE);
		} else {
			return 0;
		}
	}


	/**
	 * Removes a node from the cluster. The local branch removes this node; the remote branch has
	 * the peer remove itself first and then removes the peer from the cluster here.
	 */
	@Override
	@RemotingInclude
	public synchronized void removeNode(boolean local) {
		if(local) {
			resetHASupportStatus();
			// The cleanup below runs only when the cluster removal returns 0; on any other code
			// the peer name, host entry, management address and STMF proxy stay as they were.
			if(clusterDao.removeLocalNode() == 0) {
				resetHASupportStatus();
				String peerHost = getPeerNodeName(LOCAL_NODE);
				if(!StringUtil.isEmpty(peerHost)) {
					setPeerNodeName(LOCAL_NODE, "");
					// Peer names starting with ha-controller- are cleared from the properties but
					// left in the peer host table.
					if(!peerHost.startsWith("ha-controller-")) {
						networkService.removePeerHost(peerHost);
					}
				}
				commonInfoService.setProperty("ha_mgmt_address", "", false);
				serviceStatusService.disableStmfProxyService();
			}
		} else {
			// An exception from the peer's own removal propagates and skips the local removal
			// below, while errors in the local part are only logged at debug level.
			getPeerService().removeNode(LOCAL_NODE);
			try {
				String peerHost = getPeerNodeName(LOCAL_NODE);
				if(!StringUtil.isEmpty(peerHost)) {
					// The peer name and host entry are cleared only when removePeerNode returns 0.
					if(clusterDao.removePeerNode(peerHost) == 0) {
						setPeerNodeName(LOCAL_NODE, "");
						if(!peerHost.startsWith("ha-controller-")) {
							networkService.removePeerHost(peerHost);
						}
					}
				}
			} catch (Exception e) {
				logger.debug(e.getMessage());
			}
		}
	}

	@Override
	@RemotingInclude
	public List<IpmpGroup> getIpmpGroupList(boolean local) {
		if(local) {
			return networkService.getIpmpGroupList();
		} else {
			return getPeerService().getIpmpGroupList(LOCAL_NODE);
		}
	}

	@Override
	public void clearDiskCache(boolean local) {
		if(local) {
			diskService.clearDiskCacheRefreshDecider();
		} else {
			getPeerService().clearDiskCache(LOCAL_NODE);
		}
	}

    /**
     * The local service returns disks keyed by disk name; this re-keys them by device ID. Two
     * disks with the same device ID collapse into one entry, the later one seen in the iteration.
     */
    @Override
    public HashMap<String, Disk> getAllDiskMap(boolean local, boolean includePool, boolean includeSEDStatus) {
		if(local) {
			Map<String, Disk> diskMap = diskService.getAllDiskMap(includePool, includeSEDStatus);
			//Convert the diskMap from DiskName:Disk to DevId:Disk
			HashMap<String, Disk> diskMapByDevId = new HashMap<String, Disk>();
			for (Disk disk: diskMap.values()) {
				diskMapByDevId.put(disk.getDeviceId(), disk);
			}
			return diskMapByDevId;
		} else {
			return getPeerService().getAllDiskMap(LOCAL_NODE, includePool, includeSEDStatus);
		}
	}

	@Override
	public List<Pool> getLightPoolList(boolean local, boolean includeSystemPool) {
		if(local) {
			return poolService.getLightPoolList(includeSystemPool);
		} else {
			return getPeerService().getLightPoolList(LOCAL_NODE, includeSystemPool);
		}
	}

	@Override
	public String joinAD(boolean local, ActiveDirectory ad) {
		if(local) {
			return adService.saveAD(ad);
		} else {
			return getPeerService().joinAD(LOCAL_NODE, ad);
		}
	}

	/**
	 * Returns the numeric code of the local ClusterMode, so callers compare codes rather than enum
	 * values.
	 */
	@Override
	public int getClusterMode(boolean local) throws ConnectException {
		if(local) {
			ClusterMode mode = clusterDao.getClusterMode();
			return mode.code;
		} else {
			return getPeerService().getClusterMode(LOCAL_NODE);
		}
	}

	/**
	 * Creates the cluster and records both node names as system properties on each controller.
	 */
	@Override
	public synchronized void initCluster(
			boolean local,
			String localNode,
			String peerNode,
			String privateSubnet,
			List<String> quorumDiskList)
	{
		if(local) {
			clusterDao.createSBBCluster(localNode, peerNode, privateSubnet,
					quorumDiskList);
			systemDao.setSystemProperty("ha_peer_node", peerNode);
			systemDao.setSystemProperty("ha_local_node", localNode);
		} else {
			// Local and peer names are swapped before forwarding, so the peer records this
			// controller as its peer. For example, localNode "A" and peerNode "B" here become
			// localNode "B" and peerNode "A" on the peer.
			getPeerService().initCluster(LOCAL_NODE, peerNode, localNode,
					privateSubnet, quorumDiskList);
		}
	}

	/**
	 * Same flow and name swap as initCluster, with an explicit private interface and a single
	 * quorum disk.
	 */
	@Override
	public synchronized void initCustomCluster(
			boolean local,
			String localNode,
			String peerNode,
			String privateSubnet,
			String privateInterface,
			String quorumDisk)
	{
		if(local) {
			clusterDao.createCustomCluster(localNode, peerNode, privateSubnet,
					privateInterface, quorumDisk);
			systemDao.setSystemProperty("ha_peer_node", peerNode);
			systemDao.setSystemProperty("ha_local_node", localNode);
		} else {
			getPeerService().initCustomCluster(LOCAL_NODE, peerNode, localNode,
					privateSubnet, privateInterface, quorumDisk);
		}
	}

	@Override
	public int enableInstallMode(boolean local) {
		if(local) {
			return clusterDao.enableInstallMode();
		} else {
			return getPeerService().enableInstallMode(LOCAL_NODE);
		}
	}

	@Override
	public int allowNodes(boolean local, String node1, String node2) {
		if(local) {
			return clusterDao.allowNodes(node1, node2);
		} else {
			return getPeerService().allowNodes(LOCAL_NODE, node1, node2);
		}
	}

	@Override
	public int testPeerNode(boolean local) {
		if(local) {
			String peerHost = getPeerNodeName(LOCAL_NODE);
			return clusterDao.testNode(peerHost);
		} else {
			return getPeerService().testPeerNode(LOCAL_NODE);
		}
	}

	/**
	 * Returns -1 when the name is not this controller's and HA is not supported, so no peer call
	 * is attempted.
	 */
	@Override
	public int testPeerNode(String nodeName) {
		boolean local = getControllerNo().equals(nodeName);
		if(local) {
			return testPeerNode(true);
		} else if(haSupported()) {
			return testPeerNode(false);
		} else {
			return -1;
		}
	}

	/**
	 * Built from stored properties only, without a peer call. The HA GUID is set only when the
	 * stored value is non-empty, so an unset GUID leaves the field at whatever HANodeInfo defaults
	 * to.
	 */
	@Override
	public HANodeInfo getHANodeInfo(boolean local) {
		if(local) {
			HANodeInfo haNodeInfo = new HANodeInfo();
			haNodeInfo.setLocalNodeName(
					systemPropertyDao.getSystemProperty("ha_local_node"));
			haNodeInfo.setPeerNodeName(
					systemPropertyDao.getSystemProperty("ha_peer_node"));
			haNodeInfo.setLocalNodeGuid(localNodeGuid);
			haNodeInfo.setPeerNodeGuid(
					systemPropertyDao.getSystemProperty("peer.zebi.guid"));
			String haGuid = commonInfoService.getProperty("ha_guid");
			if(!StringUtil.isEmpty(haGuid)) {
				haNodeInfo.setHaGuid(haGuid);
			}
			return haNodeInfo;
		} else {
			return getPeerService().getHANodeInfo(LOCAL_NODE);
		}
	}

	@Override
	public void setPeerNodeGuid(boolean local, String value) {
		if(local) {
			systemDao.setSystemProperty("peer.zebi.guid", value);
		} else {
			getPeerService().setPeerNodeGuid(LOCAL_NODE, value);
		}
	}

	/**
	 * The order is: store the GUID as a common property, persist it as the STMF array GUID, then
	 * update CCR. The persist result is only logged, so a failure there does not stop the CCR
	 * update.
	 */
	@Override
	public void setHAGuid(boolean local, String value) {
		if(local) {
			commonInfoService.setProperty("ha_guid", value, false);
			int result = LibStmf.persistArrayGUID(value);
			logger.debug("persistArrayGUID({}) returned : {}", value, result);
			baseSTMFService.updateCCR();
		} else {
			getPeerService().setHAGuid(LOCAL_NODE, value);
		}
	}

	@Override
	public SystemHost getSystemHost(boolean local) {
		if(local) {
			return systemInfoService.getSystemHost();
		} else {
			return getPeerService().getSystemHost(LOCAL_NODE);
		}
	}

	@Override
	public String getPeerNodeName(boolean local) {
		if(local) {
			return systemDao.getSystemProperty("ha_peer_node");
		} else {
			return getPeerService().getPeerNodeName(LOCAL_NODE);
		}
	}
	
	@Override
	public String getLocalNodeName(boolean local) {
		if(local) {
			return systemDao.getSystemProperty("ha_local_node");
		} else {
			return getPeerService().getLocalNodeName(LOCAL_NODE);
		}
	}

	@Override
	public void setPeerNodeName(boolean local, String value) {
		if(local) {
			systemDao.setSystemProperty("ha_peer_node", value);
		} else {
			getPeerService().setPeerNodeName(LOCAL_NODE, value);
		}
	}

	/**
	 * The cached peer host name is reset after the new value is stored, so later lookups pick up
	 * the new one.
	 */
	@Override
	public void setPeerHostName(boolean local, String value) {
		if(local) {
			systemDao.setSystemProperty("ha_peer_host", value);
			clusterService.resetPeerHostName();
		} else {
			getPeerService().setPeerHostName(LOCAL_NODE, value);
		}
	}

	@Override
	public void addPeerHost(boolean local, String hostName, String hostIp) {
		if(local) {
			networkService.addPeerHost(hostName, hostIp);
		} else {
			getPeerService().addPeerHost(LOCAL_NODE, hostName, hostIp);
		}
	}

	@Override
	public Appliance getApplianceInfo(boolean local) {
		if(local) {
			return diskService.getApplianceInfo();
		} else {
			return getPeerService().getApplianceInfo(LOCAL_NODE);
		}
	}

	@Override
	public void clearDid(boolean local) {
		if(local) {
			deviceDao.clearDid(null);
		} else {
			getPeerService().clearDid(LOCAL_NODE);
		}
	}

	/**
	 * Registers an imported or new pool as an HA pool resource in the given group, then runs the
	 * pool's post-import and post-HA-add steps.
	 */
	@Override
	public void addPoolResource(boolean local, String resourceName, String groupName,
			String poolName, String poolId, String description)
	{
		if(local) {
			PoolResource poolResource = poolResourceService.getPoolResource(poolName);
			// Holding the PoolResource lock keeps other operations on the same pool object out
			// while it is exported, registered and configured.
			synchronized(poolResource) {
				// An imported pool is exported first, keeping its views, so the cluster resource
				// can take it over. Any runtime error from the export propagates, and the resource
				// is then not added.
				if(poolService.isPoolImported(poolName)) {
					try {
						Pool pool = new Pool();
						pool.setPoolName(poolName);
						boolean keepView = true;
						poolService.exportPool(pool, true, false, true, keepView);
					} catch(RuntimeException re) {
						throw re;
					}
				}

				resourceDao.addPoolResource(resourceName, groupName, poolName, poolId, description);
				resourceDao.checkAndEnableNFSResource(poolName);
				try {
					// The pool root gets sync=always and its Replica child gets sync=standard.
					// Failures here are only logged, so the resource stays registered.
					poolService.setDatasetProperty(poolName, "sync", "always");
					poolService.setDatasetProperty(poolName + "/" + "Replica",
													"sync", "standard");
				} catch(Exception e) {
					logger.error(e.getMessage(), e);
				}
				poolResource.stopCoolingOffPeriod();

				poolResource.finishCreatingPool();
			}

			// These steps run after the lock is released.
			poolService.performPostImportActions(poolName);
			iscsiService.correctTargetGroupToResourceGroupAssociationIfNeeded(poolName, groupName);
			// Records the group per pool under a derived key: pool "p1" in group "g1" is stored as
			// resource_group_p1 = g1.
			commonInfoService.setProperty("resource_group_" + poolName, groupName, true);
			
			poolService.performPostHaResourceAddActions(poolName);
		} else {
			getPeerService().addPoolResource(LOCAL_NODE, resourceName, groupName, poolName, poolId, description);
		}
	}

	/**
	 * The resource is removed in a callback that exportPoolResources runs, with rsoperation passed
	 * to the callback.
	 */
	@Override
	public void removePoolResource(boolean local, String resourceName,
			String poolName, String rsoperation)
	{
		if(local) {
			PoolResource poolResource = poolResourceService.getPoolResource(poolName);
			PoolResourceCallback actions = new PoolResourceCallback(rsoperation) {
				@Override
				public void callback() {
					try {
						resourceDao.removePoolResource(resourceName);
					} catch(Exception e) {
						logger.error("Unable to export pool {}", poolName);
						// If removal fails, the STMF views of the pool are rebuilt so its LUN
						// mappings return. Both failures are only logged, so the export call is
						// not told of them.
						try {
							poolService.rebuildStmfViews(poolName);
						} catch (Exception e1) {
							logger.error("Unable to rebuild lun mappings for pool {}", poolName);
						}
					}
				}
			};
			poolResource.exportPoolResources(false, actions);
		} else {
			getPeerService().removePoolResource(LOCAL_NODE, resourceName, poolName, rsoperation);
		}
	}

	/**
	 * The hostname must resolve before the resource is removed; otherwise a ZebiException is
	 * thrown and nothing is removed.
	 */
	@Override
	public void removeHostnameResource(boolean local, String resourceName,
			String groupName, String hostName) {
		if(local) {
			try {
				inetAddressService.getByName(hostName);
			} catch (UnknownHostException uhe) {
				throw new ZebiException("Unable to remove failover hostname "
						+ hostName + " because it is not resolvable. Please "
						+ "check your dns server or local host table.");
			}

			resourceDao.removeLogicalHostnameResource(resourceName, groupName);
		} else {
			getPeerService().removeHostnameResource(LOCAL_NODE, resourceName, groupName, hostName);
		};
	}

	/**
	 * Clears the error flag of a pool resource by exporting the pool, keeping views, and then
	 * resetting the resource, all under the pool's lock.
	 */
	@Override
	public void resetPoolResource(boolean local, String resourceName,
			String groupName, String poolName)
	{
		if(local) {
			PoolResource poolResource = poolResourceService.getPoolResource(poolName);
			synchronized(poolResource) {
				try {
					Pool pool = new Pool();
					pool.setPoolName(poolName);
					boolean keepView = true;
					poolService.exportPool(pool, true, false, false, keepView);

					resourceDao.resetResource(resourceName, groupName);
				} catch(Exception e) {
					throw new ZebiException("Unable to clear the error flag"
							+ " because pool " + poolName + " cannot be exported."
							+ " Please manually export it from the CLI or reboot"
							+ " the appliance.", e);
				}
			}
		} else {
			getPeerService().resetPoolResource(LOCAL_NODE, resourceName, groupName, poolName);
		}
	}
	
	/**
	 * The reset runs only after the hostname resolves.
	 */
	@Override
	public void resetHostnameResource(boolean local, String resourceName,
			String groupName, String hostName) {
		if(local) {
			try {
				inetAddressService.getByName(hostName);
				resourceDao.resetResource(resourceName, groupName);
			} catch (UnknownHostException uhe) {
				throw new ZebiException("Unable to clear the error flag"
						+ " because failover hostname " + hostName + " is not"
						+ " resolvable. Please check the dns server of local"
						+ " host table.");
			}
		} else {
			getPeerService().resetHostnameResource(LOCAL_NODE, resourceName, groupName, hostName);
		}
	}

	/**
	 * Locally, hostnames are checked, the group's pools are shut down, and the switch runs in the
	 * callback.
	 */
	@Override
	public void switchResourceGroup(boolean local, final String groupName, final String nodeName) {
		if(local) {
			try {
				checkHostnamesInGroup(groupName);
				PoolResourceCallback actions = new PoolResourceCallback() {
					@Override
					public void callback() {
						resourceDao.switchResourceGroup(groupName, nodeName);
					}
				};
				shutdownPoolsInGroup(groupName, actions);
			} catch (UnknownHostException uhe) {
				throw new ZebiException("Unable to switch resource group "
						+ groupName + " because one of the failover hostname"
						+ " is not resolvable.");
			}
		} else {
			// The hostname check runs here against this controller's resource map before the call
			// goes to the peer, so an unresolvable name stops the switch on either side.
			try {
				checkHostnamesInGroup(groupName);
			} catch (UnknownHostException uhe) {
				throw new ZebiException("Unable to switch resource group "
						+ groupName + " because one of the failover hostname"
						+ " is not resolvable.");
			}
			getPeerService().switchResourceGroup(LOCAL_NODE, groupName, nodeName);
		}
	}

	/**
	 * Same check, shutdown and callback flow as switchResourceGroup. The remote branch forwards
	 * without a local hostname check.
	 */
	@Override
	public void restartResourceGroup(boolean local, final String groupName) {
		if(local) {
			try {
				checkHostnamesInGroup(groupName);
				PoolResourceCallback actions = new PoolResourceCallback() {
					@Override
					public void callback() {
						resourceDao.restartResourceGroup(groupName);
					}
				};
				shutdownPoolsInGroup(groupName, actions);
			} catch (UnknownHostException uhe) {
				throw new ZebiException("Unable to restart resource group "
						+ groupName + " because one of the failover hostname"
						+ " is not resolvable.");
			}
		} else {
			getPeerService().restartResourceGroup(LOCAL_NODE, groupName);
		}
	}

	/**
	 * Same flow as restartResourceGroup, taking the group offline in the callback.
	 */
	@Override
	public void offlineResourceGroup(boolean local, final String groupName) {
		if(local) {
			try {
				checkHostnamesInGroup(groupName);
				PoolResourceCallback actions = new PoolResourceCallback() {
					@Override
					public void callback() {
						resourceDao.offlineResourceGroup(groupName);
					}
				};
				shutdownPoolsInGroup(groupName, actions);
			} catch (UnknownHostException uhe) {
				throw new ZebiException("Unable to take resource group "
						+ groupName + " offline because one of the failover "
						+ "hostname is not resolvable.");
			}
		} else {
			getPeerService().offlineResourceGroup(LOCAL_NODE, groupName);
		}
	}

	/**
	 * Bringing a group online only checks hostnames. No pool is shut down, so no callback or
	 * cooling-off handling is involved.
	 */
	@Override
	public void onlineResourceGroup(boolean local, final String groupName) {
		if(local) {
			try {
				checkHostnamesInGroup(groupName);
				resourceDao.onlineResourceGroup(groupName);
			} catch (UnknownHostException uhe) {
				throw new ZebiException("Unable to bring resource group "
						+ groupName + " online because one of the failover"
						+ " hostname is not resolvable.");
			}
		} else {
			getPeerService().onlineResourceGroup(LOCAL_NODE, groupName);
		}
	}

	@Override
	public void resetSystemHostCache(boolean local) {
		if(local) {
			clusterService.resetPeerHostName();
			systemInfoService.resetSystemHostCache();
		} else {
			getPeerService().resetSystemHostCache(LOCAL_NODE);
		}
	}

	@Override
	public List<FcHbaPort> getFcHbaPortList(boolean local, boolean includeNpivPorts) {
		if(local) {
			return fcService.getFcHbaPortList(includeNpivPorts);
		} else {
			return getPeerService().getFcHbaPortList(LOCAL_NODE, includeNpivPorts);
		}
	}

	@Override
	public StmfProxy getStmfProxy(boolean local) {
		if(local) {
			return clusterDao.getStmfProxy();
		} else {
			return getPeerService().getStmfProxy(LOCAL_NODE);
		}
	}

	@Override
	public void configStmfProxy(boolean local, String proxyHost, int proxyPort,
			String proxyOption) {
		if(local) {
			clusterDao.configStmfProxy(proxyHost, proxyPort, proxyOption);
			serviceStatusService.enableStmfProxyService();
		} else {
			getPeerService().configStmfProxy(LOCAL_NODE, proxyHost,
					proxyPort, proxyOption);
		}
	}

	@Override
	public void enableStmfProxyService(boolean local) {
		if(local) {
			serviceStatusService.enableStmfProxyService();
		} else {
			getPeerService().enableStmfProxyService(LOCAL_NODE);
		}
	}

	@Override
	public String getPrivateHostname(boolean local) {
		if(local) {
			return clusterDao.getPrivateHostname("");
		} else {
			return getPeerService().getPrivateHostname(LOCAL_NODE);
		}
	}

	/**
	 * Returns true if any share other than sharePath exports the given CIFS display name. Every
	 * local project's file systems are searched.
	 */
	@Override
	public boolean isCifsDisplayNameInUse(boolean local, String sharePath, String cifsDisplayName) {
		if(local) {
			// Get the list of project instances
			Pool pool = new Pool();
			// A Pool named "*" is passed as the filter for the project list.
			pool.setPoolName("*");
			List<Project> projectList = projectService.getLocalProjectList(pool);

			for (Project p : projectList) {
				ZFSObject zfsProject = libzfs.open(p.getZfsDataSetName());
				List<ZFSFileSystem> shareList = zfsProject.descendantsWithoutSnap(ZFSFileSystem.class);
				try {
					for (ZFSFileSystem zfsShare : shareList) {
						// Skip the particular share
						if (sharePath.equals(zfsShare.getName())) continue;

						ZFSProperty sharesmbProp = zfsShare.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARESMB);
    					String sharesmb = sharesmbProp.getValue();

						if ("off".equals(sharesmb)) continue;

						// A value whose source is inherited or default is treated as inherited.
						// Any other source, such as local, is used as it stands.
						boolean isSharesmbInherited = true;
						if (sharesmbProp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED &&
							sharesmbProp.getSource() != zprop_source_t.ZPROP_SRC_DEFAULT) {
							isSharesmbInherited = false;
						}

						// Scan the components of the sharesmb property to match instances of "name=<value>";
						// an inherited value gets the share name appended.
						String[] components = sharesmb.split(",");
						for (int i = 0; i < components.length; i++) {
							String c = components[i];
							if (c.startsWith("name")) {
								String[] nameArray = c.split("=");
								String dn = nameArray[1];
								// Example: a project with sharesmb "on,name=proj" and a share
								// whose getJustName is "docs" inheriting it gives the display name
								// "proj_docs". A share setting "name=docs" locally gives "docs".
								if (isSharesmbInherited) dn = dn + "_" + ProjectServiceHelper.getJustName(zfsShare);
								if (cifsDisplayName.equals(dn)) {
									return true;
								}
							}
						}
					}
				} finally {
					for (ZFSFileSystem z: shareList)
						z.dispose();
					zfsProject.dispose();
				}
			}

			return false;
		} else {
			return getPeerService().isCifsDisplayNameInUse(LOCAL_NODE, sharePath, cifsDisplayName);
		}
	}

	/**
	 * The locate LED is set through libdisk and the result is not checked; the NVMe variant below
	 * throws on failure.
	 */
	@Override
	public void updateDiskLEDStatus(boolean local, String ctd, boolean status) {
		if(local) {
			libdisk.diskLED(ctd, status);
			logger.debug("disk " + ctd + " LED status has been updated to " + status);
		} else {
			getPeerService().updateDiskLEDStatus(LOCAL_NODE, ctd, status);
		}
	}

	@Override
	public void updateNVMeDiskLEDStatus(boolean local, String ctd, boolean status) {
		if(local) {
			// Sets the LED by disk name through the topology library. A false result becomes a
			// ZebiException, so the caller sees the failure.
			boolean result = libzbtopo.LIBZBTOPO.zbtopo_set_led_by_diskname(ctd, status);
			if(!result) {
				logger.debug("LED status has failed to update for disk  disk " + ctd);
				throw new ZebiException("LED status has failed to update for disk " + ctd);
			}
			logger.debug("disk " + ctd + " LED status has been updated to " + status);
		} else {
			getPeerService().updateNVMeDiskLEDStatus(LOCAL_NODE, ctd, status);
		}
	}

	@Override
	public Set<String> findProjectsWithReplicationTarget(boolean local, final String targetHost) {
		if(local) {
			return replicationConfigService.findProjectsWithReplicationTarget(targetHost);
		} else {
			try {
				return getPeerService().findProjectsWithReplicationTarget(LOCAL_NODE, targetHost);
			} catch(Exception e) {
				throw new ZebiException("Unable to check replications configured to"
						+ " '" + targetHost + "' in HA peer node.");
			}
		}
	}

	@Override
	public boolean isKerberosConfigured(boolean local) {
		if(local) {
			return kaService.isKerberosConfigured();
		} else {
			return getPeerService().isKerberosConfigured(LOCAL_NODE);
		}
	}
	
	@Override
	public void mergeKeytabs(boolean local, List<KerberosKeytab> keytabList) {
		if(local) {
			kaService.mergeKeytabs(keytabList);
		} else {
			getPeerService().mergeKeytabs(LOCAL_NODE, keytabList);
		}
	}

	@Override
	public String disableKrb(boolean local, List<String> ipList, String userName, String password) {
		if(local) {
			return kaService.disableKrb(ipList, userName, password);
		} else {
			return getPeerService().disableKrb(LOCAL_NODE, ipList, userName, password);
		}
	}
	
	/**
	 * Returns this controller's uptime text, or "N/A" when the command fails, exits non-zero,
	 * prints nothing, or throws.
	 */
	@Override
	public String getPeerUptime(boolean local){
		if(local){
			String upTime = "N/A";
			try{	
				String output = ce.executeCBCommandString("getUptimeDetails", "misc.pl");
				// The exit status is read from the executor right after the command, so it belongs
				// to this command.
				int exitStatus = ce.getExitStatus();
				if ((exitStatus == 0) && (output != null && output.length() > 0)) {
					// Keeps the text after "up" in the part before the first comma. Example: "
					// 10:15am  up 3 day(s), 2:04, 1 user" gives " 3 day(s)", with its leading
					// space.
					String[] cArray = output.split(",");
					String up = cArray[0];
					int indexOfUp = up.indexOf("up");
					upTime = up.substring(indexOfUp+2,up.length());	
				}
			}catch(Exception e){
			}
			return upTime;
		} else {
			return getPeerService().getPeerUptime(LOCAL_NODE);
		}
	}

	@Override
	public String unJoinAD(boolean local) {
		if(local) {
			return adService.unJoinAD();
		} else {
			return getPeerService().unJoinAD(LOCAL_NODE);
		}
	}

	@Override
	public String configureKerberos(boolean local){
		if(local){
			return kaService.saveKerberosConfig();
		}else{
			return getPeerService().configureKerberos(LOCAL_NODE);
		}
	}
	
	@Override
	public void unConfigureKerberos(boolean local){
		if(local){
			kaService.unInitKerberos();
		}else{
			getPeerService().unConfigureKerberos(LOCAL_NODE);
		}
	}

	/**
	 * Returns wall-clock milliseconds of the chosen controller, so both controllers' clocks can be
	 * read through one API.
	 */
	@Override
	public long getCurrentTime(boolean local) {
		if(local){
			return System.currentTimeMillis();
		} else {
			 return getPeerService().getCurrentTime(LOCAL_NODE);
		}
	}

	/**
	 * Exposes the injected tolerance in seconds.
	 */
	public int getControllerTimeDriftTolerance() {
		return controllerTimeDriftTolerance;
	}

	@Override
	public void setMaintenanceMode(boolean local, boolean enable) {
		if (local) {
			dashboardService.updateMaintenanceMode (enable);
		}
		else {
			getPeerService().setMaintenanceMode(LOCAL_NODE, enable);
		}
	}

	@Override
	public void restartSMB3D(boolean local) {
		if(local){
			kaService.restartSMB3D();
		}else {
			getPeerService().restartSMB3D(LOCAL_NODE);
		}
	}

	/**
	 * Returns "" when the peer is asked for but HA is not supported.
	 */
	@Override
	public String getControllerName(boolean local){
		if (local){
			return getControllerNo();
		}else{
			if (haSupported()){
				return getPeerService().getControllerName(LOCAL_NODE);
			}
		}
		return "";
	}

	@Override
	public void refreshEncryptionStatusCacheFile(boolean local) {
		if(local) {
			diskService.refreshEncryptionStatusCacheFile();
		} else if (haSupported()) {
			getPeerService().refreshEncryptionStatusCacheFile(LOCAL_NODE);
		}
	}
	
	/**
	 * Stores a new random UUID with the file path and returns it as the token for fetching that
	 * file. Returns null when the peer is asked for but HA is not supported.
	 */
	@Override
	public String createDownloadToken(String filePath, boolean local) {
		if (local) {
			String randomUUID = UUID.randomUUID().toString();
			DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setDownloadToken(randomUUID);
            downloadInfo.setReportPath(filePath);
            downloadInfoDao.insert(downloadInfo);
            return randomUUID;
		} else if (haSupported()) {
			return getPeerService().createDownloadToken(filePath, LOCAL_NODE);
		}
		return null;
	}

	/**
	 * Deletes the stored token. Without HA support a remote request does nothing.
	 */
	@Override
  	public void cleanupDownloadToken(String downloadToken, boolean local) {
		if (local) {
			downloadInfoDao.deleteByToken(downloadToken);
		} else if (haSupported()) {
			getPeerService().cleanupDownloadToken(downloadToken, LOCAL_NODE);
		}
	}
	
	/**
	 * The token is created on this controller, the peer downloads the file from here, and the
	 * token is removed in finally even if the download fails. Without HA support nothing is copied
	 * and no error is raised.
	 */
	public void copyFileToPeer(String sourceFilePathInLocal, String destinationFilePathInPeer) throws IOException {
		if (haSupported()) {
			String downloadToken = createDownloadToken(sourceFilePathInLocal, LOCAL_NODE);
			try {
				getPeerService().downloadFileFromPeer(downloadToken, destinationFilePathInPeer);
			} finally {
				cleanupDownloadToken(downloadToken, LOCAL_NODE);
			}
		}
	}

	/**
	 * The mirror of copyFileToPeer: the peer issues the token, this controller downloads with it,
	 * and the peer removes it afterwards.
	 */
	public void copyFileFromPeer(String sourceFilePathInPeer, String destinationFilePathInLocal) throws IOException {
		if (haSupported()) {
			String downloadToken = getPeerService().createDownloadToken(sourceFilePathInPeer, LOCAL_NODE);
			try {
				downloadFileFromPeer(downloadToken, destinationFilePathInLocal);
			} finally {
				getPeerService().cleanupDownloadToken(downloadToken, LOCAL_NODE);
			}
		}
	}
	
	/**
	 * Fetches the file for a token issued by the other controller, addressing it by the cluster's
	 * peer node name.
	 */
	@Override
	public void downloadFileFromPeer(String downloadToken, String destinationFilePath) throws IOException {
		if (haSupported()) {
			String peerNodeName = clusterService.getPeerNodeName();
			ifts.downloadFileFromPeer(peerNodeName, downloadToken, destinationFilePath);
		}
	}
		
	/**
	 * The overrides are set on the uploader before collection starts, so they apply to this run.
	 * Returns null when the peer is asked for but HA is not supported.
	 */
	@Override
	public Map<String, Object> prepareAndCollectIntellicareData(long startTimeInMillis, long endTimeInMillis, String outputFileName, Map<String, Map<String, String>> overrideMap, String currentCollectionType, boolean local, boolean masterController, String restAPIUserName, String restAPIPassword) throws Exception {
		
		if (local) {
			ahdu.setOverrides(overrideMap,currentCollectionType);
			return ahdu.prepareAndCollectData(startTimeInMillis, endTimeInMillis, outputFileName, masterController, restAPIUserName, restAPIPassword);
		} 
		
		if (haSupported()) {
			
			return getPeerService().prepareAndCollectIntellicareData(startTimeInMillis, endTimeInMillis, outputFileName, overrideMap, currentCollectionType, LOCAL_NODE, masterController, restAPIUserName, restAPIPassword);
		}
		
		return null;
	}
	
	/**
	 * Without HA support a remote request does nothing.
	 */
	@Override
	public void triggerFullSupportLogsCollection(String caseId, boolean local, String restAPIUserName, String restAPIPassword) throws Exception {
		
		if (local) {
			ahdu.triggerFullSupportLogsCollection(caseId, restAPIUserName, restAPIPassword);
		} else if (haSupported()) {
			
			getPeerService().triggerFullSupportLogsCollection(caseId, LOCAL_NODE, restAPIUserName, restAPIPassword);
		}
	}

	/**
	 * Each event gets a new random UUID, the source "ha-service", the OS name, and this host's
	 * name as the <node_name> description parameter. The event-specific data is an empty
	 * IntelliFlashEventDataIF.
	 */
	public void raiseEvent(IntelliFlashEventTypeIF intelliFlashEventTypeIF){

		Map<String, String> eventDescriptionParameters = new HashMap<>();
		eventDescriptionParameters.put("<node_name>", systemInfoService.getLocalHostName());

		EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), systemInfoService.getArrayOSName(), "ha-service", eventDescriptionParameters);
		IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF();
		eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
	}
	
	/**
	 * A non-zero exit status is only logged, so callers get no error signal.
	 */
	@Override
	public void changeIscsiInitiatorName(){
		int exitStatus = commandExecutor.executeCBCommand("createInitiator ", "intIscsi.sh" );
		if (exitStatus != 0) {
			String msg = "Failed to change Iscsi Initiator name.";
			logger.error(msg);
		}		
	}
	
	/**
	 * Changes the initiator name here and then on the peer. The peer call is made even if the
	 * local change failed, and it is made without an HA support check.
	 */
	public void changeIscsiInitiatorNameHA(){
		changeIscsiInitiatorName();
		getPeerService().changeIscsiInitiatorName();
	}

}
