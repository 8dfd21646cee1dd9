/*
 * Column names for threshold settings: event code, event target, threshold and scope.
 */
package com.selsario.skywalk.common.db;

public interface NotificationThresholdConfigTableColumns {
	
	String EVENT_CODE = "event_code";
	String EVENT_TARGET = "event_target";
	String EVENT_THRESHOLD = "event_threshold";
	String EVENT_SCOPE = "event_scope";

}
