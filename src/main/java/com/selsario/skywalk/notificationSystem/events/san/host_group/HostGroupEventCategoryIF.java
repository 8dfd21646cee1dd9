/*
 * Defines the four host group event categories, each pairing a display name with a numeric code
 * from 3000 to 3003, which HostGroupEventTypeIF uses to classify its event types.
 */
package com.selsario.skywalk.notificationSystem.events.san.host_group;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum HostGroupEventCategoryIF implements IEventCategoryIF
{
    HOST_GROUP_CREATE("Host Group Create",3000),
    HOST_GROUP_MEMBER_ADDED("Host Group Member Added",3001),
    HOST_GROUP_MEMBER_REMOVED("Host Group Member Removed",3002),
    HOST_GROUP_DELETE("Host Group Deleted",3003);
    
    private String  eventTypeName;
    private Integer eventCode; 
    
    private HostGroupEventCategoryIF( String name, Integer eventCode )
    {
        this.eventTypeName  = name;
        this.eventCode      = eventCode;
    }
    
    /**
     * Returns the code unboxed from the Integer field, e.g. 3002 for HOST_GROUP_MEMBER_REMOVED.
     */
    public int getEventCode()
    {
        return this.eventCode;
    }
    
    public String getEventCategoryName()
    {
        return this.eventTypeName;
    }
}
