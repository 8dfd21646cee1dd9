/*
 * Defines the four ACL migration event types. Each binds a numeric mnemonic to an EventTypeData
 * (originator, ACL_MIGRATION category, result, priority, state and message template) and to an
 * EventListenerData bit mask. The three getters return these per-constant objects unchanged, so
 * every use of one type shares the same instances.
 */
package com.selsario.skywalk.notificationSystem.events.acl;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum ACLEventTypeIF implements IEventTypeIF {

	/**
	 * Angle-bracket tokens such as <dataset_info> are placeholders in the message template. A
	 * listener mask of 0 sets no flag, so it requests no acknowledgement, no database logging and
	 * no audit logging.
	 */
	ACL_MIGRATION_STARTED(20000,
			new EventTypeData(EventOriginatorIF.ACL, ACLEventCategoryIF.ACL_MIGRATION, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.STARTED, "ACL migration started for <dataset_info>."),							
			new EventListenerData(0)),
	ACL_MIGRATION_IN_PROGRESS(20001,
			new EventTypeData(EventOriginatorIF.ACL, ACLEventCategoryIF.ACL_MIGRATION, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.IN_PROGRESS, "ACL migration for <dataset_info> is in progress. <progress_message>."),
			new EventListenerData(0)),
	/**
	 * This is the only constant with listener flags. LOG_IN_DB|LOG_AUDIT is 2|4 = 6, so isLogInDB
	 * and isLogAudit return true and isNeedAck returns false.
	 */
	ACL_MIGRATION_COMPLETED(20002,
			new EventTypeData(EventOriginatorIF.ACL, ACLEventCategoryIF.ACL_MIGRATION, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED, "ACL migration completed for <dataset_info>."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
	/**
	 * Reports COMPLETED state with an INFORMATION result rather than SUCCESS, and its template
	 * takes <share_name> instead of <dataset_info>.
	 */
	ACL_MIGRATION_NOT_REQUIRED(20003,
					new EventTypeData(EventOriginatorIF.ACL, ACLEventCategoryIF.ACL_MIGRATION, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.COMPLETED, "ACL migration is not required for Share: <share_name>."),
					new EventListenerData(0));

	private int eventMnemonic;	
	private EventTypeData eventTypeData;
	private EventListenerData eventListenerSpecificData;
	
	/**
	 * The Integer mnemonic is unboxed into the int field, so a null argument would throw
	 * NullPointerException during enum initialization.
	 */
	ACLEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerSpecificData) {
		this.eventMnemonic = eventMnemonic;
		this.eventTypeData = eventTypeData;
		this.eventListenerSpecificData=eventListenerSpecificData;
	}

	
	public int getEventTypeMnemonic() {
		return eventMnemonic;
	}

	
	public EventTypeData getEventTypeData() {
		return eventTypeData;
	}


	@Override
	public EventListenerData getEventTypeListenerData() {
		return eventListenerSpecificData;
	}

}
