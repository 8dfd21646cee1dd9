/*
 * Sums operation and byte counts across units and keeps an operation-weighted latency. Units can
 * be single vdev stats or other aggregators, which lets disk totals roll up into class totals. The
 * averages divide by the number of units added.
 */
package org.jvnet.solaris.libzfs.util;

import java.util.HashSet;
import java.util.Set;

import org.jvnet.solaris.libzfs.VdevConfigType;

public class IOStatAggregator {
    
    private double readOps = 0;
    private double writeOps = 0;
    private double readBps = 0;
    private double writeBps = 0;
    private double readLatency = 0;
    private double writeLatency = 0;
    private int units = 0;
    /**
     * Union of the vdev types seen; DiskTypeIOStatData uses it to classify a disk.
     */
    private Set<VdevConfigType> types = new HashSet<VdevConfigType>();

    public void addUnit(DiskIOStatData disd) {
        readOps += disd.getRops();
        writeOps += disd.getWops();
        readBps += disd.getRbs();
        writeBps += disd.getWbs();
        // Stores latency times operations so the average is weighted. Example: 100 reads at 2.0
        // and 300 reads at 4.0 sum to 1400 over 400 operations, giving 3.5.
        readLatency += disd.getRops() * disd.getRlatency();
        writeLatency += disd.getWops() * disd.getWlatency();
        types.add(disd.getVdevType());
        units++;
    }

    public void addUnit(IOStatAggregator iosa) {
        readOps += iosa.getTotalReadOps();
        writeOps += iosa.getTotalWriteOps();
        readBps += iosa.getTotalReadBps();
        writeBps += iosa.getTotalWriteBps();
        // Multiplying the nested average by its operations gets back its weighted sum, so nesting
        // gives the same latency as adding every vdev directly.
        readLatency += iosa.getAvgReadLatency() * iosa.getTotalReadOps();
        writeLatency += iosa.getAvgWriteLatency() * iosa.getTotalWriteOps();
        types.addAll(iosa.getTypes());
        units++;
    }

    public Set<VdevConfigType> getTypes() {
        return this.types;
    }

    public double getTotalReadOps() {
        return this.readOps;
    }

    public double getTotalWriteOps() {
        return this.writeOps;
    }

    public double getTotalReadBps() {
        return this.readBps;
    }

    public double getTotalWriteBps() {
        return this.writeBps;
    }

    /**
     * With no units added this divides zero by zero and yields NaN.
     */
    public double getAvgReadOps() {
        return this.readOps / this.units;
    }

    public double getAvgWriteOps() {
        return this.writeOps / this.units;
    }

    public double getAvgReadBps() {
        return this.readBps / this.units;
    }

    public double getAvgWriteBps() {
        return this.writeBps / this.units;
    }

    public double getAvgReadLatency() {
        // Zero operations yield 0 instead of dividing by zero.
        return this.readOps == 0 ? 0 : this.readLatency / this.readOps;
    }

    public double getAvgWriteLatency() {
        return this.writeOps == 0 ? 0 : this.writeLatency / this.writeOps;
    }
}
