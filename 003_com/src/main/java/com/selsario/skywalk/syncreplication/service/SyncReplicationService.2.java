package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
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
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Spring service, also exposed as a remoting destination, that sets up a synchronous replication
 * group between this array and a partner array and reads a group back by guid.
 */
@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, ISyncReplicationService {

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private SnapshotService snapshotService;

	@Autowired
	private PoolResourceService poolResourceService;

	@Autowired
	private SyncReplicationHelperService syncReplicationHelperService;

	@Autowired
	private SyncRepPairPartnerDao syncRepPairPartnerDao;

	@Autowired
	private SyncRepPoolPairDao syncRepPoolPairDao;

	@Autowired
	private QuorumService quorumService;

	@Autowired
	private SyncRepQuorumDao syncRepQuorumDao;

	@Override
	@RemotingInclude
	@Secured("auth#")
	@AutoForward
	public SyncReplicationConfig startSyncReplication(SyncReplicationConfig config) {

		// Generate job id for Async operation
		String jobId = UUID.randomUUID().toString();
		boolean isPoolPairFlag = false;

		Project proj = projectService.getProject(config.getLocalDatasetPath(null));
		List<Volume> volList = this.getSyncRepVolumeList(proj);

		if (volList.isEmpty()) {
			throw new SyncRepException("The project should have at least one LUN to start synchronous replication.");
		}

		if (!(isValidTargetSpaceForSyncrep(config))) {
			throw new ZebiException("Sync replication failed as target pool doesn't have enough space.");
		}
		// Save the pool pair if it is not already saved.
		try {

			List<SyncRepPoolPairConfig> poolPairConfigList = syncRepPoolPairDao
							.listSyncRepPoolPair(config.getPartnerHostName());

			// Check if already saved pool pair is same or not
			for (SyncRepPoolPairConfig syncRepPoolPairConfig : poolPairConfigList) {
				// Only the first pool pair of the request is compared and saved. An empty pool
				// pair list throws here, and the outer catch turns that into a SyncRepException.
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
		// The partner guid is replaced only when a partner record exists for the host name.
		// Otherwise the guid sent by the caller is used for quorum, heartbeat and partner calls.
		SyncRepPartnerConfig partner = syncRepPairPartnerDao.findByPeer(config.getPartnerHostName());
		if (partner != null) {
			config.setPartnerHostGuid(partner.getPartnerArrayGUID());
		}

		// get Quorum information
		List<SyncRepQuorumConfig> quorum = null;

		quorum = syncRepQuorumDao.getQuorumList();

		// Quorum registration happens only when at least one quorum is configured.
		if (null != quorum && !quorum.isEmpty()) {
			// send arrayguid: 0 -- management guid 1--partner array guid.
			try {
				// Index 0 holds this array's management guid and index 1 holds the partner array
				// guid.
				String[] arrayGuidArray = new String[2];
				arrayGuidArray[0] = clusterService.getManagementGuid();
				arrayGuidArray[1] = config.getPartnerHostGuid();
				quorumService.registerSyncrepGroup(config.getGuid(), arrayGuidArray);
			} catch (Exception e) {
				logger.error("Error while registering syncrep group.", e);
				throw new SyncRepException("Error while registering syncrep group.", e);
			}
		}

		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
						config.getPartnerHostName());

		// Register heartbeat on both the nodes
		try {
			SyncRepPoolPairConfig poolPairConfig = (SyncRepPoolPairConfig) config.getSyncRepPairConfig()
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
				// Undoes a one-sided heartbeat registration. The exception thrown below is caught
				// by the outer handler, which removes the quorum group again and rethrows it as a
				// ZebiException.
				try {
					syncReplicationHelperService.deRegisterHeartBeat(config.getPoolName(), config.getGuid());
					service.deRegisterHeartBeatAtPartner(config.getPartnerPoolName(), config.getGuid());
					quorumService.deleteSyncrepGroupStatus(config.getGuid());
				} catch (Exception e) {
					logger.error("Unable to unregister heartbeat for srg {}.", config.getGuid(), e);
				}
				throw new SyncRepException("Heartbeat status is down.");
			}
		} catch (Exception e) {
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
		// These defaults replace whatever the caller sent.
		config.setAutoFailbackEnabled(false);
		config.setPreferredNode(clusterService.getManagementGuid());
		config.setJobId(jobId);
		config.setActive(true);
		if (null != quorum) {
			config.setQuorumEnabled(true);
		} else {
			config.setQuorumEnabled(false);
		}
		config.setAutoTakeOverFlag(true);

		logger.info("Saving sync replication config with guid {} and jobid = {}.", config.getGuid(), jobId);

		// Use a different partner project name if the project already exists on the partner.
		String partnerProjectPath = config.getPartnerDatasetPath(null);
		// Both the partner's project path and its replica path are checked. If either exists,
		// "_sync" is appended once. This must run before the partner config and the partner LUN
		// paths are built, because both use the partner project name.
		boolean projectExistsInRemote = service.partnerDataSetPathExists(partnerProjectPath);
		String partnerProjectReplicaPath = config.getPartnerReplicaDatasetPath(null);
		boolean projectExistsInRemoteReplica = service.partnerDataSetPathExists(partnerProjectReplicaPath);

		if (projectExistsInRemote || projectExistsInRemoteReplica) {
			config.setPartnerProjectName(config.getPartnerProjectName() + "_sync");
		}

		try {
			// set values for partner config
			SyncReplicationConfig partnerConfig = new SyncReplicationConfig();
			// The partner copy mirrors this config with the roles swapped: its pool and project
			// are our partner's, and its partner is this array. It is saved inactive, so only this
			// side starts as active.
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

			service.saveConfigurationAtPartner(config.getPartnerPoolName(), partnerConfig);
		} catch (Exception e) {
			logger.error("Error while saving sync replication configuration in partner array.", e);
			throw new SyncRepException("Error while saving sync replication configuration in partner array. ", e);
		}
		// The partner config is saved first. If the local save fails, the partner copy is deleted
		// so that neither side holds a half-created group.
		try {

			config = syncReplicationHelperService.saveConfiguration(config.getPoolName(), config);
		} catch (Exception e) {
			service.deleteConfigurationAtPartner(config.getPartnerPoolName(), config);
			logger.error("Error while saving sync replication configuration in local array.", e);
			throw new SyncRepException("Error while saving sync replication configuration in local array. ", e);
		}

		SyncReplicationStatus partnerStatus = new SyncReplicationStatus();

		SyncReplicationStatus status = new SyncReplicationStatus();
		status.setConfigGuid(config.getGuid());
		// Parent id 0 marks the project-level status. Each LUN status points to the id that the
		// save assigns to it, so it must be saved before the LUN list is built.
		status.setParentId(0l);

		try {
			// save partner copy of status.
			partnerStatus = service.saveStatusAtPartner(config.getPartnerPoolName(), status);
		} catch (Exception e) {
			logger.error("Error while saving sync replication status in partner array.", e);
			throw new SyncRepException("Error while saving sync replication status in partner array. ", e);
		}
		try {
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
		// Both lists are built from the same local volume list, so the local and partner LUN
		// statuses match one to one. Partner entries use partner dataset paths and the partner
		// status id.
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
		config.setStatusList(lunLevelStatusList);

		try {
			// Failure here is only logged, and the returned config is read again from the database
			// anyway.
			config.setSyncRepPairConfig(this.getSyncRepPairConfiguration());
		} catch (Exception e) {
			logger.error("Unable to bind the syncrep pair config details.", e);
		}
		// Update the quorum with srg status as 'out of sync'.
		try {
			// The group is reported out of sync until the initial sync completes. A failure is
			// only logged.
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

		sendSyncRepEvent(jobId, config.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_STARTED,
						SyncReplicationStates.PREPARING_SYNCREP_SETUP, "", config, eventDescriptionParameters);

		// Effectively-final copy, because config is reassigned above and the anonymous worker must
		// capture it.
		final SyncReplicationConfig syncrepConfig = config;

		// Do actual remote volume creation in async
		ExecutorService executorService = Executors.newSingleThreadExecutor(
						new SelsarioThreadFactory("preparing-sync-rep", true, false));
		// The project is created before its volumes. Any failure tears the whole group down and
		// sends a start-failed event, reusing the job's event log when one exists.
		Runnable worker = new Runnable() {
			@Override
			public void run() {

				Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
				String datasetName = syncrepConfig.getProjectName();

				eventDescriptionParameters.put("<dataset_name>", datasetName);
				try {

					logger.info("Start preparing for sync replication : {}.", syncrepConfig);

					createRemoteProject(syncrepConfig);

					createRemoteVolume(syncrepConfig);

					startSyncRep(syncrepConfig, false);
				} catch (Exception e) {
					logger.error("Unable to do preparation for sync rep config : {}", syncrepConfig, e);
					SyncReplicationConfig[] syncRepArray = new SyncReplicationConfig[] { syncrepConfig };
					deleteSyncReplication(syncRepArray, false, false);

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
		executorService.submit(worker);
		// shutdown lets the single submitted task finish and then lets the executor end. This
		// method does not wait for it.
		executorService.shutdown();
		// Reads the config back from the local pool database, so the caller sees saved state with
		// statuses attached.
		return getSyncReplicationConfigByGuid(config.getPoolName(), config.getGuid());

	}

	/**
	 * Reuses the local project definition, retargeted to the partner pool and project name, with
	 * the mount point forced to /export/<partner project name>.
	 */
	private void createRemoteProject(SyncReplicationConfig config) {

		logger.info("Creating remote project for config : {}.", config);

		String localProjectPath = config.getLocalDatasetPath(null);

		Project localProject = projectService.getProject(localProjectPath);

		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
						config.getPartnerHostName());

		localProject.setPoolName(config.getPartnerPoolName());
		localProject.setEdit(false);
		localProject.setProjectName(config.getPartnerProjectName());

		// enforce mount point
		localProject.setMountPoint("/export/" + config.getPartnerProjectName());

		service.createPartnerProject(localProject);

	}

	private void createRemoteVolume(SyncReplicationConfig config) {

		logger.info("Creating remote volumes for config : {}.", config);
		List<Volume> localVolumeList = new ArrayList<>();
		// Only FULL scope collects volumes. For any other scope the list stays empty and no remote
		// volume is created.
		if (config.getScopeOption() == SyncReplicationConfig.ScopeOption.FULL) {
			Project p = projectService.getProject(config.getLocalDatasetPath(null));
			localVolumeList = this.getSyncRepVolumeList(p);
		}

		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
						config.getPartnerHostName());

		for (Volume localVol : localVolumeList) {
			try {
				// The remote target port group prefix is offset by 1000 from the local one; for
				// example, 5 gives 1005. The two values are swapped onto the volume further down.
				long remoteTpgID = localVol.getTpgidPrefix() + 1000L;
				LibStmf.modifyLu(localVol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_TPGID_PREFIX,
								String.valueOf(remoteTpgID));

				LibStmf.modifyLu(localVol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "SOURCE");
				LibStmf.modifyLu(localVol.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_TYPE, "SR");

				// Use the sync rep config guid as the migration job id
				LibStmf.modifyLu(localVol.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_ID, config.getGuid());

				// Gives a base snapshot name such as "lun1-base_snap-123456", where the last part
				// is the current time in milliseconds.
				java.lang.String currentSnapNamePrefix = "-base_snap-";
				java.lang.String baseName = localVol.getName();
				currentSnapNamePrefix = baseName + currentSnapNamePrefix;
				currentSnapNamePrefix = currentSnapNamePrefix + System.currentTimeMillis();

				logger.info("Creating base snapshot for volume: {}", localVol.getName());

				localVol.setManualSnapshotName(currentSnapNamePrefix);

				snapshotService.createManualSnapshot(localVol, "Off");

				ZFSObject zfsVol = libzfs_2.open(localVol.getZfsDataSetName());

				zfsVol.setProperty("record_holebirth", "on");
				zfsVol.dispose();

				// From here on, localVol describes the partner volume. Its target port group
				// prefix becomes the remote value, and the local value becomes its remote prefix.
				localVol.setRemoteTpgidPrefix(localVol.getTpgidPrefix());
				localVol.setTpgidPrefix(remoteTpgID);
				localVol.setPoolName(config.getPartnerPoolName());
				localVol.setProjectName(config.getPartnerProjectName());
				localVol.setEdit(false);
				localVol.setZfsDataSetName(null);
				localVol.setOverrideViews(false);
				// A null management URL throws here and is wrapped as a volume creation failure. A
				// URL that matches this array is redirected to the partner's management address;
				// any other URL is cleared.
				if (localVol.getMgmtUrl().equals(clusterService.getManagementAddress()))
					localVol.setMgmtUrl(service.getManagementAddress());
				else
					localVol.setMgmtUrl("");
				localVol.setMigrationDestination(true);
				localVol.setViewList(new ArrayList<>());

				// The local mapping is added before the partner volume exists, and the remote
				// mapping after it. The remote mapping reads the dataset name only after the
				// partner call, because it was set to null above.
				addInternalMappingOnLocalVolume(config.getLocalDatasetPath(localVol.getName()), config);

				service.createPartnerVolume(localVol, config);

				addInternalMappingOnRemoteVolume(localVol.getZfsDataSetName(), config);

				syncReplicationHelperService.scanLun(config.getPoolName(), localVol.getLuName());

				// A failed HBA rescan is logged and does not stop volume creation.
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
				// The first failing volume aborts the loop, and volumes created before it are left
				// in place. A SyncRepException keeps its message in the new text.
				if (e instanceof SyncRepException) {
					throw new SyncRepException("Unable to create volume in sync replication partner. " + e.getMessage(),
									e);
				} else {
					throw new SyncRepException("Unable to create volume in sync replication partner. ", e);
				}
			}
		}

	}

	@Override
	@RemotingInclude
	@Secured("auth#")
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationConfig getSyncReplicationConfigByGuid(String poolName, String guid) {

		SyncReplicationConfig config = null;
		SyncReplicationStatus projectStatus = null;
		List<SyncReplicationStatus> lunLevelStatusList = new ArrayList<>();

		// Config and status are read through the DAOs of the named pool.
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationConfigDao configDao = (JdbcSyncReplicationConfigDao) poolResource
						.getDao(JdbcSyncReplicationConfigDao.class);
		JdbcSyncReplicationStatusDao statusDao = (JdbcSyncReplicationStatusDao) poolResource
						.getDao(JdbcSyncReplicationStatusDao.class);

		// populate sync rep config
		config = configDao.findByGuid(guid);

		if (config != null) {
			// If there is no project status, the getId call throws and is only logged. The config
			// is then returned with a null status and an empty LUN list.
			try {
				projectStatus = statusDao.findByGuid(guid);
				lunLevelStatusList.addAll(statusDao.findAllDatasetLevelStatusByParentId(projectStatus.getId()));
			} catch (Exception e) {
				logger.error("Unable to fetch the lun level status for sync replication config : {}", config, e);
			}
			config.setStatus(projectStatus);
			config.setStatusList(lunLevelStatusList);

			// Populate total Datasets
			try {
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
			// Clamped so that the SRG count is never more than the total dataset count.
			if (config.getSrgDatasetCount() > config.getTotalDatasetCount()) {
				config.setSrgDatasetCount(config.getTotalDatasetCount());
			}

			// Populate SYNCREP pair configuration.
			try {
				config.setSyncRepPairConfig(this.getSyncRepPairConfiguration());
			} catch (Exception e) {
				logger.error("Unable to fetch the pair config.", e);
			}

			// Maps each array guid to a "host/pool" label so that either side can be shown as the
			// preferred node.
			Map<String, String> preferredNodeMap = new HashMap<String, String>();

			preferredNodeMap.put(config.getPartnerHostGuid(),
							config.getPartnerHostName() + "/" + config.getPartnerPoolName());

			preferredNodeMap.put(clusterService.getManagementGuid(),
							clusterService.getArrayManagementAddress() + "/" + config.getPoolName());
			config.setPreferredNodeForUI(preferredNodeMap);
		}

		return config;
	}

}
