/*
 * Defines six project event categories, each pairing a display name with a numeric code from 4000
 * to 4005 that getEventCode returns. The codes are stored boxed and are unboxed on each call.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.project;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum ProjectEventCategoryIF implements IEventCategoryIF {

	PROJECT_DELETE ("Project Delete", 4000),  
	
    PROJECT_CREATE ("Project create", 4001),

    PROJECT_MODIFY ("Project Modify", 4002),

    PROJECT_USAGE_REPORT ("Project Usage Report", 4003),

    PROJECT_USAGE_EXCEED_THRESHOLD ("Project usage Exceeded", 4004),
    
    PROJECT_NPIV_MIGRATION ("Project npiv migration", 4005);
    
    private String eventTypeName;

    private Integer eventCode;

    /**
     * Stores both values as given; every constant passes a literal code, so the unboxing in
     * getEventCode never meets null.
     */
    ProjectEventCategoryIF(String eventTypeName, Integer eventCode) {
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }

    @Override
    public int getEventCode() {
        return eventCode;
    }

    @Override
    public String getEventCategoryName() {
        return eventTypeName;
    }
}
