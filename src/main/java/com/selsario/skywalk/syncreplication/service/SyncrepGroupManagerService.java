/*
 * Reacts to sync replication events for replication groups (srgs): heartbeat down or up, an IO
 * failure on a LU, a peer node going down, and a pool being imported. Each entry point hands the
 * event to a worker on a cached thread pool and returns at once. The workers decide whether this
 * array keeps, gives up or takes over a group. They base that on the group record held by the
 * quorum service (the "status", "genID" and "ownerID" keys), or on the stored config when quorum
 * is disabled or cannot be read. The workers share three pieces of static state: a per-pool flag
 * map and two lists of groups whose events are being handled. The peer-node-down worker sets the
 * pool flags and the pool-added worker clears them. Manual takeover is the one synchronous path,
 * run from preCheckForManualTakeOver.
 */
package com.selsario.skywalk.syncreplication.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStates;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus.State;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import com.selsario.solaris.lib.stmf.StmfLu;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * The Class Syncrep Group manager.
 */
@Service("syncrepGroupManagerService")
@RemotingDestination
public class SyncrepGroupManagerService extends	BaseZFSService implements ISyncrepGroupManagerService {

	
	@Autowired
	private QuorumService quorumService;
	
	@Autowired
	private PoolService poolService;
	
	@Autowired
	private ClusterService clusterService;
	
	@Autowired
	private SyncReplicationService syncReplicationService;
	

	@Autowired
	private SyncReplicationHelperService syncReplicationHelperService;
	
	@Autowired
	private InetAddressService inetAddressService;
	
	@Autowired
	private ProjectService projectService;
	
	@Autowired
	private SubProjectService subProjectService;
	
	/**
	 * Seconds to sleep between quorum polls or announcements in every loop below. It is multiplied
	 * by 1000 for Thread.sleep.
	 */
	@Value("${syncrep.quorum.quorumRequestInterval.seconds}")
	private int quorumRequestInterval;
	
	/**
	 * Seconds. It sets how long the heartbeat-down worker keeps announcing itself to quorum. It is
	 * also the age past which a peer's last quorum update counts as stale in the pool-add and
	 * manual-takeover loops, and it sets the deadline in handleSrgDownForStandbyNode.
	 */
	@Value("${syncrep.quorum.updateArrayStatusTimeout.seconds}")
	private int updateArrayStatusTimeout;
	
	/**
	 * Seconds. It sets the overall deadline for the standby waits in pool import, heartbeat down
	 * and manual takeover. For example, 60 gives a deadline 60000 ms after the wait starts.
	 */
	@Value("${syncrep.quorum.getPeerArrayStatusTimeout.seconds}")
	private int getPeerArrayStatusTimeout;
	

	/** This map will hold pool quorum update requested per pool*/
	public static Map<String, Boolean> updateQuorumForPoolMap=new ConcurrentHashMap<String, Boolean>();
	
	/** List to hold the active heartbeat down events in progress - to track parallel messages*/
	public static List<String> heartbeatDownEventActiveSrgList=Collections.synchronizedList(new ArrayList<String>());
	
	/** List to hold the active IO failed events in progress - to track parallel messages*/
	public static List<String> ioFailedEventActiveSrgList=new ArrayList<String>();
	
	/**
	 * Runs every event worker, plus the owner-check task that the heartbeat-down worker submits to
	 * this same pool and then polls. The pool is cached, so it starts a new thread for that nested
	 * task instead of queueing it behind its own submitter.
	 */
	ExecutorService processThread;
	
	/**
	 * The process threadpool to spawn seperate threads to add pools each pool is added in parallel
	 */
	ExecutorService addPoolThread;
	
	/**
	 * Status value sent with every updateArrayStatus call so that quorum records this array as
	 * live.
	 */
	public final String ARRAY_STATUS_VALUE="Alive";
	
	/**
	 * The entry points dereference processThread, so this must have run before any event arrives.
	 */
	@PostInitialize
	public void initService() {
		this.logger.info("Initialised sync replication group manager service...");
		// One cached pool for event workers and a second one only for the per-config runners of a
		// pool import. Because they are separate, a pool-added worker waiting on its runners does
		// not hold up other events.
		processThread = Executors.newCachedThreadPool(new SelsarioThreadFactory("Syncrep-heartbeat", true, false));
		addPoolThread = Executors.newCachedThreadPool(new SelsarioThreadFactory("Syncrep-pool-add", true, false));
	}
	
	/**
	 * shutdownNow interrupts running workers. The loops below catch that interrupt in different
	 * ways, and some of them end at once.
	 */
	@PreDestroy
	public void stopService() {
	
		// The null checks cover shutdown before initService ever ran.
		if (processThread != null)
			processThread.shutdownNow();
		if (addPoolThread != null)
			addPoolThread.shutdownNow();
		
	}
	
	/**
	 * Entry point for HEARTBEAT DOWN notifications
	 * @param srgId
	 */
	public void processSyncrepHeartbeatDown(String srgId) {
		// Asynchronous and with no de-duplication at this level. Two quick notifications for one
		// srg start two workers.
		processThread.execute(new SyncrepHeartbeatDownWorker(
                srgId));

	}
	
	/**
	 * Entry point for HEARTBEAT UP notifications
	 * @param srgId
	 */
	public void processSyncrepHeartbeatUp(String srgId) {
		processThread.execute(new SyncrepHeartbeatUpWorker(
				srgId));		
	}

	/**
	 * Entry point for failover for the IO FAILED event 
	 * 
	 * @param srgId the guid of the failed LU
	 */
	
	public void processSyncrepIOFailed(String srgId) {
		// The value passed in is the LU guid, not an srg id. The worker resolves the srg from it.
		processThread.execute(new SyncrepIOFailedWorker(
                srgId));		
	}
	
	
	/**
	 * Entry point for the peer node down event 
	 */
	
	public void processPeerNodeDown() {
		processThread.execute(new SyncrepPeerNodeDownWorker());		
	}
	/**
	 * Entry point for failover for pool import 
	 * 
	 * @param poolName
	 */
	
	public void processPoolAdded(String poolName) {
		// Runs on processThread. The worker then spreads the pool's configs over addPoolThread.
		processThread.execute(new SyncrepPoolAddedWorker(poolName));		
	}

	/**
	 * The Class SyncrepIOFailedWorker for failover scenario
	 */
	private class SyncrepIOFailedWorker implements Runnable {
		
		/**
		 * Guid of the LU whose IO failed. Together with dataset paths, it is used to find the
		 * project and volume.
		 */
		String lunGuid;
		
		SyncrepIOFailedWorker(String lunGuid) {
			this.lunGuid=lunGuid;
		}
		
		@Override
		public void run() {
			// Moves the owning srg out of sync, first locally and then at the partner. If quorum
			// is enabled but unreadable, this array instead stands the whole srg down.
			SyncReplicationConfig syncReplicationConfig = null;
			Map<String, String> srgStatusMap = new HashMap<String, String>();
			String srgGenId=null, srgOwner=null, srgId=null;
			boolean srgRegistered = false;
			try {
				// LU guid to dataset name to project. The project guid is used as the srg id, and
				// the volume is the LU's own dataset.
				StmfLu lu = new StmfLu(lunGuid);
				String datasetName = lu.getDatasetName();

				DatasetPath dp = new DatasetPath(datasetName);
				Project p =  projectService.getProject(dp.getProjectPath());
				Volume vol = (Volume) subProjectService.getSubProject(dp.getDatasetPath());
				srgId = p.getGuid();
				/* Get SRG config and srg status from quorum server */
				
				syncReplicationConfig = loadConfigById(srgId);
				// Only one IO-failed worker per srg proceeds at a time. A second LU failing in the
				// same srg returns here and leaves srgRegistered false, so its finally block does
				// not remove the first worker's entry. The plain list is guarded by synchronizing
				// on itself.
				synchronized (ioFailedEventActiveSrgList) {
					if(ioFailedEventActiveSrgList.contains(srgId)) {
						logger.debug("IOFailed event processing in progress for lun guid {} as part of srg {}",lunGuid, srgId);
						return;
					}
                	ioFailedEventActiveSrgList.add(srgId);
                	srgRegistered = true;
                }
				logger.debug("Handling IO failed notification for srg {} config {}",srgId, syncReplicationConfig);
				logger.debug("Handling IO failed notification for Volume {}",dp.getDatasetPath());

				// A null config means no pool holds this srg. The event is then only logged.
				if(syncReplicationConfig != null) {
					logger.debug("Srg owner : {}", syncReplicationConfig.isActive() ? clusterService.getManagementGuid(): syncReplicationConfig.getPartnerHostGuid());
					logger.debug("Srg status {}", syncReplicationConfig.getStatus().getCurrentState().getMessage());

					if(syncReplicationConfig.isQuorumEnabled()) {
						try {
							logger.info("Getting srg status from quorum for srg {}",srgId);
							// The genID and ownerID read here are passed to both moveSrgOutOfSync
							// calls below.
							srgStatusMap = quorumService.getSyncrepGroupStatus(srgId);
							srgGenId = srgStatusMap.get("genID");
							srgOwner = srgStatusMap.get("ownerID");
							logger.info("Updating active srg status on quorum to out of sync for config : {}...",syncReplicationConfig);
						} catch(Exception e) {
							// If quorum cannot be read, this array gives up the srg by itself. The
							// failing LU is brought down first. Every other included LU is moved
							// out of sync and then brought down. The config is stored as inactive
							// and a DOWN event is sent, and the worker then ends.
							logger.error("Unable to reach quorum during IOFailed processing for srg {} config {}. So moving all the LUNs to presync.",new Object[]{srgId, syncReplicationConfig, e});
							List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(syncReplicationConfig);
							syncReplicationHelperService.callLuSyncBringDown(vol);
							
							for(Volume volume: volumeList) {
								// Compared by name, because the failing volume was already brought
								// down above.
								if(volume.getName().equals(vol.getName()))
									continue;
								syncReplicationHelperService.callLuOutOfSyncStart(volume);
								syncReplicationHelperService.callLuSyncBringDown(volume);
							}
							syncReplicationConfig.setActive(false);
							syncReplicationHelperService.updateActiveStatus(syncReplicationConfig.getPoolName(), syncReplicationConfig);
							Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
							String projectName = syncReplicationConfig.getProjectName();
							String jobId = syncReplicationConfig.getJobId();
							eventDescriptionParameters.put("<project_name>", projectName);
							eventDescriptionParameters.put("<progress_message>", "Failed to update synchronous replication status in Quorum Witness, brought down synchronous replication in the array. Please bring the quorum connectivity up and perform pool switchover to recover.");
							syncReplicationService.sendSyncRepEvent(jobId, syncReplicationConfig.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_DOWN,SyncReplicationStates.DOWN, "", syncReplicationConfig, eventDescriptionParameters);
							return;
						}
					} else {
						logger.info("Quorum not enabled for srg {}",srgId);
						// Without quorum the owner is worked out from the local active flag, and
						// there is no generation id.
						srgOwner = syncReplicationConfig.isActive() ? clusterService.getManagementGuid(): syncReplicationConfig.getPartnerHostGuid();
						srgGenId=null;

					}
					// Only INSYNC, SYNCING and OUT_OF_SYNC groups are moved. A group that is, for
					// example, DOWN or in ERROR is left alone.
					if(syncReplicationConfig.getStatus().getCurrentState() != State.INSYNC && syncReplicationConfig.getStatus().getCurrentState() != State.SYNCING && syncReplicationConfig.getStatus().getCurrentState() != State.OUT_OF_SYNC) {
						logger.debug("srg {} status is {} and not in INSYNC/SYNCING/OOS. Ignoring IOFailed event", syncReplicationConfig.getGuid(), syncReplicationConfig.getStatus().getCurrentState().getMessage());
						return;
					}
					// The local move comes first. A failure to reach the partner afterwards is
					// only logged, so the local state change stands either way.
					syncReplicationService.moveSrgOutOfSync(syncReplicationConfig,srgGenId,srgOwner);											

					try {
						/*
						 * Update the partner about srg going to offline state
						 */
						ISyncReplicationPartnerService service = syncReplicationService.getSyncReplicationPartnerService(syncReplicationConfig.getPartnerHostGuid(), syncReplicationConfig.getPartnerHostName());
						service.moveSrgOutOfSyncAtPartner(syncReplicationConfig,srgGenId,srgOwner);
						
					}catch(Exception e) {
						logger.error("Unable to update state out of sync for config {} to partner {}",syncReplicationConfig, syncReplicationConfig.getPartnerHostName());
					} 
					
				} else {
					logger.error("Unable to load config for srg {}. Ignoring IOFailed event notification",srgId);
				}
			} catch (Exception e) {
				// Catches failures to resolve the LU, the project or the config, as well as
				// failures of the local move.
				logger.error("Error while processing IO failed notification for lun guid {}",lunGuid,e);
			} finally {
				// only the worker that registered the srg releases it
				if (srgRegistered) {
	                synchronized (ioFailedEventActiveSrgList) {
	                	ioFailedEventActiveSrgList.remove(srgId);
	                }
				}
				
			}
		}

	}	
	

	/**
	 * Restores one srg after its pool is imported. The call always returns true, because failures
	 * are logged inside it, so the caller's Future.get only serves to wait.
	 */
	private class PoolAddConfigRunner implements Callable<Boolean> {
		
		SyncReplicationConfig config;
		
		PoolAddConfigRunner(SyncReplicationConfig config) {
			this.config = config;
		}
		
		@Override
		public Boolean call() throws Exception {
			Map<String, String> srgStatusMap = new HashMap<String, String>();
			String srgStatus=null,srgGenId=null,srgOwner=null,localArrayGuid=null;
			
			try {
				localArrayGuid= clusterService.getManagementGuid();
				logger.info("Executing pool added runner for config {}",config);
				// The same volume list is used for the giveover check below. It is loaded again in
				// the out-of-sync branch.
				List<Volume> volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
				for(Volume v: volumeList)
					logger.info("Remote sync mode of LUN after import :{}, {}",v.getZfsDataSetName(), syncReplicationHelperService.getRemoteSyncMode(v));
				// A config without quorum takes the same path as an unreachable quorum.
				if(!config.isQuorumEnabled()) {
					logger.error("Quorum not configured for srg {}.",config.getGuid());
					processPoolAddEventQuorumNotReachable(config);

				} else {
					logger.info("Getting srg status from quorum for srg {}",config.getGuid());
					try {
						srgStatusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
					} catch(Exception e) {
						logger.error("Quorum not reachable.",e);
						logger.info("Getting srg status for srg {} from partner array {}",config.getGuid(), config.getPartnerHostGuid());
						processPoolAddEventQuorumNotReachable(config);
						return true;
					}
					// A null map throws SyncRepException, which the outer catch logs. Nothing
					// further is changed for this srg.
					if(srgStatusMap != null) {
						srgStatus = srgStatusMap.get("status");
						srgGenId = srgStatusMap.get("genID");
						srgOwner = srgStatusMap.get("ownerID");
					}else {
						throw new SyncRepException("Get srg status from quorum returned a null/invalid repsonse for srg id: "+config.getGuid());
					}

					// Only an INSYNC group on quorum goes through the active/standby decision. Any
					// other status goes to the out-of-sync handling below.
					if(srgStatus.equals(State.INSYNC.getMessage())) {
						long timeElapsedSinceLastUpdate = 0;
						long currentTimeMillis=0;
						long startTimeMillis = new Date().getTime();
						// For example, with getPeerArrayStatusTimeout set to 60, the standby wait
						// below gives up 60000 ms after this point.
						long timeoutMillis = startTimeMillis + getPeerArrayStatusTimeout*1000;

						boolean heartbeatStatus=true;
						// This array owns the group on quorum, so it comes up active.
						if(srgOwner.compareTo(localArrayGuid)== 0) {
							logger.debug("Srg is active on current array. Updating quorum information to local");
							//active
							config.setActive(true);;
						
							// flag stays true only if every LU reports "Giveover Ready", compared
							// case-insensitively. The first LU in another state stops the scan. An
							// empty volume list leaves flag true.
							boolean flag = true;
							for(Volume vol : volumeList) {
								String syncState = syncReplicationHelperService.getLunMigrationState(vol);
								String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(vol);
								logger.debug("remoteSyncMode : {} sync state : {} ", remoteSyncMode, syncState);
								
								if(!syncState.equalsIgnoreCase("Giveover Ready") ) {
									flag = false;
									break;
								}

							}
							
							if(!flag) {
								logger.info("All luns are not in giveover ready state.");
								

								// Not every LU is ready, so the group goes out of sync locally and
								// then at the partner. Quorum is then read again so that
								// srgStatus, genID and owner reflect that change when the stored
								// state is reconciled further down.
								syncReplicationService.moveSrgOutOfSync(config,srgGenId,srgOwner);											

								try {
									/*
									 * Update the partner about srg going to offline state
									 */
									ISyncReplicationPartnerService service = syncReplicationService.getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
									service.moveSrgOutOfSyncAtPartner(config,srgGenId,srgOwner);										
								}catch(Exception e) {
									logger.error("Unable to update state out of sync for config {} to partner {}",config, config.getPartnerHostName());
								} 
								
								logger.info("Getting SRG status from quorum for srg {}",config.getGuid());
								try {
									srgStatusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
								} catch(Exception e) {
									logger.error("Quorum not reachable.",e);
									logger.info("Getting srg status for srg {} from partner array {}",config.getGuid(), config.getPartnerHostGuid());
									processPoolAddEventQuorumNotReachable(config);																
									return true;
								}
								if(srgStatusMap != null) {
									srgStatus = srgStatusMap.get("status");
									srgGenId = srgStatusMap.get("genID");
									srgOwner = srgStatusMap.get("ownerID");
								}else {
									throw new SyncRepException("Get srg status from quorum returned a null/invalid repsonse for srg id: "+config.getGuid());
								}		

								
							}
							else {
								logger.debug("Srg is active on current array. Updating quorum as well. ");
								// Every LU is ready, so quorum is rewritten as INSYNC with the
								// same owner and genID it already held.
								quorumService.updateSyncrepGroupStatus(srgOwner, State.INSYNC.getMessage(), config.getGuid(), srgGenId);
							}
							// Both active paths end with the LUs set to SOURCE and the config
							// stored.
							syncReplicationHelperService.setRsyncModeAndUpdateConfig(config, "SOURCE");
							
						}else {
							//standby
							logger.info("Srg {} is in standby mode",config.getGuid());
							// Standby. If the local heartbeat is already up, the partner is taken
							// to be alive and this array comes up as TARGET without waiting.
							heartbeatStatus = syncReplicationHelperService.getHeartBeatStatus(config.getPoolName(), config.getGuid());   
							logger.debug("Heartbeat status:{} for srg {}",heartbeatStatus,config.getGuid());
							if(!heartbeatStatus) {
								logger.info("Srg {} is in standby mode",config.getGuid());
								// Polls while the peer's last quorum update is older than
								// updateArrayStatusTimeout, the deadline has not passed and the
								// heartbeat is still down. Example with 30 s, 5 s and 60 s: a peer
								// silent for 45000 ms keeps the loop going, while a peer that
								// updated 2000 ms ago ends it early. Each pass sleeps once before
								// reading the clock.
								do {
									Map<String, String> peerStatus = quorumService.getArrayStatus(config.getPartnerHostGuid());
									String timeElapsedSinceLastUpdateStr = String.valueOf(peerStatus.get("timeElapsedMs"));
									logger.info("Time Elapsed since last peer update : {}", timeElapsedSinceLastUpdateStr);
									heartbeatStatus = syncReplicationHelperService.getHeartBeatStatus(config.getPoolName(), config.getGuid());
									timeElapsedSinceLastUpdate = Long.parseLong(timeElapsedSinceLastUpdateStr);
									Thread.sleep(quorumRequestInterval * 1000);
									currentTimeMillis = new Date().getTime();
									
								}while(timeElapsedSinceLastUpdate > (updateArrayStatusTimeout * 1000) && currentTimeMillis < timeoutMillis && !heartbeatStatus );
								logger.debug("Current time millis: {}",currentTimeMillis);
								logger.debug("Timeout milis: {}",timeoutMillis);
								logger.info("Time Elapsed since last peer update : {}", timeElapsedSinceLastUpdate);
								// The loop ran until the deadline. Ownership is taken only if
								// quorum still reads INSYNC and auto takeover is on. The early
								// return skips the state reconciliation at the end.
								if(currentTimeMillis >= timeoutMillis) {
									//active array is down

									//check srg status to be sure,srg status is insync
									logger.debug("Partner array did not update quorum.Taking over if status is still in sync");
									srgStatusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
									srgStatus = srgStatusMap.get("status");
									if(srgStatus.equals(State.INSYNC.getMessage())) {
										logger.info("Partner node {} is down.",config.getPartnerHostGuid());
										if(config.isAutoTakeOverFlag()) {
											syncReplicationService.takeOverSrgOwnership(config, srgGenId);	
										}
									}
									return true;
								}else {
									// The loop ended before the deadline because the peer updated
									// quorum or the heartbeat came back, so this array stays
									// standby.
									logger.debug("Since partner active array is up, coming up as standby");
									config.setActive(false);
									syncReplicationHelperService.setRsyncModeAndUpdateConfig(config,"TARGET");
								}
							}else {
								logger.debug("Since partner active array is up, coming up as standby");
								config.setActive(false);
								syncReplicationHelperService.setRsyncModeAndUpdateConfig(config,"TARGET");
							}
						}
					} else {

						// Quorum's status is not INSYNC. Owner and LU modes decide the outcome,
						// and only LUs in "TRANSITION" mode are acted on.
						logger.info("Srg status is out of sync. Updating srg with quorum details.");
						volumeList = syncReplicationHelperService.getIncludedDatasetList(config);
						// On the owning array, TRANSITION LUs are force taken over and the task is
						// marked incomplete. On the other array, they are brought down and the
						// group becomes inactive.
						if(srgOwner.compareTo(localArrayGuid) == 0) {


							for(Volume vol : volumeList) {
								String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(vol);
								if(remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
									syncReplicationHelperService.callLuSyncForceTakeOver(vol);
								}

							}
							config.setActive(true);
							logger.debug("update task as InComplete..");
							syncReplicationService.updateTaskAsInComplete(config);
						}
						else {

							for(Volume vol : volumeList) {
								String remoteSyncMode = syncReplicationHelperService.getRemoteSyncMode(vol);
								if(remoteSyncMode.equalsIgnoreCase("TRANSITION")) {
									syncReplicationHelperService.callLuSyncBringDown(vol);
								}
							}
							config.setActive(false);
						}
						// Saves the active flag chosen by either branch.
						syncReplicationHelperService.updateActiveStatus(config.getPoolName(), config);
					}
					// Compared as message strings. When the stored state differs from quorum,
					// every dataset status and the project status are set to OUT_OF_SYNC if quorum
					// says so. Any other quorum value is mapped to INSYNC.
					if(!config.getStatus().getCurrentState().getMessage().equals(srgStatus)) {
						logger.debug("Local srg status in DB: {}",config.getStatus().getCurrentState().getMessage());
						logger.debug("srg status as in quorum: {}", srgStatus);
						logger.debug("Quorum status and local status do not match for srg config{}. Updating srg status",config);
						SyncReplicationStatus.State currentState = (srgStatus.equals(State.OUT_OF_SYNC.getMessage())) ? State.OUT_OF_SYNC: State.INSYNC;
						for(SyncReplicationStatus status : config.getStatusList()) {
							status.setCurrentState(currentState);
						}
						logger.info("Updating status for all datasets.");
						syncReplicationHelperService.updateAllDatasetLevelStatus(config.getPoolName(), config.getStatusList());
						SyncReplicationStatus projectStatus = config.getStatus();
						projectStatus.setCurrentState(currentState);
						syncReplicationHelperService.updateProjectLevelStatus(config.getPoolName(), projectStatus);
						logger.info("Updated current srg status to {} for srg {}",currentState.getMessage(),config.getGuid());
					}
				}
			} catch(Exception e) {
				logger.error("Error while processing pool added event for config {}",config, e);
			}

			return true;
		}
		/**
		 * Process pool added events when quorum is not reachable
		 * @param config
		 */
		public void processPoolAddEventQuorumNotReachable(SyncReplicationConfig config) {
			if(config.getStatus().getCurrentState() != State.INSYNC) {
				logger.debug("Local srg status is {} for srg {}",config.getStatus().getCurrentState().getMessage(),config.getGuid());
				if(config.isActive()) {
					logger.debug("Srg {} is active on local array. Coming up as active.",config.getGuid());
					syncReplicationHelperService.setRsyncModeAndUpdateConfig(config, "SOURCE");
				} else {
					logger.debug("Srg {} is standby on local array. Coming up as standby.",config.getGuid());
					syncReplicationHelperService.setRsyncModeAndUpdateConfig(config, "TARGET");
				}
			} else {
				try {
					logger.debug("Local srg status is {} for srg {}",config.getStatus().getCurrentState().getMessage(),config.getGuid());
					logger.debug("Checking partner srg status for srg {}...",config.getGuid());
					ISyncReplicationPartnerService partnerService = null;
					SyncReplicationConfig partnerConfig = null;
					boolean retry=true;
					// The retry has no limit. It sleeps 5 s before every attempt, so even a
					// reachable partner adds a 5 s delay. It ends only when getSyncRepVersion
					// answers.
					while(retry){
					try {
						Thread.sleep(5000);				
						partnerService = syncReplicationService.getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());				
						partnerService.getSyncRepVersion();
						retry=false;
					} catch (Exception e) {
						//retrying until connection to partner array recovers
						logger.error("Unable to connect to partner. Retrying");						
					}
					}
					// A null partner config makes no change to the role or the state.
					partnerConfig = partnerService.getPartnerSyncReplicationConfigByGuid(config.getPartnerPoolName(), config.getGuid());
					syncReplicationHelperService.getIncludedDatasetList(config);

					if(partnerConfig != null) {
						SyncReplicationStatus partnerStatus = partnerConfig.getStatus();
						if(partnerStatus.getCurrentState() == State.INSYNC) {
							logger.debug("Partner srg status is {} for srg {}",config.getStatus().getCurrentState().getMessage(),config.getGuid());
							if(partnerConfig.isActive()) {
								logger.debug("Srg {} is active on partner array. Coming up as standby.",config.getGuid());
								syncReplicationHelperService.setRsyncModeAndUpdateConfig(config, "TARGET");
							} else {
								logger.debug("Srg {} is standby on partner array. Coming up as active.",config.getGuid());
								syncReplicationHelperService.setRsyncModeAndUpdateConfig(config, "SOURCE");
							}
						} else {
							logger.debug("Partner srg status is {} for srg {}",config.getStatus().getCurrentState().getMessage(),config.getGuid());
							// The group goes out of sync with the partner recorded as owner when
							// the partner is active. This array is then stored as inactive.
							// Otherwise this array is recorded as owner.
							if(partnerConfig.isActive()) {
								syncReplicationService.moveSrgOutOfSync(config,null,config.getPartnerHostGuid());							
								config.setActive(false);
								syncReplicationHelperService.updateActiveStatus(config.getPoolName(), config);
							} else {
								syncReplicationService.moveSrgOutOfSync(config,null,clusterService.getManagementGuid());
							}
						}
					} 
				} catch(Exception e) {
					logger.error("Unable to process pool added event for config {} when quorum not reachable. Moving srg down",config, e);														
					syncReplicationService.moveSrgDown(config);			
				}
			}
		}

	}
	
	/**
	 * Handles one imported pool. It runs a PoolAddConfigRunner for each config in parallel, then
	 * clears the pool's quorum update flag.
	 */
	private class SyncrepPoolAddedWorker implements Runnable {
		
		String poolName;
		
		SyncrepPoolAddedWorker(String pool) {
			poolName = pool;
		}
		
		@Override
		public void run() {
			try {
				logger.info("Received pool added event for pool {}",poolName);
				List<SyncReplicationConfig> configList = new ArrayList<SyncReplicationConfig>();
				/* Get list of syncrep configuration for the pool */
				List<SyncReplicationConfig> syncrepconfigList = syncReplicationHelperService.loadAllSyncrepConfig(poolName);
				configList.addAll(syncrepconfigList);

				// An empty list only logs. The flag is still cleared below.
				if(configList.size() == 0) {
					logger.debug("Sync replication not configured on any project in pool {}",poolName);
				}  	

				List<Future<Boolean>> futureList = new ArrayList<Future<Boolean>>();

				for(SyncReplicationConfig config: configList) {
				
					// Configs in ERROR are skipped. A config with a null status is still
					// submitted.
					if(config.getStatus() != null && config.getStatus().getCurrentState().equals(State.ERROR))		
						continue;				
					
					Future<Boolean> future = addPoolThread.submit(new PoolAddConfigRunner(config));
					futureList.add(future);
				}
				// Waits for every runner in submit order. Runners do not throw, so only an
				// interrupt or a cancellation here would end the wait early.
				for(Future<Boolean> future : futureList) {
					future.get();
				}
			} catch(Exception e) {
				logger.error("Error while processing pool added event for pool {}",poolName,e);
			}
			//release the lock on updateQuorumForPoolMap cache
			logger.debug("Updating quorum update cache for pool {} to false", poolName);
			updateQuorumForPoolMap.put(poolName, false);
		}

	}
	
	
	/**
	 * Keeps announcing this array to quorum until every pool in the cluster resource list has
	 * finished its import handling.
	 */
	private class SyncrepPeerNodeDownWorker implements Runnable {
		
		SyncrepPeerNodeDownWorker() {
			
		}
		
		@Override
		public void run() {
			logger.info("Received peer node down skce notification.");
			long startTimeMillis= new Date().getTime();
			String localArrayGuid= clusterService.getManagementGuid();

			logger.info("Peer node down processing start time :{}", startTimeMillis);
			long currentTimeMillis=0;
			boolean updateQuorum=false;
			try {
				List<Pool> poolList = clusterService.getPoolListByResource();

				//add all pools as on startup to the cache
				for(Pool pool : poolList) {
					// The flag starts true for each pool that is not yet imported. For example,
					// with pool A imported and pool B not, A is false and B is true, and the loop
					// below runs until B's pool-added worker stores false.
					updateQuorumForPoolMap.put(pool.getPoolName(), !poolService.isPoolImported(pool.getPoolName()));
				}
				for(Map.Entry<String, Boolean> entry : updateQuorumForPoolMap.entrySet()) {
					logger.debug("Quorum update cache initial value : {} :{}",entry.getKey(), entry.getValue());
				}
				//Update array status to quorum until all pools have been processed.
				do {
					
					try {
						logger.info("\n\nUpdating array status to quorum for peer node down event...");
						
						quorumService.updateArrayStatus(localArrayGuid, ARRAY_STATUS_VALUE);
						
						Thread.sleep(quorumRequestInterval *1000);
						currentTimeMillis = new Date().getTime();
						logger.info("Current Time : {}", currentTimeMillis);
						// Recomputed on every successful pass as the OR of all pool flags. With an
						// empty pool list it stays false, so the loop makes one announcement and
						// exits.
						updateQuorum=false;
						for(Pool pool : poolList) {
							updateQuorum = updateQuorum || updateQuorumForPoolMap.get(pool.getPoolName());
							logger.debug("Peer node down event. Quorum update cache :Pool {} Value in cache {} : Flag {}",new Object[]{pool.getPoolName(),updateQuorumForPoolMap.get(pool.getPoolName()),updateQuorum});
						}
					}catch(Exception e) {
						logger.error("Error updating array status for array {} to quorum",localArrayGuid,e);
						// An interrupt, for example from shutdownNow, restores the thread's
						// interrupt flag and ends the loop.
						if (e instanceof InterruptedException) {
							Thread.currentThread().interrupt();
							break;
						}
						// After any other failure, the decision from the last successful pass
						// still controls the loop, with one extra sleep before the next attempt.
						if (updateQuorum)
							Thread.sleep(quorumRequestInterval *1000);
					}
				} while(updateQuorum);
				
				logger.info("current Time after update array completed : {}", currentTimeMillis);
			} catch(Exception e) {
				logger.error("Exception during peer node down event",e);
			} 
		}

	}
	
	/**
	 * The Class SyncrepHeartbeatDownWorker represents the heartbeat down scenario
	 */
	private class SyncrepHeartbeatDownWorker implements Runnable {
		
		/**
		 * Srg id given by the heartbeat notification. The config is looked up by it across all
		 * pools.
		 */
		String srgId;
		
		SyncrepHeartbeatDownWorker(String srgId) {
			this.srgId=srgId;
		}
		
		@Override
		public void run() {
			// With quorum INSYNC, this array announces itself to quorum and counts the successful
			// updates. An owner check then decides between acting as active and waiting as
			// standby. Every other case moves the group out of sync or stops.
			SyncReplicationConfig syncReplicationConfig = null;
			Map<String, String> srgStatusMap = new HashMap<String, String>();
			String srgStatus=null, srgGenId=null, srgOwner=null;
			try {
				syncReplicationConfig = loadConfigById(srgId);
				String localArrayGuid= clusterService.getManagementGuid(); 
				logger.debug("Handling heartbeat down event for srg {}",srgId);
				logger.info("Successfully loaded config {}", syncReplicationConfig);
				// A group in ERROR is ignored.
				if(syncReplicationConfig !=null && syncReplicationConfig.getStatus() != null && syncReplicationConfig.getStatus().getCurrentState().equals(State.ERROR)) {
					return;
				}
				if(syncReplicationConfig != null) {
					//Get srg status and get owner
					if(!syncReplicationConfig.isQuorumEnabled()) {
						logger.info("Quorum is not enabled for this config {}",syncReplicationConfig);
						String ownerId = syncReplicationConfig.isActive() ? localArrayGuid: syncReplicationConfig.getPartnerHostGuid();
						//just update locally if owner is same else update remote as well, no srg genid...
						logger.info("Srg status for srg {} is {} and owner is {}",new Object[]{syncReplicationConfig.getGuid(),syncReplicationConfig.getStatus().getCurrentState().getMessage(),ownerId});
						if(syncReplicationConfig.getStatus().getCurrentState() == State.INSYNC) {
							logger.info("Srg status {} for srg {}. No action required on active/standby.");							
						} else if(syncReplicationConfig.getStatus().getCurrentState() == State.OUT_OF_SYNC || syncReplicationConfig.getStatus().getCurrentState() == State.SYNCING) {
							syncReplicationService.moveSrgOutOfSync(syncReplicationConfig,null,ownerId);
							return;
						}
					} else {
						try {
							logger.info("Getting srg status from quorum for srg {}",srgId);
							srgStatusMap = quorumService.getSyncrepGroupStatus(srgId);
							if(srgStatusMap != null) {
								srgStatus = srgStatusMap.get("status");
								srgGenId = srgStatusMap.get("genID");
								srgOwner = srgStatusMap.get("ownerID");
							}else {
								throw new SyncRepException("Get srg status from quorum returned a null/invalid repsonse for srg id: "+srgId);
							}
						}catch(Exception e ) {
							logger.debug("Error while getting srg status from quorum. Getting status from DB.",e);
							SyncReplicationStatus syncRepStatus = syncReplicationConfig.getStatus();
							if(syncRepStatus != null) {
								//if srg status is not INSYNC, move srg out of sync
								if(syncRepStatus.getCurrentState() != State.INSYNC) {
									logger.info("Srg status {}. Invoking move out of sync for srg to ensure all LUNs are out of sync.",syncRepStatus.getCurrentState().toString());
									String ownerId = syncReplicationConfig.isActive() ? localArrayGuid: syncReplicationConfig.getPartnerHostGuid();

									syncReplicationService.moveSrgOutOfSync(syncReplicationConfig,null,ownerId);
									return;
								} else {						
									if(!syncReplicationConfig.isAutoTakeOverFlag())
										return;

									//If quorum not reachable- furthur processing should be halted...
									syncReplicationService.moveSrgDown(syncReplicationConfig);
								}
							}
							return;
						}

						if(srgStatus!= null && srgStatus.equals(State.INSYNC.getMessage())) {
							int requestSuccessCount=0;

							long startTimeMillis = new Date().getTime();
							logger.info("Heartbeat down processing start time :{}",startTimeMillis);
							long currentTimeMillis= 0;

							// Announces this array to quorum for updateArrayStatusTimeout seconds
							// and counts the successful updates. With 30 s and a 5 s interval that
							// is about 6 updates. currentTimeMillis is refreshed after every
							// sleep, whether the update succeeded or not.
							do {
								try {
									logger.info("\n\nUpdating array status to quorum for heartbeat down event...");

									quorumService.updateArrayStatus(localArrayGuid, ARRAY_STATUS_VALUE);
									requestSuccessCount++;
									Thread.sleep(quorumRequestInterval *1000);
									currentTimeMillis = new Date().getTime();
									logger.info("current Time : {}", currentTimeMillis);
								}catch(Exception e) {
									logger.error("Error updating array status to quorum",e);
									if (e instanceof InterruptedException) {
										Thread.currentThread().interrupt();
										return;
									}
									Thread.sleep(quorumRequestInterval *1000);
									currentTimeMillis = new Date().getTime();
								}
							} while(currentTimeMillis < startTimeMillis + (updateArrayStatusTimeout *1000));
							
							logger.info("current Time after update array completed : {}", currentTimeMillis);
							// The owner check runs as a separate task while this loop keeps
							// announcing every interval until it finishes. The standby branch can
							// wait well past updateArrayStatusTimeout, and this keeps this array's
							// quorum record fresh meanwhile.
							Future<Void> future = processThread.submit(new checkSrgOwnerAndProcessHeartbeatDown(syncReplicationConfig, srgOwner, srgGenId, requestSuccessCount));
							while(!future.isDone()) {
								logger.info("\nWaiting for heartbeat down processing to complete. Updating array status to quorum...");
								quorumService.updateArrayStatus(localArrayGuid, ARRAY_STATUS_VALUE);
								Thread.sleep(quorumRequestInterval *1000);
							}
						}else {
							logger.info("Srg status is not in in sync. Status {}, No decisive action taken by srg manager.",srgStatus);
							// Quorum's status is not INSYNC, so the group goes out of sync using
							// quorum's genID and owner.
							syncReplicationService.moveSrgOutOfSync(syncReplicationConfig,srgGenId,srgOwner);
						}
					}
				} else {
					logger.info("Srg config does not exists {}",srgId);
				}
			} catch(Exception e) {
				logger.error("Exception during heart beat down processing",e);
			} 
		}				
		/**
		 * Process heartbeat down for standby.
		 *
		 * @param syncReplicationConfig the sync replication config
		 * @param srgGenId the srg gen id
		 * @param srgOwner the srg owner
		 */
		public void processHeartbeatDownForStandby(SyncReplicationConfig syncReplicationConfig, String srgGenId, String srgOwner) {
			Map<String, String> peerStatus = null;
			Map<String, String> srgStatusOnQuorum = null;
			boolean heartbeatStatus = false;
			long timeElapsedSinceLastUpdate = 0;
			String status = "";
			long startTimeMillis = new Date().getTime();
			long currentTimeMillis =0;
			long timeoutMillis = startTimeMillis + getPeerArrayStatusTimeout*1000;
			boolean isSrgOutofSync = false, isPartnerDown=false;
			try {
				logger.info("Heartbeat down processing on standby start time : {}", startTimeMillis);
				logger.info("Timeout millis :{}",timeoutMillis);
				synchronized (heartbeatDownEventActiveSrgList) {
					// The list allows duplicates, and each remove in finally removes one entry.
					heartbeatDownEventActiveSrgList.add(syncReplicationConfig.getGuid());
				}
				//loop until srg goes out of sync, heartbeat comes up or partner update array status is older than timeout

				do {
					peerStatus = quorumService.getArrayStatus(syncReplicationConfig.getPartnerHostGuid());
					srgStatusOnQuorum = quorumService.getSyncrepGroupStatus(syncReplicationConfig.getGuid());
					status = srgStatusOnQuorum.get("status");
					// The quorum status is checked before the heartbeat, so a group that has left
					// INSYNC is moved out of sync even if the heartbeat is back up.
					if(!status.equals(State.INSYNC.getMessage())) { //If not in sync, no issue. Standby is already out of sync.
						isSrgOutofSync = true;
						break;
					}
					//checking heartbeat status locally to ensure, no wrong decision is made because quorum is not synced up properly with active.
					heartbeatStatus =  syncReplicationHelperService.getHeartBeatStatus(syncReplicationConfig.getPoolName(), syncReplicationConfig.getGuid());
					if(heartbeatStatus)
						break;
					String timeElapsedSinceLastUpdateStr = String.valueOf(peerStatus.get("timeElapsedMs"));
					timeElapsedSinceLastUpdate = Long.parseLong(timeElapsedSinceLastUpdateStr);	
					
					currentTimeMillis = new Date().getTime();

					// Both conditions must hold. Example with getPeerArrayStatusTimeout 60 and a 5
					// s interval: a peer that stopped 10 s before the start is judged down at the
					// first pass after 60 s, when elapsed is about 70000 ms. A peer that keeps
					// updating keeps the loop running.
					if(timeElapsedSinceLastUpdate > getPeerArrayStatusTimeout*1000 && currentTimeMillis > timeoutMillis) {
						logger.info("Time Elapsed since last peer update : {}", timeElapsedSinceLastUpdateStr);
						isPartnerDown = true;
						break;
					}
					Thread.sleep(quorumRequestInterval*1000);
				}while(true);
				logger.info("Current millis: {}",currentTimeMillis);
				if(isSrgOutofSync) {
					logger.debug("srg status is not in-sync for srg {}. No action to be taken.",syncReplicationConfig.getGuid());
					syncReplicationService.moveSrgOutOfSync(syncReplicationConfig, srgGenId, srgOwner);
					return;
				} 
				if(heartbeatStatus) {
					logger.debug("heartbeat is up and srg status in in-sync.No action to be taken.");
					return;
				}
				logger.info("Partner active node {} is down : {}.",syncReplicationConfig.getPartnerHostGuid(), isPartnerDown);

				// Without auto takeover, a partner judged down leads to no action.
				if(syncReplicationConfig.isAutoTakeOverFlag()) {
						logger.info("Take over srg ownership is initiated from standby...");
			
						// A failed HBA rescan is logged only, and takeover is still attempted
						// afterwards.
						try {
			                Instant start = Instant.now();
			                syncReplicationHelperService.rescanHba(syncReplicationConfig);

		                    Instant end  = Instant.now();

	                        Duration interval = Duration.between(start, end);
	                        logger.info("Execution time for rescan in seconds: " + interval.getSeconds());
			                }catch(Exception e) {
						logger.error("Error during scan host.", e);
					}
						syncReplicationService.takeOverSrgOwnership(syncReplicationConfig, srgGenId);
					}
				

			} catch(Exception e) {
				logger.error("Error during heartbeat down event processing in standby",e);
				throw new SyncRepException("Error during heartbeat down event processing in standby",e);			}
			finally {
				synchronized (heartbeatDownEventActiveSrgList) {
					heartbeatDownEventActiveSrgList.remove(syncReplicationConfig.getGuid());
				}
			}
		}
		
		/**
		 * Decides the heartbeat-down outcome by quorum owner. The owner keeps or stops
		 * replication, and any other array, including one with a null owner, runs the standby
		 * wait.
		 */
		private class checkSrgOwnerAndProcessHeartbeatDown implements Callable<Void> {
			
			String srgOwner;
			
			SyncReplicationConfig syncReplicationConfig;
			
			String srgGenId;
			
			int requestSuccessCount;
			
			checkSrgOwnerAndProcessHeartbeatDown(SyncReplicationConfig syncReplicationConfig, String srgOwner, String srgGenId, int requestSuccessCount) {
				this.srgOwner = srgOwner;
				this.syncReplicationConfig= syncReplicationConfig;
				this.srgGenId = srgGenId;
				this.requestSuccessCount = requestSuccessCount;
				
			}
			@Override
			public Void call() throws Exception {
				String localArrayGuid= clusterService.getManagementGuid(); 

				if(srgOwner != null && srgOwner.equals(localArrayGuid)) {
					// Zero successful announcements means quorum could not be reached for the
					// whole window, so the owner moves the group down.
					if(requestSuccessCount == 0) {
						//no updates to quorum. Move all active srgs down.
						syncReplicationService.moveSrgDown(syncReplicationConfig);
						return null;
					}
					
					// A heartbeat that is up again needs no action from the owner.
					Boolean heartbeatStatus = syncReplicationHelperService.getHeartBeatStatus(syncReplicationConfig.getPoolName(), syncReplicationConfig.getGuid());
					if(!heartbeatStatus) {
						logger.info("Executing flow for active array");
						if(syncReplicationConfig.isAutoTakeOverFlag()) {
							//This active array might be a part of partition. So stop the sync rep process as partner might take over.
							syncReplicationService.moveSrgOutOfSync(syncReplicationConfig,srgGenId,srgOwner);
						}
					}

				}
				else {
					logger.info("Executing flow for standby array");
					processHeartbeatDownForStandby(syncReplicationConfig, srgGenId, srgOwner);
				}
				return null;
			}
		}
	}
	
	/**
	 * The Class SyncrepHeartbeatUpWorker represents the heartbeat up scenario
	 */
	private class SyncrepHeartbeatUpWorker implements Runnable {

		/**
		 * Srg id given by the heartbeat notification. The config is looked up by it across all
		 * pools.
		 */
		String srgId;
		
		SyncrepHeartbeatUpWorker(String srgId) {
			this.srgId=srgId;
		}
		
		@Override
		public void run() {			
			SyncReplicationConfig syncReplicationConfig = null;
			Map<String, String> srgStatusMap = new HashMap<String, String>();
			String srgStatus=null, srgGenId=null, srgOwner=null;
			
			try {
				syncReplicationConfig = loadConfigById(srgId);
				logger.debug("Handling heartbeat up event for srg {}",srgId);
				String localArrayGuid= clusterService.getManagementGuid();
				logger.info("Successfully loaded config {}", syncReplicationConfig);
				if(syncReplicationConfig !=null && syncReplicationConfig.getStatus() != null && syncReplicationConfig.getStatus().getCurrentState().equals(State.ERROR)) {
					return;
				}
				if(syncReplicationConfig != null) {
					// Without quorum, only the array stored as active resyncs an OUT_OF_SYNC or
					// SYNCING group. DOWN cannot be handled here.
					if(!syncReplicationConfig.isQuorumEnabled()) {
						logger.info("Quorum is not enabled for this config {}",syncReplicationConfig);		
						
						String ownerId = syncReplicationConfig.isActive() ? localArrayGuid: syncReplicationConfig.getPartnerHostGuid();
						SyncReplicationStatus syncRepStatus = syncReplicationConfig.getStatus();

						logger.info("Srg status for srg {} is {} and owner is {}",new Object[]{syncReplicationConfig.getGuid(),syncReplicationConfig.getStatus().getCurrentState().getMessage(),ownerId});
						if(syncRepStatus.getCurrentState() == State.INSYNC) {
							logger.info("Srg status {} for srg {}. No action required on active/standby",syncRepStatus.getCurrentState().toString(),srgId);
						} else 	if(syncRepStatus.getCurrentState() == State.OUT_OF_SYNC || syncRepStatus.getCurrentState() == State.SYNCING) {
							if(syncReplicationConfig.isActive())
								//active
								syncReplicationService.startSrgResync(syncReplicationConfig);
							else
								logger.debug("Srg {} is in status {}. No action required on stnadby",syncReplicationConfig.getGuid(),syncRepStatus.getCurrentState().getMessage());
						} else  if(syncRepStatus.getCurrentState() == State.DOWN) {
							logger.error("Srg status is down for srg {}. Quorum should be enabled to take any further actions.",srgId);
						}
						return;
					} else {
						try {
							logger.info("Getting srg status from quorum for srg {}",srgId);
							srgStatusMap = quorumService.getSyncrepGroupStatus(srgId);
							if(srgStatusMap != null) {
								srgStatus = srgStatusMap.get("status");
								srgGenId = srgStatusMap.get("genID");
								srgOwner = srgStatusMap.get("ownerID");
							}else {
								throw new SyncRepException("Get srg status from quorum returned a null/invalid repsonse for srg id: "+srgId);
							}
						}catch(Exception e ) {
							logger.debug("Error while getting srg status for {} from quorum. Getting status from DB.",srgId,e);
							SyncReplicationStatus syncRepStatus = syncReplicationConfig.getStatus();
							if(syncRepStatus != null) {
								if(syncRepStatus.getCurrentState() == State.INSYNC) {
									logger.info("Srg status {} for srg {}. No action required on active/standby",syncRepStatus.getCurrentState().toString(),srgId);
									return;
								} else 	if(syncRepStatus.getCurrentState() == State.OUT_OF_SYNC || syncRepStatus.getCurrentState() == State.SYNCING) {
									if(syncReplicationConfig.isActive())
										//active
										syncReplicationService.startSrgResync(syncReplicationConfig);
									else
										logger.debug("No action for srg {} on standby array",syncReplicationConfig.getGuid());
								} else  if(syncRepStatus.getCurrentState() == State.DOWN) {
									logger.error("Srg status is down for srg {}. Quorum should be reachable to take any further actions.",srgId);
								}
							} else {
								logger.error("Unable to get srg status for srg {} from DB. Ignoring heartbeat up event",srgId);
							}
							return;
						}						
						long startTimeMillis = new Date().getTime();
						logger.info("Heartbeat up processing start time :{}",startTimeMillis);

						// Quorum says OUT_OF_SYNC, and only the quorum owner starts the resync.
						if(srgStatus != null && srgStatus.equals(State.OUT_OF_SYNC.getMessage())) {
							
							
							if(srgOwner!= null &&  srgOwner.equals(localArrayGuid)) {
								logger.info("Executing flow for active array for srg {}. Srg status {}",srgId,srgStatus);
								syncReplicationService.startSrgResync(syncReplicationConfig);

							} else {
								logger.info("No action to be taken on stnadby for srg {}. Srg status {}",srgId,srgStatus);
							}

						} else {
							// Quorum shows some status other than OUT_OF_SYNC. Only a locally
							// stored DOWN state triggers recovery, and other states are just
							// logged.
							SyncReplicationStatus syncRepStatus = syncReplicationConfig.getStatus();
							if(syncRepStatus != null) {
								if(syncRepStatus.getCurrentState() == State.DOWN) {
									logger.debug("Srg status for srg {} is {} on quorum but {} in local DB",new Object[]{srgId,srgStatus, syncRepStatus.getCurrentState().toString()});

									//Take action only if active.
									if(srgOwner!= null &&  srgOwner.equals(localArrayGuid)) {
										logger.info("Executing flow for active array to bring srg {} up...",srgId);
										handleSrgDownForActiveNode(syncReplicationConfig, srgGenId, srgOwner);

									} else {
										logger.info("Executing flow for standby array to bring srg {} up...",srgId);
										handleSrgDownForStandbyNode(syncReplicationConfig, srgGenId);
									}
								} else {
									logger.error("Srg {} is already in In sync. No action to be taken",srgId);
								}
							}
						}
					}										
				} else {
					logger.info("Srg config does not exists {}. Ignoring heartbeat up notification for this srg",srgId);
				}
			} catch(Exception e) {
				logger.error("Exception during heart beat up processing for srg {}",srgId,e);
			} 
		}


		/**
		 * Handle srg down for standby node.
		 *
		 * @param syncReplicationConfig the sync replication config
		 * @param srgGenId the srg gen id
		 */
		private void handleSrgDownForStandbyNode(SyncReplicationConfig syncReplicationConfig, String srgGenId) {
			Map<String, String> peerStatus = null;	
			Map<String, String> srgStatusOnQuorum = null;
			long timeElapsedSinceLastUpdate = 0;
			String status = "";
			long startTimeMillis = new Date().getTime();
			long currentTimeMillis = 0;
			// This deadline uses updateArrayStatusTimeout, not getPeerArrayStatusTimeout.
			long timeoutMillis = startTimeMillis + updateArrayStatusTimeout * 1000;
			
			try {
				do {
					peerStatus = quorumService.getArrayStatus(syncReplicationConfig.getPartnerHostGuid());
					srgStatusOnQuorum = quorumService.getSyncrepGroupStatus(syncReplicationConfig.getGuid());

					status = srgStatusOnQuorum.get("status");
					String timeElapsedSinceLastUpdateStr = String.valueOf(peerStatus.get("timeElapsedMs"));
					logger.info("Time Elapsed since last peer update : {}", timeElapsedSinceLastUpdateStr);
					timeElapsedSinceLastUpdate = Long.parseLong(timeElapsedSinceLastUpdateStr);	
					//wait till timeout
					Thread.sleep(quorumRequestInterval*1000);
					currentTimeMillis = new Date().getTime();
					
				}while(timeElapsedSinceLastUpdate > updateArrayStatusTimeout * 1000 && !status.equals(State.OUT_OF_SYNC.getMessage()) && currentTimeMillis < timeoutMillis);
				logger.debug("Current millis :{}, Timeout millis {}",currentTimeMillis, timeoutMillis);

				//After timeout Check if current time > previous time.
				if(currentTimeMillis >= timeoutMillis) {
					//goto takeover
					//check srg status to be sure,srg status is insync
					srgStatusOnQuorum = quorumService.getSyncrepGroupStatus(syncReplicationConfig.getGuid());
					status = srgStatusOnQuorum.get("status");
					if(status.equals(State.INSYNC.getMessage())) {
						logger.info("Partner node {} is down.",syncReplicationConfig.getPartnerHostGuid());
						if(srgStatusOnQuorum.get("status").compareTo(State.INSYNC.getMessage()) == 0) {
							syncReplicationService.takeOverSrgOwnership(syncReplicationConfig, srgGenId);	
						}
					}

				}
				
			}catch(Exception e) {
				logger.error("Error while handling srg down in standby",e);
				throw new SyncRepException("Error while handling srg down in standby",e);
			}
		}

		
		/**
		 * Handle srg down for active node.
		 *
		 * @param syncReplicationConfig the sync replication config
		 * @param srgGenId the srg gen id
		 * @param srgOwner the srg owner
		 */
		private void handleSrgDownForActiveNode(SyncReplicationConfig syncReplicationConfig, String srgGenId, String srgOwner) {
			String localArrayGuid =  clusterService.getManagementGuid();

			//mark srg as out of sync
			quorumService.updateArrayStatus(localArrayGuid, ARRAY_STATUS_VALUE);
			logger.info("Updated current array status to quorum.");
			syncReplicationService.moveSrgOutOfSync(syncReplicationConfig, srgGenId, srgOwner);

			//bring up lus
			syncReplicationService.bringSrgUp(syncReplicationConfig);

			syncReplicationService.startSrgResync(syncReplicationConfig);
		}
	}
	
	/**
	 * Load config by id.
	 *
	 * @param srgId the srg id
	 * @return the sync replication config
	 */
	private SyncReplicationConfig loadConfigById(String srgId) {
		List<Pool> poolList = poolService.getLightPoolList(false);
		SyncReplicationConfig syncReplicationConfig=null;
		for(Pool pool : poolList) {
			syncReplicationConfig = syncReplicationService.getSyncReplicationConfigByGuid(pool.getPoolName(), srgId);
			if(syncReplicationConfig != null)
				break;
		}
		return syncReplicationConfig;
	}
	
	/**
	 * Checks the partner on processThread and returns the Future, so the caller chooses how long
	 * to wait. The result is true only if the partner host name resolves and isReachable succeeds
	 * with updateArrayStatusTimeout as its timeout argument. Any exception gives false.
	 */
	private Future<Boolean> isRemoteArrayReachable(SyncReplicationConfig syncReplicationConfig) {
		//Using threaded approach because get timeout value is more for remote ip.
		Callable<Boolean> worker = new Callable<Boolean>() {
			@Override
			public Boolean call()  {
				Boolean heartbeatStatus=false;		
				try {
					//Check remote array reachability
					String remoteIP;
					clusterService.getManagementAddress();
					remoteIP = syncReplicationConfig.getPartnerHostName();
					if(inetAddressService.getByName(remoteIP).isReachable(updateArrayStatusTimeout)) {
						logger.debug("Remote IP {} is reachable", remoteIP);
						heartbeatStatus = true;
					}else {
						logger.debug("Remote IP {} is not reachable. Partner array is down",remoteIP);
						heartbeatStatus = false;
					}
				}catch(Exception e) {
					logger.error("Exception while executing partner reachable thread. ", e);
				}
				return heartbeatStatus;
			}
		};
		return processThread.submit(worker);
	}

	/**
	 * Synchronous check before a manual takeover. Quorum must be readable, must read INSYNC, and
	 * must name another array as owner. Then the standby wait runs and the genID read beforehand
	 * is returned.
	 */
	public String preCheckForManualTakeOver(SyncReplicationConfig config) {
		String localArrayGuid = clusterService.getManagementGuid();
		Map<String, String> srgStatusMap = new HashMap<String, String>();
		String srgStatus = null;
		String srgGenId = null;
		String srgOwner = null;
		try {
			logger.info("Getting srg status from quorum for srg {}", config.getGuid());
			srgStatusMap = quorumService.getSyncrepGroupStatus(config.getGuid());
			if (srgStatusMap != null) {
				srgStatus = srgStatusMap.get("status");
				srgGenId = srgStatusMap.get("genID");
				srgOwner = srgStatusMap.get("ownerID");
			} else {
				throw new SyncRepException(
						"Get srg status from quorum returned a null/invalid repsonse for srg id: " + config.getGuid());
			}
		} catch (SyncRepException e) {
			logger.error("Quorum is not reachable from target. Takeover is not allowed.");
			throw new SyncRepException("Quorum is not reachable from target. Takeover is not allowed.");

		}
		if (srgStatus != null && srgStatus.equals(State.INSYNC.getMessage())) {

			// A null owner or this array as owner refuses the takeover. For example, owner equal
			// to the local guid gives "not allowed from active side".
			if (srgOwner != null && !srgOwner.equals(localArrayGuid)) {
				processManualTakeoverFromStandby(config, srgGenId, srgOwner);
				return srgGenId;
			} else {
				logger.error("Takeover is not allowed from active side.");
				throw new SyncRepException("Takeover is not allowed from active side.");
			}
		} else {
			logger.info("Srg status is not in INSYNC. Status {}, takeover is not allowed.", srgStatus);
			throw new SyncRepException(
					"Srg status is not in INSYNC. Status : " + srgStatus + ", takeover is not allowed.");
		}
	}
	
	/**
	 * Polls until the deadline unless the partner is fresh and quorum reads OUT_OF_SYNC, or the
	 * local heartbeat is up. At the deadline, an INSYNC quorum leads to HBA rescan and manual
	 * takeover. An early exit with the heartbeat up throws. SyncRepException reaches the caller,
	 * and other exceptions are only logged.
	 */
	public void processManualTakeoverFromStandby(SyncReplicationConfig syncReplicationConfig, String srgGenId, String srgOwner) {
		Map<String, String> peerStatus = null;
		Map<String, String> srgStatusOnQuorum = null;
		boolean heartbeatStatus = false;
		long timeElapsedSinceLastUpdate = 0;
		String status = "";
		long startTimeMillis = new Date().getTime();
		long currentTimeMillis = 0;
		long timeoutMillis = startTimeMillis + getPeerArrayStatusTimeout * 1000;
		try {
			logger.info("Manual takeover processing on standby start time : {}", startTimeMillis);
			logger.info("Timeout millis :{}", timeoutMillis);
			// Example with getPeerArrayStatusTimeout 60, updateArrayStatusTimeout 30 and a 5 s
			// interval: a partner silent for 40 s gives an elapsed time of 40000, which is over
			// 30000, so polling continues until start+60000 and then takes over if quorum is still
			// INSYNC.
			do {
				peerStatus = quorumService.getArrayStatus(syncReplicationConfig.getPartnerHostGuid());
				srgStatusOnQuorum = quorumService.getSyncrepGroupStatus(syncReplicationConfig.getGuid());
				status = srgStatusOnQuorum.get("status");
				String timeElapsedSinceLastUpdateStr = String.valueOf(peerStatus.get("timeElapsedMs"));
				logger.info("Time Elapsed since last peer update : {}", timeElapsedSinceLastUpdateStr);
				timeElapsedSinceLastUpdate = Long.parseLong(timeElapsedSinceLastUpdateStr);
				heartbeatStatus =  syncReplicationHelperService.getHeartBeatStatus(syncReplicationConfig.getPoolName(), syncReplicationConfig.getGuid());
				Thread.sleep(quorumRequestInterval * 1000);
				currentTimeMillis = new Date().getTime();
			} while ((timeElapsedSinceLastUpdate > updateArrayStatusTimeout * 1000
					|| !status.equals(State.OUT_OF_SYNC.getMessage())) && !heartbeatStatus && currentTimeMillis < timeoutMillis);
			logger.info("Current millis: {}", currentTimeMillis);

			// The deadline branch is checked first, so reaching the deadline goes to takeover even
			// if the heartbeat came up on the last pass.
			if (currentTimeMillis >= timeoutMillis) {
				// check srg status to be sure,srg status is insync
				srgStatusOnQuorum = quorumService.getSyncrepGroupStatus(syncReplicationConfig.getGuid());
				status = srgStatusOnQuorum.get("status");
				if (status.equals(State.INSYNC.getMessage())) {
					logger.info("Partner node {} is down.", syncReplicationConfig.getPartnerHostGuid());
					if (srgStatusOnQuorum.get("status").compareTo(State.INSYNC.getMessage()) == 0) {
						try {

							Instant start = Instant.now();
							syncReplicationHelperService.rescanHba(syncReplicationConfig);

							Instant end = Instant.now();

							Duration interval = Duration.between(start, end);
							logger.info("Manual Takeover : Execution time for rescan in seconds: " + interval.getSeconds());
						} catch (Exception e) {
							logger.error("Manual Takeover : Error during scan host.", e);
						}
						syncReplicationService.takeOverSrgOwnershipForManual(syncReplicationConfig, srgGenId);
					}
				}
			}else {
				//time not elapsed but quorum not updated.
				heartbeatStatus =  syncReplicationHelperService.getHeartBeatStatus(syncReplicationConfig.getPoolName(), syncReplicationConfig.getGuid());
				if(heartbeatStatus) {
					// This exception is logged by the catch below and passed on to the caller.
					throw new SyncRepException("Partner is up but not reachable from target array, bring down source array and try again for srg : "+ syncReplicationConfig.getGuid());
				}
			}
		} catch (SyncRepException e) {
			logger.error("Error during manual takeover event processing in standby", e);
			// Rethrown so that preCheckForManualTakeOver does not return a genID for a takeover
			// that was refused.
			throw e;
		} catch (Exception e) {
			// Other failures, such as an interrupted sleep or an unparsable elapsed time, are only
			// logged, so the caller still returns normally.
			logger.error("Error during manual takeover event processing in standby", e);
		}
	}
	
}
