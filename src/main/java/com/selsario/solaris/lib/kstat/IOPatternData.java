/*
 * Wraps one native IO-pattern record and turns it, together with the previous sample of the same
 * record, into read and write byte rates and per-interval deltas of latency and IO counts.
 * KstatDataFactory builds it through wrap, and process must run before the getters or toString
 * show anything but zero. process reads only the fields of the wrapped record and the record
 * passed in. getZbksData hands the wrapped record back, so it can serve as the previous sample on
 * the next round.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.lib.kstat.jna.zbks_data;
import com.selsario.solaris.lib.kstat.jna.zbks_iopattern_t;

public class IOPatternData extends HeaderData implements KstatData {

    /**
     * Byte size the wrapped record must report; it equals the IOPS_STAT size in KstatType, and
     * process throws DATA_NOT_AVAILABLE on any other size.
     */
    public static final int SIZE = 144;
    /**
     * Current native sample; it is kept unchanged so it can be returned as the baseline for the
     * next call to process.
     */
    private final zbks_iopattern_t nData;

    /**
     * Results of process: rbs and wbs are bytes per second, the other fields are plain differences
     * over the interval, and all stay zero until a matching previous record is processed.
     */
    private long rbs;
    private long wbs;
    private long read_latency;
    private long write_latency;
    private long random_io;
    private long sequential_io;
    private long count;
    private long write_io;
    private long read_io;

    public IOPatternData(zbks_iopattern_t d) {
        super(d.header);
        this.nData = d;
    }

    /**
     * Returns null instead of throwing when the record is of another native class, so callers of
     * KstatDataFactory.getKstatData must check for null.
     */
    public static IOPatternData wrap(zbks_data ksd) {
        if (ksd instanceof zbks_iopattern_t) {
            return new IOPatternData((zbks_iopattern_t) ksd);
        } else {
            return null;
        }
    }

    @Override
    public void process(zbks_data oldData) {
        // A size mismatch means the native layout does not fit this wrapper, so no field is read.
        if (nData.size() != SIZE) {
            throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE);
        }

        // Baselines default to zero and are only replaced when a previous IO-pattern record is
        // given.
        zbks_iopattern_t old = null;
        long oStime = 0;
        long orb = 0;
        long owb = 0;
        long orl = 0;
        long owl = 0;
        long orio = 0;
        long osio = 0;
        long oreadio = 0;
        long owriteio = 0;

        // Unlike IOStatData, nothing is computed without a matching previous record; the result
        // fields then keep their earlier values.
        if (oldData != null && oldData instanceof zbks_iopattern_t) {
            old = (zbks_iopattern_t) oldData;
            oStime = old.header.stime;
            orb = old.zi_read;
            owb = old.zi_write;
            orl = old.zi_read_latency;
            owl = old.zi_write_latency;
            orio = old.zi_random_io;
            osio = old.zi_sequential_io;
            oreadio = old.zi_read_io;
            owriteio = old.zi_write_io;

            if (logger.isDebugEnabled()) {
                logger.debug("Old IO Pattern Data: zi_read=" + orb + ", zi_write=" + owb
                        + ", zi_read_latency=" + orl + ", zi_write_latency=" + owl
                        + ", zi_random_io=" + orio + ", zi_sequential_io=" + osio
                        + ", zi_read_io=" + oreadio + ", zi_write_io=" + owriteio + ".");
                logger.debug("New IO Pattern Data: zi_read=" + nData.zi_read + ", zi_write=" + nData.zi_write
                        + ", zi_read_latency=" + nData.zi_read_latency + ", zi_write_latency=" + nData.zi_write_latency
                        + ", zi_random_io=" + nData.zi_random_io + ", zi_sequential_io=" + nData.zi_sequential_io
                        + ", zi_read_io=" + nData.zi_read_io + ", zi_write_io=" + nData.zi_write_io + ".");
            }

            // Whole seconds between samples, using integer division. For example, stimes
            // 1,000,000,000 and 3,500,000,000 ns give 2. A zero or backward step is forced to 1,
            // which avoids division by zero.
            long difftime = (nData.header.stime - oStime) / NANOSEC;
            if (difftime <= 0) {
                difftime = 1;
            }
            // Only the byte counters are turned into per-second rates. For example, zi_read rising
            // from 1,000 to 9,000 over 2 s gives rbs 4,000. Latency and IO counts below stay raw
            // interval deltas.
            rbs = (nData.zi_read - orb) / difftime;
            wbs = (nData.zi_write - owb) / difftime;
            read_latency = nData.zi_read_latency - orl;
            write_latency = nData.zi_write_latency - owl;
            random_io = nData.zi_random_io - orio;
            sequential_io = nData.zi_sequential_io - osio;
            write_io = nData.zi_write_io - owriteio;
            read_io = nData.zi_read_io - oreadio;
            // count is the total number of IOs in the interval, classed as either random or
            // sequential.
            count = random_io + sequential_io;
        }
    }

    /**
     * @return the result of <code>toString</code>
     */
    @Deprecated
    public String forDebug() {
        return toString();
    }

    /**
     * Puts the HeaderData text in front of the pattern values and uses getName as the label.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("IO PATTERN STAT DATA:").append(getName()).append(": ")
                .append("rbs=").append(rbs).append(" wbs=").append(wbs)
                .append(" read_latency=").append(read_latency)
                .append(" write_latency=").append(write_latency)
                .append(" random_io=").append(random_io)
                .append(" sequential_io=").append(sequential_io)
                .append(" write_io=").append(write_io)
                .append(" read_io=").append(read_io)
                .append(" count=").append(count).append("%\n\n");
        return super.toString() + sb.toString();
    }

    public long getRbs() {
        return rbs;
    }

    public void setRbs(long rbs) {
        this.rbs = rbs;
    }

    public long getWbs() {
        return wbs;
    }

    public void setWbs(long wbs) {
        this.wbs = wbs;
    }

    public long getRead_latency() {
        return read_latency;
    }

    public void setRead_latency(long read_latency) {
        this.read_latency = read_latency;
    }

    public long getWrite_latency() {
        return write_latency;
    }

    public void setWrite_latency(long write_latency) {
        this.write_latency = write_latency;
    }

    public long getRandom_io() {
        return random_io;
    }

    public void setRandom_io(long random_io) {
        this.random_io = random_io;
    }

    public long getSequential_io() {
        return sequential_io;
    }

    public void setSequential_io(long sequential_io) {
        this.sequential_io = sequential_io;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getWrite_io() {
        return write_io;
    }

    public void setWrite_io(long write_io) {
        this.write_io = write_io;
    }

    public long getRead_io() {
        return read_io;
    }

    public void setRead_io(long read_io) {
        this.read_io = read_io;
    }

    @Override
    public String getHeaderName() {
        return getName();
    }

    /**
     * Returns the raw record itself, so the next sample's process can read its counters and stime.
     */
    @Override
    public zbks_data getZbksData() {
        return nData;
    }
}
