/*
 * Copies one vdev's I/O counters into plain fields when it is built, so later reads never go back
 * to the VdevStat. The core read and write bytes, operations, latencies, error counts and space
 * figures are fixed once built. The cache, meta and log breakdowns are filled from the stat only
 * for META vdevs, and setters can overwrite them. PoolIOStatData keeps these objects in a list and
 * folds them into per-class pool totals, and IOStatAggregator sums them by disk and then by disk
 * class.
 */
package org.jvnet.solaris.libzfs.util;

import org.jvnet.solaris.libzfs.VdevConfigType;
import org.jvnet.solaris.libzfs.VdevStat;

public final class DiskIOStatData {

    /**
     * Name of the vdev as the caller gave it, used as the display alias; it is not reduced to a
     * base disk name here.
     */
    private final String alias;

    /**
     * Byte and operation totals copied from the VdevStat; all stay zero when no stat is supplied.
     */
    private long rbs;
    private long wbs;
    private long rops;
    private long wops;

    /**
     * Latencies as the stat reports them; IOStatAggregator weights them by operation count, while
     * PoolIOStatData keeps the largest.
     */
    private double rlatency;
    private double wlatency;

    /**
     * Read, write and checksum error counts; PoolIOStatData's error total adds only the first two.
     */
    private long rerr;
    private long werr;
    private long ckerr;

    /**
     * Allocated space, and free space derived as total space minus allocation.
     */
    private long used;
    private long free;

    /**
     * Cache, meta and log breakdowns: read from the stat only for META vdevs, otherwise zero
     * unless a setter changes them.
     */
    private long cacheReadOps;
    private long cacheWriteOps;
    private long cacheReadBps;
    private long cacheWriteBps;
    private double cacheReadLatency;
    private double cacheWriteLatency;
    
    private long metaReadOps;
    private long metaWriteOps;
    private long metaReadBps;
    private long metaWriteBps;
    private double metaReadLatency;
    private double metaWriteLatency;
    
    private long logReadOps;
    private long logWriteOps;
    private long logReadBps;
    private long logWriteBps;
    private double logReadLatency;
    private double logWriteLatency;


    private final VdevConfigType vdevType;
    
    /**
     * Source stat held by reference and handed back by getVdevStat; it may be null.
     */
    private VdevStat vs;

    protected DiskIOStatData(String name, VdevStat vs, VdevConfigType vdevType) {
        this.alias = name;
        this.vs = vs;
        // With a null stat every counter keeps its default of zero, but the alias and type are
        // still stored.
        if (vs != null) {
            this.rbs = vs.getVsBytesRead();
            this.wbs = vs.getVsBytesWrite();
            this.rops = vs.getVsOpsRead();
            this.wops = vs.getVsOpsWrite();

            this.rlatency = vs.getVsLatencyRead();
            this.wlatency = vs.getVsLatencyWrite();

            this.rerr = vs.getVsReadErrors();
            this.werr = vs.getVsWriteErrors();
            this.ckerr = vs.getVsChecksumErrors();

            this.used = vs.getVsAlloc();
            // Example: space 1000 and alloc 400 give used 400 and free 600.
            this.free = vs.getVsSpace() - vs.getVsAlloc();

            // vdevType must not be null when a stat is given, because equals is called on it here.
            if (vdevType.equals(VdevConfigType.META)) {
                this.cacheReadBps = vs.getVsCacheBytesRead();
                this.cacheWriteBps = vs.getVsCacheBytesWrite();

                this.metaReadBps = vs.getVsMetaBytesRead();
                this.metaWriteBps = vs.getVsMetaBytesWrite();

                this.logReadBps = vs.getVsLogBytesRead();
                this.logWriteBps = vs.getVsLogBytesWrite();

                this.cacheReadOps = vs.getVsCacheOpsRead();
                this.cacheWriteOps = vs.getVsCacheOpsWrite();

                this.metaReadOps = vs.getVsMetaOpsRead();
                this.metaWriteOps = vs.getVsMetaOpsWrite();

                this.logReadOps = vs.getVsLogOpsRead();
                this.logWriteOps = vs.getVsLogOpsWrite();

                this.cacheReadLatency = vs.getVsCacheLatencyRead();
                this.cacheWriteLatency = vs.getVsCacheLatencyWrite();

                this.metaReadLatency = vs.getVsMetaLatencyRead();
                this.metaWriteLatency = vs.getVsMetaLatencyWrite();

                this.logReadLatency = vs.getVsLogLatencyRead();
                this.logWriteLatency = vs.getVsLogLatencyWrite();
            }
        }
        this.vdevType = vdevType;
    }

    public VdevConfigType getVdevType() {
        return vdevType;
    }

    public long getUsed() {
        return used;
    }

    public long getFree() {
        return free;
    }

    public String getAlias() {
        return alias;
    }

    public long getRbs() {
        return rbs;
    }

    public long getWbs() {
        return wbs;
    }

    public long getRops() {
        return rops;
    }

    public long getWops() {
        return wops;
    }

    public double getRlatency() {
        return rlatency;
    }

    public double getWlatency() {
        return wlatency;
    }

    public long getRerr() {
        return rerr;
    }

    public long getWerr() {
        return werr;
    }

    public long getCkerr() {
        return ckerr;
    }

    public VdevStat getVdevStat() {
        return vs;
    }

    public long getCacheReadOps() {
        return cacheReadOps;
    }

    /**
     * Only the cache, meta and log fields have setters; the core counters cannot change after
     * construction.
     */
    public void setCacheReadOps(long cacheReadOps) {
        this.cacheReadOps = cacheReadOps;
    }

    public long getCacheWriteOps() {
        return cacheWriteOps;
    }

    public void setCacheWriteOps(long cacheWriteOps) {
        this.cacheWriteOps = cacheWriteOps;
    }

    public long getCacheReadBps() {
        return cacheReadBps;
    }

    public void setCacheReadBps(long cacheReadBps) {
        this.cacheReadBps = cacheReadBps;
    }

    public long getCacheWriteBps() {
        return cacheWriteBps;
    }

    public void setCacheWriteBps(long cacheWriteBps) {
        this.cacheWriteBps = cacheWriteBps;
    }

    public double getCacheReadLatency() {
        return cacheReadLatency;
    }

    public void setCacheReadLatency(double cacheReadLatency) {
        this.cacheReadLatency = cacheReadLatency;
    }

    public double getCacheWriteLatency() {
        return cacheWriteLatency;
    }

    public void setCacheWriteLatency(double cacheWriteLatency) {
        this.cacheWriteLatency = cacheWriteLatency;
    }

    public long getMetaReadOps() {
        return metaReadOps;
    }

    public void setMetaReadOps(long metaReadOps) {
        this.metaReadOps = metaReadOps;
    }

    public long getMetaWriteOps() {
        return metaWriteOps;
    }

    public void setMetaWriteOps(long metaWriteOps) {
        this.metaWriteOps = metaWriteOps;
    }

    public long getMetaReadBps() {
        return metaReadBps;
    }

    public void setMetaReadBps(long metaReadBps) {
        this.metaReadBps = metaReadBps;
    }

    public long getMetaWriteBps() {
        return metaWriteBps;
    }

    public void setMetaWriteBps(long metaWriteBps) {
        this.metaWriteBps = metaWriteBps;
    }

    public double getMetaReadLatency() {
        return metaReadLatency;
    }

    public void setMetaReadLatency(double metaReadLatency) {
        this.metaReadLatency = metaReadLatency;
    }

    public double getMetaWriteLatency() {
        return metaWriteLatency;
    }

    public void setMetaWriteLatency(double metaWriteLatency) {
        this.metaWriteLatency = metaWriteLatency;
    }

    public long getLogReadOps() {
        return logReadOps;
    }

    public void setLogReadOps(long logReadOps) {
        this.logReadOps = logReadOps;
    }

    public long getLogWriteOps() {
        return logWriteOps;
    }

    public void setLogWriteOps(long logWriteOps) {
        this.logWriteOps = logWriteOps;
    }

    public long getLogReadBps() {
        return logReadBps;
    }

    public void setLogReadBps(long logReadBps) {
        this.logReadBps = logReadBps;
    }

    public long getLogWriteBps() {
        return logWriteBps;
    }

    public void setLogWriteBps(long logWriteBps) {
        this.logWriteBps = logWriteBps;
    }

    public double getLogReadLatency() {
        return logReadLatency;
    }

    public void setLogReadLatency(double logReadLatency) {
        this.logReadLatency = logReadLatency;
    }

    public double getLogWriteLatency() {
        return logWriteLatency;
    }

    public void setLogWriteLatency(double logWriteLatency) {
        this.logWriteLatency = logWriteLatency;
    }
}
