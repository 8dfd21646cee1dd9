/*
 * Accumulates per-slot disk throughput, IOPS and latency series from several sources into one set
 * of arrays. The first add adopts the caller's arrays by reference. Each later add sums throughput
 * and IOPS slot by slot and merges latency as an IOPS-weighted average, so the result matches one
 * combined source. Timestamps are set only through their setter and add leaves them alone.
 */
package com.selsario.skywalk.monitoring.dto.results;

import java.io.Serializable;

public class MonitoredEntityHistoryStats implements Serializable {
    private long[] timestamps;
    private double[] readMBytesPS;
    private double[] writeMBytesPS;
    private double[] readIOPS;
    private double[] writeIOPS;
    private double[] readLatency;
    private double[] writeLatency;

    public MonitoredEntityHistoryStats() {

    }

    /**
     * Merges one source. Only readMBytesPS is checked for null. Once arrays are stored, the other
     * arguments are read by index up to the stored length, so they must be non-null and at least
     * that long.
     */
    public void add(double[] readMBytesPS, double[] writeMBytesPS,
                     double[] readIOPS, double[] writeIOPS,
                     double[] readLatency, double[] writeLatency) {


        if (readMBytesPS == null) {
            return;
        }

        // add assigns both throughput arrays in one branch, so after add a stored readMBytesPS
        // comes with a stored writeMBytesPS.
        if (this.readMBytesPS != null) {
            for (int i = 0; i < this.readMBytesPS.length; i++) {
                this.readMBytesPS[i] += readMBytesPS[i];
                this.writeMBytesPS[i] += writeMBytesPS[i];
            }
        } else {
            // Stores the caller's arrays without copying, so later adds write into them.
            this.readMBytesPS = readMBytesPS;
            this.writeMBytesPS = writeMBytesPS;
        }

        if (this.readIOPS != null) {
            for (int i = 0; i < this.readIOPS.length; i++) {
                // Weighted merge: stored 100 IOPS at latency 2 plus incoming 300 at latency 4
                // gives (200 + 1200) / 400 = 3.5 and 400 IOPS.
                if (this.readIOPS[i] > 0) {
                    this.readLatency[i] = (this.readIOPS[i] * this.readLatency[i] + readIOPS[i]
                            * readLatency[i])
                            / (this.readIOPS[i] + readIOPS[i]);
                    this.readIOPS[i] += readIOPS[i];
                } else {
                    this.readIOPS[i] = readIOPS[i];
                    this.readLatency[i] = readLatency[i];
                }
            }
        } else {
            this.readIOPS = readIOPS;
            this.readLatency = readLatency;
        }

        if (this.writeIOPS != null) {
            for (int i = 0; i < this.writeIOPS.length; i++) {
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
    }

    public long[] getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(long[] timestamps) {
        this.timestamps = timestamps;
    }

    public double[] getReadMBytesPS() {
        return readMBytesPS;
    }

    public void setReadMBytesPS(double[] readMBytesPS) {
        this.readMBytesPS = readMBytesPS;
    }

    public double[] getWriteMBytesPS() {
        return writeMBytesPS;
    }

    public void setWriteMBytesPS(double[] writeMBytesPS) {
        this.writeMBytesPS = writeMBytesPS;
    }

    public double[] getReadIOPS() {
        return readIOPS;
    }

    public void setReadIOPS(double[] readIOPS) {
        this.readIOPS = readIOPS;
    }

    public double[] getWriteIOPS() {
        return writeIOPS;
    }

    public void setWriteIOPS(double[] writeIOPS) {
        this.writeIOPS = writeIOPS;
    }

    public double[] getReadLatency() {
        return readLatency;
    }

    public void setReadLatency(double[] readLatency) {
        this.readLatency = readLatency;
    }

    public double[] getWriteLatency() {
        return writeLatency;
    }

    public void setWriteLatency(double[] writeLatency) {
        this.writeLatency = writeLatency;
    }
}
