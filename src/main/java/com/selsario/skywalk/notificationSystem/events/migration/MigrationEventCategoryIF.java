/*
 * Declares the single migration event category, named Migration with code 7100, which every
 * MigrationEventTypeIF constant uses as its category.
 */
package com.selsario.skywalk.notificationSystem.events.migration;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum MigrationEventCategoryIF implements IEventCategoryIF{

	MIGRATION("Migration", 7100);
	
	private String eventTypeName;
	private Integer eventCode;
	
	private MigrationEventCategoryIF(String eventTypeName, Integer eventCode) {
		this.eventTypeName = eventTypeName;
		this.eventCode = eventCode;
	}
	
	/**
	 * Unboxes the stored Integer into the returned int.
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
