/*
 * Wraps one native IO-stat record used for the SMB and NFS share types and computes per-second
 * read and write bytes and operations against a previous sample. KstatDataFactory creates it with
 * the KstatType that was requested. That type only affects getName. process must run before the
 * rate getters are meaningful.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.lib.kstat.jna.zbks_data;
import com.selsario.solaris.lib.kstat.jna.zbks_io_stat_t;

public class IOStatData extends HeaderData implements KstatData {

    /**
     * Expected native record size, shared by all share types in KstatType; process rejects any
     * other size.
     */
    public static final int SIZE = 112;

    private final zbks_io_stat_t nData;
    /**
     * Kept only to pick the display label in getName; it plays no part in the rate calculation.
     */
    private final KstatType ksType;

    private long rbs;
    private long wbs;
    private long rops;
    private long wops;

    protected IOStatData(zbks_io_stat_t d, KstatType type) {
        super(d.header);
        nData = d;
        ksType = type;
    }

    public static IOStatData wrap(zbks_data ksd, KstatType type) {
        if (ksd instanceof zbks_io_stat_t) {
            return new IOStatData((zbks_io_stat_t) ksd, type);
        } else {
            return null;
        }
    }

    @Override
    public void process(zbks_data previous) {
        if (nData.size() != SIZE) {
            throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE);
        }

        zbks_io_stat_t old = null;
        long oStime = 0;
        long oRbytes = 0, oWbytes = 0;
        long oRops = 0, oWops = 0;

        // Without a matching previous record, the baselines stay zero. The rates are then the full
        // counters divided by the record's stime in whole seconds.
        if (previous != null && previous instanceof zbks_io_stat_t) {
            old = (zbks_io_stat_t) previous;
            oStime = old.header.stime;
            oRbytes = old.rbytes;
            oWbytes = old.wbytes;
            oRops = old.rops;
            oWops = old.wops;
        }

        // Integer division gives whole seconds. An interval of 2.9 s counts as 2, and an interval
        // under one second or negative becomes 1. For example, rbytes going from 0 to 4,096 over 2
        // s gives rbs 2,048.
        long difftime = (nData.header.stime - oStime) / NANOSEC;
        if (difftime <= 0) {
            difftime = 1;
        }
        rbs = (nData.rbytes - oRbytes) / difftime;
        wbs = (nData.wbytes - oWbytes) / difftime;
        rops = (nData.rops - oRops) / difftime;
        wops = (nData.wops - oWops) / difftime;
    }

    public long getRbs() {
        return rbs;
    }

    public void setRbs(long rbs) {
        this.rbs = rbs;
    }

    /**
     * Converts the byte rate to bits per second, so rbs 2,048 gives 16,384.
     */
    public long getRbits() {
        return rbs * 8;
    }

    public long getWbs() {
        return wbs;
    }

    public void setWbs(long wbs) {
        this.wbs = wbs;
    }

    public long getWbits() {
        return wbs * 8;
    }

    public long getRops() {
        return rops;
    }

    public void setRops(long rops) {
        this.rops = rops;
    }

    public long getWops() {
        return wops;
    }

    public void setWops(long wops) {
        this.wops = wops;
    }

    /**
     * Maps the share types to fixed labels. NFS3 and NFS4 totals and per-operation types share one
     * label each, and any other type falls back to the HeaderData name.
     */
    @Override
    public String getName() {
        String statName;
        switch (ksType) {
            case NFS_STAT:
                statName = "all nfs shares";
                break;
            case NFS2_OP_STAT:
                statName = "nfs2 shares";
                break;
            case NFS3_STAT:
            case NFS3_OP_STAT:
                statName = "nfs3 shares";
                break;
            case NFS4_STAT:
            case NFS4_OP_STAT:
                statName = "nfs4 shares";
                break;
            case SMB_STAT:
                statName = "all cifs shares";
                break;
            default:
                statName = super.getName();
        }
        return statName;
    }

    @Override
    public String getHeaderName() {
        return getName();
    }

    @Override
    public zbks_data getZbksData() {
        return nData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IO STAT DATA:").append(getName()).append(": ")
                .append("rops=").append(rops)
                .append(" rbs=").append(rbs).append(" b/s, wops=").append(wops)
                .append(" wbs=").append(wbs).append(" w/s, time=").append(getSnapTime()).append("%\n\n");
        return super.toString() + sb.toString();
    }
}
