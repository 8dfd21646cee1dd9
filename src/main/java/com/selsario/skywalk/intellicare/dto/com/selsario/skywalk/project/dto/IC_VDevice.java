/*
 * Mirrors one VDevice node into a standalone data object: its name and types, pool and state
 * codes, space and error counters, scan progress figures, the attached disk and the spare set.
 * copyContents is where data flows in, reading each value from the source's getters. Child devices
 * and the disk pass through ConversionHelper, so they are stored as IntellicareDataObject
 * instances rather than as the source types. Children are requested as IC_VDevice, so a device
 * tree is held as nested objects of this same class. The remaining accessors only read or replace
 * single fields.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.maintenance.dto.IC_Disk;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.VDevice;

import java.util.HashSet;
import java.util.List;

public class IC_VDevice implements IntellicareDataObject<VDevice> {

    /**
     * Child devices of this node, converted from the source's children in copyContents; null on a
     * new instance until copyContents or setList fills it.
     */
    private List<IntellicareDataObject<VDevice>> list;
    protected String devName;
    protected String type;
    /**
     * Defaults to "DATA"; copyContents overwrites it only when the source device type is non-null,
     * so a source without a type leaves the earlier value in place.
     */
    protected String devType = "DATA";
    int poolState;
    protected String poolId;
    protected int state;
    protected int aux;
    protected long space;		 /* space allocated 			*/
    protected long dspace;		 /* deflated space 			*/
    protected long readErrors;
    protected long writeErrors;
    protected long checksumErrors;
    protected long selfHealed;

    protected boolean scanRemoving;
    protected long scanProcessed; /* bytes scanned so far 	*/
    protected long scanType = 0; /* device operation 		*/
    protected long scanState;
    protected long scanStartTime;
    protected long scanEndTime;
    protected long scanErrors;

    /**
     * Four progress counters copied as raw values; no ratio or percentage is computed in this
     * class.
     */
    protected long bytesExamined;
    protected long bytesToExamine;
    protected long bytesProcessed;
    protected long bytesToProcess;

    /**
     * Per-pass figures are kept apart from the totals above; currentServerTimeSec is copied in the
     * same copyContents call, so all timing values in one instance come from one read of the
     * source.
     */
    protected long bytesExaminedPerPass;
    protected long scanStartTimePerPass;
    protected long currentServerTimeSec;

    /**
     * Held behind the IntellicareDataObject interface; copyContents fills it with an IC_Disk built
     * by ConversionHelper from the source disk.
     */
    protected IntellicareDataObject<Disk> disk;

    /**
     * Names of spare devices; copyContents takes this from the source getter directly, without
     * going through ConversionHelper.
     */
    private HashSet<String> spareSet;

    public List<IntellicareDataObject<VDevice>> getList() {
        return list;
    }

    public void setList(List<IntellicareDataObject<VDevice>> list) {
        this.list = list;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public int getPoolState() {
        return poolState;
    }

    public void setPoolState(int poolState) {
        this.poolState = poolState;
    }

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getAux() {
        return aux;
    }

    public void setAux(int aux) {
        this.aux = aux;
    }

    public long getSpace() {
        return space;
    }

    public void setSpace(long space) {
        this.space = space;
    }

    public long getDspace() {
        return dspace;
    }

    public void setDspace(long dspace) {
        this.dspace = dspace;
    }

    public long getReadErrors() {
        return readErrors;
    }

    public void setReadErrors(long readErrors) {
        this.readErrors = readErrors;
    }

    public long getWriteErrors() {
        return writeErrors;
    }

    public void setWriteErrors(long writeErrors) {
        this.writeErrors = writeErrors;
    }

    public long getChecksumErrors() {
        return checksumErrors;
    }

    public void setChecksumErrors(long checksumErrors) {
        this.checksumErrors = checksumErrors;
    }

    public long getSelfHealed() {
        return selfHealed;
    }

    public void setSelfHealed(long selfHealed) {
        this.selfHealed = selfHealed;
    }

    public boolean isScanRemoving() {
        return scanRemoving;
    }

    public void setScanRemoving(boolean scanRemoving) {
        this.scanRemoving = scanRemoving;
    }

    public long getScanProcessed() {
        return scanProcessed;
    }

    public void setScanProcessed(long scanProcessed) {
        this.scanProcessed = scanProcessed;
    }

    public long getScanType() {
        return scanType;
    }

    public void setScanType(long scanType) {
        this.scanType = scanType;
    }

    public long getScanState() {
        return scanState;
    }

    public void setScanState(long scanState) {
        this.scanState = scanState;
    }

    public long getScanStartTime() {
        return scanStartTime;
    }

    public void setScanStartTime(long scanStartTime) {
        this.scanStartTime = scanStartTime;
    }

    public long getScanEndTime() {
        return scanEndTime;
    }

    public void setScanEndTime(long scanEndTime) {
        this.scanEndTime = scanEndTime;
    }

    public long getScanErrors() {
        return scanErrors;
    }

    public void setScanErrors(long scanErrors) {
        this.scanErrors = scanErrors;
    }

    public long getBytesExamined() {
        return bytesExamined;
    }

    public void setBytesExamined(long bytesExamined) {
        this.bytesExamined = bytesExamined;
    }

    public long getBytesToExamine() {
        return bytesToExamine;
    }

    public void setBytesToExamine(long bytesToExamine) {
        this.bytesToExamine = bytesToExamine;
    }

    public long getBytesProcessed() {
        return bytesProcessed;
    }

    public void setBytesProcessed(long bytesProcessed) {
        this.bytesProcessed = bytesProcessed;
    }

    public long getBytesToProcess() {
        return bytesToProcess;
    }

    public void setBytesToProcess(long bytesToProcess) {
        this.bytesToProcess = bytesToProcess;
    }

    public long getBytesExaminedPerPass() {
        return bytesExaminedPerPass;
    }

    public void setBytesExaminedPerPass(long bytesExaminedPerPass) {
        this.bytesExaminedPerPass = bytesExaminedPerPass;
    }

    public long getScanStartTimePerPass() {
        return scanStartTimePerPass;
    }

    public void setScanStartTimePerPass(long scanStartTimePerPass) {
        this.scanStartTimePerPass = scanStartTimePerPass;
    }

    public long getCurrentServerTimeSec() {
        return currentServerTimeSec;
    }

    public void setCurrentServerTimeSec(long currentServerTimeSec) {
        this.currentServerTimeSec = currentServerTimeSec;
    }

    public IntellicareDataObject<Disk> getDisk() {
        return disk;
    }

    public void setDisk(IntellicareDataObject<Disk> disk) {
        this.disk = disk;
    }

    public HashSet<String> getSpareSet() {
        return spareSet;
    }

    public void setSpareSet(HashSet<String> spareSet) {
        this.spareSet = spareSet;
    }

    @Override
    public void copyContents(VDevice obj) {
        // Children are converted first, each requested as IC_VDevice, and the resulting list
        // replaces any list set earlier.
        this.list = new ConversionHelper<IntellicareDataObject<VDevice>>().cloneDataList(obj.getChildren(), IC_VDevice.class);
        this.devName = obj.getDevName();
        this.type = obj.getType();
        // The source device type is an enum, and only its constant name is stored, e.g. a constant
        // named DATA becomes the string "DATA". A null type skips the assignment and keeps the
        // current value.
        if (obj.getDevType() != null)
            this.devType = obj.getDevType().name();
        this.poolState = obj.getPoolState();
        this.poolId = obj.getPoolId();
        this.state = obj.getState();
        this.aux = obj.getAux();
        this.space = obj.getSpace();
        // The source getter is getDSpace, with a capital S, and its value maps into dspace.
        this.dspace = obj.getDSpace();
        this.readErrors = obj.getReadErrors();
        this.writeErrors = obj.getWriteErrors();
        this.checksumErrors = obj.getChecksumErrors();
        this.selfHealed = obj.getSelfHealed();

        this.scanRemoving = obj.isScanRemoving();
        this.scanProcessed = obj.getScanProcessed();
        this.scanType = obj.getScanType();
        this.scanState = obj.getScanState();
        // Scan timestamps and the error count are copied as raw numbers; no unit conversion or
        // duration is derived here.
        this.scanStartTime = obj.getScanStartTime();
        this.scanEndTime = obj.getScanEndTime();
        this.scanErrors = obj.getScanErrors();

        this.bytesExamined = obj.getBytesExamined();
        this.bytesToExamine = obj.getBytesToExamine();
        this.bytesProcessed = obj.getBytesProcessed();
        this.bytesToProcess = obj.getBytesToProcess();

        this.bytesExaminedPerPass = obj.getBytesExaminedPerPass();
        this.scanStartTimePerPass = obj.getScanStartTimePerPass();
        this.currentServerTimeSec = obj.getCurrentServerTimeSec();

        // The disk is converted through cloneObject with IC_Disk as the target class, the
        // single-object counterpart of the list conversion above.
        this.disk = new ConversionHelper<Disk>().cloneObject(obj.getDisk(), IC_Disk.class);
        // Assigned as the source returns it; this is the only collection here that skips
        // ConversionHelper.
        this.spareSet = obj.getSpareSet();
    }
}
