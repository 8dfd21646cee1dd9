/*
 * Enumerates the two ACL event categories, each pairing a display name with a numeric code (2000
 * and 2001) that getEventCategoryName and getEventCode return.
 */
package com.selsario.skywalk.notificationSystem.events.acl;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum ACLEventCategoryIF implements IEventCategoryIF{
	
	ACL_MIGRATION("ACL Migration", 2000),
    ACL_EVENT("ACL Event", 2001);
	
	 private String eventTypeName;
	 private Integer eventCode;	 
	 
	 ACLEventCategoryIF(String eventTypeName, Integer eventCode){
		 this.eventTypeName=eventTypeName;
		 this.eventCode=eventCode;
	 }

	
	public int getEventCode() {		
		return eventCode;
	}

	
	public String getEventCategoryName() {		
		return eventTypeName;
	}
	
}
