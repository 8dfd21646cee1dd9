/*
 * Column names for occurrence settings identified by event code, target and threshold property,
 * with a constraint column and a policy column for each of email, SNMP and SMIS.
 */
package com.selsario.skywalk.common.db;

public interface NotificationOccurrenceConfigTableColumns {
	
	String EVENT_CODE = "event_code";
	String EVENT_TARGET = "event_target";
	String THRESHOLD_PROPERTY = "threshold_property";

	String EMAIL_OCCURRENCE_CONSTRAINT = "email_occurrence_constraint";
	String SNMP_OCCURRENCE_CONSTRAINT = "snmp_occurrence_constraint";
	String SMIS_OCCURRENCE_CONSTRAINT = "smis_occurrence_constraint";
	
	String EMAIL_OCCURRENCE_POLICY = "email_occurrence_policy";
	String SNMP_OCCURRENCE_POLICY = "snmp_occurrence_policy";
	String SMIS_OCCURRENCE_POLICY = "smis_occurrence_policy";

}
