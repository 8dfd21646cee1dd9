/*
 * Holds the column names of the system event log table as string constants. SQL and row-mapping
 * code can share these names instead of repeating literals.
 */
package com.selsario.skywalk.monitoring.dao;

/**
 * Constants file for the system event log table.
 */
public interface SystemEventLogTableColumns {
    public static final String ID = "id";

    public static final String JOB_ID = "job_id";

    public static final String EVENT_TIME = "event_time";

    public static final String DESCRIPTION = "description";

    public static final String LOG_MESSAGE = "log_message";

    public static final String COLLECTOR_NAME = "collector_name";

    public static final String RECORD_TYPE = "record_type";

    public static final String PRIORITY = "priority";

    public static final String STATE = "state";

    public static final String SUB_STATE = "sub_state";

    public static final String RESULT_TYPE = "result_type";

    public static final String TARGET_ENTITY = "target_entity";

    public static final String EVENT_VIEWED = "event_viewed";

    /**
     * The column is duplicate_count, while the SystemEventLog field is named duplicationCount.
     */
    public static final String DUPLICATE_COUNT = "duplicate_count";

    public static final String EXTRA_INFO = "extra_info";

    public static final String EVENT_CODE = "event_code";

    public static final String ERROR_MESSAGE = "error_message";

    /**
     * Names the node column, which pairs with the nodeName field of SystemEventLog.
     */
    public static final String NODE_NAME = "node_name";
}
