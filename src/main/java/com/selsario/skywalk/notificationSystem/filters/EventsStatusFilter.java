/*
 * Allows or blocks each listener purely by the status configured for the event, delegating the
 * whole decision to the configuration service and holding no state of its own.
 */
package com.selsario.skywalk.notificationSystem.filters;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;
import com.selsario.skywalk.notificationSystem.listeners.common.INotificationListener;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventsStatusFilter implements IEventFilter {

    public static final String NAME ="Event Status";

    @Autowired
    private NotificationConfigurationService notificationConfigurationService;

    @Override
    public Map<ListenerID, Boolean> shouldProcessEvent(IEventIF eventIF, List<INotificationListener> listeners) {
        // The service's map is returned as is, so any listener it omits gets no entry here.
        return notificationConfigurationService.getNotificationStatusMap(eventIF, listeners);
    }

    @Override
    public String getFilterName() {
        return NAME;
    }
}
