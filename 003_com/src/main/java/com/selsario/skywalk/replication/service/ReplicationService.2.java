package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationOperationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.share.dto.Share;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.util.CloseableList;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;

/**
 * Builds the ordered replication task lists for a project and keeps in-memory registries of active
 * replication processes and operations.
 */
@RemotingDestination
public class ReplicationService implements IReplicationService, ISchedulerInterface, InitializingBean {

    @Logging
    private Logger logger;

    LibZFS libzfs = new LibZFS();

    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    /**
     * Both registries are concurrent maps and are keyed by strings built from the pool name.
     */
    private final Map<String, ReplicationProcess> activeReplicationGroup = new ConcurrentHashMap<>();
    private final Map<String, ReplicationOperationStatus> activeReplicationOperations = new ConcurrentHashMap<>();

    public synchronized void removeFromActiveOperation(Project project) {
        // The key is built from pool and project name. Removing a key that is not present has no
        // effect.
        String projectKey = getOperationKey(project.getPoolName(), project.getProjectName());
        activeReplicationOperations.remove(projectKey);
    }

    /**
     * Replication task spawner
     */
    protected List<ReplicationTask> generateReplicationTasks(ReplicationConfig config, List<SubProject> datasets, String currentSnapshotName) {
        List<ReplicationTask> tasks = new ArrayList<>();
        // One counter is shared by the project, its shares and their nested filesystems, so
        // execOrder is a single global order. With two project auto snapshots and a share with
        // one, the orders are 0–1 for the project autos, 2 for the project's current snapshot, 3
        // for the share auto and 4 for the share's current snapshot.
        int execOrder = 0;
        IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
        // Keys are remote dataset paths. Nested datasets are found under "remoteBase/name".
        Map<String, List<String>> remoteSnapshotMap = targetService.listSnapshot(config.getRemoteBaseDataSetName());

        if (logger.isDebugEnabled()) {
            logger.debug("Snapshot information received from replication target as.");
            Iterator<String> it = remoteSnapshotMap.keySet().iterator();
            while (it.hasNext()) {
                String dn = it.next();
                logger.debug(" dataset: {}", dn);
                logger.debug(" snapshot: ");
                for (String sn : remoteSnapshotMap.get(dn)) {
                    logger.debug(" ---------- : {}", sn);
                }
            }
        }

        // For sparsely replicated datasets, fetch the project's snapshot schedules.
        List<SnapshotSchedule> projectSchedules = null;
        // Schedules are read only for sparse replication. Otherwise null is passed to
        // getAutoSnapshots.
        if (config.isSparse()) {
            logger.debug("fetching snapshot schedules for project:{}", config.getBaseDataSetName());
            JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(config.getPoolName());
            projectSchedules = jdbcSnapshotScheduleDao.getAllSchedulesForProject(config.getBaseDataSetName());
        }
        
        // collect the last replica snapshot successfully replicated, set start snapshot to be last replication snapshot.
        String lastReplicaSnapshot = config.getLastSnapshotName();
        // generate tasks based on the snapshots for the project.
        List<String> remoteSnapshots = remoteSnapshotMap.get(config.getRemoteBaseDataSetName());
        List<String> autoSnapshots = getAutoSnapshots(config.getBaseDataSetName(), lastReplicaSnapshot, 
                config.isSparse(), projectSchedules, remoteSnapshots);
        // determine start snapshot for replication
        String startSnapshot = determineStartSnapshot(config.getBaseDataSetName(), lastReplicaSnapshot, autoSnapshots, remoteSnapshots); 
        logger.debug("project dataset: {} and start snapshot:{}", config.getBaseDataSetName(), startSnapshot);
        ReplicationTask task = null;
        
        // start replicating the project data
        for (String autosnap : autoSnapshots) {
            task = newReplicationTask(config, null);
            // Only the first task of a chain can start empty. After that, startSnapshot holds the
            // previous auto snapshot.
            if (StringUtil.isEmpty(startSnapshot)) {
                task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
            }
            task.setExecOrder(execOrder++);
            task.setEndSnapshot(autosnap);
            task.setStartSnapshot(startSnapshot);
            task.setAutoSnapshot(true);
            tasks.add(task); // runs first before share

            // Chains the tasks so that each auto snapshot becomes the start of the next one. With
            // start S0, auto snapshots A1 and A2 and current snapshot C, the tasks are S0→A1,
            // A1→A2 and A2→C.
            startSnapshot = autosnap;
        }

        // Add the task for the current snapshot of the project.
        task = newReplicationTask(config, null);
        if (StringUtil.isEmpty(startSnapshot)) {
            task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
        }
        // start from the last snapshot found.
        task.setStartSnapshot(startSnapshot);        
        // Every dataset's final task ends at the same current snapshot name, so all datasets reach
        // one common point.
        task.setEndSnapshot(currentSnapshotName);
        // set this flag to create replication-replica snapshot.
        task.setProjectReplicaSnapshot(true);
        // set the order for current snapshot
        task.setExecOrder(execOrder++);
        tasks.add(task);


        // generate the replication tasks for shares
        for (SubProject sp : datasets) {
            String dsName = sp.getZfsDataSetName();
            // Skipped datasets are dropped before any task is created, so they use no execOrder
            // value and leave no gaps.
            if (snapshotHelper.isInconsistent(dsName)) {
                logger.error("Dataset {} is being destroyed.", dsName);
                continue;
            }
            // Don't generate replication tasks for share/LUN that has been migrated out of this pool
            if (sp.isMigrationCompleted()) {
                logger.error("Not replicating migrated dataset {}.", dsName);
                continue;
            }
            // generate task for share or LUN
            if (!config.isReplicable(sp.getName())) {
                continue; // Skip sub projects not configured for replication
            }
            // over-ride schedules for shares, if associated.
            List<SnapshotSchedule> shareSchedules = null;
            if (config.isSparse()) {
                logger.debug("fetching snapshot schedule for share or lun for path:{}", config.getBaseDataSetName());
                JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(config.getPoolName());
                shareSchedules = jdbcSnapshotScheduleDao.getAllSchedulesForShare(sp.getZfsDataSetName());
            }
            // Only a null result falls back to the project schedules. An empty share list is kept
            // and overrides them. When not sparse, both stay null.
            if (shareSchedules == null) {
                shareSchedules = projectSchedules;
            }
            // The lookup key "remoteBase/shareName" matches the destination dataset that
            // newReplicationTask builds for this share. A dataset the target lacks yields null,
            // which determineStartSnapshot treats as full replication.
            remoteSnapshots = remoteSnapshotMap.get(config.getRemoteBaseDataSetName() + "/" + sp.getName());
            autoSnapshots = getAutoSnapshots(dsName, lastReplicaSnapshot, 
                    config.isSparse(), shareSchedules, remoteSnapshots);
            // determine start snapshot for replication
            startSnapshot = determineStartSnapshot(dsName, lastReplicaSnapshot, autoSnapshots, remoteSnapshots);
            logger.debug("share or volume dataset: {} and start snapshot:{}", sp.getName(), startSnapshot);

            // start replicating the share or LUN data
            for (String autosnap : autoSnapshots) {
                task = newReplicationTask(config, sp.getName());
                if (StringUtil.isEmpty(startSnapshot)) {
                    task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
                }
                task.setExecOrder(execOrder++);
                task.setEndSnapshot(autosnap);
                task.setStartSnapshot(startSnapshot);
                task.setAutoSnapshot(true);
                tasks.add(task);

                startSnapshot = autosnap;
            }

            // For each share or LUN
            task = newReplicationTask(config, sp.getName());
            if (StringUtil.isEmpty(startSnapshot)) {
                task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
            }
            // start from the last snapshot found.
            task.setStartSnapshot(startSnapshot);
            task.setEndSnapshot(currentSnapshotName);
            // set the order for this task
            task.setExecOrder(execOrder++);
            tasks.add(task);

            // Repeat this if this is a share
            if (sp instanceof Share) {
                // try-with-resources closes the ZFS handle and the child list even when task
                // building throws.
                try (ZFSObject zfsObject = libzfs.open(sp.getZfsDataSetName())) {
                    // try to get all nested datasets excluding zeroth dataset
                    // which is the same as zfsDataSetName
                    try (CloseableList<ZFSObject> list = zfsObject.filesystems(true)) {
                        for (ZFSObject z : list) {
                            String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                            // Only entries of type "filesystem" get tasks. Other types returned by
                            // the listing are skipped.
                            if (null != type && "filesystem".equals(type)) {
                                DatasetPath datasetPath = new DatasetPath(z.getName());
                                // Target snapshots are keyed by the nested dataset name, while
                                // source auto snapshots use the full dataset path. Nested
                                // filesystems reuse the share's schedules.
                                remoteSnapshots = remoteSnapshotMap.get(config.getRemoteBaseDataSetName() + "/" + datasetPath.getDatasetName());
                                autoSnapshots = getAutoSnapshots(datasetPath.getDatasetPath(), lastReplicaSnapshot, 
                                        config.isSparse(), shareSchedules, remoteSnapshots);
                                // determine start snapshot for replication
                                startSnapshot = determineStartSnapshot(datasetPath.getDatasetPath(), lastReplicaSnapshot, autoSnapshots, remoteSnapshots); 
                                logger.debug("subshare dataset: {} and start snapshot:{}", datasetPath.getDatasetName(), startSnapshot);

                                // start replicating the nested filesystem data
                                for (String autosnap : autoSnapshots) {
                                    task = newReplicationTask(config, datasetPath.getDatasetName());                               
                                    if (StringUtil.isEmpty(startSnapshot)) {
                                        task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
                                    }
                                    task.setExecOrder(execOrder++);
                                    task.setEndSnapshot(autosnap);
                                    task.setStartSnapshot(startSnapshot);
                                    task.setAutoSnapshot(true);
                
                                    tasks.add(task);

                                    startSnapshot = autosnap;
                                }

                                task = newReplicationTask(config, datasetPath.getDatasetName());
                                if (StringUtil.isEmpty(startSnapshot)) {
                                    task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
                                }
                                // start from the last snapshot found.
                                task.setStartSnapshot(startSnapshot);                                
                                task.setEndSnapshot(currentSnapshotName);
                                // set the order for current snapshot
                                task.setExecOrder(execOrder++);
                                tasks.add(task);
                            }
                        }
                    }
                }
            }
        }

        return tasks;
    }

    /**
     * Build replication task for base project dataset with nested filesystems.
     * They are building blocks for zfs send task.
     * The project properties are backed up as well.
     */
    protected List<ReplicationTask> generateReplicationTasks(ReplicationConfig config, List<SubProject> datasets) {
        List<ReplicationTask> tasks = new ArrayList<>();
        ReplicationTask task = null;
        int execOrder = 0;
        // Replicate the project data
        task = newReplicationTask(config, null);
        // This overload sets no start or end snapshots. It creates one task per dataset, with the
        // project first at order 0.
        task.setExecOrder(execOrder++);
        tasks.add(task);

        // Replicate shares data
        for (SubProject sp : datasets) {
            String dsName = sp.getZfsDataSetName();
            if (snapshotHelper.isInconsistent(dsName)) {
                logger.error("Dataset {} is being destroyed.", dsName);
                continue;
            }
            if (!config.isReplicable(sp.getName())) {
                continue; // Skip sub-projects not configured for replication
            }
            // Replicate the corresponding share
            task = newReplicationTask(config, sp.getName());
            task.setExecOrder(execOrder++);
            tasks.add(task);

            // Replicate nested filesystem data
            if (sp instanceof Share) {
                try (ZFSObject zfsObject = libzfs.open(sp.getZfsDataSetName())) {
                    // try to get all nested datasets excluding zeroth dataset
                    // which is the same as zfsDataSetName
                    try (CloseableList<ZFSObject> list = zfsObject.filesystems(true)) {
                        for (ZFSObject z : list) {
                            String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                            if (null != type && "filesystem".equals(type)) {
                                DatasetPath datasetPath = new DatasetPath(z.getName());
                                task = newReplicationTask(config, datasetPath.getDatasetName());
                                task.setExecOrder(execOrder++);
                                tasks.add(task);
                            }
                        }
                    }
                }
            }
        }
        return tasks;
    }

    /**
     * This method will return the instance of ReplicationTargetService
     *
     * @param arrayGuid
     * @param remoteHost
     */
    public IReplicationTargetService getReplicationTargetService(String arrayGuid, String remoteHost) {
        return replicationConfigService.getTargetService(arrayGuid, remoteHost, IReplicationTargetService.class);
    }
    
    protected void determinReplicationTask(ReplicationConfig config, ReplicationTask task, List<String> remoteSnapshots) {
    	String msg = null;
        String lastReplicationSnapshot = config.getLastSnapshotName();
        boolean isFirst = StringUtil.isEmpty(lastReplicationSnapshot);

        logger.trace("Detemine task {} with target has remote snapshots {}.", task, remoteSnapshots);

        // Rollback is on by default and is cleared only when an incremental start is found, so
        // every full-replication exit leaves it set.
        task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
        String datasetOrigin = snapshotHelper.getOrigin(task.getSrcDataSet());
        // True when the dataset has no clone origin.
        boolean hasOrigin = StringUtil.isEmpty(datasetOrigin);
        if (isFirst && !hasOrigin) {
            logger.debug("Replication task {} without previous run from source.", task);
            task.setStartSnapshot(null); // Start with full replication.
            return;
        }
        // Determine incremental replication start snapshot
        if (null == remoteSnapshots || remoteSnapshots.size() == 0) {
            // Target doesn't know about the source dataset. Assume full replication
            logger.debug("Full replication for task {} as target doesn't exist or no snapshot at target.", task);
            task.setStartSnapshot(null);
            return;
        }

        // Target do know about the source dataset have at least one snapshot. 
        // See if there is a snapshot current to it.
        // From reverse for latest.
        if (snapshotHelper.snapshotExists(task.getSrcDataSet(), lastReplicationSnapshot)) {
            logger.trace("Replication source snapshot '{}@{}' exists", task.getSrcDataSet(), lastReplicationSnapshot);
            for (int i = remoteSnapshots.size() - 1; i >= 0; i--) {
                if (lastReplicationSnapshot.equals(remoteSnapshots.get(i))) {
                    task.setForceRollback(false);
                    task.setStartSnapshot(remoteSnapshots.get(i));
                    logger.debug("Found the matching snapshot {} for incremental replication task {}.", lastReplicationSnapshot, task);
                    return;
                }
            }
        }

        // Otherwise start from the clone origin snapshot if the target holds its replica.
        if (!StringUtil.isEmpty(datasetOrigin) && snapshotHelper.datasetExists(datasetOrigin)) {
            logger.trace("Replication source snapshot origin '{}@{}' exists", task.getSrcDataSet(), datasetOrigin);

            String replicaDataset = DatasetPath.buildDatasetPath(datasetOrigin, "Replica");
            // Even though it is replica, will use same interface
            IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
            if (targetService.snapshotExists(replicaDataset)) {
            		// datasetOrigin: <pool>/<dataset>@<snapshot>
            		String[] names = datasetOrigin.split("@");
            		if (names.length > 1) {
            			String originSnapshotId = names[1];
            			task.setForceRollback(false);
                        task.setStartSnapshot(originSnapshotId);
                        task.setCloneOrigin(datasetOrigin);
                        
                        logger.debug("Found the matching snapshot {} for incremental replication task {}.", originSnapshotId, task);
                        return;
            		}
            }
        }

        // Fail to find start snapshot for task.
        msg = "Failed to find matching snapshots for incremental replication for " + task + ".";
        logger.warn("{}", msg);
        
        // The rollback flag set at the start is still on here.
        task.setStartSnapshot(null); // Fall back to full replication.
        return;
    }

    /**
     * Finds the snapshot to start incremental replication of a dataset from.
     * Returns null when full replication is needed.
     */
    protected String determineStartSnapshot(String baseDsName, String lastReplicaSnapshot, List<String> autoSnapshots,
            List<String> remoteSnapshots) {
        logger.trace("Determine StartSnapshot for baseDsName:{} with lastReplicaSnapshot:{}.", baseDsName, lastReplicaSnapshot);
        String datasetOrigin = snapshotHelper.getOrigin(baseDsName);
        boolean hasNoOrigin = StringUtil.isEmpty(datasetOrigin);
        boolean isFirst = StringUtil.isEmpty(lastReplicaSnapshot);
        // A dataset that was never replicated and is not a clone always gets full replication.
        if (isFirst && hasNoOrigin) {
            logger.debug("baseDsName:{} without previous run from source and has no origin.", baseDsName);
            return null;
        }
        if (null != remoteSnapshots && remoteSnapshots.size() != 0) {
            if (snapshotHelper.snapshotExists(baseDsName, lastReplicaSnapshot)) {
                logger.trace("Replication source snapshot '{}@{}' exists", baseDsName, lastReplicaSnapshot);
                // From reverse for latest.
                for (int i = remoteSnapshots.size() - 1; i >= 0; i--) {
                    // Scans newest-first. Any match returns the same name as lastReplicaSnapshot.
                    if (lastReplicaSnapshot.equals(remoteSnapshots.get(i))) {
                        logger.debug("Found the matching snapshot {} for incremental replication baseDsName {}.", lastReplicaSnapshot, baseDsName);
                        return remoteSnapshots.get(i);
                    }
                }
                logger.debug("last replication snapshot {} for baseDsName {} not found on target. check auto snapshots.", lastReplicaSnapshot, baseDsName);
                // Falls back to the newest target snapshot that still exists on the source. With
                // target [a, b, c] and source holding a and b, the result is b.
                for (int i = remoteSnapshots.size() - 1; i >= 0; i--) {
                    if (snapshotHelper.snapshotExists(baseDsName, remoteSnapshots.get(i))) {
                        logger.debug("Found the matching auto snapshot {} for incremental replication baseDsName {}.", remoteSnapshots.get(i), baseDsName);
                        return remoteSnapshots.get(i);
                    }
                }
            } else {
                logger.debug("last replication snapshot {} for baseDsName {} not found on source. check auto snapshots.", lastReplicaSnapshot, baseDsName);
                for (int i = remoteSnapshots.size() - 1; i >= 0; i--) {
                    if (snapshotHelper.snapshotExists(baseDsName, remoteSnapshots.get(i))) {
                        logger.debug("Found the matching auto snapshot {} for incremental replication baseDsName {}.", remoteSnapshots.get(i), baseDsName);
                        return remoteSnapshots.get(i);
                    }
                }
            }
            // Null means full replication. The task builders then set force rollback because the
            // start is empty.
            logger.warn("Failed to find matching snapshots for incremental replication for {}.", baseDsName);
            return null;
        }
        logger.debug("Full replication for baseDsName {} as target doesn't exist or no snapshot at target.", baseDsName);
        return null;
    }

    /**
     * Sets the start snapshot of the task to the latest target snapshot that also exists
     * on the source, and saves the task.
     */
    public void setStartingSnapshot(ReplicationTask task, ReplicationConfig config) {
        logger.debug("Find the matching incremental snapshot for the current task:{}", task);
        IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
        Map<String, List<String>> remoteSnapshotMap = targetService.listSnapshot(task.getDstDataSet());
        List<String> remoteSnapshots = remoteSnapshotMap.get(task.getDstDataSet());
        String lastReplicationSnapshot = config.getLastSnapshotName();
        String startingSnapshot = null;
        // With no target list, no start is chosen and rollback is forced below.
        if (remoteSnapshots != null) {
            int lastReplicationSnapshotPosition = 0;
            if (!StringUtil.isEmpty(lastReplicationSnapshot)) {
                lastReplicationSnapshotPosition = remoteSnapshots.indexOf(lastReplicationSnapshot);
                if (lastReplicationSnapshotPosition < 0) {
                    lastReplicationSnapshotPosition = 0;
                }
            }
            // Search from the latest snapshot down to the last replicated one.
            for (int i = remoteSnapshots.size() - 1; i >= lastReplicationSnapshotPosition; i--) {
                if (snapshotHelper.snapshotExists(task.getSrcDataSet(), remoteSnapshots.get(i))) {
                    logger.debug("Found the matching remote snapshot {} to incremental replication for the dataset {}.", remoteSnapshots.get(i), task.getSrcDataSet());
                    startingSnapshot = remoteSnapshots.get(i);
                    break;
                }
            }
        }
        // Rollback is only ever raised here. When a start snapshot is found, the task keeps
        // whatever rollback flag it already had.
        if (StringUtil.isEmpty(startingSnapshot)) {
            task.setForceRollback(true);
        }
        task.setStartSnapshot(startingSnapshot);
        // Persists the task only after the start snapshot and rollback flag are final.
        synchReplicationTaskToDb(task);
        logger.debug("Task:{} staring snapshot:{}", task, startingSnapshot);
    }

    /**
     * This method will generate a new replication task, it will be used from
     * generateReplicationTasks.
     *
     * @param config
     * @param ds
     */
    public ReplicationTask newReplicationTask(ReplicationConfig config, String ds) {
        ReplicationTask task = new ReplicationTask();

        // set the replication task properties...
        task.setDstHostName(config.getRemoteHost());
        if (null != ds) {
            // A base of "pool/proj" and ds "share1" give "pool/proj/share1". A null ds targets the
            // project dataset itself.
            task.setSrcDataSet(config.getBaseDataSetName() + "/" + ds);
            task.setDstDataSet(config.getRemoteBaseDataSetName() + "/" + ds);
        } else {
            task.setSrcDataSet(config.getBaseDataSetName());
            task.setDstDataSet(config.getRemoteBaseDataSetName());
        }
        task.setReplicationConfigId(config.getId());
        // The channel is marked secured only for the SECURE option.
        task.setSecured(config.getChannelOption() == ReplicationConfig.ChannelOption.SECURE);
        if (!ReplicationConfig.CompressionOption.PLAN.equals(config.getCompressionOption())) {
            logger.trace("Ignoring compression setting: {}.", config.getCompressionOption().name());
        }
        // Always use plain compression.
        task.setCompression(ReplicationConfig.CompressionOption.PLAN);
        task.setDedup(config.isDedup());
        task.setCompleted(false);
        task.setIncludeSnapshot(false);
        //Set send properties by default...
        task.setProperties((true));
        task.setPreferredIp(config.getPreferredIp());

        return task;
    }

    /**
     * This method will return the current running replication task if any..
     *
     * @param config
     */
    @Override
    @AutoForward
    public ReplicationTask getCurrentRunningTask(ReplicationConfig config) {
    	Long id = config.getId();	
    	// Active processes are keyed by pool and config id, not by project name.
    	String compositeKey = getCompositeKey(config.getPoolName(), id);

        logger.debug("Get current running replication task for config project={}", config.getBaseDataSetName());

        ReplicationTask currentTask = null;
        // Locks the same monitor as removeFromActiveOperation. Returns null when no process,
        // config or current task is registered for the key.
        synchronized (this) {
            ReplicationProcess process = activeReplicationGroup.get(compositeKey);
            if (process != null && process.getConfig() != null) {
                currentTask = process.getConfig().getCurrentTask();
                if (currentTask != null) {
                    logger.trace("Current running task percent completed:{} and Estimated TimeCompletion:{}.", currentTask.getPercentCompleted(), currentTask.getEstimatedCompletionTime());
                }
            }

        }

        return currentTask;
    }
}
