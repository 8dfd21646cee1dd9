/*
 * Holds one NDMP I/O sample: a timestamp, read and write IOPS, and read and write throughput in
 * bytes. An instance can be built from a library NDMPStats, from explicit values, or empty with
 * zeroed counters. combineStats adds another sample's counters into this one, so several samples
 * can be summed in place. The timestamp is left untouched when samples are combined.
 */
package com.selsario.skywalk.ndmp.dto;

import com.selsario.solaris.lib.ndmp.NDMPStats;

import java.io.Serializable;
import java.sql.Timestamp;

public class NDMPStatistics implements Serializable {

    private static final long serialVersionUID = 1L;

    private Timestamp timeStamp;
    /**
     * The boxed counters start at 0 so combineStats can add into a freshly constructed instance.
     * If the explicit constructor or a setter stores null in a counter, unboxing throws
     * NullPointerException when that counter is added to or from.
     */
    private Integer readIops = 0;
    private Integer writeIops = 0;
    private Long readThruBytes = 0l;
    private Long writeThruBytes = 0l;

    public NDMPStatistics() {
    }

    public NDMPStatistics(Timestamp timeStamp, Integer readIops, Integer writeIops, Long readThruBytes, Long writeThruBytes) {
        super();
        this.timeStamp = timeStamp;
        this.readIops = readIops;
        this.writeIops = writeIops;
        this.readThruBytes = readThruBytes;
        this.writeThruBytes = writeThruBytes;
    }

    /**
     * If stats is null, the counters stay at zero and the timestamp stays null.
     */
    public NDMPStatistics(NDMPStats stats) {
        if(null != stats) {
            this.timeStamp = stats.getTimeStamp();
            this.readIops = stats.getReadIops();
            this.writeIops = stats.getWriteIops();
            this.readThruBytes = stats.getReadThruBytes();
            this.writeThruBytes = stats.getWriteThruBytes();
        }
    }

    public Timestamp getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Timestamp timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Integer getReadIops() {
        return readIops;
    }

    public void setReadIops(Integer readIops) {
        this.readIops = readIops;
    }

    public Integer getWriteIops() {
        return writeIops;
    }

    public void setWriteIops(Integer writeIops) {
        this.writeIops = writeIops;
    }

    public Long getReadThruBytes() {
        return readThruBytes;
    }

    public void setReadThruBytes(Long readThruBytes) {
        this.readThruBytes = readThruBytes;
    }

    public Long getWriteThruBytes() {
        return writeThruBytes;
    }

    public void setWriteThruBytes(Long writeThruBytes) {
        this.writeThruBytes = writeThruBytes;
    }

    /**
     * This instance is changed and returned, so calls can be chained, as in
     * total.combineStats(a).combineStats(b). For example, a readIops of 3 plus an operand's 5
     * leaves 8. The operand is only read.
     */
    public NDMPStatistics combineStats(NDMPStatistics operand) {
        // Adds the given stats into this instance
        this.readIops += operand.getReadIops();
        this.writeIops += operand.getWriteIops();
        this.readThruBytes += operand.getReadThruBytes();
        this.writeThruBytes += operand.getWriteThruBytes();
        return this;
    }
}
