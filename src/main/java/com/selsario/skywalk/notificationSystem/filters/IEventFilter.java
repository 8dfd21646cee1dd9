package com.selsario.skywalk.notificationSystem.filters;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.listeners.common.INotificationListener;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;

import java.util.List;
import java.util.Map;

/**
 * Interface for all event filters.
 */
public interface IEventFilter {

    /**
     * Check if the event needs to be send to the listeners or not depending on the implementation
     * of filters.
     * @param eventIF Event IF to check for.
     * @param listeners List of listeners to check for.
     * @return Map of listener id to disposition for all listeners.
     * @throws Exception any possible exception
     */
    Map<ListenerID, Boolean> shouldProcessEvent(IEventIF eventIF, List<INotificationListener> listeners)
            throws Exception;

    /**
     * Unique name for every event filter.
     *
     * @return the Filter name
     */
    public String getFilterName();

}
