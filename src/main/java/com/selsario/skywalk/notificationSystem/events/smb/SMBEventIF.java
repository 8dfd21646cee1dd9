package com.selsario.skywalk.notificationSystem.events.smb;

import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

/**
 * SMB Notification Event Interface.
 * All SMB events have the same data structure. This interface just overrides to data to FMEventData
 */

public class SMBEventIF extends NotificationEventIF
{
    /**
     * Narrows the return type. If the stored payload is not an FMEventData, the cast throws
     * ClassCastException.
     */
    @Override
    public FMEventData getEventSpecificDataIF()
    {
        return (FMEventData) super.getEventSpecificDataIF();
    }
}
