package com.selsario.skywalk.notificationSystem.events.common;

/**
 * This interface will be extended by all event types.
 *
 */
public interface IEventTypeIF {
    /**
     * Returns an int, while EventOriginatorIF mnemonics are strings such as "POL".
     */
    int getEventTypeMnemonic();

    /**
     * Holds the metadata shared by all events of this type; see EventTypeData.
     */
    EventTypeData getEventTypeData();
    
    /**
     * Returns Listener data of respective event.
     */
    EventListenerData getEventTypeListenerData();
}
