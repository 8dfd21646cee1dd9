/*
 * Holds one enclosure's identity fields and its disk list, which sortDisks reorders in place using
 * DiskComparator with the given size mode. Strings default to empty except bayCount and
 * storageInfo, which start null, as the allocation info does.
 */
package com.selsario.skywalk.maintenance.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.maintenance.service.DiskComparator;
import com.selsario.skywalk.maintenance.service.SizeMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Chassis extends BaseDomain {
	
	private static final long serialVersionUID = -5329350363006895597L;
	
	private String chassisModel = "";
	private String chassisRevision = "";
	private String chassisId = "";
	private String chassisSerial = "";
	/**
	 * The default 0 matches a Disk's default chassis index, so Appliance.addDisk treats such disks
	 * as its own when no appliance serial is set.
	 */
	private int chassisIndex = 0;
	/**
	 * Stays -1 until setSlotId is called.
	 */
	private int slotId = -1;
	private String bayCount;
	private String nodeId = "";
	/**
	 * getDiskList returns this live list, so Appliance.addDisk appends to it directly; setDiskList
	 * may replace it with null.
	 */
	private List<Disk> diskList = new ArrayList<>();
	private String storageInfo;
	private ChassisDiskAllocationInfo chassisDiskAllocInfo;

	public Chassis() {
	}

	public List<Disk> getDiskList() {
		return diskList;
	}

	/**
	 * The list is stored as given, so later changes the caller makes show here.
	 */
	public void setDiskList(List<Disk> diskList) {
		this.diskList = diskList;
	}

	public void setChassisId(String chassisId) {
		this.chassisId = chassisId;
	}

	public String getChassisId() {
		return chassisId;
	}

	public void setChassisIndex(int chassisIndex) {
		this.chassisIndex = chassisIndex;
	}

	public int getChassisIndex() {
		return chassisIndex;
	}

	public void setBayCount(String bayCount) {
		this.bayCount = bayCount;
	}

	public String getBayCount() {
		return bayCount;
	}

	public void setChassisModel(String chassisModel) {
		this.chassisModel = chassisModel;
	}

	public String getChassisModel() {
		return chassisModel;
	}

	public void sortDisks(final SizeMode sizeMode) {

		// A null list is skipped rather than sorted.
		if (null != diskList) {
			Collections.sort(diskList, new DiskComparator(sizeMode));
		}

	}

	public void setChassisRevision(String chassisRevision) {
		this.chassisRevision = chassisRevision;
	}

	public String getChassisRevision() {
		return chassisRevision;
	}

	public void setSlotId(int slotId) {
		this.slotId = slotId;
	}

	public int getSlotId() {
		return slotId;
	}

	public void setChassisSerial(String chassisSerial) {
		this.chassisSerial = chassisSerial;
	}

	public String getChassisSerial() {
		return chassisSerial;
	}

	public String getStorageInfo() {
		return storageInfo;
	}

	public void setStorageInfo(String storageInfo) {
		this.storageInfo = storageInfo;
	}

	public ChassisDiskAllocationInfo getChassisDiskAllocInfo() {
		return chassisDiskAllocInfo;
	}

	public void setChassisDiskAllocInfo(ChassisDiskAllocationInfo chassisDiskAllocInfo) {
		this.chassisDiskAllocInfo = chassisDiskAllocInfo;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

}
