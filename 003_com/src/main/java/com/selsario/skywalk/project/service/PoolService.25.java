package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.AutoForward.ForwardType;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.NpivStatus;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dto.HAStatus;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.network.dao.NetworkCommandExecutorBridge;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.PoolDependencyResult;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfView;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service(value = "poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {


	@Autowired
    FcService fcService;
	
	@Autowired
	VolumeService volumeService;
	
	@Autowired
	private BaseStmfService baseSTMFService;
	
	@Autowired
	private ClusterService clusterService;
	
	@Autowired
	private ProjectService projectService;
	
	@Autowired
	private CommonInfoService commonInfoService;
	
	@Autowired
    private ReplicationConfigService replicationConfigService;
	
	@Autowired
	private NetworkCommandExecutorBridge networkCommandExecutorBridge;
	
	/**
	 * This is matched as a substring of each resource's type to count the pools a node holds.
	 */
	public static String HA_PLUGIN_NAME = "HAStoragePlus";
	
	@Override
	@AutoForward(paramType=ForwardType.DATA_PATH)
	public synchronized void configureNPIVResources(String poolName, List<FcHbaPort> localPhysPorts, List<FcHbaPort> peerPhysPorts, boolean addDefaultVirtualMppings) {
		  String poolResourceGroupName = clusterService.getResourceGroupNameByPool(poolName);
		  // Without a resource group for the pool, nothing is changed, including target groups and
		  // ZFS properties.
		  if(poolResourceGroupName == null) {
			  logger.error("Unable to find pool resource - cannot configure NPIV resources for pool: {}", poolName);
			  return;
		  }
		  getPoolResource(poolName).getDataSource();
		  
		  clusterService.configureNPIVResources(poolName, localPhysPorts, peerPhysPorts);
		  
		  String defaultTargetGroupName = FcService.getDefaultNpivTargetGroupName(poolName);
		  TargetGroup targetGroup = new TargetGroup();
		  targetGroup.setTargetGroupName(defaultTargetGroupName);
		  targetGroup.getResourceGroupNameList().add(poolResourceGroupName);
		  // The default target group is created only if absent, so repeated calls reuse it.
		  if (baseSTMFService.checkTargetGroup(defaultTargetGroupName) == null) {
			  baseSTMFService.createTargetGroupNoSync(targetGroup);
		  }
		  

	      fcService.updateNpivTargetGroupMembers(poolName);
	      
	        if (addDefaultVirtualMppings) {
	            ZFSPool pool = null;
	            boolean updateCCR = false;
	            try {
		            pool = libzfs_2.getPool(poolName);
		            if (pool != null) {
		                ZFSObject zfsObject = libzfs_2.open(poolName + "/" + "Local");
		                List<ZFSFileSystem> projectList= zfsObject.children(ZFSFileSystem.class);
		                for (ZFSObject project : projectList) {
		                    String purpose = project.getUserProperty("com.selsario.zebi:purpose");
		                    String protocol = project.getUserProperty("com.selsario.zebi:protocol");
		                    // A project qualifies if its purpose is "custom" or its protocol
		                    // contains "FC". Volumes must match "FC" exactly.
		                    if ("custom".equals(purpose) || (protocol != null && protocol.contains("FC"))) {
		                        String npivStatus = project.getUserProperty("com.selsario.zebi:npiv_status");
		                        if (!NpivStatus.ENABLED.toString().equals(npivStatus)) {
		                            List<ZFSVolume> volumeList = project.children(ZFSVolume.class);
		                            for (ZFSVolume volume : volumeList) {
		                                if ("FC".equals(volume.getProtocol())) {
		                                    // Views are keyed by "hostGroup:targetGroup", so a
		                                    // duplicate pair keeps only the last view. The key
		                                    // also lets line 121 check whether the virtual mapping
		                                    // already exists.
		                                    Map<String, StmfView> sViewMap = new HashMap<String, StmfView>();
		                                    for (StmfView sView : LibStmf.listView(volume.getLuName())) {
		                                        String hgtg = sView.getHostGroup() + ":" +sView.getTargetGroup();
		                                        sViewMap.put(hgtg, sView);
		                                    }
		                                    for (StmfView sView : sViewMap.values()) {
		                                        if (!defaultTargetGroupName.equals(sView.getTargetGroup())) {
		                                            String virtualMapping = sView.getHostGroup() + ":" + defaultTargetGroupName;
		                                            // Skipping host groups that already map to the
		                                            // default NPIV target group means a rerun adds no
		                                            // duplicate views.
		                                            if (sViewMap.get(virtualMapping) == null) {
		                                            	try {
		                                            		volumeService.addView(volume.getLuName(), sView.getLun(), sView.getHostGroup(), defaultTargetGroupName, sView.getReadOnly(), volume.getName(), new short[]{});                                                
		                                            		updateCCR = true;
		                                            	} catch (Exception e){
		                                            		logger.error("Unable to add default fc virtual mapping.", e);
		                                            	}
		                                                
		                                            }
		                                        }
		                                    }
		                                }

		                                volume.dispose();
		                            }
		                            // The project is marked SUPPORTED once its FC volumes have
		                            // been walked, even if some views failed to add. Projects
		                            // already ENABLED are never revisited.
		                            project.setProperty("com.selsario.zebi:npiv_status", NpivStatus.SUPPORTED.toString());
		                        }
		                    }
		                    project.dispose();
		                }
		                
		                zfsObject.dispose();
		                zfsObject = libzfs_2.open(poolName);
		                // npiv_ready is set whenever the pool opens, even if no project needed
		                // changes. getNpivStatus reports NOT_SUPPORTED until this is set.
		                zfsObject.setProperty("com.selsario.zebi:npiv_ready", String.valueOf(true));
		                zfsObject.dispose();
		            }
	            } finally {
	            	if (pool != null) {
	            		pool.dispose();
	            	}
	            	// The CCR is updated once, after all views are added, and only if at least one
	            	// view was added. Because this runs in finally, it still happens when a later
	            	// project step throws.
	            	if (updateCCR) {
	            		baseSTMFService.updateCCR();
	            	}
	            }
	        }
	    }
    
	
	public void rebuildNpivResources(String poolName) {
		ZFSObject z  = libzfs_2.open(poolName);
		String defaultNpivPorts = z.getUserProperty("com.selsario.zebi:default_npiv_ports");
		z.dispose();
		if(!StringUtil.isEmpty(defaultNpivPorts)) {
			// Trailing empty strings are dropped by split, so the final '#' adds no entry. For
			// example, "p1:n1,m1,m2#p2#" yields p1 with node n1 and members m1 and m2, then p2
			// with no node or members.
			for(String portInfo : defaultNpivPorts.split("#")) {
				String portInfoArr[] = portInfo.split(",");
				FcHbaPort port = new FcHbaPort();
				port.setPoolName(poolName);
				String portAndNodeWWN[] = portInfoArr[0].split(":");
				port.setPortWWN(portAndNodeWWN[0]);
				if(portAndNodeWWN.length > 1) { port.setNodeWWN(portAndNodeWWN[1]); }
				for(int i=1; i<portInfoArr.length; i++) {
					port.getNpivMembers().add(portInfoArr[i]);
				}
				clusterService.createNpivPort(port);
			}
		}				
	}
	
	// Stored as "portWWN[:nodeWWN],member,member#..." per NPIV port
	@Override
	@AutoForward(paramType=ForwardType.DATA_PATH)
	public void storeNpivPortInfo(String poolName) {
		// Every entry ends with '#'. With no NPIV ports an empty string is stored, which
		// rebuildNpivResources treats as nothing to rebuild.
		StringBuilder sb = new StringBuilder();
		for (com.selsario.skywalk.ha.dto.Resource resource : clusterService.getNpivPortListByPool(poolName)) {
			sb.append(resource.getNpivPortWWN());
			if (!StringUtil.isEmpty(resource.getNpivNodeWWN())) {
				sb.append(":").append(resource.getNpivNodeWWN());
			}
			for (String member : resource.getNpivMembers()) {
				sb.append(",").append(member);
			}
			sb.append("#");
		}
		ZFSObject z = libzfs_2.open(poolName);
		z.setProperty("com.selsario.zebi:default_npiv_ports", sb.toString());
		z.dispose();
	}
	
	@Override
	@RemotingInclude
	@Secured("auth#")
	@AutoForward(paramType=ForwardType.DATA_PATH)
	public NpivStatus getNpivStatus(String poolName) {
        if (!fcService.isNpivSupported()) {
            return NpivStatus.NOT_SUPPORTED;
        }

        ZFSObject zfsObject = libzfs_2.open(poolName);
        
        try {
            String npivReady = zfsObject.getUserProperty("com.selsario.zebi:npiv_ready");
            // A missing property parses as false, so the result is NOT_SUPPORTED.
            if (!Boolean.parseBoolean(npivReady)) {
                return NpivStatus.NOT_SUPPORTED;
            }
        }
        finally {
            zfsObject.dispose();
        }
        
        // The status starts as ENABLED, so a pool with no custom or FC projects reports ENABLED.
        // One ENABLED project wins at once. Otherwise any qualifying project makes the result
        // SUPPORTED.
        NpivStatus status = NpivStatus.ENABLED;
        String parentPoolName = poolName + "/" + "Local";
        zfsObject = libzfs_2.open(parentPoolName);
        List<ZFSFileSystem> projectList= zfsObject.children(ZFSFileSystem.class);
        for (ZFSObject project : projectList) {
            String purpose = project.getUserProperty("com.selsario.zebi:purpose");
            String protocol = project.getUserProperty("com.selsario.zebi:protocol");
            if ("custom".equals(purpose) || (protocol != null && protocol.contains("FC"))) {
                String npivStatus = project.getUserProperty("com.selsario.zebi:npiv_status");
                if (NpivStatus.ENABLED.toString().equals(npivStatus)) {
                    status = NpivStatus.ENABLED;
                    break;
                }
                else {
                    status = NpivStatus.SUPPORTED;
                }
            }
        }
        
        for (ZFSObject project : projectList) {
            project.dispose();
        }
        
        zfsObject.dispose();
        
        return status;
    }

	
	@Override
	@RemotingInclude
	@Secured("auth#")
	@AutoForward(paramType=ForwardType.DATA_PATH)
	public PoolDependencyResult getPoolDependencyResult(String poolName, boolean active) {
		PoolDependencyResult result = new PoolDependencyResult();
		if (!active) {
			// For an inactive pool only the disk count is filled in, from its importable config.
			// If no config matches the name, every count keeps its default.
			for (PoolConfig poolConfig: getImportablePoolConfigList(false)) {
				if (poolConfig.getDevName().equals(poolName)) {
					result.setNumDisks(getUniqueDiskNames(poolConfig.getAllPoolDisksNames()).size());
					break;
				}
			}
		}
		else {
			Pool pool = new Pool();
			pool.setPoolName(poolName);
			PoolConfig poolConfig = getPoolConfig(pool);
			
			result.setNumDisks(getUniqueDiskNames(poolConfig.getAllPoolDisksNames()).size());
			
			List<Project> projectList = projectService.getLightProjectList(pool);
			result.setNumProjects(projectList.size());
			
			List<ReplicationConfig> replicationConfigList = replicationConfigService.getInBoundReplicationConfigList(pool);
			// Inbound replications are counted by distinct remote host, not by config.
			Set<String> replicationHosts = new HashSet<String>();
			for (ReplicationConfig config: replicationConfigList) {
				replicationHosts.add(config.getRemoteHost());
			}
			result.setNumReplicationHosts(replicationHosts.size());
		}	
		return result;
	}
	
	private Set<String> getUniqueDiskNames(List<String> diskNames) {
		Set<String> diskNameSet = new HashSet<String>();
		for (String dName: diskNames) {
			// Text from the first 's' or 'S' onward is dropped, so "c1t0d0s1" and "c1t0d0s2" count
			// as one disk, "c1t0d0".
			diskNameSet.add(dName.split("[sS]")[0]);
		}
		return diskNameSet;
	}
	
	 private String getPreferredNodeToAddPool(String poolName, boolean create) {
	    	try {
	    		HAStatus haStatus = this.clusterService.getHAStatus();
	    		ResourceGroup localRG = haStatus.getLocalResourceGroup();
	    		ResourceGroup peerRG = haStatus.getPeerResourceGroup();
	    		
	    		// For an existing pool with a stored resource group, that group's preferred node
	    		// is kept. Any name other than the local group's is taken as the peer.
	    		if (!create) {
	    			String rgName = commonInfoService.getProperty("resource_group_" + poolName); 
				 	if (!StringUtil.isEmpty(rgName)) {
				 		if (localRG.getGroupName().equals(rgName)) {
			    			return localRG.getPreferredNode();
			    		}
			    		else {
			    			return peerRG.getPreferredNode();
			    		}
				 	}
	    		}
	    		
	    		int localPoolCount = 0;
	    		for (com.selsario.skywalk.ha.dto.Resource r: localRG.getResourceList()) {
	    			if (r.getResourceType().contains(HA_PLUGIN_NAME)) {
	    				localPoolCount++;
	    			}
	    		}
	    		int peerPoolCount = 0;
	    		for (com.selsario.skywalk.ha.dto.Resource r: peerRG.getResourceList()) {
	    			if (r.getResourceType().contains(HA_PLUGIN_NAME)) {
	    				peerPoolCount++;
	    			}
	    		}
			 // Importable pools count toward the node whose resource group they were recorded
			 // under. Pools with no recorded group count for neither node.
			 for (PoolConfig config: getImportablePoolConfigList(false)) {
				 String rgName = commonInfoService.getProperty("resource_group_" + config.getDevName()); 
				 if (!StringUtil.isEmpty(rgName)) {
					 if (localRG.getGroupName().equals(rgName)) {
						 localPoolCount++;
					 }
					 else {
						 peerPoolCount++;
					 }
				 }
			 }
	    		
	    		String preferredNode = null;
	    		// The node holding fewer pools is chosen. For example, local 2 and peer 3 gives
	    		// the local node.
	    		if (localPoolCount < peerPoolCount) {
	    			preferredNode = localRG.getPreferredNode();
	    		}
	    		else if (peerPoolCount < localPoolCount) {
	    			preferredNode = peerRG.getPreferredNode();
	    		}
	    		else { // equal pool counts on both nodes
	    			// On a tie, the node whose group is "defaultResourceGroup1" is chosen.
	    			if (localRG.getGroupName().equals("defaultResourceGroup1")) {
	    				preferredNode = localRG.getPreferredNode();
		    		}
		    		else {
	        			preferredNode =  peerRG.getPreferredNode();
	            	}
	    		}
	    		
	    		return preferredNode;
	    	}
	    	catch (Exception e) {
	    		// Any failure, including a null HA status or group, is rethrown as ZebiException.
	    		throw new ZebiException("Error while evaluating preferred node for pool: " + poolName, e);
	    	}
	    }
	 
	 private HashMap<String,Disk> getAllDiskMap(){
			
			HashMap<String,Disk> diskMap = new HashMap<String,Disk>(); 
			List<Disk> diskList = getArayDisksList();
			
			for(Disk disk : diskList){
				// Disks are keyed by device id; a repeated id keeps the last disk.
				diskMap.put(disk.getDeviceId(), disk);
			}
			
			return diskMap; 
		}
	 
	 public String getNpivNodeWWN(String poolName) { 
		 	String wwnn = null;
		 	ZFSObject z = null;
		 	try {
			 	 	z = libzfs_2.open(poolName);
					wwnn = z.getUserProperty("com.selsario.zebi:npiv_node_wwn");
					// The node WWN is fetched over the network only when the pool has none stored.
					// It is then saved, so later calls read the property.
					if(StringUtil.isEmpty(wwnn)) {
						String rgName = clusterService.getResourceGroupNameByPool(poolName);
						//perform a network call in order to get wwnn
						wwnn = networkCommandExecutorBridge.getNpivWWN(rgName);
						z.setProperty("com.selsario.zebi:npiv_node_wwn", wwnn);
					}					
					return wwnn;
			} finally {
				if(z!= null) {
					z.dispose();
				}
			}
	  }
	 
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public void startScanPool(Pool pool) {
		int type = 1;
		scanPool(pool, type);
	}
	
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public void stopScanPool(Pool pool) {
		int type = 0;
		scanPool(pool, type);
	}
	
}
