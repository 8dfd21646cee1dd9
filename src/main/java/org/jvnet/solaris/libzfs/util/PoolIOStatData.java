/*
 * Builds pool-level I/O figures from a pool's vdev configurations, split into data, meta, cache
 * and log classes plus a read/write error total. The constructor starts an empty per-vdev list and
 * generateDiskStat fills it with one DiskIOStatData per vdev. initData then folds that list into
 * the class counters, so the calls must come in that order. Bytes and operations are summed across
 * vdevs, while each class latency is the largest single vdev latency. The iflash flag changes how
 * META vdevs are split.
 */
package org.jvnet.solaris.libzfs.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jvnet.solaris.libzfs.VdevConfig;
import org.jvnet.solaris.libzfs.VdevConfigType;
import org.jvnet.solaris.libzfs.VdevStat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoolIOStatData {

    private final Logger logger = LoggerFactory.getLogger(PoolIOStatData.class);
    
    private String       name;

    /**
     * Data-class sums of bytes and operations; the latencies hold the largest value among data
     * vdevs, not an average.
     */
    private long dataRbps = 0;
    private long dataWbps = 0;
    private long dataRops = 0;
    private long dataWops = 0;
    private double dataWlatency = 0;
    private double dataRlatency = 0;

    /**
     * Meta class: fed from the plain counters of META vdevs, or with iflash from their meta
     * breakdown.
     */
    private long metaWops = 0;
    private long metaRops = 0;
    private long metaWbps = 0;
    private long metaRbps = 0;
    private double metaWlatency = 0;
    private double metaRlatency = 0;

    /**
     * Cache class: CACHE vdevs, plus with iflash the cache breakdown of META vdevs.
     */
    private long cacheWops = 0;
    private long cacheRops = 0;
    private long cacheWbps = 0;
    private long cacheRbps = 0;
    private double cacheWlatency = 0;
    private double cacheRlatency = 0;

    /**
     * Log class: LOG vdevs, plus with iflash the log breakdown of META vdevs.
     */
    private long logWops = 0;
    private long logRops = 0;
    private long logWbps = 0;
    private long logRbps = 0;
    private double logWlatency = 0;
    private double logRlatency = 0;

    /**
     * Read plus write errors over every vdev in the list, whatever its type; checksum errors are
     * not included.
     */
    private long totalErrors = 0;

    /**
     * Per-vdev snapshots in the order generateDiskStat received them; setDiskStatData replaces the
     * whole list.
     */
    private List<DiskIOStatData> diskStatData;

    /**
     * Chooses between counting META vdevs as plain meta devices and splitting them into meta,
     * cache and log parts.
     */
    private boolean iflash;

    protected PoolIOStatData(String poolName, boolean iflash) {
        this.name = poolName;
        diskStatData = new ArrayList<DiskIOStatData>();
        this.iflash = iflash;
    }

    /**
     * Adds onto the current totals without resetting them, so each call sums the whole list again;
     * run it once after generateDiskStat. Example: two data vdevs with read latencies 3.0 and 5.0
     * give dataRlatency 5.0, while their 100 and 50 reads give dataRops 150.
     */
    protected void initData() {
        for (DiskIOStatData diss : diskStatData) {
            // The constant comes first in equals, so a null vdev type does not throw; such an
            // entry matches no branch and adds only its errors.
            if (VdevConfigType.DATA.equals(diss.getVdevType())) {
                dataRbps += diss.getRbs();
                dataWbps += diss.getWbs();
                dataRops += diss.getRops();
                dataWops += diss.getWops();
                dataRlatency = Math.max(dataRlatency, diss.getRlatency());
                dataWlatency = Math.max(dataWlatency, diss.getWlatency());
            } else if (VdevConfigType.META.equals(diss.getVdevType())) {
                if (!this.iflash) {
                    metaRbps += diss.getRbs();
                    metaWbps += diss.getWbs();
                    metaRops += diss.getRops();
                    metaWops += diss.getWops();
                    metaRlatency = Math.max(metaRlatency, diss.getRlatency());
                    metaWlatency = Math.max(metaWlatency, diss.getWlatency());
                } else {
                    // With iflash, a META vdev's own totals are ignored and only its per-class
                    // breakdown is counted.
                    populateIflashStats(diss); 
                }
            } else if (VdevConfigType.CACHE.equals(diss.getVdevType())) {
                cacheRbps += diss.getRbs();
                cacheWbps += diss.getWbs();
                cacheRops += diss.getRops();
                cacheWops += diss.getWops();
                cacheRlatency = Math.max(cacheRlatency, diss.getRlatency());
                cacheWlatency = Math.max(cacheWlatency, diss.getWlatency());
            } else if (VdevConfigType.LOG.equals(diss.getVdevType())) {
                logRbps += diss.getRbs();
                logWbps += diss.getWbs();
                logRops += diss.getRops();
                logWops += diss.getWops();
                logRlatency = Math.max(logRlatency, diss.getRlatency());
                logWlatency = Math.max(logWlatency, diss.getWlatency());
            }
            // Runs for every entry, including types that none of the branches above matched.
            totalErrors += diss.getRerr() + diss.getWerr();

        }
    }

    /**
     * Appends, so calling again adds to the existing list; the counters stay unchanged until
     * initData.
     */
    protected void generateDiskStat(List<VdevConfig> diskConfigs) {
        for (VdevConfig dev : diskConfigs) {
            String devName = dev.getName();
            VdevStat vs = dev.getVdevStat();
            VdevConfigType dType = dev.getDevType();
            logger.debug("VDEV Stat: Name={}, Type={}", devName, dType);
            diskStatData.add(new DiskIOStatData(devName, vs, dType));
        }
    }

    public long getDataRbps() {
        return dataRbps;
    }

    /**
     * Setters overwrite totals directly, and a later initData adds onto whatever value they left.
     */
    public void setDataRbps(long dataRbps) {
        this.dataRbps = dataRbps;
    }

    public long getDataWbps() {
        return dataWbps;
    }

    public void setDataWbps(long dataWbps) {
        this.dataWbps = dataWbps;
    }

    public long getDataRops() {
        return dataRops;
    }

    public void setDataRops(long dataRops) {
        this.dataRops = dataRops;
    }

    public long getDataWops() {
        return dataWops;
    }

    public void setDataWops(long dataWops) {
        this.dataWops = dataWops;
    }

    public double getDataRlatency() {
        return dataRlatency;
    }

    public void setDataRlatency(double dataRlatency) {
        this.dataRlatency = dataRlatency;
    }

    public double getDataWlatency() {
        return dataWlatency;
    }

    public void setDataWlatency(double dataWlatency) {
        this.dataWlatency = dataWlatency;
    }

    public long getMetaWops() {
        return metaWops;
    }

    public void setMetaWops(long metaWops) {
        this.metaWops = metaWops;
    }

    public long getMetaRops() {
        return metaRops;
    }

    public void setMetaRops(long metaRops) {
        this.metaRops = metaRops;
    }

    public long getMetaWbps() {
        return metaWbps;
    }

    public void setMetaWbps(long metaWbps) {
        this.metaWbps = metaWbps;
    }

    public long getMetaRbps() {
        return metaRbps;
    }

    public void setMetaRbps(long metaRbps) {
        this.metaRbps = metaRbps;
    }

    public double getMetaRlatency() {
        return metaRlatency;
    }

    public void setMetaRlatency(double metaRlatency) {
        this.metaRlatency = metaRlatency;
    }

    public double getMetaWlatency() {
        return metaWlatency;
    }

    public void setMetaWlatency(double metaWlatency) {
        this.metaWlatency = metaWlatency;
    }

    public long getCacheWops() {
        return cacheWops;
    }

    public void setCacheWops(long cacheWops) {
        this.cacheWops = cacheWops;
    }

    public long getCacheRops() {
        return cacheRops;
    }

    public void setCacheRops(long cacheRops) {
        this.cacheRops = cacheRops;
    }

    public long getCacheWbps() {
        return cacheWbps;
    }

    public void setCacheWbps(long cacheWbps) {
        this.cacheWbps = cacheWbps;
    }

    public long getCacheRbps() {
        return cacheRbps;
    }

    public void setCacheRbps(long cacheRbps) {
        this.cacheRbps = cacheRbps;
    }

    public double getCacheRlatency() {
        return cacheRlatency;
    }

    public void setCacheRlatency(double cacheRlatency) {
        this.cacheRlatency = cacheRlatency;
    }

    public double getCacheWlatency() {
        return cacheWlatency;
    }

    public void setCacheWlatency(double cacheWlatency) {
        this.cacheWlatency = cacheWlatency;
    }

    public long getLogWops() {
        return logWops;
    }

    public void setLogWops(long logWops) {
        this.logWops = logWops;
    }

    public long getLogRops() {
        return logRops;
    }

    public void setLogRops(long logRops) {
        this.logRops = logRops;
    }

    public long getLogWbps() {
        return logWbps;
    }

    public void setLogWbps(long logWbps) {
        this.logWbps = logWbps;
    }

    public long getLogRbps() {
        return logRbps;
    }

    public void setLogRbps(long logRbps) {
        this.logRbps = logRbps;
    }

    public double getLogRlatency() {
        return logRlatency;
    }

    public void setLogRlatency(double logRlatency) {
        this.logRlatency = logRlatency;
    }

    public double getLogWlatency() {
        return logWlatency;
    }

    public void setLogWlatency(double logWlatency) {
        this.logWlatency = logWlatency;
    }

    public long getTotalErrors() {
        return totalErrors;
    }

    public void setTotalErrors(long totalErrors) {
        this.totalErrors = totalErrors;
    }    

    /**
     * Returns the list itself, so changes the caller makes are seen by initData.
     */
    public List<DiskIOStatData> getDiskStatData() {
        return diskStatData;
    }

    public void setDiskStatData(List<DiskIOStatData> data) {
        this.diskStatData = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        this.name = n;
    }

    /**
     * Reports the time of this call, not the time the statistics were taken.
     */
    public String getSnapTime() {
        return getTimeStr();
    }

    /**
     * Formats an epoch-millisecond value as hours, minutes and seconds in the default time zone.
     */
    protected String getTimeStr(long l) {
        Date d = new Date(l);
        // A new SimpleDateFormat is built on each call; instances of that class are not
        // thread-safe, and none is shared here.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(d);
    }

    protected String getTimeStr() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(d);
    }

    /**
     * Multi-line text with a pool header and one tab-indented line per vdev giving alias and bytes
     * and operations read and written; class totals are not printed.
     */
    public String forDebug() {
        StringBuilder sb = new StringBuilder("POOL STAT: \n");
        sb.append("-------------------------------------------------------------\n");
        sb.append("Pool=").append(this.getName()).append(", free=")
                .append(", snaptime=").append(this.getSnapTime()).append("\n");
        for (DiskIOStatData stat : diskStatData) {
            sb.append("\t").append("Disk=").append(stat.getAlias()).append(", rbs=").append(stat.getRbs())
                    .append(", wbs=").append(stat.getWbs()).append(", rops=").append(stat.getRops())
                    .append(", wops=").append(stat.getWops()).append("\n");
        }
        sb.append("-------------------------------------------------------------\n\n");
        return sb.toString();
    }

    /**
     * Relies on DiskIOStatData filling the breakdown fields only for META vdevs, the only type
     * sent here; the latencies again keep the maximum.
     */
    private void populateIflashStats(DiskIOStatData diss) {
        metaRbps += diss.getMetaReadBps();
        metaWbps += diss.getMetaWriteBps();
        metaRops += diss.getMetaReadOps();
        metaWops += diss.getMetaWriteOps();
        metaRlatency = Math.max(metaRlatency, diss.getMetaReadLatency());
        metaWlatency = Math.max(metaWlatency, diss.getMetaWriteLatency());
        cacheRbps += diss.getCacheReadBps();
        cacheWbps += diss.getCacheWriteBps();
        cacheRops += diss.getCacheReadOps();
        cacheWops += diss.getCacheWriteOps();
        cacheRlatency = Math.max(cacheRlatency, diss.getCacheReadLatency());
        cacheWlatency = Math.max(cacheWlatency, diss.getCacheWriteLatency());
        logRbps += diss.getLogReadBps();
        logWbps += diss.getLogWriteBps();
        logRops += diss.getLogReadOps();
        logWops += diss.getLogWriteOps();
        logRlatency = Math.max(logRlatency, diss.getLogReadLatency());
        logWlatency = Math.max(logWlatency, diss.getLogWriteLatency());
    }
}
