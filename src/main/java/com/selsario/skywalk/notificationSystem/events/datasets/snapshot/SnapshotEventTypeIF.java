/*
 * Defines the fixed set of snapshot notification event types. Each constant pairs a numeric
 * mnemonic with an EventTypeData descriptor and an EventListenerData flag mask. The descriptor
 * holds the originator, category, result type, priority, lifecycle state and a message template
 * with angle-bracket placeholders such as <snapshot_name>. The mask is built with bitwise OR from
 * the LOG_IN_DB and LOG_AUDIT flags, and 0 sets none. The constants cover create, delete, clone
 * and rollback in started, in-progress, failed and completed forms, and the three overrides return
 * the values each constant was declared with.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.snapshot;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * Mnemonics run from 48000 to 48014 with no repeats, so a new constant needs an unused number.
 * values() and ordinal() follow declaration order, so inserting a constant mid-list shifts the
 * ordinal of every constant after it. The creation in-progress type, 48014, is declared last,
 * apart from the other creation types.
 */
public enum SnapshotEventTypeIF implements IEventTypeIF {

		//Snapshot Creation events
		SNAPSHOT_CREATED_SUCCESSFULLY(48000,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_CREATE,
						EventResultTypeIF.INFORMATION,
						EventPriorityIF.LOW,
						EventStateIF.COMPLETED,
						"Snapshot '<snapshot_name>' is created successfully."),
				new EventListenerData(EventListenerData.LOG_IN_DB
						| EventListenerData.LOG_AUDIT)
				),
		
		/**
		 * Creation, clone and rollback failures all use ERROR, HIGH priority and FAILED state, and
		 * set both LOG_IN_DB and LOG_AUDIT. Their successful counterparts stay at LOW or MEDIUM
		 * priority.
		 */
		SNAPSHOT_CREATION_FAILED(48001,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_CREATE,
						EventResultTypeIF.ERROR,
						EventPriorityIF.HIGH,
						EventStateIF.FAILED,
						"Failed to create snapshot '<snapshot_name>'."),
				new EventListenerData(EventListenerData.LOG_IN_DB
						| EventListenerData.LOG_AUDIT)
				),
		
		//Snapshot Deletion events
		
		SNAPSHOT_DELETE_STARTED(48002,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_DELETE,
						EventResultTypeIF.INFORMATION,
						EventPriorityIF.LOW,
						EventStateIF.STARTED,
						"Snapshot '<snapshot_name>' deletion has started."),
				new EventListenerData(0)
				),
		
		
		/**
		 * In-progress templates end with a <progress_message> placeholder. Like the started types,
		 * this one passes mask 0, so none of the LOG flags are set.
		 */
		SNAPSHOT_DELETE_IN_PROGRESS(48003,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_DELETE,
						EventResultTypeIF.INFORMATION,
						EventPriorityIF.LOW,
						EventStateIF.IN_PROGRESS,
						"Snapshot '<snapshot_name>' deletion is in progress. <progress_message>."),
				new EventListenerData(0)
				),
				
		/**
		 * Deletion success is reported with the SUCCESS result type, whereas creation success
		 * (48000) uses INFORMATION.
		 */
		SNAPSHOT_DELETED_SUCCESSFULLY(48004,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_DELETE,
						EventResultTypeIF.SUCCESS,
						EventPriorityIF.LOW,
						EventStateIF.COMPLETED,
						"Snapshot '<snapshot_name>' deleted successfully."),
				new EventListenerData(EventListenerData.LOG_IN_DB
						| EventListenerData.LOG_AUDIT)
				),
		
		/**
		 * Only LOG_IN_DB is set here, while every other failure type in this enum also sets
		 * LOG_AUDIT.
		 */
		SNAPSHOT_DELETE_FAILED(48005,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_DELETE,
						EventResultTypeIF.ERROR,
						EventPriorityIF.HIGH,
						EventStateIF.FAILED,
						"Failed to delete snapshot '<snapshot_name>'."),
				new EventListenerData(EventListenerData.LOG_IN_DB)
				),
		
		//Snapshot Cloning events
	
		SNAPSHOT_CLONE_STARTED(48006,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_CLONE,
						EventResultTypeIF.INFORMATION,
						EventPriorityIF.LOW,
						EventStateIF.STARTED,
						"Creation of clone '<clone_name>' of snapshot '<snapshot_name>' has started."),
				new EventListenerData(0)
				),
					
		/**
		 * Clone templates need both <clone_name> and <snapshot_name> values.
		 */
		SNAPSHOT_CLONE_PROGRESS(48007,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_CLONE,
						EventResultTypeIF.INFORMATION,
						EventPriorityIF.LOW,
						EventStateIF.IN_PROGRESS,
						"Clone '<clone_name>' of snapshot '<snapshot_name>' is in progress. <progress_message>."),
				new EventListenerData(0)
				),
				
		/**
		 * This template names only the snapshot, unlike the other clone messages, which also carry
		 * <clone_name>.
		 */
		SNAPSHOT_CLONING_FAILED(48008,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_CLONE,
						EventResultTypeIF.ERROR,
						EventPriorityIF.HIGH,
						EventStateIF.FAILED,
						"Failed to create clone for snapshot '<snapshot_name>'."),
				new EventListenerData(EventListenerData.LOG_IN_DB
						| EventListenerData.LOG_AUDIT)
				),
					
		SNAPSHOT_CLONE_COMPLETED(48009,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_CLONE,
						EventResultTypeIF.SUCCESS,
						EventPriorityIF.LOW,
						EventStateIF.COMPLETED,
						"Created a clone '<clone_name>' for snapshot '<snapshot_name>'."),
				new EventListenerData(EventListenerData.LOG_IN_DB
						| EventListenerData.LOG_AUDIT)
				),
			//Snapshot Rollback events
			
		SNAPSHOT_ROLLBACK_STARTED(48010,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_ROLLBACK,
						EventResultTypeIF.INFORMATION,
						EventPriorityIF.LOW,
						EventStateIF.STARTED,
						"Rollback has started for <data_type> '<datastore>' to snapshot '<snapshot_name>'."),
				new EventListenerData(0)
				),
					
		/**
		 * Rollback templates add <data_type> and <datastore> placeholders alongside
		 * <snapshot_name>.
		 */
		SNAPSHOT_ROLLBACK_IN_PROGRESS(48011,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_ROLLBACK,
						EventResultTypeIF.INFORMATION,
						EventPriorityIF.LOW,
						EventStateIF.IN_PROGRESS,
						"Rollback in progress for <data_type> '<datastore>' to snapshot '<snapshot_name>'. <progress_message>."),
				new EventListenerData(0)
				),
				
		SNAPSHOT_ROLLBACK_FAILED(48012,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_ROLLBACK,
						EventResultTypeIF.ERROR,
						EventPriorityIF.HIGH,
						EventStateIF.FAILED,
						"Failed to rollback <data_type> '<datastore>' to snapshot '<snapshot_name>'."),
				new EventListenerData(EventListenerData.LOG_IN_DB
						| EventListenerData.LOG_AUDIT)
				),
					
		/**
		 * This is the only completed type at MEDIUM priority; all other completed types use LOW.
		 */
		SNAPSHOT_ROLLBACK_COMPLETED(48013,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_ROLLBACK,
						EventResultTypeIF.SUCCESS,
						EventPriorityIF.MEDIUM,
						EventStateIF.COMPLETED,
						"Snapshot rollback completed for <data_type> '<datastore>' to snapshot '<snapshot_name>'."),
				new EventListenerData(EventListenerData.LOG_IN_DB
						| EventListenerData.LOG_AUDIT)
				),
						
		/**
		 * This constant belongs to SNAPSHOT_CREATE. Unlike the other in-progress types, its mask
		 * sets both LOG_IN_DB and LOG_AUDIT, and its template has no <progress_message>.
		 */
		SNAPSHOT_CREATION_IN_PROGRESS(48014,
				new EventTypeData(
						EventOriginatorIF.SNAPSHOT,
						SnapshotEventCategoryIF.SNAPSHOT_CREATE,
						EventResultTypeIF.INFORMATION,
						EventPriorityIF.LOW,
						EventStateIF.IN_PROGRESS,
						"Snapshot '<snapshot_name>' creation is in progress."),
				new EventListenerData(EventListenerData.LOG_IN_DB
						| EventListenerData.LOG_AUDIT)
				);
	
	/**
	 * These fields are set once per constant by the constructor and only read back by the
	 * IEventTypeIF getters.
	 */
	private int eventMnemonic;
	private EventListenerData eventListenerSpecificData;
	private EventTypeData eventTypeData;
	
	/**
	 * The Integer mnemonic is unboxed into the int field. Every constant passes an int literal, so
	 * no null reaches it.
	 */
	private SnapshotEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerSpecificData) {
		this.eventMnemonic = eventMnemonic;
		this.eventTypeData = eventTypeData;
		this.eventListenerSpecificData = eventListenerSpecificData;
	}

	/**
	 * Returns the number given at declaration, for example 48005 for SNAPSHOT_DELETE_FAILED.
	 */
	@Override
	public int getEventTypeMnemonic() {
		return this.eventMnemonic;
	}

	@Override
	public EventTypeData getEventTypeData() {
		return this.eventTypeData;
	}

	/**
	 * Returns the EventListenerData instance stored for this constant, so repeated calls on the
	 * same constant give the same object.
	 */
	@Override
	public EventListenerData getEventTypeListenerData() {
		return this.eventListenerSpecificData;
	}
}
