/*
 * Narrows the event's specific data to HostGroupEventData by casting the value stored in
 * NotificationEventIF; any other stored type makes the cast throw ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.san.host_group;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class HostGroupEventIF extends NotificationEventIF
{
    public HostGroupEventData getEventSpecificDataIF()
    {
        return (HostGroupEventData) super.getEventSpecificDataIF();
    }
}
