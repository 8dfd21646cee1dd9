/*
 * Deletes datasets, snapshots, volumes, share folders and whole pools, either at once or through a
 * background queue. Queued paths are stored as rows in each pool's delete-list table and mirrored
 * in a static in-memory map from path to job id. addToDeleteList writes both and submits a pass to
 * a single-threaded executor, startup and pool-added events reload the map from the tables, and
 * scheduler polls through run start a pass. Each DeleteWorker pass walks a copy of the map's keys,
 * destroys every path's dependents and then the path, sends started, progress and final events,
 * and drops the row and map entry when done. deleteDataset does the same teardown synchronously
 * with extra in-use checks, and deletePool removes a pool together with its queue, schedules and
 * replication configs.
 */
package com.selsario.skywalk.delete.service;

import com.selsario.skywalk.common.DataSetIF;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.exception.DaoException;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.dao.JdbcDeleteListDao;
import com.selsario.skywalk.delete.dto.DeleteEntity;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.iscsi.service.IscsiCommandExecutorBridge;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.service.SystemConfigService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;
import com.selsario.skywalk.notificationSystem.events.datasets.folder.FolderEventDataIF;
import com.selsario.skywalk.notificationSystem.events.datasets.folder.FolderEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.folder.FolderEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.notificationSystem.guiEventCache.IGUIEventCacheService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.DatasetSnapshotCount;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.PoolResourceCallback;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.skywalk.project.service.NVLService;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.PoolStoppableChecker;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.service.CopyService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.cifsAutoHome.dto.AhConfig;
import com.selsario.skywalk.service.cifsAutoHome.service.AutoHomeService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import com.selsario.skywalk.service.scheduler.TaskScheduler2;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.usageReports.UsageReportUtil;
import com.selsario.skywalk.usageReports.dao.JdbcReportEmailScheduleDao;
import com.selsario.skywalk.usageReports.dto.PoolUsageStat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.PoolState;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.libzfs;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The run(String, String) method is the entry point from the scheduler interface this class
 * implements, and the methods marked RemotingInclude are exposed as remote calls through the
 * Spring Flex remoting destination declared here.
 */
@Service("deleteService")
@RemotingDestination
public class DeleteService extends BaseZFSService implements ISchedulerInterface, IDeleteService {
    /**
     * With one worker thread, delete passes never overlap; a pass submitted while another runs
     * waits in the executor's queue and starts afterwards.
     */
    private static final int DELETE_THREAD_COUNT = 1;
    private static final int DELETE_THREAD_TIME_PERIOD_IN_MINS = 5;
    /**
     * Number of extra destroy attempts after the first failure in destroyDataSet; with a value of
     * 3 a dataset gets up to 4 destroy calls before the last error is rethrown.
     */
    @Value("${deleteservice.destroy.maxtries}")
    private int maxDestroyRetries;

    /**
     * Base delay for the destroy retry back-off, doubled on each retry: with 100 the waits are
     * 100, 200 and 400 milliseconds.
     */
    @Value("${deleteservice.destroy.backoffmillis}")
    private int retryBackoffMillis;

    /**
     * One handle shared by the queue worker and the synchronous methods; deletePool opens and
     * disposes its own separate handle instead.
     */
    private final LibZFS libZfs = new LibZFS();
    @Autowired
    private SubProjectService subProjectService;
    @Autowired
    private AutoHomeService ahService;
    @Autowired
    private ReplicationConfigService replicationConfigService;
    @Autowired
    private ReplicationService replicationService;
    @Autowired
    private SystemConfigService systemService;
    @Autowired
    private IscsiCommandExecutorBridge stmfDao;
    @Autowired
    private TaskScheduler2 tScheduler;
    @Autowired
    private PoolResourceService poolResourceService;
    @Autowired
    private AuthenticationService authService;
    @Autowired
    private PoolService poolService;
    @Autowired
    private HAService haService;
    @Autowired
    IscsiService iscsiService;
    @Autowired
    private EventCreatorIF eventCreatorIF;
    @Autowired
    private SnapshotService snapshotService;
    @Autowired
    private NotificationConfigurationService notificationConfigurationService;
    @Autowired
    ClusterService clusterService;
    @Autowired
    NVLService nvlService;
    @Autowired
    private ServiceManager serviceManager;
    @Autowired
    private CopyService copyService;
    @Autowired
    private MigrationService migrationService;
    @Autowired
    private CommonInfoService commonInfoService;
    @Autowired
    private SyncReplicationService syncReplicationService;
    /**
     * Keeps initDeleteProgressMap from registering a second pool listener when it runs more than
     * once.
     */
    private boolean isEventRegistered = false;
    /**
     * notifyExecutor runs map refreshes triggered by pool events and executor runs DeleteWorker
     * passes; both are null before initialization and after stopService, and every submitter
     * checks for null first.
     */
    private ExecutorService notifyExecutor;
    private ExecutorService executor;

    /**
     * Queue mirror keyed by dataset name or folder path with the job id as value, shared by every
     * instance because it is static. The LinkedHashMap keeps insertion order and the synchronized
     * wrapper makes single calls atomic, but iteration and check-then-put sequences must hold the
     * map's own lock, which the code takes with synchronized(datasetDeleteMap).
     */
    private static final Map<String, String> datasetDeleteMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /**
     * Tokens of scheduler-started passes that have not finished yet; a token is added in run and
     * removed in the finally of its DeleteWorker.
     */
    private static final HashSet<String> ACTIVE_TOKEN_SET = new HashSet<String>();

    /**
     * These three helpers lock on the DeleteService class, so token checks and updates from
     * scheduler threads and worker threads do not interleave.
     */
    private static synchronized boolean isTokenActive(String token) {
        return ACTIVE_TOKEN_SET.contains(token);
    }

    private static synchronized void addTokenToActiveSet(String token) {
        ACTIVE_TOKEN_SET.add(token);
    }

    private static synchronized void removeTokenFromActiveSet(String token) {
        ACTIVE_TOKEN_SET.remove(token);
    }

    /**
     * Exposes the fixed five-minute period as a static value for callers outside this class.
     */
    public static int getDeleteThreadTimePeriodInMinutes() {
        return DELETE_THREAD_TIME_PERIOD_IN_MINS;
    }

    /**
     * Runs after bean setup: builds fresh executors, loads every pool's queued rows into the map,
     * starts a pass if anything is queued, and registers the pool listener once. Errors while
     * loading are logged, and the listener is still registered afterwards.
     */
    @PostInitialize
    public void initDeleteProgressMap() {
        try {
            // Shuts down executors left from an earlier call, so running this method again
            // replaces them instead of leaving old threads alive.
            stopService();
            executor = Executors.newFixedThreadPool(DELETE_THREAD_COUNT, new SelsarioThreadFactory("DS"));
            notifyExecutor = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("DU"));

            List<PoolResource> poolResourceList = poolResourceService.getPoolResourceList(false);
            List<DeleteEntity> aggregatedEntityList = new ArrayList<DeleteEntity>();
            for (PoolResource p : poolResourceList) {
                // A pool whose table cannot be read is logged and skipped; the rows of the other
                // pools still load.
                try {
                    final JdbcDeleteListDao jdbcDeleteListDao = p.getDao(JdbcDeleteListDao.class);
                    final List<DeleteEntity> entityList = jdbcDeleteListDao.getEntitiesToDelete();
                    aggregatedEntityList.addAll(entityList);
                } catch (Exception e) {
                    logger.error("Unable to get deletelist from pool {}", p.getPoolName(), e);
                }
            }
            logger.debug("initializing the delete list map with {} entries", aggregatedEntityList.size());
            // Rows from several pools are merged under the map lock; a path present in two tables
            // keeps the job id of the last table read.
            synchronized(datasetDeleteMap) {
                for (DeleteEntity entity : aggregatedEntityList) {
                    datasetDeleteMap.put(entity.getZfsDatasetPath(), entity.getJobId());
                }
            }
            // A pass starts only when at least one row was found, so an empty queue creates no
            // worker.
            if (aggregatedEntityList.size() > 0) {
                runDestroyer();
            }
        } catch (Exception e) {
            logger.error("Error in initDeleteProgressMap method", e);
        }
        if (!isEventRegistered) {
            poolService.addListener(PoolEvent.class, new PoolEventListener());
            isEventRegistered = true;
        }
    }

    /**
     * Reacts only to ADDED pool events and hands the reload to notifyExecutor, off the thread that
     * delivers the event. Events of other types and events whose source is not a pool object are
     * ignored.
     */
    protected class PoolEventListener implements ServiceEventListener<PoolEvent> {
        @SuppressWarnings("fallthrough")
        public void onEvent(PoolEvent event) {
            final Pool pool = (Pool) event.getSource();
            if (null == pool) {
                return;
            }
            logger.debug("Received PoolEvent {}.", event);
            switch (event.eventType) {
                case ADDED :
                    logger.debug("Pool:{} is added, update delete progress map.", pool.getPoolName());
                    if (notifyExecutor != null) {
                        notifyExecutor.execute(new updateDeleteProgressMap());
                    }
            }
        }
    }

    /**
     * Reloads the queue after a pool appears, so rows stored in the newly added pool's table join
     * the in-memory map and get processed.
     */
    protected class updateDeleteProgressMap implements Runnable {

        public void run() {
            try {
                // Grants the system role on this executor thread before the service calls below.
                authService.grantSystemRole();

                List<PoolResource> poolResourceList = poolResourceService.getPoolResourceList(false);
                List<DeleteEntity> aggregatedEntityList = new ArrayList<DeleteEntity>();
                for (PoolResource p : poolResourceList) {
                    // Pools in the cooling-off period are skipped, so their rows are not loaded in
                    // this refresh.
                    if (!p.isCoolingOffPeriod()) {
                        try {
                            final JdbcDeleteListDao jdbcDeleteListDao = p.getDao(JdbcDeleteListDao.class);
                            final List<DeleteEntity> entityList = jdbcDeleteListDao.getEntitiesToDelete();
                            aggregatedEntityList.addAll(entityList);
                        } catch (Exception e) {
                            logger.error("Unable to get deletelist from pool {}", p.getPoolName());
                        }
                    }
                }

                logger.debug("update the delete list map with {} entries", aggregatedEntityList.size());
                synchronized(datasetDeleteMap) {
                    for (DeleteEntity entity : aggregatedEntityList) {
                        // Existing entries are not overwritten, so a path already queued keeps its
                        // current job id.
                        if (datasetDeleteMap.get(entity.getZfsDatasetPath()) == null) {
                            datasetDeleteMap.put(entity.getZfsDatasetPath(), entity.getJobId());
                        }
                        // On HA setups the job's event is also removed from the peer's GUI event
                        // cache, once for each loaded row.
                        if (haSupported()) {
                            serviceManager.getPeerService(IGUIEventCacheService.class).removeEventFromGuiCache(entity.getJobId());
                        }
                    }
                }
                /* only run the destroyer if there are items in the delete queue */
                if (aggregatedEntityList.size() > 0 && ACTIVE_TOKEN_SET.isEmpty()) {
                    // A pass starts only when rows were found and no scheduler-started pass is
                    // active; otherwise the new entries wait for the next pass.
                    runDestroyer();
                }
            } catch (Exception e) {
                logger.error("Error in updateDeleteProgressMap method", e);
            }
        }
    }

    /**
     * Called on bean destruction and at the start of initDeleteProgressMap, so it must tolerate
     * executors that were never created.
     */
    @PreDestroy
    public void stopService() {
        if (executor != null) {
            // shutdownNow interrupts a running delete pass and drops queued ones; the rows stay in
            // the pool tables and are reloaded at the next initialization.
            executor.shutdownNow();
            executor = null;
        }

        if (notifyExecutor != null) {
            notifyExecutor.shutdown();
            try {
                // Refresh tasks already submitted get up to 60 seconds to finish before being
                // interrupted; an interrupt while waiting interrupts them at once.
                if (! notifyExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
                    logger.warn("notifyExecutor did not shut down in 60 seconds, interrupting... ");
                    notifyExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                logger.warn("Interrupted while awaiting notifyExecutorShutdown");
                notifyExecutor.shutdownNow();
            }
            notifyExecutor = null;
        }
    }

    /**
     * Lists every descendant of the parent together with the dependents of each descendant
     * snapshot, leaving out names already in the delete map. A snapshot's dependents are added
     * just before the snapshot itself.
     */
    private List<ZFSObject> getAllDependents(ZFSObject parent) {
        final List<ZFSObject> childList = new ArrayList<ZFSObject>();
        final String datasetName = parent.getName();
        final PoolResource poolResource = poolResourceService.getPoolResourceByDataset(datasetName);
        PoolStoppableChecker stopChecker = new PoolStoppableChecker(poolResource);

        logger.debug("get descendants of {} start", datasetName);
        // The checker is built for the dataset's pool and handed to the walk; the same checker is
        // reset before each snapshot's dependents walk.
        final List<ZFSObject> children = parent.descendants(ZFSObject.class, stopChecker);
        logger.debug("get descendants of {} stop", datasetName);
        for (ZFSObject zfsObj : children) {
            if (zfsObj.getType() == ZFSType.SNAPSHOT) {
                stopChecker.reset();
                final List<ZFSObject> dependents = zfsObj.dependents(true, stopChecker);
                for (ZFSObject dependent : dependents) {
                    // Names already in the delete map are skipped, so objects queued for their own
                    // deletion are not destroyed or counted here and do not block a non-recursive
                    // deleteDataset.
                    if (!datasetDeleteMap.containsKey(dependent.getName())) {
                        childList.add(dependent);
                    }
                }
            }
            if (!datasetDeleteMap.containsKey(zfsObj.getName())) {
                childList.add(zfsObj);
            }
        }
        return childList;
    }

    /**
     * For filesystems whose purpose user property equals "Autohome", disables autohome at the
     * mountpoint and marks autohome as not configured; volumes, snapshots and other filesystems
     * are left alone.
     */
    private void unconfigureAH(ZFSObject z) {
        logger.debug("calling unconfigure vtl and ah");
        String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);

        if ((type != null) && "filesystem".equals(type)) {
            logger.debug("for share {}", z.getName());
            String purpose = z.getUserProperty("com.selsario.zebi:purpose");
            if ((purpose != null) && (purpose.equals("Autohome"))) {
                logger.debug("calling unconfigure ah");
                String mountPoint = z.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                ahService.disableAutohome(mountPoint);
                subProjectService.setAutoHomeConfigured(false, null);
            }
        }
    }


    /**
     * One pass over the queue. Each path is handled in turn: folders are deleted from disk, ZFS
     * objects are destroyed child by child and then as a whole, with events at each stage, and
     * finished paths are removed from the tables and the map.
     */
    private class DeleteWorker implements Runnable {
        private final String token;
        public DeleteWorker(String token) {
            this.token = token;
        }

        public void run() {
            // Set once any destroyed volume needs it and checked in finally, so the CCR update
            // runs a single time after the whole pass.
            boolean updateCCR = false;
            String uuid = "";
            try {
                authService.grantSystemRole();
                logger.debug("inside the destroyer.");
                logger.debug("the delete list map has {} entries", datasetDeleteMap.size());
                final List<String> deletedList = new ArrayList<String>();
                // Keys are copied under the map lock so the loop runs without holding it; entries
                // added during the pass wait for the next one.
                final Set<String> keySet = new HashSet<String>();

                synchronized(datasetDeleteMap) {
                    keySet.addAll(datasetDeleteMap.keySet());
                }

                for (String zfsDatasetPath : keySet) {
                    // The job id stored with the path becomes the identifier of every event sent
                    // for it.
                    uuid = datasetDeleteMap.get(zfsDatasetPath);
                    DataSetIF dataSetIF = null;
                    IEventTypeIF eventTypeIF = null;
                    IEventSpecificDataIF eventSpecificDataIF = null;
                    // Decides whether the row and map entry are removed at the end of this
                    // iteration; only the cooling-off case below clears it, and paths skipped with
                    // continue also stay queued.
                    boolean cleanup = true;
                    // Paths beginning with a slash are directories inside a share, not ZFS names.
                    // A folder that no longer exists falls straight through to cleanup and is
                    // dropped from the queue.
                    if (zfsDatasetPath.startsWith("/")) {
                        final File dir = new File(zfsDatasetPath);
                        if (dir.exists()) {
                            String folderName = dir.getName();
                            String targetEntity = ProjectServiceHelper.findDatasetNameFromMountpoint(zfsDatasetPath);
                            // A folder that cannot be mapped to a dataset, or whose canonical path
                            // falls outside every share, is skipped and stays queued.
                            if (null == targetEntity || !isWithinShare(zfsDatasetPath)) {
                                continue;
                            }
                            DatasetPath datasetPath = new DatasetPath(targetEntity);
                            dataSetIF = DataSetIF.FOLDER;
                            Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
                            eventDescriptionParameters.put("<folder_name>", folderName+" ["+zfsDatasetPath+"]");
                            eventTypeIF = FolderEventTypeIF.FOLDER_DELETE_STARTED;
                            eventSpecificDataIF = new FolderEventDataIF(datasetPath.getPoolName(), datasetPath.getContainerName(), datasetPath.getProjectName(), datasetPath.getDatasetName(), folderName);
                            EventGeneralData eventGeneralData = new EventGeneralData(uuid, targetEntity, "delete-service", eventDescriptionParameters);
                            sendEvent(dataSetIF, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                            try {
                                // A failed deletion sends the failure event and throws, which
                                // leaves the per-path loop and ends the whole pass in the outer
                                // catch.
                                FileUtils.deleteDirectory(new File(zfsDatasetPath));
                            } catch(Exception e) {
                                eventTypeIF = FolderEventTypeIF.FOLDER_DELETION_FAILED;
                                sendEvent(dataSetIF, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                                String error_message = "Unable to Delete Folder " + zfsDatasetPath;
                                eventGeneralData.setErrorMessage(error_message);
                                throw new Exception(error_message);

                            }
                            eventTypeIF = FolderEventTypeIF.FOLDER_DELETED;
                            sendEvent(dataSetIF, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                        }
                    }
                    else if (libZfs.exists(zfsDatasetPath)) {
                        PoolResource poolResource = null;
                        // The pool name is the text before the first slash, for example "tank" in
                        // "tank/local/proj". A bare pool name leaves poolResource null, which
                        // turns off every cooling-off check below; a suspended pool skips the path
                        // and keeps it queued.
                        int i = zfsDatasetPath.indexOf("/");
                        if (i > 0) {
                            String poolName = zfsDatasetPath.substring(0, i);
                            poolResource = poolResourceService.getPoolResource(poolName);
                            if (poolResource.isCoolingOffPeriod()) {
                                continue;
                            }
                        }
                        final ZFSObject dataset = libZfs.open(zfsDatasetPath);
                        try {
                        final ZFSType type = dataset.getType();
                        DatasetPath datasetPath = new DatasetPath(zfsDatasetPath);
                        String poolName = datasetPath.getPoolName();
                        String containerName = datasetPath.getContainerName();
                        String projectName = datasetPath.getProjectName();
                        String datasetName = datasetPath.getDatasetName();
                        String snapshotName = datasetPath.getSnapshotName();
                        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
                        switch(type) {
                            case FILESYSTEM:
                                // Three name parts, pool/container/project, mean a project and
                                // deeper filesystems are shares: "tank/local/proj" splits into 3
                                // parts, "tank/local/proj/docs" into 4.
                                if (zfsDatasetPath.split("\\/").length == 3) {
                                    dataSetIF = DataSetIF.PROJECT;
                                    eventDescriptionParameters.put("<project_name>", projectName+" ["+zfsDatasetPath+"]");
                                    eventTypeIF = ProjectEventTypeIF.PROJECT_DELETION_STARTED;
                                    eventSpecificDataIF = new ProjectEventData(poolName, projectName, containerName);
                                } else {
                                    dataSetIF = DataSetIF.SHARE;
                                    eventDescriptionParameters.put("<share_name>", datasetName+" ["+zfsDatasetPath+"]");
                                    eventTypeIF = ShareEventTypeIF.SHARE_DELETION_STARTED;
                                    ShareEventData shareEventData = new ShareEventData(poolName, projectName, containerName, datasetName);
                                    SubProject subProject = new SubProject();
                                    subProject.setZfsDataSetName(zfsDatasetPath);
                                    subProject.setName(datasetName);
                                    // The dependants summary becomes the event message: with
                                    // dependants a and b it is the header line followed by "a(2
                                    // snapshot(s))" and "b(0 snapshot(s))" on separate lines.
                                    Map<String,Object> dependents = subProjectService.getAllDependants(subProject);
                                    List<DatasetSnapshotCount> allDependants = (List<DatasetSnapshotCount>)dependents.get("Dependents");
                                    if (null != allDependants && !allDependants.isEmpty()) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        boolean first = true;
                                        for(DatasetSnapshotCount dependent: allDependants) {
                                            if(first) {
                                                first = false;
                                                stringBuilder.append("Following Shares (and its clones) are deleted:").append("\n");
                                                stringBuilder.append(dependent.getDatasetName()).append("(").append(dependent.getSnapshotCount()).append(" snapshot(s))");
                                            } else {
                                                stringBuilder.append("\n").append(dependent.getDatasetName()).append("(").append(dependent.getSnapshotCount()).append(" snapshot(s))");
                                            }

                                        }
                                        shareEventData.setMessage(stringBuilder.toString());
                                    }
                                    eventSpecificDataIF =  shareEventData;
                                }
                                break;
                            case SNAPSHOT:
                                dataSetIF = DataSetIF.SNAPSHOT;
                                eventDescriptionParameters.put("<snapshot_name>", snapshotName+" {"+zfsDatasetPath+"}");
                                eventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETE_STARTED;
                                // Snapshots get no dependants summary; the type name and the
                                // split-out snapshot name go into the event data.
                                eventSpecificDataIF = new SnapshotEventData(poolName, containerName, projectName, type.name(), datasetName, snapshotName, null, null);
                                break;
                            case VOLUME:
                                dataSetIF = DataSetIF.VOLUME;
                                eventDescriptionParameters.put("<volume_name>", datasetName+" ["+zfsDatasetPath+"]");
                                eventTypeIF = VolumeEventTypeIF.VOLUME_DELETE_STARTED;
                                VolumeEventData volumeEventData = new VolumeEventData(poolName, projectName, containerName, datasetName);
                                SubProject subProject = new SubProject();
                                subProject.setZfsDataSetName(zfsDatasetPath);
                                subProject.setName(datasetName);
                                // Volumes get the same dependants summary as shares, with a header
                                // that names LUNs.
                                Map<String,Object> dependents = subProjectService.getAllDependants(subProject);
                                List<DatasetSnapshotCount> allDependants = (List<DatasetSnapshotCount>)dependents.get("Dependents");
                                if (null != allDependants && !allDependants.isEmpty()) {
                                    StringBuilder stringBuilder = new StringBuilder();
                                    boolean first = true;
                                    for(DatasetSnapshotCount dependent: allDependants) {
                                        if(first) {
                                            first = false;
                                            stringBuilder.append("Following LUN(s) (and its clones) are deleted:").append("\n");
                                            stringBuilder.append(dependent.getDatasetName()).append("(").append(dependent.getSnapshotCount()).append(" snapshot(s))");
                                        } else {
                                            stringBuilder.append("\n").append(dependent.getDatasetName()).append("(").append(dependent.getSnapshotCount()).append(" snapshot(s))");
                                        }

                                    }
                                    volumeEventData.setMessage(stringBuilder.toString());
                                }
                                eventSpecificDataIF = volumeEventData;
                                break;
                        }
                        // All events for this path share the job id, so started, progress and
                        // final events group under one job.
                        EventGeneralData eventGeneralData = new EventGeneralData(uuid, zfsDatasetPath, "delete-service", eventDescriptionParameters);
                        // Types matched by none of the cases leave the kind and type null, and no
                        // event is sent for them.
                        if (null != dataSetIF && null != eventTypeIF) {
                            sendEvent(dataSetIF, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                        }
                        logger.trace("get all dependants of {} begin", zfsDatasetPath);
                        // Dependents already in the delete map are excluded, so the count matches
                        // what this pass destroys.
                        final List<ZFSObject> childList = getAllDependents(dataset);
                        logger.trace("get all dependants of {} end, count {}", zfsDatasetPath, childList.size());
                        int childCount = childList.size();
                        int lastChild = childCount-1;
                        // Children are walked from the end of the list back to the start. The
                        // progress count lastChild-i+1 rises as i falls: with 4 children, i=3
                        // gives "1/4" and i=0 gives "4/4".
                        for (i = lastChild; i >= 0; i--) {
                            ZFSObject child = childList.get(i);
                            String childDatasetName = child.getName();
                            try {
                                // If the pool enters cooling-off mid-pass, the remaining children
                                // are skipped, though each handle is still disposed in finally.
                                if(poolResource != null && poolResource.isCoolingOffPeriod()) {
                                    continue;
                                }
                                String mountPoint = null;
                                // Volumes have no mountpoint but may need the CCR update; other
                                // types have their mountpoint read before the destroy and autohome
                                // unconfigured.
                                if(child.getType() == ZFSType.VOLUME) {
                                    if (!updateCCR) {
                                        String luName = ((ZFSVolume) child).getLuName();
                                        updateCCR = BaseStmfService.checkIfUpdateCCRNeededForLu(luName);
                                    }
                                } else {
                                    mountPoint = child.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                                    unconfigureAH(child);
                                }
                                // The one-argument destroyDataSet is forced and recursive and
                                // retries with back-off before giving up.
                                destroyDataSet(child);
                                // The in-progress event type follows the parent's type, not the
                                // child's.
                                switch(type) {
                                    case FILESYSTEM:
                                        if (zfsDatasetPath.split("\\/").length == 3) {
                                            eventTypeIF = ProjectEventTypeIF.PROJECT_DELETION_IN_PROGRESS;
                                        } else {
                                            eventTypeIF = ShareEventTypeIF.SHARE_DELETION_IN_PROGRESS;
                                        }
                                        break;
                                    case SNAPSHOT:
                                        eventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETE_IN_PROGRESS;
                                        break;
                                    case VOLUME:
                                        eventTypeIF = VolumeEventTypeIF.VOLUME_DELETE_IN_PROGRESS;
                                        break;
                                }
                                // The same parameter map is reused for every event of this path,
                                // so each message overwrites the last progress text.
                                eventDescriptionParameters.put("<progress_message>",  (lastChild-i+1)+"/"+childCount+" deleted...");
                                if (null != dataSetIF && null != eventTypeIF) {
                                    sendEvent(dataSetIF, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                                }

                                if (null != mountPoint) {
                                    // The now-empty mountpoint directory is removed after the
                                    // destroy.
                                    deleteIfExists(mountPoint);
                                }
                            } catch (Exception e) {
                                String errMsg = "Failed to delete "+childDatasetName+": "+e.getMessage();
                                logger.error(errMsg, e);
                                eventDescriptionParameters.put("<progress_message>",  (lastChild-i+1)+"/"+childCount+" deleted...");
                                if (null != dataSetIF && null != eventTypeIF) {
                                    sendEvent(dataSetIF, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                                }
                            } finally {
                                child.dispose();
                            }
                        }
                        try {
                            // Cooling-off keeps the row and map entry, so the whole path is
                            // retried in a later pass.
                            if(poolResource != null && poolResource.isCoolingOffPeriod()) {
                                cleanup = false;
                            } else {
                                String mountPoint = null;
                                if (dataset.getType() == ZFSType.VOLUME) {
                                    if (!updateCCR) {
                                        String luName = ((ZFSVolume) dataset).getLuName();
                                        updateCCR = BaseStmfService.checkIfUpdateCCRNeededForLu(luName);
                                    }
                                } else {
                                    mountPoint = dataset.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                                    unconfigureAH(dataset);
                                }
                                destroyDataSet(dataset);

                                if (null != mountPoint) {
                                    deleteIfExists(mountPoint);
                                }

                                // Threshold configurations are removed only for projects, shares
                                // and volumes; snapshots just get the success event.
                                switch(type) {
                                    case FILESYSTEM:
                                        if (zfsDatasetPath.split("\\/").length == 3) {
                                            eventTypeIF = ProjectEventTypeIF.PROJECT_DELETED;
                                            notificationConfigurationService.deleteThresholdConfigurations(DataSetIF.PROJECT, poolName, projectName, datasetName);
                                        } else {
                                            eventTypeIF = ShareEventTypeIF.SHARE_DELETED;
                                            notificationConfigurationService.deleteThresholdConfigurations(DataSetIF.SHARE, poolName, projectName, datasetName);
                                        }
                                        break;
                                    case SNAPSHOT:
                                        eventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETED_SUCCESSFULLY;
                                        break;
                                    case VOLUME:
                                        eventTypeIF = VolumeEventTypeIF.VOLUME_DELETE_COMPLETED;
                                        notificationConfigurationService.deleteThresholdConfigurations(DataSetIF.VOLUME, poolName, projectName, datasetName);
                                        break;
                                }
                                if (null != dataSetIF && null != eventTypeIF) {
                                    sendEvent(dataSetIF, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                                }
                                logger.debug("the dataset {} has been deleted.", zfsDatasetPath);
                            }
                        } catch (Exception e) {
                            String errMsg = "Failed to delete "+zfsDatasetPath+": "+e.getMessage();
                            logger.error(errMsg, e);
                            switch(type) {
                                case FILESYSTEM:
                                    if (zfsDatasetPath.split("\\/").length == 3) {
                                        eventTypeIF = ProjectEventTypeIF.PROJECT_DELETION_FAILED;
                                    } else {
                                        eventTypeIF = ShareEventTypeIF.SHARE_DELETION_FAILED;
                                    }
                                    break;
                                case SNAPSHOT:
                                    eventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETE_FAILED;
                                    break;
                                case VOLUME:
                                    eventTypeIF = VolumeEventTypeIF.VOLUME_DELETE_FAILED;
                                    break;
                            }
                            if (null != dataSetIF && null != eventTypeIF) {
                                sendEvent(dataSetIF, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                            }
                        } finally {
                            dataset.dispose();
                        }
                        } catch (Exception e) {
                            // Errors raised before the inner try, such as reading the dependants
                            // summary, dispose the handle and propagate to the outer catch, ending
                            // the pass.
                            dataset.dispose();
                            throw e;
                        }
                    }
                    // Cleanup removes the row from every pool's table and queues the map removal
                    // for after the loop.
                    if (cleanup) {
                        logger.debug("deleting the row {}", zfsDatasetPath);
                        removeDeletePathFromDB(zfsDatasetPath);
                        deletedList.add(zfsDatasetPath);
                    }
                }
                // Map entries are removed in one locked step, only for paths that completed; this
                // step is reached only when the loop ends without an escaping exception.
                synchronized(datasetDeleteMap) {
                    for (String zfsDatasetPath : deletedList) {
                        datasetDeleteMap.remove(zfsDatasetPath);
                    }
                }
            } catch(Exception e) {
                logger.error("Exception in Destroyer", e);
            } finally {
                // The CCR update runs once per pass if any destroyed volume needed it, even when
                // the pass failed.
                if(updateCCR) {
                    try {
                        stmfDao.updateCCR();
                    } catch (Exception ve) {
                        logger.error("Unable to update ccr after deleting a volume", ve);
                    }
                }

                // Frees the token so the scheduler can start another pass with it; passes from
                // runDestroyer carry null, which was never added.
                removeTokenFromActiveSet(token);
            }
        }
    }

    /**
     * Routes each event to the event interface class matching the dataset kind; any failure is
     * logged and swallowed, so a notification problem never interrupts a deletion.
     */
    private void sendEvent(DataSetIF dataSetIF, IEventTypeIF eventTypeIF, EventGeneralData  eventGeneralData, IEventSpecificDataIF eventSpecificDataIF) {
        try {
            switch(dataSetIF) {
                case SHARE :
                    eventCreatorIF.createAndSendEvent(ShareEventIF.class, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                    break;
                case PROJECT:
                    eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                    break;
                case VOLUME:
                    eventCreatorIF.createAndSendEvent(VolumeEventIF.class, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                    break;
                case FOLDER:
                    eventCreatorIF.createAndSendEvent(FolderEventIF.class, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                    break;
                case SNAPSHOT:
                    eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                    break;
            }
        } catch(Exception e) {
            logger.error("Unable to send delete event for "+dataSetIF+" .please run in debug mode to see error details.");
            logger.error("Unable to send delete event for "+dataSetIF+" .", e);
        }
    }

    /**
     * Resolves symbolic links and ".." parts before mapping the path to a dataset:
     * "/tank/local/proj/docs/../../../../etc" resolves to "/etc", which maps to no dataset, so the
     * result is false. Errors while resolving also yield false.
     */
    private boolean isWithinShare(String folderPath) {
        try {
            String canonicalPath = new File(folderPath).getCanonicalPath();
            return ProjectServiceHelper.findDatasetNameFromMountpoint(canonicalPath) != null;
        } catch (Exception e) {
            logger.error("Unable to resolve folder path {}", folderPath, e);
            return false;
        }
    }

    /**
     * Removes a leftover mountpoint directory; File.delete only removes empty directories, so one
     * that still holds files stays in place, and failures are only logged.
     */
    private void deleteIfExists(String mountPoint) {
        try {
            final File f = new File(mountPoint);
            if (f.exists() && f.isDirectory()) {
                f.delete();
            }
        } catch (Exception e) {
            logger.error("Unable to delete mountpoint {}", mountPoint);
        }
    }

    /**
     * Scheduler entry point; the pool name argument is not used, and each pass covers the whole
     * queue.
     */
    public void run(String token, String poolName) {
        logger.debug("polling the delete service.");
        // Before initialization or after stopService there is no executor, and the poll is
        // ignored.
        if (executor == null) {
            return;
        }
        // A token whose earlier pass has not finished is rejected with RunnerNotReadyException
        // instead of queuing a second pass.
        if (isTokenActive(token)) {
            throw new RunnerNotReadyException();
        }
        // The token is recorded before submission and released in DeleteWorker's finally.
        addTokenToActiveSet(token);
        executor.execute(new DeleteWorker(token));
    }

    /**
     * Starts a pass without a token, used by initialization, map refreshes and addToDeleteList;
     * nothing happens while there is no executor.
     */
    private void runDestroyer() {
        if (executor != null) {
            executor.execute(new DeleteWorker(null));
        }
    }

    /**
     * The row's pool is not tracked, so delete-by-path runs against every pool's table; a failing
     * pool is logged and the others still run.
     */
    private void removeDeletePathFromDB(String zfsDatasetPath) {
        List<PoolResource> poolResourceList = poolResourceService.getPoolResourceList(false);
        for (PoolResource p : poolResourceList) {
            try {
                final JdbcDeleteListDao jdbcDeleteListDao = p.getDao(JdbcDeleteListDao.class);
                jdbcDeleteListDao.deleteByPath(zfsDatasetPath);
            } catch (Exception e) {
                logger.error("Error in delete by path for pool {}", p.getPoolName(), e);
            }
        }
    }

    /**
     * Deletes a whole pool with started and final events around deletePoolImpl, detaching the NVL
     * partition first when supported and attaching it again afterwards.
     */
    @Secured("method#data#delete")
    public void deletePool(Pool pool, boolean force, String collectorName) {
        // A private handle with error printing turned on is used for the pool and disposed in
        // finally, apart from the shared libZfs.
        LibZFS localLibZfs = new LibZFS();
        libzfs.LIBZFS.libzfs_print_on_error(localLibZfs.getHandle(), true);

        boolean success = true;
        String poolName = pool.getPoolName();
        // The job id is the pool name with "_delete" appended, for example "tank_delete", and is
        // shared by every event of this deletion.
        String uuid = poolName + "_delete";
        int nvlResult = -1;
        String poolRGName = "";
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        eventDescriptionParameters.put("<pool_name>", poolName);
        PoolUsageStat poolUsageStat = UsageReportUtil.createPoolUsageStat(pool, pool.getSpaceInfo());
        PoolEventDataIF poolEventDataIF = new PoolEventDataIF(poolUsageStat);
        EventGeneralData eventGeneralData = new EventGeneralData(uuid, poolName, collectorName, eventDescriptionParameters);
        PoolEventTypeIF poolEventTypeIF = PoolEventTypeIF.POOL_DELETION_STARTED;
        eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);

        //If nvl supported disable nvl before deleting pool.
        if (nvlService.nvlSupported()) {
            try {
                // nvlResult stays -1 unless the detach call returns, so an exception here skips
                // the re-attach later.
                poolRGName = clusterService.getResourceGroupNameByPool(poolName);
                nvlResult = nvlService.configureNVLPartition(pool, poolRGName, "delete", "detach");
            } catch (Exception ex) {
                logger.error("Failed to configure NVL partition during Pool Delete : {}" , ex.getMessage());
            }
        }

        try {
            // Only RuntimeExceptions mark failure; the error text goes into the event parameters
            // before the exception is rethrown.
            deletePoolImpl(pool, force, localLibZfs, uuid, collectorName);
        } catch (RuntimeException e) {
            success = false;
            eventDescriptionParameters.put("<error_message>", " Deletion finished with error: "+e.getMessage());
            logger.error("Unable to delete pool "+poolName+" deletion finished with error:  "+e.getMessage(), e);
            throw e;
        } finally {
            localLibZfs.dispose();

            /* Restore original nvl flag. Do this only if we successfully
            disabled nvl earlier. */
            if (nvlService.nvlSupported() && nvlResult == 0) {
                nvlResult = nvlService.configureNVLPartition(pool, poolRGName, "delete", "attach");
            }

            // The final event is sent even when the deletion threw, reporting either deleted or
            // failed.
            poolEventTypeIF = success ? PoolEventTypeIF.POOL_DELETED : PoolEventTypeIF.POOL_DELETION_FAILED;
            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
        }
    }

    /**
     * Tears down the pool: records filesystem mountpoints, disables autohome if it lives here,
     * purges the queue map and table, deletes report and snapshot schedules and replication
     * configs, destroys or releases the pool, then removes leftover mountpoints and the audit
     * pool.
     */
    private void deletePoolImpl(Pool pool, boolean force, LibZFS libzfs, final String uuid, final String collectorName) {
        String poolName = pool.getPoolName();
        final ZFSPool zfsPool = libzfs.getPoolCanFail(poolName);
        // A pool that cannot be opened fails at once, before any queue or schedule cleanup.
        if(zfsPool == null) {
            throw new ZebiException("Unable to open pool "+poolName+" for deletion");
        }

        ArrayList<String> dsMountPointList = new ArrayList<String>();
        // An unavailable pool is not opened, so enumeration, progress events and autohome teardown
        // are skipped for it.
        if(!zfsPool.getState().equals(PoolState.POOL_STATE_UNAVAIL.state)) {
            ZFSObject zfsObject = null;
            try {
                zfsObject = libzfs.open(zfsPool.getName());
            } catch (Exception e) {
                logger.error("Unable to open the file system of pool " + poolName, e);
            }
            if(zfsObject != null) {
                final List<ZFSFileSystem> allDatasets = zfsObject.descendantsWithoutSnap(ZFSFileSystem.class);
                int datasetsSize = allDatasets.size();
                try {
                    Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
                    eventDescriptionParameters.put("<pool_name>", poolName);
                    PoolUsageStat poolUsageStat = UsageReportUtil.createPoolUsageStat(pool, pool.getSpaceInfo());
                    PoolEventDataIF poolEventDataIF = new PoolEventDataIF(poolUsageStat);
                    EventGeneralData eventGeneralData = new EventGeneralData(uuid, poolName, collectorName, eventDescriptionParameters);
                    // Each filesystem's mountpoint is recorded for removal after the pool is gone,
                    // and one progress event per filesystem reports how many remain: with 3
                    // filesystems the messages count 2, 1 and 0. Nothing is destroyed in this
                    // loop.
                    for (final ZFSObject dataset : allDatasets) {
                        final String mp = dataset.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                        if (mp != null) {
                            dsMountPointList.add(mp);
                        }
                        dataset.dispose();
                        datasetsSize--;
                        String progressMessage = dataset.getName()+" deleted. "+datasetsSize+" - data sets yet to be deleted";
                        eventDescriptionParameters.put("<progress_message>", progressMessage);
                        PoolEventTypeIF poolEventTypeIF = PoolEventTypeIF.POOL_DELETION_IN_PROGRESS;
                        eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                    }
                } catch (Exception e) {
                    logger.warn("Unable to clean up dataset deletion queue when deleting pool " + poolName + " due to " + e.getMessage(), e);
                }

                final AhConfig ahConfig = subProjectService.getAhDataset();
                final String ahPoolName = ahConfig.getPoolName();
                final String ahMountPoint = ahConfig.getPath();
                // Autohome is disabled only when its configured dataset sits in this pool.
                if (poolName.equals(ahPoolName)) {
                    logger.debug("calling unconfigure ah");
                    ahService.disableAutohome(ahMountPoint);
                    subProjectService.setAutoHomeConfigured(false, null);
                }
                zfsObject.dispose();
            }
        }

        // The trailing slash keeps pool "tank" from matching entries of "tank2/..."; folder paths
        // begin with a slash and never match.
        final String prefix = poolName + "/";

        synchronized(datasetDeleteMap) {
        Iterator<Map.Entry<String, String>> it = datasetDeleteMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String datasetPath = entry.getKey();

            if (datasetPath.startsWith(prefix)) {
                it.remove();
            }
        }
        }

        final PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        try {
            final JdbcDeleteListDao jdbcDeleteListDao = poolResource.getDao(JdbcDeleteListDao.class);
            // Removes every queued row of this pool; a failure is logged and the teardown goes on.
            jdbcDeleteListDao.deleteAll();
        } catch (Exception e) {
            logger.error("Error in delete all path for pool {}", poolName, e);
        }

        // Passing the bare pool name hits the one-part case in
        // deleteReportEmailSchedulesAndRRDInfo, so report schedules for the whole pool are
        // targeted.
        deleteReportEmailSchedulesAndRRDInfo(poolName);
        logger.debug("About to delete the snapshot schedules of the pool {}", poolName);
        try {
            final JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = poolResource.getDao(JdbcSnapshotScheduleDao.class);
            // Snapshot schedules under the pool name are deleted; a DAO error is logged and the
            // teardown goes on.
            jdbcSnapshotScheduleDao.permanentlyDeleteByPath(poolName);
        } catch (DaoException e1) {
            logger.error("Got an error in dao", e1);
        }

        try {
            List<ReplicationConfig> repConfigs = replicationConfigService.getReplicationConfigList(pool);
            // Each config is first aborted with errors ignored, then removed from the database; a
            // failing config does not stop the rest.
            for (ReplicationConfig rc : repConfigs) {
                try {
                    logger.debug("Calling replicationService.abortReplication on config: {} to shut it down if its running",
                            rc.getId());
                    replicationService.abortReplication(rc, true);
                } catch (Exception e) {
                    /* Ignore as we are just trying to shutdown the service */
                }
                try {  // Remove the replication_config from DB.
                    replicationConfigService.deleteConfig(rc);
                    logger.debug("Cleaned up replication config {} from DB..",
                            rc.getId());
                } catch (Exception e) {
                    logger.error("Unable to remove replication config:{}", rc.getId());
                }
            }
        } catch (Exception e) {
            logger.error("Unable to remove replication config of pool {}", pool);
        }

        String rsoperation = PoolEventTypeIF.POOL_DELETION_IN_PROGRESS.name();
        final String cachefile = zfsPool.getProperty(zpool_prop_t.ZPOOL_PROP_CACHEFILE);
        // A cache file path containing the text checked here marks a pool released through the HA
        // service; any other pool is destroyed inside the pool-resource callback, and listeners
        // are told it was removed even if that step failed.
        if (cachefile != null && cachefile.indexOf("HAStoragePlus") > -1) {
            haService.removePoolResource(true, "pool_"+poolName, poolName, rsoperation);
            zfsPool.dispose();
        } else {
            PoolResourceCallback actions = new PoolResourceCallback(rsoperation) {
                public void callback() {
                    // Runs from destroyPoolResources, destroying the pool with the caller's force
                    // flag and then freeing its handle.
                    zfsPool.destroy(force);
                    zfsPool.dispose();
                }
            };
            try {
                poolResource.destroyPoolResources(actions);
            } catch (Exception e1) {
                logger.error("Failed to delete pool resource for {}, : {}", poolName, e1.getMessage());
            }
            poolService.notifyPoolRemoved(poolName, rsoperation);
        }

        // Mountpoint directories of the former filesystems are removed last, once the pool no
        // longer holds them.
        for (String mountPoint : dsMountPointList) {
            deleteIfExists(mountPoint);
        }

        poolResourceService.removeAuditPoolFromController(poolName, PoolEventTypeIF.POOL_DELETED.name());
    }

    /**
     * Splits the path into pool, container, project and dataset parts and removes matching report
     * schedules through the pool's DAO and the task scheduler.
     */
    private void deleteReportEmailSchedulesAndRRDInfo(String zfsDatasetPath) {
        try {
            String poolName = null;
            String projectName = null;
            String local = null;
            String subprojectName = null;
            // "tank" gives only a pool; "tank/local/proj" gives pool, container and project; a
            // two-part path sets no names at all.
            String[] components = zfsDatasetPath.split("/");

            if (components.length == 1) {
                poolName = components[0];
            } else if (components.length == 3) {
                poolName = components[0];
                local = components[1]; // either "local" or "Replica"
                projectName = components[2];
            } else if (components.length >= 4) {
                poolName = components[0];
                local = components[1]; // either "local" or "Replica"
                projectName = components[2];
                int subProIndex = StringUtils.ordinalIndexOf(zfsDatasetPath,
                        "/", 3) + 1;
                subprojectName = zfsDatasetPath.substring(subProIndex);
            }
            PoolResource poolResource = poolResourceService
                    .getPoolResource(poolName);
            final JdbcReportEmailScheduleDao reportEmailScheduleDao = poolResource
                    .getDao(JdbcReportEmailScheduleDao.class);
            reportEmailScheduleDao.findAndDelete(poolName, local, projectName,
                     subprojectName, tScheduler);
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Queues a path for background deletion and returns its job id. In-use checks run first and
     * throw; snapshot and report schedules are removed, a row is inserted, the map is updated and
     * a pass is submitted.
     */
    @RemotingInclude
    @Transactional
    @Secured("method#data#delete")
    public String addToDeleteList(String zfsDatasetPath, String poolName) {
        // Migration and sync replication checks apply only to ZFS names; replication activity is
        // checked for folders too.
        if (!zfsDatasetPath.startsWith("/")) {
            migrationService.checkIfMigrationIsActiveOnDatasetAndDependants(zfsDatasetPath, null, false);

            syncReplicationService.checkIfSyncReplicationConfigExists(zfsDatasetPath);
        } else {
            logger.debug("Dataset {} is a share folder.", zfsDatasetPath);
        }

        if (replicationService.checkIfReplicationIsActiveOnDataset(zfsDatasetPath)) {
            throw new ZebiException("Replication is currently running on this dataset. Please abort the replication or wait until it finishes and then try again.");
        }
        DeleteEntity entity = new DeleteEntity();
        // Status 0 and the job id "<path>_delete" are stored; for "tank/local/proj" the job id is
        // "tank/local/proj_delete".
        entity.setStatus(0);
        entity.setZfsDatasetPath(zfsDatasetPath);
        entity.setJobId(zfsDatasetPath+"_delete");
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        try {
            // Snapshot schedules and report schedules of a ZFS name are removed at queue time,
            // before the row is written.
            if (!zfsDatasetPath.startsWith("/")) {
                final JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = poolResource.getDao(JdbcSnapshotScheduleDao.class);
                jdbcSnapshotScheduleDao.permanentlyDeleteByPath(zfsDatasetPath);
                deleteReportEmailSchedulesAndRRDInfo(zfsDatasetPath);
            }

            final JdbcDeleteListDao jdbcDeleteListDao = poolResource.getDao(JdbcDeleteListDao.class);
            // The inserted entity replaces the local one, and its path and job id feed the map.
            entity = jdbcDeleteListDao.insert(entity);

            logger.debug("adding {} to delete list", zfsDatasetPath);
            synchronized(datasetDeleteMap) {
                datasetDeleteMap.put(entity.getZfsDatasetPath(), entity.getJobId());
            }

            // A pass is submitted right away; with one worker thread it runs after any pass
            // already running.
            runDestroyer();
        } catch (DaoException e) {
            // Only DAO errors are wrapped into a ZebiException; other exceptions pass through
            // unchanged.
            logger.error("Caught DAO Exception when trying to deal with pool {}", poolName, e);
            throw new ZebiException("Unable to add " + zfsDatasetPath + " to the delete list", e);
        }
        return entity.getJobId();
    }

    @RemotingInclude
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH, paramIndex=1)
    @Secured("method#data#delete")
    public void addListToDeleteList(List<String> deleteList, String poolName) {
        // Each path goes through addToDeleteList in order; the first failure stops the loop and
        // earlier paths stay queued. A null list does nothing.
        if (deleteList != null) {
            for (String path : deleteList) {
                addToDeleteList(path, poolName);
            }
        }
    }

    @RemotingInclude
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
    @Secured("method#data#read")
    public List<String> getCloneList(String zfsDatasetPath) {
        // Reports the names of every clone made from snapshots of the dataset and its descendants,
        // so a caller can show what a delete would affect.
        logger.debug("get clone list of {} start", zfsDatasetPath);
        final List<String> cloneList = new ArrayList<String>();
        final ZFSObject dataset = libZfs.open(zfsDatasetPath);
        final PoolResource poolResource = poolResourceService.getPoolResourceByDataset(zfsDatasetPath);

        logger.debug("get snapshot list of {} start", zfsDatasetPath);
        // Every clone of each snapshot is reported by name, and every clone and snapshot handle is
        // disposed after use.
        final List<ZFSSnapshot> snapshots = dataset.descendants(ZFSSnapshot.class, new PoolStoppableChecker(poolResource));
        logger.debug("get snapshot list of {} stop, count {}", zfsDatasetPath, snapshots.size());

        for (ZFSSnapshot snapshot : snapshots) {
            final List<ZFSObject> clones = snapshot.clones();
            for(ZFSObject clone : clones) {
                cloneList.add(clone.getName());
                clone.dispose();
            }
            snapshot.dispose();
        }

        dataset.dispose();
        logger.debug("get clone list of {} stop, count {}", zfsDatasetPath, cloneList.size());
        return cloneList;
    }

    @RemotingInclude
    @Secured("method#data#read")
    public List<Snapshot> getCloneListForSnapshots(String zfsDatasetPath, List<Snapshot> deleteSnapshotList) {
        // Fills each given Snapshot's clone list by opening "<dataset>@<snapshotName>" and returns
        // the same objects; a fresh list per snapshot keeps them apart, and the final log count is
        // that of the last snapshot.
        logger.debug("get clone list for snapshots of {} start", zfsDatasetPath);
        List<String> cloneList = new ArrayList<String>();

        for (Snapshot deleteSs : deleteSnapshotList) {
            cloneList = new ArrayList<String>();

            final ZFSSnapshot snap = (ZFSSnapshot) libZfs.open(zfsDatasetPath+"@"+deleteSs.getSnapshotName());
            final List<ZFSObject> clones = snap.clones();

            for(ZFSObject clone: clones) {
                cloneList.add(clone.getName());
                clone.dispose();
            }

            deleteSs.setCloneList(cloneList);
            snap.dispose();
        }

        logger.debug("get clone list for snapshots of {} stop, count {}", zfsDatasetPath, cloneList.size());
        return deleteSnapshotList;
    }

    @RemotingInclude
    @Secured({"method#data#read", "method#replication#read", "method#ha#read"})
    public Boolean isMarkedForDelete(String zfsDatasetPath) {
        // True for any path still in the in-memory queue, including ones kept because their pool
        // is cooling off; the tables are not read.
        return datasetDeleteMap.containsKey(zfsDatasetPath);
    }

    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH, paramIndex=0)
    @Secured("method#data#delete")
    public void deleteDataset(String zfsDatasetPath, boolean recursive, boolean errorIfNotExist) {
        // Defaults promote and notify to false.
        deleteDataset(zfsDatasetPath, recursive, errorIfNotExist, false, false);
    }

    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH, paramIndex=0)
    @Secured("method#data#delete")
    public void deleteDataset(String zfsDatasetPath, boolean recursive, boolean errorIfNotExist, boolean promote) {
        // Defaults notify to false.
        deleteDataset(zfsDatasetPath, recursive, errorIfNotExist, promote, false);
    }
    public boolean clearInternalVssSnapshotFlags(String zfsSnapshotPath){
        // Clears bit 0 of the snapshot flags user property and reports whether it changed
        // anything; errors are logged and yield false, and the handle is disposed in finally.
        boolean clearedFlags = false;
        ZFSObject zfsObjectSnapshot =  null;
        try{
            long flags=0;
            if ( !StringUtil.isWhite(zfsSnapshotPath) ){
                zfsObjectSnapshot =  libZfs.open(zfsSnapshotPath);
                flags = zfsObjectSnapshot.getUserPropertyLong("com.selsario.zebi:snapshot_flags");
                // bit 0 marks an internal VSS snapshot
                if ( flags > -1 ){
                    // Example: flags 5 (binary 101) has bit 0 set, so 5 & ~1 gives 4, which is
                    // written back and true is returned; flags 4 is left alone, and negative
                    // values skip the test.
                    if ( (flags & 1L) > 0 ){
                        flags = flags & (~1L);
                        zfsObjectSnapshot.setProperty("com.selsario.zebi:snapshot_flags", String.valueOf(flags));
                        clearedFlags = true;
                    }
                }
            }
        }
        catch(Exception ex){
            logger.error("Error while clearing snapshot with clone flags.  " + ex.getMessage(), ex );
        }
        finally{
            if ( null != zfsObjectSnapshot){
                zfsObjectSnapshot.dispose();
            }
        }
        return clearedFlags;
    }

    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH, paramIndex=0)
    @Secured("method#data#delete")
    public void deleteDataset(String zfsDatasetPath, boolean recursive, boolean errorIfNotExist, boolean promote, boolean notify) {
        // Deletes a dataset or share folder synchronously, throwing when it is in use, suspended
        // or has dependents without recursion; snapshot schedules, reports, threshold configs,
        // mountpoints and the CCR are cleaned up, and an event is sent only when notify is set.
        logger.trace("Starting deleteDataset on {}", zfsDatasetPath);

        if (!zfsDatasetPath.startsWith("/")) {
            migrationService.checkIfMigrationIsActiveOnDatasetAndDependants(zfsDatasetPath, null, false);
            syncReplicationService.checkIfSyncReplicationConfigExists(zfsDatasetPath);
        } else {
            logger.debug("Dataset {} is a share folder. ", zfsDatasetPath);
        }

        // Replication activity is checked for folder paths too, and blocks the delete with a
        // resource-in-use error.
        if (replicationService.checkIfReplicationIsActiveOnDataset(zfsDatasetPath)) {
            throw new ZebiException("Can not delete "+ProjectServiceHelper.getObjectType(zfsDatasetPath)+": "+ProjectServiceHelper.getJustName(zfsDatasetPath)+". Reason: Replication is currently running on this dataset. Please abort the replication or wait until it finishes and then try again.", ZebiErrorCode.EZEBI_RESOURCE_INUSE);
        }
        if (libZfs.exists(zfsDatasetPath)) {
            boolean updateCCR = false;
            try {
                final PoolResource poolResource = poolResourceService.getPoolResourceByDataset(zfsDatasetPath);

                // A suspended pool is refused before any schedule or dataset is touched.
                if(poolResource != null && poolResource.isCoolingOffPeriod()) {
                    throw new ZebiException("Unable to delete "+zfsDatasetPath+" because pool is suspended.", ZebiErrorCode.EZEBI_RESOURCE_SUSPENDED);
                }

                // Schedules are removed before the destroy, so they stay removed even when a later
                // check refuses the delete.
                if (!zfsDatasetPath.startsWith("/")) {
                    final JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = poolResource.getDao(JdbcSnapshotScheduleDao.class);
                    jdbcSnapshotScheduleDao.permanentlyDeleteByPath(zfsDatasetPath);

                    deleteReportEmailSchedulesAndRRDInfo(zfsDatasetPath);
                }

                final ZFSObject dataset = libZfs.open(zfsDatasetPath);
                try {

                String []splitp = zfsDatasetPath.split("/");
                Project p = null;
                // A three-part name is a project; its container part decides replica versus local,
                // with "Replica" meaning replica and anything else local.
                if(splitp.length == 3) {
                    p = new Project();
                    p.setPoolName(splitp[0]);
                    p.setProjectName(splitp[2]);
                    String pcontainerName = splitp[1];
                    p.setLocalDataset(pcontainerName.equals("Replica") ? false : true);

                    p.setGuid(dataset.getUserProperty("com.selsario.zebi:guid"));
                    List<ReplicationConfig> replicationconfigs = replicationConfigService.getReplicationConfigList(p);
                    // A local project with replication configs is refused; a replica project has
                    // its configs removed first, and any failure there aborts the delete.
                    if(replicationconfigs.size() > 0) {
                        if(p.isLocalDataset()) {
                            throw new ZebiException("Error while deleting: "+p.getProjectName()+". Reason: Replication configurations exist, please delete them first.", ZebiErrorCode.EZEBI_RESOURCE_INUSE);
                        } else {
                            try {
                                for(ReplicationConfig rc : replicationconfigs) {
                                    replicationConfigService.deleteReplicaReplicationConfig(rc);
                                }
                            } catch (Exception e) {
                                logger.error("Error while deleting replication config associated.  " + e.getMessage(), e);
                                throw new ZebiException("Error while deleting replication config associated.  " + e.getMessage(), ZebiErrorCode.EZEBI_RESOURCE_INUSE);
                            }
                        }
                    }

                    // A running copy blocks the delete at every level, with a project-specific
                    // message for projects.
                    if(copyService.isCopyRunningOnDataset(zfsDatasetPath)) {
                        throw new ZebiException("Error while deleting: "+p.getProjectName()+". Reason: Copy is running to/from the project, Please abort the copying or wait until it finishes.", ZebiErrorCode.EZEBI_RESOURCE_INUSE);
                    }
                } else {
                    if(copyService.isCopyRunningOnDataset(zfsDatasetPath)) {
                        throw new ZebiException("Error while deleting: "+zfsDatasetPath+". Reason: Copy is running. Please abort the copying or wait until it finishes.", ZebiErrorCode.EZEBI_RESOURCE_INUSE);
                    }
                }

                // Promotion runs before any destroy. A replica project promotes itself and each of
                // its shares and volumes, a deeper path is promoted by its type, and a local
                // project gets no promotion.
                if (promote) {
                    if(!zfsDatasetPath.startsWith("/")) {
                        if(splitp.length == 3 && !p.isLocalDataset()) {
                            snapshotService.promoteCloneFromLatestSnapshot(zfsDatasetPath);// Promote Project
                            List<SubProject> lightShareAndVolumeList = subProjectService.getLightShareAndVolumeList(p);
                            for (SubProject subProject : lightShareAndVolumeList) {
                                if (subProject instanceof Share) {
                                    subProjectService.promoteShareCloneRecursive(subProject.getZfsDataSetName()); //Promote Share
                                } else if (subProject instanceof Volume) {
                                    snapshotService.promoteCloneFromLatestSnapshot(subProject.getZfsDataSetName()); //Promote Volume
                                }
                            }
                        } else if(splitp.length > 3){
                            if(dataset.getType() == ZFSType.VOLUME) {
                                snapshotService.promoteCloneFromLatestSnapshot(zfsDatasetPath); //Promote Volume
                            } else if(dataset.getType() == ZFSType.FILESYSTEM){
                                subProjectService.promoteShareCloneRecursive(zfsDatasetPath);// Promote Share
                            }
                        }
                    }
                }
                // Recursive mode destroys every non-snapshot dependent first, including clones of
                // its snapshots, in the order built by getAllDependentsExceptSnapshot; the first
                // failure aborts with a ZebiException.
                if (recursive) {
                    final List<ZFSObject> childList = getAllDependentsExceptSnapshot(dataset);

                    for (ZFSObject child : childList) {
                        try {
                            if(poolResource != null && poolResource.isCoolingOffPeriod()) {
                                throw new ZebiException("Unable to process " + child.getName() + " while deleting " + zfsDatasetPath + " because pool is suspended.", ZebiErrorCode.EZEBI_RESOURCE_SUSPENDED);
                            }

                            String mountPoint = null;

                            if(child.getType() == ZFSType.VOLUME) {
                                if (!updateCCR) {
                                    String luName = ((ZFSVolume) child).getLuName();
                                    updateCCR = BaseStmfService.checkIfUpdateCCRNeededForLu(luName);
                                }
                            } else if(child.getType() == ZFSType.FILESYSTEM) {
                                mountPoint = child.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                                unconfigureAH(child);
                            }
                            destroyDataSet(child);
                            if (null != mountPoint) {
                                deleteIfExists(mountPoint);
                            }

                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            throw new ZebiException("Unable to process " + child.getName() + " while trying to delete " + zfsDatasetPath, e);
                        }finally {
                            child.dispose();
                        }
                    }
                } else {
                    // Without recursion, any dependent not already queued for deletion makes the
                    // call fail.
                    final List<ZFSObject> childList = getAllDependents(dataset);

                    if (!childList.isEmpty()) {

                        logger.info("Can not delete {} as it has dependent objects", zfsDatasetPath);

                        throw new ZebiException("Dependents exist under the dataset you are trying to delete.", ZebiErrorCode.EZEBI_RESOURCE_INUSE);
                    }
                }
                } catch (RuntimeException e) {
                    // Any runtime error during checks, promotion or child deletion disposes the
                    // handle before rethrowing; the outer finally still runs the CCR update.
                    dataset.dispose();
                    throw e;
                }
                try {
                    if(poolResource != null && poolResource.isCoolingOffPeriod()) {
                        throw new ZebiException("Unable to completely delete " + zfsDatasetPath + " because pool is suspended.", ZebiErrorCode.EZEBI_RESOURCE_SUSPENDED);
                    }
                    String mountPoint = null;
                    if(dataset.getType() == ZFSType.VOLUME) {
                        if (!updateCCR) {
                            String luName = ((ZFSVolume) dataset).getLuName();
                            updateCCR = BaseStmfService.checkIfUpdateCCRNeededForLu(luName);
                        }
                    } else if(dataset.getType() == ZFSType.FILESYSTEM) {
                        mountPoint = dataset.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
                        unconfigureAH(dataset);
                    }

                    // If dataset is a clone of internal Vss Snapshot, clear
                    // the flag 
                    String zfsSnapshotPathOrigin = "";
                    // The origin snapshot name is read before the destroy, while the dataset still
                    // exists, so its Vss flag can be cleared afterwards.
                    if ( snapshotService.isInternalVssClone(zfsDatasetPath))
                    {
                        zfsSnapshotPathOrigin = dataset.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);
                    }
                    logger.trace("deleteService destroying dataset {} with force {}", zfsDatasetPath, true);
                    // Force is always true here; recursion follows the caller's flag.
                    destroyDataSet(dataset, Boolean.TRUE, recursive);
                    DataSetIF dataSetIF = null;
                    IEventTypeIF eventTypeIF = null;
                    Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
                    IEventSpecificDataIF eventSpecificDataIF = null;
                    DatasetPath datasetPath = new DatasetPath(zfsDatasetPath);
                    String poolName = datasetPath.getPoolName();
                    String projectName = datasetPath.getProjectName();
                    String containerName = datasetPath.getContainerName();
                    String datasetName = datasetPath.getDatasetName();
                    // Threshold configurations are dropped for projects, shares and volumes
                    // whether or not notify is set, and only the event depends on notify.
                    // Snapshots match no case and send nothing.
                    switch(dataset.getType()) {
                        case FILESYSTEM:
                            if (datasetPath.isProject()) {
                                dataSetIF = DataSetIF.PROJECT;
                                notificationConfigurationService.deleteThresholdConfigurations(DataSetIF.PROJECT, poolName, projectName, "");
                                if(notify) {
                                    eventTypeIF = ProjectEventTypeIF.PROJECT_DELETED;
                                    eventDescriptionParameters.put("<project_name>", projectName+" ["+zfsDatasetPath+"]");
                                    eventSpecificDataIF = new ProjectEventData(poolName, projectName, containerName);
                                }
                            } else {
                                dataSetIF = DataSetIF.SHARE;
                                notificationConfigurationService.deleteThresholdConfigurations(DataSetIF.SHARE, poolName, projectName, datasetName);
                                if(notify) {
                                    eventTypeIF = ShareEventTypeIF.SHARE_DELETED;
                                    eventDescriptionParameters.put("<share_name>", datasetName+" ["+zfsDatasetPath+"]");
                                    eventSpecificDataIF = new ShareEventData(poolName, projectName, containerName, datasetName);
                                }
                            }
                            break;
                        case VOLUME:
                            dataSetIF = DataSetIF.VOLUME;
                            notificationConfigurationService.deleteThresholdConfigurations(DataSetIF.VOLUME, poolName, projectName, datasetName);
                            if(notify) {
                                eventTypeIF = VolumeEventTypeIF.VOLUME_DELETE_COMPLETED;
                                eventDescriptionParameters.put("<volume_name>", datasetName+" ["+zfsDatasetPath+"]");
                                eventSpecificDataIF = new VolumeEventData(poolName, projectName, containerName, datasetName);
                            }
                            break;
                    }
                    if (notify && null != dataSetIF && null != eventTypeIF && null != eventSpecificDataIF) {
                        // A direct deletion has no queue job id, so its event gets a random UUID.
                        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), zfsDatasetPath, "delete-service", eventDescriptionParameters);
                        sendEvent(dataSetIF, eventTypeIF, eventGeneralData, eventSpecificDataIF);
                    }

                    if (null != mountPoint) {
                        deleteIfExists(mountPoint);
                    }

                    // Runs after the destroy; for a dataset that is not an internal Vss clone the
                    // origin stays empty.
                    clearInternalVssSnapshotFlags(zfsSnapshotPathOrigin);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    // Every failure in the final phase, the suspended-pool check included, is
                    // wrapped in a general "Unable to delete" ZebiException.
                    throw new ZebiException("Unable to delete " + zfsDatasetPath, e);
                } finally {
                    dataset.dispose();
                }
            } finally {
                if(updateCCR) {
                    try {
                        // The CCR update runs once, whether the deletion succeeded or failed.
                        stmfDao.updateCCR();
                    } catch (Exception ve) {
                        logger.error("Unable to update ccr after deleting a lun", ve);
                    }
                }
            }
        } else if (zfsDatasetPath.startsWith("/") && new File(zfsDatasetPath).exists()) {
            // A folder is deleted with all its contents only if its canonical path maps to a
            // share; otherwise the call fails.
            if (!isWithinShare(zfsDatasetPath)) {
                String message = "Unable to delete " + zfsDatasetPath;
                logger.error(message);
                throw new ZebiException(message, ZebiErrorCode.EZEBI_GENERAL);
            }
            try {
                FileUtils.deleteDirectory(new File(zfsDatasetPath));
            } catch (Exception e) {
                String message = "Unable to delete " + zfsDatasetPath;
                logger.error(message, e);
                throw new ZebiException(message, ZebiErrorCode.EZEBI_GENERAL);
            }
        } else if (errorIfNotExist) {
            // A path that is neither a ZFS object nor an existing folder fails only when
            // errorIfNotExist is set, and is ignored otherwise.
            throw new ZebiException("Unable to delete " + zfsDatasetPath +
                    " because it does not exist", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
    }

    /**
     * Builds the child list for a recursive deleteDataset: snapshots are dropped, their
     * non-snapshot dependents are inserted at the front, and other descendants are appended. For
     * descendants [share, snapA] where snapA has clone c, the list becomes [c, share]. Queued
     * paths are not filtered out here.
     */
    public List<ZFSObject> getAllDependentsExceptSnapshot(ZFSObject parent) {
        final List<ZFSObject> childList = new ArrayList<ZFSObject>();
        final String datasetName = parent.getName();
        final PoolResource poolResource = poolResourceService.getPoolResourceByDataset(datasetName);
        PoolStoppableChecker stopChecker = new PoolStoppableChecker(poolResource);

        logger.debug("get descendants of {} start", datasetName);
        final List<ZFSObject> children = parent.descendants(ZFSObject.class, stopChecker);
        logger.debug("get descendants of {} stop", datasetName);

        for (ZFSObject zfsObj : children) {
            if (zfsObj.getType() == ZFSType.SNAPSHOT) {
                stopChecker.reset();
                final List<ZFSObject> dependents = zfsObj.dependents(true, stopChecker);
                for (ZFSObject dependent : dependents) {
                    if(dependent.getType() == ZFSType.SNAPSHOT)
                        continue;
                    else
                        childList.add(0, dependent);
                }
            }
            else {
                childList.add(zfsObj);
            }
        }
        return childList;
    }

    @RemotingInclude
    @Secured("auth#")
    public Boolean isRecycleBinEnabled() {
        // A missing or empty property reads as disabled; otherwise Boolean.valueOf is true only
        // for "true" in any letter case.
        String systemProperty = commonInfoService.getProperty("recycle_bin_enabled");
        if(StringUtil.isEmpty(systemProperty)) {
            return false;
        }
        return Boolean.valueOf(systemProperty);
    }

    /*
     * @param enable true if we want to enable the recycle bin, false otherwise
     */
    @RemotingInclude
    @Secured("auth#")
    public void enableRecycleBin(final Boolean enable) {
        // A null argument changes nothing; otherwise "true" or "false" is stored.
        if (enable == null) return;
        final String enabledString = enable.toString();
        commonInfoService.setProperty("recycle_bin_enabled", enabledString, true);
    }

    /**
     * Forced and recursive form, used by the queue worker and for children in recursive
     * deleteDataset.
     */
    private void destroyDataSet(ZFSObject dataset) throws Exception {
        destroyDataSet(dataset, Boolean.TRUE, Boolean.TRUE);
    }
    private void destroyDataSet(ZFSObject dataset, Boolean isForced, Boolean recursive) throws Exception {
        int i = 0;
        boolean success = false;

        // Retries a failing destroy with exponential back-off; an interrupt during the sleep
        // throws InterruptedException out of the loop, as when stopService interrupts the worker.
        while(!success) {
            try {
                dataset.destroy(isForced, recursive);
                success = true;
            } catch(Exception z) {
                logger.warn("Destroy method call failed on {} due to :- {}", dataset.getName(), z.getMessage());
                // Once i reaches maxDestroyRetries the last error is rethrown, so the total is
                // maxDestroyRetries plus one attempt.
                if(i >= maxDestroyRetries) {
                    logger.error("Reached maximum number of attempts to destroy dataset {}", dataset.getName());
                    throw z;
                }
                //Back off exponentially and try again
                Thread.sleep(retryBackoffMillis * (int)Math.pow(2, i));
                i++;
            }
        }
    }
}
