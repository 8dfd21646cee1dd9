/*
 * Enumerates the states a task moves through, each with a display name and a numeric code from 1
 * to 12 in declaration order, and resolves a display name to decide whether a process has
 * finished.
 */
package com.selsario.skywalk.notificationSystem.events.common;

/**
 * This enum identifies the state of a task.
 * This can be used to identify the state completed, failed, aborted etc check with different types of tasks.
 *
 */
public enum EventStateIF {

    INITIAL("Initial", 1),
    STARTED("Started", 2),
    IN_PROGRESS("In Progress", 3),
    WAITING("Waiting", 4),
    COMPLETED("Completed", 5),
    FAILED("Failed", 6),
    ABORTED("Aborted", 7),
    ABANDONED("Abandoned", 8),
    PAUSED("Paused", 9),
    STOPPED("Stopped", 10),
    RESUMED("Resumed", 11),
    SCHEDULED("Scheduled", 12),
    ;

    private String stateName;
    private Integer stateCode;

    private EventStateIF(String stateName, int stateCode) {
        this.stateCode = stateCode;
        this.stateName = stateName;
    }

    @Override
    public String toString() {
        return stateName;
    }
    
    public Integer getStateCode() {
        return stateCode;
    }
    
    public String getStateName() {
        return stateName;
    }
       
    /**
     * Matches display text exactly, so "In Progress" finds IN_PROGRESS while the constant name
     * "IN_PROGRESS" returns null.
     */
    public static EventStateIF fromStateName(String stateName) {
    	for(EventStateIF status : values()) {
    		if(status.getStateName().equals(stateName)) {
    			return status;
    		}
    	}
    		
    	return null;
    }
    
    /**
     * Finished means Completed, Failed, Aborted or Abandoned, or a name no constant matches;
     * "Stopped" and "Paused" give false, "Done" gives true.
     */
    public static boolean isProcessFinished(String stateName) {
    	EventStateIF eventStateIF = fromStateName(stateName);
    	if(eventStateIF == null  || eventStateIF.equals(COMPLETED) || eventStateIF.equals(FAILED)
    			|| eventStateIF.equals(ABORTED) || eventStateIF.equals(ABANDONED)) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
}
