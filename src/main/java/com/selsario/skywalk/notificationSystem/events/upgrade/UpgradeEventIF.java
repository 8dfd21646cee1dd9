/*
 * Narrows the inherited payload and event-type accessors to their upgrade-specific types.
 */
package com.selsario.skywalk.notificationSystem.events.upgrade;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class UpgradeEventIF extends NotificationEventIF {

    /**
     * Returns Event specific data
     *
     * @return Upgrade Event Specific Data
     */
    @Override
    public UpgradeEventData getEventSpecificDataIF() {
        // The cast throws ClassCastException if the event was given payload data of any other
        // class.
        return (UpgradeEventData) super.getEventSpecificDataIF();
    }

    @Override
    public UpgradeEventTypeIF getEventType() {
        // Any event type that is not an UpgradeEventTypeIF fails this cast at runtime.
        return (UpgradeEventTypeIF) super.getEventType();
    }
}
