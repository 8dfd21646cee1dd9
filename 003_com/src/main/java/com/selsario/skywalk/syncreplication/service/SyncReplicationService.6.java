package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationProcess;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationTask;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, ISyncReplicationService {

    @Autowired
    private ReplicationService replicationService;

    @Autowired
    private ReplicationConfigService replicationConfigService;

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

    /**
     * Minutes. The converge checks multiply it by 60 * 1000.
     */
    @Value("${syncrep.converge.time.threshold}")
    public  long syncReplicationConvergeTimeThreshold;

    /**
     * Parsed with Boolean.parseBoolean. It gates only the repeat in sendHistoricalSnapRecursively.
     */
    @Value("${syncrep.converge.logic.enabled}")
    public  String syncReplicationConvergeEnabled;


    /**
     * Builds a source-side config for this task. A random config GUID is drawn on every call, so
     * each call yields a distinct config. The remote base dataset is built from the partner pool,
     * "Local" and the partner project.
     */
    private ReplicationConfig prepareReplicationConfig(final SyncReplicationTask task) {
        Project project = projectService.findProject(task.getPoolName(), task.getProjectName(), true);
        ReplicationConfig config = new ReplicationConfig();
        config.setRemoteHost(task.getPartnerHostName());
        List<String> includedDataSet = new ArrayList<>();
        if(!StringUtil.isEmpty(task.getDatasetName())){
            includedDataSet.add(task.getDatasetName());
        }
        config.setIncludedDataSetList(includedDataSet);
        config.setProjectGuid(project.getGuid());
        config.setPoolName(task.getPoolName());
        config.setProjectName(task.getProjectName());
        config.setRemotePoolName(task.getPartnerPoolName());
        config.setRemoteProjectName(task.getPartnerProjectName());
        config.setBaseDataSetName(project.getZfsDataSetName());
        config.setRemoteBaseDataSetName(task.getPartnerPoolName() + "/" + "Local" + "/" + task.getPartnerProjectName());
        config.setActiveSourceGuid(clusterService.getManagementGuid());
        config.setConfigGuid(UUID.randomUUID().toString());
        config.setScopeOption(ReplicationConfig.ScopeOption.SYNC_REPLICATION);
        config.setChannelOption(ReplicationConfig.ChannelOption.SECURE);
        config.setCompressionOption(ReplicationConfig.CompressionOption.PLAN);
        config.setSourceRole(true);
        return config;
    }

    /**
     * Prepare one {@code ReplicationTask} per snapshot for the dataset of {@code task}.
     *
     * @param replicationConfig a replication configuration object
     * @param lastHistoricalSnap snapshot the first task starts from
     * @param snapshotNameList list of historical snapshot names
     * @return list of {@code ReplicationTask} object
     *
     */
    private List<ReplicationTask> prepareReplicationTask(final SyncReplicationTask task, final ReplicationConfig replicationConfig, final String lastHistoricalSnap,
            final List<String> snapshotNameList) {
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        int execOrder = 0;
        // Tasks form a chain in which each starts where the previous one ended. Example:
        // lastHistoricalSnap s1 and list [s2, s3] give s1 to s2 with order 0, then s2 to s3 with
        // order 1. An empty list gives no tasks. A null lastHistoricalSnap leaves the first task
        // without a start snapshot.
        String startSnapshot = lastHistoricalSnap;
        for(String snapshotName : snapshotNameList) {
            ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, task.getDatasetName());
            replicationTask.setExecOrder(execOrder++);
            replicationTask.setEndSnapshot(snapshotName);
            replicationTask.setStartSnapshot(startSnapshot);
            replicationTask.setForceRollback(true);
            // The syncrep flag is set only for a named dataset. An empty dataset name also leaves
            // the included list in the config empty.
            if(!StringUtil.isEmpty(task.getDatasetName())){
                replicationTask.setSyncrep(true);
            }
            startSnapshot = replicationTask.getEndSnapshot();
            replicationTaskList.add(replicationTask);
        }
        return replicationTaskList;
    }

    /**
     * Runs one sync replication in this order: optional resync cleanup, historical sends,
     * pre-prime sends repeated until one is fast enough, then the prime send.
     */
    private void runSyncReplicationTask(final SyncReplicationTask task, final SyncReplicationConfig config, final SyncReplicationProcess process, boolean resume, boolean reSync) throws Exception {
        // The resume argument is overwritten here, so from this point resume is true exactly when
        // reSync is true, both for abortOldReplicationRecvProcess and for every send below.
        resume = reSync;
        // Stays null if the partner cannot be reached here. The lookup inside the loop is not
        // guarded, so a failure there ends the run with an exception instead.
        ISyncReplicationPartnerService partnerService = null;
        try {
            partnerService = getSyncReplicationPartnerService("", task.getPartnerHostName());
        } catch (Exception e1) {
            logger.error("Unable to reach partner.");
        }

        if(resume) {
            logger.info("Aborting old replication recv process.");
            abortOldReplicationRecvProcess(config, task);
        }

        checkSyncReplicationProcessInterrupt(process);

        String lastHistoricalSnap = null;
        List<String> snapshotNameList = new ArrayList<>();

        boolean done = false, firstTime = true;
        Duration timeTaken = null;

        do {

            checkSyncReplicationProcessInterrupt(process);
            ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", task.getPartnerHostName());
            if(reSync) {
                try {
                    // On resync, pre-prime and prime snapshots left on either side are removed so
                    // the next chain starts from a common historical snapshot. Any failure in this
                    // block is only logged, and the pass continues.
                    boolean prePrimeExistsAtPartner = service.getSnapshotByName(task.getPartnerDatasetPath(), "preprime_snap");
                    boolean primeExistsAtPartner = service.getSnapshotByName(task.getPartnerDatasetPath(), "prime-snap");
                    boolean prePrimeExistsAtLocal = libzfs_2.exists(task.getLocalDatasetPath() + "@" + "preprime_snap");
                    boolean primeExistsAtLocal = libzfs_2.exists(task.getLocalDatasetPath() + "@" + "prime-snap");

                    logger.info("In resync, deleting pre-prime and prime snapshot to maintain sequence.");
                    logger.info("prePrimeExistsAtLocal: " + prePrimeExistsAtLocal);
                    logger.info("prePrimeExistsAtPartner: " + prePrimeExistsAtPartner);
                    logger.info("primeExistsAtLocal: " + primeExistsAtLocal);
                    logger.info("primeExistsAtPartner: " + primeExistsAtPartner);

                    // Leftover replication tasks and config for the dataset are dropped only if
                    // some pre-prime or prime snapshot survives on either side.
                    if(prePrimeExistsAtLocal || prePrimeExistsAtPartner || primeExistsAtLocal || primeExistsAtPartner) {
                        PoolResource poolResource 	 			  		= poolResourceService.getPoolResource(task.getPoolName());
                        JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);
                        ReplicationConfig repConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(), new ArrayList<String>(Arrays.asList(task.getDatasetName())));
                        try {
                            service.removeRecvCheckPointFromZvol(task.getPartnerDatasetPath());
                        } catch (Exception e) {
                            logger.error("Error happened while removing recv checkpoint from zVol.", e);
                        }
                        if(null != repConfig){
                            List<ReplicationTask> replicationTaskList = replicationTaskDao.findByConfigId(repConfig.getId());
                            logger.info("replicationTask List size : "+replicationTaskList.size());
                            replicationService.deleteReplicationTaskDatabase(repConfig, replicationTaskList);
                            replicationConfigService.deleteConfig(repConfig);
                        }
                    }

                    if(prePrimeExistsAtLocal) {
                        logger.debug("deleting pre-prime snapshot at local.");
                        syncReplicationHelperService.deleteZebiSnapshot(task.getLocalDatasetPath() + "@" + "preprime_snap", true);
                    }
                    if(prePrimeExistsAtPartner) {
                        logger.debug("deleting pre-prime snapshot at partner.");
                        service.deleteZebiSnapshotInPartner(task.getPartnerDatasetPath() + "@" + "preprime_snap", true);
                    }
                    if(primeExistsAtLocal) {
                        logger.debug("deleting prime snapshot at local.");
                        syncReplicationHelperService.deleteZebiSnapshot(task.getLocalDatasetPath() + "@" + "prime-snap", true);
                    }
                    if(primeExistsAtPartner) {
                        logger.debug("deleting prime snapshot at partner.");
                        service.deleteZebiSnapshotInPartner(task.getPartnerDatasetPath() + "@" + "prime-snap", true);
                    }
                }catch(Exception e) {
                    logger.error("Unable to remove pre-prime and prime to maintain consistency.");
                }
            }

            snapshotNameList = syncReplicationHelperService.getSnapshotNameList(task.getLocalDatasetPath());

            // Without reSync, lastHistoricalSnap keeps the value from the previous pass, which is
            // null on the first, so a fresh run sends every local snapshot.
            if(reSync) {
                // get the latest snapshot the dataset has in common with the partner.
                lastHistoricalSnap = service.getLatestCommonSnapAtPartner(task.getPartnerDatasetPath(), snapshotNameList, config);
                logger.info("Latest common snapshot : {} ", lastHistoricalSnap);
            }

            Collections.reverse(snapshotNameList);

            // drop the snapshots up to and including the last one already sent
            if(lastHistoricalSnap != null) {
                // indexOf gives -1 when the last sent snapshot is not in the list, so nothing is
                // dropped. Example: reversed list [a, b, c, d] with last sent b gives index 1 and
                // two removals, leaving [c, d].
                int length = snapshotNameList.indexOf(lastHistoricalSnap);
                for(int i=0;i<=length;i++){
                    snapshotNameList.remove(0);
                }
            }

            checkSyncReplicationProcessInterrupt(process);

            // The first pass never exits here, even with nothing to send, so the pre-prime step
            // runs at least once.
            if(snapshotNameList.size() <= 0 && !firstTime) {
                done = true;
            }else{
                // Historical snapshots are sent only while neither prime-snap nor preprime_snap
                // exists locally. Once either exists, a pass goes straight to the pre-prime and
                // prime steps.
                if(snapshotNameList.size() > 0 && !libzfs_2.exists(task.getLocalDatasetPath() + "@" + "prime-snap") &&
                        !libzfs_2.exists(task.getLocalDatasetPath() + "@" + "preprime_snap")) {
                    lastHistoricalSnap = sendHistoricalSnapRecursively(task, config, process, resume, reSync, lastHistoricalSnap);
                }

                checkSyncReplicationProcessInterrupt(process);

                // The partner's receive checkpoint is cleared before every pre-prime send.
                // Failures are only logged.
                try {
                    service.removeRecvCheckPointFromZvol(task.getPartnerDatasetPath());
                }catch(Exception e) {
                    logger.error("Error happened while removing recv checkpoint from zVol.", e);
                }
                if(firstTime || snapshotNameList.size() > 0 ) {
                    if(!libzfs_2.exists(task.getLocalDatasetPath() + "@" + "prime-snap")) {
                        Instant start = Instant.now();
                        // Whatever this send returns becomes the start of the prime snapshot
                        // transfer after the loop.
                        lastHistoricalSnap = sendPreprimeSnapshot(task, process, resume);
                        Instant end = Instant.now();
                        timeTaken =  Duration.between(start, end);
                        logger.info("Total time taken to send the pre-prime snapshot is {} .",timeTaken.toMillis());
                        firstTime = false;
                    }

                    checkSyncReplicationProcessInterrupt(process);

                    // stop looping once the pre-prime transfer was faster than the threshold (in minutes)
                    if(null == timeTaken || timeTaken != null && timeTaken.toMillis() < (syncReplicationConvergeTimeThreshold * 60 * 1000)){
                        done = true;
                    }
                }
            }

        }while(!done);

        checkSyncReplicationProcessInterrupt(process);

        // The same clearing happens before the prime send, through the handle fetched before the
        // loop.
        try {
             partnerService.removeRecvCheckPointFromZvol(task.getPartnerDatasetPath());
        }catch(Exception e) {
            logger.error("Error happened while removing recv checkpoint from zVol.", e);
        }

        // The prime transfer starts from the last snapshot returned by the final historical or
        // pre-prime send.
        sendPrimeSnapshot(task, lastHistoricalSnap, process, resume);
    }

    /**
     * Only feeds the debug log. It is static and never reset, so it counts calls across all tasks.
     */
    public static int counter = 0;

    /**
     * Sends the local snapshots newer than lastHistoricalSnap and returns the last one sent. It
     * repeats while each round runs slower than the threshold, so snapshots made during one round
     * go out in the next. It returns lastHistoricalSnap unchanged when no snapshot is newer or
     * prime-snap exists.
     */
    private String sendHistoricalSnapRecursively(SyncReplicationTask task, SyncReplicationConfig config, SyncReplicationProcess process,
            boolean resume, boolean reSync, String lastHistoricalSnap) {
        logger.debug("sending Historical Snapshot :: counter : " + (counter++));
        Duration timeTaken = null;
        List<String> snapshotNameList = syncReplicationHelperService.getSnapshotNameList(task.getLocalDatasetPath());
        Collections.reverse(snapshotNameList);

        if(lastHistoricalSnap != null) {
            int length = snapshotNameList.indexOf(lastHistoricalSnap);
            for(int i=0;i<=length;i++){
                snapshotNameList.remove(0);
            }
        }

        if(snapshotNameList.size() > 0 && !libzfs_2.exists(task.getLocalDatasetPath() + "@" + "prime-snap")) {
            Instant start = Instant.now();
            lastHistoricalSnap = sendHistoricalSnapshots(task, process, resume, lastHistoricalSnap, snapshotNameList);
            Instant end = Instant.now();
            timeTaken =  Duration.between(start, end);
            logger.info("Total time taken to send the pre-prime snapshot is {} .",timeTaken.toMillis());
        }

        // repeat while the transfer took longer than the threshold (in minutes)
        if((Boolean.parseBoolean(syncReplicationConvergeEnabled)) && (null != timeTaken && timeTaken.toMillis() > (syncReplicationConvergeTimeThreshold * 60 * 1000))){
            lastHistoricalSnap = sendHistoricalSnapRecursively(task, config, process, resume, reSync, lastHistoricalSnap);
        }
        return lastHistoricalSnap;
    }

    private JdbcReplicationTaskDao getJdbcReplicationTaskDaoInstance(final String poolName) {
        final PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        final JdbcReplicationTaskDao dao = poolResource.getDao(JdbcReplicationTaskDao.class);
        return dao;
    }

    private String sendHistoricalSnapshots(SyncReplicationTask task, SyncReplicationProcess process, boolean resume, String lastHistoricalSnap,
            List<String> snapshotNameList) {
        logger.info("Start sending historical snapshots for {}", task.getLocalDatasetPath());
        PoolResource poolResource 	 			  = poolResourceService.getPoolResource(task.getPoolName());
        JdbcReplicationConfigDao replicationConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
        JdbcReplicationTaskDao replicationTaskDao = poolResource.getDao(JdbcReplicationTaskDao.class);
        ReplicationConfig replicationConfig = null;
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        //if it is the fresh run, then create replication config and save in to db
        if(!resume) {
            //prepare Replication Config object.
            replicationConfig = prepareReplicationConfig(task);
            logger.debug("Saving replication config to db for {}: ", task.getLocalDatasetPath());
            replicationConfig = replicationConfigDao.insert(replicationConfig);
            //prepare Replication Tasks object.
            replicationTaskList = prepareReplicationTask(task, replicationConfig, lastHistoricalSnap, snapshotNameList);
            logger.debug("Saving replication tasks to db for {}: {}", task.getLocalDatasetPath(), replicationTaskList);
            // save replication tasks to local pool db.
            try {
                // Fetched by the config's pool name, which prepareReplicationConfig sets from the
                // task, so this is the same pool as the DAOs above.
                final JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                dao.insert(replicationTaskList);
            } catch (RuntimeException ex) {
                String message = "Failed to record replication (dataset:\'" + replicationConfig.getBaseDataSetName() +
                        "\' Remote:\'" + replicationConfig.getRemoteHost() + "\') tasks to database";
                logger.error(message);
                // The config inserted above is left in the database on this path.
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
            }
        } else {
            logger.debug("Since resume is true, loading replication config  and replication tasks from  db for \'{}\' ", task.getLocalDatasetPath());
            // The lookup is by pool, project and dataset. If nothing is found, a new config is
            // inserted.
            replicationConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(), new ArrayList<String>(Arrays.asList(task.getDatasetName())));

            if(replicationConfig == null){
                //prepare Replication Config object.
                replicationConfig = prepareReplicationConfig(task);
                logger.debug("Saving replication config to db for {} ", task.getLocalDatasetPath());
                replicationConfig = replicationConfigDao.insert(replicationConfig);
            }

            // On resume, stored tasks win. The snapshot list passed in is used only when no task
            // is stored for this config.
            replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());

            if(replicationTaskList.size() == 0){
                //prepare Replication Tasks object.
                replicationTaskList =  prepareReplicationTask(task, replicationConfig, lastHistoricalSnap, snapshotNameList);

                logger.debug("Saving replication tasks to db for {}: {}", task.getLocalDatasetPath(), replicationTaskList);

                // save replication tasks to local pool db.
                try {
                    final JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                    dao.insert(replicationTaskList);
                } catch (RuntimeException ex) {
                    String message = "Failed to record replication (dataset:\'" + replicationConfig.getBaseDataSetName() +
                            "\' Remote:\'" + replicationConfig.getRemoteHost() + "\') tasks to database";
                    logger.error(message);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
                }
            }
        }

        checkSyncReplicationProcessInterrupt(process);

        String lastSnapshot = runReplicationForSyncRep(replicationConfig, replicationTaskList, process, task);
        // Tasks and config are deleted only after the transfer returns. If it throws, both stay in
        // the database, where the resume branch above reads them back.
        replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);
        logger.info("Replication completed for {}. Deleting replication config for historical and pre-prime snapshot from db.", task.getLocalDatasetPath());
        replicationConfigService.deleteConfig(replicationConfig);

        return lastSnapshot;
    }

    /**
     * Takes preprime_snap if it is missing and replicates it to the partner through a stored
     * config and task list. It then deletes them and returns the last snapshot the transfer
     * reports.
     */
    private String sendPreprimeSnapshot(SyncReplicationTask task, SyncReplicationProcess process, boolean resume) throws Exception {

        String preprimeSnap = "preprime_snap";
        logger.info("Start taking preprime snapshot with name {}...", preprimeSnap);

        PoolResource poolResource 	 			   = poolResourceService.getPoolResource(task.getPoolName());
        JdbcReplicationConfigDao replicationConfigDao  = poolResource.getDao(JdbcReplicationConfigDao.class);
        JdbcReplicationTaskDao replicationTaskDao  = poolResource.getDao(JdbcReplicationTaskDao.class);

        checkSyncReplicationProcessInterrupt(process);

        // Step 1: take preprime snapshot at source.
        ReplicationConfig replicationConfig = null;
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        // An existing preprime_snap is reused rather than recreated.
        if(!libzfs_2.exists(task.getLocalDatasetPath() + "@" + "preprime_snap")) {
            ZFSObject z = libzfs_2.open(task.getLocalDatasetPath());
            ZFSSnapshot snapshot = z.createSnapshot(preprimeSnap, false);
            // The quiesce result is recorded while the snapshot handle is still open, because its
            // name is read from it. Both handles are released afterwards.
            snapshotService.setQuiesceResult(snapshot.getName(),"no", "");
            snapshot.dispose();
            z.dispose();
        }else {
            logger.info("Preprime snapshot already exists on source dataset {}.", task.getLocalDatasetPath() );
        }

        // Step 2: prepare or load the replication config and tasks.
        if(!resume){
            //prepare Replication Config object.
            replicationConfig = prepareReplicationConfig(task);
            logger.debug("Saving replication config for preprime snapshot to db for {}: ", task.getLocalDatasetPath());
            replicationConfig = replicationConfigDao.insert(replicationConfig);
            //prepare Replication Tasks object.
            replicationTaskList = prepareReplicationTaskForPreprime(task, replicationConfig, process);

            logger.debug("Saving replication tasks for preprime snapshot to db for {}: {}", task.getLocalDatasetPath(), replicationTaskList);

            // save replication tasks to local pool db.
            try {
                final JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                dao.insert(replicationTaskList);
            } catch (RuntimeException ex) {
                String message = "Failed to record replication (dataset:\'" + replicationConfig.getBaseDataSetName() +
                        "\' Remote:\'" + replicationConfig.getRemoteHost() + "\') tasks to database";
                logger.error(message);
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
            }
        } else {
            logger.debug("Since resume is true, loading replication config  and replication tasks from  db for \'{}\' ", task.getLocalDatasetPath());
            replicationConfig = getReplicationConfigForSourceDataset(task.getPoolName(), task.getProjectName(), new ArrayList<String>(Arrays.asList(task.getDatasetName())));

            if(replicationConfig == null){
                //prepare Replication Config object.
                replicationConfig = prepareReplicationConfig(task);
                logger.debug("Saving replication config to db for {} ", task.getLocalDatasetPath());
                replicationConfig = replicationConfigDao.insert(replicationConfig);
            }

            logger.debug("Since resume is true, loading replication tasks from db for {}.", task.getLocalDatasetPath());
            replicationTaskList = replicationTaskDao.findByConfigId(replicationConfig.getId());

            if(replicationTaskList.size() == 0){
                //prepare Replication Tasks object.
                replicationTaskList = prepareReplicationTaskForPreprime(task, replicationConfig, process);

                logger.debug("Saving replication tasks for preprime snapshot to db for {}: {}", task.getLocalDatasetPath(), replicationTaskList);

                // save replication tasks to local pool db.
                try {
                    final JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
                    dao.insert(replicationTaskList);
                } catch (RuntimeException ex) {
                    String message = "Failed to record replication (dataset:\'" + replicationConfig.getBaseDataSetName() +
                            "\' Remote:\'" + replicationConfig.getRemoteHost() + "\') tasks to database";
                    logger.error(message);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
                }
            }
        }

        checkSyncReplicationProcessInterrupt(process);

        // Step 3: run replication for the source dataset.
        String lastSnapshot = runReplicationForSyncRep(replicationConfig, replicationTaskList, process, task);
        logger.info("Replication completed for preprime snapshot for  {}. Deleting replication config for preprime snapshot from db.", task.getLocalDatasetPath());
        replicationConfigService.deleteConfig(replicationConfig);

        replicationService.deleteReplicationTaskDatabase(replicationConfig, replicationTaskList);
        return lastSnapshot;
    }

}
