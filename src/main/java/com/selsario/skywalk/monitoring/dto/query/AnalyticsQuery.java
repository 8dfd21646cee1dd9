package com.selsario.skywalk.monitoring.dto.query;

import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;

/**
 * Fields common to the analytics queries: whether the latest values, the latest seed data (the
 * last seedDataDurationInMinutes minutes) or a historical range (startTimeInMillis to
 * endTimeInMillis) is asked for.
 */
public class AnalyticsQuery {
    private TimeRangeType timeRangeType;
    private long startTimeInMillis;
    private long endTimeInMillis;
    private int seedDataDurationInMinutes;

    public TimeRangeType getTimeRangeType() {
        return timeRangeType;
    }

    public void setTimeRangeType(TimeRangeType timeRangeType) {
        this.timeRangeType = timeRangeType;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public void setStartTimeInMillis(long startTimeInMillis) {
        this.startTimeInMillis = startTimeInMillis;
    }

    public long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public void setEndTimeInMillis(long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    public int getSeedDataDurationInMinutes() {
        return seedDataDurationInMinutes;
    }

    public void setSeedDataDurationInMinutes(int seedDataDurationInMinutes) {
        this.seedDataDurationInMinutes = seedDataDurationInMinutes;
    }
}
