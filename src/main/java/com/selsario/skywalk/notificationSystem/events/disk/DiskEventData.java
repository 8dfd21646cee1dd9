/*
 * Builds identification entries for a disk event from a disk name and up to two optional disk
 * records, then appends the entries the parent class supplies. Callers set the records before
 * asking for entries, and which records are set picks one of three layouts: a replacement pairing
 * old and new disk, a single disk, or the bare name.
 */
package com.selsario.skywalk.notificationSystem.events.disk;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.notificationSystem.events.common.AbstractEventSpecificData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class DiskEventData extends AbstractEventSpecificData {
	private String diskName;
	/**
	 * Record of the disk the event concerns; in the replacement layout it is the disk being
	 * replaced, and it stays null until set.
	 */
	private Disk disk = null;
	/**
	 * Record of the incoming disk when both records are set; if only this one is set it is
	 * reported as the single disk.
	 */
	private Disk newDisk = null;

	public DiskEventData(String diskName) {
		this.diskName = diskName;
	}
	
	public DiskEventData(String diskName, List<IEventSpecificDataIF> eventSpecificDataIFList) {
		super(eventSpecificDataIFList);
		this.diskName = diskName;
	} 

	public String getDiskName() {
		return diskName;
	}

	public void setDiskName(String diskName) {
		this.diskName = diskName;
	}

	public Disk getDisk() {
		return disk;
	}

	public void setDisk(Disk disk) {
		this.disk = disk;
	}

	public Disk getNewDisk() {
		return newDisk;
	}

	public void setNewDisk(Disk newDisk) {
		this.newDisk = newDisk;
	}


	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
		
		List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<>();
		
		//Disk properties are only read from 'disk' and 'newDisk' when they are set;
		//with neither set, only the disk name is listed
		if(null != newDisk && null != disk) {
			eventIdentificationData.add(new Triplet<String, String, Boolean>("New disk name", newDisk.getAlias(), true));
			eventIdentificationData.add(new Triplet<String, String, Boolean>("New disk chassis index", String.valueOf(newDisk.getChassisIndex()), true));
			eventIdentificationData.add(new Triplet<String, String, Boolean>("New disk bay index", String.valueOf(newDisk.getBayIndex()), true));
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Replaced disk name", disk.getAlias(), true));
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Replaced disk chassis index", String.valueOf(disk.getChassisIndex()), true));
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Replaced disk bay index", String.valueOf(disk.getBayIndex()), true));
			if(null != disk.getPool()) {
				eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool name", disk.getPool().getPoolName(), true));
			}
		} else if (null == disk && null == newDisk){
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Disk(s) Name", diskName, true));
		} else {
			// Exactly one record is non-null here, so that one is reported, and this layout shows
			// chassis id instead of chassis index.
			Disk diskObj = null == disk ? newDisk : disk;
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Disk name", diskObj.getAlias(), true));
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Disk chassis Id", diskObj.getChassisId(), true));
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Disk bay index", String.valueOf(diskObj.getBayIndex()), true));
			if(null != diskObj.getPool()) {
				eventIdentificationData.add(new Triplet<String, String, Boolean>("Disk Pool name", diskObj.getPool().getPoolName(), true));
			}
		}
		
		
		// Entries from the parent class always follow the disk entries, so disk details lead the
		// list.
		List<Triplet<String,String,Boolean>> otherData = super.getEventIdentificationData();
		
		eventIdentificationData.addAll(otherData);
		
		return eventIdentificationData;
	}
	
	
}
