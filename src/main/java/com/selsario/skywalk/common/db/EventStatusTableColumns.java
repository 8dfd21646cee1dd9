/*
 * Column names for per-event-code send flags for email, SMIS and SNMP.
 */
package com.selsario.skywalk.common.db;

public interface EventStatusTableColumns {
	String EVENT_CODE = "event_code";
	String SEND_EMAIL = "send_email";
	String SEND_SMIS = "send_smis";
	String SEND_SNMP = "send_snmp";
}
