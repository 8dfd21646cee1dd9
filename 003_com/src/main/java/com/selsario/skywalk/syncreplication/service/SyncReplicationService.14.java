package com.selsario.skywalk.syncreplication.service;

import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.AutoForward.ForwardType;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventData;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.event.SnapshotSchedulerEvent;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.service.ReplicationTargetService;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus.State;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, ISyncReplicationService {

	@Autowired
	private ReplicationTargetService replicationTargetService;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private ProjectService projectService;
	
	@Autowired
	private SubProjectService subProjectService;

	@Autowired
	private SnapshotService snapshotService;
	
	@Autowired
	private SyncReplicationHelperService syncReplicationHelperService; 
	
	@Autowired
	private EventCreatorIF eventCreatorIF;
	
	@Autowired
	private ZebiInfoService zebiInfoService;

	@Autowired
	private QuorumService quorumService;
	
	@RemotingInclude
	@Secured("auth#")
	public void editPoolNetworkMappingData(SyncRepPoolPairConfig[] poolPairConfigList, String targetHostname) {
		logger.debug("editing pool network data...");
		try {
			ZebiInfo localZebiInfo = zebiInfoService.getZebiInfo();
			List<SyncRepPoolPairConfig> sppList = new ArrayList<>();
			for(SyncRepPoolPairConfig syncRepPoolPairConfig : poolPairConfigList) {
				// Each pair is mirrored for the partner. Local and partner pool names and floating
				// IP lists are swapped, and the partner host becomes this array's management IP.
				// For example, local "p1" paired with partner "p2" is sent as local "p2" paired
				// with partner "p1".
				SyncRepPoolPairConfig s = new SyncRepPoolPairConfig();
				s.setPartnerHostName(localZebiInfo.getArrayMgmtIp());
				s.setLocalPoolName(syncRepPoolPairConfig.getPartnerPoolName());
				s.setPartnerPoolName(syncRepPoolPairConfig.getLocalPoolName());
				s.setLocalPoolFloatingIPList(syncRepPoolPairConfig.getPartnerPoolFloatingIPList());
				s.setPartnerPoolFloatingIPList(syncRepPoolPairConfig.getLocalPoolFloatingIPList());
				sppList.add(s);
			}
			// The partner is updated before the local copy, so if the partner call fails nothing
			// is saved here.
			try{
				//Saving pool pair config to target host
				ISyncReplicationPartnerService service = getSyncRepPartnerService("", targetHostname);
				service.updateSyncrepPoolPairAtPartner(sppList);
			} catch (Exception e){
				logger.error("unable to update pool pair at partner.", e);
				throw new SyncRepException("unable to update pool pair at partner.", e);
			}
			syncReplicationHelperService.updateSyncrepPoolPair(Arrays.asList(poolPairConfigList));
			for(SyncRepPoolPairConfig config : poolPairConfigList) {
				syncReplicationHelperService.updatepoolNetworkData(config.getLocalPoolName(), config);
			}
			
			// event creation
			Map<String, String> eventDescriptionParameters = new HashMap<String,String>();
			SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_NETWORK_UPDATED; 
			SyncRepEventData syncRepEventData = new SyncRepEventData();
			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetHostname, "syncReplication-service" , eventDescriptionParameters);	
			eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF, eventGeneralData, syncRepEventData);
		} catch (Exception e) {
			logger.error("Unable to edit pool pair.", e);
			throw new ZebiException("Unable to edit pool pair. " + e.getMessage(), e);
		}
	}


	@RemotingInclude
	@Secured("auth#")
	@AutoForward
	public void editScope(SyncReplicationConfig config) {
		logger.debug("saving scope data...");
		try {
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
					config.getPartnerHostName());
			service.editScopeAtPartner(config.getPartnerPoolName(), config);
			syncReplicationHelperService.editScope(config.getPoolName(), config);

		} catch (Exception e) {
			logger.error("Unable to save scope dataset.");
		}
	}

	/**
	 * Returns the first status whose base dataset name equals the given name exactly. Returns null
	 * when conf is null, the path is not a dataset, or nothing matches.
	 */
	public SyncReplicationStatus getSyncRepStatusOnDataset(String zfsDatasetName, SyncReplicationConfig conf) {
		DatasetPath dp = new DatasetPath(zfsDatasetName);
		SyncReplicationStatus status = null;
		if (conf != null && dp.isDataset()) {
			for (SyncReplicationStatus sta : conf.getStatusList()) {
				if (sta.getBaseDataSetName().equals(zfsDatasetName)) {
					return sta;
				}
			}
		}
		return status;
	}

	public void takeSyncrepSnapshots(SyncReplicationConfig config, String zfsDatasetName, String snapshotName, boolean isFullProject) {
		DatasetPath dp = new DatasetPath(zfsDatasetName);
		if (dp.isProject()) {
			if (isFullProject) {
				List<ZFSObject> syncRepLunList = new ArrayList<>();
				ZFSObject zfsObject = libzfs_2.open(zfsDatasetName);
				List<ZFSObject> list = zfsObject.filesystems(false);
				zfsObject.dispose();
				for (ZFSObject z : list) {
					String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
					// Children with no type are skipped but still disposed below.
					if(type == null){
						;// ignore
					}
					else if ("volume".equals(type)) {
						SyncReplicationStatus status = getSyncRepStatusOnDataset(z.getName(), config);
						if (status != null && status.getCurrentState() == State.INSYNC) {
							syncRepLunList.add(z);
						}
					}
					z.dispose();
				}
				// With no in-sync volume under the project, no STMF sync snapshot is needed. The
				// project gets a recursive local snapshot only, and the partner is not asked.
				if (syncRepLunList.isEmpty()) {
					// nothing to do. Use normal procedure
					syncReplicationHelperService.takeZebiSnapshot(zfsDatasetName, snapshotName, true);
				} else {
					// In-sync volumes get their snapshot through STMF by LU name. The remaining
					// children then get non-recursive local snapshots, and the project itself is
					// snapshotted last on both sides without recursion.
					for (ZFSObject vol : syncRepLunList) {
						Volume volume = (Volume) subProjectService.getSubProject(vol.getName());
						LibStmf.luSyncTakeSnap(volume.getLuName(), snapshotName);
						vol.dispose();
					}
					list.removeAll(syncRepLunList);
					for (ZFSObject sh : list) {
						syncReplicationHelperService.takeZebiSnapshot(sh.getName(), snapshotName, false);
						sh.dispose();
					}
					takeSnapshot(zfsDatasetName, snapshotName, false, config);
				}
			} else {
				takeSnapshot(zfsDatasetName, snapshotName, false, config);
			}
		} else {
			SyncReplicationStatus status = getSyncRepStatusOnDataset(dp.getDatasetPath(), config);
			// A single volume uses the STMF sync snapshot only while IN_SYNC; otherwise only a
			// local snapshot is taken.
			if (status != null && status.getCurrentState() == State.INSYNC) {
				Volume vol = (Volume)subProjectService.getSubProject(dp.getDatasetPath());
				LibStmf.luSyncTakeSnap(vol.getLuName(), snapshotName);
			} else {
				syncReplicationHelperService.takeZebiSnapshot(zfsDatasetName, snapshotName, false);
			}
		}

	}

	public void takeSnapshot(String zfsDatasetName, String snapshotName, boolean recursive, SyncReplicationConfig config) {
		// take snapshot on the source side.
		syncReplicationHelperService.takeZebiSnapshot(zfsDatasetName, snapshotName, recursive);
		// A partner failure is only logged, and the local snapshot taken above stays in place.
		try {
			// take snapshot on the target host.
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			service.takeZebiSnapshotInPartner(config.getPartnerDatasetPath(null), snapshotName, recursive);
		} catch (Exception e) {
			logger.error("Unable to take snapshot at partner.", e);
		}
	}

	@Override
	@AutoForward(paramType = ForwardType.DATA_PATH)
	public String checkSyncReplicationStateValidDataset(String zfsDatasetPath, String actionError, 
			String luName, String datasetType){
		String remoteSyncMode = "DISABLE";
		try {
			switch(datasetType){
			case "Volume":
				Volume vol = new Volume();
				vol.setZfsDataSetName(zfsDatasetPath);
				vol.setLuName(luName);
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(vol);
				break;
			case "Project":
				DatasetPath datasetPath = new DatasetPath(zfsDatasetPath);
				Project proj = projectService.getProject(datasetPath.getProjectPath());
				SyncReplicationConfig config = null;
				if (proj != null) {
					config = getSyncReplicationConfigByGuid(datasetPath.getPoolName(), proj.getGuid());
				}
				if(null != config){
					// An inactive config maps to "TARGET", which throws below.
					remoteSyncMode = config.isActive() ? "SOURCE" : "TARGET";
				}
				break;
			// Unknown dataset types keep "DISABLE".
			default:
			}
			if(remoteSyncMode.equals("DISABLE")){
				return "DISABLE";
			}
			else if(remoteSyncMode.equals("TARGET")){
				throw new ZebiException(actionError + ". Dataset is a sync replication standby target. Please retry the operation on the active dataset.", 
						ZebiErrorCode.EZEBI_SYNCREP_TARGET);
			}
			else if(remoteSyncMode.equals("TRANSITION")){
				throw new ZebiException(actionError + ". Dataset is enabled for sync replication and it is in transition state."
						+ "Please retry the operation.", ZebiErrorCode.EZEBI_SYNCREP_IN_TRANSITION);
			}
		} catch (ZebiException ex) {
			switch (ex.getZebiErrorCode()) {
			case EZEBI_SYNCREP_IN_TRANSITION:
			case EZEBI_SYNCREP_TARGET:
				logger.debug(String.format("Invalid sync replication state for operation %s.", actionError), ex);
				throw ex;
			default:
				logger.error("Unexpected error checking the sync replication state.", ex);
			}
		}

		return remoteSyncMode;
	}

	@Override
	@AutoForward(paramType = ForwardType.DATA_PATH)
	public String checkSyncReplicationStateValid(String zfsDatasetPath, String actionError) {
		String luName = "";
		String datasetType  = "";
		String remoteSyncMode = "DISABLE";
		try {
			// Paths starting with "/" are share folders and are never checked.
			if(zfsDatasetPath.startsWith("/")){
				logger.debug("Dataset {} is a share folder. Ignoring sync replicaiton state checks for this dataset.", zfsDatasetPath);
				return "DISABLE";
			}
			ZFSObject z = null; 
			try{
				z = libzfs_2.open(zfsDatasetPath); 
				datasetType = ProjectServiceHelper.getObjectType(z); // based on zfs obj type.
				switch(datasetType){
				case "Volume":
					String version = "";
					luName = subProjectService.getZfsLuName(z, zfsDatasetPath, version);
					break;
				case "Project":
					break;
				default:
					return "DISABLE";
				}
			}catch(Exception e){
				logger.trace("Unexpected error opening dataset on operation's sync replication state check.", e);
				return "DISABLE";
			}
			finally{
				if(z != null){
					z.dispose();
				}
			}
			return checkSyncReplicationStateValidDataset(zfsDatasetPath, actionError, luName, datasetType);

		} catch (ZebiException ex) {
			switch (ex.getZebiErrorCode()) {
			case EZEBI_SYNCREP_IN_TRANSITION:
			case EZEBI_SYNCREP_TARGET:
				logger.debug(String.format("Invalid sync replication state for operation %s.", actionError), ex);
				throw ex;
			default:
				logger.error("Unexpected error checking the sync replication state.", ex);
			}
		}
		// Only reached after a ZebiException other than the two rethrown codes, so this is always
		// "DISABLE".
		return remoteSyncMode;
	}


	protected class SnapshotScheduleEventListener implements ServiceEventListener {

		public void onEvent(SnapshotSchedulerEvent event) {
			Object source = event.getSource();
			if (null == source) {
				return;
			}
			logger.debug("Received SnapshotSchedulerEvent {}.", event);
			// All three event types resend the schedules, and other types are ignored.
			switch (event.eventType) {
			case ADDED:
				logger.debug("SnapshotSchedulerEvent is added.");
				updateSourceHostsSnapshotSchedules(source);
				break;
			case DELETED:
				logger.debug("SnapshotSchedulerEvent is deleted.");
				updateSourceHostsSnapshotSchedules(source);
				break;
			case CHANGED:
				logger.debug("SnapshotSchedulerEvent is changed.");
				updateSourceHostsSnapshotSchedules(source);
				break;
			}
		}
	}

	/**
	 * Only Project and SubProject sources are handled. For a subproject, the schedules of every
	 * sync replication volume in its project are resent, not just that one.
	 */
	private void updateSourceHostsSnapshotSchedules(Object source) {
		boolean isProject = false;
		String projectName;
		String poolName;
		if (source instanceof Project) {
			Project project = (Project) source;
			projectName = project.getProjectName();
			poolName = project.getPoolName();
			isProject = true;
		} else if (source instanceof SubProject) {
			SubProject subproject = (SubProject) source;
			projectName = subproject.getProjectName();
			poolName = subproject.getPoolName();
		} else {
			return;
		}
		populateSnapSchedulesToSyncReplicationHost(poolName, projectName, isProject);
	}

	public void populateSnapSchedulesToSyncReplicationHost(String poolName, String projectName, boolean isProject) {
		Project project = projectService.findProject(poolName, projectName);
		SyncReplicationConfig config = null;
		if (project != null) {
			config = getSyncReplicationConfigByGuid(poolName, project.getGuid());
		}
		if (config == null) {
			return;
		}
		// Schedules are pushed only while the group is IN_SYNC.
		if (config != null && config.getStatus().getCurrentState() == State.INSYNC) {
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
					config.getPartnerHostName());
			if (isProject) {
				List<SnapshotSchedule> projectSchedules = replicationTargetService.fetchSnapshotSchedulesForProject(project);
				Project partnerProject = service.getProjectByPath(config.getPartnerDatasetPath(null));
				service.populateProjectSnapshotSchedule(partnerProject, projectSchedules);
			} else {
				List<Volume> volList = getSyncRepVolumeList(project);
				for (Volume vol : volList) {
					boolean isSnapshotRuleOverridden = snapshotService.getSnapshotRuleOverride(vol);
					Volume partnerVol = service.getVolumeByPath(config.getPartnerDatasetPath(vol.getName()));
					// A volume without its own rule gets the project schedules and has its partner
					// override flag cleared. A volume with an override sends its own schedules and
					// has the flag set.
					if (!isSnapshotRuleOverridden) {
						List<SnapshotSchedule> projectSchedules = replicationTargetService
								.fetchSnapshotSchedulesForProject(project);
						service.setOverrideSnapshotSchedule(partnerVol.getZfsDataSetName(), false);
						service.populateVolumeSnapshotSchedule(partnerVol, projectSchedules);
					} else {
						List<SnapshotSchedule> subProjectSchedules = replicationTargetService
								.fetchSnapshotSchedulesForShare(vol);
						service.setOverrideSnapshotSchedule(partnerVol.getZfsDataSetName(), true);
						service.populateVolumeSnapshotSchedule(partnerVol, subProjectSchedules);
					}
				}
			}
		}
	}

	@Secured("auth#")
	public void cloneVolumeSyncrepSnapshot(SyncReplicationConfig config, SubProject volume, VolumeCloneOptions vc) {
		DatasetPath dp = new DatasetPath(volume.getZfsDataSetName());
		SyncReplicationStatus status = getSyncRepStatusOnDataset(dp.getDatasetPath(), config);
		// A null status is refused as well, with the same message.
		if (status != null && status.getCurrentState() == State.INSYNC) {
			cloneVolume(config, volume, vc);
		} else {
			throw new ZebiException("Unable to create clone as the synchronous replication is in progress. "
					+ "Please retry the clone operation after synchronous replication is IN_SYNC.");
		}
	}

	@Secured("auth#")
	public void cloneVolume(SyncReplicationConfig config, SubProject volume, VolumeCloneOptions vc) {
		try {
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			// The snapshot must exist on the partner and the partner clone must succeed before the
			// local clone is made, so a partner failure leaves nothing cloned here.
			boolean snapExists = service.getSnapshotByName(config.getPartnerDatasetPath(volume.getName()),
					vc.getSnapshotName());
			if (!snapExists) {
				throw new ZebiException("Unable to create clone as the snapshot does not exist on the target array.");
			}
			boolean isCloneDoneInPartner = service.cloneVolumeInPartner(config,
					config.getPartnerDatasetPath(volume.getName()), vc);
			if (!isCloneDoneInPartner) {
				throw new ZebiException("Unable to create clone with the snapshot as partner is not " + "in IN-SYNC state.");
			}
			snapshotService.cloneVolumeSnapshotUsingWizard(volume, vc, false);
		} catch (ZebiException zex) {
			logger.error("Unable to create clone(zex).", zex);
			throw zex;
		} catch (Exception e) {
			logger.error("Unable to create clone(ex).", e);
			String msg = null == e.getMessage() ? "" : e.getMessage();
			throw new ZebiException(String.format("Unable to create clone. %s", msg), e);
		}
	}

	/**
	 * Rolls a volume back to a snapshot. When the group is IN_SYNC, the snapshot must exist on the
	 * partner and the group is taken out of sync on both sides. The local LU's sync mode is paused
	 * around the rollback, and a resync is started last.
	 */
	public void rollBackVolumeSyncRepSnapshot(SyncReplicationConfig config, SubProject volume, String snapshotName, String guid) {
		DatasetPath dp = new DatasetPath(volume.getZfsDataSetName());
		SyncReplicationStatus status = getSyncRepStatusOnDataset(dp.getDatasetPath(), config);
		// Outside IN_SYNC only the local volume is rolled back and the partner is not contacted. A
		// null status or any other state does nothing.
		if (status != null
				&& (status.getCurrentState() == State.OUT_OF_SYNC || status.getCurrentState() == State.SYNCING)) {
			syncReplicationHelperService.rollBackSyncRepSnapshot(volume.getZfsDataSetName(), snapshotName);
		} else if(status != null && status.getCurrentState() == State.INSYNC){
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", config.getPartnerHostName());
			boolean snapExists = service.getSnapshotByName(config.getPartnerDatasetPath(volume.getName()),
					snapshotName);
			if (!snapExists) {
				throw new ZebiException("Unable to perform rollback as the snapshot doesnot exist in the target.");
			}	

			try {
				Map<String, String> syncrepGrpStatusMap = new HashMap<String, String>();
				String genId = null;
				String ownerId = null;
				if (config.isQuorumEnabled()) {
					syncrepGrpStatusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
					genId = syncrepGrpStatusMap.get("genID");
					ownerId = syncrepGrpStatusMap.get("ownerID");
				} else {
					// Without quorum, genId stays null. The owner is this array's management GUID
					// when the config is active, otherwise the partner's GUID.
					ownerId = config.isActive() ? clusterService.getManagementGuid() : config.getPartnerHostGuid();
				}
				// The local side moves out of sync before the partner. A failure in either aborts
				// before any LU mode or snapshot is touched.
				this.moveSrgOutOfSync(config, genId, ownerId);
				service.moveSrgOutOfSyncAtPartner(config, genId, ownerId);
			} catch (Exception e) {
				logger.error("Unable to move srg out of sync", e);					
				throw new SyncRepException("Unable to move srg out of sync", e);
			}


			Volume vol = (Volume)volume;
			// disable the local sync mode during the rollback
			String localrSyncModeBeforeRollBack = syncReplicationHelperService.getRemoteSyncMode(vol);
			if(localrSyncModeBeforeRollBack.equalsIgnoreCase("SOURCE")){
				LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "DISABLE");
			}		
			rollBackSnapshot(volume, snapshotName, config);
			String localrSyncModeAfterRollBack = syncReplicationHelperService.getRemoteSyncMode(vol);
			// Any LU reading DISABLE after the rollback is set to SOURCE, whatever its mode was
			// before.
			if(localrSyncModeAfterRollBack.equalsIgnoreCase("DISABLE")){
				LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "SOURCE");
			}

			String partnerVolPath = config.getPartnerDatasetPath(vol.getName());
			Volume partnerVol = service.getVolumeByPath(partnerVolPath);
			String remoterSyncMode = service.getRemoteSyncModeFromPartner(partnerVol);
			// move the partner's remote sync mode from TRANSITION back to TARGET
			if(remoterSyncMode.equalsIgnoreCase("TRANSITION")){
				service.modifyLuAtPartner(partnerVol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "TARGET");
			}
			// perform the srgResync
			startSrgResync(config);				
		}
	}
}
