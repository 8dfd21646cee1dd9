package com.selsario.skywalk.notificationSystem.events.syncrep;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * Interface listing all possible Synchronous Replication related events.
 * We list the eventMnemonic, the description and various types of actors (internal and external) which can be used,
 * along with the list of listeners which need to be notified.
 */
public enum SyncRepEventTypeIF implements IEventTypeIF {
    /**
     * Listener flags are combined with |, so one entry can name several destinations. Most entries
     * here go only to LOG_IN_DB and LOG_AUDIT. Pair deletion, role reversal and both quorum
     * connectivity events go to ALL.
     */
    SYNC_REP_PAIR_ADDED(82001,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM,
                    EventStateIF.COMPLETED, "Synchronous replication setup is added."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    /**
     * Deletion is reported as SUCCESS with HIGH priority and reaches every listener, while a pair
     * addition is INFORMATION and stays in the database and audit log.
     */
    SYNC_REP_PAIR_DELETED(82002,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.SUCCESS, EventPriorityIF.HIGH,
                    EventStateIF.COMPLETED, "Synchronous replication setup is deleted."),
            new EventListenerData(EventListenerData.ALL)
    ),

    /**
     * Angle-bracket tokens such as <project_name> remain literal text in these descriptions.
     * Nothing in this enum fills them in.
     */
    SYNC_REP_STARTED(82003,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW,
                    EventStateIF.STARTED, "Synchronous replication started for project '<project_name>'."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    /**
     * A stop is a WARNING rather than an ERROR, and its state is COMPLETED, not FAILED.
     */
    SYNC_REP_STOPPED(82004,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.WARNING, EventPriorityIF.HIGH,
                    EventStateIF.COMPLETED, "Synchronous replication stopped for project '<project_name>'."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    /**
     * The description carries two tokens: the project name and a free-form progress message.
     */
    SYNC_REP_IN_PROGRESS(82005,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW,
                    EventStateIF.IN_PROGRESS, "Synchronous replication is in progress for project '<project_name>'. '<progress_message>'"),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    SYNC_REP_ROLE_REVERSED(82006,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.SUCCESS, EventPriorityIF.HIGH,
                    EventStateIF.COMPLETED, "Synchronous replication source role reversed."),
            new EventListenerData(EventListenerData.ALL)
    ),

    SYNC_REP_INSYNC(82007,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW,
                    EventStateIF.COMPLETED, "Synchronous replication is in sync for project '<project_name>'."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    /**
     * Out of sync is the failure counterpart of SYNC_REP_INSYNC. It is HIGH priority and stays in
     * the database and audit log.
     */
    SYNC_REP_OUTOFSYNC(82008,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.ERROR, EventPriorityIF.HIGH,
                    EventStateIF.FAILED, "Synchronous replication is out of sync for project '<project_name>'."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    /**
     * SYNC_REP_DOWN is raised to CRITICAL but, unlike the quorum connectivity failure, is not sent
     * to ALL listeners.
     */
    SYNC_REP_DOWN(82009,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL,
                    EventStateIF.FAILED, "Synchronous replication is down for project '<project_name>'. '<progress_message>'"),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    SYNC_REP_START_FAILED(82010,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.ERROR, EventPriorityIF.HIGH,
                    EventStateIF.FAILED, "Synchronous replication is unable to start for project '<project_name>'."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    SYNC_REP_PAIR_ADD_FAILED(82011,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.ERROR, EventPriorityIF.HIGH,
                    EventStateIF.FAILED, "Synchronous replication setup configuration failed. Reason : <failure_message>."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    SYNC_REP_PARTNER_UPDATED(82012,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM,
                    EventStateIF.COMPLETED, "Synchronous replication partner configuration updated."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    SYNC_REP_QUORUM_UPDATED(82013,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.INFORMATION, EventPriorityIF.HIGH,
                    EventStateIF.COMPLETED, "Synchronous replication quorum configuration updated."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    SYNC_REP_NETWORK_UPDATED(82014,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.INFORMATION, EventPriorityIF.HIGH,
                    EventStateIF.COMPLETED, "Synchronous replication network configuration updated."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    SYNC_REP_FAILED(82015,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.ERROR, EventPriorityIF.HIGH,
                    EventStateIF.FAILED, "Synchronous replication failed for project '<project_name>'. Reason : <failure_message>."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)
    ),

    /**
     * The quorum witness pair uses <host_name> instead of a project. Both loss and recovery go to
     * ALL listeners, so they reach the same destinations.
     */
    SYNC_REP_QUORUM_CONNECTIVITY_FAILED(82016,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL,
                    EventStateIF.FAILED, "Controller - <host_name> lost access to synchronous replication quorum witness. Please restore the connectivity."),
            new EventListenerData(EventListenerData.ALL)
    ),

    SYNC_REP_QUORUM_CONNECTIVITY_RESTORED(82017,
            new EventTypeData(EventOriginatorIF.SYNCREP, SyncRepEventCategoryIF.SYNC_REP, EventResultTypeIF.INFORMATION, EventPriorityIF.LOW,
                    EventStateIF.COMPLETED, "Controller - <host_name> restored access to synchronous replication quorum witness."),
            new EventListenerData(EventListenerData.ALL)
    );


    /**
     * This is the default constructor for the Synchronous Replication event types. It is private and cannot be
     * accessed directly by the API layer.
     *
     * @param eventMnemonic      The mnemonic for this event type.
     * @param eventTypeData      The information about this event type.
     * @param eventListenerData  A list of listeners who should be notified for this event.
     *
     */
    private SyncRepEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData,
                               EventListenerData eventListenerData) {
        // Every constant in this enum uses this three-argument constructor. The Integer mnemonic
        // is unboxed into the int field.
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;

    }

    /**
     * This is the constructor for the events carrying any ErrorCodeIF.
     * It is private and cannot be accessed directly by the API layer.
     *
     * @param eventMnemonic      The mnemonic for this event type.
     * @param eventTypeData      The information about this event type.
     * @param eventListenerData  A list of listeners who should be notified for this event.
     * @param errorCodeIF	The ErrorCodeIF class
     *
     */
    private SyncRepEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData,
                               EventListenerData eventListenerData, Class<? extends IErrorCodeIF> errorCodeIF) {
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;
        this.errorCodeIF = errorCodeIF;
    }

    /**
     * The mnemonic for this event type.
     */
    private int eventMnemonic;
    /**
     * The information about this event type.
     */
    private EventTypeData eventTypeData;
    /**
     * A list of the listeners to be notified if this event occurs.
     */
    private EventListenerData eventListenerData;

    /**
     * The error code corresponding to the event.
     */
    private Class<? extends IErrorCodeIF> errorCodeIF;


    /**
     * @return The event's unique ID/mnemonic in the NotificationSystem.
     */
    @Override
    public int getEventTypeMnemonic() {
        // Returns the int passed to the constructor. The values here run from 82001 to 82017, and
        // each must stay unique.
        return eventMnemonic;
    }

    /**
     * @return The information about this event type.
     */
    @Override
    public EventTypeData getEventTypeData() {
        return eventTypeData;
    }

    /**
     * @return which listeners will receive this event.
     */
    @Override
    public EventListenerData getEventTypeListenerData() {
        return eventListenerData;
    }

}
