/*
 * Column names for event frequency rows: event code, target and threshold property, plus one
 * frequency column each for email, SNMP and SMIS.
 */
package com.selsario.skywalk.common.db;

public interface EventFrequencyTableColumns {

	String ID = "id";
	
	String EVENT_CODE = "event_code";
	String EVENT_TARGET = "event_target";
	String THRESHOLD_PROPERTY = "threshold_property";

	String EMAIL_FREQUENCY = "email_frequency";
	String SNMP_FREQUENCY = "snmp_frequency";
	String SMIS_FREQUENCY = "smis_frequency";

}
