/*
 * Lists the Fibre Channel initiator and target create, modify and delete categories as
 * IEventCategoryIF values; each pairs a display name with an event code, and the two getters
 * return them unchanged.
 */
package com.selsario.skywalk.notificationSystem.events.san;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum FCEventCategoryIF implements IEventCategoryIF {

	/**
	 * All six constants pass code 4000, so getEventCode alone does not tell them apart; compare
	 * the constants themselves.
	 */
	FC_INITIATOR_CREATE("FC Initiator Create", 4000),
	FC_INITIATOR_MODIFY("FC Initiator Modify", 4000),
	FC_INITIATOR_DELETE("FC Initiator Delete", 4000),
	
	FC_TARGET_CREATE("FC Target Create", 4000),
	FC_TARGET_MODIFY("FC Target Modify", 4000),
	FC_TARGET_DELETE("FC Target Delete", 4000);

	private String eventTypeName;
	private Integer eventCode;

	private FCEventCategoryIF(String eventTypeName, Integer eventCode){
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
