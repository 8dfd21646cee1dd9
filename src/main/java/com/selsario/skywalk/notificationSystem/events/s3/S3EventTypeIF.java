/*
 * Defines the fixed set of cloud backup, restore, dataset-delete and snapshot-delete event types.
 * Each constant binds a numeric mnemonic to an EventTypeData and an EventListenerData. The
 * EventTypeData holds the originator, category, result type, priority, state and a message
 * template with one <?> placeholder. The EventListenerData holds flags that choose where the event
 * is recorded. The constants are built once through the enum constructor and read back through the
 * IEventTypeIF getters, so a caller gets everything about an event by picking a constant.
 * Mnemonics rise by one from 45001 to 45027 in declaration order.
 */
package com.selsario.skywalk.notificationSystem.events.s3;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * Constants are grouped by category, with a Javadoc block heading each group. Every FAILED or
 * ABORTED entry has result type ERROR; priority is CRITICAL for run failures and aborts, HIGH for
 * start and delete failures, and MEDIUM only for the not-ready case.
 */
public enum S3EventTypeIF implements IEventTypeIF {

	/**
	 * eventClass = S3
	 * eventCategory = S3_BACKUP_PROCESS_EVENT
	 */
	UNABLE_TO_START_S3_BACKUP(
			45001,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_PROCESS_EVENT,
					EventResultTypeIF.ERROR,
					EventPriorityIF.HIGH,
					EventStateIF.FAILED,
					"Failed to start Cloud Backup from <?>."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	/**
	 * Same state and result type as UNABLE_TO_START_S3_BACKUP but MEDIUM rather than HIGH
	 * priority, marking the failure as temporary; the restore group has no matching constant.
	 */
	S3_BACKUP_NOT_READY(
			45002,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_PROCESS_EVENT,
					EventResultTypeIF.ERROR,
					EventPriorityIF.MEDIUM,
					EventStateIF.FAILED,
					"Temporary failure to start Cloud Backup from <?>."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	/**
	 * Logged to the database only, while S3_BACKUP_RESUMED below shares the STARTED state but is
	 * also audited.
	 */
	S3_BACKUP_STARTED(
			45003,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_PROCESS_EVENT,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.STARTED,
					"Cloud Backup started from <?>."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	/**
	 * LOG_IN_DB and LOG_AUDIT are combined with bitwise OR, so the listener data carries both
	 * flags. The state is STARTED as for S3_BACKUP_STARTED, so only the mnemonic and message tell
	 * a resume apart from a fresh start.
	 */
	S3_BACKUP_RESUMED(
			45004,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_PROCESS_EVENT,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.STARTED,
					"Cloud Backup resumed from <?>."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	/**
	 * Database-only like the start event, unlike the pause, resume, abort, abandon and complete
	 * outcomes, which also set LOG_AUDIT.
	 */
	S3_BACKUP_IN_PROGRESS(
			45005,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_PROCESS_EVENT,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.IN_PROGRESS,
					"Cloud Backup in progress from <?>."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	/**
	 * Carries CRITICAL priority yet, unlike S3_BACKUP_ABORTED, sets only the database flag.
	 */
	S3_BACKUP_FAILED(
			45006,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_PROCESS_EVENT,
					EventResultTypeIF.ERROR,
					EventPriorityIF.CRITICAL,
					EventStateIF.FAILED,
					"Cloud Backup failed from <?>."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	S3_BACKUP_ABORTED(
			45007,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_PROCESS_EVENT,
					EventResultTypeIF.ERROR,
					EventPriorityIF.CRITICAL,
					EventStateIF.ABORTED,
					"Cloud Backup from <?> was aborted."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	/**
	 * The abandoned entries are the only ones with result type ABEND, and they use MEDIUM priority
	 * even though the state is terminal.
	 */
	S3_BACKUP_ABANDONED(
			45008,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_PROCESS_EVENT,
					EventResultTypeIF.ABEND,
					EventPriorityIF.MEDIUM,
					EventStateIF.ABANDONED,
					"Cloud Backup from <?> was abandoned."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	/**
	 * The two paused entries are the only ones with result type WARNING.
	 */
	S3_BACKUP_PAUSED(
			45009,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_PROCESS_EVENT,
					EventResultTypeIF.WARNING,
					EventPriorityIF.LOW,
					EventStateIF.PAUSED,
					"Cloud Backup from <?> has been paused."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	/**
	 * SUCCESS with COMPLETED state, recorded both in the database and in the audit log.
	 */
	S3_BACKUP_COMPLETE(
			45010,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_PROCESS_EVENT,
					EventResultTypeIF.SUCCESS,
					EventPriorityIF.LOW,
					EventStateIF.COMPLETED,
					"Cloud Backup from <?> has completed."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	/**
	 * eventClass = S3
	 * eventCategory = S3_RESTORE_PROCESS_EVENT
	 */
	UNABLE_TO_START_S3_RESTORE(
			45011,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_RESTORE_PROCESS_EVENT,
					EventResultTypeIF.ERROR,
					EventPriorityIF.HIGH,
					EventStateIF.FAILED,
					"Failed to start Cloud Restore to <?>."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	/**
	 * The restore constants copy the backup pattern from here on, minus a not-ready entry, so each
	 * one's mnemonic is its backup counterpart's plus nine; for example, 45003 becomes 45012 and
	 * 45010 becomes 45019.
	 */
	S3_RESTORE_STARTED(
			45012,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_RESTORE_PROCESS_EVENT,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.STARTED,
					"Cloud Restore started to <?>."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	S3_RESTORE_RESUMED(
			45013,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_RESTORE_PROCESS_EVENT,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.STARTED,
					"Cloud Restore resumed to <?>."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	S3_RESTORE_IN_PROGRESS(
			45014,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_RESTORE_PROCESS_EVENT,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.IN_PROGRESS,
					"Cloud Restore in progress to <?>."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	/**
	 * As with backup, a restore failure is CRITICAL but logged to the database only, while an
	 * abort at 45016 is also audited.
	 */
	S3_RESTORE_FAILED(
			45015,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_RESTORE_PROCESS_EVENT,
					EventResultTypeIF.ERROR,
					EventPriorityIF.CRITICAL,
					EventStateIF.FAILED,
					"Cloud Restore failed to <?>."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	S3_RESTORE_ABORTED(
			45016,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_RESTORE_PROCESS_EVENT,
					EventResultTypeIF.ERROR,
					EventPriorityIF.CRITICAL,
					EventStateIF.ABORTED,
					"Cloud Restore to <?> was aborted."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	S3_RESTORE_ABANDONED(
			45017,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_RESTORE_PROCESS_EVENT,
					EventResultTypeIF.ABEND,
					EventPriorityIF.MEDIUM,
					EventStateIF.ABANDONED,
					"Cloud Restore to <?> was abandoned."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	S3_RESTORE_PAUSED(
			45018,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_RESTORE_PROCESS_EVENT,
					EventResultTypeIF.WARNING,
					EventPriorityIF.LOW,
					EventStateIF.PAUSED,
					"Cloud Restore to <?> has been paused."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	S3_RESTORE_COMPLETE(
			45019,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_RESTORE_PROCESS_EVENT,
					EventResultTypeIF.SUCCESS,
					EventPriorityIF.LOW,
					EventStateIF.COMPLETED,
					"Cloud Restore to <?> has completed."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	/**
	 * eventClass = S3
	 * eventCategory = S3_BACKUP_DATASET_DELETE
	 * 
	 * <?> is replaced by dataset name
	 */
	S3_DATASET_DELETE_STARTED(
			45020,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_DATASET_DELETE,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.IN_PROGRESS,
					"Cloud dataset <?> is being deleted."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	/**
	 * Same message and state as S3_DATASET_DELETE_STARTED; the two differ only in mnemonic and in
	 * that only the started entry sets LOG_AUDIT.
	 */
	S3_DATASET_DELETE_IN_PROGRESS(
			45021,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_DATASET_DELETE,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.IN_PROGRESS,
					"Cloud dataset <?> is being deleted."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	/**
	 * Unlike backup and restore completion, delete completion sets only the database flag.
	 */
	S3_DATASET_DELETE_COMPLETE(
			45022,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_DATASET_DELETE,
					EventResultTypeIF.SUCCESS,
					EventPriorityIF.LOW,
					EventStateIF.COMPLETED,
					"Cloud dataset <?> has been deleted."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	S3_DATASET_DELETE_FAILED(
			45023,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_DATASET_DELETE,
					EventResultTypeIF.ERROR,
					EventPriorityIF.HIGH,
					EventStateIF.FAILED,
					"Cloud dataset <?> deletion has failed"),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	/**
	 * eventClass = S3
	 * eventCategory = S3_BACKUP_SNAPSHOT_DELETE
	 * 
	 * <?> is replaced by snapshot name
	 */
	S3_SNAPSHOT_DELETE_STARTED(
			45024,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_SNAPSHOT_DELETE,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.IN_PROGRESS,
					"Cloud snapshot <?> and dependents are being deleted."),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
	),
	/**
	 * Mirrors the dataset delete pair: same text and state as the started entry, without the audit
	 * flag.
	 */
	S3_SNAPSHOT_DELETE_IN_PROGRESS(
			45025,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_SNAPSHOT_DELETE,
					EventResultTypeIF.INFORMATION,
					EventPriorityIF.LOW,
					EventStateIF.IN_PROGRESS,
					"Cloud snapshot <?> and dependents are being deleted."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	/**
	 * Like dataset delete completion, this sets only LOG_IN_DB.
	 */
	S3_SNAPSHOT_DELETE_COMPLETE(
			45026,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_SNAPSHOT_DELETE,
					EventResultTypeIF.SUCCESS,
					EventPriorityIF.LOW,
					EventStateIF.COMPLETED,
					"Cloud snapshot <?> and dependent deletion is complete."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	),
	S3_SNAPSHOT_DELETE_FAILED(
			45027,
			new EventTypeData(
					EventOriginatorIF.S3,
					S3EventCategoryIF.S3_BACKUP_SNAPSHOT_DELETE,
					EventResultTypeIF.ERROR,
					EventPriorityIF.HIGH,
					EventStateIF.FAILED,
					"Cloud snapshot <?> and dependent deletion has failed."),
			new EventListenerData(EventListenerData.LOG_IN_DB)
	);
	
	/**
	 * The constructor takes an Integer, which is unboxed on assignment here, so a null mnemonic
	 * would throw NullPointerException when the enum class initialises.
	 */
	private int								eventMnemonic;
	/**
	 * One instance is created per constant and returned as-is by getEventTypeData, so all callers
	 * share it.
	 */
	private EventTypeData					eventTypeData;
	private EventListenerData				eventListenerData;
	private Class<? extends IErrorCodeIF>	errorCodeIF;

	/**
	 * Runs once for each constant, during class initialisation, in declaration order.
	 */
	private S3EventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData,
			EventListenerData eventListenerData) {
		this.eventMnemonic = eventMnemonic;
		this.eventTypeData = eventTypeData;
		this.eventListenerData = eventListenerData;
	}

	private S3EventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData,
			EventListenerData eventListenerData,
			Class<? extends IErrorCodeIF> errorCodeIF) {
		this.eventMnemonic = eventMnemonic;
		this.eventTypeData = eventTypeData;
		this.eventListenerData = eventListenerData;
		this.errorCodeIF = errorCodeIF;
	}

	
	/**
	 * Returns the number given to the constant, e.g. 45006 for S3_BACKUP_FAILED.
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
	 * Returns the flag holder that decides whether the event goes to the database, the audit log,
	 * or both.
	 */
	@Override
	public EventListenerData getEventTypeListenerData() {
		return this.eventListenerData;
	}

}
