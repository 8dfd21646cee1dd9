/*
 * Lists the two peer-controller event categories: node health at code 3600 and array status at
 * 3601. Each carries the display name returned by getEventCategoryName. PeerEventTypeIF constants
 * pick one of these to group under.
 */
package com.selsario.skywalk.notificationSystem.events.peer;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * Categories of peer controller events.
 *
 */

public enum PeerEventCategoryIF implements IEventCategoryIF {
	 	/*
         * Event Code  > BaseCodeRange[3600]
         */
        PEER_NODE_HEALTH_STATUS     ("Node Health Status",     3600),
        /**
         * The display name is "Array Status" even though the constant name says otherwise, and
         * that display name is what users see.
         */
        PEER_ZEBI_HEALTH_STATUS           ("Array Status",        3601);

    private String eventTypeName;
    private Integer eventCode;

    private PeerEventCategoryIF(String eventTypeName, Integer eventCode) {
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }

    @Override
    public int getEventCode() {
        return this.eventCode;
    }
    
    
    @Override
    public String getEventCategoryName() {
        return this.eventTypeName;
    }

}
