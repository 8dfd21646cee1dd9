/*
 * Holds a time zone's name, a numeric offset and whether it observes daylight saving time, as a
 * mutable value with getters and setters.
 */
package com.selsario.skywalk.common.util;

public class TimeZoneData {

    /**
     * These fields are package-private, so other classes in this package can change them without
     * going through the setters.
     */
    String timeZoneName;
    long offset;
    boolean observesDST;
    
    public TimeZoneData(String timeZoneName, long offset, boolean observesDST) {
        super();
        this.timeZoneName = timeZoneName;
        this.offset = offset;
        this.observesDST = observesDST;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }
    
    public void setTimeZoneName(String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }
    
    public long getOffset() {
        return offset;
    }
    
    public void setOffset(long offset) {
        this.offset = offset;
    }
    
    public boolean isObservesDST() {
        return observesDST;
    }
    
    public void setObservesDST(boolean observesDST) {
        this.observesDST = observesDST;
    }
    
    /**
     * Gives only the name, so the offset and DST flag never show in text output.
     */
    @Override
    public String toString() {
        return timeZoneName;
    }
}
