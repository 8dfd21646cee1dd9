/*
 * Accumulates per-slot write and rsync write series (throughput, IOPS, latency) from several
 * sources into one set of arrays. The first add adopts the caller's arrays by reference. Each
 * later add sums throughput and IOPS slot by slot and merges each latency as an IOPS-weighted
 * average, keeping the write and rsync write figures apart. Timestamps are only set through their
 * setter.
 */
package com.selsario.skywalk.monitoring.dto.results;

import java.io.Serializable;

public class MonitoredEntityHistoryStatsForSyncRep implements Serializable {

    private static final long serialVersionUID = 1L;
    private long[] timestamps;
    private double[] writeMBytesPS;
    private double[] rsyncWriteMBytesPS;
    private double[] writeIOPS;
    private double[] rsyncWriteIOPS;
    private double[] writeLatency;
    private double[] rsyncWriteLatency;

    public MonitoredEntityHistoryStatsForSyncRep() {

    }

    /**
     * Merges one source. Only writeMBytesPS is null-checked. Once arrays are stored, the other
     * arguments are read by index up to the stored length, so they must be non-null and at least
     * that long.
     */
    public void add(double[] writeMBytesPS, double[] rsyncWriteMBytesPS,
            double[] writeIOPS, double[] rsyncWriteIOPS,
            double[] writeLatency, double[] rsyncWriteLatency) {

        if (writeMBytesPS == null) {
            return;
        }

        // add assigns both throughput arrays in one branch, so after add a stored write array
        // comes with a stored rsync array.
        if (this.writeMBytesPS != null) {
            for (int i = 0; i < this.writeMBytesPS.length; i++) {
                this.writeMBytesPS[i] += writeMBytesPS[i];
                this.rsyncWriteMBytesPS[i] += rsyncWriteMBytesPS[i];
            }
        } else {
            // The caller's arrays are kept, not copied, so later adds change them in place.
            this.writeMBytesPS = writeMBytesPS;
            this.rsyncWriteMBytesPS = rsyncWriteMBytesPS;
        }

        if (this.writeIOPS != null) {
            for (int i = 0; i < this.writeIOPS.length; i++) {
                // Example: stored 50 write IOPS at latency 1 plus incoming 150 at latency 3 gives
                // (50 + 450) / 200 = 2.5 and 200 IOPS.
                if (this.writeIOPS[i] > 0) {
                    this.writeLatency[i] = (this.writeIOPS[i] * this.writeLatency[i] + writeIOPS[i]
                            * writeLatency[i])
                            / (this.writeIOPS[i] + writeIOPS[i]);
                    this.writeIOPS[i] += writeIOPS[i];
                } else {
                    this.writeIOPS[i] = writeIOPS[i];
                    this.writeLatency[i] = writeLatency[i];
                }
            }
        } else {
            this.writeIOPS = writeIOPS;
            this.writeLatency = writeLatency;
        }

        if (this.rsyncWriteIOPS != null) {
            for (int i = 0; i < this.rsyncWriteIOPS.length; i++) {
                // Rsync write latency follows the same rule, weighted by rsync write IOPS only and
                // independent of the plain write figures.
                if (this.rsyncWriteIOPS[i] > 0) {
                    this.rsyncWriteLatency[i] = (this.rsyncWriteIOPS[i] * this.rsyncWriteLatency[i] + rsyncWriteIOPS[i]
                            * rsyncWriteLatency[i])
                            / (this.rsyncWriteIOPS[i] + rsyncWriteIOPS[i]);
                    this.rsyncWriteIOPS[i] += rsyncWriteIOPS[i];
                } else {
                    this.rsyncWriteIOPS[i] = rsyncWriteIOPS[i];
                    this.rsyncWriteLatency[i] = rsyncWriteLatency[i];
                }
            }
        } else {
            this.rsyncWriteIOPS = rsyncWriteIOPS;
            this.rsyncWriteLatency = rsyncWriteLatency;
        }
    }

    public long[] getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(long[] timestamps) {
        this.timestamps = timestamps;
    }

    public double[] getWriteMBytesPS() {
        return writeMBytesPS;
    }

    public void setWriteMBytesPS(double[] writeMBytesPS) {
        this.writeMBytesPS = writeMBytesPS;
    }

    public double[] getWriteIOPS() {
        return writeIOPS;
    }

    public void setWriteIOPS(double[] writeIOPS) {
        this.writeIOPS = writeIOPS;
    }

    public double[] getWriteLatency() {
        return writeLatency;
    }

    public void setWriteLatency(double[] writeLatency) {
        this.writeLatency = writeLatency;
    }

    public double[] getRsyncWriteMBytesPS() {
        return rsyncWriteMBytesPS;
    }

    public void setRsyncWriteMBytesPS(double[] rsyncWriteMBytesPS) {
        this.rsyncWriteMBytesPS = rsyncWriteMBytesPS;
    }

    public double[] getRsyncWriteIOPS() {
        return rsyncWriteIOPS;
    }

    public void setRsyncWriteIOPS(double[] rsyncWriteIOPS) {
        this.rsyncWriteIOPS = rsyncWriteIOPS;
    }

    public double[] getRsyncWriteLatency() {
        return rsyncWriteLatency;
    }

    public void setRsyncWriteLatency(double[] rsyncWriteLatency) {
        this.rsyncWriteLatency = rsyncWriteLatency;
    }
}
