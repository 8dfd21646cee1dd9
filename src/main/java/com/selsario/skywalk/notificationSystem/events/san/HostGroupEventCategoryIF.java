/*
 * Lists the host group create, modify and delete categories as IEventCategoryIF values, each
 * holding a display name and an event code that the two getters return unchanged.
 */
package com.selsario.skywalk.notificationSystem.events.san;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum HostGroupEventCategoryIF implements IEventCategoryIF {

	HOST_GROUP_CREATE("Host Group Create", 4000),
	HOST_GROUP_MODIFY("Host Group Modify", 4000), 
	HOST_GROUP_DELETE("Host Group Deleted", 4000);

	private String eventTypeName;
	private Integer eventCode;

	private HostGroupEventCategoryIF(String eventTypeName, Integer eventCode){
		this.eventTypeName = eventTypeName;
		this.eventCode = eventCode;
	}

	
	/**
	 * Unboxes the stored Integer; each constant passes the literal 4000, so it is never null here.
	 */
	public int getEventCode() {
		return eventCode;
	}
	
	public String getEventCategoryName() {
		return eventTypeName;
	}
}
