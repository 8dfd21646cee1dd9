/*
 * Lists the sub-project event categories, each pairing a display name with a numeric code from
 * 4100 to 4102 that the IEventCategoryIF getters return.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.subproject;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * This class denotes the Sub Project event categories
 */
public enum SubProjectEventCategoryIF implements IEventCategoryIF {
	SUBPROJECT_CREATE("SubProject create", 4100),
	SUBPROJECT_MODIFY("SubProject Modify", 4101), 
	SUBPROJECT_DELETE("SubProject Delete", 4102);

	private String eventTypeName;
	private Integer eventCode;

	SubProjectEventCategoryIF(String eventTypeName, Integer eventCode) {
		this.eventTypeName = eventTypeName;
		this.eventCode = eventCode;
	}

	/**
	 * The stored Integer code is unboxed to int on return.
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
