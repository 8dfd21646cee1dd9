package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventTypeIF;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.replication.dao.JdbcReplicationHistoryDao;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationHistory;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.service.ReplicationException.ReplicationErrorCode;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jvnet.solaris.libzfs.ZFSException;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;

/**
 * Exposed as a remoting destination and also registered as a scheduler interface. Runs are tracked
 * by a pool/config composite key in two maps: active processes and the status of inactive ones.
 */
@RemotingDestination
public class ReplicationService implements IReplicationService, ISchedulerInterface, InitializingBean {

    @Logging
    private Logger logger;

    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    @Autowired
    private AuthenticationService authService;

    // Replication group
    private final Map<String, ReplicationProcess> activeReplicationGroup = new ConcurrentHashMap<String, ReplicationProcess> ();

    // Inactive replication groups
    private final Map<String, ReplicationStatus> inactiveReplicationGroup = new ConcurrentHashMap<String, ReplicationStatus> ();
		
    /**
     * Manages single replication process.
     *
     */
    protected class ReplicationRunner implements Runnable {

        /**
         * Must be set before run() is called, because every path dereferences it immediately.
         */
        public ReplicationProcess process;

        /**
         * Drives one replication run from start to finish. A READY run builds its task list first.
         * A RESTART run reuses the task list it already has. Any other non-ERROR state goes
         * straight to the task loop. The run ends by completing, failing, pausing, aborting or
         * abandoning the process, and the history record is written in the finally block.
         */
        @Override
        public void run() {
        	// Holds a task entry only while that task is being sent. The catch blocks use it to
        	// attribute partially sent data and to abort or abandon the task in flight. It is null
        	// when no task has been started yet.
        	TaskEntry currentTaskEntry = null;
            ReplicationConfig config = process.getConfig();
            ReplicationStatus status = process.getStatus();
            // Bytes sent by the task that was in flight when a ReplicationException ended the run.
            // It stays 0 for any other exit and feeds the history written in the finally block.
            long errorDatasent = 0 ;
            
            String replicationJob =  config.getPoolName() + "/" + config.getProjectName() +
                    " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/" + config.getRemoteProjectName();

            String targetEntity = config.getPoolName() + "/" + config.getProjectName();
            
            String message = null;
            String errorMessage = null;
            // Same key format as the active/inactive group maps, so events and map entries refer
            // to the same run.
            String uuid = getCompositeKey(config.getPoolName(), config.getId());
            
            // -1 means no history row exists yet for this run. The first recorded task inserts
            // one, and later tasks and the finally block update it.
            long replicationHistoryId = -1;
            // Reset at the start of every task in the loop, so each bandwidth figure covers only
            // the most recent task.
            long startTime = new Date().getTime();
            JdbcReplicationHistoryDao rhd = null;
            try {
            
                // A failure here is only logged. rhd may stay null, and later history writes then
                // fail inside their own try blocks and are logged without stopping replication.
                rhd = getJdbcReplicationHistoryDaoInstance(config.getPoolName());
                
            	ReplicationHistory rhl =  rhd.getReplicationHistoryIdForConfIdWIthPartialStatus(config.getId());
            	
            	if ( rhl != null) {
            		replicationHistoryId = rhl.getId();
            	}
            }catch (Exception e) {
                logger.error("Exception in getting replication history from database: ",e);
            }
            // Grants the system role before any ZFS or remote work is done on this thread.
            authService.grantSystemRole();
            if (ReplicationStatus.State.RESTART == status.getCurrentStatus()) {
                // A RESTART state requires an existing, non-empty task list. get(0) throws on an
                // empty list.
                ReplicationTask t = process.getTaskList().get(0);
                // A start snapshot with this prefix means the earlier run stopped while aborting.
                // The abort is finished instead of resuming. This return happens before the main
                // try, so no history record is written.
                if (t.getStartSnapshot() != null && t.getStartSnapshot().startsWith("replica_abort")) {
                	message = "Resuming aborted replication from " + replicationJob;
                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_RESUMED, null, uuid, targetEntity, 
                    		message, null, status, config);
                    logger.debug("Restarting a aborting replication {}", process);
                    status.setCurrentStatus(ReplicationStatus.State.ABORTING);
                    abortReplicationProcess(process, true);
                    return;
                } else {
                	message = "Resuming replication of remaining tasks from " + replicationJob;
                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_RESUMED, null, uuid, targetEntity, 
                    		message, null, status, config);
                    logger.debug("Restarting a replication {} with {} tasks left", process, status.getTaskSize() - status.getCompletedTask());
                }
            } else if (ReplicationStatus.State.READY == status.getCurrentStatus()) {
                // Moved to START before tasks are prepared. Any failure below switches the state
                // to ERROR, which is handled right after this block.
                status.setCurrentStatus(ReplicationStatus.State.START);

            	message = "Replication started from " + replicationJob;
                sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_STARTED, null, uuid, targetEntity, 
                		message, null, status, config);

                try {
                	message = "Replication is in progress for " + replicationJob;
                	String details = "Preparing list of snapshots to replicate.";
                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
                    		message, details, status, config);
                    List<ReplicationTask> taskList = prepareReplicationTasks(config);
                    process.setTaskList(taskList);
                    details = "Total snapshots " + status.getTaskSize() + " are being replicated.";
                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
                    		message, details, status, config);
                } catch (ReplicationException e) {
                	ReplicationErrorCode errorCode = e.getErrorCode();
                	errorMessage = "Failed to start replication from " + replicationJob + "'.";
                	String details = errorCode.getErrorDetails().getErrorMessage();
                	errorMessage = errorMessage + " " + details;
                    logger.error(errorMessage, e);
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    status.setErrCode(errorCode);
                    status.setErrMsg(errorMessage);
                    status.setErrMessageForUser(errorMessage);
                    sendReplicationEvent(ReplicationEventTypeIF.UNABLE_TO_START_REPLICATION, errorCode, 
                    		uuid, targetEntity, errorMessage, errorMessage, status, config);
                } catch (ZFSException zfsException) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    status.setErrCode(ReplicationErrorCode.ZFS_ERROR);
                    message = "Failed to start replication from Pool:'" + config.getPoolName() + "', Project:'" + config.getProjectName() + "' "
                            + "to Host:'" + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName() + "', Project:'" + config.getRemoteProjectName() + "'.";
                    String details = "Reason:" + zfsException.getMessage();
                    errorMessage = message + " " + details;
                    logger.error(errorMessage, zfsException);
                    status.setErrMsg(errorMessage);
                    status.setErrMessageForUser(errorMessage);
                    sendReplicationEvent(ReplicationEventTypeIF.UNABLE_TO_START_REPLICATION, ReplicationErrorCode.ZFS_ERROR, 
                    		uuid, targetEntity, message, details, status, config);
                } catch (Exception e) {
                    String msg = "Failed to start replication from Pool:'" + config.getPoolName() + "', Project:'" + config.getProjectName() + "' "
                            + "to Host:'" + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName() + "', Project:'" + config.getRemoteProjectName() + "'.";
                    String details = "Reason:" + e.getMessage();
                    IErrorCodeIF errorCodeIF =  null;
                    errorMessage = msg + " " + details;
                    logger.error(errorMessage);
                    status.setErrMsg(errorMessage);
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    // The error text is matched as a substring to tell a missing target dataset
                    // apart from other failures.
                    if(e.getMessage() != null && e.getMessage().contains("dataset does not exist")) {
                    	status.setErrMsg("Target Dataset does not exist.");
                    	errorCodeIF = ReplicationErrorCode.TARGET_NOT_EXIST;
                    	status.setErrCode(ReplicationException.ReplicationErrorCode.TARGET_NOT_EXIST);
                    	status.setErrMessageForUser("Replication Target Dataset does not exist.");
                    } else {
                    	status.setErrCode(ReplicationException.ReplicationErrorCode.UNKNOWN);
                    	status.setErrMessageForUser("Unknown error has occurred in preparation of replication.");
                    	errorCodeIF = ReplicationErrorCode.UNKNOWN;
                    	// Probes the target. If the probe itself throws, its error code and
                    	// message replace UNKNOWN in the status and in the event.
                    	try {
                        	// check target before reporting error
                        	getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
                    	} catch (ReplicationException re) {
                    		status.setErrMsg(re.getMessage());
                    		status.setErrCode(re.getErrorCode());
                    		status.setErrMessageForUser(re.getMessage());
                    		errorCodeIF = re.getErrorCode();
                    	}
                    }
                	sendReplicationEvent(ReplicationEventTypeIF.UNABLE_TO_START_REPLICATION, errorCodeIF, 
                    		uuid, targetEntity, msg, details, status, config);
                }
            }

            // Only start-up failures reach this point in ERROR. The return below happens before
            // the main try, so a start-up failure records no replication history.
            if (ReplicationStatus.State.ERROR == status.getCurrentStatus()) {
                // Locks the service so the move from active to inactive is atomic with the
                // service's other synchronized methods. The entry is moved only if it was still
                // active.
                synchronized (ReplicationService.this) {
                	try {
	                    sendFailureAlertEmail(null, true, status, config);
                	} catch(Exception e) {
                		logger.error("Couldn't send the mail on Replication Start Failure");
                	}
                	String compositeKey = getCompositeKey(config.getPoolName(), config.getId());
                	if (null != activeReplicationGroup.remove(compositeKey)) {
							inactiveReplicationGroup.put(compositeKey, process.getStatus());
                	}
                }

                return;
            } else {
                try {
                	message = "Replication is in progress from " + replicationJob;
                	String details = " Replicating total of " + status.getTaskSize() + " snapshots.";
                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
                    		message, details, status, config);
                    logger.debug(message);

                    // These setup steps run once, in this order, before any task is sent. The task
                    // list is stored in the database before the loop starts marking tasks
                    // completed.
                    updateTargetReplicationNetworks(process);

                    // Set checkpoint on receiver end.
                    setTaskReceiveCheckPoint(process);

                    // sum up the size of snapshots to be replicated
                    setEstimatedSize(process);

                    // Synchronize replication tasks
                    synchReplicationTasksToDb(process.getTaskList());

                    // Source dataset of the last task that was actually sent. It is null for the
                    // first task, and tasks that are skipped or already completed do not change
                    // it.
                    String previousTaskDS = null;

                    for (TaskEntry taskEntry : process.getTaskEntryList()) {
                        
                        startTime = new Date().getTime();
                        
                        ReplicationTask task = taskEntry.getTask();
                        
                        // Skip to next task if dataset is gone(destroyed).
                        if (snapshotHelper.isInconsistent(task.getSrcDataSet())) {
                            logger.error("Dataset {} is being destroyed. Mark as completed", task.getSrcDataSet());
                            task.setCompleted(true);
                            synchReplicationTaskToDb(task);
                            continue;
                        }
                        
                        // The config's current task is set before the completed check, so it also
                        // points at tasks that end up being skipped.
                        process.getConfig().setCurrentTask(task);      
                        
                        // Tasks already completed by an earlier run are counted toward progress
                        // and skipped.
                        if (task.isCompleted()) {
                            status.incCompleteTask();
                        	message = "Replication is in progress from " + replicationJob;
                        	details = "Replication of " + status.getCompletedTask() + "/" + status.getTaskSize() 
                        			+ " snapshots completed from " + replicationJob;
                            sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
                            		message, details, status, config);
                            continue;
                        }

                        // Check if the replication process abortion has requested.
                        if (process.isAborted()) {
                        	currentTaskEntry = null;
                            logger.debug("Aborting Replication process:{}", process);
                            throw new ReplicationException(ReplicationErrorCode.ABORTING, "");
                        }
                        
                        // Check if the replication process pause has requested.
                        if (process.isPaused()) {
                        	currentTaskEntry = null;
                            logger.debug("Pausing Replication process:{}", process);
                            throw new ReplicationException(ReplicationErrorCode.PAUSING, "");
                        }
                        // Recorded before sending so the catch blocks can act on this task.
                        currentTaskEntry = taskEntry;
                        // Submit individual replication task
                        taskEntry.setThread(Thread.currentThread());
                        
                        boolean resume = false;
                        // Retries the same task with no attempt limit. A missing start snapshot
                        // resets the start point and retries. A waiting target retries in resume
                        // mode. The loop exits only on success, on a bypassed task, or on any
                        // other exception.
                        for (;;) {
                            try {
                                runReplicationTask(process, taskEntry, previousTaskDS, resume);
                                completingReplicationTask(process, taskEntry);
                                break;
                            } catch (ReplicationException re) {
                                if (re.getErrorCode() == ReplicationErrorCode.START_SNAPSHOT_MISSING) {
                                    // Missing start snapshot, reset start snapshot and replicate the snapshot diff
                                    // between the current start snapshot and the previous end snapshot.
                                    disposeSendResouce(taskEntry);
                                    setStartingSnapshot(task, config);
                                } else if (re.getErrorCode() == ReplicationErrorCode.END_SNAPSHOT_MISSING) {
                                		// An end snapshot with this prefix cannot be bypassed, so
                                		// the whole run is failed through the abort path.
                                		if (task.getEndSnapshot().startsWith("replica-")) {
                                			// Its replica- snapshot, abort the replication. 
                                			logger.error("missing current replica- snapshot the for task:{}", task);
                                			throw new ReplicationException (ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING, re.getMessage());
                                		} else {
	                                    // Missing current snapshot, mark task as completed since it can be by-passed by
	                                    // replicating the next snapshot diffs.
	                                    task.setCompleted(true);
	                                    synchReplicationTaskToDb(task);
	                                    logger.info("Mark {} completed as endsnapshot or dataset doesn't exist anymore.",
	                                            task);
	                                    status.incCompleteTask();
	                                    disposeSendResouce(taskEntry);
	                                    message = "Replication is in Progress from " + replicationJob;
	                                	details = "Replication of " + status.getCompletedTask() + "/" + status.getTaskSize() 
	                        			+ " snapshots completed from " + replicationJob;
	                                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
	                                    		message, details, status, config);
	                                    // Leaves the retry loop. The bypassed task still gets a
	                                    // progress event and a history entry below, just like a
	                                    // task that was sent.
	                                    break;
                                		}
                                } else if (re.getErrorCode() == ReplicationErrorCode.TARGET_IN_WAIT_STATE) {
                                		// Replication receiver is in wait state, need to resume replication again.
                                		logger.error("Target is in Waiting state, will try to resume task:{}", task);
                                		resume = true;
                                } else {
                                    throw re;
                                }
                            }
                        }
                        previousTaskDS = task.getSrcDataSet();
                        message = "Replication is in Progress from " + replicationJob;
                    	details = "Replication of " + status.getCompletedTask() + "/" + status.getTaskSize() 
                			+ " snapshots completed from " + replicationJob;
                        sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
                        		message, details, status, config);

                        // Per-task handles are released only after the task finished. On an
                        // exception they stay set for the abort, abandon or pause handling.
                        taskEntry.setThread(null);
                        taskEntry.setSocket(null);
                        taskEntry.setChannel(null);
                        // Record replication history for datasets other than projects.
						String type = ProjectServiceHelper.getObjectType(task
								.getSrcDataSet());
						// History is recorded only for non-project datasets. An empty or unknown
						// type is skipped.
						if (!StringUtil.isEmpty(type)
								&& !type.equalsIgnoreCase("project")) {

							try {
								long endtime = new Date().getTime();
								long bw = 0;
								// Bytes per second from bytes and milliseconds, guarded against
								// division by zero. For example, 50,000,000 bytes sent over 2,000
								// ms gives 25,000,000.
								if (endtime != startTime) {
									bw = (task.getDataSentForTask() * 1000)
											/ (endtime - startTime);
								}
								long dataSent = task.getDataSentForTask();

								// The first recorded task inserts a PARTIAL row with a count of 1.
								// Later tasks add to its count and data.
								if (replicationHistoryId == -1) {

									ReplicationHistory rhe = new ReplicationHistory();
									rhe.setConfid(config.getId());
									rhe.setPoolName(config.getPoolName());
									rhe.setProjectname(config.getProjectName());
									rhe.setStatus("PARTIAL");
									rhe.setNoOfsubProjects(1);
									rhe.setStartTime(startTime);
									rhe.setEndTime(endtime);
									rhe.setReplicatedData(dataSent);
									rhe.setBandWidth(bw);

									rhe = rhd.insert(rhe);
									replicationHistoryId = rhe.getId();

								} else {

									ReplicationHistory rhe = rhd
											.getReplicationHistoryFromId(replicationHistoryId);

									int completedTasks = rhe
											.getNoOfsubProjects();
									completedTasks++;
									// Running average that weighs recent tasks more heavily. For
									// example, a stored 100 and a new 60 give 80. A further 40
									// then gives 60. A zero rate leaves the stored value
									// unchanged.
									if (bw != 0) {
										bw = bw + rhe.getBandWidth();
										bw = bw / 2;
										rhe.setBandWidth(bw);
									}
									dataSent = dataSent + rhe.getReplicatedData();

									rhe.setId(replicationHistoryId);
									rhe.setNoOfsubProjects(completedTasks);
									rhe.setEndTime(endtime);
									rhe.setReplicatedData(dataSent);

									rhd.update(rhe);
								}
							} catch (Exception e) {
								// History failures never interrupt the replication.
								logger.error("Exception in adding replication history data",e );
							}
						}
                    }
                    // Failures in completing the process, even Errors, are only logged here. They
                    // never reach the outer catch, so completed tasks are not marked failed.
                    try {
                        logger.debug("Replication config {} reveived {} bytes from zfs send. Estimated size={}",
                                new Object[] { config, status.getDataSent(), status.getTotalEstimatedSize() });
                        logger.debug("percent complete={}", status.getPercentComplete());
                        completeReplicationProcess(process);
                    } catch(Throwable t) {
                        logger.error("Unexpected in completeReplicationProcess", t);
                    }
                    
                } catch (ReplicationException re) {
                	
                	// Bytes already sent by the interrupted task are kept on the task and reused
                	// for the history.
                	if(currentTaskEntry != null) {
                		ReplicationTask currentTask = currentTaskEntry.getTask();
                		errorDatasent = currentTask.getDataSentForTask();
                		currentTask.addLastSentData(errorDatasent);
                	}
                    // Abort, abandon and pause each return here. The finally block still runs, so
                    // those exits update the history with their state.
                    if (re.getErrorCode() == ReplicationErrorCode.ABORTING) {
                        // Aborting replication
                        Thread.interrupted();      	  // clear interrupt status
                        status.setCurrentStatus(ReplicationStatus.State.ABORTING);
                        if (null != currentTaskEntry) {
                        	abortReplicationTask(process, currentTaskEntry);
                        }
                        abortReplicationProcess(process, true);
                        return;
                    } else if (re.getErrorCode() == ReplicationErrorCode.ABANDONING) {
                        // Leave the replication.
                        Thread.interrupted();      	  // clear interrupt status
                        status.setCurrentStatus(ReplicationStatus.State.ABANDONING);
                        if (null != currentTaskEntry) {
                            abandonReplicationTask(process, currentTaskEntry);
                        }
                        abandonReplicationProcess(process, true);
                        return;
                    } else if (re.getErrorCode() == ReplicationErrorCode.PAUSING) {
						Thread.interrupted(); // clear interrupt status
						status.setCurrentStatus(ReplicationStatus.State.PAUSING);
						pauseReplicationProcess(process, currentTaskEntry, true);
						return;
					} else if (re.getErrorCode() == ReplicationErrorCode.TARGET_POOL_VERSION_NOT_COMPATIBLE) {
						// Replication couldn't be proceeded as target version is not compatible.
						String msg = "Target pool version is not compatible to replicate.";
						// The status is overwritten only while the run is still running, so a
						// state set by another path is kept.
						if (status.isRunningState()) {
							status.setCurrentStatus(ReplicationStatus.State.ERROR);
							status.setErrMsg(msg);
							status.setErrCode(re.getErrorCode());
							status.setErrMessageForUser(msg);
						}
						// Fail the replication task.
						failingReplicationTask(process, currentTaskEntry);
						// The message is set again after the task is failed, whether or not the
						// state was changed above.
						status.setErrMsg(msg);
						status.setErrMessageForUser(msg);
                    } else if (re.getErrorCode() == ReplicationErrorCode.POOL_OFFLINING) {
                    	// Target pool is going offline. 
                        if (status.isRunningState()) {
                            status.setCurrentStatus(ReplicationStatus.State.ERROR);
                            String msg = "Target pool is going offline.";
                            status.setErrMsg(msg);
                            status.setErrCode(re.getErrorCode());
                            status.setErrMessageForUser(msg);
                        }
                        // Fail the replication task.
                        failingReplicationTask(process, currentTaskEntry);
					} else if (re.getErrorCode() == ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING) {
						// Replica- snapshot is missing, force fail the replication.
						// clear interrupt status
						Thread.interrupted();
						status.setCurrentStatus(ReplicationStatus.State.ERROR);
						status.setErrMsg(re.getErrorMessage());
						status.setErrCode(re.getErrorCode());
						status.setErrMessageForUser(re.getErrorMessage());
						// ERROR is set before the abort handling runs, and the error details are
						// kept in the status.
						if (null != currentTaskEntry) {
							abortReplicationTask(process, currentTaskEntry);
						}
						abortReplicationProcess(process, true);
						return;
					} else {
                        logger.error("In ReplicationRunner.", re);

                        // Only a running status is overwritten. Otherwise just the task is failed.
                        if (status.isRunningState()) {
                            status.setCurrentStatus(ReplicationStatus.State.ERROR);
                            status.setErrMsg(re.getErrorMessage());
                            status.setErrCode(re.getErrorCode());
                            status.setErrMessageForUser("Unknown Replication Error has occurred in Replication Runner ");
                        }

                        // Fail the replication task.
                        failingReplicationTask(process, currentTaskEntry);
                    }
                } catch (Exception e) {
                    String msg = "Unprocessed exception in Replication Runner.";
                    logger.error(msg, e);

                    ReplicationErrorCode errcode = ReplicationErrorCode.UNKNOWN;
                    if (e instanceof ZFSException) {
                        errcode = ReplicationErrorCode.ZFS_ERROR;
                    }

                    if (status.isRunningState()) {
                        status.setCurrentStatus(ReplicationStatus.State.ERROR);
                        status.setErrMsg(e.getMessage());
                        status.setErrCode(errcode);
                        status.setErrMessageForUser(e.getMessage());
                        try {
                        	// check target before reporting error
                        	getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
                        } catch (ReplicationException re) {
                        	status.setErrMsg(re.getMessage());
                        	status.setErrCode(re.getErrorCode());
                        	status.setErrMessageForUser(re.getMessage());
                        }
                    }
                    // Called even when no task was in flight, for example when setup before the
                    // loop throws.
                    failingReplicationTask(process, currentTaskEntry);
                } finally {
                    // Record the final state of this run in the replication history.
                    try {
                        // The process's completion time is used when one is set. Otherwise the
                        // current time is used.
                        long endtime = status.getCompleteTimestamp() == null ? new Date().getTime()
                                : status.getCompleteTimestamp().getTime();
                        // No row was written during the loop, so one row is inserted with the
                        // final state and no sub-projects. Its start time is the run's start,
                        // while the bandwidth still uses the last task's start.
                        if (replicationHistoryId == -1) {
                            long bandWidth = 0;
                            if (endtime != startTime) {
                                bandWidth = (errorDatasent * 1000) / (endtime - startTime);
                            }
                            ReplicationHistory rhe = new ReplicationHistory();
                            rhe.setConfid(config.getId());
                            rhe.setPoolName(config.getPoolName());
                            rhe.setProjectname(config.getProjectName());
                            rhe.setStatus(status.getCurrentStatus().name());
                            rhe.setNoOfsubProjects(0);
                            rhe.setStartTime(status.getStartTimestamp().getTime());
                            rhe.setEndTime(endtime);
                            rhe.setReplicatedData(errorDatasent);
                            rhe.setBandWidth(bandWidth);
                            rhe = rhd.insert(rhe);
                        } else {
                            ReplicationHistory rhe = rhd.getReplicationHistoryFromId(replicationHistoryId);
                            rhe.setEndTime(endtime);
                            // A completed run keeps the totals built up per task. Any other final
                            // state adds the interrupted task's bytes and averages in its rate.
                            if (status.getCurrentStatus() != ReplicationStatus.State.COMPLETED) {
                                long dataSent = rhe.getReplicatedData();
                                if (errorDatasent != 0) {
                                    dataSent = dataSent + errorDatasent;
                                    long bandWidth = 0;
                                    if (endtime != startTime) {
                                        bandWidth = (errorDatasent * 1000) / (endtime - startTime);
                                        bandWidth = bandWidth + rhe.getBandWidth();
                                        rhe.setBandWidth(bandWidth / 2);
                                    }
                                    rhe.setReplicatedData(dataSent);
                                }
                            }
                            rhe.setId(replicationHistoryId);
                            rhe.setStatus(status.getCurrentStatus().name());
                            // The status update is written even when the state is COMPLETED.
                            rhe = rhd.updateStatus(rhe);
                        }
                    } catch (Exception e) {
                        logger.error("Exception in adding replication history data", e);
                    }
                }
            }
        }
    }

}
