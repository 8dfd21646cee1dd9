/*
 * Ranks event priorities by number, smaller meaning more urgent (CRITICAL 1 to LOW 4), with
 * comparisons and lookup by display name.
 */
package com.selsario.skywalk.notificationSystem.events.common;

/**
 * This enum identifies the priority of Events. The lower the priority number
 * higher the priority of the event is.
 */
public enum EventPriorityIF {

    LOW("Low", 4),
    MEDIUM("Medium", 3),
    HIGH ("High", 2),
    CRITICAL ("Critical", 1),
    ;


    private String priorityName;
    private Integer priority;

    private EventPriorityIF(String priorityName, Integer priority) {
        this.priorityName = priorityName;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return priorityName;
    }

    /**
     * Gives 1 if this is more urgent than the argument, -1 if less, 0 if equal; CRITICAL (1)
     * against LOW (4) gives 1.
     */
    public int compare(EventPriorityIF resultType) {
        if(priority.equals(resultType.getPriority())) {
            return 0;
        }

        if(priority.compareTo(resultType.getPriority()) < 0) {
            return 1;
        }

        return -1;
    }
    
    /**
     * True if this is at least as urgent: HIGH (2) against MEDIUM (3) gives true, LOW against HIGH
     * gives false.
     */
    public boolean equalOrHigh(EventPriorityIF resultType) {
        if(priority.equals(resultType.getPriority())) {
            return true;
        }

        if(priority.compareTo(resultType.getPriority()) > 0) {
            return false;
        }

        return true;
    }

    public String getPriorityName() {
        return priorityName;
    }

    public Integer getPriority() {
        return priority;
    }
    
    
    /**
     * Exact, case-sensitive match on the display name: "High" finds HIGH, while "HIGH" yields
     * null.
     */
    public static EventPriorityIF fromName(String name){
    	for (EventPriorityIF eventPriority : EventPriorityIF.values()){
    		if (eventPriority.getPriorityName().equals(name))
    			return eventPriority;
    	}
    			
    	return null;
    }
}
