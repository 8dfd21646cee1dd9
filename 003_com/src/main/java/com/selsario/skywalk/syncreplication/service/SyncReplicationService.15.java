package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventData;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SpaceUsageThreshold;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationTaskDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationProcess;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationTask;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, ISyncReplicationService {

	@Autowired
	private ReplicationService replicationService;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private SubProjectService subProjectService;

	@Autowired
	private SnapshotService snapshotService;

	@Autowired
	private PoolResourceService poolResourceService;

	@Autowired
	private SyncReplicationHelperService syncReplicationHelperService;

	@Autowired
	private EventCreatorIF eventCreatorIF;

	@Autowired
	private ZebiInfoService zebiInfoService;

	@Autowired
	private QuorumService quorumService;

	private Map<String, SyncReplicationProcess> activeSyncReplicationGroup = null;

	// Get the notification worker thread interval in minutes(for e.g when
	// value is 5 runs every 5 minutes)
	@Value("${syncrep.thread.time.interval}")
	public int syncReplicationThreadTimeInterval;

	/**
	 * Performs rollback of snapshot, locally and on the partner.
	 */
	public void rollBackSnapshot(SubProject volume, String snapshotName, SyncReplicationConfig config) {
		// Failures are only logged, never rethrown. If the local rollback throws, the partner
		// rollback is not attempted.
		try {
			syncReplicationHelperService.rollBackSyncRepSnapshot(volume.getZfsDataSetName(), snapshotName);
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			service.rollBackSyncRepSnapshot(config.getPartnerDatasetPath(volume.getName()), snapshotName);
		}
		catch (Exception e) {
			logger.error("Unable to rollback snapshot.", e);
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
		Project p = projectService.getProject(dp.getProjectPath());
		if (p == null) {
			return isSyncRepEnabled;
		}

		SyncReplicationConfig config = getSyncReplicationConfigByGuid(dp.getPoolName(), p.getGuid());
		// A config with no status entries is treated as not configured.
		if (config == null || config.getStatusList() == null || config.getStatusList().isEmpty()) {
			logger.debug("Sync replicaiton not configured for datatset {}. ", zfsDatasetName);
			return isSyncRepEnabled;
		}

		// At project level any status entry is enough. At dataset level a status must name this
		// exact dataset.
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

	public void setPropertyForSyncRep(String zfsDatasetPath, String key, String newValue, String oldValue, boolean isProject,
			SyncReplicationConfig config) {
		String partnerPath = "";
		DatasetPath dp = new DatasetPath(zfsDatasetPath);
		ZFSObject obj = libzfs.open(zfsDatasetPath);
		try {
			// The local value is set before the partner's. On any failure, including at the
			// partner, the local value is put back to oldValue and the error is rethrown as
			// ZebiException.
			obj.setProperty(key, newValue);

			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			if (isProject) {
				// A null dataset name gives the partner's project path, not a dataset path.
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
			// Runs after both success and rollback, so the opened object is always released.
			obj.dispose();
		}
	}

	public void setSpaceUsageForSyncRepProject(Project p, SpaceUsageThreshold oldSspaceUsageThreshold) {
		try {
			// Same order as for properties: save locally, then apply on the partner. Any failure
			// restores the old threshold locally and rethrows.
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

	public void setSpaceUsageForSyncRepVolume(Volume v, SpaceUsageThreshold oldSspaceUsageThreshold) {
		try {
			// The project is looked up from the volume's path to find the sync replication config
			// by project GUID.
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

	public void setStmfProperty(Volume vol, StmfLuProp stmfLuPropSize, String newValue, String oldValue, SyncReplicationConfig config) {
		try {
			// The LU is modified locally first, then on the partner. On failure the local LU gets
			// oldValue back.
			LibStmf.modifyLu(vol.getLuName(), stmfLuPropSize, newValue);
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			String partnerVolPath = config.getPartnerDatasetPath(vol.getName());
			Volume partnerVol = service.getVolumeByPath(partnerVolPath);
			// The partner LU name comes from the partner's own volume, not from the local volume.
			service.modifyLuAtPartner(partnerVol.getLuName(), stmfLuPropSize, newValue);
		}
		catch (Exception e) {
			LibStmf.modifyLu(vol.getLuName(), stmfLuPropSize, oldValue);
			throw new ZebiException(e);
		}
	}

	private boolean isValidTargetSpaceForSyncrep(SyncReplicationConfig config) {
		// Starts at the largest double, so if the partner's pool space can't be read, the check
		// below passes.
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
				// Datasets that can't be opened or read are skipped in the catch below, so the
				// estimate can be lower than the real total.
				estimatedSize = estimatedSize + getUsedSpace(sourceZFS);
			}
			catch (Exception e) {
				// a dataset that can't be read is left out of the estimate
			}
			finally {
				// Dispose runs whether or not reading succeeded, but only when the open returned
				// an object.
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
		for (Volume srcVol : localVolumeList) {
			// Builds the local-side path as pool/Local/project/volume for each included volume.
			String zfsPath = config.getPoolName() + "/Local/" + config.getProjectName() + "/"
					+ srcVol.getName();
			Volume srcVolume = (Volume) subProjectService.getSubProject(zfsPath);
			subProjectSnapshotsList.addAll(snapshotService.getSnapshotListForShares(srcVolume));
		}
		return subProjectSnapshotsList;
	}

	public boolean checkIfSyncReplicationIsActiveOnPool(Pool pool) {

		List<SyncReplicationConfig> configList = syncReplicationHelperService.loadAllSyncrepConfig(pool.getPoolName());
		for (SyncReplicationConfig config : configList) {
			// Any config with a status outside ERROR counts as active. Null configs and configs
			// without a status are ignored.
			if (null != config && null != config.getStatus()
					&& config.getStatus().getCurrentState() != SyncReplicationStatus.State.ERROR )
				return true;
		}
		return false;
	}
	
	@Override
	public void abandonSyncrepByPool(String poolName) {

		logger.debug("Abandon running syncrep process for the pool {}.", poolName);

		logger.debug("Pool : {} is removed, loading all syncrep config from activeSyncReplicationGroup map.", poolName);
		
		// An empty or null pool name is rejected before any process is touched, so no process is
		// abandoned in that case.
		if(StringUtil.isEmpty(poolName)){
			logger.error("Abandon syncrep called with empty pool name.");
			throw new NullPointerException("Pool Name can not be empty.");
		}
		
		// Copy the live values view into an array first, because removing from the view while
		// looping over it directly would fail the iteration. Removing from the values view also
		// drops the matching key from the map.
		Collection<SyncReplicationProcess> procCollection = activeSyncReplicationGroup.values();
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
		try {
			PoolResource poolResource = poolResourceService.getPoolResource(task.getPoolName());
			JdbcReplicationTaskDao replicationTaskDao = (JdbcReplicationTaskDao) poolResource.getDao(JdbcReplicationTaskDao.class);
			ReplicationConfig replicationConfig = null;
			List<ReplicationTask> replicationTaskList = new ArrayList<ReplicationTask>();

			replicationConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(), new ArrayList<String>(Arrays.asList(task.getDatasetName())));
			// With no matching replication config the task list stays empty and nothing is
			// aborted.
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
			SyncRepPairConfig pairConf = getSyncRepPairConfiguration();
			if (null != pairConf) {
				List<SyncRepPoolPairConfig> list = pairConf.getSyncRepPoolPairConfig();
				for (SyncRepPoolPairConfig pair : list) {
					// Both local and partner floating IPs of every pool pair are returned. On
					// error, whatever was collected before the failure is returned.
					allIpsFromPoolPair.addAll(pair.getLocalPoolFloatingIPList());
					allIpsFromPoolPair.addAll(pair.getPartnerPoolFloatingIPList());
				}
			}
		} catch (Exception e) {
			logger.error("Unable to fetch pool pair floating IPs involved in syncreplication",e);
		}
		return allIpsFromPoolPair;
	}


	public class SyncRepQuorumConnectivityWorker implements Runnable {
		/**
		 * Captured when the worker is constructed, on the creating thread. The worker thread
		 * installs it into its own security context before making service calls, since that
		 * context is held per thread.
		 */
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		@Override
		public void run() {
			logger.info("Starting sync replication Quorum connectivity check worker thread.");
			SecurityContextHolder.getContext().setAuthentication(auth);
			String arrayGuid = clusterService.getManagementGuid();
			ZebiInfo localZebiInfo = zebiInfoService.getZebiInfo();
			SyncRepQuorumConfig quorumConfig = null;
			String targetHost = "";
			boolean failedFlag = false;
			boolean successFlag = false;
            // Together with the two flags, this makes events fire only on a change of state. The
            // first failure sends a failed event even with no earlier success. A restored event is
            // sent only after a failure was reported.
            boolean firstTime = true;
			while (true) {

				try {
					// If this lookup throws, quorumConfig and targetHost keep the values from the
					// previous pass.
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
				}
			}
		}
	}//END OF SyncRepQuorumConnectivityWorker class
	
	/*	This method is wrapped with AutoForward
	 * and used to update the task as incomplete for all syncrep task.
	 */
	@AutoForward
	public void updateTaskAsInComplete(SyncReplicationConfig config) {
		logger.info("updateTaskAsInComplete : for config {} ", config);
		PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
		JdbcSyncReplicationTaskDao taskDao = (JdbcSyncReplicationTaskDao) poolResource
		.getDao(JdbcSyncReplicationTaskDao.class);
		// Each task is marked incomplete and updated one at a time. A null or empty task list
		// leaves nothing changed.
		List<SyncReplicationTask> list = taskDao.findByConfigId(config.getId());
		if(null !=list && !list.isEmpty()){
			for(SyncReplicationTask task : list){
				task.setCompleted(false);
				taskDao.update(task);
			}
		}
	}

}
