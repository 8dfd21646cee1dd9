/*
 * Runs as a thread that reads STMF iostat rows once per collection interval and turns each row
 * into metrics for the dataset, the initiator and the target it belongs to. Each row's LU id is
 * resolved through a cached LU-to-volume map, whose path up to the first slash names the pool. The
 * map is rebuilt on the first cycle and then every 12 cycles. Converted values are accumulated per
 * key, reduced by formulateFinalDataForStoring and written with one timestamp. Initiator/target/LU
 * combinations are also timestamped in a shared map guarded by its own lock and pruned after five
 * minutes.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.common.MonitoredValues;
import com.selsario.solaris.lib.kstat.StmfXStatData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collects iscsi related iostat data (pool level).
 */
public class ISCSIMonitorCollector extends UserDataAnalyticsCollector implements Runnable {
    /**
     * Starts at 12 so the first cycle builds the map before any lookup. Trace: cycle 1 sees 12,
     * refreshes, resets to 0 and increments to 1. Cycle 12 sees 11 and leaves it at 12. Cycle 13
     * refreshes again.
     */
    protected int datasourceRefreshCounter = 12;
    /**
     * Keys are LU ids and values are volume paths of the form pool/...; the whole map is replaced
     * on each refresh rather than edited in place.
     */
    protected HashMap<String, String> lunIdToVolumeMapping = new HashMap<String, String>();

    @Autowired
    protected ServiceStateMaintainer ssm;

    public static final String ID = "zebi-iscsi-monitor";
    public static final String INITIATOR = "INITIATOR";
    public static final String TARGET = "TARGET";
    public static final String ITL_KEY = "ITL_KEY";
    /**
     * Maps "volume/T_target/I_initiator" to its last-seen time in millis; every access
     * synchronizes on the map itself.
     */
    private final Map<String, Long> itlKeyMap = new HashMap<String, Long>();

    @Override
    public void run() {
        // The system role is granted once, before any collection call in the loop.
        authService.grantSystemRole();

        while (enabled) {
            try {
                // The sleep comes before the work, so the first data appears one interval after
                // start.
                Thread.sleep(getDataCollectionIntervalSeconds() * 1000);
                Thread.currentThread().setName(getId());
                List<StmfXStatData> stmfIoStat = ssm.getStmfIoStat().getStatData();
                HashMap<AnalyticsKey, MonitoredValues> monitoredData = new HashMap<AnalyticsKey, MonitoredValues>();

                //Refresh the LU mapping every 12 collection cycles
                if (datasourceRefreshCounter == 12) {
                    datasourceRefreshCounter = 0;
                    lunIdToVolumeMapping = getLUIdToVolumeNameMapping();
                    // Called here so that entries older than five minutes are pruned from
                    // itlKeyMap on each refresh.
                    getITLKeys();
                }
                datasourceRefreshCounter++;

                if (stmfIoStat.size() > 0) {
                    for (StmfXStatData stmfXStatData : stmfIoStat) {

                        // The id is lowercased before lookup, so keys in lunIdToVolumeMapping must
                        // be lowercase to match.
                        String lunId = stmfXStatData.getLunid().toLowerCase();
                        // The "T_" and "I_" prefixes keep target and initiator names apart once
                        // both are placed under the same pool path.
                        String targetId = "T_" + stmfXStatData.getTargetName();
                        String initiatorId = "I_" + stmfXStatData.getInitiatorName();

                        double rbs = new Double(stmfXStatData.getRbs());
                        double wbs = new Double(stmfXStatData.getWbs());
                        double read_latency = new Double(stmfXStatData.getRead_latency());
                        double write_latency = new Double(stmfXStatData.getWrite_latency());
                        double read_iops = new Double(stmfXStatData.getReadIops());
                        double write_iops = new Double(stmfXStatData.getWriteIops());
                        double read_ios = new Double(stmfXStatData.getReadIos());
                        double write_ios = new Double(stmfXStatData.getWriteIos());

                        rbs = convertBitsToMegaBytesPerSecond(rbs);
                        wbs = convertBitsToMegaBytesPerSecond(wbs);
                        read_latency = latencyToMsec(read_latency);
                        write_latency = latencyToMsec(write_latency);

                        String poolName = findPoolNameFromLUNId(lunId);
                        String volumeName = lunIdToVolumeMapping.get(lunId);

                        // Rows are dropped if their LU is not in the map or if its volume path has
                        // no slash; in both cases poolName is null.
                        if (poolName != null && volumeName != null) {
                            if (!isPoolInSwitchProgressSet(poolName) && !hasPoolAnalyticsShutdownRecently(poolName)) {
                                AnalyticsKey[] entityNames = findEntityNames(poolName, volumeName, targetId, initiatorId);
                                if (entityNames == null) {
                                    continue;
                                }
                                // The combination is recorded before the zero and negative
                                // filters, so an idle combination still counts as seen.
                                storeIntoITLKeyMap(volumeName + "/" + targetId + "/" + initiatorId, System.currentTimeMillis());

                                List<Double> valList = Arrays.asList(rbs, wbs, read_latency, write_latency, read_iops, write_iops, read_ios, write_ios);
                                // A row is skipped when all eight values are zero or when any
                                // value is negative.
                                boolean positiveVals = areAnyValuesGreaterThanZero(valList);
                                if (!positiveVals) {
                                    continue;
                                }
                                boolean negativeVals = areAnyValuesNegative(valList);
                                if (negativeVals) {
                                    continue;
                                }
                                // INITIATOR keys receive each read/write pair in swapped order, so
                                // an initiator's read figures come from the row's write values.
                                // Dataset and TARGET keys receive the values in row order.
                                for (AnalyticsKey monitoredEntity : entityNames) {
                                    if (monitoredEntity.getClassifier().equals(ISCSIMonitorCollector.INITIATOR)) {
                                        collectValues(monitoredEntity, wbs, rbs, write_iops, read_iops, write_ios, read_ios, write_latency,
                                                read_latency, monitoredData);
                                    } else {
                                        collectValues(monitoredEntity, rbs, wbs, read_iops, write_iops, read_ios, write_ios, read_latency,
                                                write_latency, monitoredData);
                                    }
                                }
                            }
                        }
                    }
                }

                // updateLastKnownValues runs even when nothing was collected; only writeData
                // depends on a non-empty map.
                HashMap<AnalyticsKey, Double> dataForStoring = formulateFinalDataForStoring(monitoredData);
                if (dataForStoring.size() > 0) {
                    logger.debug("Got this data from iscsi stmf iostat: poolDataMap {} {}", dataForStoring, getId());
                    writeData(dataForStoring, System.currentTimeMillis());
                    updateLastKnownValues(dataForStoring);
                } else {
                    updateLastKnownValues(dataForStoring);
                }
            } catch (InterruptedException irex) {
                logger.trace("InterruptedException {}", irex);
            } catch (Exception e) {
                logger.error("IOException writing data to RRD file {} {}", getId(), e);
            }
        }
        // Reached only after enabled turns false.
        ssm.stopStmfIoStatRefresh();
    }

    /**
     * Takes the volume path's text before its first slash: "tank/vol1" gives "tank". A path
     * without a slash and an unknown LU id both give null.
     */
    protected String findPoolNameFromLUNId(String lunId) {
        String volumeName = lunIdToVolumeMapping.get(lunId);
        if (volumeName != null) {
            int index = volumeName.indexOf("/");
            if (index == -1) {
                return null;
            }
            return volumeName.substring(0, index);
        }
        return volumeName;
    }

    /**
     * Subclasses override this to select a different protocol's LUs.
     */
    protected HashMap<String, String> getLUIdToVolumeNameMapping() {
        return getLUIdToVolumeNameMapping("iSCSI");
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * Pool-level storage is required because every key produced is rooted at a pool name.
     */
    @Override
    public boolean requiresPoolLevelStorage() {
        return true;
    }

    /**
     * Returns the dataset keys from resolveEntityNamesFromDatasetName, followed by pool/I_… as
     * INITIATOR and then pool/T_… as TARGET. Returns null when the dataset cannot be resolved, and
     * run skips the row.
     */
    protected AnalyticsKey[] findEntityNames(String poolName, String volumeName, String targetId, String initiatorId) {
        AnalyticsKey[] datasetEnitites = resolveEntityNamesFromDatasetName(volumeName);
        if (datasetEnitites == null) {
            return null;
        }
        List<AnalyticsKey> entityNameList = new ArrayList<AnalyticsKey>();
        entityNameList.addAll(Arrays.asList(datasetEnitites));

        entityNameList.add(new AnalyticsKey(poolName + "/" + initiatorId, INITIATOR));
        entityNameList.add(new AnalyticsKey(poolName + "/" + targetId, TARGET));
        return entityNameList.toArray(new AnalyticsKey[0]);
    }

    /**
     * A later sighting of the same key overwrites the earlier timestamp.
     */
    protected void storeIntoITLKeyMap(String itlKey, long currentTimeMillis) {
        synchronized (itlKeyMap) {
            itlKeyMap.put(itlKey, currentTimeMillis);
        }
    }

    /**
     * Keeps keys seen strictly within the last 300000 ms and removes the rest from the map through
     * its key-set view. For example, with now = 1,000,000 the cutoff is 700,000, so an entry
     * stamped 700,000 is dropped and one stamped 700,001 is kept.
     */
    public Set<String> getITLKeys() {
        Set<String> latestKeys = new HashSet<String>();
        long fiveMinutesBeforeMillis = System.currentTimeMillis() - (60L * 5 * 1000);
        synchronized (itlKeyMap) {
            for (String key : itlKeyMap.keySet()) {
                if (itlKeyMap.get(key) > fiveMinutesBeforeMillis) {
                    latestKeys.add(key);
                }
            }
            itlKeyMap.keySet().retainAll(latestKeys);
        }
        return latestKeys;
    }
}
