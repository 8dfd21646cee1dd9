/*
 * Runs scheduled cleanup of replica snapshots on source projects and maintains the per-pool
 * replica retention records that drive it. run refuses a token that is already queued or running,
 * marks it active and hands a cleaner to a single-thread executor. Under the system role, the
 * cleaner walks each pool that is not cooling off and takes the project GUIDs the retention DAO
 * reports as cleanable. It then deletes each project's replica snapshots except those in progress
 * or last replicated, and drops the project's retention rows. cleanResolveConflictSnaphots
 * separately destroys week-old conflict snapshots, optionally through child filesystems.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.PoolStoppableChecker;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.dao.JdbcReplicaRetentionDao;
import com.selsario.skywalk.replication.dto.ReplicaRetention;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import com.selsario.skywalk.service.scheduler.SnapshotCleanerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("replicationSourceService")
public class ReplicationSourceService implements ISchedulerInterface, IReplicationSourceService {
    public static final String WORKER_TYPE = "Replication";
    @Logging
    private Logger logger;

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    @Autowired
    private PoolService poolService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private AuthenticationService authService;
    @Autowired
    private SnapshotCleanerService snapshotCleanerService;
    
    /**
     * Created in startService and set to null in stopService, so run before start or after stop
     * fails with a NullPointerException.
     */
    private ExecutorService singleThreadExec;

    /**
     * One LibZFS handle shared by every call on this service.
     */
    LibZFS libzfs = new LibZFS();

    
    /**
     * Static, so shared by all instances; holds tokens of cleanups that are queued or running.
     * Every access goes through the three static synchronized methods, which lock the class
     * object.
     */
    private static final HashSet<String> ACTIVE_TOKEN_SET = new HashSet<String>();

    private synchronized static boolean isTokenActive(String token) {
        return ACTIVE_TOKEN_SET.contains(token);
    }

    private synchronized static void addTokenToActiveSet(String token) {
        ACTIVE_TOKEN_SET.add(token);
    }

    private synchronized static void removeTokenFromActiveSet(String token) {
        ACTIVE_TOKEN_SET.remove(token);
    }

    @PostInitialize
    public void startService() {
        logger.debug("Inside the startService method of ReplicationSourceService");
        singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("RPS"));
    }

    @PreDestroy
    public void stopService() {
        singleThreadExec.shutdown();
        singleThreadExec = null;
    }

    @Override
    public void run(String token, String poolName) {
        logger.trace("Inside run method of ReplicationSourceService");
        // A second run with the same token while the first is queued or running is refused;
        // different tokens are each queued.
        if (isTokenActive(token))
            throw new RunnerNotReadyException();

        addTokenToActiveSet(token);
        // With one worker thread, cleanups for different tokens run strictly one after another.
        singleThreadExec.execute(new ReplicationSourceSnapshotCleaner(token));
    }

    private class ReplicationSourceSnapshotCleaner implements Runnable {
        private final String token;

        public ReplicationSourceSnapshotCleaner(String token) {
            this.token = token;
        }

        @Override
        public void run() {
            try {
                // The worker thread needs the system role before calling the pool, project and
                // config services.
                authService.grantSystemRole();
                cleanUpSourceProjectReplicaSnaphots();
                
            } catch (Exception e) {
                logger.error("Error in Replication Source Snapshot Cleaner.", e);
            } finally {
                // Removing the token in finally lets the same token run again even after a
                // failure.
                removeTokenFromActiveSet(token);
            }
        }
    }

    /**
     * The catch sits outside the pool loop, so an exception in one pool stops the remaining pools
     * for this run.
     */
    private void cleanUpSourceProjectReplicaSnaphots() {
        try {
            List<Pool> poolList = poolService.getLightPoolList();
            for (Pool p : poolList) {
                String poolName = p.getPoolName();
                PoolResource poolResource = poolResourceService.getPoolResource(poolName);
                // Pools in a cooling-off period are skipped entirely for this run.
                if (poolResource.isCoolingOffPeriod())
                    continue;

                // Collected into a set, so a project GUID reported twice is cleaned once.
                Set<String> pguids = getReplicaRetentionsToClean(poolName);
                for (String pguid : pguids) {
                    ReplicaRetention rt = getReplicaRetentionByProjectGuid(poolName, pguid);
                    if (rt != null) {
                        Project pro = projectService.findProject(rt.getPoolName(), rt.getProjectName());
                        cleanupProjectReplicaSnapshots(pro);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error in cleanUpSourceReplicaSnaphots.", e);
        }
    }

    /**
     * Example: replica snapshots A, B, C, D with B in progress and D the last snapshot of some
     * config leaves A and C to delete. The retention rows are deleted only if listing and deleting
     * succeed, because an exception jumps past deleteReplicaRetention.
     */
    private void cleanupProjectReplicaSnapshots(Project project) {
        logger.trace("cleanupProjectReplicaSnapshots for project:{}", project);

        List<ReplicationConfig> configs = replicationConfigService.getReplicationConfigList(project);
        List<String> lastReplicaSnapshots = new ArrayList<String>();
        for (ReplicationConfig config : configs) {
            // Configs that have never recorded a last snapshot contribute nothing to the keep
            // list.
            if (!StringUtil.isEmpty(config.getLastSnapshotName())) {
                lastReplicaSnapshots.add(config.getLastSnapshotName());
            }
        }
        try {

            List<String> sourceReplicaSnaps = snapshotHelper.filterReplicaSnapshot(snapshotHelper.listSnapshot(project.getZfsDataSetName()));
            logger.trace("cleanupProjectReplicaSnapshots source replica snapshots:{}", sourceReplicaSnaps);
            List<String> inProgressReplicas = replicationConfigService.getReplicaSnapshotsInProgress(project.getPoolName(), project.getProjectName());
            logger.trace("cleanupProjectReplicaSnapshots replica snapshots in progress:{}", inProgressReplicas);
            // The keep list is the in-progress snapshots plus every config's last replicated
            // snapshot.
            inProgressReplicas.addAll(lastReplicaSnapshots);
            sourceReplicaSnaps.removeAll(inProgressReplicas);
            //delete rest of source replica snaphots
            if (!sourceReplicaSnaps.isEmpty()) {
                snapshotHelper.deleteDescendentSnapshot(sourceReplicaSnaps, project.getZfsDataSetName(), true);
            }
            deleteReplicaRetention(project.getPoolName(), project.getProjectName());
        } catch (Exception e) {
            logger.error("cleanup source Project:{} Snapshots Error:", project, e);
        }

    }

    //cleanup conflict resolve snapshots.
    public void cleanUpResolveConflictReplicaSnaphots(Pool p) {
        try {
            // Each local project of the pool is scanned together with its child filesystems.
            List<Project> projectList = projectService.getLocalProjectList(p);
            for (Project project : projectList) {
                cleanResolveConflictSnaphots(project.getZfsDataSetName(), true);
            }
        } catch (Exception e) {
            logger.error("Error in cleanUpResolveConflictReplicaSnaphots.", e);
        }
    }

    /**
     * Walks snapshots in the order snapshotList returns them, collecting conflict snapshots until
     * the first other Auto- snapshot, then destroys those collected that are over seven days old
     * and stops. Example: [c1, c2, Auto-x, c3] considers c1 and c2 only; if no other Auto-
     * snapshot appears, nothing is destroyed.
     */
    public void cleanResolveConflictSnaphots(String baseDS, boolean recursive) {
        logger.trace("Clean resolve conflict snapshots for dataset:{}.", baseDS);
        ZFSObject zfsObject = null;
        try {

            zfsObject = libzfs.open(baseDS);
            PoolResource poolResource = poolResourceService.getPoolResourceByDataset(zfsObject.getName());

            List<ZFSSnapshot> allSnapshotList = zfsObject.snapshotList(new PoolStoppableChecker(poolResource));
            List<ZFSSnapshot> conflictSnapshots = new ArrayList<ZFSSnapshot>();
            List<String> deletedSnapshots = new ArrayList<String>();
            try {
                for (ZFSSnapshot s : allSnapshotList) {
                    String path = s.getName();
                    String[] names = s.splitNames();
                    // names[1] is the snapshot part of the name as split by splitNames; the null
                    // checks cover a missing part.
                    String snapName = names[1];
                    // The conflict prefix is tested first because it also starts with "Auto-" and
                    // would otherwise end the scan.
                    if (snapName != null && snapName.startsWith("Auto-conflict-replica-")) {
                        conflictSnapshots.add(s);
                        continue;
                    }
                    //keep storing conflict snapshots until we find an Auto snapshot from other schedulers
                    if (snapName != null && snapName.startsWith("Auto-")) {
                        logger.trace("Resolve conflict found auto snapshot:{}. so to delete conflict snapshots size:{}", path, conflictSnapshots.size());
                        for (ZFSSnapshot cs : conflictSnapshots) {
                            String csname = cs.getName();
                            String[] csnames = cs.splitNames();
                            String cssnappath = csnames[0];
                            String cssnapName = csnames[1];
                            String creationTimeInEpoch = cs.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
                            // The creation property is in seconds, scaled to milliseconds: 86400
                            // becomes 86,400,000.
                            long timeInEpoch = Long.parseLong(creationTimeInEpoch) * TimeUnit.SECONDS.toMillis(1);

                            // Strictly more than 604,800,000 ms, so a snapshot exactly seven days
                            // old is kept.
                            if ((new Date()).getTime() - timeInEpoch > TimeUnit.DAYS.toMillis(7)) {
                                logger.trace("Delete week old Resolve conflict snapshot:{}. ", csname);
                                // The entry is recorded as "name {path}" after destroy. If
                                // destroy throws, the name is not in the event list.
                                cs.destroy();
                                deletedSnapshots.add(cssnapName + " {" + cssnappath + "}");
                            }
                        }
                        break;
                    }

                }
            } catch (Exception e) {
                // An exception stops the scan, but snapshots already destroyed stay in
                // deletedSnapshots and still reach the event below.
                logger.error("Failed in clean resolve conflict snapshots for dataset:{}", baseDS, e);
            } finally {
                // Every listed snapshot is disposed, destroyed or not, even when the scan fails.
                for (ZFSSnapshot s : allSnapshotList) {
                    s.dispose();
                }
            }
            //sendSnapshotsDeletedEvent
            logger.trace("Send event for deleted Snapshots:{}", deletedSnapshots);
            // The event is sent only when at least one snapshot was destroyed.
            if (!deletedSnapshots.isEmpty())
                snapshotCleanerService.sendAutoSnapshotsDeletedEvent(deletedSnapshots);

            if (recursive) {
                // Each child is handled by its own call, which opens it again by name; the child
                // object here is disposed after its whole subtree finishes.
                for (ZFSObject z : zfsObject.filesystems()) {
                    cleanResolveConflictSnaphots(z.getName(), recursive);
                    logger.trace("dispose zfs child object :{}", z.getName());
                    z.dispose();
                }
            }

        } catch (Exception e) {
            logger.error("Error in clean resolve conflict snapshots for dataset:{} ", baseDS, e);
        } finally {
            // If open fails, zfsObject stays null and there is nothing to dispose.
            if (zfsObject != null)
                zfsObject.dispose();
        }
    }

    /**
     * Only the clean state is copied, and only when a stored record exists, the incoming state is
     * POLICY_MET and the stored state is not CLEAN_DONE; other fields of the argument are ignored
     * and a missing record saves nothing.
     */
    public void updateReplicaRetention(ReplicaRetention retention) {
        //save retention model
        JdbcReplicaRetentionDao retenDao = getJdbcReplicaRetentionDaoInstance(retention.getPoolName());
        ReplicaRetention dbCopy = retenDao.findByConfigGuid(retention.getConfigGuid());
        if (dbCopy != null && retention.getCleanState() == ReplicaRetention.CleanupState.POLICY_MET && dbCopy.getCleanState() != ReplicaRetention.CleanupState.CLEAN_DONE) {
            dbCopy.setCleanState(retention.getCleanState());
            retenDao.update(dbCopy);
        }
    }

    /**
     * When a record with the same config GUID exists, its id is copied onto the argument before
     * save, so the argument carries the stored id.
     */
    public void createReplicaRetention(ReplicaRetention retention) {
        //save retention model
        JdbcReplicaRetentionDao retenDao = getJdbcReplicaRetentionDaoInstance(retention.getPoolName());
        ReplicaRetention dbRetention = retenDao.findByConfigGuid(retention.getConfigGuid());
        if (dbRetention != null) {
            retention.setId(dbRetention.getId());
        }
        retenDao.save(retention);
    }

    //Find list of projectguid that are qualified for replica cleanup on source
    private Set<String> getReplicaRetentionsToClean(String poolName) {
        Set<String> pguids = new HashSet<String>();
        JdbcReplicaRetentionDao retenDao = getJdbcReplicaRetentionDaoInstance(poolName);
        List<String> projectGuids = retenDao.findCleanableProjects();
        // With no cleanable projects the result is an empty set, not null.
        if (!projectGuids.isEmpty()) {
            pguids.addAll(projectGuids);
        }
        return pguids;
    }

    private ReplicaRetention getReplicaRetentionByProjectGuid(String poolname, String pguid) {
        JdbcReplicaRetentionDao retenDao = getJdbcReplicaRetentionDaoInstance(poolname);
        return retenDao.findByProjecGuid(pguid);
    }

    public void deleteReplicaRetention(String pool, String project) {
        JdbcReplicaRetentionDao retenDao = getJdbcReplicaRetentionDaoInstance(pool);
        // Rows are removed by project name, not by project GUID.
        retenDao.deleteByProject(project);
    }

    private JdbcReplicaRetentionDao getJdbcReplicaRetentionDaoInstance(String poolName) {
        // Each pool supplies its own DAO through its PoolResource, so every retention call is
        // scoped to one pool.
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcReplicaRetentionDao dao = poolResource
                .getDao(JdbcReplicaRetentionDao.class);
        return dao;
    }

}
