/*
 * Narrows getEventSpecificDataIF to ISCSIEventData by casting the base class's value; any other
 * stored type makes the cast throw ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.san.iscsi;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class ISCSIEventIF extends NotificationEventIF
{
    @Override
    public ISCSIEventData getEventSpecificDataIF()
    {
        return (ISCSIEventData) super.getEventSpecificDataIF();
    }
}
