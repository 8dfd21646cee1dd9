package com.selsario.skywalk.notificationSystem.events.upgrade;

import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

/**
 * Container class used specifically to describe upgrade fw events.
 *
 */
public class UpgradeFwEventIF extends NotificationEventIF
{
    @Override
    public FMEventData getEventSpecificDataIF()
    {
        // Throws ClassCastException when the stored payload is anything other than FMEventData.
        return (FMEventData) super.getEventSpecificDataIF();
    }
}
