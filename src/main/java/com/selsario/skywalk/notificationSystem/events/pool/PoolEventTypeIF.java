/*
 * Catalogues every pool-level event the notification system can raise as one enum constant, each
 * pairing a numeric mnemonic with an EventTypeData (originator, category, result type, priority,
 * state and a message template) and an EventListenerData flag mask. The constants are built once,
 * when the enum class loads, and are read through the three IEventTypeIF getters. Lifecycle
 * operations such as create, delete, expand, export and import come in STARTED, IN_PROGRESS,
 * COMPLETED and FAILED variants that share one category and differ in state, result type, priority
 * and listener mask.
 */
package com.selsario.skywalk.notificationSystem.events.pool;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * Each constant is a singleton shared by every caller, so the data passed to its constructor is
 * the only per-type configuration. A new event type is added as another constant in the same
 * shape.
 */
public enum PoolEventTypeIF implements IEventTypeIF {

        /**
         * Success events of this kind use a mask formed by OR-ing the int values of LOG_IN_DB and
         * LOG_AUDIT, so both flag bits are set in one int.
         */
        POOL_CREATED(38000, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_CREATE,
                EventResultTypeIF.SUCCESS,
                EventPriorityIF.LOW,
                EventStateIF.COMPLETED,
                "Pool '<pool_name>' is created successfully."),
                new EventListenerData(
                        EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue())),

        /**
         * The mask 0 has no flag bits set. The STARTED and IN_PROGRESS constants in this enum all
         * use it, so they carry no listener flags.
         */
        POOL_DELETION_STARTED(38001, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_DELETE,
                EventResultTypeIF.INFORMATION,
                EventPriorityIF.LOW,
                EventStateIF.STARTED,
                "Pool '<pool_name>' deletion has started."),
                new EventListenerData(0)),

        /**
         * <progress_message> is a second placeholder besides <pool_name>. The enum stores the
         * template verbatim and substitutes neither.
         */
        POOL_DELETION_IN_PROGRESS(38002, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_DELETE,
                EventResultTypeIF.INFORMATION,
                EventPriorityIF.LOW,
                EventStateIF.IN_PROGRESS,
                "Pool '<pool_name>' deletion is in progress. <progress_message>."),
                new EventListenerData(0)),

        /**
         * Deletion's completed event has MEDIUM priority, while the other completed lifecycle
         * events here are LOW.
         */
        POOL_DELETED(38003, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_DELETE,
                EventResultTypeIF.SUCCESS,
                EventPriorityIF.MEDIUM,
                EventStateIF.COMPLETED,
                "Pool '<pool_name>' deleted successfully."),
                new EventListenerData(
                        EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue())),

        /**
         * Failures move to ERROR result, HIGH priority and FAILED state, but keep the same DB and
         * audit mask as the success event of the same category.
         */
        POOL_DELETION_FAILED(38004, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_DELETE,
                EventResultTypeIF.ERROR,
                EventPriorityIF.HIGH,
                EventStateIF.FAILED,
                "Failed to delete pool '<pool_name>'. <error_message>."),
                new EventListenerData(
                        EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue())),

        /**
         * The STARTED, IN_PROGRESS and FAILED events for expansion appear further down as separate
         * mnemonics, all under the POOL_EXPAND category.
         */
        POOL_EXPANDED(38005, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_EXPAND,
                EventResultTypeIF.INFORMATION,
                EventPriorityIF.LOW,
                EventStateIF.COMPLETED,
                "Pool '<pool_name>' has been expanded."),
                new EventListenerData(
                        EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue())),

        POOL_EXPORTED(38006, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_EXPORT,
                EventResultTypeIF.INFORMATION,
                EventPriorityIF.LOW,
                EventStateIF.COMPLETED,
                "Pool '<pool_name>' has been exported."),
                new EventListenerData(
                        EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue())),

        POOL_IMPORTED(38007, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_IMPORT,
                EventResultTypeIF.INFORMATION,
                EventPriorityIF.LOW,
                EventStateIF.COMPLETED,
                "Pool '<pool_name>' has been imported."),
                new EventListenerData(
                        EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue())),

        /**
         * Shares the POOL_IMPORT category with POOL_IMPORTED, so grouping or filtering by category
         * treats the two alike. <version> is an extra placeholder alongside <pool_name>.
         */
        POOL_UPGRADED(38008, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_IMPORT,
                EventResultTypeIF.INFORMATION,
                EventPriorityIF.LOW,
                EventStateIF.COMPLETED,
                "Pool '<pool_name>' has been upgraded to version '<version>'."),
                new EventListenerData(
                        EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue())),

        /**
         * The space-usage events use EventListenerData.ALL rather than an OR-ed int, which selects
         * the constructor overload that takes a flag value directly. <threshold> is followed by a
         * literal percent sign, so the substituted value must be a bare number.
         */
        POOL_QUOTA_EXCEED_THRESHOLD_WARNING(38009, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_DATA_SPACE_USAGE_EXCEED_THRESHOLD,
                EventResultTypeIF.WARNING,
                EventPriorityIF.HIGH,
                EventStateIF.COMPLETED,
                "Space usage for the pool '<pool_name>' exceeded the warning threshold of <threshold>%."),
                new EventListenerData(
                        EventListenerData.ALL)),

        /**
         * Mirrors the data-space warning under the metadata category, with the same result type,
         * priority, state and mask.
         */
        POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_WARNING(38010, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_META_SPACE_USAGE_EXCEED_THRESHOLD,
                EventResultTypeIF.WARNING,
                EventPriorityIF.HIGH,
                EventStateIF.COMPLETED,
                "Metadata usage for the pool '<pool_name>' exceeded the warning threshold of <threshold>%."),
                new EventListenerData(
                        EventListenerData.ALL)),

        /**
         * The only constant here whose mask includes ACK_REQUIRED. It combines that flag with
         * LOG_IN_DB and leaves out LOG_AUDIT.
         */
        POOL_AVAILABLE_META_TO_DATA_RATIO_BELOW_THRESHOLD_WARNING(38011, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_AVAILABLE_META_TO_DATA_RATIO_BELOW_THRESHOLD,
                EventResultTypeIF.WARNING,
                EventPriorityIF.HIGH,
                EventStateIF.COMPLETED,
                "Proportionate space for metadata is not available in the pool '<pool_name>'."),
                new EventListenerData(
                        EventListenerData.ACK_REQUIRED.intValue() |
                        EventListenerData.LOG_IN_DB.intValue())),

        /**
         * Shares the data-space category with the threshold warnings and differs from them by
         * ERROR result, CRITICAL priority and FAILED state. Code that needs to tell "full" apart
         * from "over threshold" must look at those fields, not the category.
         */
        POOL_QUOTA_FINISHED(38012, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_DATA_SPACE_USAGE_EXCEED_THRESHOLD,
                EventResultTypeIF.ERROR,
                EventPriorityIF.CRITICAL,
                EventStateIF.FAILED,
                "The pool '<pool_name>' has used its maximum size."),
                new EventListenerData(
                        EventListenerData.ALL)),

        /**
         * Metadata counterpart of POOL_QUOTA_FINISHED, with the same classification under the
         * metadata category.
         */
        POOL_META_DATA_QUOTA_FINISHED(38013, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_META_SPACE_USAGE_EXCEED_THRESHOLD,
                EventResultTypeIF.ERROR,
                EventPriorityIF.CRITICAL,
                EventStateIF.FAILED,
                "The metadata size of the pool '<pool_name>' reached its limit."),
                new EventListenerData(
                        EventListenerData.ALL)),

        /**
         * Although it reports a failure, it is classed as a WARNING with COMPLETED state, and its
         * mask sets only audit and DB logging.
         */
        POOL_NVL_ATTACH_FAILED(38014, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_NVL_ASSOCIATION,
                EventResultTypeIF.WARNING,
                EventPriorityIF.MEDIUM,
                EventStateIF.COMPLETED,
                "Could not associate NVL partitions with pool '<pool_name>' during pool <pool_operation> operation, which may cause sub-optimal performance."),
                new EventListenerData(
                        EventListenerData.LOG_AUDIT.intValue() | EventListenerData.LOG_IN_DB.intValue())),

        /**
         * Passes LOG_AUDIT alone rather than an int, so only that one flag is set. The template
         * also carries <host_name> and <pool_operation> placeholders.
         */
        POOL_NVL_DETACH_FAILED(38015, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_NVL_ASSOCIATION,
                EventResultTypeIF.WARNING,
                EventPriorityIF.MEDIUM,
                EventStateIF.COMPLETED,
                "Failed to detach NVL partition from pool '<pool_name>' on <host_name> during pool <pool_operation> operation."),
                new EventListenerData(
                        EventListenerData.LOG_AUDIT)),

        /**
         * Critical tier of the data-space threshold. It differs from the plain warning only in
         * CRITICAL priority and message wording, so both tiers reach the same listeners through
         * ALL.
         */
        POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING(38016, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_DATA_SPACE_USAGE_EXCEED_THRESHOLD,
                EventResultTypeIF.WARNING,
                EventPriorityIF.CRITICAL,
                EventStateIF.COMPLETED,
                "Space usage for the pool '<pool_name>' exceeded the critical threshold of <threshold>%."),
                new EventListenerData(
                        EventListenerData.ALL)),

        /**
         * Critical tier of the metadata threshold, paired with the warning at 38010 in the same
         * way as 38016 pairs with 38009.
         */
        POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING(38017, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_META_SPACE_USAGE_EXCEED_THRESHOLD,
                EventResultTypeIF.WARNING,
                EventPriorityIF.CRITICAL,
                EventStateIF.COMPLETED,
                "Metadata usage for pool '<pool_name>' exceeded critical threshold of <threshold>%."),
                new EventListenerData(
                        EventListenerData.ALL)),

        /**
         * Creation's STARTED event. Its mnemonic comes after the completed event (38000), so
         * mnemonic order does not follow lifecycle order.
         */
        POOL_CREATION_STARTED(38018, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_CREATE,
                EventResultTypeIF.INFORMATION,
                EventPriorityIF.LOW,
                EventStateIF.STARTED,
                "Pool '<pool_name>' creation started."),
                new EventListenerData(0)),

        POOL_CREATION_IN_PROGRESS(38019, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_CREATE,
                EventResultTypeIF.INFORMATION,
                EventPriorityIF.LOW,
                EventStateIF.IN_PROGRESS,
                "Pool: '<pool_name>' creation is in progress. <progress_message>."),
                new EventListenerData(0)),

        /**
         * Creation failure passes LOG_IN_DB alone, so unlike POOL_DELETION_FAILED it does not set
         * the audit flag.
         */
        POOL_CREATION_FAILED(38020, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_CREATE,
                EventResultTypeIF.ERROR,
                EventPriorityIF.HIGH,
                EventStateIF.FAILED,
                "Pool creation failed for pool : '<pool_name>'."),
                new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Expansion lifecycle events continue the numbering at 38021 to 38023.
     */
    POOL_EXPANSION_STARTED(38021, new EventTypeData(
            EventOriginatorIF.POOL,
            PoolEventCategoryIF.POOL_EXPAND,
            EventResultTypeIF.INFORMATION,
            EventPriorityIF.LOW,
            EventStateIF.STARTED,
            "Pool '<pool_name>' expansion started."),
            new EventListenerData(0)),

    POOL_EXPANSION_IN_PROGRESS(38022, new EventTypeData(
            EventOriginatorIF.POOL,
            PoolEventCategoryIF.POOL_EXPAND,
            EventResultTypeIF.INFORMATION,
            EventPriorityIF.LOW,
            EventStateIF.IN_PROGRESS,
            "Pool: '<pool_name>' expansion is in progress. <progress_message>."),
            new EventListenerData(0)),

    /**
     * Same classification and single LOG_IN_DB flag as POOL_CREATION_FAILED.
     */
    POOL_EXPANSION_FAILED(38023, new EventTypeData(
            EventOriginatorIF.POOL,
            PoolEventCategoryIF.POOL_EXPAND,
            EventResultTypeIF.ERROR,
            EventPriorityIF.HIGH,
            EventStateIF.FAILED,
            "Pool expansion failed for pool : '<pool_name>'."),
            new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Classed as an ERROR at CRITICAL priority in FAILED state, and routed through ALL like the
     * quota-exhaustion events.
     */
    POOL_DEGRADED(38024, new EventTypeData(
            EventOriginatorIF.POOL,
            PoolEventCategoryIF.POOL_DEGRADE,
            EventResultTypeIF.ERROR,
            EventPriorityIF.CRITICAL,
            EventStateIF.FAILED,
            "Pool '<pool_name>' has degraded."),
            new EventListenerData(EventListenerData.ALL)),

        /**
         * Export and import have IN_PROGRESS events but no STARTED or FAILED variant among these
         * constants.
         */
        POOL_EXPORT_IN_PROGRESS(38025, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_EXPORT,
                EventResultTypeIF.INFORMATION,
                EventPriorityIF.LOW,
                EventStateIF.IN_PROGRESS,
                "Pool '<pool_name>' export is in progress. <progress_message>."),
                new EventListenerData(0)),

        POOL_IMPORT_IN_PROGRESS(38026, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_IMPORT,
                EventResultTypeIF.INFORMATION,
                EventPriorityIF.LOW,
                EventStateIF.IN_PROGRESS,
                "Pool '<pool_name>' import is in progress. <progress_message>."),
                new EventListenerData(0)),


        /**
         * The mnemonics jump from 38026 to 38040 here. Nothing in the enum checks that mnemonics
         * are unique or contiguous, so a new constant must pick an unused number by hand.
         */
        POOL_UNKNOWN_ERROR(38040, new EventTypeData(
                EventOriginatorIF.POOL,
                PoolEventCategoryIF.POOL_ERROR,
                EventResultTypeIF.ERROR,
                EventPriorityIF.CRITICAL,
                EventStateIF.FAILED,
                "Pool '<pool_name>' has encountered an error."),
                new EventListenerData(EventListenerData.ALL)),

        /**
         * The semicolon ends the constant list. It is required because fields and a constructor
         * follow.
         */
        ;

    /**
     * Numeric event identifier returned by getEventTypeMnemonic. Each constant in this enum
     * currently has a distinct value.
     */
    private int eventMnemonic;
    /**
     * Holds the classification and message template given at construction.
     */
    private EventTypeData eventTypeData;
    /**
     * Flag mask choosing which listener behaviours apply to this event type.
     */
    private EventListenerData eventListenerData;

    /**
     * Enum constructors are implicitly private and run once per constant during class
     * initialisation. The fields are assigned only here, even though they are not declared final.
     */
    private PoolEventTypeIF(int eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData) {
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;
    }

    /**
     * Returns the mnemonic exactly as declared for the constant, for example 38012 for
     * POOL_QUOTA_FINISHED.
     */
    @Override
    public int getEventTypeMnemonic() {
        return this.eventMnemonic;
    }

    /**
     * Returns the same EventTypeData reference the constructor stored, shared by every caller of
     * this constant.
     */
    @Override
    public EventTypeData getEventTypeData() {
        return this.eventTypeData;
    }

    /**
     * Returns the stored listener mask object. A constant declared with 0 yields a mask with no
     * flag bits set.
     */
    @Override
    public EventListenerData getEventTypeListenerData() {
        return this.eventListenerData;
    }
}
