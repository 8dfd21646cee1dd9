/*
 * Column names for per-event-code notification settings: send flags for email and call home, an
 * acknowledgement flag, and an occurrence policy and constraint for each channel.
 */
package com.selsario.skywalk.common.db;

public interface NotificationExceptionsConfigurationTableColumns {
	
	String EVENT_CODE = "event_code";
	String SEND_EMAIL = "send_email";
	/**
	 * Call home columns use the short form ch in their names.
	 */
	String SEND_CALL_HOME = "send_ch";
	String NEED_ACKNOWLEDGEMENT = "need_acknowledgement";
	
	String EMAIL_OCCURRENCE_POLICY = "email_occurrence_policy";
	String EMAIL_OCCURRENCE_CONSTRAINT = "email_occurrence_constraint";

	String CALL_HOME_OCCURRENCE_POLICY = "ch_occurrence_policy";
	String CALL_HOME_OCCURRENCE_CONSTRAINT = "ch_occurrence_constraint";
	
}
