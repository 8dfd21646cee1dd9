/*
 * Defines the peer-controller event types. Each one ties a mnemonic from 36000 to 36005 to an
 * EventTypeData and to listener flags. The EventTypeData holds originator PEER, a category, a
 * result, a priority, a state and a message template. Every type sets LOG_IN_DB, and only the
 * time-drift type adds ACK_REQUIRED. Callers read these values through the three IEventTypeIF
 * getters.
 */
package com.selsario.skywalk.notificationSystem.events.peer;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum PeerEventTypeIF implements IEventTypeIF {

        PEER_NODE_UP        (36000, new EventTypeData(EventOriginatorIF.PEER, PeerEventCategoryIF.PEER_NODE_HEALTH_STATUS,
                                        EventResultTypeIF.INFORMATION, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
                                        "Controller '<node_name>' is up."),
						new EventListenerData(EventListenerData.LOG_IN_DB)),
                
        /**
         * The only type with state FAILED; all the others are COMPLETED. It is also the only one
         * pairing an ERROR result with CRITICAL priority.
         */
        PEER_NODE_DOWN      (36001, new EventTypeData(EventOriginatorIF.PEER, PeerEventCategoryIF.PEER_NODE_HEALTH_STATUS,
                                        EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL, EventStateIF.FAILED,
                                        "Controller '<node_name>' is down."),
                                        new EventListenerData(EventListenerData.LOG_IN_DB)),

        /**
         * The two Web UI types use the array-status category, and the other four use node health.
         * Their templates hold both '<array_os_name>' and '<node_name>' tokens.
         */
        PEER_INTELLI_FLASH_UP (36002, new EventTypeData(EventOriginatorIF.PEER, PeerEventCategoryIF.PEER_ZEBI_HEALTH_STATUS,
                                        EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
                                        "The <array_os_name> Web UI service is up on: '<node_name>'."),
                                        new EventListenerData(EventListenerData.LOG_IN_DB)),

		/**
		 * A down Web UI service is still reported as INFORMATION, but at HIGH priority, compared
		 * with MEDIUM for the matching up event.
		 */
		PEER_INTELLI_FLASH_DOWN (36003, new EventTypeData(EventOriginatorIF.PEER, PeerEventCategoryIF.PEER_ZEBI_HEALTH_STATUS,
										EventResultTypeIF.INFORMATION, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
										"The <array_os_name> Web UI service is down on '<node_name>'."),
										new EventListenerData(EventListenerData.LOG_IN_DB)),

		/**
		 * The flags are combined with bitwise OR, so this listener data carries both LOG_IN_DB and
		 * ACK_REQUIRED. The template's '<time_difference>' token is a count of seconds, and this
		 * is the only WARNING result in the list.
		 */
		PEER_CONTROLLER_TIME_DRIFT	(36004, new EventTypeData(EventOriginatorIF.PEER, PeerEventCategoryIF.PEER_NODE_HEALTH_STATUS,
                                        EventResultTypeIF.WARNING, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED,
                                        "A time difference of <time_difference> seconds is detected between controllers."),
										new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED)),

        /**
         * Catch-all node-health type with a '<node_name>' token, reported as MEDIUM-priority
         * INFORMATION.
         */
        UNKNOWN_NODE_EVENT 	(36005, new EventTypeData(EventOriginatorIF.PEER, PeerEventCategoryIF.PEER_NODE_HEALTH_STATUS,
                                        EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
                                        "Unknown Event for <node_name>."),
                                        new EventListenerData(EventListenerData.LOG_IN_DB));

    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerData;

    /**
     * Unlike the NVDIMM event types, this constructor takes the mnemonic as a primitive int, so no
     * unboxing takes place.
     */
    private PeerEventTypeIF(int eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData) {
        this.eventMnemonic = eventMnemonic;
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
