/*
 * Narrows a notification event's specific data and event type to the sync replication classes by
 * casting what the superclass returns.
 */
package com.selsario.skywalk.notificationSystem.events.syncrep;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class SyncRepEventIF extends NotificationEventIF
{
    @Override
    public SyncRepEventData getEventSpecificDataIF() {
        // A null payload passes the cast, while a payload of any other class throws
        // ClassCastException.
        return (SyncRepEventData) super.getEventSpecificDataIF();
    }

    @Override
    public SyncRepEventTypeIF getEventType() {
        return (SyncRepEventTypeIF) super.getEventType();
    }
}
