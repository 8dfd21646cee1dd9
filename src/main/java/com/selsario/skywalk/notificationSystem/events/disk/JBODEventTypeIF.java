/*
 * Lists disk-originated event types for JBOD enclosures, each binding a numeric mnemonic to its
 * type metadata and listener settings, which the IEventTypeIF getters expose. The one constant is
 * a critical-priority warning whose message reports JBOD information differing across HA
 * controllers.
 */
package com.selsario.skywalk.notificationSystem.events.disk;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum JBODEventTypeIF implements IEventTypeIF {

    /**
     * The message text carries the literal token <chasis-serial>, which nothing in this enum fills
     * in, and the listener data is built with EventListenerData.ALL.
     */
    JBOD_INFO_MISMATCH(22011,
			   new EventTypeData(EventOriginatorIF.DISK, DiskEventCategoryIF.JBOD_ERROR, EventResultTypeIF.WARNING,
					     EventPriorityIF.CRITICAL, EventStateIF.COMPLETED, "JBOD Information mismatch across ha controllers for jbod with chasis serial: <chasis-serial>."),
			   new EventListenerData(EventListenerData.ALL));
    
    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerSpecificData;

    /**
     * Values are stored as given and never reassigned, so each getter returns the constant's
     * construction arguments.
     */
    JBODEventTypeIF(int eventMnemonic, EventTypeData eventTypeData,
	EventListenerData eventListenerSpecificData) {
	this.eventMnemonic = eventMnemonic;
	this.eventTypeData = eventTypeData;
	this.eventListenerSpecificData = eventListenerSpecificData;
    }

    @Override
    public int getEventTypeMnemonic() {
	return eventMnemonic;
    }

    @Override
    public EventTypeData getEventTypeData() {
	return this.eventTypeData;
    }

    @Override
    public EventListenerData getEventTypeListenerData() {
	return this.eventListenerSpecificData;
    }

}
