/*
 * Defines the four share event categories, each pairing a display name with a numeric code in the
 * 4600 range, returned unchanged through the category interface methods.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.share;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum ShareEventCategoryIF implements IEventCategoryIF {
	
	SHARE_CREATE("Share Create", 4600),
	SHARE_DELETE("Share Delete", 4601),
	SHARE_MODIFY("Share Modify", 4602),
	SHARE_USAGE_EXCEED_THRESHOLD("Share usage Exceed", 4603);
	
	private String eventTypeName;
	private Integer eventCode;
	
	ShareEventCategoryIF(String eventTypeName, Integer eventCode) {
		this.eventTypeName = eventTypeName;
		this.eventCode = eventCode;
	}

	
	@Override
	public int getEventCode() {
		// Unboxes the stored Integer; every constant passes a literal code, so it is never null
		// here.
		return this.eventCode;
	}

	@Override
	public String getEventCategoryName() {
		return this.eventTypeName;
	}
}
