/*
 * Declares the single Auto Support event category, with code 100, and exposes its display name and
 * code through the IEventCategoryIF getters; getEventCode unboxes the stored Integer on each call.
 */
package com.selsario.skywalk.notificationSystem.events.autoSupport;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum AutoSupportEventCategoryIF implements IEventCategoryIF{

	AUTO_SUPPORT_EVENT("Auto Support", 100);
	
	private String eventTypeName;
    private Integer eventCode;	 
    
    AutoSupportEventCategoryIF(String eventTypeName, Integer eventCode){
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
