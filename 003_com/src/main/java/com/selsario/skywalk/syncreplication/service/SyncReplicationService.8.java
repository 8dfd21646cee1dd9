package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.network.dto.ReplicationNetwork;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.replication.service.ReplicationException.ReplicationErrorCode;
import com.selsario.skywalk.replication.service.ReplicationProcess;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.replication.service.ReplicationSnapshotHelper;
import com.selsario.skywalk.replication.service.TaskEntry;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationTaskDao;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationProcess;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jvnet.solaris.libzfs.ZFSException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean,  ISyncReplicationService {

	@Autowired
	private ReplicationService replicationService;
	
	@Autowired
	private ReplicationConfigService replicationConfigService;
	
	@Autowired
	private ProjectService projectService;

	@Autowired
	private SubProjectService subProjectService;
	
	@Autowired
	private SnapshotService snapshotService;
	
	@Autowired
	private PoolResourceService poolResourceService;
	
	@Autowired
	private ReplicationSnapshotHelper snapshotHelper ;
	
	/**
	 * Number of attempts made by invoke.
	 */
	@Value("${syncrep.partner.disconnect.retry.count}")
	public int syncReplicationPartnerDisconnectRetryCount;

	/**
	 * Seconds between attempts in invoke; it is multiplied by 1000 for Thread.sleep.
	 */
	@Value("${syncrep.partner.disconnect.retry.delay}")
	public int syncReplicationPartnerDisconnectRetryDelay;
	
	/**
	 * Runs the given tasks for a sync replication and maps each ReplicationException code to a
	 * SyncRepException. It returns the end snapshot of the last task in the list, or null when the
	 * list is empty.
	 */
	private String runReplicationForSyncReplication(final ReplicationConfig replicationConfig,	final List<ReplicationTask> replicationTaskList, final SyncReplicationProcess process) {
		TaskEntry currentTaskEntry = null;
		long errorDatasent=0L;
		ReplicationProcess replicationProcess = new ReplicationProcess();
		replicationProcess.setConfig(replicationConfig);
		replicationProcess.setTaskList(replicationTaskList);
		replicationProcess.getStatus().setCurrentStatus(ReplicationStatus.State.START);
		ReplicationStatus status = replicationProcess.getStatus();
		// Registered before any step can fail; the success path removes it at the end.
		replicationService.insertIntoReplicationCache(replicationConfig, replicationProcess);
		try {
			checkReplicationProcessInterrupt(replicationProcess);
			// Update endpoint replications network
			replicationService.updateTargetReplicationNetworks(replicationProcess);			
			replicationService.setTaskReceiveCheckPoint(replicationProcess);
			// Retrieve estimated size for all tasks
			replicationService.setEstimatedSize(replicationProcess);
			// All tasks are written to the database before any runs, with the checkpoint and
			// estimated size already set.
			replicationService.synchReplicationTasksToDb(replicationProcess.getTaskList());

			String previousTaskDS = null;
			for (final TaskEntry taskEntry : replicationProcess.getTaskEntryList()) {
				final ReplicationTask task = taskEntry.getTask();
				try {			
					// A failed network lookup is only logged, and the task keeps the target
					// networks it already had.
					final List<ReplicationNetwork> targetNetworks = replicationService.getTargetReplicationNetworks(replicationProcess.getConfig());
					task.setTargetNetworks(targetNetworks);
				} catch(Exception e) {
					logger.error("Failed to update the task with replication network error:{}",e.getMessage());
				}
				checkReplicationProcessInterrupt(replicationProcess);
				previousTaskDS = task.getSrcDataSet();
				// A dataset being destroyed is persisted as completed so it is not picked up
				// again. This check runs before the completed check and before the abort check.
				if(snapshotHelper.isInconsistent(task.getSrcDataSet())) {
					logger.error("Dataset {} is being destroyed. Mark as completed",task.getSrcDataSet());
					task.setCompleted(true);
					replicationService.synchReplicationTaskToDb(task);
					continue;
				}
				replicationProcess.getConfig().setCurrentTask(task);
				// If the task is already finished, skip it
				if (task.isCompleted()) {
					logger.trace("Replication task {} is already completed.", task);
					continue;
				}
				// Clearing currentTaskEntry keeps the handler below from recording sent data for,
				// or aborting, an entry that has not started.
				if (process.isAborted()) {
					currentTaskEntry = null;
					logger.debug("Aborting Replication process: {}", process);
					throw new ReplicationException(ReplicationErrorCode.ABORTING, "");
				}
				currentTaskEntry = taskEntry;
				// The running thread is kept on the entry only while its task runs and is cleared
				// once the task is done.
				taskEntry.setThread(Thread.currentThread());
			
				logger.trace("Running replication task for {}.", task);

				boolean waitingresume = false;

				// Each pass retries the same task. START_SNAPSHOT_MISSING reruns it with a new
				// start snapshot and TARGET_IN_WAIT_STATE reruns it as a resume. Any other
				// END_SNAPSHOT_MISSING marks the task done and leaves through the finish path
				// below.
				while (true) {
					try {
						checkReplicationProcessInterrupt(replicationProcess);
						replicationService.runReplicationTask(replicationProcess, taskEntry, previousTaskDS, waitingresume, true, true);
						// Checked again after the send so that an abort or abandon raised
						// meanwhile skips completing the task.
						checkReplicationProcessInterrupt(replicationProcess);
						replicationService.completingReplicationTask(replicationProcess, taskEntry);
					} catch (final ReplicationException re) {
						if (re.getErrorCode() == ReplicationErrorCode.START_SNAPSHOT_MISSING) {
							// Release local and remote resources for task entry
							replicationService.disposeSendResouce(taskEntry);
							// Start snapshot is missing, set the new start
							// snapshot
							replicationService.setStartingSnapshot(task, replicationConfig);
							continue;
						} else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.END_SNAPSHOT_MISSING) {
							// Can happen if the end snapshot gets deleted before
							// replication starts

							if(task.getEndSnapshot().startsWith("replica-")) {
								logger.error("Missing current replica- snapshot for task:{}",task);
								throw new ReplicationException(ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING,re.getMessage());
							}
							
							// An end snapshot not starting with "replica-" that has vanished means
							// nothing is left to send, so the task is persisted as completed and
							// counted.
							task.setCompleted(true);
							replicationService.synchReplicationTaskToDb(task);
							logger.info(
									"Mark task: {} to completed as end snapshot or dataset doesn't exist anymore.",
									task);

							status.incCompleteTask();
							// Release local and remote resources for task entry
							replicationService.disposeSendResouce(taskEntry);
						} else if (re.getErrorCode() == ReplicationErrorCode.TARGET_IN_WAIT_STATE) {
							logger.error("Target is in waiting state, will try to resume task:{}",task);
							waitingresume = true;
							continue;
						} else {
							throw re;
						}
					}
					// Task done: remember its dataset and release per-task handles
					previousTaskDS = task.getSrcDataSet();
					taskEntry.setThread(null);
					taskEntry.setSocket(null);
					taskEntry.setChannel(null);
					break;
				}
			}
			
			// Log the totals and complete the process
			try {
				logger.debug("Replication config {} received {} bytes from zfs send. Estimated size = {}", 
						new Object[]{replicationConfig, status.getDataSent(), status.getTotalEstimatedSize()});
				logger.debug("Percent complete = {}", status.getPercentComplete());
				// Failures while completing are logged and swallowed, so the cache removal below
				// still runs and the method returns normally.
				completeReplicationProcess(replicationProcess);
			} catch (Throwable t) {
				logger.error("Unexpected exception in completing replication process", t);
			}
			replicationService.removeFromReplicationCache(replicationConfig);
		} catch (final ReplicationException re) {
			// Records the bytes already sent by the task that was running when the error came.
			if (currentTaskEntry != null) {
				final ReplicationTask currentTask = currentTaskEntry.getTask();
				errorDatasent = currentTask.getDataSentForTask();
				currentTask.addLastSentData(errorDatasent);
			}

			if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.ABORTING) {
				// Clears this thread's interrupt flag so a pending interrupt does not affect the
				// cleanup calls below.
				Thread.interrupted();
				status.setCurrentStatus(ReplicationStatus.State.ABORTING);				

				// Kill the current running replication
				if(null != currentTaskEntry) {
					replicationService.abortReplicationTask(replicationProcess, currentTaskEntry);
				}
				// Abort the replication process
				replicationService.abortReplicationProcess(replicationProcess, false);
				
				throw new SyncRepException("Sync replication process is aborting.",SyncRepException.SyncRepErrorCode.ABORTING);
				
			} else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.ABANDONING) {
				Thread.interrupted();
				status.setCurrentStatus(ReplicationStatus.State.ABANDONING);				
				// Kill the current running replication
				if(null != currentTaskEntry) {
					replicationService.abandonReplicationTask(replicationProcess, currentTaskEntry);
				}
				// Abandon the replication process
				replicationService.abandonReplicationProcess(replicationProcess, false);
				throw new SyncRepException("Sync replication process is abandoning.",SyncRepException.SyncRepErrorCode.ABANDONING);
			} else if (re.getErrorCode() == ReplicationErrorCode.TARGET_POOL_VERSION_NOT_COMPATIBLE) {
				String msg = "Target pool version is not compatible to source pool version for replication.";
				// Status fields are only overwritten while the process is still running, but the
				// message is set again below either way.
				if (status.isRunningState()) {
					status.setCurrentStatus(ReplicationStatus.State.ERROR);
					status.setErrMsg(msg);
					status.setErrCode(re.getErrorCode());
					status.setErrMessageForUser(msg);
				}

				// Release any resources held by task entry for replication
				replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
				
				status.setErrMsg(msg);
				status.setErrMessageForUser(msg);
				throw new SyncRepException("Partner pool version not compatible to source pool version for sync replication.",SyncRepException.SyncRepErrorCode.PEER_POOL_VERSION_NOT_COMPATIBLE);
				
			} else if(re.getErrorCode() == ReplicationException.ReplicationErrorCode.POOL_OFFLINING) {
				logger.trace("Target pool is going offline.");
				// Set the current status to ERROR
				if (status.isRunningState()) {
					status.setCurrentStatus(ReplicationStatus.State.ERROR);
					String msg = "Target pool is going offline.";
					status.setErrMsg(msg);
					status.setErrCode(re.getErrorCode());
					status.setErrMessageForUser(msg);
				}
				// Release any resources held by task entry for replication
				replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
				throw new SyncRepException("Partner pool is going offline.",SyncRepException.SyncRepErrorCode.POOL_OFFLINING);					
				
			}
			else if(re.getErrorCode() == ReplicationException.ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING) {
					// A missing replica- snapshot is handled like an abort, but the status ends as
					// ERROR and the caller sees UNKNOWN.
					Thread.interrupted();
					status.setCurrentStatus(ReplicationStatus.State.ERROR);
					status.setErrMsg(re.getErrorMessage());
					status.setErrCode(re.getErrorCode());
					status.setErrMessageForUser(re.getErrorMessage());
					
					// Kill the current running replication
					if(null != currentTaskEntry) {
						replicationService.abortReplicationTask(replicationProcess, currentTaskEntry);
					}
					// Abort the replication process
					replicationService.abortReplicationProcess(replicationProcess, true,false);
					
					logger.error(" Replica snapshot missing. ",re);
					throw new SyncRepException("Unknown error has occurred.",SyncRepException.SyncRepErrorCode.UNKNOWN);
				} else if (re.getErrorCode() == ReplicationErrorCode.NETWORK_ERROR) {
				
					logger.trace("Network error has occured at partner.");
					// Set the current status to ERROR
					if (status.isRunningState()) {
						status.setCurrentStatus(ReplicationStatus.State.ERROR);
						String msg = "Network error has occured at partner.";
						status.setErrMsg(msg);
						status.setErrCode(re.getErrorCode());
						status.setErrMessageForUser(msg);
					}
					// Release any resources held by task entry for replication
					replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
					throw new SyncRepException("Network error has occured at partner.",SyncRepException.SyncRepErrorCode.NETWORK_ERROR);				
						
						
				} else if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.CONFIG_ERROR) {
					// A config error is reported to the caller as the partner pool going offline.
					logger.info("Target pool is going offline due to some config error.",re);
					
					// Set the current status to ERROR
					if (status.isRunningState()) {
						status.setCurrentStatus(ReplicationStatus.State.ERROR);
						String msg = "Partner pool is going offline due to some config error.";
						status.setErrMsg(msg);
						status.setErrCode(re.getErrorCode());
						status.setErrMessageForUser(msg);
					}
					// Release any resources held by task entry for replication
					replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
					throw new SyncRepException("Partner pool is going offline.",SyncRepException.SyncRepErrorCode.POOL_OFFLINING);					
				} 
				else {
					logger.error("In ReplicationRunner.", re);
					// Set the current status to ERROR
					if (status.isRunningState()) {
						status.setCurrentStatus(ReplicationStatus.State.ERROR);
						status.setErrMsg(re.getErrorMessage());
						status.setErrCode(re.getErrorCode());
						status.setErrMessageForUser("Unknown Replication Error has occurred in Replication Runner ");
					}
					// Release any resources held by task entry for replication
					replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
					// Even the generic branch reports POOL_OFFLINING when the status message
					// equals that code's message, ignoring case.
					if (replicationProcess.getStatus().getErrMsg() != null
							&& replicationProcess.getStatus().getErrMsg().equalsIgnoreCase(
									ReplicationErrorCode.POOL_OFFLINING.getErrorDetails().getErrorMessage())) {
						throw new SyncRepException("Partner pool is going offline.",SyncRepException.SyncRepErrorCode.POOL_OFFLINING);

					}
					throw new SyncRepException("Unknown error has occurred.",SyncRepException.SyncRepErrorCode.UNKNOWN);
				}
		} catch (Exception e) {
			String msg = "Unprocessed exception in Replication Runner.";
			logger.error(msg, e);
			ReplicationErrorCode errcode = ReplicationErrorCode.UNKNOWN;
			// Only ZFSException gets its own code; everything else is UNKNOWN.
			if (e instanceof ZFSException) {
				errcode = ReplicationErrorCode.ZFS_ERROR;
			}

			// This network message maps to POOL_OFFLINING, and that path throws before the status
			// is updated and before failingReplicationTask runs.
			if (e instanceof ZebiException && e.getMessage().contains("Please check the network connection and make sure")) {
				throw new SyncRepException("Partner pool is going offline.",SyncRepException.SyncRepErrorCode.POOL_OFFLINING);					
			}

			if (status.isRunningState()) {
				// Set the current status to ERROR
				status.setCurrentStatus(ReplicationStatus.State.ERROR);
				status.setErrMsg(e.getMessage());
				status.setErrCode(errcode);
				status.setErrMessageForUser(e.getMessage());
				// Probes the target; if the lookup throws a ReplicationException, its message and
				// code replace the generic ones.
				try {
					// If target cannot be reached, pool is offline
					replicationService.getReplicationTargetService(replicationConfig.getPeerGuid(),
							replicationConfig.getRemoteHost());
				} catch (ReplicationException re) {
					status.setErrMsg(re.getMessage());
					status.setErrCode(re.getErrorCode());
					status.setErrMessageForUser(re.getMessage());
				}
			}
			// Release any resources held by task entry for replication
			replicationService.failingReplicationTask(replicationProcess, currentTaskEntry);
			throw new SyncRepException("Unknown error has occurred. ");
		}

		// This is the last task's end snapshot even when that task was skipped as completed or
		// inconsistent.
		return replicationTaskList.isEmpty() ? null : replicationTaskList.get(replicationTaskList.size() - 1).getEndSnapshot();
	}
	

	/**
	 * Re-reads the config from the database so the update does not write back in-memory fields. It
	 * clears the paused and role-conflict flags and deletes the task rows before saving the
	 * config.
	 */
	private void completeReplicationProcess(ReplicationProcess process) {
		logger.debug("Completing cleanup for replication process {}", process);
		ReplicationConfig config = process.getConfig();
		List<ReplicationTask> tasks = process.getTaskList();
		ReplicationStatus status = process.getStatus();
		status.setCurrentStatus(ReplicationStatus.State.COMPLETING);
		// Get a fresh copy from the database
		final ReplicationConfig dbConfig = replicationConfigService.getReplicationConfig(config.getId(),
				config.getPoolName());
		dbConfig.setPaused(false);
		dbConfig.setSourceRoleConflict(false);
		// Purge the database
		replicationService.deleteReplicationTaskDatabase(dbConfig, tasks);
		replicationConfigService.updateReplicationConfig(dbConfig);

		status.setProcess(null);
		// COMPLETED and the cache removal happen as one step for other code that synchronizes on
		// this service.
		synchronized (this) {
			status.setCurrentStatus(ReplicationStatus.State.COMPLETED);
			// Remove from the list of processes
			replicationService.removeFromReplicationCache(config);
		}
		logger.debug("Replication process '{}' has completed.", process);
	}
	
	/**
	 * Abort is checked before abandon, so abort wins when both are set. This variant throws
	 * SyncRepException; the one below throws ReplicationException, which the runner's handler
	 * maps.
	 */
	private void checkSyncReplicationProcessInterrupt(SyncReplicationProcess process) {
		if(process.isAborted()){
			throw new SyncRepException("Aborting sync replication process " + process +".", SyncRepException.SyncRepErrorCode.ABORTING);
		}			
		
		if(process.isAbandoned()){
			throw new SyncRepException("Abandoning sync replication process " + process +".", SyncRepException.SyncRepErrorCode.ABANDONING);
		}
	}
	
	private void checkReplicationProcessInterrupt(ReplicationProcess process) {
		if(process.isAborted()){
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABORTING, "Aborting replication process " + process +".");
		}			
		
		if(process.isAbandoned()){
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABANDONING, "Abandoning replication process " + process +".");
		}
	}
	
	/**
	 * Reads the persisted sync tasks for this config through the pool's DAO into a new list, which
	 * is empty when none exist.
	 */
	private List<SyncReplicationTask> buildUnfinishedTasks(SyncReplicationConfig config) {
		logger.debug("Checking for unfinished tasks for syncrep config {}", config);
		List<SyncReplicationTask> taskList = new ArrayList<SyncReplicationTask>();
		PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
		JdbcSyncReplicationTaskDao dao = (JdbcSyncReplicationTaskDao) poolResource.getDao(JdbcSyncReplicationTaskDao.class);
		taskList.addAll(dao.findByConfigId(config.getId().longValue()));
		return taskList;
	}
	
	/**
	 * Calls a method declared on this class by reflection and retries on failure. There are at
	 * most syncReplicationPartnerDisconnectRetryCount attempts, with
	 * syncReplicationPartnerDisconnectRetryDelay seconds of sleep after each failed one, the last
	 * included. With a count of 3 and a delay of 10 that is up to 3 attempts and 30 s asleep. A
	 * count of 0 or less makes no attempt and throws at once.
	 */
	@SuppressWarnings({ "rawtypes" })
	Object invoke(String methodName, Class[] params, Object[] args,SyncReplicationProcess process) throws Exception {
		Method method = getClass().getDeclaredMethod(methodName, params);
		String errorMessage ="";
		logger.info("Invoking method :: " + method);

		for (int i = 0; i < syncReplicationPartnerDisconnectRetryCount; i++) {
			
			if(process !=null){
				// The abort and abandon flags are checked before every attempt, so a stopped
				// process ends the retry loop with a SyncRepException.
				checkSyncReplicationProcessInterrupt(process);
			}
			try {
				return method.invoke(this, args);
			} catch (Exception e) {				
				// Method.invoke wraps what the target throws, so the real exception is the cause.
				// Only an exact SyncRepException stops the retries; its subclasses and every other
				// exception are retried.
				if (e.getCause() != null && e.getCause().getClass() == SyncRepException.class){
					throw new SyncRepException("Unable to proceed with sync replication.", SyncRepException.SyncRepErrorCode.CANNOT_PROCEED, e);

				}
				// When the same cause message repeats, only the message is logged, without the
				// stack trace.
				if(e.getCause() != null && errorMessage.equalsIgnoreCase(e.getCause().getMessage())) {
					logger.error("Unable to invoke the method : {}. Reason : {}", methodName, e.getCause().getMessage());
				}
				else {
					logger.error("Unable to invoke the method : {}.", methodName, e);
				}
				
				if(e.getCause() != null) {
					errorMessage = e.getCause().getMessage();
				}
				
				Thread.sleep(syncReplicationPartnerDisconnectRetryDelay*1000);
				logger.info("Retry count : {} for invoking the method : {}.", i, methodName);				
			}
		}
		throw new Exception("Error while invoking the method : " + methodName + " with args: " + Arrays.asList(args));
	}
	
	/**
	 * Copies the local volume's snapshot schedules to the partner volume. An empty local path
	 * fetches nothing, and an empty schedule list or remote path sends nothing.
	 */
	private void sendSnapshotSchedulesForSubProject(SyncReplicationConfig config,String zfsDataPathLocal, String zfsDataPathRemote) {
		logger.debug("send snapshot schedule for sub project, local:'{}', remote:'{}'.", zfsDataPathLocal, zfsDataPathRemote);
		List<SnapshotSchedule> snapshotSchedule = null;
		long id = 0;
		
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
				config.getPartnerHostName());
		if (!zfsDataPathLocal.isEmpty()) {
			Volume localVolume = (Volume) subProjectService.getSubProject(zfsDataPathLocal);
			snapshotSchedule = snapshotService.fetchSnapshotSchedulesForShare(localVolume);		
		}
		if (snapshotSchedule != null) {
			for (SnapshotSchedule sch:snapshotSchedule)
			{
				// Every id is set to 0, so local ids are not carried to the partner.
				sch.setId(id);
			}
		}
		if (snapshotSchedule != null && snapshotSchedule.size()>0 && !zfsDataPathRemote.isEmpty()) {
			service.createSnapshotScheduleForVolume(snapshotSchedule,zfsDataPathRemote);
		}
	}
	
	private void sendSnapshotSchedulesForProject(SyncReplicationConfig config) {
		List<SnapshotSchedule> snapshotSchedule = null;
		long id = 0;		
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),
				config.getPartnerHostName());
		logger.debug("send snapshot schedule for project: '{}'", config.getProjectName());
		// For pool "p1" and project "proj" this gives "p1/Local/proj".
		String zfsDataPath = config.getPoolName() + "/" + "Local" + "/" + config.getProjectName();
		Project localProject = projectService.getProject(zfsDataPath);
		snapshotSchedule = snapshotService.fetchSnapshotSchedulesForProject(localProject);
		for (SnapshotSchedule sch:snapshotSchedule)
		{
			sch.setId(id);
		}
		if (snapshotSchedule!=null && snapshotSchedule.size()>0){
			String zfsDataPathPartner = config.getPartnerDatasetPath(null);
			service.createSnapshotScheduleForProject(snapshotSchedule,zfsDataPathPartner);
		}			
	}

}
