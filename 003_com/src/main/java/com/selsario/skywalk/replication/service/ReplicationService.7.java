package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.ReplicationChannel;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.dto.ReplicationTaskStatus;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;

@RemotingDestination
public class ReplicationService implements IReplicationService, ISchedulerInterface,
	InitializingBean {
    @Logging
    private Logger logger;

    LibZFS libzfs = new LibZFS();
    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    @Autowired
    private ZebiInfoService zebiInfoService;
    
    @Autowired
    private CopyService copyService;

    /**
     * Runs a single task. It prepares the target dataset, gets a receive channel (new, copy,
     * migration or resume), then streams, resuming on network errors. It returns normally on
     * success or when the target already holds the end snapshot.
     */
    public void runReplicationTask(ReplicationProcess process, TaskEntry taskEntry, String previousTaskDS, boolean resume, boolean isCopy, boolean isMigration) {

		ReplicationTask task = taskEntry.getTask();
		ReplicationStatus status = process.getStatus();

		String projectname = process.getConfig().getBaseDataSetName();

		IReplicationTargetService targetService = getReplicationTargetService(
			process.getConfig().getPeerGuid(), task.getDstHostName());



		logger.debug("Running replication task {} and resume:{}.", task, resume);
		// Now let's obtain the channel from the target for this task
		ReplicationTask targetTask = reverseReplicationTask(task);

		// Set the project bulk tasks size and estimated size of the project
		// stream.
		targetTask.setProjectTaskSize(status.getTaskSize());
		targetTask.setProjectCompletedTasks(status.getCompletedTask());
		targetTask.setProjectDataSent(status.getDataSent());
		targetTask.setProjectEstimatedSize(status.getTotalEstimatedSize());
		ReplicationChannel channel = null;

		boolean incompatibleVersion = false;


		logger.trace("previous task dataset:{} current task dataset:{}.", previousTaskDS, task.getSrcDataSet());
		// Consecutive tasks on the same source dataset apply its properties only once. The first
		// task for a dataset, or a missing previousTaskDS, always applies them.
		if(!StringUtil.isEmpty(previousTaskDS) && previousTaskDS.equals(task.getSrcDataSet())) // this dataset already applied
		{
		    logger.trace("dataset:{} is same, already applied to this dataset, skip this.", task.getSrcDataSet());
		}
		else // this is a new dataset, apply dataset props
		{
		    boolean ignoreQuota = process.getConfig().getIgnoreQuota();
		    applyDatasetProperties(task, projectname, ignoreQuota, isCopy, targetService, copyService.getCopyTaskGUID(process.getConfig()));
		}

		checkProcessInterrupt(process);
		
		// The role-swapped config is built only after the dataset properties are applied and the
		// interrupt check has passed.
		ReplicationConfig targetConfig = replicationConfigService.changeRolesForReplication(process.getConfig());
		
		try{
			String myHostAddress = null;
			try {
				myHostAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {
				throw new ZebiException("Local host cannot be resolved to a valid IP address.");
			}

			if (resume) {
					channel = targetService.resumeReplication(targetTask);
			} else {
                if (isCopy) {
                    channel = targetService.prepareCopy(targetConfig, targetTask, zebiInfoService.getZebiInfo());
                }
                else {
                    channel = targetService.prepareReplication(targetConfig, targetTask, zebiInfoService.getZebiInfo(), isMigration);
                }
            }

		} catch (Exception e) {
			logger.error("Run Replication Task failed :" + e.getMessage());
			checkProcessInterrupt(process);
			if (e instanceof ReplicationException) {
				// Matches on the message prefix, so a change to that message text on the target
				// side stops the START_SNAPSHOT_MISSING mapping.
				if (e.getMessage().startsWith("Rolling back snapshot")) {
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.START_SNAPSHOT_MISSING, e.getMessage());
				}
				throw (ReplicationException) e;
			} else if (e instanceof ZebiException) {
				throw (ZebiException) e;
			} else {
				// Any exception other than ReplicationException or ZebiException is absorbed here
				// and leaves channel null, so the null check below ends the task with
				// CONFIG_ERROR.
				logger.info("Target zebi version is not compatible. Not using configured target ports for replication.");
				incompatibleVersion = true;
			}
		}

		if (null == channel) {
			logger.error("Unable to obtain replication channel from target {}.", task.getDstHostName());
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR, "Unable to create replication channel.");
		}
		logger.debug("Recieved replication channel {}", channel);
		taskEntry.setChannel(channel);
		if (-1L == channel.getStartingPosition()) {
			// A starting position of -1 means the end snapshot already
			// exists at the target, so the task is already complete.
			logger.debug("End snapshot {}@{} already exist at the target. Mark this replication task as completed.", task.getDstDataSet(), task.getEndSnapshot());
			return;
		}
		int tries = 0;
		// Repeats only while each failure is a NETWORK_ERROR and the target still reports the task
		// as running. The tries counter is logged but does not end the loop.
		while (true) {
			try {
				// The key is built from the pool name and the config id, so it is the same for
				// every task and retry of one config.
				String uuid = getCompositeKey(process.getConfig().getPoolName(), process.getConfig().getId());
				startSendStream(channel, taskEntry, status, uuid);
				return;
			} catch (ReplicationException re) {
				checkProcessInterrupt(process);
				if (ReplicationException.ReplicationErrorCode.NETWORK_ERROR != re.getErrorCode()) {
					// Not a network error, so there is no point in retrying
					throw re;
				}
				logger.info("Retrying the replication task {}, retry count={}.", task, tries++);
				ReplicationTaskStatus peerStatus = null;
				boolean reconnect = false;
				try {
					// Failing to read the status is treated as a lost connection, not as a failed
					// task.
					peerStatus = targetService.getReplicationStatus(targetTask);
				} catch (Exception te) {
					// The target could not be reached, so get a new
					// target service for this host.
					reconnect = true;
				}
				if (reconnect) {
					long retryDelay = 1000;
					int conTries = 0;
					// Up to ten reconnect attempts. If all fail, peerStatus stays null and the
					// check below ends the task with NETWORK_ERROR.
					while (conTries < 10) {
						try {
							// The wait doubles on each attempt, starting at 1000 ms: 1 s, 2 s, 4 s
							// and so on up to 512 s on the tenth try, about 1023 s in total. An
							// interrupted sleep is ignored, and the interrupt check that follows
							// decides whether to stop.
							Thread.sleep(retryDelay << conTries);
						} catch (InterruptedException ie) {
						}
						checkProcessInterrupt(process);
						try {
							targetService = getReplicationTargetService(process.getConfig().getPeerGuid(), task.getDstHostName());
							peerStatus = targetService.getReplicationStatus(targetTask);
							break;
						} catch (Exception e) {
						    logger.error("Failed to get a new connection to {} for retring replication. Retry count={}.", task.getDstHostName(), conTries);
						    conTries++;
						}
					}
				}

				checkProcessInterrupt(process);

				if (null == peerStatus) {
					logger.error("No replication status reported from target.");
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.NETWORK_ERROR, "Replication target host '" + task.getDstHostName() + "' is not reachable. Unable to resume the replication process.");
				}
				// POOL_OFFLINING is recognised by comparing the target's error message text with
				// the code's own message.
				if (ReplicationTaskStatus.State.ERROR == peerStatus.getCurrentStatus()
					&& ReplicationException.ReplicationErrorCode.POOL_OFFLINING.getErrorDetails().getErrorMessage().equals(peerStatus.getErrMsg())) {
						throw new ReplicationException(ReplicationException.ReplicationErrorCode.POOL_OFFLINING,
							"Target pool is going offline.");
				}
				if (!peerStatus.isRunningState()) {
					logger.error("Replication task {} is not in running state at target", task);
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, "Replication task in target is in error state at host '" + task.getDstHostName() + "'. Unable to resume the replication process.");
				}
				logger.info("Replication task {} is still at running state at target, resume it.", task);
				// The resumed channel replaces the old one in taskEntry, so the next
				// startSendStream call uses the new port and starting position.
				channel = targetService.resumeReplication(targetTask);

				if (null == channel) {
					logger.error("Unable to obtain replication channel from target {}.", task.getDstHostName());
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR, "Unable to create replication channel.");
				}
				logger.debug("Recieved resuming replication channel port={} starting-pos={}.", channel.getReceivePort(), channel.getStartingPosition());
				taskEntry.setChannel(channel);
			}
		}
    }

    private void applyDatasetProperties(ReplicationTask task, String projectName, boolean ignoreQuota, boolean isCopy, IReplicationTargetService targetService, String copyTaskGUID)
    {
        // first task doesnt have start snapshot
        boolean isFirst = StringUtil.isEmpty(task.getStartSnapshot());
        logger.trace("applyDatasetProperties for current task dataset:{}.", task.getSrcDataSet());

        Map<String, ZFSProperty> zfsProperties = new HashMap<String, ZFSProperty>();
        try{

            // The ZFS handle is closed when the block exits, including on exceptions.
            try (ZFSObject object = libzfs.open(task.getSrcDataSet())) {
                ZFSType type = object.getType(); // need to be VOLUME or FS only.
                String remoteDSname = task.getDstDataSet();
                // Only the filesystem whose name equals the base dataset name counts as the
                // project. Every other filesystem is treated as a share.
                if( (type == ZFSType.FILESYSTEM) && (task.getSrcDataSet().equals(projectName))) // project
                {
                    if(isFirst)
                    {
                        // create project first time with initial properties
                        Map<String, String> createProperties = new HashMap<String, String>();
                        // The target dataset is created with canmount off.
                        createProperties.put("canmount", "off");
                        targetService.createDataset(remoteDSname, type, createProperties);

                        zfsProperties = snapshotHelper.getInitialProjectProperties(task.getSrcDataSet());
                        
                        // if this is copy process, mark project to be as "copy_in_progress"
                        if(isCopy)
                        {
                            // The copy marker holds the copy task GUID and is set only on the
                            // first task of a dataset.
                            zfsProperties.put("com.selsario.zebi:copy_in_progress", new ZFSProperty("com.selsario.zebi:copy_in_progress", copyTaskGUID, zprop_source_t.ZPROP_SRC_LOCAL, true));
                        }
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                    else
                    {
                        zfsProperties = snapshotHelper.getIncrementalProjectProperties(task.getSrcDataSet());
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                }
                else if( (type == ZFSType.FILESYSTEM) && (!task.getSrcDataSet().equals(projectName))) // share
                {
                    if(isFirst)
                    {
                        // create share first time with initial properties
                        Map<String, String> createProperties = new HashMap<String, String>();
                        createProperties.put("canmount", "off");
                        targetService.createDataset(remoteDSname, type, createProperties);

                        zfsProperties = snapshotHelper.getInitialShareProperties(task.getSrcDataSet());
                        
                        if(isCopy)
                        {
                            zfsProperties.put("com.selsario.zebi:copy_in_progress", new ZFSProperty("com.selsario.zebi:copy_in_progress", copyTaskGUID, zprop_source_t.ZPROP_SRC_LOCAL, true));
                        }
                        
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                    else
                    {
                        zfsProperties = snapshotHelper.getIncrementalShareProperties(task.getSrcDataSet());
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                }
                else if(type == ZFSType.VOLUME && StringUtil.isEmpty(task.getReceiveCheckPoint()) ) // && checkpoint empty
                {
                    if(isFirst)
                    {
                        zfsProperties = snapshotHelper.getInitialVolumeProperties(task.getSrcDataSet());

                        // create with specific properties
                        Map<String,String> createProperties = new HashMap<String, String>();
                        // The initial volume properties must contain volblocksize, volsize and
                        // refreservation. A missing key fails here and surfaces through the
                        // generic catch as CONFIG_ERROR.
                        createProperties.put("volblocksize", zfsProperties.get("volblocksize").getValue());
                        createProperties.put("volsize", zfsProperties.get("volsize").getValue());
                        createProperties.put("refreservation", zfsProperties.get("refreservation").getValue());
                        targetService.createDataset(remoteDSname, type, createProperties);

                        // volblocksize is fixed when a ZFS volume is created, so it is passed only
                        // at creation and not applied again.
                        zfsProperties.remove("volblocksize");
                        
                        if(isCopy)
                        {
                            zfsProperties.put("com.selsario.zebi:copy_in_progress", new ZFSProperty("com.selsario.zebi:copy_in_progress", copyTaskGUID, zprop_source_t.ZPROP_SRC_LOCAL, true));
                            zfsProperties.remove("com.selsario.zebi:iscsi:volume"); // for copy process, remove the iscsi volume property
                        }
                        
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                    else
                    {
                        zfsProperties = snapshotHelper.getIncrementalVolumeProperties(task.getSrcDataSet());
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                }
                else
                {
                        logger.error("skipped apply properties for task:{} .", task);
                }
            }
        }
        catch(ZFSException ze)
        {
            logger.error("Error applying properties dataset:{}. Error:{}", task.getSrcDataSet(), ze.getMessage());
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR, "Error applying dataset " + task.getSrcDataSet() + " properties. Error:" + ze.getMessage());
        }
        catch(Exception e)
        {
            logger.error("Error in creating dataset:{}. Error:{}", task.getSrcDataSet(), e.getMessage());
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR, "Specified dataset " + task.getSrcDataSet() + " not exist. Error:" + e.getMessage());
        }
    }

    public void synchReplicationTaskToDb(ReplicationTask task) {
		// The DAO is chosen by the pool that owns the source dataset.
		String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(task.getSrcDataSet());
		JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(poolName);
		dao.update(task);
    }

    public void synchReplicationTasksToDb(List<ReplicationTask> tasks) {
		// A null or empty list does nothing. The pool, and so the DAO, is taken from the first
		// task only, so all tasks must belong to that pool.
		if (tasks != null && tasks.size() > 0) {
		    String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(tasks.get(0).getSrcDataSet());
		    JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(poolName);

		    dao.updateTasks(tasks);
		}
    }

	private JdbcReplicationConfigDao getJdbcReplicationConfigDaoInstance(String poolName) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcReplicationConfigDao dao = poolResource.getDao(JdbcReplicationConfigDao.class);
		return dao;
    }

	protected class ReplicationRunner implements Runnable {
		public ReplicationProcess process;
		public ReplicationRunner(ReplicationProcess process) {
			this.process = process;
			UUID.randomUUID().toString();
		}
    }

}
