/*
 * Lists the ISCSI initiator and target categories, including a target monitor entry, as
 * IEventCategoryIF values whose getters return the display name and event code fixed at
 * construction.
 */
package com.selsario.skywalk.notificationSystem.events.san;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum ISCSIEventCategoryIF implements IEventCategoryIF {

	/**
	 * Every constant shares event code 4000, so identify a category by the constant itself rather
	 * than by its code.
	 */
	ISCSI_INITIATOR_CREATE("ISCSI Initiator Create", 4000),
	ISCSI_INITIATOR_MODIFY("ISCSI Initiator Create", 4000),
	ISCSI_INITIATOR_DELETE("ISCSI Initiator Create", 4000),
	
	ISCSI_TARGET_CREATE("ISCSI Target Create", 4000),
	ISCSI_TARGET_MODIFY("ISCSI Target Create", 4000),
	ISCSI_TARGET_DELETE("ISCSI Target Create", 4000),
	ISCSI_TARGET_MONITOR("ISCSI Target Create", 4000);

	private String eventTypeName;
	private Integer eventCode;

	private ISCSIEventCategoryIF(String eventTypeName, Integer eventCode){
		this.eventTypeName = eventTypeName;
		this.eventCode = eventCode;
	}

	
	public int getEventCode() {
		return eventCode;
	}
	
	public String getEventCategoryName() {
		return eventTypeName;
	}
}
