/*
 * Lists the five S3 notification event categories, each pairing a display name with a numeric
 * event code that the IEventCategoryIF methods return.
 */
package com.selsario.skywalk.notificationSystem.events.s3;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum S3EventCategoryIF implements IEventCategoryIF {

	S3_BACKUP_LICENSE("Cloud Backup License Event",4500),
	S3_BACKUP_PROCESS_EVENT("Cloud Backup Process Event",4501),
	S3_RESTORE_PROCESS_EVENT("Cloud Restore Process Event",4502),
	S3_BACKUP_DATASET_DELETE("Cloud Dataset Delete",4503),
	S3_BACKUP_SNAPSHOT_DELETE("Cloud Snapshot Delete",4504)
	;
	
	private String eventTypeName;
	private Integer eventCode;

	private S3EventCategoryIF(String eventTypeName, Integer eventCode) {
		this.eventTypeName = eventTypeName;
		this.eventCode = eventCode;
	}

	@Override
	public int getEventCode() {
		// The stored Integer is unboxed to the int that the interface requires.
		return this.eventCode;
	}

	@Override
	public String getEventCategoryName() {
		return this.eventTypeName;
	}
	
}
