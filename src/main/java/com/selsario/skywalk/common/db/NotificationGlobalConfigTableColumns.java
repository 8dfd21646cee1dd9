/*
 * Column names for the global notification settings of a named profile: email and call home
 * enabled flags and priorities, an occurrence policy and constraint for each channel, and an
 * overall enabled flag.
 */
package com.selsario.skywalk.common.db;

public interface NotificationGlobalConfigTableColumns {
	String PROFILE_NAME = "profile_name";
	String EMAIL_ENABLED = "email_enabled";
	/**
	 * As in the other tables, call home columns use the short form ch.
	 */
	String CALL_HOME_ENABLED = "ch_enabled";
	String EMAIL_SEND_PRIORITY = "email_send_priority";
	String CALL_HOME_HANDLING_PRIORITY = "ch_handling_priority";
	String EMAIL_OCCURRENCE_POLICY = "email_occurrence_policy";
	String EMAIL_OCCURRENCE_CONSTRAINT = "email_occurrence_constraint";
	String CALL_HOME_OCCURRENCE_POLICY = "ch_occurrence_policy";
	String CALL_HOME_OCCURRENCE_CONSTRAINT = "ch_occurrence_constraint";
	String IS_ENABLED = "is_enabled";

}
