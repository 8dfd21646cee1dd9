package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.syncreplication.dto.SyncRepPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationProcess;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStates;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, ISyncReplicationService {

	@Autowired
	private ClusterService clusterService;
	@Autowired
	private PoolResourceService poolResourceService;
	@Autowired
	private SyncReplicationHelperService syncReplicationHelperService;
	@Autowired
	private ZebiInfoService zebiInfoService;
	
	
	
	//  Properties.

	private Map<String, SyncReplicationProcess> activeSyncReplicationGroup ;
	/**
	 * Starts false; startSyncRep refuses requests while it stays false.
	 */
	private boolean serviceReady = false;
	private ExecutorService syncReplicationExecutor ;

	public void savePoolPair(SyncRepPairConfig syncRepPairConfig) {
		List<SyncRepPoolPairConfig> sppList = new ArrayList<SyncRepPoolPairConfig>();
		ZebiInfo localZebiInfo = zebiInfoService.getZebiInfo();

		//Create new internal initiators
		if (syncRepPairConfig.getSyncRepPoolPairConfig() != null) {
			// A null pool pair list means nothing is set up or saved on either side.
			for (SyncRepPoolPairConfig syncRepPoolPairConfig : syncRepPairConfig.getSyncRepPoolPairConfig()) {
				// Targets for this pool pair are cleaned up before the initiators and targets are
				// rebuilt.
				cleanupTargets(syncRepPoolPairConfig.getLocalPoolName(), syncRepPoolPairConfig.getPartnerPoolName(), syncRepPoolPairConfig.getPartnerHostName());
				
				try {
				    createInternalInitiatorGroups(syncRepPoolPairConfig.getPartnerHostName());
                } catch (Exception e) {
                    logger.error("Unable to create internal initiators.", e);
                    throw new SyncRepException("Unable to create internal initiators.", e);
                }
				
				try {
	                updateInternalTargets(syncRepPoolPairConfig.getLocalPoolName(), 
                                          syncRepPoolPairConfig.getPartnerPoolName(), 
                                          syncRepPoolPairConfig.getLocalPoolFloatingIPList(), 
                                          syncRepPoolPairConfig.getPartnerPoolFloatingIPList(), 
                                          syncRepPoolPairConfig.getPartnerHostName());
                } catch (Exception e) {
                    logger.error("Unable to update internal targets.", e);
                    throw new SyncRepException("Unable to update internal targets.", e);
                }

				setTargets(syncRepPoolPairConfig.getLocalPoolName(), syncRepPoolPairConfig.getPartnerPoolName(), syncRepPoolPairConfig.getPartnerHostName());
				// Mirror of this pair as the partner sees it: local and partner pools and floating
				// IP lists swap, and this array's management IP becomes the partner host.
				SyncRepPoolPairConfig s = new SyncRepPoolPairConfig();
				s.setPartnerHostName(localZebiInfo.getArrayMgmtIp());
				s.setLocalPoolName(syncRepPoolPairConfig.getPartnerPoolName());
				s.setPartnerPoolName(syncRepPoolPairConfig.getLocalPoolName());
				s.setLocalPoolFloatingIPList(syncRepPoolPairConfig.getPartnerPoolFloatingIPList());
				s.setPartnerPoolFloatingIPList(syncRepPoolPairConfig.getLocalPoolFloatingIPList());
				sppList.add(s);
			}
			// Partner is called once, after every pool pair is set up locally; any exception above
			// skips both the partner save and the local save.
			ISyncReplicationPartnerService service = getSyncRepPartnerService("", syncRepPairConfig.getSyncRepPartnerConfig().getPartnerHostName());
			service.savePoolPairAtPartner(sppList);

			
			// Local save comes after the partner save, so a failing partner call leaves nothing
			// saved here.
			syncReplicationHelperService.savePoolPair(syncRepPairConfig.getSyncRepPoolPairConfig());
		}
	}
	
	/**
	 * Sets up initiator groups both ways: partner initiators on this array under the partner's
	 * GUID, and this array's initiators on the partner under our cluster GUID.
	 */
	private void createInternalInitiatorGroups(String targetHost) {
		logger.debug("Creating internal initiator groups...");
		
		// Add remote IP for our local target.
		ISyncReplicationPartnerService service = getSyncRepPartnerService("", targetHost);
		List<String> remoteHostList = service.getInternalInitiatorList();
		String arrayGuid = service.getManagementGuid();
		syncReplicationHelperService.createInternalInitiatorGroup(remoteHostList, arrayGuid);
		
		// Add our IP to remote target.
		List<String> localHostList = syncReplicationHelperService.getInternalInitiatorList();
		arrayGuid = clusterService.getManagementGuid();
		service.createInternalInitiatorGroup(localHostList, arrayGuid);
	}
	


	/** Start sync replication.
	 *  Throws SyncRepException if any assumption is wrong.
	 */
	private void startSyncRep(SyncReplicationConfig config, boolean reSync) {
		String jobId = config.getJobId();
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		String projectName = config.getProjectName();
		eventDescriptionParameters.put("<project_name>", projectName);
		eventDescriptionParameters.put("<progress_message>", "");
		sendSyncRepEvent(jobId, config.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_IN_PROGRESS, SyncReplicationStates.PREPARED_SYNCREP_SETUP, "", config, eventDescriptionParameters);
		
		
		
		SyncReplicationStatus status = config.getStatus();
		PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
		logger.info("Starting Syncrep for config:'{}'.", config);

		// Throws until serviceReady becomes true; the in-progress event above has already been
		// sent by then.
		if (!serviceReady) {
			//  Service is not ready yet. Ignore request.
			throw new SyncRepException("sync replication service is not ready yet.");
		}
		config.getId();
		// A missing pool resource or a cooling off period only logs a warning; nothing is
		// registered and no exception is thrown.
		if (null != poolResource && !poolResource.isCoolingOffPeriod()) {
			//  Not coolingoff period.

			SyncReplicationProcess process = new SyncReplicationProcess(config, status);
			// Check and put run under one lock so two concurrent starts for the same GUID cannot
			// both register while one is SYNCING. Any other existing state is replaced.
			synchronized(this) {
				SyncReplicationProcess existProcess = activeSyncReplicationGroup.get(config.getGuid());
				if (existProcess==null || existProcess.getStatus().getCurrentState()!=SyncReplicationStatus.State.SYNCING) {
					activeSyncReplicationGroup.put(config.getGuid(), process);
				} else {
					//  Throws exception to return. As it is already syncing.
					throw new SyncRepException("Sync replication has already started.", SyncRepException.SyncRepErrorCode.SYNC_REP_RUNNING);
				}
			}

			List<SyncReplicationTask> taskList = buildUnfinishedTasks(config);
			// Leftover tasks mean a resume, so the state becomes RESTART; otherwise the state from
			// the config stays as is.
			if (null!=taskList && taskList.size()>0) {
				//  Set up command list to be processed.
				logger.debug("Found Syncrep tasks:{} to be resumed.", taskList.size());
				process.setTaskList(taskList);
				process.getStatus().setCurrentState(SyncReplicationStatus.State.RESTART);
			}

			// Runs asynchronously; this method returns before replication finishes.
			syncReplicationExecutor.execute(new SyncReplicationRunner(process,jobId, reSync));

		} else {
			logger.warn("Ignoring start sync replication {} while pool in cooling off period.", config);
		}
	}
	
	


	private class SyncReplicationRunner implements Runnable {
		SyncReplicationProcess process;
		String jobId;
		Boolean reSync;
		
		public SyncReplicationRunner(SyncReplicationProcess process, String jobId, Boolean reSync) {
			this.process = process;
			this.jobId = jobId;
			this.reSync = reSync;
		}


	}
}
