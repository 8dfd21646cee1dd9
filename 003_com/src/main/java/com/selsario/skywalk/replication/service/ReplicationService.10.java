package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationHistory;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSend;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;

@RemotingDestination
public class ReplicationService implements IReplicationService, ISchedulerInterface, InitializingBean {

	@Logging
	private Logger logger;

	LibZFS libzfs = new LibZFS();
	
	@Autowired
	private PoolResourceService poolResourceService;

	@Autowired
	private ReplicationSnapshotHelper snapshotHelper;

	@Autowired
	private ClusterService clusterService;

	 private final Map<String, ReplicationProcess> activeReplicationGroup = new ConcurrentHashMap<String, ReplicationProcess>();
	private final Map<String, ReplicationStatus> inactiveReplicationGroup = new ConcurrentHashMap<String, ReplicationStatus>();
	private boolean serviceReady = false;

	public void setEstimatedSize(ReplicationProcess process) {
		long totalSize = 0;
		long previousSentSize = 0;
		int average_send_recv_header_size = 1024;
		int property_overhead = 4096; //4k
		Map<String, Long> blocksizeMap = new HashMap<String, Long>();

		List<ReplicationTask> tasks = process.getTaskList();
		Map<String, ArrayList<ReplicationTask>> dataSetTaskMap = new HashMap<String, ArrayList<ReplicationTask>>();

		// Tasks are grouped by source dataset in list order, so the fallback start snapshot below
		// is tracked per dataset.
		for (ReplicationTask t : tasks) {
			if (dataSetTaskMap.get(t.getSrcDataSet()) != null) {
				dataSetTaskMap.get(t.getSrcDataSet()).add(t);
			} else {
				logger.trace("add start task to datasetTasks:{}", t);
				ArrayList<ReplicationTask> datasetTasks = new ArrayList<ReplicationTask>();
				datasetTasks.add(t);
				dataSetTaskMap.put(t.getSrcDataSet(), datasetTasks);
			}
		}
		// For each dataset
		for (String dataset : dataSetTaskMap.keySet()) {
			ArrayList<ReplicationTask> dstasks = dataSetTaskMap.get(dataset);
			logger.debug("dataset:{}  has task size:{} ", dataset, dstasks.size());
			String lastValidStartSnapshot = null;
			
			//If the last snapshot of the config still exists, then mark it as a valid start snapshot
			if(dstasks.size() > 0) {
				ReplicationConfig dstConfig = process.getConfig();
				String lastSnaphostname = dstConfig.getLastSnapshotName();
				// The config's last snapshot is a valid incremental start only while it still
				// exists on this dataset.
				if(!StringUtil.isEmpty(lastSnaphostname) && snapshotHelper.snapshotExists(dstasks.get(0).getSrcDataSet(), lastSnaphostname)) {
					lastValidStartSnapshot = lastSnaphostname;
				}
			}
			// For each Data set within its snapshots
			for (ReplicationTask task : dstasks) {
				boolean fromOrigin = !StringUtil.isEmpty(task.getCloneOrigin()) ? true : false;  
				// For zfs send the snapshotname must be in the form
				// dataset@snapshotname
				String snapname = task.getSrcDataSet() + "@" + task.getEndSnapshot();
				long changed_datasize = 0;

				for (;;) {

					try {
						logger.debug("Call getEstimatedSize for end snapshot:{}, startsnapshot:{}", snapname, task.getStartSnapshot());
						// skip estimation of completed tasks
						if (task.isCompleted()) {
							// A completed task adds its last sent data to both totals, so progress
							// continues from the earlier run.
							previousSentSize += task.getLastSentData();
							totalSize += task.getLastSentData();
							break;
						}

						// Check for cancellation by user
						checkProcessInterrupt(process);
						ZFSSend sender = new ZFSSend();
						
						changed_datasize = sender.getEstimatedSize(task.getSrcDataSet(), task.getStartSnapshot(),
								task.getEndSnapshot(), false, task.isIncludeSnapshot(), fromOrigin, false, false, task.getReceiveCheckPoint(), true);
						
						logger.trace("ZFS sender done. wait for 5sec");
						int ret = 0;
						try {
							// The wait is capped at 5000 ms. If it throws, ret stays 0 and the
							// estimate is treated as successful.
							sender.waitFor(5000); //Wait for just 5sec
							ret = sender.getReturnCode();
						}
						catch (Exception e) {
							logger.warn("Unable to get zfs send return code for:{}.", task, e.getMessage());
						}
						try {
							logger.trace("ZFS send getEstimatedSize returned {}", ret);
							if (ret != 0) {						
								// here we check some error types, and if so, we cannot continue with this dataset, throw the excpetion
								// for other erros, we mark this task as completed and continue with other tasks
								String errDesc = sender.getErrorDescription();
								logger.error("ZFS send getEstimatedSize error code:{} and description:{}", sender.getErrorCode(), errDesc );
								if (errDesc.startsWith("incremental source")) {
									//incremental base snapshot missing, set its start snapshot to lastValidStartSnapshot and re-estimate
									logger.debug("Replication task {} start snapshot missing, so set start snap to lastValidStartSnapshot {}.", task, lastValidStartSnapshot);
									// This restarts the for(;;) with the fallback start snapshot.
									// That is the config's last snapshot, or the end snapshot of
									// the last task of this dataset that estimated cleanly.
									task.setStartSnapshot(lastValidStartSnapshot);
									continue;
								}
								else {
									// Identify if its a current replica- snapshot.If so its not okay to continue and we fail the replication. If older , we continue with sync
									if (errDesc.startsWith("target")) {
										// A missing replica- end snapshot fails the whole
										// estimate. Older snapshots are marked completed instead,
										// which leaves them out of the totals.
										if (task.getEndSnapshot().startsWith("replica-")) {
										  logger.error("missing current replica- snapshot the for task:{}", task);
										  throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING, errDesc );
										}
										//set task completed as destination snapshot already exists. Also break from continue so we don't error.
										task.setCompleted(true);
										break;
									} else {
										if (task.getEndSnapshot().startsWith("replica-")) {
										  logger.error("missing current replica- snapshot the for task:{}", task);
										  throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING, errDesc );
										}
										task.setCompleted(true);
										break;
									}									
								}
							}
							else {
								//Set the lastValidStartSnapshot once we have successfully estimated
								logger.debug("Replication task {} lastValidStartSnapshot {}.", task, lastValidStartSnapshot);
								// A clean estimate makes this end snapshot the fallback start for
								// later tasks of the same dataset. This relies on tasks keeping
								// their process task list order within each dataset group.
								lastValidStartSnapshot = task.getEndSnapshot();
							}
						} finally {
							// The sender is disposed here on every path out of the block,
							// including the continue and the throws above.
							sender.dispose();
							sender = null;
						}
						break;
					} catch (ReplicationException re) {

						logger.error("Failed in ZFSSend getEstimatedSize replication exception.", re);
						// Replication exceptions, such as cancellation or a missing replica-
						// snapshot, are rethrown rather than retried.
						throw re;
					} catch (ZFSException ze) {
						logger.error("ZFS Error in getEstimatedSize.", ze);
						// A missing dataset (EZFS_NOENT) marks the task completed and leaves the
						// loop. Any other ZFS error repeats the estimate for this task.
						if (ze.getCode() == ErrorCode.EZFS_NOENT) {
							// for datasets missing closing
							task.setCompleted(true);
						} else {
							continue; // retry the estimate for this task
						}
					} catch (Exception e) {
						logger.error("Error in getEstimatedSize.", e);
						continue; // retry the estimate for this task
					}
					break; // break from for(";;)
				}
				
				if (task.isCompleted()) {
					logger.trace("Skipped Estimate for completed task, end snapshot:{}, startsnapshot:{}", snapname, task.getStartSnapshot());
					continue; //go on with the next task
				}
				logger.debug("ZFS send returned estimated size:{} for dataset:{}", changed_datasize, snapname);
				long blocksize = 0;
				// Block size is looked up once per dataset and cached.
				if(!blocksizeMap.containsKey(task.getSrcDataSet())) {
				 //get the datasets block size
				 blocksize = getBlockSize(task.getSrcDataSet());
				 //put it in map
				 blocksizeMap.put(task.getSrcDataSet(), blocksize);
				}
				else
					blocksize = blocksizeMap.get(task.getSrcDataSet());

				// Calculate the header increase
				long taskSize = changed_datasize
						+ (changed_datasize / blocksize) * average_send_recv_header_size + property_overhead;

				logger.trace("Last sent data size:{} for dataset:{}", task.getLastSentData(), snapname);
				// Data sent earlier for an unfinished task also counts as already sent.
				previousSentSize += task.getLastSentData();
				logger.trace("Total task estimated size:{} for dataset:{}", taskSize, snapname);
				task.setEstimatedSize(taskSize);
				totalSize += taskSize;
			}
		}

		logger.debug("All Tasks Estimated totalSize:{} and previously sentSize:{} for project:{}", totalSize,
				previousSentSize, process.getConfig().getProjectName());
		ReplicationStatus status = process.getStatus();
		status.setTotalEstimatedSize(totalSize);
		// The earlier sent data is added to the status, while the total estimate replaces the
		// previous one.
		status.addDataSent(previousSentSize);
	}

	/**
	 * Returns the recordsize for a filesystem and the volblocksize for a volume. It returns 0 for
	 * any other type, for an empty property, or when the lookup fails.
	 */
	protected long getBlockSize(String dataset) {

		long blockSize = 0;
		try (ZFSObject zfsObject = libzfs.open(dataset)) {
			logger.debug("Get block Size for dataset={}.", dataset);
			String type = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
			if (type != null && "filesystem".equals(type)) {
				String recordSize = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_RECORDSIZE);

				if (recordSize != null && !recordSize.isEmpty()) {
					blockSize = Long.parseLong(recordSize);
				}
			} else if (type != null && "volume".equals(type)) {
				String volblocksize = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_VOLBLOCKSIZE);

				if (volblocksize != null && !volblocksize.isEmpty()) {
					blockSize = Long.parseLong(volblocksize);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to get block Size for dataset={} error:{}.", dataset, e);
		}
		
		logger.trace("blockSize={} for dataset={}", blockSize, dataset);
		return blockSize;
	}

	/**
	 * For each of the datasets in the replication task list find its
	 * sending/receive checkpoint if any
	 */
	public void setTaskReceiveCheckPoint(ReplicationProcess process) {
		ReplicationConfig config = process.getConfig();
		
		boolean isMigration = false;
		// Both migrate and sync replication ask the target for a checkpoint in migration mode.
		if (config.getScopeOption() == ReplicationConfig.ScopeOption.MIGRATE
				|| config.getScopeOption() == ReplicationConfig.ScopeOption.SYNC_REPLICATION) {
			isMigration = true;
		}

		// Go through each of tasks, and find the receive check point. Stop at
		// the first task for which a receive check point is found
		List<TaskEntry> taskEntryList = process.getTaskEntryList();
		for (TaskEntry taskEntry : taskEntryList) {
			ReplicationTask task = taskEntry.getTask();
			// skip completed tasks
			if (task.isCompleted())
				continue;
			String snapshotpath = task.getDstDataSet() + "@" + task.getEndSnapshot();
			try {
				IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
				// fetch the receive check point
				String receiveCheckPoint = targetService.getReceiveCheckPoint(task.getDstDataSet(), task.getEndSnapshot(), isMigration);
				logger.debug("snapshot:{} receive checkpoint:{}", snapshotpath, receiveCheckPoint);
				// Tasks with no checkpoint, or whose lookup fails, are passed over. The loop stops
				// after the first task that gets a checkpoint.
				if (StringUtil.isEmpty(receiveCheckPoint))
					continue;
				// set the receive check point for the current task
				task.setReceiveCheckPoint(receiveCheckPoint);

			} catch (Exception e) {
				String errmsg = "Error getting the receive checkpoint for snapshot:" + snapshotpath + " target:"
						+ config.getRemoteHost() + "'. Error: " + e.getMessage();
				logger.warn(errmsg);
				continue;
			}
			// break if no errors
			break;
		}
	}

	/**
	 * All properties are copied first and only the datasets and destination host change. The
	 * reversed task targets this array's management address.
	 */
	protected ReplicationTask reverseReplicationTask(ReplicationTask task) {
		// Prepared swapped replication data;
		ReplicationTask targetTask = new ReplicationTask();

		// Copy the properties from source tasks
		BeanUtils.copyProperties(task, targetTask);
		// swap the dataset names
		targetTask.setDstHostName(clusterService.getArrayManagementAddress());
		targetTask.setSrcDataSet(task.getDstDataSet());
		targetTask.setDstDataSet(task.getSrcDataSet());
		return targetTask;
	}

	protected long getReplicatedDataSize(String poolName, long configId) {

		List<ReplicationHistory> historyList = getJdbcReplicationHistoryDaoInstance(poolName).getReplicationHistory(configId);
		// Pick the last entry of the history list.
		if (historyList != null && !historyList.isEmpty()) {
			// Only the newest history entry counts. Its replicated data is reused only when that
			// run ended PAUSED or ERROR. A null or empty history gives 0.
			ReplicationHistory history = historyList.get(historyList.size() - 1);
			// If previous job has not completed well or is paused, just add to estimated size that data already sent
			if (history.getStatus().equalsIgnoreCase(ReplicationStatus.State.PAUSED.toString())
					|| history.getStatus().equalsIgnoreCase(ReplicationStatus.State.ERROR.toString())) {
				logger.trace("Add to Estimated size that data already sent:{} for project:{}", history.getReplicatedData(), history.getProjectname());
				return history.getReplicatedData();
			} else {
				return 0;
			}
		}

		return 0;
	}

	private JdbcSnapshotScheduleDao getJdbcSnapshotScheduleDaoInstance(String poolName) {

		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = ((JdbcSnapshotScheduleDao) poolResource
				.getDao(JdbcSnapshotScheduleDao.class));
		return jdbcSnapshotScheduleDao;
	}
	
	boolean isServiceReady() {
		return serviceReady;
	}

	/**
	 * Register the replication key to indicate replication is active for the
	 * given replication configuration Throws exception if there is already an
	 * instance of replication running for the same configuration
	 * 
	 * @param config
	 * @param process
	 */
	public void insertIntoReplicationCache(ReplicationConfig config, ReplicationProcess process) {
		String compositeKey = getCompositeKey(config.getPoolName(), config.getId());
		// The lock makes the check and the put one step, so two starts for the same pool and
		// config id cannot both succeed. The concurrent map alone would not ensure this.
		synchronized (this) {
			ReplicationProcess existProcess = activeReplicationGroup.get(compositeKey);
			if (existProcess != null) {
				throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
						"Replication is already started.");
			}
			activeReplicationGroup.put(compositeKey, process);
			// A started config is dropped from the inactive group, so it is never held in both
			// maps.
			inactiveReplicationGroup.remove(compositeKey);
		}
	}

	/**
	 * Removes the key from the replication cache.
	 * 
	 * @param config
	 */
	public void removeFromReplicationCache(ReplicationConfig config) {

		String compositeKey = getCompositeKey(config.getPoolName(), config.getId());
		// This only clears the active entry. Nothing is added to the inactive group here.
		activeReplicationGroup.remove(compositeKey);
	}

	public void abortOldReplicationRecvProcess(ReplicationConfig config, ReplicationTask task) {
		IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
		targetService.abortOldReplicationRecvProcess(task);
	}
}
