/*
 * Holds one disk's I/O counters as a plain mutable bean: each field has a matching getter and
 * setter, nothing is computed or checked, and unset fields stay at zero or null. A caller must set
 * every field before two instances are compared.
 */
package com.selsario.solaris.lib.kstat;

/**
 * The disk I/O counters of one kstat snapshot; rates come from the difference of two snapshots.
 */
public class DiskStatSnapshot {
    /**
     * Null until setDiskName runs, so an unfilled snapshot cannot be matched to its disk.
     */
    private String diskName;
    /**
     * Dividing the difference of two counters by the difference of two snapTime values gives a
     * rate, so both snapshots need snapTime set.
     */
    private long snapTime;
    /**
     * Counters are long, so cumulative totals can grow beyond the int range without overflow.
     */
    private long reads;
    private long writes;
    private long bytesRead;
    private long bytesWritten;
    private long waitTime;
    private long waitLenTime;
    private long runTime;
    private long runLenTime;

    public String getDiskName() {
        return diskName;
    }

    public void setDiskName(String diskName) {
        this.diskName = diskName;
    }

    public long getSnapTime() {
        return snapTime;
    }

    public void setSnapTime(long snapTime) {
        this.snapTime = snapTime;
    }

    public long getReads() {
        return reads;
    }

    public void setReads(long reads) {
        this.reads = reads;
    }

    public long getWrites() {
        return writes;
    }

    public void setWrites(long writes) {
        this.writes = writes;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public void setBytesRead(long bytesRead) {
        this.bytesRead = bytesRead;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public long getWaitLenTime() {
        return waitLenTime;
    }

    public void setWaitLenTime(long waitLenTime) {
        this.waitLenTime = waitLenTime;
    }

    public long getRunTime() {
        return runTime;
    }

    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    public long getRunLenTime() {
        return runLenTime;
    }

    public void setRunLenTime(long runLenTime) {
        this.runLenTime = runLenTime;
    }
}
