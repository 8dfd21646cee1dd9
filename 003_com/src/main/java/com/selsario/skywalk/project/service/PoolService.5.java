package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.UnusedDiskInfo;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.VDevType;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.system.service.CommonInfoService;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.jvnet.solaris.libzfs.ImportablePoolConfig;
import org.jvnet.solaris.libzfs.PoolConfigWithStatus;
import org.jvnet.solaris.libzfs.PoolState;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZPoolConfig;
import org.jvnet.solaris.libzfs.ZPoolSpaceInfo;
import org.jvnet.solaris.libzfs.ZPoolStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote-facing pool service. It keeps a cached light pool list plus the set of pool names already
 * announced, and fires ADDED/DELETED pool events from a single event thread.
 */
@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

    @Autowired
    DiskService diskService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    AuthenticationService authService;

    @Autowired
    IscsiService iscsiService;

    @Autowired
    private HAService haService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private CommonInfoService commonInfoService;

    /**
     * Rebuilt lazily by getCachedPoolList and every pass of PoolTask, always while holding the
     * cachedPoolNameSet lock.
     */
    private List<Pool> cachedLightPoolList = null;

    /**
     * Volatile so a stale mark set by the notify methods is seen by getCachedPoolList's unlocked
     * first check.
     */
    private volatile boolean cachedLightPoolListChanged = true;

    /**
     * Names of pools for which an ADDED event has been fired. It also serves as the lock for every
     * cache update, so the refresh thread and the notify methods never interleave.
     */
    private final Set<String> cachedPoolNameSet = Collections.synchronizedSet(new HashSet<String>());

    private Thread poolCacheRefreshThread;

    private boolean poolCacheRefreshEnabled = true;

    private Executor poolEventExecutor;

    /**
     * Fills every vdev group from diskMap. Note the PoolConfig constructor takes them in the order
     * data, log, cache, spare, meta, which differs from the build order here.
     */
    private PoolConfig buildPoolConfigFromPoolConfigWithStatus(PoolConfigWithStatus configWithStatus, HashMap<String, Disk> diskMap) {
        ZPoolConfig zpoolConfig = configWithStatus.getZpoolConfig();
        ZPoolStatus zpoolStatus = configWithStatus.getZpoolStatus();
        VDevice data = new VDevice(zpoolConfig, VDevType.DATA);
        populateDiskInfo(data, diskMap);

        VDevice meta = new VDevice(zpoolConfig, VDevType.META);
        populateDiskInfo(meta, diskMap);

        VDevice spare = new VDevice(zpoolConfig, VDevType.SPARE);
        populateDiskInfo(spare, diskMap);

        VDevice cache = new VDevice(zpoolConfig, VDevType.CACHE);
        populateDiskInfo(cache, diskMap);

        VDevice log = new VDevice(zpoolConfig, VDevType.LOG);
        populateDiskInfo(log, diskMap);

        // The import action depends only on the data vdev state and the pool status, not on log,
        // cache, spare or meta devices.
        String action = libzfs_2.getImportablePoolAction(data.getState(), zpoolStatus);
        return new PoolConfig(zpoolConfig.getName(), zpoolConfig.getPoolState().code, action, data, log, cache, spare, meta, null);
    }

    /**
     * A disk listed under more than one vdev group is returned once.
     */
    private Set<String> getDiskAliasFromConfig(PoolConfigWithStatus configWithStatus, HashMap<String, Disk> diskMap) {
        PoolConfig poolConfig = buildPoolConfigFromPoolConfigWithStatus(configWithStatus, diskMap);
        Set<String> diskNames = getUniqueDiskNames(poolConfig.getAllPoolDisksNames());
        return diskNames;
    }

    public Set<String> getExportedPoolDiskAlias(String poolName) {
        Set<String> diskNames = new HashSet<String>();
        // Leaves out the system pools and every pool currently active in the cluster, so only
        // exported pools remain.
        final String poolNameToExclude[] = {"ZebiSystem", "ZebiVarPool"};

        List<Pool> activePools = clusterService.getPoolListByResource();
        String poolIdToExclude[] = new String[activePools.size()];
        int i = 0;
        for (Pool actPool: activePools) {
            poolIdToExclude[i] = actPool.getGuid();
            i++;
        }

        // The importable-pool scan and the disk map build run in parallel. A failure in either one
        // becomes a ZebiException, and the executor is shut down in both cases.
        ExecutorService executorService = Executors.newCachedThreadPool();
        ImportablePoolConfig importablePoolConfig = null;
        HashMap<String, Disk> diskMap = null;

        Callable<ImportablePoolConfig> importablePoolConfigWorker = new Callable<ImportablePoolConfig>() {
            public ImportablePoolConfig call() {
                ImportablePoolConfig importablePoolConfig = libzfs_2.getImportablePoolConfigs(false,poolNameToExclude, poolIdToExclude);
                return importablePoolConfig;
            }
        };

        Callable<HashMap<String, Disk>> diskMapPopulatorWorker = new Callable<HashMap<String, Disk>>() {
            public HashMap<String, Disk> call() {
                // Runs on a pool thread, so the system role is granted on that thread before disks
                // are read.
                authService.grantSystemRole();
                HashMap<String, Disk> diskMap = haService.getAllDiskMap(true, false, false);
                return diskMap;
            }
        };

        Future<ImportablePoolConfig> importablePoolConfigFuture = executorService.submit(importablePoolConfigWorker);
        Future<HashMap<String, Disk>> diskMapFuture = executorService.submit(diskMapPopulatorWorker);

        try {
            importablePoolConfig = importablePoolConfigFuture.get();
            diskMap = diskMapFuture.get();
        } catch (InterruptedException | ExecutionException e1) {
            logger.error("Unable to get imporatable pool config and diskMap information", e1);
            throw new ZebiException("Unable to get imporatable pool config and diskMap information");
        } finally {
            executorService.shutdown();
        }

        List<PoolConfigWithStatus> zConfigList = importablePoolConfig.getConfigList();
        for (PoolConfigWithStatus configWithStatus: zConfigList) {
            String pName = configWithStatus.getZpoolConfig().getName();
            // "ALL_EXPORTED_POOLS" merges the disks of every importable pool. Any other name takes
            // only the first pool with that name.
            if (poolName.equals("ALL_EXPORTED_POOLS")) {
                diskNames.addAll(getDiskAliasFromConfig(configWithStatus, diskMap));
            } else if (pName.equals(poolName)) {
                diskNames = getDiskAliasFromConfig(configWithStatus, diskMap);
                break;
            }
        }

        importablePoolConfig.dispose();

        return diskNames;
    }

    /**
     * Returns (succeeded, failed) as space-separated alias lists, for example ("c1 c2 ", "c3 ").
     * An empty string means none.
     */
    private Pair<String, String> clearDiskLabels(Set<String> diskNames) {
        String failedDisks = "";
        String succeededDisks = "";
        List<String> nodeKeyList = new ArrayList<String>();

        String nodeKey = diskService.getNodeKeys().toUpperCase();
        if (!StringUtil.isEmpty(nodeKey)){
            // Node keys are '#'-separated and upper-cased. Blank keys leave the list empty, so any
            // key found on a disk counts as foreign.
            nodeKeyList = Arrays.asList(nodeKey.split("#"));
        }
        for (String diskAlias : diskNames) {
            if (!libzfs_2.clearPoolLabelFromDisk(diskAlias)) {
                failedDisks += diskAlias + " ";
            } else {
                succeededDisks += diskAlias + " ";
            }
            // SCSI3 keys are checked even when clearing the label failed.
            String SCSI3Keys = diskService.getDiskSCSI3Keys(diskAlias);
            if (!StringUtil.isEmpty(SCSI3Keys)) {
                String[] SCSI3KeysArray = SCSI3Keys.split("#");
                for (String scsi3key : SCSI3KeysArray) {
                    // One scrub per disk as soon as any key is not this appliance's. For example,
                    // node keys "A#B" with disk keys "a#C" trigger a scrub because of C.
                    if (!nodeKeyList.contains(scsi3key.toUpperCase())) {
                        diskService.scrubDiskSCSI3Keys(diskAlias);
                        logger.info("Successfully cleared SCSI3 keys label from disks," + diskAlias);
                        break;
                    }
                }
            }
        }

        if (!StringUtil.isEmpty(succeededDisks)) {
            logger.info("Successfully cleared pool label from disks, " + succeededDisks);
        }

        if (!StringUtil.isEmpty(failedDisks)) {
            logger.error("Failed to clear pool label from disks, " + failedDisks);
        }

        return new Pair<String, String>(succeededDisks, failedDisks);
    }

    @Override
    @RemotingInclude
    @Secured("object#data#delete")
    public String clearExportedPoolDiskLabels(Pool pool) {
        String poolName = pool.getPoolName();
        String status = "Success";
        if (poolName != null && !StringUtil.isEmpty(poolName)) {
            Set<String> diskNames = getExportedPoolDiskAlias(poolName);
            if (diskNames.size() == 0) {
                status = "Warning - Unable to purge data from the disks of the pool " + poolName + ", pool may not be available.";
            } else {

                Pair<String, String> result = clearDiskLabels(diskNames);

                if (!StringUtil.isEmpty(result.getSecond())) {
                    // Every disk failed gives an error. Only some failed gives a warning that
                    // lists them.
                    if (StringUtil.isEmpty(result.getFirst())) {
                        status = "Error - Unable to purge data from the disks of the pool " + poolName + ", pool remains exported.";
                    } else {
                        status = "Warning - Unable to purge data from few disks, " + result.getSecond() + " due to internal error.";
                    }
                }

                // The resource group property is dropped once at least one disk was cleared.
                if (!StringUtil.isEmpty(result.getFirst())) {
                     commonInfoService.deleteProperty("resource_group_"+pool.getPoolName());
                }
            }
        }

        return status;
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#read")
    public ZfsObjectSpaceInfo getPoolSpaceInfo(Pool pool) {
        ZFSPool zfsPool = libzfs_2.getPool(pool.getPoolName());
        ZfsObjectSpaceInfo info = new ZfsObjectSpaceInfo();
        if (zfsPool != null && !(zfsPool.getState()).equals(PoolState.POOL_STATE_UNAVAIL.state)) {
            ZPoolSpaceInfo zpoolSpaceInfo = zfsPool.getZPoolSpaceInfo();
            info.setAllocatedSpace((double)zpoolSpaceInfo.getPostDedup());
            info.setAvailableSpace((double) zpoolSpaceInfo.getAvailable());
            info.setPostCompressionDataSize((double) zpoolSpaceInfo.getPostCompression());
            // Savings are the differences between stages. For example, original 100,
            // post-compression 60 and post-dedup 45 give a compression saving of 40, a dedup
            // saving of 15 and 45 allocated.
            info.setCompressionSaving((double) (zpoolSpaceInfo.getOriginal()-zpoolSpaceInfo.getPostCompression()));
            info.setDedupSaving((double) (zpoolSpaceInfo.getPostCompression()-zpoolSpaceInfo.getPostDedup()));
            info.setAllSnapshotSpace((double) zpoolSpaceInfo.getSnapshot());
            info.setAllDatasetSpace((double) zpoolSpaceInfo.getData());
            info.setAllReservedSpace((double) zpoolSpaceInfo.getReserved());
            info.setTotalMetaSize(String.valueOf(zpoolSpaceInfo.getTotalMeta()));
            info.setAllocatedMetaSize(String.valueOf(zpoolSpaceInfo.getAllocatedMeta()));
            info.setUsedSpace((double)zpoolSpaceInfo.getUsed());
            info.setReclaimableSpace((double)zpoolSpaceInfo.getReclaimable());
            info.setReclaimableMetaSpace((double)zpoolSpaceInfo.getReclaimableMeta());
            info.setTotalSpace((double)zpoolSpaceInfo.getTotal());

    	    info.setReqondisk((double)zpoolSpaceInfo.getReqondisk());
            info.setDeflateRatio((double)zpoolSpaceInfo.getDeflateRatio());
            info.setActualFreeSpace((double)zpoolSpaceInfo.getActualFreeSpace());
            info.setRecompactionPercentage((double)zpoolSpaceInfo.getRecompactionPercentage());
            info.setRunwayUsed((double)zpoolSpaceInfo.getRunwayUsed());
    	    info.setRunwayLength((double) zpoolSpaceInfo.getRunwayLength());
    	    info.setSlop((double) zpoolSpaceInfo.getSlop());
    	    info.setDataRisk((double) zpoolSpaceInfo.getDataRisk());
            info.setSpaceZeroTime((double) zpoolSpaceInfo.getSpaceZeroTime());
    	    info.setCurrentMetaPartitionSize((double) zpoolSpaceInfo.getCurrentMetaPartitionSize());
            info.setMetaCopies((double)zpoolSpaceInfo.getMetaCopies());
            info.setMetaDeflateRatio((double) zpoolSpaceInfo.getMetaDeflateRatio());
    	    info.setMetaFreeSpace((double) zpoolSpaceInfo.getMetaFreeSpace());
            info.setMetaRecompactionPercentage((double)zpoolSpaceInfo.getMetaRecompactionPercentage());
            info.setMetaRunwayUsed((double) zpoolSpaceInfo.getMetaRunwayUsed());
            info.setMetaRunwayLength((double) zpoolSpaceInfo.getMetaRunwayLength());
            info.setMetaSlop((double)zpoolSpaceInfo.getMetaSlop());
    	    info.setMetaRisk((double)zpoolSpaceInfo.getMetaRisk());
            info.setMetaSpaceZeroTime((double) zpoolSpaceInfo.getMetaSpaceZeroTime());
            info.setObjectName(pool.getPoolName());
        }

        // The handle is released for an unavailable pool as well.
        if (zfsPool != null) zfsPool.dispose();

        return info;
    }

    private PoolResource getPoolResource(String poolName) {
        return poolResourceService.getPoolResource(poolName);
    }

    @PostInitialize
    public void startService() {
        try {
            poolCacheRefreshThread = new Thread(new PoolTask());
            poolCacheRefreshThread.start();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        // A single daemon thread delivers pool events in the order they were fired and does not
        // keep the JVM alive.
        SelsarioThreadFactory ttf = new SelsarioThreadFactory("Pool-Event-Thread");
        ttf.setDaemon(true);
        poolEventExecutor = Executors.newSingleThreadExecutor(ttf);

        PoolResource rawPoolResource = getPoolResource("ZebiSystem");
        // The returned data source is not used here.
        rawPoolResource.getDataSource();
    }

    @PreDestroy
    public void stopService() {
        // The flag is cleared before the interrupt, so the loop ends once the interrupted sleep
        // returns. shutdownNow drops events still queued.
        if (poolCacheRefreshThread != null) {
            poolCacheRefreshEnabled = false;
            poolCacheRefreshThread.interrupt();
            poolCacheRefreshThread = null;
        }

        if (poolEventExecutor != null) {
            ((ExecutorService)poolEventExecutor).shutdownNow();
            poolEventExecutor = null;
        }
    }

    @Secured("auth#")
    public List<Pool> getCachedPoolList() {
        // Checks without the lock first. It rebuilds only if no list exists yet or a notify method
        // marked it stale, and checks again under the lock so that only one caller rebuilds.
        if (cachedLightPoolList == null || cachedLightPoolListChanged) {
            synchronized (cachedPoolNameSet) {
                if (cachedLightPoolList == null || cachedLightPoolListChanged) {
                    cachedLightPoolList = getLightPoolList();
                    cachedLightPoolListChanged = false;
                }
            }
        }

        return cachedLightPoolList;
    }

    /**
     * Waits 15 seconds on the first pass and 180 seconds after that. Each pass reloads the list
     * and compares it with the announced name set.
     */
    class PoolTask implements Runnable {
        public void run() {
            Thread.currentThread().setName("Pool-Cache-Refresh-Thread");

            boolean firstTime = true;
            authService.grantSystemRole();

            while (poolCacheRefreshEnabled) {
                try {
                    // An interrupt during the sleep is caught below. The loop then checks
                    // poolCacheRefreshEnabled again.
                    if (firstTime)
                        Thread.sleep(15000);
                    else
                        Thread.sleep(180000);

                    logger.debug("Pool Cache refresh start..");
                    HashMap<String, Pool> poolMap = new HashMap<String, Pool>();
                    synchronized (cachedPoolNameSet) {
                        cachedLightPoolList = getLightPoolList();
                        cachedLightPoolListChanged = false;

                        for (Pool pool : cachedLightPoolList) {
                            String poolName = pool.getPoolName();
                            poolMap.put(poolName, pool);

                            // A pool counts as added only once /<poolName> is a directory. Until
                            // then it is retried on each later pass.
                            if (!cachedPoolNameSet.contains(poolName) && (new File("/"+poolName)).isDirectory()) {
                                cachedPoolNameSet.add(poolName);
                                logger.info("Pool {} is added", poolName);
                                fireEvent(new PoolEvent(pool, ServiceEventType.ADDED), poolEventExecutor);
                            }
                        }

                        // Iterating a synchronized set requires holding its lock, which the
                        // enclosing block already does.
                        Iterator<String> iter = cachedPoolNameSet.iterator();

                        while (iter.hasNext()) {
                            String poolName = iter.next();
                            Pool p = poolMap.get(poolName);
                            // Names no longer in the reloaded list are dropped and reported as
                            // DELETED.
                            if (p == null) {
                                iter.remove();
                                logger.info("Pool {} is removed", poolName);
                                fireEvent(new PoolEvent(p, ServiceEventType.DELETED), poolEventExecutor);
                            }
                        }
                    }
                    logger.debug("Pool cache refresh complete..");
                } catch (InterruptedException ie) {
                    logger.debug(ie.getMessage(), ie);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                firstTime = false;
            }
        }

    }

    /**
     * Does nothing if the pool was never announced. Otherwise it marks the cached list stale so
     * the next getCachedPoolList reloads it.
     */
    public void notifyPoolRemoved(String poolName, String rsoperation) {
        synchronized (cachedPoolNameSet) {
            if (cachedPoolNameSet.contains(poolName)) {
                logger.info("Pool {} is removed", poolName);
                cachedPoolNameSet.remove(poolName);
                cachedLightPoolListChanged = true;
                Pool pool = new Pool();
                pool.setPoolName(poolName);

                poolResourceService.removeAuditPoolFromController(poolName, rsoperation);

                fireEvent(new PoolEvent(pool, ServiceEventType.DELETED), poolEventExecutor);

            }
        }
    }

    /**
     * Announces the pool only if /<poolName>/Local is a directory. An unmounted pool records
     * nothing, and the refresh thread may add it later using its /<poolName> check.
     */
    public void notifyPoolAdded(String poolName, String rsoperation) {
        synchronized (cachedPoolNameSet) {
            if (!cachedPoolNameSet.contains(poolName)) {
                // Check if pool mounted
                if ((new File("/"+poolName+"/Local")).isDirectory()) {
                    logger.info("Pool {} is added", poolName);
                    cachedPoolNameSet.add(poolName);
                    cachedLightPoolListChanged = true;
                    Pool newPool = new Pool();
                    newPool.setPoolName(poolName);
                    // Now that the pool has been activated, notify the PoolResource
                    // object also about Pool creation.

                    PoolResource poolResource = poolResourceService.getPoolResource(poolName);
                    if (poolResource != null) {
                        poolResource.finishCreatingPool();
                    }

                    poolResourceService.addAuditPoolToController(poolName, rsoperation);

                    fireEvent(new PoolEvent(newPool, ServiceEventType.ADDED), poolEventExecutor);

                } else {
                    logger.error("Pool {} is added, but not mounted", poolName);

                }
            }
        }
    }

    @Override
    @RemotingInclude
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
    public IscsiTarget getDefaultIscsiTarget(String poolName) {
        return getDefaultIscsiTarget(poolName, false);
    }

    @Override
    @RemotingInclude
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
    public IscsiTarget getDefaultIscsiTarget(String poolName, boolean internal) {
        IscsiTarget target = null;
        String defaultTargetName = null;
        ZFSObject zfsObject = null;
        try {
            zfsObject = libzfs_2.open(poolName);
            if (internal) {
                defaultTargetName = zfsObject.getUserProperty("com.selsario.zebi:default_internal_iscsi_target_name");
            } else {
                defaultTargetName = zfsObject.getUserProperty("com.selsario.zebi:default_iscsi_target_name");
            }
        } finally {
            // Released in finally, so a failing property read still frees the handle.
            if (zfsObject != null) zfsObject.dispose();
        }

        if (defaultTargetName != null) {
            for (IscsiTarget tgt: iscsiService.getIscsiTargetList(true)) {
                if (defaultTargetName.equalsIgnoreCase(tgt.getTargetName())) {
                    target = tgt;
                    break;
                }
            }
        }

        return target;
    }

    @Override
    @RemotingInclude
    @Secured("object#data#read")
    @AutoForward
    @Deprecated
    public Pool configurePoolToAddSpares(Pool pool, int numSpares) {

    	// Zero spares returns the pool unchanged without reading disks.
    	if (numSpares == 0){
    		return pool;
    	}

    	PoolConfig poolConfig;

        int sparePolicy = 5;
        List<Disk> unusedHDDDisks = null;

        // All-SSD pools draw candidates from the expansion disk list. Other pools draw from the
        // appliance's unused HDDs.
        if (pool.isAllSSDPool()) {
             unusedHDDDisks = getUnusedDisksForAllssdPoolExpansion(pool, false);
        } else {
            UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo();

            // Give a warning if disks are missing from the unused list.
            checkUnusedDiskInfoWarning(unusedDiskInfo);

            unusedHDDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());
        }

        if (unusedHDDDisks == null) {
        	throw new ZebiException("Error retrieving disk information");

        }

        // Fails before any placement if there are fewer candidates than requested spares.
        if (unusedHDDDisks.size() < numSpares) {
            throw new ZebiException("Available disks are not sufficient to add "+numSpares+" spares. " +
            		"Available disks: "+unusedHDDDisks.size());
        }

        poolConfig = getPoolConfig(pool);

        List<Disk> usedDataDisks = poolConfig.getDisks(VDevType.DATA);
        List<Disk> usedSpareDisks = poolConfig.getDisks(VDevType.SPARE);

        List<Disk> unusedSpareDisks = new ArrayList<Disk>();
        List<Disk> offlineDisks = new ArrayList<Disk>();

        distributeUnusedHDDs(unusedHDDDisks, offlineDisks, unusedSpareDisks,
                usedDataDisks, usedSpareDisks, numSpares, 0, sparePolicy);


        VDevice spare = new VDevice();
        spare.setDevName("Hot Spare");
        spare.setDevType(VDevType.SPARE);
        // Only the disks that distributeUnusedHDDs placed in unusedSpareDisks become spare
        // children.
        for (Disk disk: unusedSpareDisks) {
            spare.addChild(new VDevice(VDevType.SPARE, disk));
        }

        // The pool's config is replaced by one that holds only the spare vdev, named after the
        // pool.
        PoolConfig sparesConfig = new PoolConfig();
        sparesConfig.setDevName(pool.getPoolName());

        sparesConfig.setSpare(spare);
        pool.setPoolConfig(sparesConfig);
        return pool;
    }
}
