/*
 * Lists the target group create, modify, delete and monitor categories as IEventCategoryIF values;
 * each constant fixes a display name and an event code that the getters return.
 */
package com.selsario.skywalk.notificationSystem.events.san;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum TargetGroupEventCategoryIF implements IEventCategoryIF {

	TARGET_GROUP_CREATE("Target Group Create", 4000),
	TARGET_GROUP_MODIFY("Target Group Modified", 4000), 
	TARGET_GROUP_DELETE("Target Group Deleted", 4000),
	TARGET_GROUP_MONITOR("Target Group Create", 4000);

	private String eventTypeName;
	private Integer eventCode;

	private TargetGroupEventCategoryIF(String eventTypeName, Integer eventCode){
		this.eventTypeName = eventTypeName;
		this.eventCode = eventCode;
	}

	
	/**
	 * Unboxes the Integer field, which each constant sets from the literal 4000.
	 */
	public int getEventCode() {
		return eventCode;
	}
	
	public String getEventCategoryName() {
		return eventTypeName;
	}
}
