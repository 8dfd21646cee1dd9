/*
 * Narrows the base notification event so callers receive its event-specific data as
 * NetworkEventData.
 */
package com.selsario.skywalk.notificationSystem.events.network;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class NetworkEventIF extends NotificationEventIF{

    /**
     * The cast throws ClassCastException if the stored data is another type; null passes through.
     */
    @Override
    public NetworkEventData getEventSpecificDataIF() {
        return (NetworkEventData) super.getEventSpecificDataIF();
    }
}
