/*
 * Holds one analytics sample: a millisecond time value paired with a map of named double readings.
 */
package com.selsario.skywalk.monitoring.collectors.cache;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.HashMap;

/**
 * DTO object to wrap Analytics Data.
 *
 */
public class AnalyticsValue extends BaseDomain {
    
    private static final long serialVersionUID = 1L;
    
    private long timeInMillis;
    /**
     * The map is stored and returned as the same instance, so a caller that changes it changes
     * this object; it stays null until setValue is called.
     */
    private HashMap<String, Double> value;
    
    public long getTimeInMillis() {
        return timeInMillis;
    }
    
    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }
    
    public HashMap<String, Double> getValue() {
        return value;
    }
    
    public void setValue(HashMap<String, Double> value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        return "Time: " + timeInMillis + " Value: " + value;
    }
}
