/*
 * Enumerates the volume event categories, each pairing a display name with a numeric code from
 * 5400 to 5405; the getters expose both through the shared category interface.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.volume;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum VolumeEventCategoryIF implements IEventCategoryIF 
{
    VOLUME_CREATE("Volume Create", 5400),
    VOLUME_DELETE("Volume Delete", 5401),
	VOLUME_MODIFY("Volume Modify",5402),
	VOLUME_USAGE_EXCEED_THRESHOLD("Volume usage Exceed", 5403),
    VOLUME_VIEW("Volume View", 5404),
    VOLUME_STATUS("Volume Status", 5405);

	private String   eventTypeName;
    private Integer  eventCode;
    
    /**
     * Stores the label and the code; getEventCode later unboxes the stored Integer into an int.
     */
    VolumeEventCategoryIF(String eventCategoryName, Integer eventTypeCode) 
    {
        this.eventTypeName = eventCategoryName;
        this.eventCode     = eventTypeCode;
    }
    
    public int getEventCode() {
        return(this.eventCode);
    }

    public String getEventCategoryName() {
        return(this.eventTypeName);
    }
}
