/*
 * Defines the Fibre Channel event types, each binding a numeric mnemonic to an EventTypeData
 * (originator, category, result, priority, state and message) and to an EventListenerData holding
 * listener flags. Categories come from FCEventCategoryIF in this package: initiator creation maps
 * to FC_INITIATOR_CREATE, HBA port resets to FC_TARGET_MODIFY and the NPIV warning to
 * FC_PORT_STATUS. The getters return these three values unchanged through IEventTypeIF.
 */
package com.selsario.skywalk.notificationSystem.events.san.fc;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum FCEventTypeIF implements IEventTypeIF {

	/**
	 * Mnemonics in this enum run from 24000 to 24004 and do not overlap the 24011 to 24014 used by
	 * FCFMEventTypeIF.
	 */
	FC_INITIATOR_CREATE_COMPLETED(
            24000,
            new EventTypeData(EventOriginatorIF.FC,
							          FCEventCategoryIF.FC_INITIATOR_CREATE,
							          EventResultTypeIF.SUCCESS, 
							          EventPriorityIF.LOW,
							          EventStateIF.COMPLETED,
							          "FC initiator <initiator_name> created successfully."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * A failed create carries an ERROR result and HIGH priority, but its state stays COMPLETED, as
     * for every type in this enum; success or failure is told by the result type.
     */
    FC_INITIATOR_CREATE_FAILED(
            24001,
            new EventTypeData(EventOriginatorIF.FC,
                    FCEventCategoryIF.FC_INITIATOR_CREATE,
                    EventResultTypeIF.ERROR,
                    EventPriorityIF.HIGH,
                    EventStateIF.COMPLETED,
                    "Failed to create FC initiator."),
            new EventListenerData(EventListenerData.LOG_IN_DB)),

    FC_TARGET_RESET_HBA_PORT_COMPLETED(
            24002,
            new EventTypeData(EventOriginatorIF.FC,
                    FCEventCategoryIF.FC_TARGET_MODIFY,
                    EventResultTypeIF.SUCCESS,
                    EventPriorityIF.LOW,
                    EventStateIF.COMPLETED,
                    "HBA port for <target_name> reset successfully."),
            new EventListenerData(EventListenerData.LOG_IN_DB)),

    FC_TARGET_RESET_HBA_PORT_FAILED(
            24003,
            new EventTypeData(EventOriginatorIF.FC,
                    FCEventCategoryIF.FC_TARGET_MODIFY,
                    EventResultTypeIF.ERROR,
                    EventPriorityIF.MEDIUM,
                    EventStateIF.COMPLETED,
                    "Failed to reset the HBA port for <target_name>."),
            new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Combines LOG_IN_DB and ACK_REQUIRED with bitwise OR, making this the only type here whose
     * listener data holds both flags; it is also the only one with a WARNING result.
     */
    FC_TARGET_NPIV_NOT_ENABLED(
            24004,
            new EventTypeData(EventOriginatorIF.FC,
                    FCEventCategoryIF.FC_PORT_STATUS,
                    EventResultTypeIF.WARNING,
                    EventPriorityIF.HIGH,
                    EventStateIF.COMPLETED,
                    "NPIV is not enabled from switch port for FC target ports <target_ports>."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED)),

    /**
     * The lone semicolon ends the constant list, so each entry can keep a trailing comma.
     */
    ;

	private int eventMnemonic;
	private EventTypeData eventTypeData;
	private EventListenerData eventListenerData;
	
	/**
	 * Takes an Integer mnemonic and unboxes it into the int field; each constant passes a literal.
	 */
	FCEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData) {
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
