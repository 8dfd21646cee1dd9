/*
 * Defines the replication notification event types, each binding a distinct mnemonic from 42001 to
 * 42015 to an EventTypeData and an EventListenerData. The EventTypeData fixes the originator, one
 * of the ReplicationEventCategoryIF categories, the result type, priority, state and a message
 * text, and the listener data holds a flag mask. Callers pick a constant and read these values
 * through the IEventTypeIF getters. The values are built once, when the enum class is initialised.
 */
package com.selsario.skywalk.notificationSystem.events.replication;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.replication.service.ReplicationException;

public enum ReplicationEventTypeIF implements IEventTypeIF {

        /**
         * Every message text except REPLICATION_FAILBACK_FAILED contains a '<?>' marker. The
         * listener flags are combined with bitwise OR, so this type carries both LOG_IN_DB and
         * LOG_AUDIT in one mask.
         */
        REPLICATION_TARGET_DELETED(42001, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_TARGET_DELETE,
                EventResultTypeIF.SUCCESS, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
                "Replication target '<?>' is deleted."), new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

        /**
         * Only this constant and REPLICATION_FAILED hand
         * ReplicationException.ReplicationErrorCode.class to EventTypeData. All the others use the
         * EventTypeData form without an error-code class.
         */
        UNABLE_TO_START_REPLICATION(42002, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_PROCESS_EVENT,
                EventResultTypeIF.ERROR, EventPriorityIF.HIGH, EventStateIF.FAILED,
                "Failed to start replication from <?>. ", ReplicationException.ReplicationErrorCode.class), new EventListenerData(EventListenerData.LOG_IN_DB)),

        /**
         * REPLICATION_STARTED and REPLICATION_RESUMED share category, result, priority and the
         * STARTED state, and differ only in mnemonic and message text.
         */
        REPLICATION_STARTED(42003, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_PROCESS_EVENT,
                EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.STARTED, "Replication started from <?>. "),
                new EventListenerData(EventListenerData.LOG_IN_DB)),

        REPLICATION_RESUMED(42004, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_PROCESS_EVENT,
                EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.STARTED, "Replication is resumed from <?>."),
                new EventListenerData(EventListenerData.LOG_IN_DB)),

        REPLICATION_IN_PROGRESS(42005, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_PROCESS_EVENT,
                EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.IN_PROGRESS, "Replication is in progress. <?>."),
                new EventListenerData(EventListenerData.LOG_IN_DB)),

        /**
         * Built with the four-argument enum constructor, which passes the error-code class both
         * inside EventTypeData and as a separate last argument.
         */
        REPLICATION_FAILED(42006, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_PROCESS_EVENT,
                EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL, EventStateIF.FAILED, "Replication failed from <?>.",  ReplicationException.ReplicationErrorCode.class),
                new EventListenerData(EventListenerData.LOG_IN_DB), ReplicationException.ReplicationErrorCode.class),

        /**
         * REPLICATION_ABORTED and REPLICATION_ABANDONED are the only ABEND results. Both use
         * CRITICAL priority, as REPLICATION_FAILED does, and log with both flags.
         */
        REPLICATION_ABORTED(42007, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_PROCESS_EVENT,
                EventResultTypeIF.ABEND, EventPriorityIF.CRITICAL, EventStateIF.ABORTED, "Replication from <?> is aborted."),
                new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

        REPLICATION_ABANDONED(42008, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_PROCESS_EVENT,
                EventResultTypeIF.ABEND, EventPriorityIF.CRITICAL, EventStateIF.ABANDONED, "Replication from <?> is abandoned."),
                new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

        REPLICATION_COMPLETE(42009, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_PROCESS_EVENT,
                EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED, "Replication completed from <?>."),
                new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT )),

        REPLICATION_SOURCE_REGISTERED(42010, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_SOURCE_REGISTRATION,
                EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED, "New Source <?> is registered for replication."),
                new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

        /**
         * All four failback constants use the REPLICATION_FAILBACK_EVENT category and log only
         * with LOG_IN_DB.
         */
        REPLICATION_FAILBACK_STARTED(42011, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_FAILBACK_EVENT,
                EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.STARTED, "Replication failback started. <?>"),
                new EventListenerData(EventListenerData.LOG_IN_DB)),

        REPLICATION_FAILBACK_IN_PROGRESS(42012, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_FAILBACK_EVENT,
                EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.IN_PROGRESS, "Replication failback is in progress. <?>"),
                new EventListenerData(EventListenerData.LOG_IN_DB)),

        REPLICATION_FAILBACK_FAILED(42013, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_FAILBACK_EVENT,
                EventResultTypeIF.ERROR, EventPriorityIF.HIGH, EventStateIF.FAILED, "Replication failback failed."),
                new EventListenerData(EventListenerData.LOG_IN_DB)),

        REPLICATION_FAILBACK_COMPLETE(42014, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_FAILBACK_EVENT,
                EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED, "Replication failback completed from <?>."),
                new EventListenerData(EventListenerData.LOG_IN_DB)),

        /**
         * Paused reports a WARNING result paired with the COMPLETED state, and it falls in the
         * process category rather than a category of its own.
         */
        REPLICATION_PAUSED(42015, new EventTypeData(
                EventOriginatorIF.REPLICATION, ReplicationEventCategoryIF.REPLICATION_PROCESS_EVENT,
                EventResultTypeIF.WARNING, EventPriorityIF.LOW, EventStateIF.COMPLETED, "Replication from <?> is paused."),
                new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT )),
        /**
         * The lone semicolon ends the constant list. A new constant goes above it, keeping the
         * trailing comma after the previous entry.
         */
        ;

    /**
     * The mnemonics here are distinct and ascend by one in declaration order, but the constructor
     * checks neither property.
     */
    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerData;
    /**
     * Stays null for every constant except REPLICATION_FAILED, because only the four-argument
     * constructor assigns it.
     */
    private Class<? extends IErrorCodeIF> errorCodeIF;


    /**
     * The three-argument form, used by all constants but one, leaves errorCodeIF at its default
     * null. The Integer mnemonic is unboxed to int on assignment, which would throw
     * NullPointerException for a null value, though every constant passes a literal.
     */
    ReplicationEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData) {
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;
    }

    ReplicationEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData, Class<? extends IErrorCodeIF> errorCodeIF) {
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;
        this.errorCodeIF = errorCodeIF;
    }

    @Override
    public int getEventTypeMnemonic() {
        return this.eventMnemonic;
    }

    @Override
    public EventTypeData getEventTypeData() {
        return this.eventTypeData;
    }

    /**
     * Returns the listener-data object built for this constant, the same instance on every call.
     */
    @Override
    public EventListenerData getEventTypeListenerData() {
        return this.eventListenerData;
    }
}
