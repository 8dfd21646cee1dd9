/*
 * Defines port-level Fibre Channel event types, each tying a mnemonic to an EventTypeData and an
 * EventListenerData that the getters return for IEventTypeIF. All four use the FC_PORT_STATUS
 * category of FCEventCategoryIF in this package. The offline and FCID failure types have state
 * FAILED and pass FMFCError.class as an extra EventTypeData argument, while the online and unknown
 * types have state COMPLETED and omit it.
 */
package com.selsario.skywalk.notificationSystem.events.san.fc;

import com.selsario.skywalk.monitoring.collectors.fm.FMFCError;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum FCFMEventTypeIF implements IEventTypeIF {

    FC_PORT_OFFLINE(24011,
            new EventTypeData(EventOriginatorIF.FC,
                    FCEventCategoryIF.FC_PORT_STATUS,
                    EventResultTypeIF.INFORMATION,
                    EventPriorityIF.HIGH,
                    EventStateIF.FAILED,
                    "FC Port (WWN: <port-wwn>) has gone offline.",
                    FMFCError.class),
            new EventListenerData(EventListenerData.LOG_IN_DB)),

    FC_PORT_ONLINE(24012,
            new EventTypeData(EventOriginatorIF.FC,
                    FCEventCategoryIF.FC_PORT_STATUS,
                    EventResultTypeIF.INFORMATION,
                    EventPriorityIF.HIGH,
                    EventStateIF.COMPLETED,
                    "FC Port (WWN: <port-wwn>) is online."),
            new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * FC_UNKNOWN has MEDIUM priority, the only type in this enum that is not HIGH.
     */
    FC_UNKNOWN(24013,
            new EventTypeData(EventOriginatorIF.FC,
                    FCEventCategoryIF.FC_PORT_STATUS,
                    EventResultTypeIF.INFORMATION,
                    EventPriorityIF.MEDIUM,
                    EventStateIF.COMPLETED,
                    "Unknown FC Event."),
            new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Only this entry adds ACK_REQUIRED to LOG_IN_DB through bitwise OR, and only it has an ERROR
     * result rather than INFORMATION; its message is joined from two string literals at compile
     * time.
     */
    FC_PORT_ID_ACK_FAILURE(24014,
            new EventTypeData(EventOriginatorIF.FC,
                              FCEventCategoryIF.FC_PORT_STATUS,
                              EventResultTypeIF.ERROR,
                              EventPriorityIF.HIGH,
                              EventStateIF.FAILED,
                              "Failed to acquire FCID for the virtual port with WWPN: <port-wwn>. " +
                              "Port will be in offline state.",
                              FMFCError.class),
            new EventListenerData(EventListenerData.LOG_IN_DB|EventListenerData.ACK_REQUIRED)),

    /**
     * The semicolon on its own line closes the constants, so entries can end with a comma.
     */
    ;

    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerData;

    /**
     * Unboxes the Integer mnemonic into an int field; each constant passes a literal between 24011
     * and 24014.
     */
    FCFMEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData) {
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;
    }

    public int getEventTypeMnemonic() {
        return eventMnemonic;
    }

    public EventTypeData getEventTypeData() {
        return this.eventTypeData;
    }

    public EventListenerData getEventTypeListenerData() {
        return this.eventListenerData;
    }
}
