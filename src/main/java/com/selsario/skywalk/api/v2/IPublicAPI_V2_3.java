/*
 * Adds read-only monitoring calls: one-minute history for system-wide and per-entity data
 * analytics, and recent notifications filtered by time, minimum priority and event codes.
 * Analytics results pair a timestamp array with named value arrays in a map, plus named averages.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.StringType;

import java.util.List;
import java.util.Map;

public interface IPublicAPI_V2_3 extends IPublicAPI_V2_2 {

    public static class SystemAnalyticsResult_V2_3 {
        public String systemAnalyticsType;
        public long[] timestamps;
        public Map<String, double[]> datapoints;
        public Map<String, Double> averages;
    }

    public static class DataAnalyticsResult_V2_3 {
        public String entityType;
        public String entityName;
        public long[] timestamps;
        public Map<String, double[]> datapoints;
        public Map<String, Double> averages;
    }

    public static class Notification_V2_3 {
        public long timestamp;
        public String eventCode;
        public String priority;
        public String description;
        public String errorMessage;
        public Map<String, String> details;
    }

    List<SystemAnalyticsResult_V2_3> getOneMinuteSystemAnalyticsHistory(String[] systemAnalyticsTypeNames);

    /**
     * Declared to throw checked Exception, so callers must handle or propagate it, unlike the
     * system analytics history call.
     */
    List<DataAnalyticsResult_V2_3> getOneMinuteDataAnalyticsHistory(String[] dataAnalyticsTypes, String[] entityTypes, String[] entityNames) throws Exception;

    /**
     * minPriority must pass the notification-priority check, while eventCodes is a single
     * unchecked string rather than an array.
     */
    List<Notification_V2_3> getRecentNotifications(long sinceTimestamp, @CheckString(StringType.NOTIFICATION_PRIORITY) String minPriority, String eventCodes);

    List<Notification_V2_3> getRecentCriticalNotifications(long sinceTimestamp);
}
