/*
 * Column names read and written by NotificationDeletionPolicyDao: the delete flag, priority, and
 * the schedule constraint and value.
 */
package com.selsario.skywalk.common.db;

public interface NotificationDeletionPolicyTableColumns {
	String DELETION_SCHEDULE_CONSTRAINT = "delete_schedule_constraint";
	String DELETION_SCHEDULE_VALUE = "delete_schedule_value";
	String IS_DELETE_NOTIFICATION = "is_delete_notification";
	String NOTIFICATION_PRIORITY = "notification_priority";

}
