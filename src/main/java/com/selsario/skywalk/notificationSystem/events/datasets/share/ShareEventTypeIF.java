/*
 * Defines the fixed set of share-related notification event types. Each constant pairs a numeric
 * mnemonic with an EventTypeData and an EventListenerData. The EventTypeData holds the originator,
 * category, result, priority, state and message text, and the EventListenerData is built from bit
 * flags. The constructor only stores these three values and the three overridden getters hand them
 * back, so code working through IEventTypeIF reads everything from the constant itself. Mnemonics
 * run from 46000 to 46016 in declaration order with no gaps, and every constant uses the SHARE
 * originator.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.share;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * Event type mnemonic are assigned serially, 
 * Event type mnemonics should be unique.
 *
 */
public enum ShareEventTypeIF 
	implements IEventTypeIF {

	/**
	 * The listener value is a bit mask: LOG_IN_DB | LOG_AUDIT sets both flags in one int, the same
	 * pairing used by the other successful create and modify events and by SHARE_DELETED.
	 */
	SHARE_CREATED_SUCCESSFULLY			(46000, 
										 new EventTypeData(	EventOriginatorIF.SHARE
															, ShareEventCategoryIF.SHARE_CREATE
															, EventResultTypeIF.SUCCESS
															, EventPriorityIF.LOW
															, EventStateIF.COMPLETED
															, "Share '<share_name>' is created successfully."),
										new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
									
	/**
	 * The SHARE_DELETE constants cover deletion started, in progress, failed, done and marked for
	 * deletion, and differ in result, priority and state. The started and in-progress ones pass 0,
	 * so no listener flag bit is set.
	 */
	SHARE_DELETION_STARTED				(46001,
										 new EventTypeData( EventOriginatorIF.SHARE
															, ShareEventCategoryIF.SHARE_DELETE
															, EventResultTypeIF.INFORMATION
															, EventPriorityIF.LOW
															, EventStateIF.STARTED
															, "Share '<share_name>' deletion has started."),
										 new EventListenerData(0)),
															
	/**
	 * Its text holds a second angle-bracket token, <progress_message>, in addition to
	 * <share_name>.
	 */
	SHARE_DELETION_IN_PROGRESS			(46002, 
										 new EventTypeData( EventOriginatorIF.SHARE
															, ShareEventCategoryIF.SHARE_DELETE
															, EventResultTypeIF.INFORMATION
															, EventPriorityIF.LOW
															, EventStateIF.IN_PROGRESS
															, "Share '<share_name>' deletion is in progress. <progress_message>."),
										 new EventListenerData(0)),
															
	/**
	 * This is the only deletion event with HIGH priority, result ERROR and state FAILED. It sets
	 * LOG_IN_DB alone, without the LOG_AUDIT bit that SHARE_DELETED adds.
	 */
	SHARE_DELETION_FAILED				(46003, 									
										 new EventTypeData( EventOriginatorIF.SHARE
															, ShareEventCategoryIF.SHARE_DELETE
															, EventResultTypeIF.ERROR
															, EventPriorityIF.HIGH
															, EventStateIF.FAILED
															, "Failed to delete share '<share_name>'."),
										new EventListenerData(EventListenerData.LOG_IN_DB)),
														
	SHARE_DELETED					    (46004, 
										 new EventTypeData( EventOriginatorIF.SHARE
															, ShareEventCategoryIF.SHARE_DELETE
															, EventResultTypeIF.SUCCESS
															, EventPriorityIF.LOW
															, EventStateIF.COMPLETED
															, "Share '<share_name>' deleted successfully."),
										new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
												
	/**
	 * The warning (46005) and critical-warning (46010) threshold events share the category, result
	 * WARNING, state COMPLETED and the ALL listener constant. Only the priority, HIGH versus
	 * CRITICAL, and the wording tell them apart.
	 */
	SHARE_EXCEED_THRESHOLD_WARNING		(46005, 									
									 	 new EventTypeData( 	EventOriginatorIF.SHARE
																, ShareEventCategoryIF.SHARE_USAGE_EXCEED_THRESHOLD
																, EventResultTypeIF.WARNING
																, EventPriorityIF.HIGH
																, EventStateIF.COMPLETED
																, "Space usage for the share '<share_name>' exceeded warning threshold of <threshold>%."),
									 	new EventListenerData(EventListenerData.ALL)),										 	

	/**
	 * Reaching the quota reuses the SHARE_USAGE_EXCEED_THRESHOLD category, but is marked as result
	 * ERROR, priority CRITICAL and state FAILED.
	 */
	SHARE_QUOTA_FINISHED				(46006,
										 new EventTypeData( 	EventOriginatorIF.SHARE
																, ShareEventCategoryIF.SHARE_USAGE_EXCEED_THRESHOLD
																, EventResultTypeIF.ERROR
																, EventPriorityIF.CRITICAL
																, EventStateIF.FAILED
																, "The share '<share_name>' reached its quota limit."),											 
									 	new EventListenerData(EventListenerData.ALL)),

	/**
	 * The NFS, SMB and user ACL constants further down use the same SHARE_MODIFY category, MEDIUM
	 * priority and flags as this one, and differ only in mnemonic and text.
	 */
	SHARE_MODIFIED						(46007, 
										 new EventTypeData( 	EventOriginatorIF.SHARE
																, ShareEventCategoryIF.SHARE_MODIFY
																, EventResultTypeIF.SUCCESS
																, EventPriorityIF.MEDIUM
																, EventStateIF.COMPLETED
																, "Properties of the share '<share_name>' are modified successfully."),
										 new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
												
	/**
	 * Marking for deletion sets only LOG_AUDIT, unlike the completed create and delete events,
	 * which also set LOG_IN_DB.
	 */
	SHARE_MARKED_FOR_DELETION			(46008, 
										 new EventTypeData( EventOriginatorIF.SHARE
															, ShareEventCategoryIF.SHARE_DELETE
															, EventResultTypeIF.INFORMATION
															, EventPriorityIF.LOW
															, EventStateIF.COMPLETED
															, "The share '<share_name>' is marked for deletion."),
										 new EventListenerData(EventListenerData.LOG_AUDIT)),
												
	/**
	 * This event falls under SHARE_CREATE with result SUCCESS but MEDIUM priority, one step above
	 * a normal creation. The "(<16KB)" in its text is literal wording, not a closed token like
	 * <share_name>.
	 */
	SHARE_CREATED_WITH_NON_OPTIMAL_BLOCK_SIZE		(46009,
													 new EventTypeData( EventOriginatorIF.SHARE
																		, ShareEventCategoryIF.SHARE_CREATE
																		, EventResultTypeIF.SUCCESS
																		, EventPriorityIF.MEDIUM
																		, EventStateIF.COMPLETED
																		, "The share '<share_name>' is created with non-optimal block size (<16KB)."),
														 new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),														
												
	SHARE_EXCEED_THRESHOLD_CRITICAL_WARNING		(46010, 									 		
									 			 new EventTypeData( 	EventOriginatorIF.SHARE
																			, ShareEventCategoryIF.SHARE_USAGE_EXCEED_THRESHOLD
																			, EventResultTypeIF.WARNING
																			, EventPriorityIF.CRITICAL
																			, EventStateIF.COMPLETED
																			, "Space usage for the share '<share_name>' exceeded critical threshold of <threshold>%."),
									 			 new EventListenerData(EventListenerData.ALL)),

	SHARE_NFS_ACL_MODIFIED				(46011,  
										 new EventTypeData( EventOriginatorIF.SHARE
															, ShareEventCategoryIF.SHARE_MODIFY
															, EventResultTypeIF.SUCCESS
															, EventPriorityIF.MEDIUM
															, EventStateIF.COMPLETED
															, "NFS Network ACL settings for the share '<share_name>' were modified successfully."),
										 new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

	SHARE_SMB_ACL_MODIFIED				(46012,  
										 new EventTypeData( EventOriginatorIF.SHARE
															, ShareEventCategoryIF.SHARE_MODIFY
															, EventResultTypeIF.SUCCESS
															, EventPriorityIF.MEDIUM
															, EventStateIF.COMPLETED
															, "SMB Network ACL settings for the share '<share_name>' were modified successfully."),
										 new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

	SHARE_USER_ACL_MODIFIED		(46013, 
										 new EventTypeData( EventOriginatorIF.SHARE
															, ShareEventCategoryIF.SHARE_MODIFY
															, EventResultTypeIF.SUCCESS
															, EventPriorityIF.MEDIUM
															, EventStateIF.COMPLETED
															, "User ACL settings for the share '<share_name>' were modified successfully."),
										 new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
												
	/**
	 * The user and group quota variants mirror 46005, 46006 and 46010 in category, result,
	 * priority and state, and add <type> and <user_group> tokens to the text.
	 */
	SHARE_USERGROUPQUOTA_EXCEED_THRESHOLD_WARNING			(46014, 
														 new EventTypeData( 	EventOriginatorIF.SHARE
																						, ShareEventCategoryIF.SHARE_USAGE_EXCEED_THRESHOLD
																						, EventResultTypeIF.WARNING
																						, EventPriorityIF.HIGH
																						, EventStateIF.COMPLETED
																						, "<type> '<user_group>' space usage for the share '<share_name>' exceeded warning threshold of <threshold>%."),
															 new EventListenerData(EventListenerData.ALL)),

	SHARE_USERGROUPQUOTA_FINISHED								(46015,
														 new EventTypeData( 	EventOriginatorIF.SHARE
																						, ShareEventCategoryIF.SHARE_USAGE_EXCEED_THRESHOLD
																						, EventResultTypeIF.ERROR
																						, EventPriorityIF.CRITICAL
																						, EventStateIF.FAILED
																						, "<type> '<user_group>' reached its quota limit for the share '<share_name>'"),											 
															 new EventListenerData(EventListenerData.ALL)),

	/**
	 * The last constant ends with a semicolon, which the enum needs before its constructor and
	 * members. A new constant goes before it, after a comma, with the next free mnemonic, 46017.
	 */
	SHARE_USERGROUPQUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING		(46016, 									 		
														 			 new EventTypeData( 	EventOriginatorIF.SHARE
																							, ShareEventCategoryIF.SHARE_USAGE_EXCEED_THRESHOLD
																							, EventResultTypeIF.WARNING
																							, EventPriorityIF.CRITICAL
																							, EventStateIF.COMPLETED
																							, "<type> '<user_group>' space usage for the share '<share_name>' exceeded critical threshold of <threshold>%."),
														 			 new EventListenerData(EventListenerData.ALL));

	///////////////////////////////////////////////////////////////////////////// Constructor
	private ShareEventTypeIF(int eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerSpecificData) {
		// An enum constructor runs once per constant when the class initializes, so each constant
		// gets its three values here. Nothing in the enum reassigns them later, even though the
		// fields are not final.
		this.eventMnemonic = eventMnemonic;
		this.eventTypeData = eventTypeData;
		this.eventListenerSpecificData = eventListenerSpecificData;
	}

	///////////////////////////////////////////////////////////////////////////// Methods

	/**
	 * get the mnemonic of a predefined SystemEvent
	 * 
	 * @return eventMnemonic
	 */
	@Override
	public int getEventTypeMnemonic(){
		return eventMnemonic;
	}

	/**
	 * Returns the stored reference, not a copy, so every caller gets the same EventTypeData
	 * instance for this constant.
	 */
	@Override
	public EventTypeData getEventTypeData(){
		return eventTypeData;
	}
	
	/**
	 * Likewise returns the shared listener object; the getter name differs from the field name
	 * eventListenerSpecificData.
	 */
	@Override
	public EventListenerData getEventTypeListenerData(){
		return eventListenerSpecificData;
	}
	
	///////////////////////////////////////////////////////////////////////////// Member variables	
	private int eventMnemonic;	
	private	EventTypeData  eventTypeData; // Basic properties of the event 
	/**
	 * Holds the flag mask chosen per constant, e.g. LOG_IN_DB | LOG_AUDIT, ALL or 0.
	 */
	private EventListenerData eventListenerSpecificData;	
}
