/*
 * Persists sync-replication records and drives the storage-side steps of keeping a project
 * replicated between two arrays. Partner, quorum and pool-pair records live in shared DAOs, and
 * each write is followed by ccrService.sync on the matching table. Per-pool config and status rows
 * go through DAOs taken from the pool's PoolResource. Internal iSCSI connections are planned by
 * probing which local floating IPs reach each remote IP, keeping the fastest links and spreading
 * local IPs across remote targets, then running intIscsi.sh commands locally and replaying them on
 * the peer node. LU sync states are changed through LibStmf, and giveOver, takeover and
 * stopSyncReplicationConfig combine these with partner-array calls, quorum ownership updates,
 * LibSrgm heartbeats and host HBA rescans.
 */
package com.selsario.skywalk.syncreplication.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.service.MigrationHelperService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationConfigDao;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationStatusDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepPairPartnerDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepPoolPairDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepQuorumDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStates;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationTask;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.solaris.lib.srgm.LibSrgm;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import com.selsario.solaris.lib.stmf.StmfView;
import com.selsario.solaris.lib.stmf.jna.stmfViewEntry;
import com.vmware.vim25.mo.Task;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * SyncReplicationHelperService Helper operations for sync replication: configuration and status persistence,
 * internal iSCSI target setup, LU sync state changes and giveover/takeover.
 */
@Service("syncReplicationHelperService")
@RemotingDestination
public class SyncReplicationHelperService extends BaseZFSService implements ISyncReplicationHelperService {
	
	/**
	 * The partner, pool-pair and quorum DAOs are injected directly and are not per pool; every
	 * method that writes through them calls ccrService.sync on the matching table afterwards.
	 */
	@Autowired
	SyncRepPairPartnerDao syncRepPairPartnerDao;
	@Autowired
	SyncRepPoolPairDao syncRepPoolPairDao;	
	@Autowired
	SyncRepQuorumDao syncRepQuorumDao;	
	@Autowired
	PoolResourceService poolResourceService;
	@Autowired
	PoolService poolService;
	@Autowired
	SubProjectService subProjectService;
	@Autowired
	VolumeService volumeService;
	@Autowired
	ServiceManager serviceManager;
	@Autowired
	BaseStmfService baseSTMFService;
	@Autowired
	ClusterService clusterService;
	@Autowired
	IscsiService iscsiService;
	@Autowired
	CCRService ccrService;
	@Autowired
	ProjectService projectService;
	@Autowired
    SnapshotService snapshotService;
	@Autowired
	QuorumService quorumService;
	@Autowired
	private SystemInfoService systemInfoService;
	@Autowired
    private AuthenticationService authService;
	@Autowired
	private VMWareAccessService vmwareAccessService;
	@Autowired
	private MigrationHelperService migrationHelperService;
	@Autowired
	private DeleteService deleteService;
	@Autowired
	SyncReplicationService syncReplicationService;
	@Autowired
    private InetAddressService inetAddressService;
	@Autowired
	SyncrepGroupManagerService syncrepGroupManagerService;
	@Autowired
	private MigrationService migrationService;

    /** Name of the script for iscsi code. */
    private static final String SCRIPT_INT_ISCSI = "intIscsi.sh";
    /** Prefix for naming of hostgroups for sync replication. */
    public static final String ISCSI_INTERNAL_HOSTGROUP_PREFIX = "iscsi-hg-internal-";
    
    /**
     * Read as milliseconds in two places: it is the socket timeout passed to
     * inetAddressService.isReachable, and it is the length of the polling window in wizard mode of
     * getReachableRemoteIPToLocalIPsMap. Injection replaces the 15000 initializer.
     */
    @Value("${socket.test.connect.timeout}")
    private int CONNECT_TIMEOUT = 15000;
    
    /**
     * Total number of local-IP picks getTargetMap makes across all remote IPs, so it caps how many
     * connections setTarget sets up per target. With a value of zero no picks are made and
     * setTarget ends with no commands.
     */
    @Value("${syncrep.max.connection.settarget}")
    public int syncRepMaxConnectionSetTarget;
    
    /**
     * Given in seconds; takeover multiplies it by 1000 before comparing it with the quorum's
     * timeElapsedMs. For example, 30 becomes 30000, so a peer last seen 45000 ms ago counts as
     * stale.
     */
    @Value("${syncrep.quorum.getPeerArrayStatusTimeout.seconds}")
	private int getPeerArrayStatusTimeout;    
    	

    /**
	 * Saves the Sync Rep partner
	 *
	 * @param entity : the SyncRepPartnerConfig to save
	 */
	@Override
	public void saveSyncRepPartner(SyncRepPartnerConfig entity) {
		try {
			// The partner row is keyed by partner host name. A missing row is inserted, a row
			// equal to the entity returns early without a CCR sync, and any other row is
			// overwritten.
			SyncRepPartnerConfig partner = syncRepPairPartnerDao.findByPeer(entity.getPartnerHostName());
			if(partner == null) {
				logger.debug("Adding syncRep partner {}", entity.getPartnerHostName());
				syncRepPairPartnerDao.addSyncRepPartner(entity);
			} else {
				// Depends on SyncRepPartnerConfig.equals. An unchanged entity skips both the DB
				// write and the sync, so saving again is cheap.
				if(partner.equals(entity))
					return;
				
				logger.debug("Updating syncRep partner {}", entity.getPartnerHostName());
				syncRepPairPartnerDao.update(entity);
			}
			logger.info("Sync partner entry to peer node");
			// Runs only after an insert or update. A failure here is wrapped in the same
			// SyncRepException as a DB failure, so the caller cannot tell which step failed.
			ccrService.sync("syncrep_partner");
		} catch (Exception e) {
			throw new SyncRepException("Unable to save syncRep partner", e);
		}
    }
	
	/**
	 * Saves the Sync Rep Quorum
	 *
	 * @param entity : the SyncRepQuorumConfig to save
	 */
	@Override
	public void saveQuorumWitness(SyncRepQuorumConfig entity) {
		try {
			logger.debug("Adding syncRep quorum {}", entity.getHostName());
			// No lookup is done first, unlike saveSyncRepPartner. Whether a second witness
			// replaces the first or is added beside it depends on the DAO.
			syncRepQuorumDao.addSyncRepQuorumWitness(entity);
			logger.info("Sync quorum witness entry to peer node");
			ccrService.sync("syncrep_quorum");
		} catch (Exception e) {
			throw new SyncRepException("Unable to save syncRep quorum", e);
		}
    }
	/**
	 * Saves the Sync Rep pool Pair
	 *
	 * @param syncRepPairConfigs : the SyncRepPoolPairConfig list to save
	 */
	@Override
	public void savePoolPair(List<SyncRepPoolPairConfig> syncRepPairConfigs) {
		try {
			logger.debug("Adding syncRep pool pair.");
			// The whole list is handed to the DAO in one call, and the table is synced once
			// afterwards rather than once per pair.
			syncRepPoolPairDao.addSyncRepPoolPair(syncRepPairConfigs);
			logger.info("Sync pool pair entry to peer node");
			ccrService.sync("syncrep_pool_pair");
		} catch (Exception e) {
			throw new SyncRepException("Unable to save syncRep pool pair", e);
		}
    }
	/**
	 * Saves the Sync Rep Data Replication Configuration.
	 *
	 * @param poolName : poolName of DB being updated
	 * @param config : the SyncReplicationConfig to save
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationConfig saveConfiguration(String poolName, SyncReplicationConfig config) {
		SyncReplicationConfig existingConfig = null;
		// Config rows live in the pool's own database. Each pool-scoped method here resolves the
		// PoolResource first and takes the DAO from it, so poolName must name a pool that can be
		// resolved on this node.
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationConfigDao configDao = poolResource.getDao(JdbcSyncReplicationConfigDao.class);
		config.setActive(config.isActive());
		// The guid is the identity of a config. A missing guid inserts and an existing one
		// updates, and the returned object is whatever the DAO gives back, not the argument.
		existingConfig = configDao.findByGuid(config.getGuid());
		if (existingConfig == null) {
			logger.info("Inserting new sync replication config : {} in DB.",config);
			existingConfig = configDao.insert(config);
		} else {
			logger.info("Sync replication config : {} already exist in DB.",config);
			existingConfig = configDao.update(config);
		}
		
		return existingConfig;
    }
	
	/**
	 * Delete the Sync Rep Data Replication Configuration.
	 *
	 * @param poolName : poolName of DB being updated
	 * @param config : SyncReplicationConfig to delete
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void deleteConfiguration(String poolName, SyncReplicationConfig config) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationConfigDao configDao = poolResource.getDao(JdbcSyncReplicationConfigDao.class);
		// No existence check is made here. Compare deleteSyncReplicationConfig, which does the
		// same delete but logs failures instead of throwing.
		configDao.delete(config);
    }

	/**
	 * Saves the Sync Rep Data Replication Status.
	 *
	 * @param poolName : poolName of DB being updated
	 * @param status : SyncReplicationStatus to save
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationStatus saveStatus(String poolName, SyncReplicationStatus status) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationStatusDao statusDao = poolResource.getDao(JdbcSyncReplicationStatusDao.class);
		// Each call inserts a new status row. The argument is replaced by the DAO's returned
		// object, so the caller gets the stored version (for example with DB-assigned fields).
		status = statusDao.insert(status);
		
		return status;
    }

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public List<SyncReplicationStatus> saveStatusList(String poolName, List<SyncReplicationStatus> statusList) {
		// The empty list is a placeholder; it is replaced by the insertAll result.
		List<SyncReplicationStatus> dbStatusList = new ArrayList<SyncReplicationStatus>();
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationStatusDao statusDao = poolResource.getDao(JdbcSyncReplicationStatusDao.class);
		dbStatusList = statusDao.insertAll(statusList);
		
		return dbStatusList;
	}

	/**
	 * Update the project level replication status in database
	 *
	 * @param poolName : poolName of DB being updated
	 * @param status : SyncReplicationStatus to update
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationStatus updateProjectLevelStatus(String poolName, SyncReplicationStatus status) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationStatusDao statusDao = poolResource.getDao(JdbcSyncReplicationStatusDao.class);
		// Status rows come at two levels, one per project and one per dataset under it. This
		// method writes only the project row; the dataset rows go through updateDatasetLevelStatus
		// or updateAllDatasetLevelStatus.
		status = statusDao.updateProjectLevelStatus(status);

		return status;
    }
	
	/**
	 * Update the SRG config in database
	 *
	 * @param poolName : poolName of DB being updated
	 * @param guid : guid of config being updated
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationConfig updateSyncrepConfig(String poolName, String guid) {
		// The config is re-read by guid through syncReplicationService and written back through
		// the pool's DAO, so the update carries the stored values rather than any caller-supplied
		// changes.
		SyncReplicationConfig config = syncReplicationService.getSyncReplicationConfigByGuid(poolName, guid);
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationConfigDao configDao = poolResource.getDao(JdbcSyncReplicationConfigDao.class);
		config = configDao.update(config);

		return config;
    }
	
	/**
	 * Update the syncrep config active status in database
	 *
	 * @param poolName : poolName of DB being updated
	 * @param config : SyncReplicationConfig to update
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationConfig updateActiveStatus(String poolName, SyncReplicationConfig config) {
		logger.debug("Updating active status as {} for config {}", config.isActive(), config);
		
		// Captured before the DAO call because config is reassigned to the DAO's return value on
		// the next lines. Every volume's datastore affinity is then pointed at this host name.
		String partnerHostName = config.getPartnerHostName();
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationConfigDao configDao = poolResource.getDao(JdbcSyncReplicationConfigDao.class);
		// Writes only the active flag. The config is then re-read by guid, and that copy, not the
		// DAO's return value, decides which volumes have their VMware datastore affinity updated.
		config = configDao.updateActiveStatus(config);
		SyncReplicationConfig syncrepConfig = syncReplicationService.getSyncReplicationConfigByGuid(poolName, config.getGuid());
		List<Volume> volumeList = getIncludedDatasetList(syncrepConfig);
		// One setDSArrayAffinity call per included volume, using the LU name. This runs on every
		// active-status change, including the local deactivation in giveOver and in
		// setRsyncModeAndUpdateConfig.
		volumeList.forEach(v -> 
		{
			logger.trace("updateActiveStatus: Updating array Affinity vmwareAccessService.setDSArrayAffinity({}, {})", 
					v.getLuName(), partnerHostName);
			logger.info("updateActiveStatus: Updating array Affinity vmwareAccessService.setDSArrayAffinity({}, {})", 
					v.getLuName(), partnerHostName);
			vmwareAccessService.setDSArrayAffinity(v.getLuName(), partnerHostName); 
		});
		
		return config;
    }
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<SyncReplicationStatus> updateAllDatasetLevelStatus(String poolName, List<SyncReplicationStatus> statusList) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationStatusDao statusDao = poolResource.getDao(JdbcSyncReplicationStatusDao.class);

		// Batch form of updateDatasetLevelStatus. The returned list is the DAO's result.
		return statusDao.updateAllDatasetLevelStatus(statusList);
	}
	/**
	 * Updates the dataset level Sync Rep Data Replication Status.
	 *
	 * @param poolName : poolName of DB being updated
	 * @param status : SyncReplicationStatus to update
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationStatus updateDatasetLevelStatus(String poolName, SyncReplicationStatus status) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationStatusDao statusDao = poolResource.getDao(JdbcSyncReplicationStatusDao.class);
		
		// Updates one dataset-level row; the parent project row is left alone.
		return statusDao.updateDatasetLevelStatus(status);
    }	

	/*
	 * SyncReplication helper methods
	 */

	/**
	 * Scan sync-replicated LUN through the internal iSCSI script.
	 *
	 * @return the trimmed output of the scan command
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public String scanLun(String poolName, String luName) {
		// The script takes a verb and the LU name. For LU "X" the command is "scan X".
		String command = "scan "+luName;
		String response =  commandExecutor.executeCBCommandString(command, SCRIPT_INT_ISCSI);
		// The exit status is read from commandExecutor right after the call, so it belongs to this
		// command. A non-zero status means the partner could not be reached, and the raw response
		// is only logged at debug level.
		int exitStatus = commandExecutor.getExitStatus();
		if (exitStatus != 0) {
			logger.debug("Command: " + command + "failed with response: " + response+". Unable to reach sync replication partner. Please check network connectivity.");
			throw new SyncRepException("Failed to scan LUN: " + luName + ". Unable to reach sync replication partner. Please check network connectivity.");
        }
		
		// The trimmed output is used by getLatestCommonSnapAndRollback as the destination volume's
		// migration peer name.
		return response.trim();
	}
    
	@Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void addInternalMappingOnVolume(String volPath, String partnerArrayGuid) {
		// Builds the view the volume needs for internal replication: the internal host group for
		// the partner array guid, plus the target group of the pool's default internal iSCSI
		// target (the true flag).
		Volume vol = (Volume) subProjectService.getSubProject(volPath);
		HostGroup internalHG = getInternalIscsiHostGroup(partnerArrayGuid);
		IscsiTarget internalTarget = poolService.getDefaultIscsiTarget(vol.getPoolName(), true);
		
		ITView internalITView = new ITView();
		internalITView.setHostGroup(internalHG);
		internalITView.setTargetGroup(internalTarget.getTargetGroup());
 
		// Uses ITView.equals against the volume's existing views, so calling this again does not
		// add a second internal view. The LUN number comes from the new ITView's default.
		if(!vol.getViewList().contains(internalITView)) {
			volumeService.addView(vol.getLuName(), internalITView.getLunNbr(), internalITView.getHostGroup().getHostGroupName(), internalITView.getTargetGroup().getTargetGroupName(), 
					internalITView.getReadOnly(), vol.getZfsDataSetName());
		}    
	}
	
	/**
     * This method is used to get the host-group for sync replication.
     *
     * @param arrayGuid guid of the array where host-group was created.
     *
     * @return internal iSCSI host-group
     */
   
    public HostGroup getInternalIscsiHostGroup(String arrayGuid) {
		// Only builds an in-memory DTO carrying the derived name and the iSCSI protocol; nothing
		// is created in STMF here. For a guid "g1" the name is "iscsi-hg-internal-g1".
		HostGroup hg = new HostGroup();
		hg.setHostGroupName(getInternalHostGroupName(arrayGuid));
		hg.setIntendedProtocol("iSCSI");
		
        return hg;
    }
    
    /**
     * This method will return the internal HostGroup Name for Sync Replication.
     *
     * @param arrayGuid unique guid of the array on which HostGroup is created.
     *
     * @return Name of the internal Host-Group.
     */
    private String getInternalHostGroupName(String arrayGuid) {
        // This prefix-plus-guid rule is also matched by cleanupRemoteTargets, which writes the
        // prefix out as a literal.
        return ISCSI_INTERNAL_HOSTGROUP_PREFIX + arrayGuid;
    }
    
    /**
     * When haSupported() is true the lookup runs on a one-thread executor and waits up to 120 s.
     * Any failure there, including a timeout, becomes a ZebiException. Without HA it runs on the
     * caller's thread, and a SyncRepException from getInternalInitiatorList propagates unwrapped.
     */
    public List<String> getInternalInitiatorListAsync() {
    		List<String> initiatorList = new ArrayList<>();
    		if (haSupported()) {
    			logger.trace("calling async getInternalInitiatorListstart");
    			ExecutorService executor = Executors.newFixedThreadPool(1);
    			try {
    				Callable<List<String>> task = new Callable<List<String>>() {
    					@Override
    					public List<String> call() {
    						List<String> initiatorListThread = new ArrayList<String>();

    						try {
    							// The system role is granted inside the task because the task runs
    							// on the executor's thread, not on the caller's.
    							authService.grantSystemRole();
    	    						initiatorListThread = getInternalInitiatorList();
    	    							    	    					
    							return initiatorListThread;
    						} catch (Exception e) {
    							logger.error("Unexpected gathering internal initiator list", e);
    							throw e;
    						}
    	                    }
    	                };

    	            Future<List<String>> fut = executor.submit(task);
    	            // On a timeout the future is not cancelled, and the finally block only calls
    	            // shutdown, which does not interrupt a running task, so the lookup may go on
    	            // in the background.
    	            initiatorList = fut.get(120, TimeUnit.SECONDS);
    	        } catch (Exception ex) {
					logger.error("Failed to get internal initiators (async)", ex);
    	            throw new ZebiException("Failed to get internal initiators (async)", ex);
    	        } finally {
    	            executor.shutdown();
    	        }
    	    } else {
    	    		initiatorList = getInternalInitiatorList();
    	    }
        	return initiatorList;
    	}
    
    /**
     * Same pattern as getInternalInitiatorListAsync: with HA, a one-thread executor, the system
     * role granted on that thread, a 120 s wait and every failure wrapped in ZebiException;
     * without HA, a direct lookup.
     */
    public Volume getVolumeByPathAsync(String path) {
		Volume volume = null;
		if (haSupported()) {
			logger.trace("calling async getVolumeByPath start");
			ExecutorService executor = Executors.newFixedThreadPool(1);

			try {
				Callable<Volume> task = new Callable<Volume>() {
					@Override
					public Volume call() throws Exception {
						Volume vol = null;

						try {
							authService.grantSystemRole();
							vol = (Volume) subProjectService.getSubProject(path);

							return vol;
						} catch (Exception e) {
							logger.error("Unexpected gathering volume by path", e);
							throw e;
						}
					}
				};

				Future<Volume> fut = executor.submit(task);
				volume = fut.get(120, TimeUnit.SECONDS);
			} catch (Exception ex) {
				logger.error("Failed to get volume by path:{}", path, ex);
				throw new ZebiException("Failed to volume by path (async)", ex);
			} finally {
				executor.shutdown();
			}
		} else {
			volume  = (Volume) subProjectService.getSubProject(path);
		}
		return volume;
	}
    
    public List<String> getInternalInitiatorList() {
    	// The list always holds the local initiator first and the peer node's second.
    	List<String> initiatorList = new ArrayList<>();
    	// This call is outside the try, so a local failure surfaces as the SyncRepException from
    	// getInternalInitiator itself. Only the peer call below is rewrapped.
    	String localinitiator = getInternalInitiator();
    	initiatorList.add(localinitiator);
     	try {
     		// The same method runs on the peer node through serviceManager, giving that node's
     		// initiator name from its own script run.
     		String remoteinitiator = serviceManager.getPeerService(ISyncReplicationHelperService.class).getInternalInitiator();
     		initiatorList.add(remoteinitiator);
     		
    		return initiatorList;
			} catch (Exception e) {
	 			throw new SyncRepException("Unable to get internal iSCSI initiator from peer node.", e);
	 		}
    }
    
    /**
     * Get the initiator name (IQN) of the globalzone.
     *
     * @return Initiator name for the globalzone.
     */
    @Override
    public String getInternalInitiator() {

        // Runs the "getInitiatorName" verb of intIscsi.sh. A non-zero exit status throws, and the
        // output is trimmed before being returned.
        String response = commandExecutor.executeCBCommandString("getInitiatorName", SCRIPT_INT_ISCSI);
        int exitStatus = commandExecutor.getExitStatus();
        if (exitStatus != 0) {
            throw new SyncRepException("Failed to get Initiator name.");
        }

        return response.trim();
    }
    
    /**
     * Create the internal hostgroup and add the list of the initiators.
     *
     * @param hostList host list to be added to hostgroup(optional).
     *
     * @param arrayGuid guid of the array where host-group is created.
     *
     */
    
	 public void createInternalInitiatorGroup(List<String> hostList, String arrayGuid) {
	        boolean error = false;

	        // The group name is derived from arrayGuid exactly as getInternalIscsiHostGroup does,
	        // so the group filled here is the one used by addInternalMappingOnVolume.
	        baseSTMFService.updateHostGroupMembers(getInternalHostGroupName(arrayGuid), hostList, error);
	    }
    
    /**
     * Bind all non HA floating interfaces to internal target.
     *
     * @param poolName name of the pool.
     * @param floatingIps list of non HA floating Ips.
     */
    
    public void updateInternalTarget(String poolName, List<String> floatingIps) {
        IscsiTarget internalTarget;
        List<String> tpgs = new ArrayList<String>();
        // Asks for the pool's default internal target (the true flag). If none exists, both
        // branches below are skipped and nothing is saved.
        internalTarget = poolService.getDefaultIscsiTarget(poolName, true);

        for (String floatIP : floatingIps) {
            String tpg;
            tpg = floatIP + ":" + IscsiService.ISCSI_DISCOVERY_PORT;
            tpgs.add(tpg);
        }
        // The two containsAll checks compare as sets, so order and duplicates do not count. A
        // target that already has exactly these entries is left untouched and nothing is saved.
        if (internalTarget != null
                && internalTarget.getTpgTagList().containsAll(tpgs)
                && null != tpgs
                && tpgs.containsAll(internalTarget.getTpgTagList())) {
            logger.debug("All TPGs are already bind to internal default target {}.", internalTarget.getTargetName());
        } else if (internalTarget != null) {
            // Replaces the whole entry list, so entries for IPs no longer in floatingIps are
            // dropped when the target is saved.
            internalTarget.setTpgTagList(tpgs);
            iscsiService.saveIscsiTarget(internalTarget, false, false);
        }
    }
    
    public void cleanupTargetHA(IscsiTarget remoteInternalTarget) {

        // Local cleanup runs first and only logs its own failures. A peer-node failure is also
        // only logged, so this method never throws because of cleanup.
        cleanupTarget(remoteInternalTarget);
		
        try {
			serviceManager.getPeerService(ISyncReplicationHelperService.class).cleanupTarget(remoteInternalTarget);
		} catch (Exception e) {
			logger.error("Unable to cleanup internal target for peer node", e);
		}
    }
    
    /**
     * Cleanup target
     */
	@Override
    public void cleanupTarget(IscsiTarget remoteInternalTarget) {
		// Issues one script "cleanup" per entry, formatted as "targetName,entry". A target with N
		// entries runs N commands.
		for (String tpg: remoteInternalTarget.getTpgTagList()) {
			cleanupTarget(remoteInternalTarget.getTargetName()+","+tpg);
	    }	
    }
	
	public void cleanupTarget(String remoteInternalTarget) {
		String command = "cleanup " + remoteInternalTarget;
        logger.info("Cleanup target: {}", command);

        // A non-zero exit status is only logged. Cleanup goes on for the remaining entries.
        int exitStatus = commandExecutor.executeCBCommand(command, SCRIPT_INT_ISCSI);
        if (exitStatus != 0) {
             logger.error("Failed to cleanup target: {}", remoteInternalTarget);
        }
     }
    
    /**
     * Create the target in globalzone.
     *
     * @param remoteInternalTarget remote target group.
     *
     * @param localInternalTarget local target group.
     */
    
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void setTargetHA(String poolName, IscsiTarget remoteInternalTarget,
            IscsiTarget localInternalTarget, List<Pair<IPInterface, String>> allIPs) {
        List<String> cbceCmdList;
        // Probing and link ranking happen only on this node. The commands that succeeded here are
        // then sent verbatim to the peer node, so both nodes get the same connections without
        // probing twice.
        cbceCmdList = setTarget(remoteInternalTarget,
                localInternalTarget, allIPs);
		
        try {
        		 // If the peer node fails, a SyncRepException is thrown, but the commands already
        		 // run on this node stay in place.
        		 serviceManager.getPeerService(ISyncReplicationHelperService.class).setTarget(cbceCmdList);
			} catch (Exception e) {
	 			throw new SyncRepException("Unable to set internal target for peer node", e);
	 		}
        	 
    }
    
    /**
     * Create the target in globalzone.
     *
     * @param cmdListForCbce cbce command list.
     */
    
    @Override
    public void setTarget(List<String> cmdListForCbce)  {	 	
	 	// Commands run in list order and the first non-zero exit status throws. Commands run
	 	// before it are not undone.
	 	for (String command : cmdListForCbce) {	 		
	 		int exitStatus = commandExecutor.executeCBCommand(command, SCRIPT_INT_ISCSI);            
	 		if (exitStatus != 0) {	 			
	 			throw new SyncRepException("Failed to set target. ");
	 		}
	 	}
    }
    
    /**
     * Create the target in globalzone.
     *
     * @param remoteInternalTarget remote target group.
     *
     * @param localInternalTarget local target group.
     *
     * @param allIPs interfaces paired with their link speed.
     *
     * @return cbce command list.
     */
    
    @Override
    public List<String> setTarget(IscsiTarget remoteInternalTarget, IscsiTarget localInternalTarget,
            List<Pair<IPInterface, String>> allIPs) {
        // Returns the commands it ran so setTargetHA can replay them. Steps: strip ports from both
        // targets' entries, probe reachability, rank each remote IP's local IPs by link speed,
        // keep only the fastest group of remote IPs, spread local IPs over them with getTargetMap,
        // then run one script command per remote entry that got local IPs.
        List<String> cmdList = new ArrayList<>();
         List<String> localFloatingIPList = new ArrayList<String>();
         List<String> remoteFloatingIPList = new ArrayList<String>();
         Map<String, List<String>> connectedIPMap = new HashMap<String, List<String>>();
         
         for (String localFloatingIP : localInternalTarget.getTpgTagList()) {
        	 	localFloatingIPList.add(localFloatingIP.split(":")[0]);
         }   
         for (String remoteFloatingIP : remoteInternalTarget.getTpgTagList()) {
    	 		remoteFloatingIPList.add(remoteFloatingIP.split(":")[0]);
         }
        	// Non-wizard mode probes every local IP against every remote IP. The result maps each
        	// remote IP to the local IPs that reached it, and a remote IP that no local IP reached
        	// gets no key.
        	connectedIPMap = getReachableRemoteIPToLocalIPsMap(remoteFloatingIPList, localFloatingIPList, false);
        	
   	 	// Link speed per IP address
	 	List<Pair<IPInterface, String>> ipPairs = allIPs;
	 	// Maps an IP address to its link speed as a number. Every IP that is probed and reached
	 	// must appear in allIPs, because the min() below unboxes both values.
	 	Map<String, Integer> lookupMap = new HashMap<>();

    	for (Pair<IPInterface, String> p : ipPairs) {
        	// Extract the speed from the string (drop the trailing unit character)
        	String str = p.getSecond().substring(0, p.getSecond().length() - 1);
        	lookupMap.put(p.getFirst().getIpAddress(), Integer.parseInt(str));
    	}
    	Map<String, Pair<Integer, List<String>>> finalConnectedMap = new HashMap<>();
        	for (Map.Entry<String, List<String>> entry : connectedIPMap.entrySet()) {
	        	// Uses reverse key order, so iterator().next() gives the highest speed seen for
	        	// this remote IP.
	        	Map<Integer, List<String>> speedVsIPMap = new TreeMap<>(Collections.reverseOrder());
	        	List<String> list = new ArrayList<>();
	
	        	// The keys of connectedIPMap are remote IPs, so srcIP holds a remote address and
	        	// dstIP a local one.
	        	String srcIP = entry.getKey();
	        	List<String> dstFloatinglist = entry.getValue();
	        	Integer maxSpeed = 0;
	        	Integer srcIPSpeed = lookupMap.get(srcIP);
	        	for (String dstIP : dstFloatinglist) {
	        		Integer dstIPSpeed = lookupMap.get(dstIP);
	            		// The usable speed of a path is the slower of its two ends. With a remote
	            		// IP at 25 and local IPs at 10 and 25, the map becomes {25:[L2], 10:[L1]}.
	            		maxSpeed = Integer.min(srcIPSpeed, dstIPSpeed);
	            		if (!speedVsIPMap.containsKey(maxSpeed)) {
	            			list = new ArrayList<>();
	            			list.add(dstIP);
	            			speedVsIPMap.put(maxSpeed, list);
	            		} else {
	            			speedVsIPMap.get(maxSpeed).add(dstIP);
	            		}
	        	}
	        	// Never empty here: non-wizard probing adds a remote IP only with at least one
	        	// reachable local IP. Only the fastest local IPs are kept, so in the example above
	        	// the remote IP keeps only [L2] with speed 25.
	        	Integer key = speedVsIPMap.entrySet().iterator().next().getKey();
	        	finalConnectedMap.put(srcIP, new Pair<Integer, List<String>>(key, speedVsIPMap.get(key)));
	        }
	        	
	    	// Groups remote IPs by their best speed, fastest group first. Only that first group is
	    	// used, so if R1 is best at 25 and R2 best at 10, R2 gets no command at all.
	    	Map<Integer, Map<String, List<String>>> speedToTargetMap = new TreeMap<>(Collections.reverseOrder());
	        	for (String tpg: remoteInternalTarget.getTpgTagList()) {
		        	String remoteIP = tpg.split(":")[0];
		        	List<String> localIPList = null;
		        	// Each group is a TreeMap keyed by remote IP string, so getTargetMap sees its
		        	// remote IPs in sorted order before it re-sorts them by candidate count.
		        	Map<String, List<String>> map = new TreeMap<String, List<String>>();
		        	if (finalConnectedMap.get(remoteIP) != null) {
		        		localIPList = finalConnectedMap.get(remoteIP).getSecond();
		        		Integer finalConnectedMapKey = finalConnectedMap.get(remoteIP).getFirst();
		        		if (!speedToTargetMap.containsKey(finalConnectedMapKey)) {
		        			map.put(remoteIP, localIPList);
		        			speedToTargetMap.put(finalConnectedMapKey, map);
		        		} else {
		        			speedToTargetMap.get(finalConnectedMap.get(remoteIP).getFirst()).put(remoteIP, localIPList);
		        		}
		        	}   		
		    }
	    	
	    // Empty only when no remote IP was reached from any local IP.
	    if (speedToTargetMap.isEmpty()) {
	        logger.error("No network path found for target: " + remoteInternalTarget.getTargetName());
	        throw new SyncRepException("Failed to set target: " + remoteInternalTarget.getTargetName());
	    }
	    Map<String, List<String>> refMap = speedToTargetMap.entrySet().iterator().next().getValue();
        // Spreads the fastest group's local IPs across its remote IPs, up to
        // syncRepMaxConnectionSetTarget picks in all.
        Map<String, List<String>> uniqueConnectionMap = getTargetMap(refMap);
        
         // Loops over the original entries so each command keeps the full "ip:port" form. Remote
         // IPs outside the chosen group, or given no local IP, produce an empty list and are
         // skipped.
         for (String tpg: remoteInternalTarget.getTpgTagList()) {
        	 	String remoteIP = tpg.split(":")[0];
        	 	List<String> localIPList = null;
        	 	if (uniqueConnectionMap.get(remoteIP) != null) {
        	 		localIPList = uniqueConnectionMap.get(remoteIP);
        	 	}        	 
        	 	
        	 	String ipList = getIpList(localIPList);
        	 	if (StringUtils.isEmpty(ipList)) {
        		 continue;
        	 	}

        	 	String command = "setTarget " + remoteInternalTarget.getTargetName() + "#" + tpg + " " + ipList;
        	 	logger.debug("Set target: {}", command);

        	 	int exitStatus = commandExecutor.executeCBCommand(command, SCRIPT_INT_ISCSI);
           
        	 	// Throws at the first failure. Earlier commands have already run on this node and
        	 	// are not returned, so setTargetHA never replays them on the peer.
        	 	if (exitStatus != 0) {
        	 		throw new SyncRepException("Failed to set target: " + remoteInternalTarget.getTargetName());
        	 	}
           
        	 	cmdList.add(command);
         }

         // Reached when every entry was skipped, which can happen when getTargetMap makes no
         // picks.
         if (cmdList.isEmpty()) {
             logger.error("No network path found for target: " + remoteInternalTarget.getTargetName());        	 
             throw new SyncRepException("Failed to set target: " + remoteInternalTarget.getTargetName());
         }
        
         return cmdList;
    }
    
        
    public Map<String, List<String>> getReachableRemoteIPToLocalIPsMap(List<String> remoteFloatingIPList,
            List<String> localFloatingIPList, boolean wizardFlag)
    {
    	 Map<String, List<String>> ipMap = new HashMap<String, List<String>>();
    	 // One worker per local IP, so all probes for one remote IP run in parallel. An empty
    	 // local list makes newFixedThreadPool throw IllegalArgumentException.
    	 int numberOfThreads = localFloatingIPList.size();
    	 ExecutorService executor = Executors.newFixedThreadPool(numberOfThreads);
    	 // Remote IPs are handled one at a time. Each pass submits a fresh set of probes and
    	 // collects them before moving to the next remote IP.
    	 for (String remoteIP : remoteFloatingIPList) {
    	 		List<String> reachableLocalIpList = new ArrayList<String>();
    	 		List<Future<String>> futureList = new ArrayList<Future<String>>();
    	 		for (String localIP : localFloatingIPList) {
    	 			Callable<String> worker = new Callable<String>() {
    	 				public String call() {
    	 					// An empty string means not reachable. Exceptions inside the probe are
    	 					// logged and also give the empty string, so a future here never fails
    	 					// because of the probe itself.
    	 					String connectedLocalIP = "";
							// Granted on the pool thread because the probe does not run on the
							// caller's thread.
							authService.grantSystemRole();
    	 					try {
    	 	    	 				// Checks the path from this local IP to the remote IP on the
    	 	    	 				// iSCSI discovery port, with CONNECT_TIMEOUT as the timeout.
    	 	    	 				if(inetAddressService.isReachable(localIP, remoteIP, IscsiService.ISCSI_DISCOVERY_PORT, CONNECT_TIMEOUT)) {
    	 	    	 					logger.debug("Connected: LocalIP : {} RemoteIP : {} ", localIP , remoteIP);
    	 	    	 					connectedLocalIP = localIP;
    	 	    	 				} else {
    	 	    	 					logger.debug("Not Connected: LocalIP : {} RemoteIP : {} ", localIP, remoteIP);
    	 	    	 				}
    	 					} catch (Exception e) {
    	 							logger.error("Exception executing connection thread. ", e);
    	 						}
    	 	    	 			return connectedLocalIP;
    	 				}
    	 			};
    	 			Future<String> future = executor.submit(worker);
    	 			futureList.add(future);
    	 		}
     	    	 		
    	 		// Wizard mode wants any one working path. It polls finished futures once a second
    	 		// for up to CONNECT_TIMEOUT ms, and the first reachable result returns a map with
    	 		// just that remote IP and that one local IP. Remote IPs later in the list are
    	 		// never probed.
    	 		if (wizardFlag) {
    	 			long start = System.currentTimeMillis();
    	 			while (System.currentTimeMillis() - start <= CONNECT_TIMEOUT) {
    	 				Iterator<Future<String>> futures = futureList.iterator();
    	 				while (futures.hasNext()) {
    	 					Future<String> fut = futures.next();
    	 					if(fut.isDone()) {
    	 						try {
    	 		                        try {
    	 							// The future is already done, so both get calls return the
    	 							// same cached value at once and the 5000 ms limit never
    	 							// applies.
    	 							if (StringUtils.isEmpty(fut.get(5000, TimeUnit.MILLISECONDS))) {
    	 								continue;
    	 							}
    	 							reachableLocalIpList.add(fut.get(5000, TimeUnit.MILLISECONDS));
    	 							ipMap.put(remoteIP, reachableLocalIpList);
    	 							// shutdownNow interrupts the probes still running for this
    	 							// remote IP before returning early.
    	 							executor.shutdownNow();
    	 							return ipMap;
    	 						} catch (TimeoutException e) {
    	 							e.printStackTrace();
    	 							logger.error("Exception happened as time out happened for future.get().");
    	 						}
    	 						
    	 					} catch (InterruptedException | ExecutionException e) {
    	 						 logger.error("Exception happened while looping futures for connection check.");
    	 					}
    	 					}
    	 				}
    	 				try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
    	 			}	
    	 		} else {
    	 			// Waits up to 5 s for each future. A probe still running after that counts as
    	 			// unreachable. The total wait per remote IP is bounded because the probes run
    	 			// in parallel.
    	 			for (Future<String> future : futureList) {
						try {
							try {
						
								if(!StringUtils.isEmpty(future.get(5000, TimeUnit.MILLISECONDS))) {
									reachableLocalIpList.add(future.get(5000, TimeUnit.MILLISECONDS));
				    	 				}
							} catch (TimeoutException e) {
								e.printStackTrace();  
								logger.error("Exception happened as time out happened for future.get().");
							}
						} catch (InterruptedException | ExecutionException e) {
							 logger.error("Exception happened while looping futures for connection check in set Target.", e);
						}
	 	 	 		}
    	 			// Only remote IPs with at least one reachable local IP get a key. Callers rely
    	 			// on this to treat an absent key as no path.
    	 			if (!reachableLocalIpList.isEmpty()) {
 	 					ipMap.put(remoteIP, reachableLocalIpList);
 	 				}
    	 		}
    	 }
    	// Normal exit. The early wizard return has already used shutdownNow.
    	executor.shutdown();
    	return ipMap;
    }
    /**
     * Greedy spreading of local IPs over remote IPs, counting usage separately for each remote IP.
     * Remote IPs with fewer candidates choose first. Each pass gives every remote IP at most one
     * pick, preferring its least-used candidate and allowing a local IP already used elsewhere
     * only once every distinct local IP has been used. Example with max 2 and input {R1:[L1,L2],
     * R2:[L1]}: R2 takes L1, then R1 skips L1 and takes L2, giving {R1:[L2], R2:[L1]}.
     */
    public Map<String, List<String>> getTargetMap(Map<String, List<String>> refMap) {
        
        // Start the usage count of each localIP at zero
        Map<String, Map<String, Integer>> tempFrequencyMap = new LinkedHashMap<>();
        // The counters start at zero in the refMap's list order. Sorting is stable, so ties keep
        // that order.
        for (Map.Entry<String, List<String>>  refEentry: refMap.entrySet()) {
        	Map<String, Integer> tempMap = new LinkedHashMap<>();
        	for (String localIp : refEentry.getValue()) {
        		tempMap.put(localIp, 0);
        	}
        	tempFrequencyMap.put(refEentry.getKey(), tempMap);
        }
        Set<String> bucket = new HashSet<>();
        // Holds every distinct local IP across all remote IPs. Once bucket contains all of them,
        // reuse is allowed.
        Set<String> allUniqueValuesSet = new HashSet<>();
        Map<String, List<String>> finalUniqueMap = new TreeMap<>();
        for (Map.Entry<String, Map<String, Integer>> tempFrequencyMapEntry : tempFrequencyMap.entrySet()) {
        		allUniqueValuesSet.addAll(tempFrequencyMapEntry.getValue().keySet());
        }
        
        // Sorted ascending by candidate count, so constrained remote IPs pick before they can be
        // crowded out. The merge function throws, but refMap keys are already unique.
        Map<String, Map<String, Integer>> sortedConnectionMap = tempFrequencyMap.entrySet().stream()
                .sorted(Comparator.comparingInt(e -> e.getValue().size()))
                .collect(
                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> { throw new AssertionError(); },
                                LinkedHashMap::new)
                );
        int counter = 0;
        // counter grows by one per pick. Each pass has at least one remote IP able to pick while
        // unused local IPs remain, and once all are used every remote IP can pick, so the loop
        // reaches the cap.
        while (counter < syncRepMaxConnectionSetTarget) {
            // Loop over the connectionMap (sorted based on number of connections)
        		for (Map.Entry<String, Map<String, Integer>> sortedConnectionMapEntry : sortedConnectionMap.entrySet()) {
        			// Get the list of localIPs for the destination
	        		Map<String, Integer> localIpVsFrequencyMap = sortedConnectionMapEntry.getValue();
	        		// A new list is made every pass but is stored only the first time a remote IP
	        		// picks. Later picks are appended to the stored list instead.
	        		List<String> localIpList = new ArrayList<>();
	        		// Loop through sorted list of localIPs
	        		Map<String, Integer> sortedLocalIpVsFrequencyMap = localIpVsFrequencyMap.entrySet().stream()
	        	            .sorted(Comparator.comparingInt(e -> e.getValue()))
	        	            .collect(
	        	                    Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> { throw new AssertionError(); },
	        	                            LinkedHashMap::new)
	        	            );
	        		for (Map.Entry<String, Integer> sortedLocalIpVsFrequencyMapEntry : sortedLocalIpVsFrequencyMap.entrySet()) {
		        		boolean flag = false;
		        		// A localIP is reused only once every localIP has been used
		        		if (bucket.contains(sortedLocalIpVsFrequencyMapEntry.getKey())) {
		        			if (bucket.containsAll(allUniqueValuesSet)) {
		        				flag = true;        			
		        			}
		        		} else {
		        			flag = true;
		        		}
		        		if (flag) {
		        			// Add the localIP in final map
		        			bucket.add(sortedLocalIpVsFrequencyMapEntry.getKey());
		        			localIpList.add(sortedLocalIpVsFrequencyMapEntry.getKey());
		        			if (!finalUniqueMap.containsKey(sortedConnectionMapEntry.getKey())) {
		        				finalUniqueMap.put(sortedConnectionMapEntry.getKey(), localIpList);
		        			} else {
		        				finalUniqueMap.get(sortedConnectionMapEntry.getKey()).add(sortedLocalIpVsFrequencyMapEntry.getKey());
		        			}
		        			// Bumps the counter in the same inner map the outer loop holds. Only
		        			// an existing key's value changes, so the iteration over the outer map
		        			// is not disturbed.
		        			sortedConnectionMap.get(sortedConnectionMapEntry.getKey()).put(sortedLocalIpVsFrequencyMapEntry.getKey(), 
		        					sortedLocalIpVsFrequencyMapEntry.getValue()+1);
		        			counter ++;
		        			// Stops after one pick so this remote IP waits for the next pass,
		        			// which gives round-robin spreading.
		        			break;
		        		}		        		
		        	}
	        		// Ends the pass as soon as the cap is hit mid-pass, so remote IPs later in the
	        		// order get nothing more.
	        		if (counter == syncRepMaxConnectionSetTarget) {
	        			break;
	        		}		        	
        		}
        }
                
        return finalUniqueMap;
    }
    
    public String getIpList(List<String> remoteIPList) {
    	 	// Null means the remote IP got no local IPs. The empty result makes setTarget skip
    	 	// that entry.
    	 	if (remoteIPList == null) {
	 		return "";
	 	}
        
	 	String ipListString = "";
	 	
	 	for (String strlist : remoteIPList) {
		 	String remoteIp = strlist;
		 	ipListString = ipListString + remoteIp + ",";         
	 	}
        
	 	// Drops the trailing comma, so ["a","b"] gives "a,b" and an empty list gives "".
	 	return (ipListString.length() > 0 ? ipListString.substring(0, ipListString.length() - 1) : "");
    }
    
    
    /**
     * Identify if given target group is remote one i.e for sync replication.
     *
     * @param poolName name of the pool.
     * @param tg Target group.
     *
     * @return true or false.
     */
    public boolean isRemoteTargetGroup(String poolName, TargetGroup tg) {
        // A group flagged as remote is remote. Otherwise it counts as remote when its
        // resource-group list lacks the resource group that clusterService gives for this pool.
        if (tg.isRemoteTargetGroup()) {
            return true;
        } else {
            String rgName = clusterService.getResourceGroupNameByPool(poolName);
            List<String> rglist = tg.getResourceGroupNameList();
            if (rglist.contains(rgName)) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    /**
     * Creates internal and remote Fc targets from source.
     *
     * @param fcMap map of targetGroup and it's targets.
     *
     *
     */
    
    public void createFcTargets(Map<TargetGroup, List<BaseTarget>> fcMap) {
        for (Map.Entry<TargetGroup, List<BaseTarget>> entry : fcMap.entrySet()) {

            String tgName = entry.getKey().getTargetGroupName();
            // If targetGroup already exists, skip creation.
            if (null != baseSTMFService.checkTargetGroup(tgName)) {
                continue;
            }
            // Converts the member list to the array form that createTargetGroupWithMembers takes.
            BaseTarget item[] = entry.getValue().toArray(new BaseTarget[entry.getValue().size()]);
            baseSTMFService.createTargetGroupWithMembers(entry.getKey(), item);
        }
    }
    
    /**
     * Return the list of targets with target id assigned.
     *
     * @param fcTargetList list of targets.
     *
     *
     */
    
    public Map<String, Integer> getNpivTpgIds(List<FcHbaPort> fcTargetList) {
        // Maps each target name to the target id LibStmf reports. A repeated name keeps the last
        // value.
        Map<String, Integer> fcMap = new HashMap<>();
        for (FcHbaPort fcTarget : fcTargetList) {
            fcMap.put(fcTarget.getTargetName(), LibStmf.getTPGid(fcTarget.getTargetName()));
        }
        return fcMap;
    }
    
    /**
     * Assign remote source targets with the given target id.
     *
     * @param targetMap list of targets with targetId to be assigned.
     *
     *
     */
    
    public void assignRemoteTpgIds(Map<String, Integer> targetMap) {
    	// Takes a name-to-id map like the one getNpivTpgIds builds. For each entry, the id on the
    	// counterpart target, whose name has every "wwn" replaced by "rwwn", is freed and then set
    	// to the given value.
    	for (Map.Entry<String, Integer> entry : targetMap.entrySet()) {
    	    // Freeing first releases any id the counterpart already holds before the assignment.
    	    LibStmf.freeTPGid(entry.getKey().replaceAll("wwn", "rwwn"));
    	    LibStmf.assignTPGid(entry.getKey().replaceAll("wwn", "rwwn"),entry.getValue());
    	}            
 }
    
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<SnapshotSchedule> listSnapshotSchedulesHelper(String dstZfsDatasetPath) {
        Project dstProject = projectService.getProject(dstZfsDatasetPath);
        // The path is resolved as a project, and the schedules returned are that project's.
        return snapshotService.fetchSnapshotSchedulesForProject(dstProject);
    }
    
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<SyncReplicationConfig> loadAllSyncrepConfig(String poolName) {
    		// Rows are loaded from the pool DB, but each one is re-read by guid through
    		// syncReplicationService, and those results are returned in load order.
    		List<SyncReplicationConfig> syncRepconfigList = new ArrayList<SyncReplicationConfig>();
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationConfigDao dao = poolResource.getDao(JdbcSyncReplicationConfigDao.class);
		List<SyncReplicationConfig> tempConfigList =  dao.loadAll();
		for (SyncReplicationConfig config : tempConfigList) {
			SyncReplicationConfig configWithStatus = syncReplicationService.getSyncReplicationConfigByGuid(poolName, config.getGuid());
			syncRepconfigList.add(configWithStatus);
		}
		
		return syncRepconfigList;
    }
    
    @Override
	@AutoForward
    public String getLunMigrationState(Volume volume) {
		StmfLu lu = new StmfLu(volume.getLuName());
		// Reads the LU's live state from STMF by LU name. giveOver and stopSyncReplicationConfig
		// compare the text with "Giveover Ready".
		return lu.getMigrationState();
	}
	
    @Override
	@AutoForward
    public String getRemoteSyncMode(Volume volume) {
		StmfLu lu = new StmfLu(volume.getLuName());
		// Also read live from STMF. Values compared elsewhere are "SOURCE", "TRANSITION" and
		// "DISABLE", all without regard to case.
		return lu.getRemoteSyncMode();
	}
	
    @Override
	@AutoForward
    public void callLuSyncStartRecv(Volume volume) {
		Snapshot lastSnapshot = null;
		// Element 0 is taken as the last snapshot, so the order of getSnapshotListForShares
		// decides which snapshot anchors the receive.
		ArrayList<Snapshot> allSnapshotsList = snapshotService.getSnapshotListForShares(volume);

		// With no snapshots, no receive is started and nothing is signalled.
		if (allSnapshotsList.size() > 0) {
			lastSnapshot = allSnapshotsList.get(0);
			ZFSObject z = libzfs.open(lastSnapshot.getFullPath());
			// The creation transaction group of that snapshot is passed as the point from which
			// the LU starts receiving sync data.
			LibStmf.luSyncStartRecv(volume.getLuName(), z.getZfsPropertyLong(zfs_prop_t.ZFS_PROP_CREATETXG));
			z.dispose();
		}
    }
	
    @Override
	@AutoForward
    public void callLuSyncRecvDone(Volume volume) {
		try {
			// Like the other LU sync wrappers below, a failure becomes a SyncRepException that
			// carries only the original message.
			LibStmf.luSyncRecvDone(volume.getLuName());
		} catch (Exception e) {
			throw new SyncRepException(e.getMessage());
		}
    }
	
    @Override
	@AutoForward
    public void setLuJobProps(Volume volume, SyncReplicationConfig config) {
		// Tags the LU with job type "SR" and with the config guid as job id, which links the LU to
		// this config.
		LibStmf.modifyLu(volume.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_TYPE, "SR");
		LibStmf.modifyLu(volume.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_ID, config.getGuid());
	}
	
	@Override
	@AutoForward
	public void callLuOutOfSyncStart(Volume volume) {
		try {
			String remoteSyncMode = getRemoteSyncMode(volume);
			// An LU in TRANSITION remote sync mode is left alone; any other mode enters
			// out-of-sync.
			if (!remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
				LibStmf.luSyncOutOfSyncStart(volume.getLuName());
			}
		} catch (Exception e) {
			throw new SyncRepException(e.getMessage());
		}
    }
	
    @Override
	@AutoForward
    public void callLuSyncForceTakeOver(Volume volume) {
		try {
			LibStmf.luSyncForceTakeOver(volume.getLuName());
		} catch (Exception e) {
			throw new SyncRepException(e.getMessage());
		}
    }
	@Override
	@AutoForward
    public void callLuSyncBringDown(Volume volume) {
		try {
			LibStmf.luSyncBringDown(volume.getLuName());
		} catch (Exception e) {
			throw new SyncRepException(e.getMessage());
		}
    }
	
    @Override
	@AutoForward
    public void callLuSyncGiveOverStart(Volume volume) {
		try {
			LibStmf.luSyncGiveOverStart(volume.getLuName());
		} catch (Exception e) {
			throw new SyncRepException(e.getMessage());
		}
    }
	
    @Override
	@AutoForward
    public void callLuSyncGiveOverDone(Volume volume) {
		try {
			LibStmf.luSyncGiveOverDone(volume.getLuName());
		} catch (Exception e) {
			throw new SyncRepException(e.getMessage());
		}
    }
	
    @Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void callLuSyncTakeOver(String poolName, Volume volume) {
		try {
			// Hands ownership of this LU to this array. giveOver calls it on the partner for every
			// included volume through callLuSyncTakeOverAtPartner.
			LibStmf.luSyncTakeOver(volume.getLuName());
		} catch (Exception e) {
			throw new SyncRepException(e.getMessage());
		}
    }
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void callLuSyncTakeOverForAllVolume(String poolName, List<Volume> volList) { 
		// Runs in list order and stops at the first SyncRepException. LUs before it remain taken
		// over.
		for (Volume v: volList) {
			callLuSyncTakeOver(poolName, v);
		}
    }

	@Override
	@AutoForward
	public void callLuSyncReset(Volume vol) {
		try {
			LibStmf.luSyncReset(vol.getLuName());
		} catch (Exception e) {
			throw new SyncRepException(e.getMessage());
		}
	}

	public void deleteSyncrepPartnerDBEntries(String hostName, String arrayGuid) {			
		// Removes the row matching both host name and array guid, then syncs the partner table.
		syncRepPairPartnerDao.deleteSyncrepPartner(hostName, arrayGuid);
		ccrService.sync("syncrep_partner");
	}
	
	@RemotingInclude
	public SyncRepPoolPairConfig getSyncRepPoolPairByPoolName(String poolName) {
		// Direct DAO read, marked for remote clients through RemotingInclude.
		return syncRepPoolPairDao.getSyncRepPoolPairByPoolName(poolName);
	}
	
    @Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void saveSRGConfigSettingsInDB(String poolname, SyncReplicationConfig syConfig) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolname);
		JdbcSyncReplicationConfigDao configDao = poolResource.getDao(JdbcSyncReplicationConfigDao.class);
		// Writes only the settings columns of the stored config in this pool's DB.
		configDao.updateSRGConfigSettingsInDB(syConfig);
    }
	
	@Override
	@AutoForward
	public List<Snapshot> getSnapshotList(SyncReplicationTask task) {
		List<Snapshot> snapshotList = new ArrayList<>();
		
		// A project task resolves the path as pool name + "/Local/" + project name, for example
		// "p1/Local/proj". A dataset task uses its local dataset path as a volume.
		if (task.isProjectSyncReplicationTask()) {
			logger.info("Getting snapshot list for project : {}", task.getProjectName()); 
			String zfsPath = task.getPoolName() + "/Local/" + task.getProjectName();
			Project project = projectService.getProject(zfsPath);
			snapshotList = snapshotService.getSnapshotListForProject(project);
		} else {
			logger.info("Getting snapshot list for sub project : {}", task.getLocalDatasetPath());
			String zfsPath = task.getLocalDatasetPath();
			Volume localVolume = (Volume) subProjectService.getSubProject(zfsPath);
			snapshotList = snapshotService.getSnapshotListForShares(localVolume);
		}
 
		return snapshotList;
	}
	
	/**
    * Gets the list of snapshot names for the given ZFS path.
    *
    * @param zfsPath the zfs path
    *
    * @return the list of the snapshot names
    */
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public List<String> getSnapshotNameList(String zfsPath) {
		List<String> snapshotNameList = new ArrayList<>();
		
		// Keeps the order of snapshotService, so getLatestCommonSnapAndRollback sees names in that
		// order.
		ArrayList<Snapshot> snapshotList = snapshotService.getSnapshotListForPath(zfsPath);

		for (Snapshot s : snapshotList) {
			snapshotNameList.add(s.getSnapshotName());
		}

		return snapshotNameList;
	}
	
	/**
    * Gets the list of snapshot names, skipping snapshots not used for migration.
    *
    * @param zfsPath the zfs path
    *
    * @return the list of the snapshot names
    */
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public List<String> getSnapshotNameListWithFilterSnapshots(String zfsPath) {
		List<String> snapshotNameList = new ArrayList<>();
		
		ArrayList<Snapshot> snapshotList = snapshotService.getSnapshotListForPath(zfsPath);

		for (Snapshot s : snapshotList) {
			// Only snapshots that migrationService reports as used for migration are kept. The
			// rest are skipped, with a trace log.
			if (!migrationService.isSnapshotUsedForMigration(s.getFullPath(), false)) {
				logger.trace("Snapshot {} skipped as it should not be migrated", s.getFullPath());
				continue;
			} else {
				snapshotNameList.add(s.getSnapshotName());
			}
		}

		return snapshotNameList;
	}
	
	/**
    * Gets the latest common snapshot and roll back to it.
    *
    * @param zfsPath path of the dataset on which SRD is running
    * @param localSnapshotNameList List of snapshots on source
    * @param config SyncReplicationConfig for this task
    *
    * @return the latest common snapshot even if its null
    */
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public String getLatestCommonSnapAndRollback(String zfsPath, List<String> localSnapshotNameList, SyncReplicationConfig config) {
		String commonSnapshot = null;
		
		// Lists this array's own filtered snapshot names for zfsPath. localSnapshotNameList comes
		// from the caller.
		List<String> partnerSnapshotNameList = getSnapshotNameListWithFilterSnapshots(zfsPath);
		// Reads the config stored in this array's copy of the partner pool, and from it resolves
		// the remote service for the array at the other end.
		SyncReplicationConfig partnerConfig = syncReplicationService.getSyncReplicationConfigByGuid(config.getPartnerPoolName(), config.getGuid());
		ISyncReplicationPartnerService service = syncReplicationService.getSyncReplicationPartnerService(partnerConfig.getPartnerHostGuid(), partnerConfig.getPartnerHostName());
		logger.debug("localSnapshotNameList : {} for config : {}.", localSnapshotNameList.toString(), config);
		if (partnerSnapshotNameList != null && !partnerSnapshotNameList.isEmpty()) {
			logger.debug("partnerSnapshotNameList : {} for config : {}.", partnerSnapshotNameList.toString(), config);
			// Takes the first name in this array's list that the caller's list also holds. It is
			// the latest common snapshot only when the list is newest-first.
			for (String s : partnerSnapshotNameList) {
				if (localSnapshotNameList.contains(s)) {
					commonSnapshot = s;
					break;
				}
			}
			if (commonSnapshot != null && !commonSnapshot.isEmpty()) {
				logger.info("Latest common snapshot for volume : {} is {}.", zfsPath ,commonSnapshot);
				String path = zfsPath+"@"+commonSnapshot;
				ZFSObject zfsSnap = libzfs.open(path);
				
				logger.info("Roll back the zvol to commonSnapshot : {}.", commonSnapshot);
				// Rolls the zvol back to the common snapshot (true flag), discarding later changes
				// before the destination LU is rebuilt.
				zfsSnap.rollbackForSyncRep(true);
				zfsSnap.dispose();
				
				Volume dstVol = (Volume) subProjectService.getSubProject(zfsPath);
				
				// Names the volume's counterpart path on the other array. Its TPG id prefix
				// decides this side's prefix further down.
				String remoteDatasetPath = config.getLocalDatasetPath(dstVol.getName());
				Volume v = service.getVolumeByPath(remoteDatasetPath);
				
				// The scan output identifies the LU's peer and is stored as the migration peer
				// name of a volume that is marked as the migration destination.
				String peerName = scanLun(partnerConfig.getPoolName(), dstVol.getLuName());
				dstVol.setMigrationPeerName(peerName);
				dstVol.setMigrationDestination(true);
				
				
				// A management URL that points at the other array is replaced by this cluster's
				// address; any other value is cleared.
				if (dstVol.getMgmtUrl().equals(service.getManagementAddress())) {
					dstVol.setMgmtUrl(clusterService.getManagementAddress());
				} else {
					dstVol.setMgmtUrl("");
				}

				long localTpgID = 0;
				long remoteTpgID =  v.getTpgidPrefix();
				
				// Local TPG id prefix is offset by 1000 from the remote one
				if (remoteTpgID >= 1000) {
					localTpgID = remoteTpgID - 1000;
				} else {
					localTpgID = remoteTpgID + 1000;
				}
				
				dstVol.setRemoteTpgidPrefix(remoteTpgID);
				dstVol.setTpgidPrefix(localTpgID);
				
				ZFSObject zfsVol = libzfs.open(zfsPath);
				// Recreates the LU on the rolled-back zvol with the prepared destination settings,
				// then tags it with the config guid as job id.
				volumeService.createLUN(dstVol, zfsVol, true, false);
				setLuJobProps(dstVol, partnerConfig);
				zfsVol.dispose();
			}
	
			// Returns null when no common snapshot is found, and also when this array has no
			// filtered snapshots at all.
			return commonSnapshot;
		}
		return commonSnapshot;
	}
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void cleanupSyncRepSnapshot(String path, boolean deleteOnlyPrime) {
		
		List<Snapshot> snapshots = snapshotService.getSnapshotListForPath(path);
		
		List<Snapshot> snapshotDeletionList = new ArrayList<>();
		
		for (Snapshot snapshot: snapshots) {
			String snapName = snapshot.getSnapshotName();
			// The true flag deletes only names starting with "prime-snap". The false flag also
			// deletes names starting with "preprime_snap".
			if (deleteOnlyPrime) {
				if (snapName.startsWith("prime-snap")) {
					snapshotDeletionList.add(snapshot);
				}
			} else {
				if (snapName.startsWith("preprime_snap") || snapName.startsWith("prime-snap")) {
					snapshotDeletionList.add(snapshot);
				}	
			}
		}
		
		// Deletion runs in a second loop so the list being scanned is never changed during
		// iteration.
		for (Snapshot snapshot: snapshotDeletionList) {
			logger.debug("Deleting sync rep snapshot: {}", snapshot.getFullPath());
			snapshotService.deleteSnapshotByName(snapshot.getFullPath(), true, false, null);
		}
	}
	
	/**
    * Gets the list of the luns for this syncReplicationConfig.
    *
    * @param config syncReplicationConfig
    *
    * @return the list of local volumes on which this srg is running
    */
	@Override
	@AutoForward
    public List<Volume> getIncludedDatasetList(SyncReplicationConfig config) {
		List<Volume> localVolumeList = new ArrayList<>();

		// A null dataset name gives the project path, whose sync-rep volumes are then filtered by
		// the config's scope option.
		String projectPath = config.getLocalDatasetPath(null);
		Project p = projectService.getProject(projectPath);
		localVolumeList = syncReplicationService.getSyncRepVolumeList(p);
		if (config.getScopeOption() == SyncReplicationConfig.ScopeOption.INCLUDE) {
			List<String> volumeNameList = config.getIncludedDataSetList();
			// INCLUDE keeps only volumes whose names are in the included list; volumes v1 and v2
			// with included [v1] give [v1]. A scope with neither option keeps every volume.
			localVolumeList.removeIf(v -> !volumeNameList.contains(v.getName()));
		} else if (config.getScopeOption() == SyncReplicationConfig.ScopeOption.EXCLUDE) {
			localVolumeList.removeAll(config.getExcludedDataSetList());
		}

		return localVolumeList;
	}

	/**
    * Sets the rsyncMode for all luns which are included according to srg config
    *
    * @param config syncReplicationConfig
    * @param rsyncMode remote sync mode to set on the included luns that are in TRANSITION
    */
	@Override
	@AutoForward
	public void setRsyncModeAndUpdateConfig(SyncReplicationConfig config, String rsyncMode) {
		List<Volume> volumeList = getIncludedDatasetList(config);
		logger.debug("Updating rsync mode to {} for all included LUN for config {}", rsyncMode, config);
		for (Volume vol : volumeList) {
			String remoteSyncMode = getRemoteSyncMode(vol);
			// Only LUs in TRANSITION get the new mode; LUs in other modes keep theirs.
			if (remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
				LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, rsyncMode);
			}
		}
		logger.debug("Updating config to DB");
		// Also re-runs the VMware affinity update for every included volume.
		updateActiveStatus(config.getPoolName(), config);
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void deleteDstProject(String dstZFSdatasetPath) {
		Project project = projectService.getProject(dstZFSdatasetPath); 
		// Resolves the path as a project and deletes it through projectService.
		projectService.deleteProject(project);
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void deleteSyncReplicationConfig(String poolName, SyncReplicationConfig config) {
		try {
			PoolResource poolResource = poolResourceService.getPoolResource(poolName);
			JdbcSyncReplicationConfigDao dao = poolResource.getDao(JdbcSyncReplicationConfigDao.class);
			// Failures are logged, not thrown, so stopSyncReplicationConfig can go on with its
			// remaining cleanup.
			dao.delete(config);
		} catch (Exception e) {
			logger.error("Unable to delete syncrep config {}.", config);
		}
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void deleteSyncReplicationStatus(String poolName, SyncReplicationConfig config) {
		try {
			PoolResource poolResource = poolResourceService.getPoolResource(poolName);
			JdbcSyncReplicationStatusDao dao = poolResource.getDao(JdbcSyncReplicationStatusDao.class);
			// Removes the status rows stored for this config's guid, with the same log-only
			// failure handling.
			dao.deleteSyncReplicationStatusByGuid(config.getGuid());
		} catch (Exception e) {
			logger.error("Unable to delete syncrep status for config {}.", config);
		}
	}	
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public boolean cleanUpLUNs(String poolname, SyncReplicationConfig config) {
		Boolean isEmpty = false;
		Project project = new Project();
		// The destination project sits under this pool at pool + "/Local/" + the partner project
		// name. A missing project returns false before anything is deleted.
		String dstZfsDatasetPath = poolname + "/Local/" + config.getPartnerProjectName();
		
		project = projectService.getProject(dstZfsDatasetPath);
		if (project == null) {
			logger.info("Partner project not found for SRG config : {}.", config);
			return isEmpty;
		}

		SyncReplicationConfig partnerCofig = syncReplicationService.getSyncReplicationConfigByGuid(poolname, config.getGuid());
    	// Scope is taken from the config row stored in this pool, not from the argument.
    	List<Volume> actualDataSetList = getIncludedDatasetList(partnerCofig);

    	for (Volume volume : actualDataSetList) {
			deleteService.deleteDataset(volume.getZfsDataSetName(),true, false);
		}
		
	    try {
			// Waits 5 s after the delete calls before checking whether the project has any
			// sync-rep volumes left.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		List<Volume> volumeList = syncReplicationService.getSyncRepVolumeList(project);
		// Returns true only when no sync-rep volumes remain in the destination project.
		if(volumeList.isEmpty()) {
			isEmpty = true;
		}

		return isEmpty;
	}
	
	/**
     * Get the SyncrepStatus of syncrep config.
     *
     * @param guid The config guid.
     * @param poolName The local pool name.
     *
     * @return SyncrepStatus.
     */

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public SyncReplicationStatus getSyncrepStatus(String poolName, String guid) {
    		SyncReplicationStatus syncrepStatus = new SyncReplicationStatus();
    		try {
    			PoolResource poolResource = poolResourceService.getPoolResource(poolName);
    			JdbcSyncReplicationStatusDao statusDao = poolResource.getDao(JdbcSyncReplicationStatusDao.class);
			// The status from syncReplicationService wins. The pool DB is read only when that
			// returns null, and any failure becomes a ZebiException.
			syncrepStatus = syncReplicationService.getSyncrepStatusById(guid);
			if (syncrepStatus == null) {
				syncrepStatus = statusDao.findByGuid(guid);
			}
			
			return syncrepStatus;
		} catch (Exception e) {
			throw new ZebiException("Unable to fetch Syncrep status for config guid: " + guid, e);
		}
    }
    
    @Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public boolean getHeartBeatStatus(String poolname, String srgId) {
		// Asks LibSrgm for the live heartbeat state of this SRG id.
		return LibSrgm.getHeartbeatStatus(srgId);
	}

	@Override
	public void deleteQuorumWitnessFromDB() {
		try {
			logger.debug("Deleting syncRep quorum from DB.");
			// Deletes the witness and then syncs the quorum table, which matches
			// saveQuorumWitness.
			syncRepQuorumDao.deleteSyncRepQuorum();
			logger.info("Sync quorum witness entry to peer node");
			ccrService.sync("syncrep_quorum");
		} catch (Exception e) {
			throw new SyncRepException("Unable to delete syncRep quorum", e);
		}
	}
	
	/**
	 * Cleanup all the remote and internal targets for respective srg.  
	 *
	 * @param guid The config guid.
	 *
	 */
	public void cleanupRemoteTargets(String guid) {
		// Removes target groups and iSCSI targets whose names end with "-remote-" plus the guid,
		// then the internal host group named with the internal prefix plus the guid. Each failure
		// is logged and skipped.
		List<TargetGroup> tgList = baseSTMFService.listTargetGroup(true);
		for (TargetGroup tg: tgList) {
			if (tg.getTargetGroupName().endsWith("-remote-"+guid)) {
				try {
					baseSTMFService.deleteTargetGroup(tg.getTargetGroupName(), false);
				} catch (Exception e) {
					logger.error("Error while deleting remote target group : {}.", tg.getTargetGroupName());
				}
			}
		}
		
		List<IscsiTarget> targetList = iscsiService.getIscsiTargetList(true);
		for (IscsiTarget target: targetList) {
			if (target.getTargetName().endsWith("-remote-"+guid)) {
				try {
					iscsiService.deleteIscsiTarget(target, false);
				} catch (Exception e) {
					logger.error("Error while deleting remote target : {}.", target.getTargetName());
				}
			}
		}
		
		List<HostGroup> hgList = baseSTMFService.listHostGroup(true);
		for (HostGroup hg: hgList) {
			if (hg.getHostGroupName().equals("iscsi-hg-internal-"+guid)) {
				try {
					baseSTMFService.deleteHostGroup(hg.getHostGroupName(), false);
				}  catch (Exception e) {
					logger.error("Error while deleting internal host group : {}.", hg.getHostGroupName());
					continue;
				}
				// Stops after the first host group deleted; a failed delete goes on to the next
				// match.
				break;
			}
		}
	}
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public Short getLunNumberPostValidation(String poolname, Set<Short> lunNumSet, String hostGroupName, String targetGroupName, boolean readOnly) {
		stmfViewEntry viewEntry = null;		
		// Tries the candidates in the set's iteration order, and the first one validateView
		// accepts gives the returned LUN.
		for (Short lunNumber: lunNumSet) {
			viewEntry = LibStmf.validateView(lunNumber, hostGroupName, targetGroupName, readOnly);
			if( null == viewEntry) {
				continue;
			} else {
				StmfView view = new StmfView(viewEntry);
				return view.getLun();
			}
		} 
		// After every candidate is rejected, one more validation runs with -1. If that is rejected
		// too, -1 is returned.
		viewEntry = LibStmf.validateView(-1, hostGroupName, targetGroupName, readOnly);
		if( null == viewEntry) {
			return -1;
		} else {
			StmfView view = new StmfView(viewEntry);
			return view.getLun();
		}
	}
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void giveOver(String poolName, SyncReplicationConfig config) {
		logger.info("Giveover srg : {} ", config.getGuid());
		// Checks the state carried by the argument, not a freshly read config.
		if (config.getStatus().getCurrentState() != SyncReplicationStatus.State.INSYNC) {
			throw new SyncRepException("Source and Target arrays are not in sync, giveover/takeover is not allowed.");
		}
		List<Map<VMWareServer,List<Task>>> taskVolList = new ArrayList<>();
		SyncReplicationConfig localConfig = syncReplicationService.getSyncReplicationConfigByGuid(poolName, config.getGuid());
		ISyncReplicationPartnerService service = syncReplicationService.getSyncReplicationPartnerService(localConfig.getPartnerHostGuid(), localConfig.getPartnerHostName());
		if (config.isQuorumEnabled()) {
			try {
				// Called only as a reachability check, and its result is discarded. Giveover stops
				// before any LU is touched if quorum cannot be reached.
				quorumService.getSyncrepGroupStatus(config.getGuid());
			} catch (Exception e) {
				throw new SyncRepException("Quorum is not reachable from active.Please try takeover.");
			}
		}
		List<Volume> volumeList = getIncludedDatasetList(localConfig);
		// filtering the volume list to exclude mode as disable
		Iterator<Volume> volumeItr = volumeList.iterator();
		while(volumeItr.hasNext()) {
			Volume vol = volumeItr.next();
			if(getRemoteSyncMode(vol).equalsIgnoreCase("DISABLE")) {
				volumeItr.remove();
			}
		}
		for (Volume v: volumeList) {
			String remoteSyncMode = getRemoteSyncMode(v);
			String syncState = getLunMigrationState(v);
			Map<VMWareServer,List<Task>> vcenterTaskMap = null;
			// VMware path tasks and giveover start are limited to SOURCE LUs in "Giveover Ready".
			// Every remaining volume still goes to the partner's takeover and to giveover done.
			if (remoteSyncMode.equalsIgnoreCase("SOURCE") && syncState.equalsIgnoreCase("Giveover Ready")) {	
				logger.trace("calling vmwareAccessService.startChangeOverLunPathTask({})", v.getLuName());
				vcenterTaskMap = vmwareAccessService.startSyncRepFailOverLunPathTask(v.getLuName());
				taskVolList.add(vcenterTaskMap);
				callLuSyncGiveOverStart(v);
			}
		}

		try {
			if (config.isQuorumEnabled()) {
				Map<String, String> quorumStatus = quorumService.getSyncrepGroupStatus(config.getGuid());
				logger.info("Updated srg status on quorum to in sync for config : {}.", localConfig);
				if (quorumStatus != null && quorumStatus.get("genID") != null ) {
					// Ownership passes to the partner's management guid under the genID just read.
					// The update is skipped when quorum returns no genID.
					quorumService.updateSyncrepGroupStatus(service.getManagementGuid(), SyncReplicationStatus.State.INSYNC.getMessage(), localConfig.getGuid(), quorumStatus.get("genID"));
				}
			}
		} catch (Exception e) {
			logger.error("Unable to update the srg :{} status in quorum.", localConfig, e);
			logger.error("Hence do manual force-take over the srg : {}.", localConfig);
			throw new SyncRepException("Unable to change the strict consistency group ownership due to quorum unreachability, try manual takeover again from target.");
		}
				
		try {
			// The partner takes over all listed volumes in one call. On failure with quorum
			// enabled, quorum ownership is written back to this array's management guid before
			// SyncRepException is thrown.
			service.callLuSyncTakeOverAtPartner(localConfig.getPartnerPoolName(), volumeList);
		} catch (Exception e) {
			logger.error("Unable to call syncTakeOver for srg config : {}.", config, e);
			try {
				if (config.isQuorumEnabled()) {
					String localArrayGuid = clusterService.getManagementGuid();
					Map<String, String> quorumStatus = quorumService.getSyncrepGroupStatus(config.getGuid());
					logger.info("Updated srg status on quorum to out of sync for config : {}.", localConfig);
					if (quorumStatus != null && quorumStatus.get("genID") != null ) {
						quorumService.updateSyncrepGroupStatus(localArrayGuid, SyncReplicationStatus.State.INSYNC.getMessage(), localConfig.getGuid(), quorumStatus.get("genID"));
					}
				}
			} catch (Exception e1) {
				logger.error("Unable to update the srg :{} status in quorum.", localConfig, e);
			}
			throw new SyncRepException("Unable to do giveover due to heartbeat unreachability, try manual takeover from target.");
		}
		
		logger.info("Update the config in partner array.");
		// The partner's config is updated before this array finishes giveover on its LUs and
		// before it marks itself inactive.
		service.updateActiveStatusAtPartner(localConfig.getPartnerPoolName(), localConfig);
				
		for (Volume v: volumeList) {								
			callLuSyncGiveOverDone(v);
		}
		
		logger.info("Update the config in local array.");
		// Marking the local config inactive also sets datastore affinity toward the partner
		// through updateActiveStatus.
		localConfig.setActive(false);
		updateActiveStatus(localConfig.getPoolName(), localConfig);
		
		logger.info("calling vmwareAccessService.completeChangeOverLunPathTask({}, true)");
		// The true flag marks each VMware path task collected earlier as complete.
		taskVolList.forEach(taskListMap -> vmwareAccessService.completeCustomTaskList(taskListMap, true));				
		volumeList.forEach(v -> 
		{
			List<String> failedInitiatorList = new ArrayList<>();
			logger.trace("Rescan HBA on vmware hosts migrationHelperService.rescanHbaForVolume(v) for voulme {}",
					v.getName());
			// Per-volume HBA rescans. Failed initiators are only logged.
			failedInitiatorList = migrationHelperService.rescanHbaForVolume(v);
			if(!failedInitiatorList.isEmpty()) {
				logger.error("rescanHBAForVolume() failed for {}",
						v.getName());
			}
		});
		windowsRescanHbaRefreshVolumes(localConfig, volumeList);
		
		Map<String, String> eventDescriptionParameters = new HashMap<>();
		String projectName = localConfig.getProjectName();
		String jobId = localConfig.getJobId();
		// The "<project_name>" key is the placeholder the role-reversed event fills with the
		// project name.
		eventDescriptionParameters.put("<project_name>", projectName);
		syncReplicationService.sendSyncRepEvent(jobId, localConfig.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_ROLE_REVERSED, 
				SyncReplicationStates.ROLE_REVERSED, "", localConfig, eventDescriptionParameters);
	}
	
	/**
     * Rescan the host(s) HBA for the config and refresh the external server(s) datastore(s).
     *
     * @param config The SRG configuration for performing target volume list scoped scan and refresh
     */
	public ZebiException windowsRescanHbaRefreshVolumes(SyncReplicationConfig config, List<Volume> volumeList) {
		// Storage refresh, local and at the partner, runs only when the rescan returns
		// COMMAND_SUCCEED. The returned value is then refreshExternalServerStorage's result, not
		// the rescan's.
		ZebiException result = windowsRescanHbaVolumes(config, volumeList);
		if(result.getZebiErrorCode() == ZebiErrorCode.COMMAND_SUCCEED) {
			result = refreshExternalServerStorage(config.getPoolName());
			try {
	 			ISyncReplicationPartnerService peerService = syncReplicationService.getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
	 			// A partner failure is logged at debug level and does not change the result.
	 			peerService.refreshExternalServerStorageAtPartner(config);
	 		} catch (Exception ex) {
	 			logger.debug("Unexpected error calling peer array(s) to refresh storage", ex);
	 		}
		}
		return result;
	}
	
	/**
     * Rescan the host(s) HBA for the config.
     * 
     * @param config The SRG configuration for performing target volume list scoped scan
     */
	public ZebiException windowsRescanHbaVolumes(SyncReplicationConfig config, List<Volume> volumeList) {
		Instant start = Instant.now();
		// An empty volume list returns this COMMAND_NOT_ATTEMPTED value without scanning.
		ZebiException result = new ZebiException("Hba scan not attempted.", ZebiErrorCode.COMMAND_NOT_ATTEMPTED);
		ExecutorService executor = Executors.newFixedThreadPool(1);
		try {
			String poolName = config.getPoolName();
			if(volumeList.isEmpty()) {
				logger.info("Empty volume list[{}], or pool[{}] passed to rescan windows, skipping", volumeList.size(), poolName);
				return result;
			}
			// Set before the wait. A timeout leaves this success value in place, because the
			// timeout handler does not reassign result.
			result = new ZebiException("Scan success", ZebiErrorCode.COMMAND_SUCCEED);
			Callable<ZebiException> task = new Callable<ZebiException>() {
  				@Override
  				public ZebiException call() {
  					ZebiException sresult = new ZebiException("Scan success", ZebiErrorCode.COMMAND_SUCCEED);
  					try {
  						authService.grantSystemRole();
  						migrationHelperService.rescanHbaForVolumes(poolName, volumeList);
  					} catch (Exception exr) {
  						logger.error("Unexpected error scanning pool[{}] host HBAs", poolName, exr);
  						// A scan failure inside the task comes back as a returned value, not as an
  						// ExecutionException.
  						sresult = new ZebiException("Scan error", exr);
  					}
  					return sresult;
                  }
              };
              Future<ZebiException> fut = executor.submit(task);
              // Waits at most 30 s. shutdown in the finally block does not interrupt a scan still
              // running.
              result = fut.get(30, TimeUnit.SECONDS);
              logger.info("Completed syncrep host(s) HBA rescan in:{} for volumes:{} with result:{}", 
            		  Duration.between(start, Instant.now()).toString(), volumeList.size(), result.toString());
		} catch (TimeoutException tex) {
			logger.trace("Timeout error scanning host HBAs", tex);			
		} catch (Exception ex) {
			logger.error("Unexpected error scanning host HBAs", ex);
			result = new ZebiException("Unexpected error scanning host HBAs", ex);
		} finally {
			executor.shutdown();
		}
		return result;
	}
	
	/**
     * Refresh the external server(s) storage.
     * 
     * @param poolName The pool name
     */
	@Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public ZebiException refreshExternalServerStorage(String poolName) {
		// The refresh is only handed to the executor, and the method returns without waiting. The
		// initial value is returned unless handing it off throws.
		ZebiException result = new ZebiException("Hba scan not attempted.", ZebiErrorCode.COMMAND_NOT_ATTEMPTED);
		ExecutorService executor = Executors.newFixedThreadPool(1);
		try {
			Runnable refreshTask = new Runnable() {
  				@Override
  				public void run() {
   					try {
  						authService.grantSystemRole();
  						migrationHelperService.refreshExternalServerStorage(poolName);
  					} catch (Exception exr) {
  						logger.error("Unexpected error refreshing host storage", exr);
  					}
                  }
              };
              executor.execute(refreshTask);
		} catch (Exception ex) {
			logger.error("Unexpected error refreshing host storage ownership", ex);
			result = new ZebiException("Unexpected error refreshing host storage ownership", ex);
		} finally {
			// shutdown lets the submitted refresh run to completion in the background.
			executor.shutdown();
		}
		return result;
	}
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public boolean registerHeartBeat(String poolName, String guid, List<String> localFloatingIPList, List<String> partnerFloatingIpList) {
		// Registers the SRG heartbeat with both IP lists and returns the heartbeat state read
		// straight afterwards.
		LibSrgm.registerSrgHeartBeat(poolName, guid, localFloatingIPList, partnerFloatingIpList);
		logger.info("Register heartbeat successful for srg {}", guid);
		boolean hbStatus = LibSrgm.getHeartbeatStatus(guid);
		logger.info("Heartbeat status :{} for srg {}", hbStatus, guid);
		return hbStatus;
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void deRegisterHeartBeat(String poolName, String guid) {
		// Removes the heartbeat registration for this pool and SRG.
		LibSrgm.deregisterSrgHeartBeat(poolName, guid);
		logger.info("De-register heartbeat successful for srg {}", guid);
	}
	
	/**
     * Finds, for the reachable remote IPs, the local IPs that give the highest link speed.
     *
     * @return map of remote IP to local IPs for the highest speed group.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public Map<String, List<String>> getHighSpeedConnectingIps(String poolName, List<String> localFloatingIPList, List<String> remoteFloatingIPList, List<Pair<IPInterface, String>> allIPs) {
	    	Map<String, List<String>> connectedIPMap = new HashMap<String, List<String>>();
	    	// Uses the same probing and link ranking as setTarget, but on bare remote IPs with no
	    	// port stripping, and it returns the fastest group without spreading.
	    	connectedIPMap = getReachableRemoteIPToLocalIPsMap(remoteFloatingIPList, localFloatingIPList, false);
	    	
	    	List<Pair<IPInterface, String>> ipPairs = allIPs;
	 	Map<String, Integer> lookupMap = new HashMap<>();

	    	for (Pair<IPInterface, String> p : ipPairs) {
	        	// Extract the speed from the string (drop the trailing unit character)
	        	String str = p.getSecond().substring(0, p.getSecond().length() - 1);
	        	lookupMap.put(p.getFirst().getIpAddress(), Integer.parseInt(str));
	    	}
	    	Map<String, Pair<Integer, List<String>>> finalConnectedMap = new HashMap<>();
	        for (Map.Entry<String, List<String>> entry : connectedIPMap.entrySet()) {
		        	Map<Integer, List<String>> speedVsIPMap = new TreeMap<>(Collections.reverseOrder());
		        	List<String> list = new ArrayList<>();
		
		        	String srcIP = entry.getKey();
		        	List<String> dstFloatinglist = entry.getValue();
		        	Integer maxSpeed = 0;
		        	Integer srcIPSpeed = lookupMap.get(srcIP);
		        	for (String dstIP : dstFloatinglist) {
		        		Integer dstIPSpeed = lookupMap.get(dstIP);
		            	maxSpeed = Integer.min(srcIPSpeed, dstIPSpeed);
		            	if (!speedVsIPMap.containsKey(maxSpeed)) {
		            		list = new ArrayList<>();
		            		list.add(dstIP);
		            		speedVsIPMap.put(maxSpeed, list);
		            	} else {
		            		speedVsIPMap.get(maxSpeed).add(dstIP);
		            	}
		        	}
		        	Integer key = speedVsIPMap.entrySet().iterator().next().getKey();
		        	finalConnectedMap.put(srcIP, new Pair<Integer, List<String>>(key, speedVsIPMap.get(key)));
		        }
		        	
		    	Map<Integer, Map<String, List<String>>> speedToTargetMap = new TreeMap<>(Collections.reverseOrder());
		        for (String remoteIP : remoteFloatingIPList) {
			        	List<String> localIPList = null;
			        	Map<String, List<String>> map = new TreeMap<String, List<String>>();
			        	if (finalConnectedMap.get(remoteIP) != null) {
			        		localIPList = finalConnectedMap.get(remoteIP).getSecond();
			        		Integer finalConnectedMapKey = finalConnectedMap.get(remoteIP).getFirst();
			        		if (!speedToTargetMap.containsKey(finalConnectedMapKey)) {
			        			map.put(remoteIP, localIPList);
			        			speedToTargetMap.put(finalConnectedMapKey, map);
			        		} else {
			        			speedToTargetMap.get(finalConnectedMap.get(remoteIP).getFirst()).put(remoteIP, localIPList);
			        		}
			        	}   		
		        }
		    	// Returns the fastest speed group's map of remote IP to local IPs. If no remote IP
		    	// was reachable, next() on the empty map throws NoSuchElementException.
		    	return speedToTargetMap.entrySet().iterator().next().getValue();
    }
    
    @Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void stopSyncReplicationConfig(String poolName, String guid, boolean keepPartnerDatasetFlag) {
		// A missing config throws a CONFIG_ERROR SyncRepException before any other step.
		SyncReplicationConfig config = syncReplicationService.getSyncReplicationConfigByGuid(poolName, guid);
		if (null == config) {
			throw new SyncRepException("Invalid Syncreplication configuration.", SyncRepException.SyncRepErrorCode.CONFIG_ERROR);
		}
		
		logger.info("stopSyncReplicationConfig: keepPartnerDatasetFlag {}", keepPartnerDatasetFlag);
		try {
			// While SYNCING, an abort is attempted and its failure only logged. Then each active
			// SOURCE LU in "Giveover Ready" is moved out of sync and force-taken over, so it keeps
			// serving I/O on its own.
			if (config.getStatus().getCurrentState() == SyncReplicationStatus.State.SYNCING) {

				try {
					syncReplicationService.abortSyncreplication(config);
				} catch (Exception e) {
					logger.error("Unable to abort the sync replication for config : {}.", config, e);
				}
				
				for(Volume v: getIncludedDatasetList(config)) {
					String remoteSyncMode = getRemoteSyncMode(v);
					String syncState = getLunMigrationState(v);
					logger.info("Volume : {}, RemoteSyncMode : {}, syncState :{}", new Object[] {v.getZfsDataSetName(), remoteSyncMode, syncState});
					if (remoteSyncMode.equalsIgnoreCase("SOURCE") && syncState.equalsIgnoreCase("Giveover Ready")) {	
						logger.info("Moving out of sync start for active volume {}", v.getZfsDataSetName());
						callLuOutOfSyncStart(v);
						logger.info("Invoking Lu sync force takeover for active volume {}", v.getZfsDataSetName());
						callLuSyncForceTakeOver(v);
					}
				}
			} else if (config.getStatus().getCurrentState() == SyncReplicationStatus.State.INSYNC) {
				try {
					String genId = null;
					String ownerId = null;
					if (config.isQuorumEnabled()) {
						Map<String, String> syncrepGrpStatusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
						genId = syncrepGrpStatusMap.get("genID");
						ownerId = syncrepGrpStatusMap.get("ownerID");
					} else {
						// Without quorum the owner is inferred: this array's management guid when
						// the config is active, otherwise the partner's host guid.
						ownerId = config.isActive() ? clusterService.getManagementGuid() : config.getPartnerHostGuid();
					}
					syncReplicationService.moveSrgOutOfSync(config, genId, ownerId);
				} catch (Exception e) {
					logger.error("Error while moving SRG out of sync.", e.getMessage());
				}
			}
			

			// Delete all syncrep config and status from DB.
			logger.info("Deleting all syncrep config and status from DB for syncrep config = {} .", config);

			ISyncReplicationPartnerService service = syncReplicationService.getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
			try {
				// Partner status rows go first, and a failure is only logged so local teardown
				// still runs.
				service.deleteSyncReplicationStatusAtPartner(config.getPartnerPoolName(), config);
			} catch (Exception e) {
				logger.error("Unable to delete syncrep status for config {} in partner.", config);
			}

			syncReplicationService.deleteSyncrepConfigDBEntries(config);
			// Without the keep flag the partner's datasets are cleaned up. With it, only the
			// partner-side sync-rep cleanup runs, and its failure is logged.
			if (!keepPartnerDatasetFlag) {
				logger.debug("cleanUpPartnerDatasets");
				syncReplicationService.cleanUpPartnerDatasets(config);
			} else {
				try {
					syncReplicationService.invokeCleanupSyncrepAtPartner(config);
				} catch (Exception e) {
					logger.error("Unable to CleanupSyncrepAtPartner for config {} in partner.", config);
				}
			}

			// Both helpers log failures and do not throw.
			deleteSyncReplicationConfig(config.getPoolName(), config);
			deleteSyncReplicationStatus(config.getPoolName(), config);
			
			// Works from the config object in memory, so the volume list is still available after
			// the DB rows are gone.
			for (Volume localVolume : getIncludedDatasetList(config)) {
				String localRemoteSyncMode = getRemoteSyncMode(localVolume);
				// Only SOURCE LUs are switched to DISABLE. LUs in other modes keep their mode.
				if (localRemoteSyncMode.equalsIgnoreCase("SOURCE")) {
					LibStmf.modifyLu(localVolume.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "DISABLE");
				}
				try {
					List<Snapshot> snapshots = snapshotService.getSnapshotListForPath(localVolume.getZfsDataSetName());
					List<Snapshot> snapshotDeletionList = new ArrayList<>();
					
					for (Snapshot snapshot : snapshots) {
						String snapName = snapshot.getSnapshotName();
						// Matches "base_snap" anywhere in the name, whereas cleanupSyncRepSnapshot
						// matches by prefix.
						if (snapName.contains("base_snap")) {
							snapshotDeletionList.add(snapshot);
						}
					}
					
					for (Snapshot snapshot : snapshotDeletionList) {
						logger.debug("Deleting base sync rep snapshot: {}", snapshot.getFullPath());
						snapshotService.deleteSnapshotByName(snapshot.getFullPath(), true, false, null);
					}

					// Then deletes both the prime and the preprime snapshots (false flag). Any
					// failure for a volume is logged and the loop goes on.
					cleanupSyncRepSnapshot(localVolume.getZfsDataSetName(), false);
				} catch (Exception e) {
					logger.error("Unable to cleanup the sync rep snapshot for volume : {} .", localVolume, e);
				}
			}

			syncReplicationService.cleanupInternalAndRemoteMappingsFromSrc(config);

			if (config.isQuorumEnabled()) {
				// Only quorum-enabled configs have a group status stored on quorum to delete.
				quorumService.deleteSyncrepGroupStatus(config.getGuid());
			}
			
			try {
				// The partner is deregistered first. If that throws, the local deregister in the
				// same block is skipped and the error is logged.
				service.deRegisterHeartBeatAtPartner(config.getPartnerPoolName(), config.getGuid());
				deRegisterHeartBeat(config.getPoolName(), config.getGuid());
			} catch (Exception e) {
				logger.error("Unable to unregister heartbeat on partner for srg {}.", config.getGuid(), e);
			}
		} catch (SyncRepException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Unable to delete syncrep for config {}: ", config);
			throw new ZebiException("Unable to delete syncrep config.", e);
		}
	}
    
    
    /**
	 * deletePoolPairFromDB: delete the sync rep pool pair and sync it to the peer node
	 *
	 */
	@Override
	public void deletePoolPairFromDB() {
		try {
			logger.debug("Deleting syncrep pool pair from DB.");
			// Deletes the pool pair and then syncs the table, which matches savePoolPair.
			syncRepPoolPairDao.deleteSyncRepPoolPair();
			logger.info("Sync pool pair entry to peer node");
			ccrService.sync("syncrep_pool_pair");
		} catch (Exception e) {
			throw new SyncRepException("Unable to delete syncrep pool pair", e);
		}
	}
	/**
	 * deleteZebiSnapshot: destroys the zfs object at the given path if it exists
	 *
	 * @param path the zfs path
	 *
	 * @param recursive
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void deleteZebiSnapshot(String path, boolean recursive) {
		ZFSObject zfsObject = null;
		try {
		// A missing path is a no-op. The opened object is disposed in finally even if destroy
		// throws.
		if(libzfs.exists(path)) {
			zfsObject = libzfs.open(path);
			zfsObject.destroy(recursive);
			}
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();				
			}
		}
	}
	/**
	 * updateSyncrepPoolPair: update the sync rep pool pairs and sync them to the peer node
	 *
	 */
	@Override
	public void updateSyncrepPoolPair(List<SyncRepPoolPairConfig> poolPairConfigList) {
		try {
			logger.debug("saving syncRep pool pair.");
			// Writes the whole list and then syncs the pool-pair table once.
			syncRepPoolPairDao.updateSyncrepPoolPair(poolPairConfigList);
			logger.info("Sync pool pair entry to peer node");
			ccrService.sync("syncrep_pool_pair");
		} catch (Exception e) {
			throw new SyncRepException("Unable to update syncRep pool pair", e);
		}
    }
	/**
	 * editQuorumWitness: edit the quorum witness and sync it to the peer node
	 *
	 */
	@Override
	public void editQuorumWitness(SyncRepQuorumConfig entity) {
		try {
			logger.debug("editing syncRep quorum config: {}",entity);
			// Edits the witness and then syncs the quorum table. A failure is reported with the
			// same message as a failed save.
			syncRepQuorumDao.editQuorumWitness(entity);
			logger.info("Sync quorum witness entry to peer node");
			ccrService.sync("syncrep_quorum");
		} catch (Exception e) {
			throw new SyncRepException("Unable to save syncRep quorum", e);
		}
	}
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationConfig editScope(String poolName, SyncReplicationConfig config ) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationConfigDao configDao = poolResource.getDao(JdbcSyncReplicationConfigDao.class);
		// Writes the scope fields and returns the DAO's result.
		config = configDao.editScope(config);
		return config;
	}
	
	/**
	 * takeZebiSnapshot: takes a Zebi snapshot
	 *
	 * @param zfsDatasetName Name of dataset take snapshot on
	 * @param snapshotName Name of snapshot to create
	 * @param recursive
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void takeZebiSnapshot(String zfsDatasetName, String snapshotName, boolean recursive) {
		ZFSObject zfsObject = null;
		try {
			zfsObject = libzfs.open(zfsDatasetName);
			// The snapshot handle is disposed at once; the dataset handle is disposed in finally.
			ZFSSnapshot snapshot = zfsObject.createSnapshot(snapshotName, recursive);
			snapshot.dispose();
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
	}
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void saveSRGConfigSettingsHelper(String poolName, SyncReplicationConfig syncReplicationConfig) {
		try {
			if(syncReplicationConfig.isAutoTakeOverFlag()) {
				syncReplicationConfig.setAutoTakeOverFlag(true);
			} else {
				syncReplicationConfig.setAutoTakeOverFlag(false);
			}
			// Quorum is always turned on here, so the check below calls updateSrgStateToQuorum
			// whenever the stored config has quorum off.
			syncReplicationConfig.setQuorumEnabled(true);
			SyncReplicationConfig oldConfig = syncReplicationService.getSyncReplicationConfigByGuid(poolName, syncReplicationConfig.getGuid());

			if (oldConfig.isQuorumEnabled() != syncReplicationConfig.isQuorumEnabled()) {
				syncReplicationService.updateSrgStateToQuorum(syncReplicationConfig);
			}
			
			ISyncReplicationPartnerService service = syncReplicationService.getSyncReplicationPartnerService(syncReplicationConfig.getPartnerHostGuid(), syncReplicationConfig.getPartnerHostName());
			// The partner array is updated before this one. If the local save then fails, the
			// partner keeps the new settings and a ZebiException is thrown.
			service.saveSRGConfigSettingsInDBAtPartner(syncReplicationConfig.getPartnerPoolName(), syncReplicationConfig);
			
			saveSRGConfigSettingsInDB(syncReplicationConfig.getPoolName(), syncReplicationConfig);
		} catch (Exception e) {
			logger.error("Error while saving sync replication settings.", e);
			throw new ZebiException("Error while saving sync replication settings.", e);
		}
	}
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationStatus getProjectLevelStatus(String poolName, String guid) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationStatusDao statusDao = poolResource.getDao(JdbcSyncReplicationStatusDao.class);
		
		// Looks up the project-level row by config guid.
		return statusDao.findByGuid(guid);
	}
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationStatus getDatasetLevelStatus(String poolName, long parentId, String datasetPath) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationStatusDao statusDao = poolResource.getDao(JdbcSyncReplicationStatusDao.class);
		
		// A dataset row is found by its parent status id together with the dataset path.
		return statusDao.findDatasetLevelStatusByParentId(parentId, datasetPath);
	}

	public List<String> rescanHbaForVolume(SyncReplicationConfig config, List<Volume> volumeList) {
		// Delegates to the VMware rescan and returns the initiators it reports as failed.
		return vmwareAccessService.rescanHba(volumeList);
	}
	
	private List<Volume> getTargetVolumeList(SyncReplicationConfig syncReplicationConfig) {
        List<Volume> targetVolumeList = new ArrayList<>();

        // A null name gives the partner project path. Each volume found there is then re-read by
        // its own partner dataset path.
        Project p = projectService.getProject(syncReplicationConfig.getPartnerDatasetPath(null));

        List<Volume> partnerVolumeList = subProjectService.getVolumeList(p);
        for (Volume dstDataset : partnerVolumeList) {
            //Get destination volume
            targetVolumeList.add((Volume) subProjectService.getSubProject(syncReplicationConfig.getPartnerDatasetPath(dstDataset.getName())));
        }
        
        return targetVolumeList;
    }

    /**
     * Scan the target host's for the destination volume present in config.
     *
     * @param syncReplicationConfig Sync Replication config.
     *
     * @return failed initiator list.
     */
    @Override
    @AutoForward
    public Set<String> rescanHba(SyncReplicationConfig syncReplicationConfig) {
        logger.info("Scanning hosts for destination volumes...");

        List<String> failedInitiatorListDst = new ArrayList<>();
        Set<String> failedInitiators = new HashSet<>();
        List<Volume> targetVolumeList = null;
        try {
        	// Errors in either block are logged and not thrown, so the method returns the failures
        	// collected so far, which may be none.
        	targetVolumeList = getTargetVolumeList(syncReplicationConfig);

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Unable to get target volume", e);
        }

        try {
            if (!targetVolumeList.isEmpty()) {
               failedInitiatorListDst = rescanHbaForVolume(syncReplicationConfig, targetVolumeList);
            } else {
            	logger.error("Unable to scan hosts mapped to target dataset. Unable to get target volume from config {}", syncReplicationConfig);
            }
            if (!failedInitiatorListDst.isEmpty()) {
            	logger.error("Failed to scan target initiators : {}", failedInitiatorListDst);
            }
            // Returned as a set, so an initiator reported twice appears once.
            failedInitiators.addAll(failedInitiatorListDst);
        } catch (Exception e) {
        	logger.error("Error during scan host.", e);
        }

        return failedInitiators;
    }
    
    @Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void rollBackSyncRepSnapshot(String zfsDatasetName, String snapshotName) {
    	// Builds "dataset@snapshot" and rolls back with the true flag. The handle is disposed in
    	// finally.
    	String path = zfsDatasetName + "@" + snapshotName; 
    	ZFSObject zfsObject = null;
    	try{
    		zfsObject = libzfs.open(path);
    		zfsObject.rollback(true);
    	} finally {
    		if (zfsObject != null) {
    			zfsObject.dispose();
    		}
    	}
	}
    
    @Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void removeRecvCheckPoint(String dataset) {
		logger.debug("Calling removeRecvCheckPoint for dataset:{}", dataset);
		String recvChkpt = null;
		try {
			// The checkpoint is removed through one handle. A second handle reads
			// ZFS_PROP_RECV_CHKPT, which is used only for the debug log, and a ZFSException from
			// either step is logged at warn and not thrown.
			ZFSObject zfsObject = libzfs.open(dataset);
			zfsObject.removeCheckpointFromZvol();
			zfsObject.dispose();
			ZFSObject zObject = libzfs.open(dataset);
			if(null != zObject) {
				recvChkpt = zObject.getZfsProperty(zfs_prop_t.ZFS_PROP_RECV_CHKPT);
				zObject.dispose();
			}
			logger.debug(" removecheckpoint dataset:{}, recvChkpt:{}", dataset, recvChkpt);
		} catch (ZFSException ze) {
			logger.warn(" removecheckpoint dataset:{}, error:{}", dataset, ze.getMessage());
		}
	}
    /**
     * Check whether the quorum returns a status for the syncrep group.
     *
     * @param poolname The local pool name.
     * @param srgID The syncrep group id.
     *
     * @return true if the quorum returned a status, false otherwise.
     */

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public boolean getSyncrepGroupStatus(String poolname, String srgID) {
    	Map<String, String> statusMap = null;	
    	try {	
    		// Any exception is logged and leaves the map null, so the method returns true only
    		// when quorum returned a status map.
    		statusMap = quorumService.getSyncrepGroupStatus(srgID);
    	} catch (Exception e) {
    		logger.error("local is not reachable to quorum.");
    	}
    	
    	if (null != statusMap) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void takeover(String poolname, SyncReplicationConfig config) {
		logger.info("Manual Takeover srg : {} ", config.getGuid());
		ISyncReplicationPartnerService service = null;
		Map<String, String> peerStatus = null; 
		long timeElapsedSinceLastUpdate = 0;
		boolean heartbeatStatus = false;
		boolean srcToQuorumConnflag = false;
		SyncReplicationConfig partnerConfig = syncReplicationService.getSyncReplicationConfigByGuid(poolname, config.getGuid());
		
		// All three lookups share one try, so a failure leaves the values not yet set at false or
		// null. A heartbeat read as up with no partner service lands in the final else branch.
		try {
			heartbeatStatus = getHeartBeatStatus(partnerConfig.getPoolName(), partnerConfig.getGuid());
			service = syncReplicationService.getSyncReplicationPartnerService(partnerConfig.getPartnerHostGuid(), partnerConfig.getPartnerHostName());
			srcToQuorumConnflag = service.getSRGstatusAtPartner(partnerConfig.getPartnerPoolName(), partnerConfig.getGuid());
			logger.debug("Partner is reachable and heartbeat status is {}", heartbeatStatus);
		} catch (Exception e) {
			logger.error("Unable to reach partner or heartbeat is down.");
		}
		
    	try {
    		// A quorum failure, or a missing timeElapsedMs (which becomes the text "null" and
    		// fails to parse), leaves the elapsed time at 0, which cannot reach a positive
    		// timeout.
    		peerStatus = quorumService.getArrayStatus(partnerConfig.getPartnerHostGuid());
    		String timeElapsedSinceLastUpdateStr = String.valueOf(peerStatus.get("timeElapsedMs"));
    		logger.info("Time Elapsed since last peer update : {}", timeElapsedSinceLastUpdateStr);
    		timeElapsedSinceLastUpdate = Long.parseLong(timeElapsedSinceLastUpdateStr);
    	} catch (Exception e) {
    		logger.error("Quorum is not reachable from target.");
    	}

		// With the partner reachable and its heartbeat up, takeover becomes a giveover started at
		// the partner. This is refused when the partner reports it cannot reach quorum.
		if (service != null && heartbeatStatus) {
	    		if (!srcToQuorumConnflag) {
	        		logger.error("Source is not able to reach Quorum, either restore Source-Quorum connectivity or bring down the source array completely and try again.");
	        		throw new SyncRepException("Source is not able to reach Quorum, either restore Partner-Quorum connectivity or bring down the source array completely and try again.");	    			
	    		}
			service.giveOverAtPartner(partnerConfig.getPartnerPoolName(), partnerConfig);
		} else if (!heartbeatStatus &&  timeElapsedSinceLastUpdate >= getPeerArrayStatusTimeout*1000) {
			// Do Manual Take over here in local array
			if (config.isAutoTakeOverFlag()) {
        		logger.error("Manual takeover is not allowed for auto takeover enabled syncreplication.");
        		throw new SyncRepException("Manual takeover is not allowed for auto takeover enabled syncreplication.");
			}
			logger.debug("Disaster happened at source side, initiating manual takeover from target.");
			// Takeover-specific checks and work are delegated to syncrepGroupManagerService; this
			// method then only sends the role-reversed event.
			syncrepGroupManagerService.preCheckForManualTakeOver(partnerConfig);
			
			Map<String, String> eventDescriptionParameters = new HashMap<>();
			String projectName = partnerConfig.getProjectName();
			String jobId = partnerConfig.getJobId();
			eventDescriptionParameters.put("<project_name>", projectName);
			syncReplicationService.sendSyncRepEvent(jobId, partnerConfig.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_ROLE_REVERSED, 
					SyncReplicationStates.ROLE_REVERSED, "", partnerConfig, eventDescriptionParameters);

		} else {
			logger.error("Source is up but not reachable from target array, bring down source array and try again.");
        		throw new SyncRepException("Source is up but not reachable from target array, bring down source array and try again.");
		}
    }

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void updatepoolNetworkData(String poolName, SyncRepPoolPairConfig config) {
		logger.info("updatepoolNetworkData...");
		// Targets are rebuilt in order: old targets cleaned up, internal targets updated with both
		// floating IP lists, then targets set.
		syncReplicationService.cleanupTargets(config.getLocalPoolName(), config.getPartnerPoolName(), config.getPartnerHostName());
		syncReplicationService.updateInternalTargets(config.getLocalPoolName(), config.getPartnerPoolName(), config.getLocalPoolFloatingIPList(), 
				config.getPartnerPoolFloatingIPList(), config.getPartnerHostName());
		syncReplicationService.setTargets(config.getLocalPoolName(), config.getPartnerPoolName(), config.getPartnerHostName());

		List<SyncReplicationConfig> configList = loadAllSyncrepConfig(config.getLocalPoolName());
		List<String> failedSrgList = new ArrayList<>(); 
		for (SyncReplicationConfig syncConfig : configList) {
			try {
				ISyncReplicationPartnerService service = syncReplicationService.getSyncReplicationPartnerService(syncConfig.getPartnerHostGuid(), syncConfig.getPartnerHostName());
				// The IP lists are swapped for the partner, so its local list is this pool pair's
				// partner list.
				service.modifyHeartBeatAtPartner(syncConfig.getPartnerPoolName(), syncConfig.getGuid(), config.getPartnerPoolFloatingIPList(), 
						config.getLocalPoolFloatingIPList());
				modifyHeartBeat(syncConfig.getPoolName(), syncConfig.getGuid(), config.getLocalPoolFloatingIPList(), config.getPartnerPoolFloatingIPList());
			} catch (Exception e) {
				logger.error("Error happened while modifying hearbeat for syncrep config {}", syncConfig, e);
				// Failures are collected by project name so every config is attempted. One
				// SyncRepException lists them all at the end.
				failedSrgList.add(syncConfig.getProjectName());
			}
		}
		if (!failedSrgList.isEmpty()) {
			throw new SyncRepException("Modifying heartbeat for project: "+failedSrgList.toString()+" is failed. please contact to customer support.");
		}
	}
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public boolean modifyHeartBeat(String poolName, String guid, List<String> localPoolFloatingIPs, List<String> partnerPoolFloatingIPs) {
		// Same pattern as registerHeartBeat: the new IP lists are applied and the heartbeat state
		// read straight afterwards is returned.
		LibSrgm.modifySrgHeartBeat(poolName, guid, localPoolFloatingIPs, partnerPoolFloatingIPs);
		logger.info("Modify heartbeat successful for srg {}", guid);
		boolean hbStatus = LibSrgm.getHeartbeatStatus(guid);
		logger.info("Heartbeat status :{} for srg {}", hbStatus, guid);
		return hbStatus;
	}
}
