/*
 * Holds one snapshot of NDMP I/O statistics, filled from the nvlist that LibNDMP.getNDMPStats
 * passes in before freeing it. The four counters start at zero and stay zero for any key whose
 * lookup is null; the timestamp falls back to Timestamp(0) when parsed, but stays null on an
 * object built empty or from a null nvlist.
 */
package com.selsario.solaris.lib.ndmp;

import com.selsario.solaris.lib.ndmp.jna.libndmp;

import java.sql.Timestamp;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

public class NDMPStats {
    private Timestamp timeStamp;
    /**
     * Counters start at zero so an empty object reports zero traffic rather than null; timeStamp
     * gets no such default.
     */
    private Integer readIops = 0;
    private Integer writeIops = 0;
    private Long readThruBytes = 0L;
    private Long writeThruBytes = 0L;

    public NDMPStats() {

    }

    public NDMPStats(nvlist_t stats) {
        if (null != stats) {
            Long ts = stats.getLong(libndmp.NDMP_STATS_TIMESTAMP);
            // Timestamp reads the stored value as milliseconds since the epoch.
            timeStamp = null != ts ? new Timestamp(ts) : new Timestamp(0L);

            // This lookup overwrites the zero default, which is why the null check on the next
            // line restores it.
            readIops = stats.getInteger(libndmp.NDMP_STATS_READ_IOPS);
            readIops = null != readIops ? readIops : 0;

            writeIops = stats.getInteger(libndmp.NDMP_STATS_WRITE_IOPS);
            writeIops = null != writeIops ? writeIops : 0;

            readThruBytes = stats.getLong(libndmp.NDMP_STATS_READ_THRUPUT);
            readThruBytes = null != readThruBytes ? readThruBytes : 0;

            writeThruBytes = stats.getLong(libndmp.NDMP_STATS_WRITE_THRUPUT);
            writeThruBytes = null != writeThruBytes ? writeThruBytes : 0;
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
}
