/*
 * Runs as a thread that reads per-mountpoint NAS statistics each collection interval and stores
 * them under pool, share and related keys. On the first cycle it builds a mountpoint-to-share map,
 * filters the mountpoints by protocol into pathInfo, and creates the protocol-specific stat source
 * from that list. The map and list are rebuilt every 60 cycles, or sooner when a pool is added or
 * deleted, because the pool listener pushes the counter close to that limit. The counter is shared
 * with that listener's thread and is guarded by the collector's own monitor. Subclasses change the
 * protocol through getProtocol, getStat and doProtocolSpecificTasks.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.common.MonitoredValues;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.solaris.lib.nasstat.NasData;
import com.selsario.solaris.lib.nasstat.util.BaseNasStat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collects NFS related iostat data (pool level).
 */
public class NFSMonitorCollector extends UserDataAnalyticsCollector implements Runnable {

    public static final String ID = "zebi-nfs-monitor";
    /**
     * Maps mountpoints to share names; its keys are the candidates for pathInfo.
     */
    protected HashMap<String, String> shareMountpointMap;
    /**
     * Read and written only inside synchronized blocks or methods on this object.
     */
    private int datasourceRefreshCounter = 0;
    @Autowired
    private ServiceStateMaintainer ssm;
    private BaseNasStat nasStat; //protocol specific stat, created by getStat()
    /**
     * The same list instance is cleared and refilled in place, and is handed to getStat and
     * setPathInfo.
     */
    protected List<String> pathInfo = new ArrayList<String>();
    /**
     * Ensures the stat source is built once; later refreshes update its paths instead of creating
     * a new one.
     */
    private boolean firstTime = true;

    @Override
    public void run() {

        // The listener is registered each time run is entered.
        poolService.addListener(PoolEvent.class, new PoolEventListener(), 0);

        authService.grantSystemRole();

        while (enabled) {

            try {
                Thread.sleep(getDataCollectionIntervalSeconds() * 1000);
                Thread.currentThread().setName(getId());

                if (firstTime) {
                    shareMountpointMap = getMountedShareMap();
                    doProtocolSpecificTasks();
                    refreshPathInfo();
                    nasStat = getStat(pathInfo);
                    firstTime = false;
                }
                //Refresh the share paths every 60 collection cycles
                synchronized (this) {
                    // The test is >= rather than ==, so a counter pushed past 60 still triggers a
                    // rebuild.
                    if (datasourceRefreshCounter >= 60) {
                        shareMountpointMap = getMountedShareMap();
                        doProtocolSpecificTasks();
                        refreshPathInfo();
                        // The existing stat source receives the rebuilt list instead of being
                        // replaced.
                        nasStat.setPathInfo(pathInfo);
                        datasourceRefreshCounter = 0;
                    }
                }

                HashMap<AnalyticsKey, MonitoredValues> monitoredData = new HashMap<AnalyticsKey, MonitoredValues>();
                Map<String, NasData> nasData = nasStat.getStatData();
                Set<String> keySet = nasData.keySet();
                for (String entity : keySet) {
                    NasData data = nasData.get(entity);
                    logger.debug(entity + ": " + data.forDebug());
                    double rbs = new Double(data.getRbs());
                    double wbs = new Double(data.getWbs());
                    double read_latency = new Double(data.getRead_latency());
                    double write_latency = new Double(data.getWrite_latency());
                    double read_iops = new Double(data.getRead_iops());
                    double write_iops = new Double(data.getWrite_iops());
                    double read_ios = new Double(data.getReadios());
                    double write_ios = new Double(data.getWriteios());

                    // A side with fewer than one IOPS is treated as idle and all four of its
                    // values are zeroed. For example, read_iops = 0.6 zeroes rbs, read_latency,
                    // read_iops and read_ios, while the write side is kept.
                    if (areIOPSLessThanOne(read_iops)) {
                        rbs = 0.0d;
                        read_latency = 0.0d;
                        read_iops = 0.0d;
                        read_ios = 0.0d;
                    }
                    if (areIOPSLessThanOne(write_iops)) {
                        wbs = 0.0d;
                        write_latency = 0.0d;
                        write_iops = 0.0d;
                        write_ios = 0.0d;
                    }

                    rbs = convertBitsToMegaBytesPerSecond(rbs);
                    wbs = convertBitsToMegaBytesPerSecond(wbs);
                    read_latency = latencyToMsec(read_latency);
                    write_latency = latencyToMsec(write_latency);

                    // Returns null when the mountpoint has no share in the map or the share cannot
                    // be resolved to keys; such entries are skipped.
                    AnalyticsKey[] entityNames = findEntityNames(entity);
                    if (entityNames == null) {
                        continue;
                    }
                    // Relies on resolveEntityNamesFromDatasetName putting the pool key first.
                    String poolName = entityNames[0].getKey(); //pool key is first element
                    if (poolName != null) {
                        if (!isPoolInSwitchProgressSet(poolName) && !hasPoolAnalyticsShutdownRecently(poolName)) {
                            // As with the iSCSI rows, an entry is skipped when all values are zero
                            // or any value is negative.
                            List<Double> valList = Arrays.asList(rbs, wbs, read_latency, write_latency, read_iops, write_iops, read_ios, write_ios);
                            boolean positiveVals = areAnyValuesGreaterThanZero(valList);
                            if (!positiveVals) {
                                continue;
                            }
                            boolean negativeVals = areAnyValuesNegative(valList);
                            if (negativeVals) {
                                continue;
                            }
                            for (AnalyticsKey monitoredEntity : entityNames) {
                                // Every key receives the values in read/write order, with no
                                // swapping.
                                collectValues(monitoredEntity, rbs, wbs, read_iops, write_iops, read_ios, write_ios, read_latency, write_latency, monitoredData);
                            }
                        }
                    }
                }

                HashMap<AnalyticsKey, Double> dataForStoring = formulateFinalDataForStoring(monitoredData);
                if (dataForStoring.size() > 0) {
                    logger.debug("Got this data from nas kstat: poolDataMap {} {}", dataForStoring, getId());
                    writeData(dataForStoring, System.currentTimeMillis());
                    updateLastKnownValues(dataForStoring);
                } else {
                    // updateLastKnownValues runs whether or not anything was written.
                    updateLastKnownValues(dataForStoring);
                }

                synchronized (this) {
                    // The counter advances only when a cycle completes; an exception earlier in
                    // the cycle skips the increment.
                    datasourceRefreshCounter++;
                }

            } catch (InterruptedException e) {
                logger.trace("InterruptedException {}", e);
            } catch (Exception e) {
                logger.error("Exception {}", e);
            }
        }
        // The null check covers the case where the loop ended before the first cycle created the
        // stat source.
        if (nasStat != null) {
            nasStat.dispose();
        }
    }

    /**
     * Returns the share name's text before its first slash, or null.
     */
    protected String getPoolNameFromEntityName(String entity) {
        return deducePoolNameFromShareName(entity);
    }

    /**
     * Resolves the mountpoint to a share and then the share to keys; a null share name is passed
     * on to the resolver.
     */
    protected AnalyticsKey[] findEntityNames(String entity) {
        String shareName = figureOutshareNameFromMountpoint(entity);
        return resolveEntityNamesFromDatasetName(shareName);
    }

    /**
     * Hook run just before each pathInfo rebuild; it does nothing here.
     */
    protected void doProtocolSpecificTasks() {
    }

    /**
     * Rebuilds pathInfo from the mountpoints whose share has sharing enabled for getProtocol(). A
     * null map only logs and leaves the previous list in place.
     */
    protected void refreshPathInfo() {
        if (shareMountpointMap != null) {
            if (pathInfo.size() > 0) {
                pathInfo.clear();
            }
            Set<String> keySet = shareMountpointMap.keySet();
            for (String string : keySet) {
                if (isSharingOverProtocolEnabled(getProtocol(), shareMountpointMap.get(string))) {
                    pathInfo.add(string);
                }
            }
            logger.debug("pathInfo size :" + pathInfo.size());
        } else {
            logger.debug("Got shareMountpointMap as null.");
        }
    }

    /**
     * Unknown mountpoints give null; known ones give the share name formatted by
     * getFormattedDSName.
     */
    protected String figureOutshareNameFromMountpoint(String mountpoint) {
        String shareName = shareMountpointMap.get(mountpoint);
        if (shareName == null) {
            return null;
        }
        return getFormattedDSName(shareName);
    }

    protected BaseNasStat getStat(List<String> pathInfo) {
        return ssm.getNFSStat(pathInfo);
    }

    protected String getProtocol() {
        return "NFS";
    }

    /**
     * For example, "tank/share1" gives "tank"; a name without a slash, or null, gives null.
     */
    private String deducePoolNameFromShareName(String shareName) {
        if (shareName == null) {
            return null;
        }
        int cIndex = shareName.indexOf("/");
        if (cIndex == -1) {
            return null;
        }
        return shareName.substring(0, cIndex);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean requiresPoolLevelStorage() {
        return true;
    }

    /**
     * Schedules a path info refresh when a pool is added or deleted.
     *
     */
    protected class PoolEventListener implements ServiceEventListener {

        /**
         * Events with a null source are ignored. Only ADDED and DELETED schedule a refresh; other
         * event types fall through the switch without action.
         */
        public void onEvent(PoolEvent event) {
            Pool pool = (Pool) event.getSource();
            if (null == pool) {
                return;
            }
            logger.debug("Received PoolEvent {}.", event);
            switch (event.eventType) {
                case ADDED:
                case DELETED:
                    String poolName = pool.getPoolName();
                    logger.debug("Pool:{} is added/deleted, refreshing PathInfo.", poolName);
                    refreshDataSourceCounter(poolName);
                    break;
            }
        }
    }

    /**
     * Synchronized so that writes from outside are seen by the loop's synchronized checks.
     */
    public synchronized void setDatasourceRefreshCounter(int datasourceRefreshCounter) {
        this.datasourceRefreshCounter = datasourceRefreshCounter;
    }

    /**
     * Setting 59 means the increment at the end of the current cycle reaches 60, and the next
     * cycle's check rebuilds. For example: the event sets 59, the end of the cycle raises it to
     * 60, and the following cycle rebuilds and resets to 0.
     */
    protected synchronized void refreshDataSourceCounter(String poolName) {
        datasourceRefreshCounter = 59;
    }

    /**
     * The test is strict: exactly 1.0 IOPS is kept, while 0.999 is zeroed.
     */
    private boolean areIOPSLessThanOne(double iops) {
        return iops < 1d ? true : false;
    }

}
