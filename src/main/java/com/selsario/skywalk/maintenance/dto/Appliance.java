/*
 * Groups the disks an appliance reports into its own bays, an unknown-bay list and per-chassis
 * JBOD records, and carries host details alongside. addDisk reads this object's chassis serial and
 * index, so those must be set before disks are added. Each disk then lands in the inherited disk
 * list, the unknown list, or a JBOD created the first time its chassis index appears. sortDisks
 * orders the appliance's own disks, then each JBOD's.
 */
package com.selsario.skywalk.maintenance.dto;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.maintenance.service.ChassisComparator;
import com.selsario.skywalk.maintenance.service.DiskComparator;
import com.selsario.skywalk.maintenance.service.SizeMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Appliance extends Chassis {
	private static final long serialVersionUID = 6320044388731953300L;

	/**
	 * One JBOD per chassis index. addDisk creates entries on demand and setJbodList replaces them;
	 * of two JBODs with the same index, the later one wins.
	 */
	private final HashMap<Integer, JBOD> jbodMap = new HashMap<>();
	private List<Disk> unknownDiskList = new ArrayList<>();
	private static final Logger logger = LoggerFactory.getLogger(Appliance.class);
	
	private StringBuilder warning = new StringBuilder();
	
	private String zebiGuid = "";
	private String controllerNo = "";
	private String hostName = "";
	
	private boolean local;
	private String hostId = "";
	
	private String driveCertificationType = "";

	public Appliance() {
	}

	/**
	 * Built fresh on each call, but the JBOD objects in it are the same ones the map holds.
	 */
	public List<JBOD> getJbodList() {
		List<JBOD> list = new ArrayList<>(jbodMap.values());
		Collections.sort(list, new ChassisComparator());
		return list;
	}

	public void setJbodList(List<JBOD> list) {

		// A null list leaves the current JBODs in place, while a non-null one, even an empty one,
		// clears them first.
		if (null != list) {
			jbodMap.clear();
			for (JBOD j : list) {
				jbodMap.put(j.getChassisIndex(), j);
			}
		}
	}

	@Override
	public void sortDisks(SizeMode sizeMode) {
		List<Disk> list = getDiskList();

		if (null != list) {
			Collections.sort(list, new DiskComparator(sizeMode));
		}

		List<JBOD> jl = getJbodList();
		if (null != jl) {
			for (JBOD j : jl) {
				j.sortDisks(sizeMode);
			}
		}

	}

	public void addDisk(Disk disk) {

		int applianceIndex = getChassisIndex();
		String applianceSerial = getChassisSerial();
		int chassisIndex = disk.getChassisIndex();
		// A null disk serial counts as empty and surrounding spaces are trimmed, and the
		// comparison below ignores case: appliance serial "ab12" matches disk serial " AB12 ".
		String chassisSerial = (null == disk.getChassisSerial()) ? ""
				: disk.getChassisSerial().trim();

		// The disk belongs to this appliance's own chassis (by serial, or by index when no serial is known)
		boolean notSet = ((!StringUtil.isEmpty(applianceSerial) && applianceSerial.equalsIgnoreCase(chassisSerial))
				|| (StringUtil.isEmpty(applianceSerial) && chassisIndex == applianceIndex));

		if (logger.isTraceEnabled()) {

			logger.trace("add disk {}, bay {}, type {}", disk.getAlias(), disk.getBayIndex(), disk.getDiskType());
			logger.trace("chassisSerial [{}], applianceSerial [{}]", chassisSerial, applianceSerial);

		}

		List<Disk> diskList = null;

		// NVMe disks stay with the appliance whatever chassis serial or index they report.
		if (notSet || disk.isNVMe()) {
			if (disk.getBayIndex() == -1) {
				diskList = getUnknownDiskList();
			} else {
				diskList = getDiskList();

				// The first such disk that carries a chassis id fills an empty appliance chassis
				// id, and later disks do not overwrite it.
				if (StringUtil.isEmpty(getChassisId()) && !StringUtil.isEmpty(disk.getChassisId())) {
					setChassisId(disk.getChassisId());
				}
			}

		} else {

			// The map is keyed by index only, so a later disk with the same index but another
			// serial joins the JBOD named after the first disk's serial.
			JBOD j = jbodMap.get(chassisIndex);

			if (null == j) {
				j = new JBOD();
				j.setChassisIndex(chassisIndex);
				j.setChassisId(disk.getChassisId());
				j.setChassisSerial(chassisSerial);
				// Disk models beginning with "HD" give the new JBOD the appliance's model instead.
				if (disk.getChassisModel().startsWith("HD")) {
					j.setChassisModel(getChassisModel());
				} else {
					j.setChassisModel(disk.getChassisModel());
				}
				jbodMap.put(chassisIndex, j);
			}

			// Types containing SSD, such as READ_SSD, also go into the JBOD's ssdList besides its
			// disk list below.
			if (disk.getDiskType().toUpperCase().contains("SSD")) {
				j.ssdList.add(disk);
			}

			diskList = j.getDiskList();
		}


		// If the chosen list was set to null, the disk is not stored anywhere.
		if (null != diskList) {
			diskList.add(disk);
		}

	}

	public void setUnknownDiskList(List<Disk> unknownDiskList) {
		this.unknownDiskList = unknownDiskList;
	}

	public List<Disk> getUnknownDiskList() {
		return unknownDiskList;
	}

	public void setWarning(StringBuilder warning) {
		this.warning = warning;
	}

	public StringBuilder getWarning() {
		return warning;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public String getDriveCertificationType() {
		return driveCertificationType;
	}

	public void setDriveCertificationType(String driveCertificationType) {
		this.driveCertificationType = driveCertificationType;
	}

	public void setZebiGuid(String zebiGuid) {
		this.zebiGuid = zebiGuid;
	}

	public String getZebiGuid() {
		return zebiGuid;
	}

	public void setControllerNo(String controllerNo) {
		this.controllerNo = controllerNo;
	}

	public String getControllerNo() {
		return controllerNo;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostName() {
		return hostName;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}
}
