/*
 * Defines each volume notification event type as an enum constant that bundles a numeric mnemonic,
 * an EventTypeData and an EventListenerData. The EventTypeData ties the volume originator to a
 * VolumeEventCategoryIF category, a result type, a priority, a state and a message template that
 * uses tokens such as <volume_name>. The listener data is a bit mask built by OR-ing
 * EventListenerData flags. Mnemonics run from 54000 to 54015 without repeats, but declaration
 * order does not follow them, so ordinal and mnemonic diverge from the non-optimal block size
 * entry onward.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.volume;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum VolumeEventTypeIF implements IEventTypeIF 
{

	/**
	 * Successful creation is flagged for both LOG_IN_DB and LOG_AUDIT.
	 */
	VOLUME_CREATED_SUCCESSFULLY 
	    (54000,
			new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_CREATE, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED, "LUN '<volume_name>' is created successfully."), 
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
	
	/**
	 * The start and progress states of a deletion pass a zero mask, so no listener flag is set for
	 * them.
	 */
	VOLUME_DELETE_STARTED 
	    (54001,
			new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_DELETE, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.STARTED, "LUN '<volume_name>' deletion has started."), new EventListenerData(0)),

	/**
	 * The template also holds a <progress_message> token for the progress text.
	 */
	VOLUME_DELETE_IN_PROGRESS
		(54002,
			new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_DELETE, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.IN_PROGRESS, "LUN '<volume_name>' deletion is in progress. <progress_message>"), new EventListenerData(0)),

	/**
	 * Start, progress, completion, failure and marking of a deletion all share the VOLUME_DELETE
	 * category and differ by state and result.
	 */
	VOLUME_DELETE_COMPLETED 
	    (54003,
			new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_DELETE, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED, "LUN '<volume_name>' deleted successfully."), new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

	/**
	 * Failure raises the priority to HIGH and uses the ERROR result with the FAILED state.
	 */
	VOLUME_DELETE_FAILED 
	    (54004,
			new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_DELETE, EventResultTypeIF.ERROR, EventPriorityIF.HIGH, EventStateIF.FAILED, "Failed to delete LUN '<volume_name>'."), new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

	/**
	 * The warning and critical threshold events, plus quota exhaustion, share the usage-exceeded
	 * category and set the ALL mask; the warning and critical templates carry a <threshold> token.
	 */
	VOLUME_EXCEED_THRESHOLD_WARNING
	    (54005,
			new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_USAGE_EXCEED_THRESHOLD, EventResultTypeIF.WARNING, EventPriorityIF.HIGH, EventStateIF.COMPLETED, "Space usage for LUN '<volume_name>' exceeded the warning threshold of <threshold>%."), new EventListenerData(EventListenerData.ALL)),


	/**
	 * Exhausted space is reported as an ERROR at CRITICAL priority in the FAILED state, unlike the
	 * threshold warnings, which are COMPLETED.
	 */
	VOLUME_QUOTA_FINISHED
	    (54006,
			new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_USAGE_EXCEED_THRESHOLD, EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL, EventStateIF.FAILED, "The LUN '<volume_name>' used its maximum space."), new EventListenerData(EventListenerData.ALL)),

	/**
	 * Modification, view addition and view modification use MEDIUM priority, while view removal
	 * drops to LOW.
	 */
	VOLUME_MODIFIED
	    (54007,
		new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_MODIFY, EventResultTypeIF.SUCCESS, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "Properties of the LUN <volume_name> are modified successfully."),
		new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
		
	VOLUME_VIEW_ADDED
	    (54008, 
		new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_VIEW, EventResultTypeIF.SUCCESS, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "LUN <volume_name> has a view added."), 
		new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
		
	/**
	 * This template writes the volume name without quotes, like the other view and modify
	 * templates.
	 */
	VOLUME_VIEW_DELETED
	    (54009,
		new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_VIEW, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED, "LUN <volume_name> has a view removed."), 
		new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
         
        /**
         * Marking for deletion is the only constant whose mask is LOG_AUDIT alone.
         */
        VOLUME_MARKED_FOR_DELETE
            (54010,
                new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_DELETE, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.COMPLETED, "The LUN '<volume_name>' is marked for deletion."), new EventListenerData(EventListenerData.LOG_AUDIT)),       
       
	/**
	 * Raised when a view of a LUN is modified.             */
	VOLUME_VIEW_MODIFIED
	    (54011,
		new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_VIEW, EventResultTypeIF.SUCCESS, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "LUN: <volume_name> has a view modified."), 
	    new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
             
        /**
         * Raised when a LUN is created with a block size below 16KB.      */
        VOLUME_CREATED_WITH_NON_OPTIMAL_BLOCK_SIZE
            (54015,
                new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_CREATE, EventResultTypeIF.SUCCESS, EventPriorityIF.MEDIUM,
                        EventStateIF.COMPLETED, "The LUN '<volume_name>' is created with non-optimal block size (<16KB)."),
                new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),             

        /**
         * Declared after 54015 yet numbered 54012; it differs from the plain warning only in its
         * CRITICAL priority and its template wording.
         */
        VOLUME_EXCEED_THRESHOLD_CRITICAL_WARNING 
            (54012,
                new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_USAGE_EXCEED_THRESHOLD, EventResultTypeIF.WARNING, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED, "Space usage for LUN '<volume_name>' exceeded the critical threshold of <threshold>%."), new EventListenerData(EventListenerData.ALL)),

	/**
	 * Raised when a LUN comes back online.    */
	VOLUME_ONLINE
	    (54013,
		new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_STATUS, EventResultTypeIF.WARNING, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED, "LUN '<volume_name>' came back online."), 
	    new EventListenerData(EventListenerData.ALL)),
	
	/**
	 * Raised when a LUN goes offline. */
	VOLUME_OFFLINE
	    (54014,
		new EventTypeData(EventOriginatorIF.VOLUME, VolumeEventCategoryIF.VOLUME_STATUS, EventResultTypeIF.WARNING, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED, "LUN '<volume_name>' went offline."), 
	    new EventListenerData(EventListenerData.ALL));
     
     

	/**
	 * All three fields are set once in the constructor and have no setters: the numeric
	 * identifier, the descriptive attributes and the listener mask.
	 */
	private int                eventMnemonic;
	private EventTypeData      eventTypeData;
	private EventListenerData  eventListenerData;

	/**
	 * The boxed Integer mnemonic is unboxed into the int field when it is assigned.
	 */
	VolumeEventTypeIF(Integer eventMnemonic,
	                 EventTypeData   eventTypeData,
	                 EventListenerData eventListenerData) {
		this.eventMnemonic 	   = eventMnemonic;
		this.eventTypeData      = eventTypeData;
		this.eventListenerData  = eventListenerData;
	}
        
	/**
	 * These three getters implement IEventTypeIF and return the values exactly as they were passed
	 * to the constructor.
	 */
	public int getEventTypeMnemonic() {
		return(eventMnemonic);
	}

	public EventTypeData getEventTypeData() {
		return(this.eventTypeData);
	}

	public EventListenerData getEventTypeListenerData() {
		return(this.eventListenerData);
	}
}
