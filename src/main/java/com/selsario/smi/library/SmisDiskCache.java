package com.selsario.smi.library;

import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.IncludeType;
import com.selsario.skywalk.maintenance.dto.JBOD;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * DiskCache - static access to cache manager for appliance knowledge of disks and their status.
 *
 */
public class SmisDiskCache {

    private static Object sDiskCacheMutex = new Object();
    /**
     * Starts at class load time, so the value can be read before any map has been built.
     */
    private static long sDiskMapUpdateTime = System.currentTimeMillis();
    private static List<Pool> sDiskMapPools = new ArrayList<Pool>();
    private static HashMap<String,Disk> sDiskMap = new HashMap<String,Disk>();
    private static boolean sNeedsCacheUpdate = true;

    /** getDiskCache - get the disk cache, updating the cache if the pool map has changed
     *  or the cache has expired
     * @param clusterService - cluster service
     * @param poolService    - pool service
     * @param diskService    - disk service
     * @param logger     - logger
     * @return  disk map
     */
    public static HashMap<String,Disk> getCache(ClusterService clusterService, 
            PoolService poolService,
            DiskService diskService,
            Logger logger) {
        
        long startTime = System.currentTimeMillis();
        long taskStartTime = System.currentTimeMillis();
        HashMap<String,Disk> diskMapOut = new HashMap<String,Disk>();
        String trace = "";
                       
        try {
            synchronized (sDiskCacheMutex) {
                
                // Compare the current cluster pools with the cached pools
                taskStartTime = System.currentTimeMillis();
                // The cluster pool list is fetched on every call, even when the cached map is
                // returned.
                List<Pool> pools = clusterService.getClusterPoolList(false, false);
                boolean poolsChanged = havePoolsChanged(sDiskMapPools, pools);
                if (null != logger) {
                    trace = String.format("getDiskCache(TDBG). mapSz:%d lastUpdate:%d poolsChanged:%b getlistDuration:%d)",
                        sDiskMap.size(), (System.currentTimeMillis() - sDiskMapUpdateTime),
                        poolsChanged, (System.currentTimeMillis() - taskStartTime));
                    logger.debug(trace);
                }
                // Rebuild on pool change or after 15 minutes
                if (true == poolsChanged || ((System.currentTimeMillis() - sDiskMapUpdateTime) > 900000L)) {
                    diskMapOut = getSmisDiskMap(clusterService, poolService, diskService);
                    sDiskMap = diskMapOut;
                    sDiskMapPools = pools;
                    sDiskMapUpdateTime = System.currentTimeMillis();
                    sNeedsCacheUpdate = false;
                } else {
                    diskMapOut = sDiskMap;
                }

                if (null != logger) {
                    trace = String.format("getDiskCache(E)(TDBG). sinceLastUpdate:%d poolsChanged:%b",
                        (System.currentTimeMillis() - sDiskMapUpdateTime), poolsChanged);
                    logger.debug(trace);
                }
            }
        } catch (Throwable th) {
            if (null != logger) {
                logger.error("Failed to enumerate disks for cache", th);
            }
        }

        if (null != logger) {
            logger.debug(String.format("getDiskCacheE(TDBG). funcTime:%d mapSz:%d", 
                    (System.currentTimeMillis() - startTime), diskMapOut.size()));
        }
        return diskMapOut;
    }

    /**
     * getLastCacheUpdate - returns the last updated time for the disk cache
     * @return return the cache time
     */
    public static long getLastCacheUpdate() {
        long lastUpdate = 0L;
        synchronized (sDiskCacheMutex) {
            lastUpdate = sDiskMapUpdateTime;
        }
        return lastUpdate;
    }

    /**
     * getSmisDiskMap - build the disk map of the SMI-S provider 
     * @param clusterService    - cluster service
     * @param poolService       - pool service
     * @param diskService       - disk service
     * @return                  disk cache map
     */
    public static HashMap<String,Disk> getSmisDiskMap(ClusterService clusterService, 
            PoolService poolService,
            DiskService diskService) {

        HashMap<String,Disk> diskMapOut = new HashMap<String,Disk>();

        // Get the HA pool list
        List<Pool> pools = poolService.getHAPoolList();

        // Load all of our data disk
        Appliance appliance = diskService.getApplianceDisks(IncludeType.ALL);
        List<Disk> diskList = appliance.getDiskList();

        // Unwind JBODS and load disk into same data list
        for (JBOD jbod : appliance.getJbodList()) {
            List<Disk> jbodDiskList = jbod.getDiskList();

            String jbodChassisId = jbod.getChassisId();
            
            // A missing chassis id falls back to the model, then appends the serial in brackets.
            // For example, model "M" and serial "S" give "M[S]".
            if (StringUtils.isEmpty(jbodChassisId)) {
                if (!StringUtils.isEmpty(jbod.getChassisModel())) {
                    jbodChassisId = jbod.getChassisModel();
                }
                if (!StringUtils.isEmpty(jbod.getChassisSerial())) {
                    jbodChassisId = StringUtils.isEmpty(jbodChassisId) ? jbod.getChassisSerial()
                            : jbodChassisId + "[" + jbod.getChassisSerial() + "]";
                }
            }
            
            // Walk disks and set default chassis id
            for (Disk disk : jbodDiskList) {
                disk.setChassisId(jbodChassisId);
            }
            // JBOD disks are appended to the appliance's own list, so they follow the head disks
            // in the loop below.
            diskList.addAll(jbodDiskList);
        }

        // Iterate all disks and prepare map for return
        for (Disk disk : diskList) {
            String diskName = disk.getAlias();

            // Attach the matching known pool to each disk
            for (Pool pool : pools) {
                Pool diskPool = disk.getPool();
                // A disk with no pool, or with a pool absent from the HA list, keeps its original
                // pool and remote flag.
                if (null != diskPool) {
                    if (pool.getPoolName().equalsIgnoreCase(diskPool.getPoolName())) {
                        // Update the disk pool with the matching pool
                        disk.setPool(pool);
                        // Set the remote atribute based on locality
                        disk.setRemote(!pool.isLocal());
                    }
                }
            }
            // Keyed by alias. A duplicate alias keeps the disk seen last, and JBOD disks come
            // after the head disks.
            diskMapOut.put(diskName, disk);
        }

        return diskMapOut;
    }
     
    /**
     * havePoolsChanged - checks whether the pools have changed since the cache was built
     * @param diskMapPools disk pool map
     * @param poolsCurrent current pools on the disk
     * @return true if the pools changed or the cache needs an update
     */
    private static boolean havePoolsChanged(List<Pool> diskMapPools, List<Pool> poolsCurrent) {

        // An empty map forces a rebuild on every call, for example on an appliance with no disks.
        // All the static state read here is guarded by sDiskCacheMutex, which the caller holds.
        if (null == sDiskMap || 0 == sDiskMap.size()) {
            return true;
        }

        if (null == diskMapPools || null == poolsCurrent) {
            return true;
        }

        if (sNeedsCacheUpdate) {
            return true;
        }

        // Compare pool counts and names
        if (diskMapPools.size() != poolsCurrent.size()) {
            return true;
        }

        for (Pool diskPool : diskMapPools) {
            boolean foundDiskPool = false;
            for (Pool currentPool : poolsCurrent) {
                if (currentPool.getPoolName().equalsIgnoreCase(diskPool.getPoolName())) {
                    foundDiskPool = true;
                    break;
                }
            }
            if (!foundDiskPool) {
                return true;
            }
        }
        return false;
    }

    /**
     * invalidateCache - marks the disk cache for update on next access
     * @param logger - message log
     * @return always false
     */
    public static boolean invalidateCache(Logger logger) {

        try {
            synchronized (sDiskCacheMutex) {
                // Only sets the flag; the map is rebuilt on the next getCache call.
                sNeedsCacheUpdate = true;
            }
        } catch (Throwable th) {
            if (null != logger) {
                logger.error("Failed to invalidate disk cache", th);
            }
        }
        return false;
    }
}
