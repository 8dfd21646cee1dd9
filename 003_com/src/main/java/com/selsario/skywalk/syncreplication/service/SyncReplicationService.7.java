package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationTaskDao;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationProcess;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationTask;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, ISyncReplicationService
{
    @Autowired
    private ReplicationService replicationService;
   
    @Autowired
    private ReplicationConfigService replicationConfigService;
   
    @Autowired
    private ProjectService projectService;
   
    @Autowired
    private SubProjectService subProjectService;
   
    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private SyncReplicationHelperService syncReplicationHelperService;

    /**
     * Number of times to probe the partner after a network or pool-offlining failure before giving
     * up.
     */
    @Value("${syncrep.partner.disconnect.retry.count}")
    public int syncReplicationPartnerDisconnectRetryCount;

    /**
     * Seconds to wait before each probe.
     */
    @Value("${syncrep.partner.disconnect.retry.delay}")
    public int syncReplicationPartnerDisconnectRetryDelay;




    /**
     * Sends the prime snapshot of one volume to the partner, through a temporary replication
     * config and a single task. Both are deleted once the replication succeeds. A rerun after an
     * interruption resumes from the stored config and task, or returns early if the LU is already
     * "Giveover Ready".
     */
    private void sendPrimeSnapshot(SyncReplicationTask task, String lastHistoricalSnap, SyncReplicationProcess process, boolean resume) throws Exception
    {
        String primeSnapshotName = "prime-snap";
        Volume partnerVolume = null;

        String localVolumeDatasetName = task.getLocalDatasetPath();
        PoolResource poolResource = this.poolResourceService.getPoolResource(task.getPoolName());

        JdbcReplicationConfigDao replicationConfigDao = (JdbcReplicationConfigDao) poolResource.getDao(JdbcReplicationConfigDao.class);
        JdbcReplicationTaskDao replicationTaskDao = (JdbcReplicationTaskDao)poolResource.getDao(JdbcReplicationTaskDao.class);
        Volume localVolume = (Volume)this.subProjectService.getSubProject(localVolumeDatasetName);

        logger.info("Start taking prime snapshot with name {}...", primeSnapshotName);
        String syncRepPeerName = syncReplicationHelperService.scanLun(localVolume.getPoolName(), localVolume.getLuName());
        StmfLu localStmflu = new StmfLu(localVolume.getLuName());
        logger.debug("Local lu sync rep State :: {}", localStmflu.getMigrationState());

        checkSyncReplicationProcessInterrupt(process);

        // The partner receive is started before the local state is checked. This runs even on the
        // early return below, but the receive is not started again if it is already "Recv in
        // progress".
        partnerVolume = (Volume) invoke("sendPrimeSnapAtPartner", new Class[] { SyncReplicationTask.class }, new Object[] { task } , process);


        // "Giveover Ready" means the prime snapshot has already gone through, so a rerun after
        // that point does nothing more.
        if (localStmflu.getMigrationState().equalsIgnoreCase("Giveover Ready"))
        {
            logger.info("Prime snapshot is already sent to target for {} sync replication config.", process.getConfig());
            return;
        }

        // If the lu is still in presync state but the prime snapshot exists, remove the prime snapshot and send it again.
        if (localStmflu.getMigrationState().equalsIgnoreCase("Presync") && libzfs_2.exists(task.getLocalDatasetPath() + "@" + primeSnapshotName))
        {
            logger.info("deleting prime to maintain syncrep state from presync to sync in progress.");
            // Call deletion of rep config, tasks and snapshot.

            //get rep config
            ReplicationConfig repConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(), new ArrayList<>(Arrays.asList(task.getDatasetName())));
            if (repConfig == null)
            {
                logger.info("Deleting prime snapshot and skipping deletion of relication config");
            }

            // A failure to remove the partner checkpoint is only logged, so local cleanup still
            // goes ahead.
            try
            {
                ISyncReplicationPartnerService partnerService = (ISyncReplicationPartnerService) getSyncReplicationPartnerService("", task.getPartnerHostName());
                partnerService.removeRecvCheckPointFromZvol(task.getPartnerDatasetPath());
            } catch (Exception e)
            {
                logger.error("Error happened while removing recv checkpoint from zVol.", e);
            }

            // Tasks are deleted before their config, the same order used after a successful run.
            if (null != repConfig)
            {
                List<ReplicationTask> replicationTaskList = replicationTaskDao.findByConfigId(repConfig.getId());
                logger.info("replicationTaskList size : "+replicationTaskList.size());
                replicationService.deleteReplicationTaskDatabase(repConfig, replicationTaskList);
                this.replicationConfigService.deleteConfig(repConfig);
            }

            syncReplicationHelperService.cleanupSyncRepSnapshot(task.getLocalDatasetPath(), true);

        }


        // Sending is started only when no prime snapshot exists. An existing one is left as it is
        // and sent by the replication below.
        if (!libzfs_2.exists(task.getLocalDatasetPath() + "@" + primeSnapshotName))
        {
            LibStmf.luSyncStartSend(partnerVolume.getLuName(), primeSnapshotName, syncRepPeerName);

        } else
        {
            logger.info("Prime snapshot already exist on local dataset with name {}. ", task.getLocalDatasetPath() + "@" + primeSnapshotName);
        }

        // After the send has been started, the local LU must report "Sync in progress". Any other
        // state stops the process before any replication config is written.
        if (!localStmflu.getMigrationState().equalsIgnoreCase("Sync in progress"))
        {
            throw new SyncRepException("Invaild sync rep state detected for lu : " + localVolume.getLuName(), SyncRepException.SyncRepErrorCode.UNKNOWN);
        }

        //3. Create a replication config for prime snapshot.
        ReplicationConfig replicationConfig = null;
        List<ReplicationTask> replicationTaskList = new ArrayList<ReplicationTask>();

        replicationConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(),
                        new ArrayList<>(Arrays.asList(task.getDatasetName())));

        // A config found here comes from an interrupted earlier run and is reused, together with
        // its stored tasks, so that run resumes instead of being duplicated.
        if (replicationConfig != null)
        {
            logger.info("Since resume is true, loading replication config from  db for {}.", task.getLocalDatasetPath());
        }

        else
        {
            logger.info("Creating new replication config for prime snapshot for task {}.", task.getLocalDatasetPath());
            replicationConfig = prepareReplicationConfig(task);
            replicationConfig = replicationConfigDao.insert(replicationConfig);
        }


        // An empty task list means the config was created but its task was never saved, so a
        // single task is built below.
        replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());

        if (replicationTaskList.size() > 0)
        {
            logger.debug("Since resume is true, loading replication tasks from db for {}.", task.getLocalDatasetPath());
        }

        else{
            //5. Create Replication task for prime snapshot.
            int execOrder = 0;

            ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, task.getDatasetName());
            replicationTask.setDstDataSet(task.getPartnerDatasetPath());
            replicationTask.setExecOrder(execOrder++);
            replicationTask.setEndSnapshot(primeSnapshotName);
            // Use the last historical snapshot as the base snapshot for replication when given.
            if (lastHistoricalSnap != null)
            {
                replicationTask.setStartSnapshot(lastHistoricalSnap);
            } else
            {
                replicationTask.setStartSnapshot((String) invoke("getLatestSnapshot", new Class[] { SyncReplicationTask.class }, new Object[] { task }, process));
            }
            replicationTask.setForceRollback(true);
            if (!StringUtil.isEmpty(task.getDatasetName()))
            {
                replicationTask.setSyncrep(true);
            }
            replicationTaskList.add(replicationTask);
            logger.debug("Saving replication tasks for prime snapshot to db for {}: {}", task.getLocalDatasetPath(), replicationTaskList);
            try
            {
                JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                dao.insert(replicationTaskList);
            } catch (RuntimeException e)
            {
                String message = "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName() +
                                "' Remote:'" + replicationConfig.getRemoteHost() + "') tasks to database";
                logger.error(message);
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
            }
        }

        checkSyncReplicationProcessInterrupt(process);

        // Exceptions from the replication propagate past the cleanup below. A failed run therefore
        // keeps its config and tasks for a later resume.
        runReplicationForSyncRep(replicationConfig, replicationTaskList, process, task);

        // Delete the replication tasks of this replication config.
        replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);

        // Delete the replication config after successful replication.
        logger.info("Replication completed for {}. Deleting replication config for prime snapshot from db.", task.getLocalDatasetPath());

        this.replicationConfigService.deleteConfig(replicationConfig);

        // The local send is closed before the partner receive. The partner must end in "Takeover
        // Ready", or callLuSyncRecvDone throws.
        LibStmf.luSyncSendDone(localVolume.getLuName());
        invoke("callLuSyncRecvDone", new Class[] { Volume.class, SyncReplicationTask.class}, new Object[] { partnerVolume, task } , null);

    }

    //This method will return a replication config associated with only src dataset if present 
    private ReplicationConfig getReplicationConfigForSourceDataset(String localPoolName, String localProjectName, List<String> localDatasetList)
    {
        ReplicationConfig repConfig = null;
        PoolResource poolResource = this.poolResourceService.getPoolResource(localPoolName);
        JdbcReplicationConfigDao replicationConfigDao = (JdbcReplicationConfigDao) poolResource.getDao(JdbcReplicationConfigDao.class);
        List<ReplicationConfig> replicationConfigList = replicationConfigDao.findByNameForSyncReplication(localPoolName, localProjectName);
        if (replicationConfigList != null)
        {
            for (ReplicationConfig repConfig1 : replicationConfigList)
            {
                if (localDatasetList.containsAll(repConfig1.getIncludedDataSetList()))
                {
                    repConfig = repConfig1;
                    break;
                }
            }
        }

        return repConfig;
    }


    private Volume sendPrimeSnapAtPartner(SyncReplicationTask task)
    {
        Volume partnerVolume;
        String partnerVolumeDatasetPath ;
        ISyncReplicationPartnerService partnerService;
        partnerService = (ISyncReplicationPartnerService) getSyncReplicationPartnerService("", task.getPartnerHostName());
        partnerVolumeDatasetPath = task.getPartnerDatasetPath();
        logger.info("Get the partner volume by dataset path : {}.", partnerVolumeDatasetPath);
        partnerVolume = (Volume) partnerService.getVolumeByPath(partnerVolumeDatasetPath);

        String partnerStmfluMigState = partnerService.getLunMigrationStateFromPartner(partnerVolume);
        logger.info("Partner lu Sync State :: {} for partner volume : {}.", partnerStmfluMigState, partnerVolume);
        // This check skips a second start when a resumed run finds the receive already in
        // progress. The partner states are compared with exact case.
        if(!partnerStmfluMigState.equals("Recv in progress"))
        {
            partnerService.callLuSyncStartRecvAtPartner(partnerVolume);
        }
        return partnerVolume;
    }


    private String getLatestSnapshot(SyncReplicationTask task)
    {
        ISyncReplicationPartnerService partnerService;
        partnerService = (ISyncReplicationPartnerService) getSyncReplicationPartnerService("", task.getPartnerHostName());
        return (String) partnerService.getLatestSnapshotName(task.getPartnerDatasetPath());
    }


    private void callLuSyncRecvDone(Volume partnerVolume, SyncReplicationTask task)
    {
        ISyncReplicationPartnerService partnerService;
        String partnerVolumeDatasetPath;
        partnerService = (ISyncReplicationPartnerService) getSyncReplicationPartnerService("", task.getPartnerHostName());
        partnerVolumeDatasetPath = task.getPartnerDatasetPath();

        // A null partner volume is looked up again by its partner dataset path.
        if(partnerVolume == null)
            partnerVolume = (Volume) partnerService.getVolumeByPath(partnerVolumeDatasetPath);

        String partnerStmfluMigState = partnerService.getLunMigrationStateFromPartner(partnerVolume);
        logger.debug("Partner lu sync replication State :: {} for Partner volume : {}.",partnerStmfluMigState, partnerVolume);
        // Receive done is called only while the receive is in progress. After that the state is
        // read again, so a repeated call on a partner already in "Takeover Ready" still succeeds.
        if (partnerStmfluMigState.equals("Recv in progress"))
        {
            //LuSyncRecvDone call
            partnerService.callLuSyncRecvDoneAtPartner(partnerVolume);
        }
        partnerStmfluMigState = partnerService.getLunMigrationStateFromPartner(partnerVolume);
        if (partnerStmfluMigState.equals("Takeover Ready"))
        {
            logger.info("After calling LuSyncRecvDone at partner, partner lu mig state :: {} for partner volume : {}.",
                        partnerStmfluMigState, partnerVolume);
            return;
        }
        else
        {
            throw new SyncRepException("Lu sync state are in inconsistant at partner during luSyncRecvDone.");
        }
    }

    /**
     * Builds one project-level task with no dataset name, then one task per volume whose remote
     * sync mode is not DISABLE. All of them are stored in a single insert. A project with no
     * qualifying volumes still gets its project task.
     */
    private List<SyncReplicationTask> prepareSyncReplicationTask(SyncReplicationConfig config)
    {
        List<SyncReplicationTask> syncReplicationTaskList = new ArrayList<>();
        SyncReplicationTask task;
        logger.info("Saving sync replication task for project {}...", config.getProjectName());
        task = new SyncReplicationTask();
        task.setSyncReplicationConfigID(config.getId());
        task.setPoolName(config.getPoolName());
        task.setProjectName(config.getProjectName());

        task.setPartnerHostName(config.getPartnerHostName());
        task.setPartnerPoolName(config.getPartnerPoolName());
        task.setPartnerProjectName(config.getPartnerProjectName());

        syncReplicationTaskList.add(task);

        Project p = this.projectService.getProject(config.getLocalDatasetPath(null));
        List<Volume> localVolumeList = getSyncRepVolumeList(p);

        // Iterate over the list and remove the volume whose remote_sync_mode is
        // DISABLE
        Iterator<Volume> volumeItr = localVolumeList.iterator();
        while (volumeItr.hasNext())
        {
            Volume vol = volumeItr.next();
            // The mode is compared without regard to case.
            if (syncReplicationHelperService.getRemoteSyncMode(vol).equalsIgnoreCase("DISABLE"))
            {
                volumeItr.remove();
                continue;
            }
        }

        for (Volume vol : localVolumeList)
        {
            logger.info("Saving sync replication task for volume {}...", vol);
            task = new SyncReplicationTask();
            task.setSyncReplicationConfigID(config.getId());
            task.setPoolName(config.getPoolName());
            task.setProjectName(config.getProjectName());
            task.setDatasetName(vol.getName());

            task.setPartnerHostName(config.getPartnerHostName());
            task.setPartnerPoolName(config.getPartnerPoolName());
            task.setPartnerProjectName(config.getPartnerProjectName());

            syncReplicationTaskList.add(task);
        }

        logger.info("Saving sync replication tasks to db...");
        PoolResource poolResource = this.poolResourceService.getPoolResource(config.getPoolName());
        JdbcSyncReplicationTaskDao taskDao = (JdbcSyncReplicationTaskDao) poolResource.getDao(JdbcSyncReplicationTaskDao.class);

        taskDao.insertAll(syncReplicationTaskList);

        return syncReplicationTaskList;
    }

    /**
     * Builds one task, with exec order 0, that replicates from the partner's latest snapshot up to
     * "preprime_snap". Rollback is forced so the partner can be brought back to that base.
     */
    private List<ReplicationTask> prepareReplicationTaskForPreprime(SyncReplicationTask task, ReplicationConfig replicationConfig, SyncReplicationProcess process) throws Exception
    {
        int execOrder = 0;
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, task.getDatasetName());
        replicationTask.setDstDataSet(task.getPartnerDatasetPath());
        replicationTask.setExecOrder(execOrder++);
        replicationTask.setEndSnapshot("preprime_snap");
        replicationTask.setStartSnapshot((String) invoke("getLatestSnapshot", new Class[] { SyncReplicationTask.class }, new Object[] { task }, process));
        replicationTask.setForceRollback(true);
        // Only volume tasks carry a dataset name, so project-level tasks are never flagged as sync
        // rep.
        if (!StringUtil.isEmpty(task.getDatasetName()))
        {
            replicationTask.setSyncrep(true);
        }
        replicationTaskList.add(replicationTask);
        return replicationTaskList;
    }

    private String runReplicationForSyncRep(ReplicationConfig replicationConfig, List<ReplicationTask> replicationTaskList, SyncReplicationProcess process, SyncReplicationTask task)
    {
        SyncReplicationConfig config = process.getConfig();
        // Each pass reruns the whole replication. Every failure of a retryable kind gets a fresh
        // retry budget, so the outer loop has no cap of its own. It ends only on success or on a
        // rethrown exception.
        while (true)
        {
            try
            {
                logger.trace("Running replication for sync replication config {}", config);
                return runReplicationForSyncReplication(replicationConfig, replicationTaskList, process);
            } catch (SyncRepException e)
            {
                // Only POOL_OFFLINING and NETWORK_ERROR are treated as a lost partner worth
                // waiting for. Every other sync rep error propagates at once.
                if (e.getErrorCode() != SyncRepException.SyncRepErrorCode.POOL_OFFLINING && e.getErrorCode() != SyncRepException.SyncRepErrorCode.NETWORK_ERROR)
                {

                    throw e;
                }
                logger.error("Replication failed for sync replication task {}.", task, e);
                // Check whether the partner path is valid.
                boolean datasetFound = false;
                // With a retry count of zero this loop never runs, so datasetFound stays false and
                // the original exception is rethrown at once.
                for (int i = 0; i < syncReplicationPartnerDisconnectRetryCount; i++)
                {
                    logger.info("Retry count {} to connect partner.", i);
                    try
                    {
                        // The delay property is read as seconds and converted to milliseconds for
                        // Thread.sleep. For example, a count of 5 and a delay of 10 waits up to
                        // about 50 seconds in total before the original failure is rethrown.
                        Thread.sleep(syncReplicationPartnerDisconnectRetryDelay * 1000);
                    } catch (InterruptedException ix)
                    {
                        logger.error("Unable to sleep the thread.", ix);
                    }

                    try
                    {
                        ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
                        // A project-level task has its partner path checked as a project, and a
                        // volume task as a volume. A null result or an exception counts as not
                        // found for that attempt.
                        if (task.isProjectSyncReplicationTask())
                        {
                            Project p = service.getProjectByPath(task.getPartnerDatasetPath());
                            if (p != null)
                            {
                                datasetFound = true;
                                break;
                            }
                        } else
                        {
                            Volume v = service.getVolumeByPath(task.getPartnerDatasetPath());
                            if (v != null)
                            {
                                datasetFound = true;
                                break;
                            }
                        }
                    } catch (Exception ex)
                    {
                        logger.error("Unable to get the partner dataset {}.", task.getPartnerDatasetPath(), ex);
                    }
                }
                if (!datasetFound)
                {
                    throw e;
                }
				// Once the partner is reachable again, the group state is reset to the state
				// recorded in the pool before the replication is rerun.
				SyncReplicationStatus status = syncReplicationHelperService.getSyncrepStatus(config.getPoolName(), config.getGuid());
				if (null != status)
				{
					updateSrgStateToGivenState(config, status.getCurrentState());
				}
			}

			catch (Exception e)
			{
				throw e;
			}
		}
	}



}
