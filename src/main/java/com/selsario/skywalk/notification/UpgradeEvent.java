/*
 * Carries upgrade state to the UI: a list of event strings, flags for completion, rebooting and
 * error, and a timeout. NotificationService keeps it by uuid in its own upgrade map, apart from
 * progress and completed events.
 */
package com.selsario.skywalk.notification;

import java.util.List;

/**
 * Notification event to be sent to UI. 
 * 
 */
public class UpgradeEvent extends NotificationEvent{
    private static final long serialVersionUID = 1L;
    
    public static final String ZEBI_UPGRADE_EVENT = "ZEBI_UPGRADE_EVENT";
    
    private List<String> eventsList;
    private boolean completed = false;
    /**
     * Starts as true, so a new event reports rebooting until setRebooting(false) is called.
     */
    private boolean rebooting = true;
    private boolean error = false;
    private long timeout = 0;
    
    public UpgradeEvent(){}
    
    public UpgradeEvent( NotificationImportance importance, String type){
        // Passes logToDB as false, so notify skips the database for events built this way.
        super(type,importance, false);
    }
    
    
    public List<String> getEventsList() {
        return eventsList;
    }

    public void setEventsList(List<String> eventsList) {
        this.eventsList = eventsList;
    }
    
    public boolean isCompleted(){
        return completed;
    }
    
    public void setCompleted(boolean isCompleted){
        this.completed = isCompleted;
    }
    
    public void setRebooting(boolean isRebooting){
        this.rebooting = isRebooting;
    }
        
    public boolean isRebooting(){
        return rebooting;
    }
    
    public void setTimeout(long timeout){
        this.timeout = timeout;
    }
    
    public long getTimeout(){
        return timeout;
    }
    
    public void setError(boolean error){
        this.error = error;
    }
    
    public boolean isError(){
        return error;
    }
}
