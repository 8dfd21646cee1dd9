/*
 * Pairs each disk event category with a display name and a numeric code; DiskEventTypeIF refers to
 * these constants when describing concrete disk events. Codes run from 2200 to 2210 in declaration
 * order.
 */
package com.selsario.skywalk.notificationSystem.events.disk;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * This enum lists the possible disk event categories. Each disk event is linked to one of these categories.
 *
 */
public enum DiskEventCategoryIF implements IEventCategoryIF {
	ONLINE("Disk Online", 2200),
	OFFLINE("Disk Offline", 2201),
	REMOVE("Remove Disk", 2202),
	ADD_SPARE("Add Spare Disk", 2203),
	DISK_FAILURE("Disk Failure", 2204),
	DISK_REPLACE("Disk Replace", 2205),
	DISK_ENCRYPTION("Disk Encryption", 2206),
	SATADOM_ERROR("SATADOM Error", 2207),
	JBOD_ERROR("JBOD Mismatch", 2208),
	INCORRECT_DRIVE_INSERTED("FIPS Mismatch", 2209),
	INCORRECT_FORMAT_INSERTED("Format Mismatch", 2210);
	
	private String eventTypeName;
	private Integer eventCode;
	
	private DiskEventCategoryIF(String eventType, Integer eventCode) {
		this.eventTypeName = eventType;
		this.eventCode = eventCode;
	}
	/**
	 * Unboxes the stored Integer. Every constant passes a literal, so it is never null.
	 */
	@Override
	public int getEventCode() {
		return eventCode;
	}

	@Override
	public String getEventCategoryName() {
		return eventTypeName;
	}

}
