package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.replication.service.MigrationHelperService;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationProcess;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStates;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import com.vmware.vim25.mo.Task;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean,ISyncReplicationService{

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private SyncReplicationHelperService syncReplicationHelperService;

	@Autowired
	private VMWareAccessService vmwareAccessService;

	@Autowired
	private MigrationHelperService migrationHelperService;
	
	@Autowired
	private QuorumService quorumService;
	
	/**
	 * Running sync replication processes, keyed by group guid. A present entry makes
	 * startSrgResync skip the restart.
	 */
	private Map<String, SyncReplicationProcess> activeSyncReplicationGroup;

	
	@Override
	@Secured("auth#")
	@AutoForward
	public void moveSrgOutOfSync(SyncReplicationConfig config, String genId, String ownerGuid) {
		logger.info("Moving srg : {} to out of sync",config.getGuid());
		Map<String, String> srgStatusMap = new HashMap<String, String>();
		String srgStatus = null;
		List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
		String localArrayGuid = clusterService.getManagementGuid();
		// The array named by ownerGuid runs the source-side steps. Every other array runs the
		// standby-side loop in the else branch.
		if (ownerGuid.equalsIgnoreCase(localArrayGuid)) {
			String remoteSyncMode;
			String syncState;
			// This is computed before any step below changes LU states. Later passes reset or
			// abort volumes, so a Presync volume could no longer be seen by the time the final
			// abort decision at the end is made.
			boolean isPresyncLunPresent = false;
			for (Volume volume : volumeList) {
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(volume);
				syncState = syncReplicationHelperService.getLunMigrationState(volume);
				if(remoteSyncMode.equalsIgnoreCase("SOURCE") && syncState.equalsIgnoreCase("Presync")){
					isPresyncLunPresent = true;
					break;
				}
			}
			for (Volume volume : volumeList) {
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(volume);
				syncState = syncReplicationHelperService.getLunMigrationState(volume);
				logger.info("RemoteSync : {}, syncState :{}", remoteSyncMode, syncState);
				
				try{
					// Snapshots of volumes still in Sync in progress or Presync are kept. Those
					// volumes are reset or aborted later in this method.
					if(syncState.equalsIgnoreCase("Sync in progress") || syncState.equalsIgnoreCase("Presync")){
						continue;
					}
					//cleanup the sync rep snapshot.
					syncReplicationHelperService.cleanupSyncRepSnapshot(volume.getZfsDataSetName(),false);
				}catch(Exception e){
					logger.error("Unable to cleanup the sync rep snapshot for volume : {} .",volume,e);
				}
			}
			for (Volume v : volumeList) {
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
				syncState = syncReplicationHelperService.getLunMigrationState(v);
				logger.info("RemoteSync : {}, syncState :{}", remoteSyncMode, syncState);
				if (remoteSyncMode.equalsIgnoreCase("SOURCE") && syncState.equalsIgnoreCase("Giveover Ready")) {
					logger.info("Moving out of sync start for active volume {}", v.getZfsDataSetName());
					syncReplicationHelperService.callLuOutOfSyncStart(v);
					logger.info("Lu out of sync start invoked for volume {}", v.getZfsDataSetName());
				}
			}
			try {
				// A null genId is the signal that quorum is not in use for this group, so the
				// quorum status is left untouched.
				if (genId != null) {
					logger.info("Getting srg status from quorum for srg {}", config.getGuid());
					srgStatusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
					// A null map is treated like a quorum failure and goes to the bring-down path
					// in the catch block.
					if (srgStatusMap == null) {
						throw new SyncRepException("Get srg status from quorum returned a null/invalid repsonse for srg id: "
								+ config.getGuid());
					}
					srgStatus = srgStatusMap.get("status");
					// The write is skipped when quorum already shows out of sync or reports no
					// status at all.
					if (srgStatus != null
							&& !srgStatus.equals(SyncReplicationStatus.State.OUT_OF_SYNC.getMessage())) {
						logger.info("Updating active srg status on quorum to out of sync for config : {}...", config);
						quorumService.updateSyncrepGroupStatus(ownerGuid,
								SyncReplicationStatus.State.OUT_OF_SYNC.getMessage(), config.getGuid(), genId);
					}
				} else {
					logger.info("Quorum is not enabled/reachable for config {}. No update to quorum. ", config);
				}
			} catch (Exception e) {
				logger.error("Unable to update the srg :{} status in quorum.", config, e);
				logger.error("Hence bring down the srg : {}.", config);
				for (Volume v : volumeList) {
					try {
						syncReplicationHelperService.callLuSyncBringDown(v);
					} catch (Exception ex) {
						logger.info("Unable to bring the lu : " + v.getLuName() + " down.", ex);
					}finally{
						updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);
					}
					throw e;
				}
			}
			// TRANSITION volumes are force-taken-over only after the quorum update above has
			// succeeded or been skipped. A quorum failure rethrows before reaching this point.
			for (Volume v : volumeList) {
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
				syncState = syncReplicationHelperService.getLunMigrationState(v);
				if (remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
					logger.info("Invoking Lu sync force takeover for active volume {}", v.getZfsDataSetName());
					syncReplicationHelperService.callLuSyncForceTakeOver(v);
				}
			}
			boolean isSyncInProgressPresent = false;
			for (Volume volume : volumeList) {
				remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(volume);
				syncState = syncReplicationHelperService.getLunMigrationState(volume);
				logger.info("Remote Sync: {}, sync State:{}",remoteSyncMode,syncState);
				if (remoteSyncMode.equalsIgnoreCase("SOURCE") && syncState.equalsIgnoreCase("Sync in progress")) {
					logger.info("Lu reset invoked for active volume {}", volume.getZfsDataSetName());
					syncReplicationHelperService.callLuSyncReset(volume);
					try{
						logger.debug("Calling abort as a part of moving SRG Out of Sync.");
						// Abort runs once for the whole group. A successful abort breaks the loop,
						// so other Sync in progress volumes are not reset here. If abort throws,
						// the loop goes on and the next such volume is reset and abort is tried
						// again.
						abortSyncreplication(config);
						isSyncInProgressPresent = true;
						break;
					}catch(Exception e){
						logger.error("Unable to abort the sync replication for config : {}.", config,e);
					}
				}
			}
			
			logger.info("isPresyncLunPresent: "+isPresyncLunPresent+" isSyncInProgressPresent "+isSyncInProgressPresent);
			// This covers a group whose source volumes were only in Presync. If the loop above
			// already aborted, a second abort is skipped.
			if(isPresyncLunPresent && !isSyncInProgressPresent){
				try{
					logger.debug("Calling abort as a part of moving SRG Out of Sync.");
					abortSyncreplication(config);
				}catch(Exception e){
					logger.error("Unable to abort the sync replication for config : {}.", config,e);
				}
			}
		} else {
			// Each volume has its own try block, so a failure on one standby volume does not stop
			// the rest from being brought down.
			for (Volume v : volumeList) {
				try{
					String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
					String syncState = syncReplicationHelperService.getLunMigrationState(v);
					logger.info("RemoteSync : {}, syncState :{}", remoteSyncMode, syncState);
					if (remoteSyncMode.equalsIgnoreCase("TARGET") && syncState.equalsIgnoreCase("Takeover Ready")) {
						syncReplicationHelperService.callLuOutOfSyncStart(v);
						logger.info("Lu out of sync start invoked for standby volume {}", v.getZfsDataSetName());
						syncReplicationHelperService.callLuSyncBringDown(v);
						logger.info("Lu sync bring down invoked for standby volume {}", v.getZfsDataSetName());
						try{
							syncReplicationHelperService.cleanupSyncRepSnapshot(v.getZfsDataSetName(), false);
						}catch(Exception e){
							logger.error("Unable to cleanup the sync rep snapshot for volume : {} .",v,e);
						}
					} else if (remoteSyncMode.equalsIgnoreCase("TARGET") && syncState.equalsIgnoreCase("Recv in progress")) {
						syncReplicationHelperService.callLuSyncReset(v);
					} else if (remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
						syncReplicationHelperService.callLuSyncBringDown(v);
						logger.info("Lu sync bring down invoked for standby volume {}", v.getZfsDataSetName());
						try{
							syncReplicationHelperService.cleanupSyncRepSnapshot(v.getZfsDataSetName(), false);
						}catch(Exception e){
							logger.error("Unable to cleanup the sync rep snapshot for volume : {} .",v,e);
						}
					}
				}catch(Exception e){
					logger.error("Unable to bring the lu : " + v.getZfsDataSetName()+ " down.", e);
				}
			}
		}
		// Both branches end here, so the group is marked out of sync locally even if some LU calls
		// failed and were only logged.
		updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);
		try{
			updateTaskAsInComplete(config);
		}catch(Exception e){
			logger.error("Unable to update task as incomplete while moving out of sync.",e);
		}
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        String projectName = config.getProjectName();
        String jobId = config.getJobId();
        eventDescriptionParameters.put("<project_name>", projectName);
        sendSyncRepEvent(jobId, config.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_OUTOFSYNC, SyncReplicationStates.OUT_OF_SYNC, "", config, eventDescriptionParameters);
	}

	public void startSrgResync(SyncReplicationConfig config) {
		// check if partner is reachable
		ISyncReplicationPartnerService service = null;
		boolean retry = true;

		// There is no retry limit. This blocks until the partner answers getSyncRepVersion, with a
		// 5 s sleep before every attempt, including the first. An interrupt during the sleep is
		// caught like any other failure and the loop continues.
		while (retry) {
			try {
				Thread.sleep(5000);
				service = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
				service.getSyncRepVersion();
				retry = false;
			} catch (Exception e) {
				logger.error("Unable to connect to partner. Retrying");
			}
		}
		// check if local dataset list is free of Import in progress state
		List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
		List<Volume> partnerVolumeList = service.getPartnerIncludedDatasetList(config.getPartnerPoolName(),
				config.getGuid());
		// Each wait loop polls at most 10 times at 5 s each, about 50 s. The sleep runs even when
		// no volume is in TRANSITION, so every pass costs at least 5 s.
		int datasetCount = 0;
		int retryThreshold = 10;
		int retyrCount = 0;
		do {
			datasetCount = 0;
			for (Volume v : volumeList) {
				String rSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
				if (rSyncMode.equalsIgnoreCase("TRANSITION")) {
					logger.debug(
							"Dataset {} is in state TRANSITION. Waiting for pool import to complete on local array.",
							v.getZfsDataSetName());
					datasetCount++;
				}
			}
			try {
				// The interrupt is swallowed and polling continues.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			retyrCount++;
		} while (datasetCount > 0 && retyrCount < retryThreshold);

		// The method fails only if volumes are still in TRANSITION after the last allowed poll.
		if (retyrCount == retryThreshold && datasetCount > 0) {
			logger.debug("Pool import in progress at partner for config {}. Unable to proceed with resync", config);
			throw new SyncRepException("Pool import in progress. Unable to proceed with resync");
		}

		// check if partner dataset list is free of Import in progress

		retyrCount = 0;
		// The partner side gets its own full budget of 10 polls.
		do {
			datasetCount = 0;
			for (Volume v : partnerVolumeList) {
				String rSyncMode = service.getRemoteSyncModeFromPartner(v);
				if (rSyncMode.equalsIgnoreCase("TRANSITION")) {
					logger.debug(
							"Dataset {} is in state TRANSITION. Waiting for pool import to complete on partner array {}",
							v.getZfsDataSetName(), config.getPartnerHostName());
					datasetCount++;
				}
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			retyrCount++;
		} while (datasetCount > 0 && retyrCount < retryThreshold);

		if (retyrCount == retryThreshold && datasetCount > 0) {
			logger.debug("Pool import in progress at partner for config {}. Unable to proceed with resync", config);
			throw new SyncRepException("Pool import in progress at partner. Unable to proceed with resync");
		}

		// Bring down partner datasets that are in Takeover Ready state

		for (Volume v : partnerVolumeList) {
			String syncState = service.getLunMigrationStateFromPartner(v);
			logger.debug("Checking if partner volume {} is in Takeover ready state", v.getZfsDataSetName());
			// Partner volumes still in Takeover Ready are moved out of sync and brought down
			// before resync starts.
			if (syncState.equalsIgnoreCase("Takeover Ready")) {
				service.callLuOutOfSyncStartAtPartner(v);
				service.callLuSyncBringDownAtPartner(v);
			}
		}

		// Now proceed with re-sync

		SyncReplicationProcess existProcess = activeSyncReplicationGroup.get(config.getGuid());

		// Resync starts only when no process is registered for this group guid, so repeated calls
		// do not start a second one.
		if (existProcess == null) {
			logger.info("Getting srg status from quorum for srg {}", config.getGuid());
			try {
			// The returned status is ignored. This call only checks that quorum is reachable, and
			// on failure the method returns without changing state.
			quorumService.getSyncrepGroupStatus(config.getGuid());
			} catch (Exception e) {
				logger.error("Unable to reach quorum for srg : {}, .", config);
				logger.debug("Please make quorum reachable for re-sync to happen for srg : {}.", config);
				return;
			}
			logger.info("Moving srg config : {} to in-sync ", config);
			// The group is marked SYNCING before replication starts.
			updateSrgStateToGivenState(config, SyncReplicationStatus.State.SYNCING);
			startSyncRep(config, true);
		} else {
			logger.info("Sync rep is already started on srg config : {}.", config);
		}
	}

	@RemotingInclude
	@Secured("auth#")
	public void takeOverSrg(SyncReplicationConfig config) {
		syncReplicationHelperService.takeover(config.getPoolName(), config);
	}

	@RemotingInclude
	@Secured("auth#")
	public void giveOverSrg(SyncReplicationConfig config) {
		syncReplicationHelperService.giveOver(config.getPoolName(), config);
	}

	public void takeOverSrgOwnership(SyncReplicationConfig config, String genId) {

		// Takeover of ownership depends on recording it in quorum, so without quorum nothing is
		// changed.
		if (!config.isQuorumEnabled()) {
			logger.info("Quorum not configured for srg {}.Cannot proceed with takeover flow.", config.getGuid());
			return;
		}
		
        String ownerGuid = clusterService.getManagementGuid();
		List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
		// DISABLE volumes are removed from the list in place. Every later step, including the
		// bring-down on failure and the HBA rescans, skips them.
		Iterator<Volume> volumeItr = volumeList.iterator();
		while (volumeItr.hasNext()) {
			Volume vol = volumeItr.next();
			if (syncReplicationHelperService.getRemoteSyncMode(vol).equalsIgnoreCase("DISABLE")) {
				volumeItr.remove();
			}
		}
		List<Map<VMWareServer, List<Task>>> taskVolList = new ArrayList<>();

		for (Volume v : volumeList) {
			String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
			String syncState = syncReplicationHelperService.getLunMigrationState(v);
			Map<VMWareServer, List<Task>> vcenterTaskMap = null;
			logger.info("Volume : {}, RemoteSync : {}, syncState :{}", new Object[] { v.getZfsDataSetName(),
					remoteSyncMode, syncState });
			
			// A path-failover task is started on VMware for each volume before quorum is updated.
			// The tasks are completed as successful only after ownership is recorded and the LUs
			// are taken over.
			vcenterTaskMap = vmwareAccessService.startSyncRepFailOverLunPathTask(v.getLuName());
			taskVolList.add(vcenterTaskMap);
			logger.info("takeOverSrgOwnership: calling vmwareAccessService.startChangeOverLunPathTask({})",
					v.getLuName());
			if (remoteSyncMode.equalsIgnoreCase("TARGET") && syncState.equalsIgnoreCase("Takeover Ready")) {
				syncReplicationHelperService.callLuOutOfSyncStart(v);
			}
		}

		// update out of sync to quorum
		try {
			logger.info("Updated srg status on quorum to out of sync for config : {}.", config);
			// Ownership is written to quorum before any force takeover. If the write fails, all
			// listed volumes are brought down, the group is marked out of sync and the call fails.
			quorumService.updateSyncrepGroupStatus(ownerGuid, SyncReplicationStatus.State.OUT_OF_SYNC.getMessage(), config.getGuid(), genId);
		} catch (Exception e) {
			logger.error("Unable to update the srg :{} status in quorum.", config, e);
			logger.error("Hence bring down the srg : {}.", config);
			for (Volume v : volumeList) {
				try {
					syncReplicationHelperService.callLuSyncBringDown(v);
				} catch (Exception ex) {
					logger.error("Unable to bring the lu : " + v.getLuName() + " down.", ex);
				}finally{
					updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);
				}
			}
			throw new SyncRepException(
					"Unable to take over the srg:" + config + " ownership. Reason : " + e.getMessage());
		}

		// Only volumes still in TRANSITION are force-taken-over, after quorum has accepted this
		// array as owner.
		for (Volume v : volumeList) {
			String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(v);
			if (remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
				syncReplicationHelperService.callLuSyncForceTakeOver(v);
			}
		}

		// update the active status on projects.
		config.setActive(true);
		syncReplicationHelperService.updateActiveStatus(config.getPoolName(), config);
		updateSrgStateToGivenState(config, SyncReplicationStatus.State.OUT_OF_SYNC);

		logger.info("calling vmwareAccessService.completeChangeOverLunPathTask({}, true)");
		taskVolList.forEach(taskListMap -> vmwareAccessService.completeCustomTaskList(taskListMap, true));
		/* invoke rescan hba and refresh of all volume of the srg. */
		volumeList.forEach((v) -> {
			List<String> failedInitiatorList = new ArrayList<String>();
			logger.info("calling migrationHelperService.rescanHbaForVolume(v) for voulme {}", v.getName());
			failedInitiatorList = migrationHelperService.rescanHbaForVolume(v);
			// Initiators that fail to rescan are only logged and do not stop the takeover.
			if (!failedInitiatorList.isEmpty()) {
				logger.error("rescanHBAForVolume() failed for {}", v.getName());
			}
		});

		syncReplicationHelperService.windowsRescanHbaRefreshVolumes(config, volumeList);
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        String projectName = config.getProjectName();
        String jobId = config.getJobId();
        eventDescriptionParameters.put("<project_name>", projectName);
        sendSyncRepEvent(jobId, config.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_OUTOFSYNC, SyncReplicationStates.OUT_OF_SYNC, "", config, eventDescriptionParameters);

	}
}
