package com.selsario.skywalk.notificationSystem.events.san.target_group;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

/**
 * Event Interface for Target Group events
 */
public class TargetGroupEventIF extends NotificationEventIF {
    
    /**
     * @return TargetGroupEventData an object of NotificationEventSpecificIF 
     */
    @Override
    public TargetGroupEventData getEventSpecificDataIF() {
        // The cast throws ClassCastException if the stored data is another type. A null value
        // passes through as null.
        return (TargetGroupEventData) super.getEventSpecificDataIF();
    }
}
