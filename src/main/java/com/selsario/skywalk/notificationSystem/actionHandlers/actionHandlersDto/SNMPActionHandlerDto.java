/*
 * Wraps a single notification event for SNMP handling. SNMPDataCreator fills it through
 * setNotificationEvent, and the getter returns that same event object.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;

public class SNMPActionHandlerDto implements ISNMPHandlerData
{
    private IEventIF notificationEvent;

    public IEventIF getNotificationEvent()
    {
        return notificationEvent;
    }

    public void setNotificationEvent(IEventIF notificationEvent)
    {
        this.notificationEvent = notificationEvent;
    }

}
