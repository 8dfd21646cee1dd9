/*
 * Narrows the inherited event-data getter to ReplicationEventData by casting; any other stored
 * type raises ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.replication;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class ReplicationEventIF extends NotificationEventIF {

    @Override public ReplicationEventData getEventSpecificDataIF() {
        return (ReplicationEventData) super.getEventSpecificDataIF();
    }
}
