/*
 * Column names for processed-event details: event code, target entity, update time, time columns
 * for email, call home, SNMP and SMIS, and skip counts for email and call home.
 */
package com.selsario.skywalk.common.db;

public interface EventProcessedDetailsTableColumns {
	String EVENT_CODE = "event_code";
	String EVENT_TARGET = "target_entity";
	String UPDATE_TIME = "update_time";
	String EMAIL_TIME = "email_time";
	String EMAIL_SKIP_COUNT = "email_skip_count";
	String CALL_HOME_TIME = "call_home_time";
	String CALL_HOME_SKIP_COUNT = "call_home_skip_count";
	String SNMP_TIME = "snmp_time";
	String SMIS_TIME = "smis_time";
}
