/*
 * Sums per-second IO rates for each block-size range from two named-stat snapshots into a shared
 * histogram. It reuses the range list of BlocksizeStatData.
 */
package com.selsario.solaris.lib.kstat;

import java.util.Map;

public class MisalignedBlockStatData extends BlocksizeStatData {
    @Override
    protected void aggregate(Map<String, Double> histo, NamedKstatInstance oInst, NamedKstatInstance inst) {
        double tDiff = 0;
        if (oInst != null && inst != null) {
            tDiff = (inst.getSnaptime() - oInst.getSnaptime()) / 1E09;
        }
        for (int i = 0; i < BlocksizeStatData.BLOCKSIZE_RANGES.length; i++) {
            // The stat names carry a trailing space after the range label, while the histogram
            // keys use the bare label.
            String range = BlocksizeStatData.BLOCKSIZE_RANGES[i] + " ";
            Double perSecond = 0.0;
            if (tDiff > 0) {
                NamedKstat oStat = oInst.getStat(range);
                NamedKstat stat = inst.getStat(range);
                if (stat != null && oStat != null) {
                    long oIos = oStat.getLongValue();
                    long ios = stat.getLongValue();
                    perSecond = (double) (ios - oIos) / tDiff;
                }
            }
            Double oldPerSec = histo.get(BlocksizeStatData.BLOCKSIZE_RANGES[i]);
            if (oldPerSec != null) {
                perSecond += oldPerSec;
            }
            histo.put(BlocksizeStatData.BLOCKSIZE_RANGES[i], perSecond);
        }
    }
}
