package com.selsario.skywalk.notificationSystem.events.common;

/**
 * This class represents Event Threshold Data for threshold events for the event as a whole. 
 *
 */

public class EventThresholdData {

    private String poolName;
    /**
     * Usage is kept as a caller-formatted string. Nothing here checks either field, and both can
     * be replaced through the setters.
     */
    private String currentUsage;

    public EventThresholdData(String poolName, String currentUsage) {
        this.poolName = poolName;
        this.currentUsage = currentUsage;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getCurrentUsage() {
        return currentUsage;
    }

    public void setCurrentUsage(String currentUsage) {
        this.currentUsage = currentUsage;
    }


}
