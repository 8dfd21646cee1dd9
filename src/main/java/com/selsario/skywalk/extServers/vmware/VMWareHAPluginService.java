/*
 * Exposes VMware plugin operations as secured remote methods and hands each call to a plugin,
 * project, snapshot or delete service picked through lookups inherited from BaseJmxService. Calls
 * about one datastore or dataset go to the instance chosen by pool name or dataset path. Inventory
 * and host calls go to getService with true, which the code holds as the local service. When
 * haSupported() is true, several of them also call getService with false, held as the peer, and
 * combine both answers. Some combining calls log peer failures and return local data. Others let
 * the peer's exception reach the caller.
 */
package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseJmxService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.delete.service.IDeleteService;
import com.selsario.skywalk.extServers.vmware.dto.DatastoreAlarm;
import com.selsario.skywalk.extServers.vmware.dto.VMWareEntity;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWareMetricsBase;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareVM;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.IProjectService;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.ISnapshotService;
import com.selsario.skywalk.usageReports.dto.SubProjectUsageStat;
import com.vmware.vim25.Extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * The bean keeps no datastore state of its own, only injected collaborators. Its synchronized
 * methods lock this bean instance, so the three datastore-list methods run one at a time while
 * every other method may overlap with them.
 */
@Service("vmwareHAPluginService")
@RemotingDestination
public class VMWareHAPluginService extends BaseJmxService {

	/**
	 * Used only to log peer failures that are caught, so the local result can still be returned.
	 */
	@Logging
	private Logger logger;

	@Autowired
	private ClusterService clusterService;
	/**
	 * Supplies the plugin URL that isPluginConfigurationFileReadable passes to every service it
	 * checks.
	 */
	@Autowired
	private VMWarePluginRegService vmwarePluginRegService;
	@Autowired
	private NetworkService networkService;
	/**
	 * Used with authenticationService in deleteDatastoreSnapshots to load the account of the user
	 * who is making the call.
	 */
	@Autowired
	private UserAccountService userAccountService;
	@Autowired
	private AuthenticationService authenticationService;
	
	@RemotingInclude
	@Secured("auth#")
	public IVCPAPI_V2_0.DatastoreInfoObject provisionDatastore(VMWareZebiDatastore vmzd, String poolName, String projectName,
			boolean inheritNFSPropertiesFromProject, boolean inheritSANViewSettingsFromProject,
			VMWareServer currentServer, boolean bThinProvisioning) {

		// Routing uses the poolName argument as given, not a value read from vmzd, so the caller
		// must pass the pool the datastore belongs to.
		IVMWarePluginService pluginService = getServiceByPoolName(IVMWarePluginService.class, poolName );

		return pluginService.provisionDatastore(vmzd, poolName, projectName, inheritNFSPropertiesFromProject,
				inheritSANViewSettingsFromProject, currentServer, bThinProvisioning );
	}
	
	@RemotingInclude
	@Secured("auth#")
	public boolean datasetExists(String datasetPath) {
		IVMWarePluginService pluginService = getServiceByDatasetPath(IVMWarePluginService.class, datasetPath);
		return pluginService.datasetExists(datasetPath);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void deleteVMWareDatastore(VMWareZebiDatastore vmzd) { 
		// Routes by the subproject value, while rollback, clone and snapshot calls route by
		// getZfsDatasetPath.
		IVMWarePluginService pluginService = getServiceByDatasetPath(IVMWarePluginService.class, vmzd.getSubproject() );
		pluginService.deleteVMWareDatastore(vmzd);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void deleteShareOrVolume(String path) {
		// Existing clones are handled first by promoting a clone from the latest snapshot, and
		// only then is the path deleted. getCloneList walks clones of clones too, so a clone at
		// any depth triggers the promotion.
		if (getCloneList(path).size() > 0) {
			ISnapshotService snapshotService = getServiceByDatasetPath(ISnapshotService.class, path);
			snapshotService.promoteCloneFromLatestSnapshot(path);
		}
		IVMWarePluginService pluginService = getServiceByDatasetPath(IVMWarePluginService.class, path);
		pluginService.deleteShareOrVolume(path);
    }
	
	@RemotingInclude
	@Secured("auth#")
	public void rollbackToDatastoreSnapshot(VMWareZebiDatastore vz) {
		IVMWarePluginService pluginService = getServiceByDatasetPath(IVMWarePluginService.class, vz.getZfsDatasetPath());
		pluginService.rollbackToDatastoreSnapshot(vz);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public boolean cloneVMWareDatastoreSnapshot(VMWareZebiDatastore vz, String snapshotName, String cloneName, boolean isReadonlyClone, boolean isCloneFromShareSettings) { 
		IVMWarePluginService pluginService = getServiceByDatasetPath(IVMWarePluginService.class, vz.getZfsDatasetPath());
		return pluginService.cloneVMWareDatastoreSnapshot(vz, snapshotName, cloneName, isReadonlyClone, isCloneFromShareSettings);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public VMWareZebiDatastore mapMorefToZebiDatastore(String morType, String morValue, VMWareServer currentServer) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		// The peer is asked only when the local lookup returns null and HA is supported. A
		// non-null local match is returned without contacting the peer.
		VMWareZebiDatastore dataStore = localPluginService.mapMorefToZebiDatastore(morType, morValue, currentServer);
		if (dataStore == null && haSupported()) {
			try {
				// A peer failure is logged and swallowed, so the caller then gets null rather than
				// an exception.
				IVMWarePluginService peerPluginService = getService(IVMWarePluginService.class, false );
				dataStore = peerPluginService.mapMorefToZebiDatastore(morType, morValue, currentServer);
			} catch (Exception e) {
				logger.error("Unable to map moref to IntelliFlash Datastore from peer IntelliFlash", e);
			}
		}
		return dataStore;
	}
	
	@RemotingInclude
	@Secured("auth#")
	public synchronized List<VMWareZebiDatastore> getCurrentDatastoresOnZebi(VMWareServer currentServer) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		// The peer list is appended to this list, so the local service must return a modifiable
		// list. The result has local entries first, then peer entries, and duplicates are not
		// removed.
		List<VMWareZebiDatastore> list = localPluginService.getCurrentDatastoresOnZebi(currentServer);
		if (haSupported()) {
			try {
				IVMWarePluginService peerPluginService = getService(IVMWarePluginService.class, false );
				List<VMWareZebiDatastore> peerList = peerPluginService.getCurrentDatastoresOnZebi(currentServer);
				list.addAll(peerList);
			} catch (Exception e) {
				logger.error("Unable to get vmware datastore list from peer IntelliFlash", e);
			}
		}
		return list;
	}
	
	@RemotingInclude
	@Secured("auth#")
	public synchronized List<VMWareZebiDatastore> getCacheDatastoresOnZebi(VMWareServer currentServer) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		// Follows the same local-then-peer pattern as getCurrentDatastoresOnZebi. If the peer
		// fails, only local entries are returned.
		List<VMWareZebiDatastore> list = localPluginService.getCacheDatastoresOnZebi(currentServer);
		if (haSupported()) {
			try {
				IVMWarePluginService peerPluginService = getService(IVMWarePluginService.class, false );
				List<VMWareZebiDatastore> peerList = peerPluginService.getCacheDatastoresOnZebi(currentServer);
				list.addAll(peerList);
			} catch (Exception e) {
				logger.error("Unable to get vmware datastore list from peer zebi", e);
			}
		}
		return list;
	}
	
	@RemotingInclude
	@Secured("auth#")
	public synchronized List<VMWareZebiDatastore> getCurrentDatacenterDatastoresOnZebi(String datacenterName, VMWareServer currentServer) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		// The datacenter filter is applied by each service, and their results are concatenated in
		// the same local-then-peer order.
		List<VMWareZebiDatastore> list = localPluginService.getCurrentDatacenterDatastoresOnZebi(datacenterName, currentServer);
		if (haSupported()) {
			try {
				IVMWarePluginService peerPluginService = getService(IVMWarePluginService.class, false );
				List<VMWareZebiDatastore> peerList = peerPluginService.getCurrentDatacenterDatastoresOnZebi(datacenterName, currentServer);
				list.addAll(peerList);
			} catch (Exception e) {
				logger.error("Unable to get vmware datastore list from peer IntelliFlash", e);
			}
		}
		return list;
	}
	
	@RemotingInclude
	@Secured("auth#")
	public String createManualSnapshotForDatastore(String manualSnapshotName, String zfsDatasetPath, String quiesceOption) { 
		IVMWarePluginService pluginService = getServiceByDatasetPath(IVMWarePluginService.class, zfsDatasetPath);
		return pluginService.createManualSnapshotForDatastore(manualSnapshotName, zfsDatasetPath, quiesceOption);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public String deleteDatastoreSnapshots(String zfsDatasetName, List<Snapshot> deleteSnapshotList) {
		// The logged-in user's account is looked up before any deletion. An account with 2FA
		// enabled is refused with a ZebiException, and no snapshot is touched.
		String username = authenticationService.getLoggedInUserName();
		UserAccount user = userAccountService.validateUser(username);
        
        if (user.getIsUsing2FA()) 
        	throw new ZebiException("Invalid Request, 2FA is enabled for user " + username + ". Please try again as a user with 2FA disabled.");
        
		IVMWarePluginService pluginService = getServiceByDatasetPath(IVMWarePluginService.class, zfsDatasetName);
		return pluginService.deleteDatastoreSnapshots(zfsDatasetName, deleteSnapshotList);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void unmountInactiveClones(VMWareZebiDatastore vmzd, List<String> cloneList ) {
		IVMWarePluginService pluginService = getServiceByDatasetPath(IVMWarePluginService.class, vmzd.getZfsDatasetPath());
		pluginService.unmountInactiveClones(vmzd, cloneList );
	}
	
	@RemotingInclude
	@Secured("auth#")
	public List<Pool> getLightPoolList(boolean includeSystemPool) {
		// Pools come from the cluster service rather than a plugin instance, and the second
		// argument is always false here.
		return clusterService.getClusterPoolList(includeSystemPool, false);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public List<Project> getLightProjectList(Pool pool) {
		// The project service is chosen by the pool's own name, so the same pool object both
		// routes the call and is passed to the service.
		IProjectService projectService = getServiceByPoolName(IProjectService.class, pool.getPoolName() );
		return projectService.getLightProjectList(pool);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public List<Project> getLightProjectListForProtocol(Pool pool, String protocol) {
		IProjectService projectService = getServiceByPoolName(IProjectService.class, pool.getPoolName() );
		return projectService.getLightProjectListForProtocol(pool, protocol);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public List<Snapshot> getSnapshotListForPath(String path) {
		ISnapshotService snapshotService = getServiceByDatasetPath(ISnapshotService.class, path);
		return snapshotService.getSnapshotListForPathAll(path);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public List<String> getCloneList(String path) {
		// Returns the full transitive clone set, not just direct clones. See
		// getCompleteCloneListRecursive.
		return getCompleteCloneListRecursive(path);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public List<Snapshot> getCloneListForSnapshots(String path, List<Snapshot>deleteSnapshotList) {
		return getCompleteCloneListRecursiveForSnapshots(path, deleteSnapshotList);
	}
	
	/**
	 * Works depth-first by path. Direct clones are added first, then each clone's own clones,
	 * found through a new lookup routed by that clone's path. For example, if A has clones B and
	 * C, and B has clone D, the call on A yields [B, C, D]. The recursion ends at datasets with no
	 * clones, which give an empty list.
	 */
	private List<String> getCompleteCloneListRecursive(String path) {
		IDeleteService deleteService = getServiceByDatasetPath(IDeleteService.class, path);
		List<String> clones = deleteService.getCloneList(path);
    	List<String> completeClones = new ArrayList<String>();
    	if (clones.size() > 0) {
	    	completeClones.addAll(clones);
	    	for (String clone: clones) {
	    		completeClones.addAll(getCompleteCloneListRecursive(clone));
	    	}
    	}
    	return completeClones;
	}
	
	private List<Snapshot> getCompleteCloneListRecursiveForSnapshots(String path, List<Snapshot> deleteSnapshotList) {
		IDeleteService deleteService = getServiceByDatasetPath(IDeleteService.class, path);
		// The delete service returns the snapshots with their direct clones. These same objects
		// are changed in place and returned.
		List<Snapshot> snpashots = deleteService.getCloneListForSnapshots(path, deleteSnapshotList);
		List<String> completeClones = new ArrayList<String>();
		for (Snapshot sp : snpashots) {
			List<String> clones  = sp.getCloneList();
			// A new list is created for each snapshot so that clone lists are not shared between
			// snapshots.
			completeClones = new ArrayList<String>();
	    	// A snapshot with no clones keeps the list the delete service gave it. Only non-empty
	    	// lists are replaced by their expanded form.
	    	if (clones.size() > 0) {
		    	completeClones.addAll(clones);
		    	for (String clone: clones) {
		    		completeClones.addAll(getCompleteCloneListRecursive(clone));
		    	}
		    	sp.setCloneList(completeClones);
	    	}
		}
    	return snpashots;
	}
	
	@RemotingInclude
	@Secured("auth#")
	public List<VMWareVM> getVMStats(VMWareZebiDatastore vz) { 
		// Routed by subproject, as getUsageValues also is, not by the ZFS dataset path.
		IVMWarePluginService pluginService = getServiceByDatasetPath(IVMWarePluginService.class, vz.getSubproject());
		return pluginService.getVMStats(vz);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public String getEsxHostNameFromMoref(String selectedObjType, String selectedObjValue, VMWareServer currentServer) { 
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		String hostName = localPluginService.getEsxHostNameFromMoref(selectedObjType, selectedObjValue, currentServer);
		// Same fallback as mapMorefToZebiDatastore. The peer is asked only when the local lookup
		// returns null, and a peer failure leaves the result null.
		if (hostName == null && haSupported()) {
			try {
				IVMWarePluginService peerPluginService = getService(IVMWarePluginService.class, false );
				hostName = peerPluginService.getEsxHostNameFromMoref(selectedObjType, selectedObjValue, currentServer);
			} catch (Exception e) {
				logger.error("Unable to map moref to HostSystem from peer IntelliFlash", e);
			}
		} 
		return hostName;
	}
	
	@RemotingInclude
	@Secured("auth#")
	public <T extends VMWareEntity> List<? extends VMWareMetricsBase> getLastHalfHourData(T t ) { 
		// Performance data comes only from the local service. The peer is never consulted, even
		// when HA is supported.
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		return localPluginService.getLastHalfHourData(t);  
	}
	
	@RemotingInclude
	@Secured("auth#")
	public <S extends VMWareEntity> VMWareMetricsBase getLatestPerformance(S s ) { 
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		return localPluginService.getLatestPerformance(s);  
	}
	
	@RemotingInclude
	@Secured("auth#")
	public List<VMWareHost> getESXServers(VMWareServer currentServer, boolean includeDetails) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		return localPluginService.getESXServers(currentServer, includeDetails);
	}
	
	/**
	 * This is the only method here guarded by an access rule other than "auth#".
	 */
	@RemotingInclude
	@Secured("method#app_aware/vmware#update")
	public void saveEsxSettings(VMWareServer currentServer, VMWareHost newEsxServer) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		localPluginService.saveEsxSettings(currentServer, newEsxServer);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public VMWareHost getEsxSettings(VMWareServer currentServer, VMWareHost esxServer) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		return localPluginService.getEsxSettings(currentServer, esxServer);
	}
	
	public Extension[] getVmwareExtensionList(VMWareServer server) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		return localPluginService.getVmwareExtensionList(server);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void addEsxSatpRules(VMWareServer currentServer, VMWareHost esxServer) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		localPluginService.addEsxSatpRules(currentServer, esxServer);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public SubProjectUsageStat getUsageValues(VMWareZebiDatastore vz) { 
		IVMWarePluginService pluginService = getServiceByDatasetPath(IVMWarePluginService.class, vz.getSubproject());
		return pluginService.getUsageValues(vz);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public boolean isFCSupportedOnZebi() {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		return localPluginService.isFCSupportedOnZebi();
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void isPluginConfigurationFileReadable() {
		// The same URL is checked on the local service and then, with HA, on the peer. Neither
		// call is wrapped in try/catch, so a failure on either side reaches the caller.
		String externalUrl = vmwarePluginRegService.getPluginUrl_V1();
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		localPluginService.isPluginConfigurationFileReadable(externalUrl);
		if (haSupported()) {
			IVMWarePluginService peerPluginService = getService(IVMWarePluginService.class, false );
			peerPluginService.isPluginConfigurationFileReadable(externalUrl);
		}
	}
	
	@RemotingInclude
	@Secured("auth#")
	public List<String> getServiceIPList(String poolName) {
		// Service IPs come from the network service by pool name, without any plugin routing.
		return networkService.getServiceIPListByPool(poolName);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void resizeDatastore(VMWareZebiDatastore vmzd, double newSize, String newSizeMetric) { 
		// The pool name is the subproject text before its first "/". For example, "pool1/proj/ds"
		// routes to "pool1". A subproject without "/" makes indexOf return -1 and substring throw
		// StringIndexOutOfBoundsException.
		IVMWarePluginService pluginService = getServiceByPoolName(IVMWarePluginService.class, vmzd.getSubproject().substring(0, vmzd.getSubproject().indexOf("/")));
		pluginService.resizeDatastore(vmzd, newSize, newSizeMetric);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void createDiskUsageAlarm(VMWareZebiDatastore vmzd) {
		// Derives the pool name the same way as resizeDatastore, so the same "/" requirement
		// applies.
		IVMWarePluginService pluginService = getServiceByPoolName(IVMWarePluginService.class, vmzd.getSubproject().substring(0, vmzd.getSubproject().indexOf("/")));
		pluginService.createDiskUsageAlarm(vmzd);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public String isOverwriteEsxHbaChapAndZebiTargetChapSettingsPossible(VMWareZebiDatastore vmzd, String poolName, String projectName, VMWareServer currentServer ) {
		// Routed by the poolName argument, like provisionDatastore, whose inputs this check
		// mirrors.
		IVMWarePluginService pluginService = getServiceByPoolName(IVMWarePluginService.class, poolName);
		return pluginService.isOverwriteEsxHbaChapAndZebiTargetChapSettingsPossible(vmzd, poolName, projectName, currentServer);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public boolean checkEsxSshStatus(VMWareServer currentServer, VMWareHost esxServer) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		return localPluginService.checkEsxSshStatus(currentServer, esxServer);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void startEsxSshService(VMWareServer currentServer, VMWareHost esxServer) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		localPluginService.startEsxSshService(currentServer, esxServer);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void stopEsxSshService(VMWareServer currentServer, VMWareHost esxServer) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		localPluginService.stopEsxSshService(currentServer, esxServer);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void unmap(VMWareZebiDatastore vmzd, String username, String password, String number) { 
		// Pool routing is the same as in resizeDatastore. The credentials and number are passed on
		// untouched.
		IVMWarePluginService pluginService = getServiceByPoolName(IVMWarePluginService.class, vmzd.getSubproject().substring(0, vmzd.getSubproject().indexOf("/")));
		pluginService.unmap(vmzd, username, password, number);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public List<VMWareVM> getVMListAndItsFileInfoForAllDatastores(VMWareServer vmwareServer) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		List<VMWareVM> localList = localPluginService.getVMListAndItsFileInfoForAllDatastores(vmwareServer);
		// Unlike the datastore-list methods, a peer failure here is not caught, and HA mode fails
		// as a whole.
		if (haSupported()) {
			IVMWarePluginService peerPluginService = getService(IVMWarePluginService.class, false );
			List<VMWareVM> peerList = peerPluginService.getVMListAndItsFileInfoForAllDatastores(vmwareServer);
			// Entries are keyed by entity name, so local and peer reports of the same VM collapse
			// into one entry. In HA mode, VMs without a name are dropped from both sides.
			HashMap<String, VMWareVM> idMap = new HashMap<>();
			for (VMWareVM localVM : localList) {
				if (localVM.getEntityName() != null) {
					idMap.put(localVM.getEntityName(), localVM);
				}
			}
			for (VMWareVM peerVM : peerList) {
				if (peerVM.getEntityName() == null) {
					continue;
				}
				if (idMap.containsKey(peerVM.getEntityName())) {
					String id = peerVM.getEntityName();
					VMWareVM localVM = idMap.get(id);
					// When both sides report a name, the local VM's merge result replaces the map
					// entry. For example, local {vm1} and peer {vm1, vm2} give two entries: merged
					// vm1 and the peer's vm2.
					idMap.put(id, localVM.merge(peerVM));
				} else {
					idMap.put(peerVM.getEntityName(), peerVM);
				}
			}
			List<VMWareVM> ret = new ArrayList<>();
			// Order follows HashMap iteration, not the order of the source lists.
			ret.addAll(idMap.values());
			return ret;
		} else {
			// Without HA, the local list is returned as is, including any VMs whose entity name is
			// null.
			return localList;
		}
	}
	
	@RemotingInclude
	@Secured("auth#")
	public String getMgmtName() {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		return localPluginService.getMgmtName();
	}
	
	@RemotingInclude
	@Secured("auth#")
	public DatastoreAlarm retrieveAlarmList(VMWareZebiDatastore vmzd) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		return localPluginService.retrieveAlarmList(vmzd);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void updateUsageAlarm(VMWareZebiDatastore vmzd) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		localPluginService.updateUsageAlarm(vmzd);
	}
	
	@RemotingInclude
	@Secured("auth#")
	@Deprecated
	public void updateSelsarioUsageAlarm(VMWareZebiDatastore vmzd) {
		// Kept for compatibility but deprecated. It goes to the local service only, like
		// updateUsageAlarm.
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		localPluginService.updateSelsarioUsageAlarm(vmzd);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void reconfigureUsageAlarm(String alarm, VMWareZebiDatastore vmzd) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		localPluginService.reconfigureUsageAlarm(alarm, vmzd);
	}
	
	@RemotingInclude
	@Deprecated
	@Secured("auth#")
	public void deleteUsageAlarm(String alarm, VMWareZebiDatastore vmzd) {
		// This overload takes an alarm name and is deprecated. The overload below takes only the
		// datastore.
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		localPluginService.deleteUsageAlarm(alarm, vmzd);
	}
	
	@RemotingInclude
	@Secured("auth#")
	public void deleteUsageAlarm(VMWareZebiDatastore vmzd) {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		localPluginService.deleteUsageAlarm(vmzd);
	}
	
	@Secured("auth#")
	public Map<String, Map<String, String>> fetchAllDiskLuIDs() {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		// The result is keyed by protocol, and each value maps disk entries from that service. The
		// peer's maps are folded into these local maps, which must therefore be modifiable.
		Map<String, Map<String, String>> res = localPluginService.fetchAllDiskLuIDs();
		if (haSupported()) {
			IVMWarePluginService peerPluginService = getService(IVMWarePluginService.class, false );
			Map<String, Map<String, String>> peerRes = peerPluginService.fetchAllDiskLuIDs();
			// Both results must hold "iSCSI" and "FC" keys, or get returns null and the forEach
			// throws NullPointerException. putIfAbsent keeps the local value whenever both sides
			// have the same key. Any other protocol key in the peer result is ignored.
			for (String protocol: new String[]{"iSCSI","FC"}) {
				peerRes.get(protocol).forEach(res.get(protocol)::putIfAbsent);
			}
		}
		return res;
	}
	
	@Secured("auth#")
	public Map<String, String> fetchAllSharepath() {
		IVMWarePluginService localPluginService = getService(IVMWarePluginService.class, true );
		// Peer failures are not caught here either, so any exception from the peer propagates.
		Map<String, String> res = localPluginService.fetchAllSharepath();
		if (haSupported()) {
			IVMWarePluginService peerPluginService = getService(IVMWarePluginService.class, false );
			Map<String, String> peerRes = peerPluginService.fetchAllSharepath();
			// Only share paths whose keys are missing locally are added. For a key present on both
			// sides, the local value is kept.
			peerRes.forEach(res::putIfAbsent);
		}
		return res;
	}
}
