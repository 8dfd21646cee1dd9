/*
 * Enumerates the pool notification event categories, pairing each constant with a display name and
 * a numeric event code, both returned through the IEventCategoryIF getters.
 */
package com.selsario.skywalk.notificationSystem.events.pool;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum PoolEventCategoryIF implements IEventCategoryIF{
	
	/**
	 * Codes run consecutively from 3800 to 3812 in declaration order, so the next free code in
	 * this run is 3813.
	 */
	POOL_CREATE("Pool Create", 3800),
	POOL_DELETE("Pool Delete", 3801),
	POOL_EXPAND("Pool Expand", 3802),
	POOL_IMPORT("Pool Import", 3803),
	POOL_EXPORT("Pool Export", 3804),
	POOL_UPGRADE("Pool Upgrade", 3805),
	POOL_DATA_SPACE_USAGE_EXCEED_THRESHOLD("Pool Data Space Usage Exceed Threshold", 3806),
	POOL_META_SPACE_USAGE_EXCEED_THRESHOLD("Pool Meta Space Usage Exceed Threshold", 3807),
	POOL_AVAILABLE_META_TO_DATA_RATIO_BELOW_THRESHOLD("Pool Meta To Data Ratio Below Threshold", 3808),
	POOL_USAGE_REPORT("Pool Usage Report", 3809), 
	POOL_NVL_ASSOCIATION("Pool NVL", 3810),
	POOL_DEGRADE("Pool Degrade", 3811),
	POOL_ERROR("Pool Error", 3812);
	
	private String eventTypeName;
	private Integer eventCode;
	
	private PoolEventCategoryIF(String eventTypeName, Integer eventCode) {
		this.eventTypeName = eventTypeName;
		this.eventCode = eventCode;
	}
	
	/**
	 * The code is held as an Integer and auto-unboxed to int here.
	 */
	public int getEventCode() {
		return eventCode;
	}

	public String getEventCategoryName() {
		return eventTypeName;
	}
}
