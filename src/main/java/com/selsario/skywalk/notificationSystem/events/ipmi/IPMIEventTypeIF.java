/*
 * Defines each IPMI event type as an enum constant that binds a numeric mnemonic to an
 * EventTypeData and an EventListenerData. The EventTypeData fixes the originator as IPMI, the
 * matching IPMIEventCategoryIF category, the result type, priority, state and a message template.
 * The EventListenerData carries flag constants. Callers read all three through the IEventTypeIF
 * getters, and no code here changes them after construction.
 */
package com.selsario.skywalk.notificationSystem.events.ipmi;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * Every constant except IPMI_POWER_SUPPLY uses only the LOG_IN_DB flag. Angle-bracket tokens in
 * the messages, such as <array_os_name>, are stored as literal text and are not filled in here.
 */
public enum IPMIEventTypeIF implements IEventTypeIF {
	// IPMI threshold events
	IPMI_THRESHOLD(56000,
			new EventTypeData(EventOriginatorIF.IPMI, IPMIEventCategoryIF.IPMI_THRESHOLD, EventResultTypeIF.WARNING,
					EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "An IPMI threshold event has occurred on the <array_os_name> array."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),
	
	/**
	 * This is the only IPMI type with CRITICAL priority and more than one listener flag:
	 * LOG_IN_DB, ACK_REQUIRED and LOG_AUDIT are combined by bitwise OR into one mask.
	 */
	IPMI_POWER_SUPPLY(56001,
			new EventTypeData(EventOriginatorIF.IPMI, IPMIEventCategoryIF.IPMI_POWER_SUPPLY, EventResultTypeIF.WARNING,
					EventPriorityIF.CRITICAL, EventStateIF.COMPLETED, "An IPMI event has occurred for the power supply on the <array_os_name> array."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED | EventListenerData.LOG_AUDIT)),

	IPMI_MEMORY(56002,
			new EventTypeData(EventOriginatorIF.IPMI, IPMIEventCategoryIF.IPMI_MEMORY, EventResultTypeIF.WARNING,
					EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "An IPMI event has occurred for the memory unit on the <array_os_name> array."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),
	
	/**
	 * This is the only IPMI type whose result type is ERROR; its priority stays MEDIUM like the
	 * other types apart from power supply.
	 */
	IPMI_CRITICAL_INTERRUPT(56003,
			new EventTypeData(EventOriginatorIF.IPMI, IPMIEventCategoryIF.IPMI_CRITICAL_INTERRUPT, EventResultTypeIF.ERROR,
					EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "An IPMI critical interrupt was received on the <array_os_name> array."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

	IPMI_TEMPERATURE(56004,
			new EventTypeData(EventOriginatorIF.IPMI, IPMIEventCategoryIF.IPMI_TEMPERATURE, EventResultTypeIF.WARNING,
					EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "An IPMI event has occurred for <array_os_name> array's temperature."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

	IPMI_VOLTAGE(56005,
			new EventTypeData(EventOriginatorIF.IPMI, IPMIEventCategoryIF.IPMI_VOLTAGE, EventResultTypeIF.WARNING,
					EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "An IPMI event has occurred regarding the voltage on the <array_os_name> array."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

	IPMI_CURRENT(56006,
			new EventTypeData(EventOriginatorIF.IPMI, IPMIEventCategoryIF.IPMI_CURRENT, EventResultTypeIF.WARNING,
					EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "An IPMI event has occurred regarding the current on the <array_os_name> array."),
					new EventListenerData(EventListenerData.LOG_IN_DB)),

	IPMI_FAN(56007,
			new EventTypeData(EventOriginatorIF.IPMI, IPMIEventCategoryIF.IPMI_FAN, EventResultTypeIF.WARNING,
					EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "An IPMI event has occurred for the fan on the <array_os_name> array."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

	/**
	 * Its mnemonic is 56015 rather than the next value after 56007, so code that maps mnemonics
	 * must not assume a contiguous range.
	 */
	IPMI_OTHER(56015,
			new EventTypeData(EventOriginatorIF.IPMI, IPMIEventCategoryIF.IPMI_OTHER, EventResultTypeIF.WARNING,
					EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "An unkown IPMI event has occurred on the <array_os_name> array."),
			new EventListenerData(EventListenerData.LOG_IN_DB));
	
	/**
	 * Set once by the constructor and only read afterwards through the getters below.
	 */
	private int eventMnemonic;
	private EventTypeData eventTypeData;
	private EventListenerData eventListenerData;
	
	/**
	 * The Integer mnemonic is unboxed into the int field.
	 */
	private IPMIEventTypeIF(Integer event, EventTypeData eventTypeData, EventListenerData eventListenerData) {
		this.eventMnemonic = event;
		this.eventTypeData = eventTypeData;
		this.eventListenerData = eventListenerData;
	}

	@Override
	public int getEventTypeMnemonic() {
		return this.eventMnemonic;
	}

	@Override
	public EventTypeData getEventTypeData() {
		return this.eventTypeData;
	}

	@Override
	public EventListenerData getEventTypeListenerData() {
		return this.eventListenerData;
	}
}
