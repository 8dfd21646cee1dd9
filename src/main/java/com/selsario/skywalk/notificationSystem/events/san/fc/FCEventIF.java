/*
 * Narrows the event-specific data getter of NotificationEventIF to FCEventData by casting; if the
 * stored data is another type, the cast throws ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.san.fc;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class FCEventIF extends NotificationEventIF {

    public FCEventIF() {
        super();
    }
    
    @Override
    public FCEventData getEventSpecificDataIF() {
        return (FCEventData) super.getEventSpecificDataIF();
    }

}
