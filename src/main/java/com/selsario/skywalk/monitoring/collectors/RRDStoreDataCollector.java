/*
 * Buffers analytics samples in memory and stores them in one rrd4j file per entity, then reads
 * those files back for range queries. Subclasses supply the id, data source names and the mapping
 * from keys to pools. writeData appends each collection round to the live awc cache and to a
 * 90-second trailing cache, and checkIntervalAndFlushData periodically hands a deep clone of awc
 * to a single writer thread, which submits one RRDWriteWorker per entity to the write pool. Pool
 * switch-over is tracked through poolSwitchProgressSet (guarded by the awc lock), a per-pool
 * shutdown timestamp map and poolSwitchStartTime; these suppress writes and reads for 30 seconds.
 * Reads run one RRDReadWorker per entity file and merge the results, filling missing series with
 * zeros.
 */
package com.selsario.skywalk.monitoring.collectors;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.rrd.RRDDataArchive;
import com.selsario.skywalk.common.rrd.RRDDataSource;
import com.selsario.skywalk.common.rrd.dsNameCache.DSNameCacheManager;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsWriteCache;
import com.selsario.skywalk.monitoring.collectors.metainfo.AnalyticsMetaInfo;
import com.selsario.skywalk.monitoring.collectors.metainfo.JdbcAnalyticsMetaInfoDao;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.security.service.AuthenticationService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class RRDStoreDataCollector extends DataCollector {

    /**
     * Name of the per-pool folder that holds RRD files, giving paths of the form
     * /<pool>/rrdFileStore/<collector id>/<md5 of entity key>.
     */
    public static final String RRD_FILE_STORE = "rrdFileStore";

    /**
     * Time of the last periodic flush, in epoch millis; 0 means no round has been seen yet, and
     * checkIntervalAndFlushData only records the time on that first call.
     */
    private long lastCacheFlushTime = 0L;

    public static final String CONTROLLER_A = "Controller-A";
    public static final String CONTROLLER_B = "Controller-B";

    /**
     * Static, so it is shared by every collector subclass; start() overwrites it with this
     * controller's name.
     */
    public static String CONTROLLER_NAME = null;

    /**
     * Period of the automatic flush of the live cache to RRD files; 10 is only the field default
     * before property injection.
     */
    @Value("${analytics.cache.flush.minutes}")
    private int analyticsCacheFlushMinutes = 10;

    // Should not go beyond 2500 data points for pleasant UI drawing.
    @Value("${analytics.max.number.of.datapoints.for.ui}")
    private int MAX_DATA_POINTS_FOR_UI = 2500;

    @Autowired
    protected PoolService poolService;

    @Autowired
    protected PoolResourceService poolResourceService;

    @Autowired
    protected AuthenticationService authService;

    @Autowired
    protected DiskService diskService;

    @Autowired
    protected VMWareAccessService vmas;

    /**
     * Pool name to the millis time its monitoring was stopped, read by
     * hasPoolAnalyticsShutdownRecently to suppress writes and reads for 30 seconds afterwards.
     * Access is synchronized on the map itself.
     */
    private final HashMap<String, Long> poolGraceTimeTracker = new HashMap<String, Long>();

    /**
     * Pools whose data is being flushed for a switch-over. It is added to and cleared under the
     * awc lock, and readers check it under the same lock.
     */
    protected final Set<String> poolSwitchProgressSet = new HashSet<String>();
    /**
     * Millis time of the last completed pool stop; -1 keeps poolSwitchOverInProgress false until a
     * pool has been stopped.
     */
    private long poolSwitchStartTime = -1;

    /**
     * Holds about the last 90 seconds of collected values, with the same layout as the live cache:
     * one timestamp list, and per key a value list of equal length.
     */
    private AnalyticsWriteCache trailingCache = new AnalyticsWriteCache();

    private long trailingCacheDurationMillis = 90000; // Keep 90 seconds of trailing cache data

    /**
     * Message of the ZebiException thrown by mapCollectedResults when no read worker returned
     * data.
     */
    public static final String NO_DATA_FOUND = "NO_DATA_FOUND";

    /**
     * Static single-thread executor, so handover jobs from all collector instances run one at a
     * time in submission order. Each job only submits the per-entity workers, which do the file
     * writes on the write pool.
     */
    private static final ExecutorService writeCacheWorker = Executors.newSingleThreadExecutor(new SelsarioThreadFactory(
            "AWCFW", true, false));

    public abstract String getId();

    protected abstract void setupDsNames();

    /**
     * Splits each full key at its last '/' into an entity key (keeping the classifier) and a leaf
     * name, and groups the leaves by entity. Example: "pool1/projA/ds1/readIops" gives entity
     * "pool1/projA/ds1" with leaf "readIops". Every key must contain '/'; otherwise substring(0,
     * -1) throws StringIndexOutOfBoundsException.
     */
    protected Map<AnalyticsKey, List<String>> formulateLeafKeyMapping(Set<AnalyticsKey> fullKeySet) {
        Map<AnalyticsKey, List<String>> leafKeyMapping = new HashMap<AnalyticsKey, List<String>>();
        for (AnalyticsKey k : fullKeySet) {
            String key = k.getKey();
            String baseKey = key.substring(0, key.lastIndexOf("/"));
            AnalyticsKey nKey = new AnalyticsKey(baseKey, k.getClassifier());
            List<String> leafKeysList = leafKeyMapping.get(nKey);
            if (leafKeysList == null) {
                leafKeysList = new ArrayList<String>();
                leafKeyMapping.put(nKey, leafKeysList);
            }
            String leafKey = key.substring(key.lastIndexOf("/") + 1, key.length());
            leafKeysList.add(leafKey);
        }
        return leafKeyMapping;
    }

    /**
     * Also serves as the RRD step and as the bucket width used to normalise the trailing cache, so
     * an override changes both.
     */
    protected int getDataCollectionIntervalSeconds() {
        return 5; // Data collection interval in seconds.
    }

    @Override
    public synchronized void stop() {
        try {
            authService.grantSystemRole();
            flushAnalyticsDataToRRD(true, true, null);
        } catch (Exception e) {
            logger.error("Exception when trying to flush the memory cached data to RRD store: {}", getId(), e);
        }
        enabled = false;
    }

    /**
     * Stops the static writer thread shared by all collectors; shutdownNow also interrupts a job
     * that is running.
     */
    public static void shutdownWriteCacheWorker() {
        if (!writeCacheWorker.isShutdown()) {
            writeCacheWorker.shutdownNow();
        }
    }

    private synchronized boolean poolInGraceTime(String poolName) {
        PoolResource pr = poolResourceService.getPoolResource(poolName);
        return pr.isCoolingOffPeriod();
    }

    /**
     * The 30-second window is tested with Math.abs, so a recorded time lying in the future because
     * the clock moved back also counts as recent. Example: stopped at T, checked at T+12 s,
     * returns true; checked at T+31 s, returns false.
     */
    protected boolean hasPoolAnalyticsShutdownRecently(String poolName) {
        Long time;
        synchronized (poolGraceTimeTracker) {
            time = poolGraceTimeTracker.get(poolName);
        }
        if (time != null) {
            long currentTime = System.currentTimeMillis();
            // If the recorded time frame is less than 30 seconds, do not record anything.
            if (Math.abs(currentTime - time) < 30000L) {
                logger.debug("Pool {} has been shutdown recently.. hence returning true.", poolName);
                return true;
            }
        }
        return false;
    }

    private synchronized void trackPoolAnalyticsShutdownTime(String poolName) {
        synchronized (poolGraceTimeTracker) {
            poolGraceTimeTracker.put(poolName, System.currentTimeMillis());
        }
    }

    /**
     * Order matters here. The flush waits for the writes, and only then are the switch start time
     * and the shutdown time recorded. The finally block clears the pool from the switching set and
     * from the caches even when the flush fails.
     */
    @Override
    public void stopMonitoringSpecificPool(String poolName) {
        try {
            // The flush, with this pool name, adds the pool to poolSwitchProgressSet, so reads of
            // its files return no data until the finally block removes it.
            logger.debug("Stop monitoring specific pool {} {}", getId(), poolName);
            long stopStartTime = System.currentTimeMillis();
            flushAnalyticsDataToRRD(poolName);
            // Set after the wait, so every write worker of this collector, for any pool, skips
            // writing during the next 30 seconds.
            poolSwitchStartTime = System.currentTimeMillis();
            // Track pools that have been shutdown in the recent past.
            trackPoolAnalyticsShutdownTime(poolName);
            logger.info("Stop pool monitoring on {} took {} ms", getId(), System.currentTimeMillis()
                    - stopStartTime);
        } catch (Exception e) {
            logger.error("Error flushing analytics data to RRD file", e);
            // The finally block below still runs after this return.
            return;
        } finally {
            synchronized (awc) {
                poolSwitchProgressSet.remove(poolName);
                logger.debug("Removed {} from pool switch progress set", poolName);
            }
            // Removes this pool's values that reached awc after the handover, along with its
            // trailing cache entries and last known values.
            cleanupCacheEntries(poolName, awc);
        }
    }

    /**
     * Rebuilds the data map without the keys of the pool. The prefix includes '/', so "pool1" does
     * not match "pool10/...". The timestamp list is left as is, so the remaining value lists stay
     * aligned with it.
     */
    public void removePoolFromWriteCache(String poolName, AnalyticsWriteCache dataToWrite) {
        synchronized (dataToWrite) {
            Map<AnalyticsKey, List<Double>> dataMap = dataToWrite.getDataMap();
            Map<AnalyticsKey, List<Double>> freshDataMap = new HashMap<AnalyticsKey, List<Double>>();
            for (AnalyticsKey k : dataMap.keySet()) {
                if (!k.getKey().startsWith(poolName + "/")) {
                    freshDataMap.put(k, dataMap.get(k));
                }
            }
            dataToWrite.setDataMap(freshDataMap);
        }
    }

    // Validate that the folder layout exists for the given pool.
    // Otherwise there is no need to proceed with writing to RRD files.
    private static void doSanityCheckOnPool(String poolName) {
        // "ZebiSystem" is the pseudo-pool used by collectors without pool-level storage (see
        // getPoolNames), so it needs no pool folders.
        if (poolName.equals("ZebiSystem")) {
            return;
        }
        File poolDir = new File("/" + poolName);
        File localContainerDir = new File("/" + poolName + "/Local");
        File replicaContainerDir = new File("/" + poolName + "/Replica");
        File rrdFileStoredir = new File("/" + poolName + "/" + RRDStoreDataCollector.RRD_FILE_STORE);
        // All four folders must already exist; constructRequiredDirs creates only the collector's
        // own folder below the store, so a missing pool layout ends here with a RuntimeException
        // that the write worker catches and logs.
        if (poolDir.exists() && localContainerDir.exists() && replicaContainerDir.exists() && rrdFileStoredir.exists()) {
            return;
        } else {
            throw new RuntimeException("Pool " + poolName
                    + " does not contain basic directories. Hence not proceeding to create analytics folders.");
        }
    }

    public int getMaxLiveDataInSeconds() {
        return 10 * 60;
    }

    @Override
    public synchronized void start() {
        // Enabling comes first, and setupDsNames runs last, so the subclass's names are set up
        // only after the controller name is known.
        this.enabled = true;
        CONTROLLER_NAME = this.getControllerName();
        setupDsNames();
    }

    public List<String> getPoolNames() {
        List<String> poolNameList = new ArrayList<String>();
        // With the default requiresPoolLevelStorage (false) the list holds only "ZebiSystem".
        // Otherwise it holds the cached pool list, which cleanupStaleEntries uses to drop data of
        // pools that no longer exist here.
        if (this.requiresPoolLevelStorage()) {
            List<Pool> poolList = poolService.getCachedPoolList();
            for (Pool pool : poolList) {
                poolNameList.add(pool.getPoolName());
            }
        } else {
            poolNameList.add("ZebiSystem");
        }
        return poolNameList;
    }

    public String getRRDStoreBaseDir(String poolName) {
        return "/" + poolName;
    }

    private void dumpDataForAnalysis(HashMap<AnalyticsKey, Double> poolData, long timeInMillis) {
        if (logger.isTraceEnabled()) {
            logger.trace("Dumping data {} at time {}", poolData, new java.sql.Timestamp(timeInMillis));
        }
    }

    protected void writeData(HashMap<AnalyticsKey, Double> data, long dataCollectionTimeInMillis) throws Exception {
        // Once stop() or a shutdown flush has cleared enabled, incoming rounds are dropped rather
        // than cached.
        if (!enabled) {
            return; // Do not write anything if data collection is disabled.
        }
        dumpDataForAnalysis(data, dataCollectionTimeInMillis);
        // Both caches are updated under the awc lock, so a handover cannot clone awc between the
        // two inserts. The flush check runs after the lock is released.
        synchronized (awc) {
            insertNewDataIntoCache(data, dataCollectionTimeInMillis, awc);
            insertNewDataIntoTrailingCache(data, dataCollectionTimeInMillis, trailingCache);
        }
        checkIntervalAndFlushData();
    }

    private void insertNewDataIntoTrailingCache(HashMap<AnalyticsKey, Double> data, long dataCollectionTimeInMillis,
            AnalyticsWriteCache trailingCache) {

        synchronized (trailingCache) {
            List<Long> cacheTimestamps = trailingCache.getTimeStampList();
            Map<AnalyticsKey, List<Double>> cacheValues = trailingCache.getDataMap();

            // insertNewDataIntoCache keeps every value list as long as the timestamp list, which
            // the trimming below relies on.
            insertNewDataIntoCache(data, dataCollectionTimeInMillis, trailingCache);

            // Drop timestamps and values that are older than the trailing cache duration.
            int ticksToRemove = 0;
            long removeBefore = dataCollectionTimeInMillis - trailingCacheDurationMillis;
            // The list cannot be empty here, because the insert above appended the current
            // timestamp, which is never older than now minus 90 seconds. Example: at 100000 ms,
            // entries before 10000 ms are dropped.
            while (cacheTimestamps.get(0) < removeBefore) {
                cacheTimestamps.remove(0);
                ticksToRemove++;
            }
            if (ticksToRemove > 0) {
                // The same count of leading values is cut from each key, so values stay paired
                // with the remaining timestamps.
                for (Map.Entry<AnalyticsKey, List<Double>> entry : cacheValues.entrySet()) {
                    List<Double> listValues = entry.getValue();
                    listValues.subList(0, ticksToRemove).clear();
                }
            }
        }
    }

    /**
     * Copies the trailing cache into primitive arrays while holding its lock, turning null entries
     * into 0. Later writes therefore do not change the returned result, and callers may modify it.
     */
    public GenericAnalyticsResult getTrailingCache() {
        GenericAnalyticsResult gar;
        synchronized (trailingCache) {
            List<Long> timestamps = trailingCache.getTimeStampList();
            Map<AnalyticsKey, List<Double>> data = trailingCache.getDataMap();

            gar = new GenericAnalyticsResult();
            gar.setTimeRangeType(TimeRangeType.LATEST_SEED_DATA);

            gar.setTimestamps(timestamps.stream().mapToLong(l -> l == null ? 0 : l.longValue()).toArray());

            HashMap<String, double[]> garData = new HashMap<String, double[]>();
            for (Map.Entry<AnalyticsKey, List<Double>> entry : data.entrySet()) {
                garData.put(entry.getKey().getKey(),
                        entry.getValue().stream().mapToDouble(d -> d == null ? 0 : d).toArray());
            }
            gar.setData(garData);
        }
        return gar;
    }

    public GenericAnalyticsResult getTimeAdjustedTrailingCache(long currentTimeMillis) {
        GenericAnalyticsResult trailingCache = getTrailingCache();
        // Positive when the given time is ahead of this machine's clock. Example: a given time
        // 2000 ms ahead adds 2000 to each cached timestamp, so the cache lines up with the
        // caller's clock.
        long timeDiff = currentTimeMillis - System.currentTimeMillis();
        // Shift time stamps of the trailing cache to accommodate time differences between writes to rrd files and
        // reads from rrd files.
        long[] timestamps = trailingCache.getTimestamps();
        for (int i = 0; i < timestamps.length; i++) {
            timestamps[i] += timeDiff;
        }
        return trailingCache;
    }

    @Override
    public GenericAnalyticsResult getNormalizedAdjustedTrailingCache(long startTimeMillis, long endTimeMillis,
            long currentTimeMillis) {
        GenericAnalyticsResult adjustedTrailingCache = getTimeAdjustedTrailingCache(currentTimeMillis);
        // The shift is done before normalising, so the grid is laid over the shifted timestamps.
        return normalizeGenericResultToTimerange(startTimeMillis, endTimeMillis, adjustedTrailingCache);
    }

    @Override
    public GenericAnalyticsResult getNormalizedTrailingCache(long startTimeMillis, long endTimeMillis) {
        GenericAnalyticsResult trailingCache = getTrailingCache();
        return normalizeGenericResultToTimerange(startTimeMillis, endTimeMillis, trailingCache);
    }

    @Override
    protected void clearMissingKey(AnalyticsKey key) {
        // Dropping the key here keeps a vanished key out of later trailing cache results; the
        // superclass then does its own cleanup for it.
        Map<AnalyticsKey, List<Double>> data = trailingCache.getDataMap();
        data.remove(key);
        super.clearMissingKey(key);
    }

    protected boolean isPoolInSwitchProgressSet(String poolName) {
        // Taken under the awc lock because handover and pool stop change the set under that lock.
        synchronized (awc) {
            return poolSwitchProgressSet.contains(poolName);
        }
    }

    private boolean poolSwitchOverInProgress() {
        long currentTimeInMillis = System.currentTimeMillis();
        // True during the 30 seconds after the last pool stop. Example: stop finished at T, a
        // check at T+20 s is true and one at T+40 s is false.
        if (poolSwitchStartTime > (currentTimeInMillis - 30 * 1000)) {
            return true;
        }
        return false;
    }

    public void handoverDataToWriteHandler(boolean wait, String poolBeingSwitched) throws Exception {
        AnalyticsWriteCache cloneAWC;
        Future<List<Future<Integer>>> result;
        // Cloning and clearing under the lock lets collection go on into an empty cache while the
        // clone is written. Every round is either in the clone or in the new cache.
        synchronized (awc) {
            cloneAWC = awc.deepClone();
            clearData(awc);
            if (poolBeingSwitched != null) {
                // The switching pool's data stays in this clone and is written; only later
                // handovers drop its values, until stopMonitoringSpecificPool removes it from the
                // set.
                poolSwitchProgressSet.add(poolBeingSwitched);
            } else {
                // Values of pools that are still being switched are remnant/obsolete values
                // and hence have to be cleaned up.
                if (!poolSwitchProgressSet.isEmpty()) {
                    poolSwitchProgressSet.forEach(poolName -> {
                        logger.info("Pool switch is in progress for {} hence ignoring remnant analytics values",
                                poolName);
                        // Removes the pool's keys from the clone and also from the trailing cache
                        // and last known values, while the awc lock is held.
                        cleanupCacheEntries(poolName, cloneAWC);
                    });
                }
            }
            // Submitted inside the lock, so jobs reach the single writer thread in the same order
            // as the clones were taken.
            result = writeCacheWorker.submit(new AnalyticsWriteJob(cloneAWC));
        }
        // Failures while updating access times are ignored.
        try {
            // Runs on the calling thread while the writes proceed, using the clone's key set. It
            // is not under the awc lock.
            updateAccessTimesOfAnalyticsEntities(cloneAWC);
        } catch (Exception e) {

        }

        if (wait) {
            long startTimeInMillis = System.currentTimeMillis();
            // The outer future finishes once the job has submitted all entity workers. Waiting on
            // each inner future then waits for the file writes, and a failed get throws out of
            // this method.
            List<Future<Integer>> resultFutures = result.get();
            for (Future<Integer> f : resultFutures) {
                f.get();
            }
            long timeTakenForRRDUpdates = System.currentTimeMillis() - startTimeInMillis;
            logger.debug("RRDSyncTime for {} took {} ms", getId(), timeTakenForRRDUpdates);
        }
    }

    /**
     * Groups the entity keys of the clone by pool. Known entities get their access time updated by
     * id, and entities missing from the meta info table are inserted with the md5 file name that
     * RRDWriteWorker also uses.
     */
    private void updateAccessTimesOfAnalyticsEntities(AnalyticsWriteCache cloneAWC) {
        Set<AnalyticsKey> fullKeySet = cloneAWC.getDataMap().keySet();
        Map<AnalyticsKey, List<String>> leafKeyMapping = formulateLeafKeyMapping(fullKeySet);
        Map<String, List<AnalyticsKey>> poolLevelKeyMap = new HashMap<String, List<AnalyticsKey>>();
        leafKeyMapping.keySet().forEach(ak -> {
            String poolName = getPoolNameFromEntityKey(ak.getKey());
            List<AnalyticsKey> keyList = poolLevelKeyMap.get(poolName);
            if (keyList == null) {
                keyList = new ArrayList<AnalyticsKey>();
                poolLevelKeyMap.put(poolName, keyList);
            }
            keyList.add(ak);
        });
        poolLevelKeyMap.keySet().forEach(poolName -> {

            List<AnalyticsKey> keyList = poolLevelKeyMap.get(poolName);
            List<Long> updateList = new ArrayList<Long>();
            JdbcAnalyticsMetaInfoDao amiDaoInstance = getAMIDaoInstance(poolName);
            long startTime = System.currentTimeMillis();
            // One query per pool loads all meta info rows of this collector, keyed by entity key,
            // so the loop below needs no query per key.
            Map<String, AnalyticsMetaInfo> amMap = amiDaoInstance.getKeyMapByAnalyticsId(getId());
            logger.debug("Time taken to fetch analytics entites from Derby pool {} is {} ms", poolName,
                    System.currentTimeMillis() - startTime);
            for (AnalyticsKey ak : keyList) {
                if (amMap.containsKey(ak.getKey())) {
                    updateList.add(amMap.get(ak.getKey()).getId());
                } else {
                    logger.info("Missing analytics meta info entry. So adding {}", ak);
                    String rrdFileName = DigestUtils.md5Hex(ak.getKey());
                    AnalyticsMetaInfo am = new AnalyticsMetaInfo(getId(), poolName, ak.getKey(),
                            System.currentTimeMillis(), rrdFileName, ak.getClassifier());
                    amiDaoInstance.insert(am);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < updateList.size(); i++) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(updateList.get(i));
                // Update in batches of 250 ids
                if (i != 0 && (i % 250) == 0) {
                    startTime = System.currentTimeMillis();
                    amiDaoInstance.updateAccessTimeByIds(getId(), sb.toString());
                    logger.debug("Time taken to update 250 entites is {} ms", System.currentTimeMillis() - startTime);
                    sb = new StringBuilder();
                }
            }
            if (sb.length() > 0) {
                startTime = System.currentTimeMillis();
                amiDaoInstance.updateAccessTimeByIds(getId(), sb.toString());
                logger.debug("Time taken to update access time of {} analytics entites is {} ms", sb.toString()
                        .split(",").length, System.currentTimeMillis() - startTime);

            }
        });
    }

    /**
     * Runs on the static writer thread, so its only work is to submit the entity workers and
     * return their futures to handoverDataToWriteHandler.
     */
    class AnalyticsWriteJob implements Callable<List<Future<Integer>>> {
        private final AnalyticsWriteCache writeCache;

        public AnalyticsWriteJob(AnalyticsWriteCache writeCache) {
            this.writeCache = writeCache;
        }

        @Override
        public List<Future<Integer>> call() throws Exception {
            return flushAnalyticsDataToRRD(writeCache);
        }
    }

    /**
     * Exceptions from the handover, including failed waits, are logged rather than thrown. When
     * the handover throws, a shutdown request does not clear enabled here.
     */
    private void flushAnalyticsDataToRRD(boolean waitForDataWriteCompletion, boolean shutdown, String poolBeingSwitched) {
        try {
            handoverDataToWriteHandler(waitForDataWriteCompletion, poolBeingSwitched);
            if (shutdown) {
                enabled = false;
            }
        } catch (Exception ex) {
            logger.error("Error handing over data to write Handler", ex);
        }
    }

    @Override
    public void flushAnalyticsDataToRRD(String poolBeingSwitched) {
        // Always waits for the writes, so pool stops return only after the pool's data is on disk
        // or has failed.
        flushAnalyticsDataToRRD(true, false, poolBeingSwitched);
    }

    public List<Future<Integer>> flushAnalyticsDataToRRD(AnalyticsWriteCache dataToWrite) {

        List<Future<Integer>> futureTaskList = new ArrayList<Future<Integer>>();
        // If the collector was shutdown in between, exit without flushing data
        if (!enabled) {
            return futureTaskList;
        }

        try {
            List<String> legitimatePoolNames = getPoolNames();
            // Drops the cache entries of pools that no longer exist on this controller or were
            // stopped within 30 seconds, before any worker is created for them.
            cleanupStaleEntries(legitimatePoolNames, dataToWrite);

            logger.debug("About to write analytics data to RRD for {} ", getId());

            Set<AnalyticsKey> fullKeySet = dataToWrite.getDataMap().keySet();

            // Group the leaf keys by their entity key; each entity gets its own write worker.
            Map<AnalyticsKey, List<String>> leafKeyMapping = formulateLeafKeyMapping(fullKeySet);
            for (AnalyticsKey entityKey : leafKeyMapping.keySet()) {
                // All workers share the clone's timestamp list and data map. The clone was taken
                // out of awc and is not changed again, apart from the stale-entry cleanup above,
                // which runs before the workers start.
                RRDWriteWorker rw = new RRDWriteWorker(dataToWrite.getTimeStampList(), dataToWrite.getDataMap(),
                        entityKey, leafKeyMapping.get(entityKey));
                Future<Integer> futureTask = getWriteWorkerThreadPool().submit(rw);
                futureTaskList.add(futureTask);
            }

        } catch (Exception e) {
            logger.error("Got an unexpected exception while trying record analytics data to RRD. id: {}", getId(), e);
        }
        return futureTaskList;
    }

    private void cleanupStaleEntries(List<String> legitimatePoolNames, AnalyticsWriteCache dataToWrite) {
        List<String> recordedPoolNames = getDistinctPoolNames(dataToWrite);

        for (String poolName : recordedPoolNames) {
            if (!isPoolStillExisting(poolName, legitimatePoolNames) || hasPoolAnalyticsShutdownRecently(poolName)) {
                logger.error(
                        "Skipping writing data to {} since the pool does not seem to exist on this controller anymore.",
                        poolName);
                cleanupCacheEntries(poolName, dataToWrite);
            }
        }
    }

    /**
     * A pool's data is removed from three places: the given cache, the trailing cache and the last
     * known values.
     */
    private void cleanupCacheEntries(String poolName, AnalyticsWriteCache dataToWrite) {
        removePoolFromWriteCache(poolName, dataToWrite);
        removePoolFromWriteCache(poolName, trailingCache);
        removePoolFromLastKnownValues(poolName);
    }

    private boolean isPoolStillExisting(String poolName, List<String> legitimatePoolNames) {
        // A null pool name counts as not existing, so its entries are cleaned up.
        if (poolName != null) {
            for (String pool : legitimatePoolNames) {
                if (poolName.equals(pool)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: 2,500,000 ns becomes 2.5 ms. A null input throws NullPointerException when it is
     * unboxed.
     */
    protected Double latencyToMsec(Double latency) {
        // Divide by 1E6 to bring down the units from nsec to msec
        return (double) latency / (1000 * 1000);
    }

    public boolean requiresPoolLevelStorage() {
        return false;
    }

    @Override
    public synchronized void cleanupOldAnalytics(int days) {
    }

    /**
     * Keeps every value list exactly as long as the timestamp list. Example: with 2 timestamps
     * cached, a new key gets two 0 values and then its value (size 3), the timestamp list then
     * grows to 3, and a key missing from this round is padded with 0 up to 3.
     */
    private void insertNewDataIntoCache(HashMap<AnalyticsKey, Double> data, long dataCollectionTimeInMillis,
            AnalyticsWriteCache awc) {
        List<Long> timestampList = awc.getTimeStampList();
        Map<AnalyticsKey, List<Double>> dataMap = awc.getDataMap();

        for (AnalyticsKey key : data.keySet()) {
            List<Double> existingVals = dataMap.get(key);
            if (existingVals == null) {
                existingVals = new ArrayList<Double>();
                dataMap.put(key, existingVals);
            }
            // Padding has to come before the append, so the new value lands at the index of the
            // timestamp added below.
            addZeroDataIfNecessary(timestampList, existingVals);
            existingVals.add(data.get(key));
        }
        // Appended after the per-key loop, so the padding above fills only earlier slots.
        timestampList.add(dataCollectionTimeInMillis);

        Set<AnalyticsKey> remnantKeySet = new HashSet<AnalyticsKey>();
        // Add the keys that are left out in this round also to the cache and mark them as zero.
        remnantKeySet.addAll(dataMap.keySet());
        remnantKeySet.removeAll(data.keySet());
        for (AnalyticsKey key : remnantKeySet) {
            List<Double> existingVals = dataMap.get(key);
            addZeroDataIfNecessary(timestampList, existingVals);
        }
    }

    private void addZeroDataIfNecessary(List<Long> timestampList, List<Double> existingVals) {
        int existingValSize = existingVals.size();
        int timeStampListSize = timestampList.size();
        for (; existingValSize < timeStampListSize; existingValSize++) {
            // Add 0 ..
            existingVals.add(0D);
        }
    }

    /**
     * Converts leaf names to the pool's internal data source names through DSNameCacheManager.
     * writeData pairs the result with leafKeys by index.
     */
    private String[] getCRCConvertedDsNames(List<String> leafKeys, String poolName) {
        DSNameCacheManager dscm = DSNameCacheManager.getInstance();
        String[] keys = new String[leafKeys.size()];
        keys = leafKeys.toArray(keys);
        return dscm.addEntries(keys, poolName);
    }

    protected void checkIntervalAndFlushData() {
        long currentTime = System.currentTimeMillis();
        // The first call only starts the clock, so the first flush happens one period after the
        // first round.
        if (lastCacheFlushTime == 0L) {
            lastCacheFlushTime = currentTime;
            return;
        }
        // Due to time skewing forward accidentally..if we have crossed double the time frame, start afresh..
        if (Math.abs(currentTime - lastCacheFlushTime) > (analyticsCacheFlushMinutes * 2 * 60 * 1000L)) {
            // A gap over twice the period in either direction resets the mark to one period back,
            // which makes the check below flush at once. Example: period 10 min, last flush at T,
            // now T+25 min: the mark becomes T+15 min, and T+25 min >= T+25 min triggers the
            // flush.
            lastCacheFlushTime = currentTime - (analyticsCacheFlushMinutes * 60 * 1000L);
        }
        if (currentTime >= (lastCacheFlushTime + (analyticsCacheFlushMinutes * 60 * 1000L))) {
            // Does not wait for the writes, so writeData returns without waiting on disk I/O.
            flushAnalyticsDataToRRD(false, false, null);
            lastCacheFlushTime = currentTime;
        }
    }

    /**
     * Clears the live cache in place after it has been cloned; the caller holds the awc lock.
     */
    private void clearData(AnalyticsWriteCache awc) {
        awc.getDataMap().clear();
        awc.getTimeStampList().clear();
    }

    /**
     * Writes one entity's series into its own RRD file. The fields after leafKeys are filled in by
     * call() in the order they are needed.
     */
    class RRDWriteWorker implements Callable<Integer> {
        private final List<Long> timestamps;
        private final Map<AnalyticsKey, List<Double>> dataMap;
        private final AnalyticsKey entityKey;
        private final List<String> leafKeys;
        private final String poolName;
        private RrdDb rrdDB;
        private String[] incomingCRCDsNames;
        private String rrdFilePath;
        private String baseFolderPath;
        private String rrdFileName;

        public RRDWriteWorker(List<Long> timestamps, Map<AnalyticsKey, List<Double>> dataMap,
                AnalyticsKey entityKey, List<String> leafKeys) {
            this.timestamps = timestamps;
            this.dataMap = dataMap;
            this.entityKey = entityKey;
            this.leafKeys = leafKeys;
            this.poolName = getPoolNameFromEntityKey(entityKey.getKey());
        }

        private void initializeRRDFile() throws IOException {
            File rrdFile = new File(rrdFilePath);
            // A new file starts at local midnight, the earliest time a sample could be written. A
            // meta info row is recorded only when the file is created.
            if (!rrdFile.exists()) {
                long startOfAnalyticsWindow = getStartOfAnalyticsTime();
                rrdDB = createNewRRD(rrdFilePath, incomingCRCDsNames, startOfAnalyticsWindow);
                recordAnalyticsMetaInfo();
                logger.trace("Creating new RRD file: {}", rrdFilePath);
            } else {
                rrdDB = new RrdDb(rrdFilePath);
                logger.trace("Using existing RRD file: {}", rrdFilePath);
            }
        }

        private void writeData() throws IOException {
            logger.trace("Timestamp List: {}", timestamps);
            // Index i selects both the timestamp and each leaf's value, which is where the
            // equal-length rule of the cache matters.
            for (int i = 0; i < timestamps.size(); i++) {
                long timestamp = timestamps.get(i);
                Sample sample = rrdDB.createSample();
                for (int j = 0; j < leafKeys.size(); j++) {
                    String leafKey = leafKeys.get(j);
                    String crcDsName = incomingCRCDsNames[j];
                    String fullKey = entityKey.getKey() + "/" + leafKey;
                    AnalyticsKey ak = new AnalyticsKey(fullKey, entityKey.getClassifier());
                    List<Double> valList = dataMap.get(ak);
                    // Negative and null values are stored as 0.
                    Double value = valList.get(i);
                    if ((value == null) || (value < 0)) {
                        value = 0D;
                    }
                    sample.setValue(crcDsName, value);
                }
                // rrd4j takes seconds, so two samples within the same second map to the same RRD
                // time.
                sample.setTime(timestamp / 1000);
                try {
                    // Checked before each update, so a pool stop that begins during a long write
                    // ends the loop and leaves the remaining samples unwritten.
                    if (hasPoolAnalyticsShutdownRecently(poolName) || poolSwitchOverInProgress()) {
                        // Pool switch over is in progress. Do not write any more data to RRD files.
                        break;
                    }
                    sample.update();
                } catch (IllegalArgumentException ie) {
                    if (ie.getMessage() != null && ie.getMessage().contains("Bad sample time")) {
                        logger.trace("Bad sample time error, Trying to update already updated timestamp {}", ie);
                    }
                }

            }
        }

        @Override
        public Integer call() throws Exception {
            long startTime = System.currentTimeMillis();
            try {
                // Check again to make sure that the rrd data has to be written.
                if (hasPoolAnalyticsShutdownRecently(poolName) || poolSwitchOverInProgress()) {
                    return -1;
                }
                baseFolderPath = constructRequiredDirs(poolName, getId());
                rrdFileName = deriveRRDFileName();
                rrdFilePath = baseFolderPath + "/" + rrdFileName;

                // The names must be registered before a new file is created, since they become the
                // file's data source names.
                incomingCRCDsNames = getCRCConvertedDsNames(leafKeys, poolName);

                initializeRRDFile();

                writeData();

            } catch (Exception e) {
                // Failures are logged and the result is still 0; only a skipped pool returns -1.
                logger.error("Error:", e);
            } finally {
                try {
                    if (rrdDB != null) {
                        // Closed in finally so the file is released whether the write succeeded or
                        // not.
                        rrdDB.close();
                    }
                } catch (Exception e) {
                    logger.trace("Exception trying to close RRD database", e);
                }
            }
            logger.debug("Time taken for Analytics {} to update rrd files is {} ms", getId(),
                    System.currentTimeMillis() - startTime);
            return 0;
        }

        /**
         * The file name is the md5 hex of the entity key, which is how the read path and the meta
         * info rows find the same file.
         */
        private String deriveRRDFileName() {
            return DigestUtils.md5Hex(entityKey.getKey());
        }

        private void recordAnalyticsMetaInfo() {
            try {
                // A leftover row for the same key is deleted and a new one inserted, so the row
                // carries the creation time of the new file. Any failure here is ignored and
                // leaves the file in place.
                AnalyticsMetaInfo am = getAMIDaoInstance(poolName).getByKey(getId(), poolName, entityKey.getKey(),
                        entityKey.getClassifier());
                if (am != null) {
                    getAMIDaoInstance(poolName).delete(am);
                }
                long startTime = System.currentTimeMillis();
                am = new AnalyticsMetaInfo(getId(), poolName, entityKey.getKey(), System.currentTimeMillis(),
                        rrdFileName, entityKey.getClassifier());
                getAMIDaoInstance(poolName).insert(am);
                logger.debug("Time taken to create analytics derby entries for {} is {} ms", entityKey,
                        System.currentTimeMillis() - startTime);
            } catch (Exception e) {
                // Do nothing.
            }
        }

    }

    protected JdbcAnalyticsMetaInfoDao getAMIDaoInstance(String poolName) {
        // Each pool has its own meta info DAO, taken from its pool resource.
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        return poolResource.getDao(JdbcAnalyticsMetaInfoDao.class);
    }

    /**
     * Static and synchronized, so folder checks and creation are serialised across all collector
     * instances. Example: pool "p1" and id "cpu" give "/p1/rrdFileStore/cpu". mkdir creates only
     * that last folder, which the sanity check makes sure has a parent.
     */
    private static synchronized String constructRequiredDirs(String poolName, String id) {
        doSanityCheckOnPool(poolName);
        StringBuilder sb = new StringBuilder();
        sb.append("/").append(poolName).append("/");
        sb.append(RRDStoreDataCollector.RRD_FILE_STORE).append("/").append(id);
        File f = new File(sb.toString());
        if (!f.exists()) {
            f.mkdir();
        }
        return sb.toString();
    }

    private RrdDb createNewRRD(String rrdFilePath, String[] dsNames, long startOfAnalyticsWindowInMs)
            throws IOException {
        // The RRD step equals the collection interval, so each cached sample fills one primary
        // slot.
        int dataCollectionIntervalSeconds = getDataCollectionIntervalSeconds();
        RRDDataSource[] dataSources = RRDDataSource.createDefaultsByName(dsNames);

        RRDDataArchive[] dataArchives = RRDDataArchive.createArchives(getDataArchivalFrequencies(),
                getSlotsForArchive());
        // RrdDef takes its start in seconds.
        long startTime = startOfAnalyticsWindowInMs / 1000;
        RrdDef rrdDef = new RrdDef(rrdFilePath, startTime, dataCollectionIntervalSeconds);

        for (RRDDataSource rrds : dataSources) {
            // The heartbeat is twice the data collection interval.
            rrdDef.addDatasource(rrds.getName(), rrds.getType(), getDataCollectionIntervalSeconds() * 2, rrds
                    .getMinVal(), rrds.getMaxVal());
        }
        for (RRDDataArchive rrda : dataArchives) {
            rrdDef.addArchive(rrda.getConsolFun(), rrda.getXff(), rrda.getSteps(), rrda.getRows());
        }
        return new RrdDb(rrdDef);
    }

    /**
     * Overridable together with getSlotsForArchive; the two arrays give per archive its step count
     * and its row count.
     */
    protected int[] getDataArchivalFrequencies() {
        return RRDDataArchive.FIVE_SECONDS_COLLECTION_STEPS_TEMPLATE;
    }

    protected int[] getSlotsForArchive() {
        return RRDDataArchive.FIVE_SECONDS_COLLECTION_ROWS_TEMPLATE;
    }

    private long getStartOfAnalyticsTime() {
        // Uses the default time zone, so the start is local midnight of the current day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        logger.trace("Using start of analytics window as {}", new java.sql.Timestamp(cal.getTimeInMillis()));
        return cal.getTimeInMillis();
    }

    @Override
    public void shutdownWorkerThreadPool() {
        // Both pools are stopped with shutdownNow, which interrupts running workers.
        if (!getWriteWorkerThreadPool().isShutdown()) {
            getWriteWorkerThreadPool().shutdownNow();
        }
        if (!getReadWorkerThreadPool().isShutdown()) {
            getReadWorkerThreadPool().shutdownNow();
        }
    }

    public String getControllerName() {
        if (diskService.isControllerA()) {
            return CONTROLLER_A;
        } else {
            return CONTROLLER_B;
        }
    }

    public abstract String getPoolNameFromEntityKey(String entityKey);

    public abstract List<String> getDistinctPoolNames(AnalyticsWriteCache dataToWrite);

    /**
     * Reads one entity's RRD file for a time range. Every failure and every skip gives a no-data
     * result instead of an exception.
     */
    protected class RRDReadWorker implements Callable<RRDFetchResult> {

        private final String entityKey;
        private final long startTimeInMillis;
        private final long endTimeInMillis;
        private final List<String> dsNameList;
        private final String rrdFilePath;
        private final String poolName;
        private final int archiveNumber;

        public RRDReadWorker(String entityKey, long startTimeInMillis, long endTimeInMillis, List<String> dsNames,
                String rrdFilePath, String poolName, int archiveNumber) {
            this.entityKey = entityKey;
            this.startTimeInMillis = startTimeInMillis;
            this.endTimeInMillis = endTimeInMillis;
            this.dsNameList = dsNames;
            this.rrdFilePath = rrdFilePath;
            this.poolName = poolName;
            this.archiveNumber = archiveNumber;
        }

        @Override
        public RRDFetchResult call() throws Exception {
            RrdDb rrdDb = null;
            try {
                File f = new File(rrdFilePath);
                if (!f.exists()) {
                    // A missing file means nothing has been written for this entity yet.
                    return formDummyResult();
                }
                // The pool that is switching over should not be in the READ list anymore. Validate this one more time.
                if (hasPoolAnalyticsShutdownRecently(poolName) || isPoolInSwitchProgressSet(poolName)) {
                    logger.info("Skipping read RRD file for {} {} as pool is being switched.", poolName, entityKey);
                    return formDummyResult();
                }
                rrdDb = new RrdDb(rrdFilePath);
                long startTime = startTimeInMillis / 1000;
                long endTime = endTimeInMillis / 1000;
                // A chosen archive is asked for by its step: rrd4j then reads the archive of that step covering the range.
                FetchRequest fetchRequest = rrdDb.createFetchRequest(ConsolFun.AVERAGE, startTime, endTime, archiveNumber != -1 ? rrdDb.getArchive(archiveNumber).getArcStep() : 1);
                DSNameCacheManager dscm = DSNameCacheManager.getInstance();
                // Without leaf names no filter is set, so all data sources in the file are read.
                if (dsNameList != null && dsNameList.size() > 0) {
                    String[] dsNames = dsNameList.toArray(new String[] {});
                    // addEntries maps the requested names to the pool's internal names, as on the
                    // write path.
                    String[] internalDsNames = dscm.addEntries(dsNames, poolName);
                    fetchRequest.setFilter(internalDsNames);
                }

                // The pool that is switching over should not be in the READ list anymore. Validate this one more time.
                if (hasPoolAnalyticsShutdownRecently(poolName) || isPoolInSwitchProgressSet(poolName)) {
                    logger.info("Skipping read RRD file for {} {} as pool is being switched.", poolName, entityKey);
                    return formDummyResult();
                }
                FetchData fetchData = fetchRequest.fetchData();
                // Converted in place from RRD seconds to the millis that the rest of the collector
                // uses.
                long[] timestamps = convertSecondsToMillis(fetchData.getTimestamps());
                double[][] data = fetchData.getValues();
                formatNumbersForDisplay(data);
                String[] internalDsNames = fetchData.getDsNames();
                // Maps the file's internal names back to the leaf names. The values in data are in
                // the same row order as these names, which the loop below relies on.
                String[] actualDsNames = dscm.lookup(internalDsNames);
                HashMap<String, double[]> mappedData = new HashMap<String, double[]>();
                String[] entities = new String[actualDsNames.length];
                int index = 0;
                for (String dsName : actualDsNames) {
                    String fullKey = entityKey + "/" + dsName;
                    mappedData.put(fullKey, data[index]);
                    entities[index] = fullKey;
                    index++;
                }
                RRDFetchResult rf = new RRDFetchResult();
                rf.setEntityKey(entityKey);
                rf.setLeafKeys(Arrays.asList(actualDsNames));
                rf.setEntities(entities);
                rf.setTimestamps(timestamps);
                rf.setData(mappedData);
                rf.setNoDataFound(false);
                return rf;
            } catch (Exception e) {
                // On any exception the result is a no-data result.
                logger.error("Error reading rrd data {}", e);
                return formDummyResult();
            } finally {
                if (rrdDb != null) {
                    rrdDb.close();
                }
            }
        }

        /**
         * Carries only the entity and the requested leaves, with the no-data flag set, so
         * mapCollectedResults skips it when choosing timestamps.
         */
        private RRDFetchResult formDummyResult() {
            RRDFetchResult rf = new RRDFetchResult();
            rf.setEntityKey(entityKey);
            rf.setLeafKeys(dsNameList);
            rf.setNoDataFound(true);
            return rf;
        }

        private long[] convertSecondsToMillis(long[] timestamps) {
            for (int i = 0; i < timestamps.length; i++) {
                timestamps[i] = timestamps[i] * 1000;
            }
            return timestamps;
        }

        /**
         * NaN marks slots without data in RRD; these become 0, and the other values are rounded
         * through roundDecimal.
         */
        private void formatNumbersForDisplay(double[][] data) {
            for (int i = 0; i < data.length; i++) {
                double[] values = data[i];
                for (int j = 0; j < values.length; j++) {
                    if (Double.isNaN(values[j])) {
                        values[j] = 0D;
                    } else {
                        values[j] = roundDecimal(values[j]);
                    }
                }
            }
        }
    }

    protected List<RRDFetchResult> fetchRRDDataUsingThreadPool(AnalyticsKey[] entities, long startTimeInMillis,
            long endTimeInMillis, boolean leafKeysPresent, int archiveNumber) throws Exception {
        Set<AnalyticsKey> baseEntitySet = null;
        Map<AnalyticsKey, List<String>> leafKeyMapping = null;
        // With leaf keys, full keys are grouped by entity so that each file is read once with a
        // filter. Without them, each key is itself an entity whose data sources are all read.
        if (leafKeysPresent) {
            HashSet<AnalyticsKey> entitySet = new HashSet<AnalyticsKey>();
            entitySet.addAll(Arrays.asList(entities));
            leafKeyMapping = formulateLeafKeyMapping(entitySet);
            baseEntitySet = leafKeyMapping.keySet();

        } else {
            baseEntitySet = new HashSet<AnalyticsKey>();
            baseEntitySet.addAll(Arrays.asList(entities));
        }

        List<Future<RRDFetchResult>> futureList = new ArrayList<Future<RRDFetchResult>>();
        for (AnalyticsKey entityKey : baseEntitySet) {
            List<String> leafKeys = null;
            if (leafKeysPresent) {
                leafKeys = leafKeyMapping.get(entityKey);
            }
            String poolName = getPoolNameFromEntityKey(entityKey.getKey());
            // Builds the same path as constructRequiredDirs plus the md5 file name used by
            // RRDWriteWorker.
            String rrdFilePath = new StringBuilder().append("/").append(poolName).append("/")
                    .append(RRD_FILE_STORE).append("/").append(getId()).append("/")
                    .append(DigestUtils.md5Hex(entityKey.getKey())).toString();

            RRDReadWorker rw = new RRDReadWorker(entityKey.getKey(), startTimeInMillis, endTimeInMillis, leafKeys,
                    rrdFilePath, poolName, archiveNumber);
            Future<RRDFetchResult> f = getReadWorkerThreadPool().submit(rw);
            futureList.add(f);
        }
        List<RRDFetchResult> results = new ArrayList<RRDFetchResult>();
        // Results are collected in submission order; get blocks until each read has finished.
        for (Future<RRDFetchResult> f : futureList) {
            RRDFetchResult rr = f.get();
            results.add(rr);
        }
        return results;
    }

    @Override
    public GenericAnalyticsResult fetchDataFromRRD(AnalyticsKey[] entities, long startTimeInMillis,
            long endTimeInMillis, boolean leafKeysPresent, int archiveNumber) throws Exception {
        List<RRDFetchResult> results = fetchRRDDataUsingThreadPool(entities, startTimeInMillis, endTimeInMillis,
                leafKeysPresent, archiveNumber);

        // Without leaf keys the caller only named entities, so the list of full keys to zero-fill
        // is rebuilt from the keys the workers actually returned.
        if (!leafKeysPresent) {
            List<String> entityList = new ArrayList<String>();
            results.forEach(rf -> {
                if (rf.getEntities() != null) {
                    entityList.addAll(Arrays.asList(rf.getEntities()));
                }
            });
            entities = new AnalyticsKey[entityList.size()];
            for (int o = 0; o < entityList.size(); o++) {
                entities[o] = new AnalyticsKey(entityList.get(o));
            }
        }

        GenericAnalyticsResult sar = new GenericAnalyticsResult();
        mapCollectedResults(sar, results, entities);
        return sar;
    }

    protected void mapCollectedResults(GenericAnalyticsResult ar, List<RRDFetchResult> results,
            AnalyticsKey[] entities) {
        int numTimestamps = 0;
        long[] timestamps = null;
        // Timestamps come from the first result with data; all result series are taken to share
        // this timestamp array.
        for (RRDFetchResult rf : results) {
            if (!rf.isNoDataFound()) {
                numTimestamps = rf.getTimestamps().length;
                timestamps = rf.getTimestamps();
                break;
            }
        }
        if (numTimestamps == 0) {
            // Reached when every worker returned no data, or when the results with data had no
            // timestamps.
            throw new ZebiException(NO_DATA_FOUND);
        }
        HashMap<String, double[]> collectedData = new HashMap<String, double[]>();
        results.forEach(rf -> collectedData.putAll(rf.getData()));
        // Requested keys with no data get an array of zeros of the common length, so every
        // requested key appears in the result.
        for (AnalyticsKey entity : entities) {
            if (collectedData.get(entity.getKey()) == null) {
                collectedData.put(entity.getKey(), getZeroDataArray(numTimestamps));
            }
        }
        ar.setData(collectedData);
        ar.setTimestamps(timestamps);
    }

    private double[] getZeroDataArray(int numTimestamps) {
        return new double[numTimestamps];
    }

    @Override
    public int determineArchiveNumber(long startTimeInMillis, long endTimeInMillis) {
        // Starts from the finest archive that still covers the query start, then moves to coarser
        // archives until the number of points fits the UI limit.
        int leastCandidateArchiveNumber = getLeastCandidateArchiveNumber(startTimeInMillis);
        long durationOfQueryMS = endTimeInMillis - startTimeInMillis;
        int[] stepsTemplate = RRDDataArchive.FIVE_SECONDS_COLLECTION_STEPS_TEMPLATE;
        long durationOfQuerySeconds = durationOfQueryMS / 1000;
        for (int i = leastCandidateArchiveNumber; i < stepsTemplate.length; i++) {
            // Points for archive i are the duration divided by that archive's step in seconds.
            // Example: a one-day query (86400 s) with a step of 1 and a 5 s interval gives 17280
            // points, over the default limit of 2500, so the next archive is tried.
            long numPoints = durationOfQuerySeconds / (stepsTemplate[i] * getDataCollectionIntervalSeconds());
            if (numPoints <= MAX_DATA_POINTS_FOR_UI) {
                return i;
            }
        }
        // No archive is coarse enough, so the coarsest one is used.
        return stepsTemplate.length - 1;
    }

    private int getLeastCandidateArchiveNumber(long queryStartTimeInMillis) {
        int[] rowsTemplate = RRDDataArchive.FIVE_SECONDS_COLLECTION_ROWS_TEMPLATE;
        int[] stepsTemplate = RRDDataArchive.FIVE_SECONDS_COLLECTION_STEPS_TEMPLATE;
        long currentTimeInMillis = System.currentTimeMillis();
        for (int i = 0; i < rowsTemplate.length; i++) {
            // Span of archive i in seconds: rows times steps times interval. The first archive
            // whose span still reaches back to the query start is chosen, otherwise the last one.
            long durationOfArchive = rowsTemplate[i] * stepsTemplate[i] * getDataCollectionIntervalSeconds();
            long leastTimeStampOfArchive = currentTimeInMillis - (durationOfArchive * 1000);
            if (queryStartTimeInMillis > leastTimeStampOfArchive) {
                return i;
            }
        }
        return rowsTemplate.length - 1;
    }

    @Override
    public int getSamplingFrequency(int archiveNumber) {
        final int[] stepsTemplate = RRDDataArchive.FIVE_SECONDS_COLLECTION_STEPS_TEMPLATE;
        // Seconds between points in the archive. Example: a step of 12 with the 5 s interval gives
        // 60 s. An archive number outside the template throws ArrayIndexOutOfBoundsException.
        return stepsTemplate[archiveNumber] * getDataCollectionIntervalSeconds();
    }

    @Override
    public HashMap<AnalyticsKey, Double> mergeLatestValuesOfBothControllers(HashMap<AnalyticsKey, Double> peerAValues,
            HashMap<AnalyticsKey, Double> peerBValues) {
        // Values from controller B overwrite those from A for the same key.
        HashMap<AnalyticsKey, Double> mergedValues = new HashMap<AnalyticsKey, Double>();
        if (peerAValues != null)
            mergedValues.putAll(peerAValues);
        if (peerBValues != null)
            mergedValues.putAll(peerBValues);
        // Remove keys to be ignored from merged set.
        Set<String> ignoreDatasources = getIgnoreDatasources();
        for (String s : ignoreDatasources) {
            // Keys are built without a classifier, so only entries that equal such keys are
            // removed.
            mergedValues.remove(new AnalyticsKey(s));
        }
        return mergedValues;
    }

    @Override
    public GenericAnalyticsResult mergeRangeDataFromBothControllers(GenericAnalyticsResult arA,
            GenericAnalyticsResult arB) {
        if (arA == null && arB != null) {
            return arB;
        }
        if (arA != null && arB == null) {
            return arA;
        }
        // With no input, an empty result is returned instead of null.
        if (arA == null && arB == null) {
            GenericAnalyticsResult gar = new GenericAnalyticsResult();
            gar.setData(new HashMap<String, double[]>());
            gar.setTimestamps(new long[0]);
            return gar;
        }
        // A's result is changed in place: B's series are added, overwriting A's for the same key,
        // and A's timestamps are kept.
        arA.getData().putAll(arB.getData());
        return arA;
    }

    protected String getClassifierByDsName(String dsName) {
        // The classifier is derived from the number of key components.
        int components = StringUtils.countMatches(dsName, "/") + 1;
        switch (components) {
        case 1:
            return UserDataAggregationType.POOL.toString();
        case 2:
            return UserDataAggregationType.PROJECT.toString();
        case 3:
            return UserDataAggregationType.DATASET.toString();
        default:
            return null;
        }
    }

    @Override
    public Map<AnalyticsKey, Map<String, double[]>> splitGenericResultDataByKey(GenericAnalyticsResult results) {
        Set<AnalyticsKey> keySet = new HashSet<AnalyticsKey>();
        for (String stringKey : results.getData().keySet()) {
            keySet.add(new AnalyticsKey(stringKey));
        }
        // Groups the result's full keys by entity so each entity gets a map from leaf name to its
        // series.
        Map<AnalyticsKey, List<String>> leafKeyMapping = formulateLeafKeyMapping(keySet);

        Map<AnalyticsKey, Map<String, double[]>> resultMap = new HashMap<AnalyticsKey, Map<String, double[]>>();
        for (Map.Entry<AnalyticsKey, List<String>> entry : leafKeyMapping.entrySet()) {
            Map<String, double[]> keyResultMap = new HashMap<String, double[]>();
            for (String leafKey : entry.getValue()) {
                String fullKeyString = entry.getKey().getKey() + "/" + leafKey;
                double[] keyResult = results.getData().get(fullKeyString);
                if (keyResult != null) {
                    keyResultMap.put(leafKey, keyResult);
                }
            }
            // The classifier is set from the entity key's component count after the key has been
            // grouped.
            entry.getKey().setClassifier(getClassifierByDsName(entry.getKey().getKey()));

            resultMap.put(entry.getKey(), keyResultMap);
        }
        return resultMap;
    }

    private GenericAnalyticsResult normalizeGenericResultToTimerange(long startTimeMillis, long endTimeMillis,
            GenericAnalyticsResult gar) {
        GenericAnalyticsResult normalizedGar = new GenericAnalyticsResult();
        // The interval also sets the grid step. Example: start 12345 and end 27999 with 5000 ms
        // become 15000 and 25000, giving three timestamps: 15000, 20000 and 25000.
        int dataCollectionIntervalMillis = getDataCollectionIntervalSeconds() * 1000;

        // Round the start time up to the next bucket boundary unless it already lies on one.
        if (startTimeMillis % dataCollectionIntervalMillis != 0) {
            startTimeMillis -= (startTimeMillis % dataCollectionIntervalMillis);
            startTimeMillis += dataCollectionIntervalMillis;
        }

        // Round the end time down to the nearest bucket boundary.
        endTimeMillis -= (endTimeMillis % dataCollectionIntervalMillis);

        // Create new timestamp array for the entire time range, including 0 ones for non-existent values on trailing
        // and leading edges
        long[] normalizedTimestamps = new long[(int) ((endTimeMillis - startTimeMillis)
                / dataCollectionIntervalMillis) + 1];
        for (int i = 0; i < normalizedTimestamps.length; i++) {
            normalizedTimestamps[i] = startTimeMillis + (i * dataCollectionIntervalMillis);
        }

        // Each grid slot gets the index of the source sample to use, or null where no sample is
        // available.
        Integer[] conversionMatrix = getNormalizationConversionMatrix(normalizedTimestamps, gar.getTimestamps());

        HashMap<String, double[]> normalizedData = new HashMap<String, double[]>();
        // For each of the keys and their time series data
        for (Map.Entry<String, double[]> entry : gar.getData().entrySet()) {
            double[] data = entry.getValue();
            double[] targetData = new double[conversionMatrix.length];
            for (int i = 0; i < conversionMatrix.length; i++) {
                // Slots with no source sample are filled with 0.
                if (conversionMatrix[i] == null) {
                    targetData[i] = 0D;
                } else {
                    targetData[i] = data[conversionMatrix[i]];
                }
            }
            normalizedData.put(entry.getKey(), targetData);
        }

        normalizedGar.setTimestamps(normalizedTimestamps);
        normalizedGar.setData(normalizedData);
        // The time range type is kept, so a trailing cache result remains marked as latest seed
        // data.
        normalizedGar.setTimeRangeType(gar.getTimeRangeType());
        return normalizedGar;
    }

    /**
     * Walks both series in step: fromIdx moves forward through the source timestamps, and each
     * target slot is mapped to the source sample whose time, floored to the interval, equals it.
     * When there is no exact match, the slot takes the previous source sample instead.
     */
    private Integer[] getNormalizationConversionMatrix(long[] targetTimestamps, long[] timestamps) {
        int dataCollectionIntervalMillis = getDataCollectionIntervalSeconds() * 1000;
        // Generate a conversion matrix that maps entries in higher normalized timestamp to entries in lower actual
        // timestamps
        Integer[] conversionMatrix = new Integer[targetTimestamps.length];
        // For each of the higher normalized timestamps, find the least timestamp that matches to it considering
        // dataCollectionIntervalMillis interval.
        int fromIdx = 0;
        for (int i = 0; i < targetTimestamps.length; i++) {
            // If from index has exceeded timestamps range, it means we have reached the trailing edges
            if (fromIdx >= timestamps.length) {
                conversionMatrix[i] = null;
                continue;
            }

            // Example: a source time of 17000 with 5000 ms floors to 15000.
            long fromAdjusted = timestamps[fromIdx] - (timestamps[fromIdx] % dataCollectionIntervalMillis);
            // If adjusted from time is strictly greater than time stamp in higher series, point to previous
            // entry.
            if (targetTimestamps[i] < fromAdjusted) {
                // If from index is in 0, no previous record exists. Point to null.
                if (fromIdx == 0) {
                    conversionMatrix[i] = null;
                } else {
                    // The target lies in a gap between source samples, so it repeats the previous
                    // sample's value.
                    conversionMatrix[i] = fromIdx - 1;
                }
            } else if (targetTimestamps[i] == fromAdjusted) {
                conversionMatrix[i] = fromIdx;
                fromIdx++;
            } else {
                // The target is past this source sample, so the same target is tested again
                // against the next one. Example: targets 15000, 20000, 25000 and sources 12000,
                // 17000, 21000: slot 0 skips 12000 and matches 17000 (index 1), slot 1 matches
                // 21000 (index 2), and slot 2 is null.
                i--;
                fromIdx++;
            }
        }
        return conversionMatrix;
    }

}
