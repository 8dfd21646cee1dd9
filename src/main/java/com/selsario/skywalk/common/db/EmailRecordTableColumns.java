/*
 * Column names of the email_record table, used by JdbcEmailRecordsDao to build its SQL.
 */
package com.selsario.skywalk.common.db;

public interface EmailRecordTableColumns {
	
	String ID =	"id";
	/**
	 * The email time is stored in a column named event_time.
	 */
	String EMAIL_TIME = "event_time";
	String EVENT_CODE = "event_code";
	String TO = "to_email";
	String FROM = "from_email";
	String TARGET = "target_entity";

}
