/*
 * Accumulates read and write throughput, IOPS and latency for one AnalyticsKey. Each add call sums
 * rates and operation counts, and stores each latency multiplied by its operation count. The
 * latency getters therefore return an IO-weighted mean rather than a plain average of the samples.
 */
package com.selsario.skywalk.monitoring.common;

import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;

public class MonitoredValues {
    private final AnalyticsKey key;

    private double readMbytesPS;
    private double writeMbytesPS;

    private double readIOPS;
    private double writeIOPS;

    // To calculate the latency

    private double readIOs;
    private double writeIOs;

    private double totalReadTime;
    private double totalWriteTime;

    public MonitoredValues(AnalyticsKey key) {
        this.key = key;
    }

    public void add(double readMbytesPS, double writeMbytesPS, double readIOPS, double writeIOPS, double readIOs,
            double writeIOs, double readLatency, double writeLatency) {
        this.readMbytesPS += readMbytesPS;
        this.writeMbytesPS += writeMbytesPS;

        this.readIOPS += readIOPS;
        this.writeIOPS += writeIOPS;

        this.readIOs += readIOs;
        this.writeIOs += writeIOs;

        // Example: latency 2 over 10 reads, then latency 5 over 30 reads, gives totalReadTime
        // 20+150=170 and readIOs 40. The average is 4.25, not the plain mean 3.5.
        totalReadTime += readLatency * readIOs;
        totalWriteTime += writeLatency * writeIOs;
    }

    public AnalyticsKey getKey() {
        return key;
    }

    public double getReadMbytesPS() {
        return readMbytesPS;
    }

    public double getWriteMbytesPS() {
        return writeMbytesPS;
    }

    public double getReadIOPS() {
        return readIOPS;
    }

    public double getWriteIOPS() {
        return writeIOPS;
    }

    public double getAverageReadLatency() {
        // Returns 0 when no reads were counted, including on a fresh instance, which avoids
        // dividing by zero.
        if (readIOs > 0) {
            return totalReadTime / readIOs;
        } else {
            return 0;
        }
    }

    public double getAverageWriteLatency() {
        // Same weighting and zero guard as the read case, using only the write totals.
        if (writeIOs > 0) {
            return totalWriteTime / writeIOs;
        } else {
            return 0;
        }
    }
}
