/*
 * Holds per-slot write and rsync write throughput, operation and latency series for one analytics
 * entity. Unlike the read/write result, it has no merge step or derived totals. The series are set
 * through setters, setZeroDataArrays yields an empty pool-level result, and roundDecimals rewrites
 * every array in place.
 */
package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;

import java.io.Serializable;

public class MultiTimestampResultForSyncRep implements Serializable {

    /**
     * An explicit serialization id, fixed at 1 instead of one the runtime computes from the class
     * shape.
     */
    private static final long serialVersionUID = 1L;
    private UserDataAnalyticsEntity entity;
    private double[] writeMBps;
    private double[] rsyncWriteMBps;
    private double[] writeOps;
    private double[] rsyncWriteOps;
    private double[] writeLatency;
    private double[] rsyncWriteLatency;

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

    public double[] getWriteOps() {
        return writeOps;
    }

    public void setWriteOps(double[] writeOps) {
        this.writeOps = writeOps;
    }

    public double[] getWriteLatency() {
        return writeLatency;
    }

    public void setWriteLatency(double[] writeLatency) {
        this.writeLatency = writeLatency;
    }

    /**
     * Gives all six series a new empty array and a fresh entity set to POOL aggregation, so
     * callers get a result with no slots instead of null fields. Earlier data is dropped.
     */
    public void setZeroDataArrays() {
        writeMBps = new double[0];
        rsyncWriteMBps = new double[0];
        writeOps = new double[0];
        rsyncWriteOps = new double[0];
        writeLatency = new double[0];
        rsyncWriteLatency = new double[0];
        this.entity = new UserDataAnalyticsEntity();
        entity.setUserDataAggregationType(UserDataAggregationType.POOL);
    }

    // Rounds every value of all data arrays in place.
    public void roundDecimals() {
        // Gathers the six array references so one loop rounds them. Writes go straight into the
        // fields' arrays, and null arrays are skipped.
        double[][] dataArray = {
            this.writeMBps,
            this.rsyncWriteMBps,
            this.writeOps,
            this.rsyncWriteOps,
            this.writeLatency,
            this.rsyncWriteLatency
        };
        for (double[] dArray : dataArray) {
            if (dArray != null) {
                for (int i = 0; i < dArray.length; i++) {
                    dArray[i] = DataCollector.roundDecimal(dArray[i]);
                }
            }
        }
    }

    public double[] getRsyncWriteMBps() {
        return rsyncWriteMBps;
    }

    public void setRsyncWriteMBps(double[] rsyncWriteMBps) {
        this.rsyncWriteMBps = rsyncWriteMBps;
    }

    public double[] getRsyncWriteOps() {
        return rsyncWriteOps;
    }

    public void setRsyncWriteOps(double[] rsyncWriteOps) {
        this.rsyncWriteOps = rsyncWriteOps;
    }

    public double[] getRsyncWriteLatency() {
        return rsyncWriteLatency;
    }

    public void setRsyncWriteLatency(double[] rsyncWriteLatency) {
        this.rsyncWriteLatency = rsyncWriteLatency;
    }
}
