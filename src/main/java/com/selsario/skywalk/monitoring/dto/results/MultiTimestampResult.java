/*
 * Holds per-slot read and write throughput, operation and latency series for one analytics entity,
 * plus derived totals and average latency. accumulate folds more sources in slot by slot,
 * weighting latency by operation count. computeAverages then fills the total and average arrays
 * from the merged series. setZeroDataArrays yields an empty pool-level result, and roundDecimals
 * rewrites every array in place.
 */
package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;

@SuppressWarnings("unused")
public class MultiTimestampResult {

    private UserDataAnalyticsEntity entity;

    private double[] writeMBps;
    private double[] readMBps;

    private double[] writeOps;
    private double[] readOps;

    private double[] writeLatency;
    private double[] readLatency;

    private double[] totalMBps;
    private double[] totalOps;
    private double[] averageLatency;

    public UserDataAnalyticsEntity getEntity() {
        return entity;
    }

    public void setEntity(UserDataAnalyticsEntity entity) {
        this.entity = entity;
    }

    public double[] getWriteMBps() {
        return writeMBps;
    }

    public void setWriteMBps(double[] writeMBps) {
        this.writeMBps = writeMBps;
    }

    public double[] getReadMBps() {
        return readMBps;
    }

    public void setReadMBps(double[] readMBps) {
        this.readMBps = readMBps;
    }

    public double[] getWriteOps() {
        return writeOps;
    }

    public void setWriteOps(double[] writeOps) {
        this.writeOps = writeOps;
    }

    public double[] getReadOps() {
        return readOps;
    }

    public void setReadOps(double[] readOps) {
        this.readOps = readOps;
    }

    public double[] getWriteLatency() {
        return writeLatency;
    }

    public void setWriteLatency(double[] writeLatency) {
        this.writeLatency = writeLatency;
    }

    public double[] getReadLatency() {
        return readLatency;
    }

    public void setReadLatency(double[] readLatency) {
        this.readLatency = readLatency;
    }

    public double[] getAverageLatency() {
        return averageLatency;
    }

    public void setAverageLatency(double[] averageLatency) {
        this.averageLatency = averageLatency;
    }

    public double[] getTotalMBps() {
        return totalMBps;
    }

    public void setTotalMBps(double[] totalMBps) {
        this.totalMBps = totalMBps;
    }

    public double[] getTotalOps() {
        return totalOps;
    }

    public void setTotalOps(double[] totalOps) {
        this.totalOps = totalOps;
    }

    /**
     * The slot count comes from the incoming writeMBps. Every stored and incoming array must be
     * non-null and at least that long. Throughput is summed into the stored arrays in place.
     */
    public void accumulate(double[] writeMBps,
                           double[] readMBps,
                           double[] writeOps,
                           double[] readOps,
                           double[] writeLatency,
                           double[] readLatency) {

        int length = writeMBps.length;

        for (int i = 0; i < length; i++) {
            this.writeMBps[i] += writeMBps[i];
            this.readMBps[i] += readMBps[i];

            // A stored slot with positive ops is merged by weight: latency 2 over 10 ops plus
            // latency 6 over 30 gives (20 + 180) / 40 = 5 with 40 ops. Otherwise the incoming ops
            // and latency replace it.
            if (this.readOps[i] > 0) {
                this.readLatency[i] = (this.readLatency[i] * this.readOps[i] + readLatency[i] * readOps[i]) / (this.readOps[i] + readOps[i]);
                this.readOps[i] += readOps[i];
            } else {
                this.readOps[i] = readOps[i];
                this.readLatency[i] = readLatency[i];
            }

            if (this.writeOps[i] > 0) {
                this.writeLatency[i] = (this.writeLatency[i] * this.writeOps[i] + writeLatency[i] * writeOps[i]) / (this.writeOps[i] + writeOps[i]);
                this.writeOps[i] += writeOps[i];
            } else {
                this.writeOps[i] = writeOps[i];
                this.writeLatency[i] = writeLatency[i];
            }
        }
    }

    /**
     * The slot count follows writeMBps and is zero when it is null. The read and write arrays must
     * be at least that long.
     */
    public void computeAverages() {

        int length = 0;

        if (writeMBps != null) {
            length = writeMBps.length;
        }

        // Derived arrays are allocated only when totalMBps is null. Existing ones, such as those
        // from setZeroDataArrays or a setter, are reused and must cover the slot count; totalOps
        // and averageLatency are expected to be present along with totalMBps.
        if (totalMBps == null) {
            totalMBps = new double[length];
            totalOps = new double[length];
            averageLatency = new double[length];
        }

        for (int i = 0; i < length; i++) {

            // A NaN readOps makes all three derived values NaN for that slot, whatever the write
            // side holds.
            if (Double.isNaN(readOps[i])) {
                totalMBps[i] = Double.NaN;
                totalOps[i] = Double.NaN;
                averageLatency[i] = Double.NaN;
            } else {
                totalMBps[i] = readMBps[i] + writeMBps[i];
                totalOps[i] = readOps[i] + writeOps[i];

                // Ops-weighted latency: read 10 ops at 2 and write 30 ops at 4 gives (20 + 120) /
                // 40 = 3.5. With no ops the average is 0 rather than 0/0.
                if (totalOps[i] > 0) {
                    averageLatency[i] = (readLatency[i] * readOps[i] + writeLatency[i] * writeOps[i]) / totalOps[i];
                } else {
                    averageLatency[i] = 0.0d;
                }
            }
        }
    }

    /**
     * Replaces every array with a new empty one and the entity with a fresh one set to POOL
     * aggregation, dropping any earlier data.
     */
    public void setZeroDataArrays() {
        writeMBps = new double[0];
        readMBps = new double[0];
        writeOps = new double[0];
        readOps = new double[0];
        writeLatency = new double[0];
        readLatency = new double[0];
        totalMBps = new double[0];
        totalOps = new double[0];
        averageLatency = new double[0];
        this.entity = new UserDataAnalyticsEntity();
        entity.setUserDataAggregationType(UserDataAggregationType.POOL);
    }

    // Rounds every value of all data arrays in place.
    public void roundDecimals() {
        // Gathers the nine array references so one loop handles them. Rounding writes through to
        // the fields' arrays, and null arrays are skipped.
        double[][] dataArray = {
                this.writeMBps,
                this.readMBps,
                this.writeOps,
                this.readOps,
                this.writeLatency,
                this.readLatency,
                this.totalMBps,
                this.totalOps,
                this.averageLatency
        };
        for (double[] dArray: dataArray) {
            if (dArray != null) {
                for (int i = 0; i < dArray.length; i++) {
                    dArray[i] = DataCollector.roundDecimal(dArray[i]);
                }
            }
        }
    }
}
