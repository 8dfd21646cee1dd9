/*
 * Column names for per-event-code SNMP and SMIS enabled flags.
 */
package com.selsario.skywalk.common.db;

public interface NotificationExternalSystemFilterTableColumns {
	String EVENT_CODE = "event_code";
	String SNMP_ENABLED = "snmp_enabled";
	String SMIS_ENABLED = "smis_enabled";
}
