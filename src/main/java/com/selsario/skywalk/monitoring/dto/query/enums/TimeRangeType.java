/*
 * Lists time-range kinds, each holding its own name as a string in a public field.
 */
package com.selsario.skywalk.monitoring.dto.query.enums;

public enum TimeRangeType {
    
    LATEST_DATA("LATEST_DATA"),
    LATEST_SEED_DATA("LATEST_SEED_DATA"),
    HISTORICAL_DATA("HISTORICAL_DATA");

    public final String timeRangeType;
    
    private TimeRangeType(String timeRangeType) {
        this.timeRangeType = timeRangeType;
    }
    
}
