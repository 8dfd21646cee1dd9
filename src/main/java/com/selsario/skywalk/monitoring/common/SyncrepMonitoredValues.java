/*
 * Accumulates write metrics for one AnalyticsKey in two parallel, independent sets: plain writes
 * and rsync writes. add sums each rate and IO count, and adds latency multiplied by IO count to a
 * running time total. Each average-latency getter divides that total by its own summed IOs, giving
 * a mean weighted by operations.
 */
package com.selsario.skywalk.monitoring.common;

import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;

import java.io.Serializable;

public class SyncrepMonitoredValues implements Serializable {
    private static final long serialVersionUID = 1L;

    private final AnalyticsKey key;

    private double writeMbytesPS;
    private double rsyncWriteMbytesPS;

    private double writeIOPS;
    private double rsyncWriteIOPS;

    // To calculate the latency

    private double writeIOs;
    private double rsyncWriteIOs;
    private double totalWriteTime;
    private double totalRsyncWriteTime;

    public SyncrepMonitoredValues(AnalyticsKey key) {
        this.key = key;
    }

    public void add(double writeMbytesPS, double rsyncWriteMbytesPS,
            double writeIOPS, double rsyncWriteIOPS,
            double writeIOs, double rsyncWriteIOs,
            double writeLatency, double rsyncWriteLatency) {
        this.writeMbytesPS += writeMbytesPS;
        this.rsyncWriteMbytesPS += rsyncWriteMbytesPS;

        this.writeIOPS += writeIOPS;
        this.rsyncWriteIOPS += rsyncWriteIOPS;

        this.writeIOs += writeIOs;
        this.rsyncWriteIOs += rsyncWriteIOs;

        totalWriteTime += writeLatency * writeIOs;
        // Each stream is weighted by its own IO count. For example, rsync latency 3 over 4 IOs
        // adds 12 to totalRsyncWriteTime and 4 to rsyncWriteIOs.
        totalRsyncWriteTime += rsyncWriteLatency * rsyncWriteIOs;
    }

    public AnalyticsKey getKey() {
        return key;
    }

    public double getWriteMbytesPS() {
        return writeMbytesPS;
    }

    public double getRsyncWriteMbytesPS() {
        return rsyncWriteMbytesPS;
    }

    public double getWriteIOPS() {
        return writeIOPS;
    }

    public double getRsyncWriteIOPS() {
        return rsyncWriteIOPS;
    }

    public double getAverageWriteLatency() {
        // Returns 0 when no writes have been counted, so a fresh instance never divides by zero.
        if (writeIOs > 0) {
            return totalWriteTime / writeIOs;
        } else {
            return 0;
        }
    }

    public double getAverageRsyncWriteLatency() {
        // Uses only the rsync totals, so plain write samples never affect this result.
        if (rsyncWriteIOs > 0) {
            return totalRsyncWriteTime / rsyncWriteIOs;
        } else {
            return 0;
        }
    }
}
