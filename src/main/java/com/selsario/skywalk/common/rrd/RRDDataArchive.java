package com.selsario.skywalk.common.rrd;

import org.rrd4j.ConsolFun;

/**
 * Describes one RRD4J round-robin archive: how many primary points are consolidated into each row,
 * and how many rows are kept.
 */
public class RRDDataArchive {

    // Archives: Every five seconds for 3 days, every minute for 3 days, every 3 minutes for 9 days, every 10
    // minutes for 30 days, every 30 minutes for 90 days
    public static final int[] FIVE_SECONDS_COLLECTION_ROWS_TEMPLATE = new int[] { 51840, 4320, 4320, 4320, 4320 };
    /**
     * Counts of primary points per row: 12 x 5 s = 1 min, 36 = 3 min, 120 = 10 min, 360 = 30 min.
     */
    public static final int[] FIVE_SECONDS_COLLECTION_STEPS_TEMPLATE = new int[] { 1, 12, 12 * 3, 12 * 10, 12 * 30 };

    private final ConsolFun consolFun = ConsolFun.AVERAGE;
    /**
     * In RRD terms, a consolidated row becomes unknown when more than half of its primary points
     * are unknown.
     */
    private final double xff = 0.5;
    // The rows represents the number of data points RRD4J maintains for accumulating data for every dataXXX
    // key. Its like a slot.
    // The steps represents the number of primary data points accumulated in each slot for data XXX key. In
    // otherwords, the unit for averaging, maximum or minim.
    private final int steps;
    private final int rows;

    /**
     * The value stored as steps is a count of primary points per row, not a number of seconds.
     */
    private RRDDataArchive( int secs, int rows ) {
        this.steps = secs;
        this.rows = rows;
    }

    public int getSteps() {
        return steps;
    }

    public int getRows() {
        return rows;
    }

    public ConsolFun getConsolFun() {
        return consolFun;
    }

    public double getXff() {
        return xff;
    }

    /**
     * The first array gives steps and the second gives rows. The second must be at least as long
     * as the first, or the loop throws ArrayIndexOutOfBoundsException.
     */
    public static RRDDataArchive[] createArchives( int[] frequencyTemplate, int[] slotsPerArchive ) {
        int size = frequencyTemplate.length;
        RRDDataArchive[] archives = new RRDDataArchive[size];

        for( int i = 0; i < size; i++ ) {
            archives[i] = new RRDDataArchive( frequencyTemplate[i], slotsPerArchive[i] );
        }
        return archives;
    }
}
