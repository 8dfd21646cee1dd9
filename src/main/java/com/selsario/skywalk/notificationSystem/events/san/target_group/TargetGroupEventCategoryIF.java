/*
 * Enumerates the five target-group event categories, each pairing a display name with a numeric
 * code in the 5000 to 5004 range. It exposes both through the shared category interface so that
 * event types can refer to them.
 */
package com.selsario.skywalk.notificationSystem.events.san.target_group;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * Defines the different type of category applicable to Target Group.
 */
public enum TargetGroupEventCategoryIF implements IEventCategoryIF {
    
    TARGET_GROUP_CREATE("Target Group Create", 5000),
    TARGET_GROUP_MEMBER_ADDED("Target Group Member Added", 5001),
    TARGET_GROUP_MEMBER_REMOVED("Target Group Member Removed", 5002),
    TARGET_GROUP_DELETE("Target Group Deleted", 5003),
    TARGET_GROUP_MONITOR("Target Group Monitor", 5004);
    
    private String eventTypeName;
    private Integer eventCode;
    
    private TargetGroupEventCategoryIF(String eventTypeName, Integer eventCode) {
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }
    
    @Override
    public int getEventCode() {
        // The Integer field is unboxed here; every constant passes a literal, so it is never null.
        return eventCode;
    }
    
    @Override
    public String getEventCategoryName() {
        return eventTypeName;
    }
}
