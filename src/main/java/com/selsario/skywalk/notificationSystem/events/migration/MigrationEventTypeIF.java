/*
 * Enumerates the migration event types, one constant for each step of a migration's life. The
 * steps run from configuration through setup and progress, include pause and resume, and end as
 * completed, failed, aborted or abandoned. Each constant binds a mnemonic from 72001 to 72010 to
 * an EventTypeData with MIGRATION as originator and category, a result type, priority, event state
 * and message template. Each also carries an EventListenerData of flag constants. Every constant
 * is built with the three-argument constructor, and its values are read through the IEventTypeIF
 * getters.
 */
package com.selsario.skywalk.notificationSystem.events.migration;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum MigrationEventTypeIF implements IEventTypeIF {

	/**
	 * Configured, completed, aborted and abandoned events add the LOG_AUDIT flag to LOG_IN_DB; the
	 * other constants, MIGRATION_FAILED included, carry LOG_IN_DB alone.
	 */
	MIGRATION_CONFIGURED(72001,
					new EventTypeData(EventOriginatorIF.MIGRATION, MigrationEventCategoryIF.MIGRATION, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW,
							EventStateIF.COMPLETED, "Migration configured for <dataset_type> '<dataset_name>'."),
					new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
				),

	/**
	 * Both setup events have the INITIAL state, so the state alone does not tell "preparing" from
	 * "done"; the mnemonic does.
	 */
	PREPARING_FOR_MIGRATION(72002,
					new EventTypeData(EventOriginatorIF.MIGRATION, MigrationEventCategoryIF.MIGRATION, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW,
							EventStateIF.INITIAL, "Migration setup is being prepared for <dataset_type> '<dataset_name>'."),
					new EventListenerData(EventListenerData.LOG_IN_DB)
				),

	MIGRATION_SETUP_DONE(72003,
					new EventTypeData(EventOriginatorIF.MIGRATION, MigrationEventCategoryIF.MIGRATION, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW,
							EventStateIF.INITIAL, "Migration setup done for <dataset_type> '<dataset_name>'."),
					new EventListenerData(EventListenerData.LOG_IN_DB)
				),

	/**
	 * The template adds a <progress_message> token after the dataset tokens; like the other
	 * tokens, it is stored here as literal text.
	 */
	MIGRATION_IN_PROGRESS(72004,
					new EventTypeData(EventOriginatorIF.MIGRATION, MigrationEventCategoryIF.MIGRATION, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW,
							EventStateIF.IN_PROGRESS, "<dataset_type> '<dataset_name>' migration is in progress. <progress_message>"),
					new EventListenerData(EventListenerData.LOG_IN_DB)
				),

	MIGRATION_COMPLETED(72005,
					new EventTypeData(EventOriginatorIF.MIGRATION, MigrationEventCategoryIF.MIGRATION, EventResultTypeIF.SUCCESS,
							EventPriorityIF.LOW, EventStateIF.COMPLETED, "Migration completed for <dataset_type> '<dataset_name>'."),
					new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
	
	/**
	 * Failed, aborted and abandoned are the only CRITICAL-priority migration types. Failed reports
	 * ERROR while the other two report ABEND, and its template carries a <failure_message> token.
	 */
	MIGRATION_FAILED(72006,
					new EventTypeData(EventOriginatorIF.MIGRATION, MigrationEventCategoryIF.MIGRATION, EventResultTypeIF.ERROR,
							EventPriorityIF.CRITICAL, EventStateIF.FAILED, "Migration failed for <dataset_type> '<dataset_name>'. Reason : <failure_message>."),
							new EventListenerData(EventListenerData.LOG_IN_DB)),
	
	/**
	 * Pause and resume each map to their own event state, with LOW priority and an INFORMATION
	 * result.
	 */
	MIGRATION_PAUSED(72007,
					new EventTypeData(EventOriginatorIF.MIGRATION, MigrationEventCategoryIF.MIGRATION, EventResultTypeIF.INFORMATION,
							EventPriorityIF.LOW, EventStateIF.PAUSED, "<dataset_type> '<dataset_name>' migration is paused."),
							new EventListenerData(EventListenerData.LOG_IN_DB)),
	
	MIGRATION_RESUMED(72008,
					new EventTypeData(EventOriginatorIF.MIGRATION, MigrationEventCategoryIF.MIGRATION, EventResultTypeIF.INFORMATION,
							EventPriorityIF.LOW, EventStateIF.RESUMED, "<dataset_type> '<dataset_name>' migration is resumed."),
							new EventListenerData(EventListenerData.LOG_IN_DB)),
	
	MIGRATION_ABORTED(72009,
					new EventTypeData(EventOriginatorIF.MIGRATION, MigrationEventCategoryIF.MIGRATION, EventResultTypeIF.ABEND,
							EventPriorityIF.CRITICAL, EventStateIF.ABORTED, "<dataset_type> '<dataset_name>' migration is aborted."),
					new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
	
	MIGRATION_ABANDONED(72010,
				new EventTypeData(EventOriginatorIF.MIGRATION, MigrationEventCategoryIF.MIGRATION, EventResultTypeIF.ABEND,
						EventPriorityIF.CRITICAL, EventStateIF.ABANDONED, "<dataset_type> '<dataset_name>' migration is abandoned."),
				new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT));

	/**
	 * Set by the constructors and not changed afterwards anywhere in this enum.
	 */
	private int eventMnemonic;
	private EventTypeData eventTypeData;
	private EventListenerData eventListenerData;
	private Class<? extends IErrorCodeIF> errorCodeIF;
	
	private MigrationEventTypeIF(Integer event, EventTypeData eventTypeData, EventListenerData eventListenerData) {
		this.eventMnemonic = event;
		this.eventTypeData = eventTypeData;
		this.eventListenerData = eventListenerData;
	}

	private MigrationEventTypeIF(Integer event, EventTypeData eventTypeData, EventListenerData eventListenerData,
								 Class<? extends IErrorCodeIF> errorCodeIF) {
		this.eventMnemonic = event;
		this.eventTypeData = eventTypeData;
		this.eventListenerData = eventListenerData;
		this.errorCodeIF = errorCodeIF;
	}

	@Override
	public int getEventTypeMnemonic() {
		return eventMnemonic;
	}

	@Override
	public EventTypeData getEventTypeData() {
		return eventTypeData;
	}

	@Override
	public EventListenerData getEventTypeListenerData() {
		return eventListenerData;
	}
}
