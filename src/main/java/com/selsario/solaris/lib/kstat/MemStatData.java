/*
 * Converts one native memory-page record into whole-percent shares of total memory (kernel,
 * locked, used, free) and a total size. process uses only the current record and ignores the
 * previous one.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.lib.kstat.jna.zbks_data;
import com.selsario.solaris.lib.kstat.jna.zbks_mem_stat_t;

public class MemStatData extends HeaderData implements KstatData {

    public static final int SIZE = 112;

    private final zbks_mem_stat_t nData;

    private int free;
    private int used;
    private int locked;
    private int kernel;
    private int totalInMB;

    protected MemStatData(zbks_mem_stat_t d) {
        super(d.header);
        nData = d;
    }

    public static MemStatData wrap(zbks_data ksd) {
        if (ksd instanceof zbks_mem_stat_t) {
            return new MemStatData((zbks_mem_stat_t) ksd);
        } else {
            return null;
        }
    }

    @Override
    public void process(zbks_data previous) {
        if (nData.size() != SIZE) {
            throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE);
        }

        // Page counts from the native record; pt is the total that the percentages are based on.
        long pf = nData.freemem;
        long pl = nData.pageslocked;
        long pt = nData.pagestotal;
        long ppk = nData.pp_kernel;

        // One percent of the total pages. Below 100 total pages this is zero, and process returns
        // without changing any result field.
        long div = pt / 100;
        if (div <= 0) {
            return;
        }

        // Locked pages include kernel pages. When kernel pages are fewer, only the excess counts
        // as locked; otherwise the locked count is shown as kernel and locked is zero.
        if (ppk < pl) {
            kernel = (int) (ppk / div);
            locked = (int) ((pl - ppk) / div);
        } else {
            kernel = (int) (pl / div);
            locked = 0;
        }

        // For example, pt 1,000 gives div 10. With pp_kernel 200, pageslocked 300 and freemem 400,
        // kernel is 20, locked 10, used (1,000−400−300)/10 = 30, and free is the remainder, 40.
        // free absorbs rounding, so the four always add up to 100.
        used = (int) ((pt - pf - pl) / div);
        free = 100 - used - locked - kernel;
        // The total is pagestotal divided by 256, so 1,000 pages give 3.
        totalInMB = (int) (pt / 256);
    }

    public int getFree() {
        return free;
    }

    public int getUsed() {
        return used;
    }

    public int getLocked() {
        return locked;
    }

    public int getKernel() {
        return kernel;
    }

    public int getTotalInMB() {
        return totalInMB;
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
        sb.append("MEM STAT: ").append("free=").append(free).append("%")
                .append(", used=").append(used).append("%")
                .append(", locked=").append(locked).append("%")
                .append(", kernel=").append(kernel).append("%")
                .append(", TOTAL MEM=").append(totalInMB).append("MB").append("\n\n");
        return super.toString() + sb.toString();
    }
}
