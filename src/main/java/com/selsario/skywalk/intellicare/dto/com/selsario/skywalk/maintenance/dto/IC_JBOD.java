/*
 * Holds one chassis's model, revision, identifiers, slot and bay count together with its disks, as
 * an IntellicareDataObject for JBOD. After construction, copyContents copies the chassis fields
 * from a JBOD. It also converts both of its disk lists through ConversionHelper with IC_Disk as
 * the element class, so each entry is held as an IntellicareDataObject of Disk.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.maintenance.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.JBOD;

import java.util.ArrayList;
import java.util.List;

public class IC_JBOD implements IntellicareDataObject<JBOD> {

    /**
     * ssdList starts null while diskList starts as an empty list, so code reading a fresh object
     * must handle null for ssdList.
     */
    private List<IntellicareDataObject<Disk>> ssdList;
    private String chassisModel;
    private String chassisRevision;
    private String chassisId;
    private String chassisSerial;
    private int chassisIndex;
    private int slotId;
    /**
     * bayCount is held as a String, not a number, and is copied unchanged.
     */
    private String bayCount;
    private List<IntellicareDataObject<Disk>> diskList;

    /**
     * slotId defaults to -1 and chassisIndex to 0. The chassis strings start empty rather than
     * null.
     */
    public IC_JBOD() {
        this.chassisModel = "";
        this.chassisRevision = "";
        this.chassisId = "";
        this.chassisSerial = "";
        this.chassisIndex = 0;
        this.slotId = -1;
        this.diskList = new ArrayList<IntellicareDataObject<Disk>>();
    }

    public List<IntellicareDataObject<Disk>> getSsdList() {
        return ssdList;
    }

    public void setSsdList(List<IntellicareDataObject<Disk>> ssdList) {
        this.ssdList = ssdList;
    }

    public List<IntellicareDataObject<Disk>> getDiskList() {
        return diskList;
    }

    public void setDiskList(List<IntellicareDataObject<Disk>> diskList) {
        this.diskList = diskList;
    }

    public String getChassisModel() {
        return chassisModel;
    }

    public void setChassisModel(String chassisModel) {
        this.chassisModel = chassisModel;
    }

    public String getChassisRevision() {
        return chassisRevision;
    }

    public void setChassisRevision(String chassisRevision) {
        this.chassisRevision = chassisRevision;
    }

    public String getChassisId() {
        return chassisId;
    }

    public void setChassisId(String chassisId) {
        this.chassisId = chassisId;
    }

    public String getChassisSerial() {
        return chassisSerial;
    }

    public void setChassisSerial(String chassisSerial) {
        this.chassisSerial = chassisSerial;
    }

    public int getChassisIndex() {
        return chassisIndex;
    }

    public void setChassisIndex(int chassisIndex) {
        this.chassisIndex = chassisIndex;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public String getBayCount() {
        return bayCount;
    }

    public void setBayCount(String bayCount) {
        this.bayCount = bayCount;
    }

    /**
     * Replaces both lists with the ones ConversionHelper returns, so the empty list made by the
     * constructor, and any list passed earlier to setDiskList or setSsdList, are no longer held.
     * ssdList is read from the source's field directly and diskList through its getter.
     */
    @Override
    public void copyContents(JBOD obj) {
        this.ssdList = new ConversionHelper<>().cloneDataList(obj.ssdList, IC_Disk.class);
        this.chassisModel=obj.getChassisModel();
        this.chassisRevision = obj.getChassisRevision();
        this.chassisId=obj.getChassisId();
        this.chassisSerial=obj.getChassisSerial();
        this.chassisIndex=obj.getChassisIndex();
        this.slotId = obj.getSlotId();
        this.bayCount = obj.getBayCount();
        this.diskList=new ConversionHelper<>().cloneDataList(obj.getDiskList(), IC_Disk.class);
    }
}
