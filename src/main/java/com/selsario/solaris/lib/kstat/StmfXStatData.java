/*
 * Computes per-second rates for one STMF I/O sample by differencing it against an earlier sample.
 * It produces read, write and rsync-write bit rates, I/O counts and IOPS, and copies the latency
 * values from the current sample as they are. The LUN, target, initiator and protocol are copied
 * on every call. Rates are computed only when the previous sample has the same native type.
 * Otherwise they keep their earlier values, which are zero on a new object. When the names differ,
 * old counters count as zero, so each delta is the full counter.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.kstat.jna.zbks_data;
import com.selsario.solaris.lib.kstat.jna.zbks_stmf_itl_io_t;

public class StmfXStatData extends HeaderData implements KstatData {

    /**
     * process throws DATA_NOT_AVAILABLE when the native struct size differs from this value.
     */
    public static final int SIZE = 704;

    private final zbks_stmf_itl_io_t nData;
    private String targetName;
    private String initiatorName;
    private String lunid;
    private int protocol;
    private long read_iops;
    private long rbs;
    private long read_latency;
    private long write_iops;
    private long wbs;
    private long write_latency;
    private long read_ios;     // I/Os
    private long write_ios;    // I/Os
    private long rwbs;         // Rsync Write bytes per sec
    private long rsync_write_iops;  // Rsyn Write iops
    private long rsync_write_latency;   // Rsyn write latency
    private long rsync_write_ios;       // Rsync write I/Os

    public StmfXStatData(zbks_stmf_itl_io_t d) {
        super(d.header);
        this.nData = d;
    }

    /**
     * Returns null for any data type other than zbks_stmf_itl_io_t.
     */
    public static StmfXStatData wrap(zbks_data ksd) {
        if (ksd instanceof zbks_stmf_itl_io_t) {
            return new StmfXStatData((zbks_stmf_itl_io_t) ksd);
        } else {
            return null;
        }
    }

    @Override
    public void process(zbks_data oldData) {
        if (nData.size() != SIZE) {
            throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE);
        }
        zbks_stmf_itl_io_t old = null;
        long oStime = 0;
        long oRbytes = 0;
        long oWbytes = 0;
        long oReadIos = 0;
        long oWriteIos = 0;
        long oRsyncWriteIos = 0;
        long oRsyncWriteBytes = 0;
        String oName = "--";

        // Identity fields are set before the type check, so they are filled even when no rates are
        // computed.
        lunid = StringUtil.nullTermStr(this.nData.lu_guid);
        targetName = StringUtil.nullTermStr(this.nData.lport_name);
        initiatorName = StringUtil.nullTermStr(this.nData.rport_name);
        protocol = this.nData.proto;

        if (oldData != null && oldData instanceof zbks_stmf_itl_io_t) {
            old = (zbks_stmf_itl_io_t) oldData;
            oName = StringUtil.nullTermStr(old.header.name);

            // On a name mismatch the old values stay zero, and difftime spans the whole stime.
            if (oName.equals(this.getName())) {
                oStime = old.header.stime;
                oRbytes = old.read_bytes;
                oWbytes = old.write_bytes;
                oReadIos = old.num_reads;
                oWriteIos = old.num_writes;
                oRsyncWriteBytes = old.rsync_write_bytes;
                oRsyncWriteIos = old.num_rsync_writes;
            }

            // Whole seconds, truncated: a 2.7 second gap gives 2, and anything under one second
            // becomes 1, so division never hits zero.
            long difftime = (this.nData.header.stime - oStime) / NANOSEC; // Nanoseconds to seconds
            difftime = (difftime > 0) ? difftime : 1; // Just guard against data sample same time

            // Integer division runs before the multiply by 8. For example, 1001 bytes over 2
            // seconds gives 500, then 4000 bits per second.
            this.rbs = ((this.nData.read_bytes - oRbytes) / difftime) * 8L; // kstat raw data in bytes * 8 for bits
            this.wbs = ((this.nData.write_bytes - oWbytes) / difftime) * 8L;

            // read_ios is the count in this interval and read_iops is that count per second. For
            // example, 10 reads over 2 seconds gives 5.
            this.read_ios = this.nData.num_reads - oReadIos;
            this.read_iops = this.read_ios / difftime;

            this.write_ios = this.nData.num_writes - oWriteIos;
            this.write_iops = this.write_ios / difftime;
            // Latencies are copied from the current sample, not differenced or divided by
            // difftime.
            this.read_latency = this.nData.read_times;
            this.write_latency = this.nData.write_times;

            // Same method as rbs: the rsync byte delta per second, times 8.
            this.rwbs = ((this.nData.rsync_write_bytes - oRsyncWriteBytes) / difftime) * 8L;

            this.rsync_write_ios = this.nData.num_rsync_writes - oRsyncWriteIos;
            this.rsync_write_iops = this.rsync_write_ios / difftime;
            this.rsync_write_latency = this.nData.rsync_write_times;

            // The old line logs the baseline values actually used, which are zero on a name
            // mismatch. The new line's "read bytes" and "write bytes" print the computed bit
            // rates, and its rsync_write_ios prints the rsync IOPS.
            if (logger.isDebugEnabled()) {
                /* Log Old and New Data */
                logger.debug("Old Stmf Stat Data: lun id=" + StringUtil.nullTermStr(old.lu_guid) + ", target=" + StringUtil.nullTermStr(old.lport_name)
                        + ", initiator=" + StringUtil.nullTermStr(old.rport_name) + ", protocol=" + old.proto + ", read bytes=" + oRbytes + ", write bytes=" + oWbytes
                        + ", read_io=" + oReadIos + ", write_io=" + oWriteIos + ", read latency=" + old.read_times + ", write latency=" + old.write_times
                        + ", rsync write bytes=" + oRsyncWriteBytes + ", rsync write io=" + oRsyncWriteIos + ", rsync write latency=" + old.rsync_write_times + ".");

                logger.debug("New Stmf Stat Data: lun id=" + lunid + ", target=" + targetName + ", initiator=" + initiatorName
                        + ", protocol=" + protocol + ", read bytes=" + rbs + ", write bytes=" + wbs
                        + ", read_ios=" + this.nData.num_reads + ", write_ios=" + this.nData.num_writes + ", read latency=" + this.read_latency + ", write latency="
                        + this.write_latency + ", rsync write bytes=" + rwbs + ", rsync_write_ios=" + rsync_write_iops + ", rsync write latency=" + rsync_write_latency + ".");
            }
        } else {
            // All rate, count and latency fields keep whatever values they already had.
            logger.debug("Got old data as null or oldData is not instance of zbks_stmf_itl_io_t.");
        }
    }

    public String getTargetName() {
        return targetName;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public String getLunid() {
        return lunid;
    }

    public int getProtocol() {
        return protocol;
    }

    public long getReadIops() {
        return read_iops;
    }

    public long getRbs() {
        return rbs;
    }

    /**
     * Returns read_times from the latest sample as is.
     */
    public long getRead_latency() {
        return read_latency;
    }

    public long getWriteIops() {
        return write_iops;
    }

    public long getWbs() {
        return wbs;
    }

    public long getWrite_latency() {
        return write_latency;
    }

    @Override
    public zbks_data getZbksData() {
        return this.nData;
    }

    @Override
    public String getHeaderName() {
        return getName();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The header text is prepended to this line in the return below.
        sb.append("STMF STAT DATA:").append(this.getName()).append(": ").append("Lun guid=").append(this.lunid).append(" Initiator=").append(this.initiatorName)
                .append(" Target=").append(this.targetName).append(" Protocol=").append(this.protocol)
                .append(" rbs=").append(this.rbs).append(" wbs=").append(this.wbs).append(" rwbs=").append(this.rwbs)
                .append(" read_latency=").append(this.read_latency).append(" write_latency=").append(this.write_latency)
                .append(" rsync_write_latency=").append(this.rsync_write_latency)
                .append(" read_iops=").append(this.read_iops).append(" write_iops=").append(this.write_iops)
                .append(" rsync_write_iops=").append(this.rsync_write_iops).append("%\n\n");

        return super.toString() + sb.toString();
    }

    /**
     * Count of reads in the last interval, not a per-second figure.
     */
    public long getReadIos() {
        return read_ios;
    }

    public long getWriteIos() {
        return write_ios;
    }

    /**
     * Rsync write bits per second, computed like getRbs.
     */
    public long getRwbs() {
        return rwbs;
    }

    public long getRsyncWriteIops() {
        return rsync_write_iops;
    }

    public long getRsyncWriteLatency() {
        return rsync_write_latency;
    }

    public long getRsyncWriteIos() {
        return rsync_write_ios;
    }
}
