/*
 * Describes where a disk sits physically: which chassis (by index, model and serials), which bay
 * and disk index, which ses file reaches it, and its LED colour state. Instances are plain mutable
 * holders; the full constructor just forwards each argument to its setter, and toString renders a
 * one-line summary for logs.
 */
package com.selsario.solaris.lib.disk;

public class DiskTopo {
    private String diskCtd;
    private String chassisModel;
    private String chassisSerial;
    private String sesChassisSerial;
    private String chassisSerialId;
    /**
     * The numbering base for chassisIndex, bayIndex and diskIndex is not fixed by this class; it
     * stores whatever the caller supplies.
     */
    private int chassisIndex;
    private int bayIndex;
    private int diskIndex;
    private String chassisFile; // ses file
    /**
     * Kept as a raw int; no mapping to colours is defined here.
     */
    private int ledStateColor;
    /**
     * Only stored and exposed; nothing in this class reads it.
     */
    private boolean nodeSerialPresent;

    /**
     * Leaves every string null and every int 0; callers fill fields through the setters.
     */
    public DiskTopo() {
    }

    /**
     * Argument order differs from field order: chassisModel comes before chassisIndex, and
     * sesSerial is stored as sesChassisSerial, so positional callers must follow this signature.
     */
    public DiskTopo(String diskCtd, String chassisModel, int chassisIndex, String chassisSerial, String sesSerial, String chassisSerialId, int bayIndex, int diskIndex, String chassisFile, int ledStateColor,
            boolean nodeSerialPresent) {
        setDiskCtd(diskCtd);
        setChassisIndex(chassisIndex);
        setChassisModel(chassisModel);
        setChassisSerial(chassisSerial);
        setSesChassisSerial(sesSerial);
        setChassisSerialId(chassisSerialId);
        setBayIndex(bayIndex);
        setDiskIndex(diskIndex);
        setChassisFile(chassisFile);
        setLedStateColor(ledStateColor);
        setNodeSerialPresent(nodeSerialPresent);
    }

    public void setDiskCtd(String diskCtd) {
        this.diskCtd = diskCtd;
    }

    public String getDiskCtd() {
        return diskCtd;
    }

    public void setBayIndex(int bayIndex) {
        this.bayIndex = bayIndex;
    }

    public int getBayIndex() {
        return bayIndex;
    }

    public void setDiskIndex(int diskIndex) {
        this.diskIndex = diskIndex;
    }

    public int getDiskIndex() {
        return diskIndex;
    }

    public void setChassisIndex(int chassisIndex) {
        this.chassisIndex = chassisIndex;
    }

    public int getChassisIndex() {
        return chassisIndex;
    }

    public void setChassisModel(String chassisModel) {
        this.chassisModel = chassisModel;
    }

    public String getChassisModel() {
        return chassisModel;
    }

    public void setChassisSerial(String chassisSerial) {
        this.chassisSerial = chassisSerial;
    }

    public String getChassisSerial() {
        return chassisSerial;
    }

    public String getSesChassisSerial() {
        return sesChassisSerial;
    }

    public void setSesChassisSerial(String sesChassisSerial) {
        this.sesChassisSerial = sesChassisSerial;
    }

    public String getChassisSerialId() {
        return chassisSerialId;
    }

    public void setChassisSerialId(String chassisSerialId) {
        this.chassisSerialId = chassisSerialId;
    }

    public String getChassisFile() {
        return chassisFile;
    }

    public void setChassisFile(String chassisFile) {
        this.chassisFile = chassisFile;
    }

    public int getLedStateColor() {
        return ledStateColor;
    }

    public void setLedStateColor(int ledStateColor) {
        this.ledStateColor = ledStateColor;
    }

    public boolean isNodeSerialPresent() {
        return nodeSerialPresent;
    }

    public void setNodeSerialPresent(boolean nodeSerialPresent) {
        this.nodeSerialPresent = nodeSerialPresent;
    }

    @Override
    public String toString() {
        // Omits sesChassisSerial and nodeSerialPresent, and adds no trailing newline, so
        // DiskInfo.toString ends with this text as its last line.
        StringBuilder sb = new StringBuilder("DISK TOPO: ");

        sb.append("CTD: ").append(diskCtd).append(", chassis: ").append(chassisIndex).append(", model:").append(chassisModel).append(", sesfile: ").append(chassisFile).append(", chassisSerial: ")
                .append(chassisSerial).append(", chassisSerialId: ").append(chassisSerialId).append(", bay: ").append(bayIndex).append(", disk: ").append(diskIndex).append(", ledState: ").append(ledStateColor);
        return sb.toString();
    }
}
