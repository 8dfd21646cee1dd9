/*
 * Lists the four snapshot event categories, each with a display name returned by
 * getEventCategoryName and a code from 4800 to 4803 returned by getEventCode.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.snapshot;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum SnapshotEventCategoryIF implements IEventCategoryIF {
	
	SNAPSHOT_CREATE("Snapshot Create", 4800)	
	, SNAPSHOT_DELETE ("Snapshot Delete", 4801)
	, SNAPSHOT_CLONE ("Snapshot Clone", 4802)
	, SNAPSHOT_ROLLBACK("Snapshot Rollback", 4803);	

	private SnapshotEventCategoryIF(String eventTypeName, Integer eventCode){
		this.eventTypeName = eventTypeName;
		this.eventCode = eventCode;
	}

	@Override
	public int getEventCode(){
		// The code is stored as an Integer and unboxed here; every constant passes a literal, so
		// it is never null.
		return this.eventCode;
	}
	
	@Override
	public String getEventCategoryName() {
		return eventTypeName;
	}
	
	private String eventTypeName;	
	private Integer eventCode;
}
