/*
 * Narrows a notification event's specific data to FMEventData for SAS events; the cast throws
 * ClassCastException if the stored data is another type.
 */
package com.selsario.skywalk.notificationSystem.events.sas;

import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class SasEventIF extends NotificationEventIF
{
    @Override
    public FMEventData getEventSpecificDataIF()
    {
        return (FMEventData) super.getEventSpecificDataIF();
    }
}
