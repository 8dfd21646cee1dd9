/*
 * Accumulates per-disk kstat figures over repeated aggregate calls, then reports combined
 * averages. Rates, throughput and run/wait percentages are plain means over the aggregated disks.
 * Service times are means weighted by each disk's read plus write operations per second. Before
 * any call, every getter divides zero by zero and returns NaN.
 */
package com.selsario.skywalk.monitoring.utils;

import com.selsario.solaris.lib.kstat.DiskStatData;

public class DiskStatAggregator {
    private double totalReadsPerSecond;
    private double totalWritesPerSecond;
    private double totalOpsPerSecond;

    private double totalReadKBps;
    private double totalWriteKBps;

    private float totalPercentRun;
    private float totalPercentWait;

    private double totalRunServiceTimeMs;
    private double totalWaitServiceTimeMs;

    /**
     * Count of disks aggregated so far; the divisor for every plain mean.
     */
    private int units;

    public void aggregate(DiskStatData disk) {

        // Read plus write rate of this disk; it is also the weight for its service times.
        double totalOps = disk.getReadsPerSecond() + disk.getWritesPerSecond();

        totalReadsPerSecond += disk.getReadsPerSecond();
        totalWritesPerSecond += disk.getWritesPerSecond();

        totalReadKBps += disk.getReadKBps();
        totalWriteKBps += disk.getWriteKBps();

        totalOpsPerSecond += totalOps;

        totalPercentRun += disk.getPercentRun();
        totalPercentWait += disk.getPercentWait();

        // service times are weighted by the number of operations of each disk
        totalRunServiceTimeMs += (disk.getAvgRunServiceTimeMs() * totalOps);
        totalWaitServiceTimeMs += (disk.getAvgWaitServiceTimeMs() * totalOps);

        units++;
    }

    /**
     * Op-weighted mean: disk A at 10 ops/s and 2 ms plus disk B at 30 ops/s and 6 ms gives
     * (20+180)/40 = 5 ms. NaN when no aggregated disk had any operations.
     */
    public double getAvgRunServiceTimeMs() {
        return totalRunServiceTimeMs / totalOpsPerSecond;
    }

    public double getAvgWaitServiceTimeMs() {
        return totalWaitServiceTimeMs / totalOpsPerSecond;
    }


    /**
     * A mean, not a sum: two disks at 100 and 50 reads/s give 75.
     */
    public double getReadsPerSecond() {

        return totalReadsPerSecond / units;
    }


    public double getWritesPerSecond() {
        return totalWritesPerSecond / units;
    }

    public double getReadKBps() {
        return totalReadKBps / units;
    }

    public double getWriteKBps() {
        return totalWriteKBps / units;
    }

    public float getPercentRun() {
        return totalPercentRun / units;
    }

    public float getPercentWait() {
        return totalPercentWait / units;
    }

    @Override
    public String toString() {
        // Calls every getter, so the output shows NaN before any disk is aggregated.
        StringBuilder sb = new StringBuilder();
        sb.append("{ rps: ").append(getReadsPerSecond()).append(", wps: ").append(getWritesPerSecond())
          .append(", rkps: ").append(getReadKBps()).append(", wkps: ").append(getWriteKBps())
          .append(", %r: ").append(getPercentRun()).append(", %w: ").append(getPercentWait())
          .append(", asvc: ").append(getAvgRunServiceTimeMs()).append(", wsvc: ").append(getAvgWaitServiceTimeMs())
          .append(" }");
        return sb.toString();
    }
}
