package com.selsario.skywalk.notificationSystem.events.service;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

/**
 * Event Interface for Service related events.
 */
public class ServiceEventIF extends NotificationEventIF {

    /**
     * @return ServiceEventData an object of NotificationEventSpecificIF
     */
    @Override
    public ServiceEventData getEventSpecificDataIF() {
        // The cast throws ClassCastException unless the stored data is a ServiceEventData. A null
        // value passes through as null.
        return (ServiceEventData) super.getEventSpecificDataIF();
    }
}
