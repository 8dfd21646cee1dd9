/*
 * Marks the end of an operation for the notification service. It adds a success flag to the shared
 * NotificationEvent fields and defines the type strings that callers pass as an event's type.
 * NotificationService files any event that is neither a progress nor an upgrade event as
 * completed, and removes the in-progress entry that has the same uuid. When it logs to the
 * database, a false success flag becomes a failed state with an error result.
 */
package com.selsario.skywalk.notification;

/**
 * Notification event to be sent to UI. 
 * 
 */
public class CompletedEvent extends NotificationEvent{
    private static final long serialVersionUID = 1L;
    /**
     * On startup this is read back as true for every logged row whose state is not FAILED, so only
     * failed rows come back as false after a restart.
     */
    private boolean success;
    public static final String ACL_MIGRATION_COMPLETED_EVENT = "ACL_MIGRATION_COMPLETED_EVENT";
    public static final String SNAPSHOT_DELETION_COMPLETED_EVENT = "SNAPSHOT_DELETION_COMPLETED_EVENT";
    public static final String DATASET_DELETE_COMPLETED_EVENT ="DATASET_DELETE_COMPLETED_EVENT";
    public static final String POOL_DELETE_COMPLETED_EVENT="POOL_DELETE_COMPLETED_EVENT";
    public static final String BACKGROUND_UPDATE_DOWNLOAD_COMPLETED_EVENT="BACKGROUND_UPDATE_DOWNLOAD_COMPLETED_EVENT";
    public static final String MANUAL_UPGRADE_PROCESSING_COMPLETED_EVENT= "MANUAL_UPGRADE_PROCESSING_COMPLETED_EVENT";
    public static final String ALERTS_CLEANED_COMPLETED_EVENT="ALERTS_CLEANED_COMPLETED_EVENT";
    public static final String SNAPSHOT_CREATE_COMPLETED_EVENT="SNAPSHOT_CREATE_COMPLETED_EVENT";
    public static final String REPLICATION_COMPLETED_EVENT="REPLICATION_COMPLETED_EVENT";
    public static final String SNAPSHOT_CLONE_COMPLETED_EVENT="SNAPSHOT_CLONE_COMPLETED_EVENT";
    public static final String SNAPSHOT_ROLLBACK_COMPLETED_EVENT="SNAPSHOT_ROLLBACK_COMPLETED_EVENT";
    public static final String REPLICATION_TARGET_DELETE_COMPLETED_EVENT="REPLICATION_TARGET_DELETE_COMPLETED_EVENT";
    public static final String AUTOSUPPORT_COMPLETED_EVENT="AUTOSUPPORT_COMPLETED_EVENT";
    public static final String TDPS_UPGRADE_COMPLETED_EVENT="TDPS_UPGRADE_COMPLETED_EVENT";
	public static final String EMAIL_SENDING_FAILED = "EMAIL_SENDING_FAILED";
	public static final String DISK_ENCRYPTION_FAILURE_EVENT = "DISK_ENCRYPTION_FAILURE_EVENT";
	public static final String META_USAGE_EXCEEDED_THRESHOLD_EVENT = "Meta-Usage-Exceeded-Threshold";
    public static final String META_RATIO_BELOW_THRESHOLD_EVENT = "Meta-Ratio-Below-Threshold";
    public static final String POOL_USAGE_EXCEEDED_THRESHOLD_EVENT = "Pool-Usage-Exceeded-Threshold";
    
    
    
    /**
     * The superclass gets the type, importance and logToDB but no uuid, so callers that tie the
     * event to a job set it afterwards with setUuid.
     */
    public CompletedEvent(NotificationImportance importance, 
            String type,  boolean success, boolean logToDB){
        super(type,importance,logToDB);
        this.success = success;
    }
    
    
    public boolean isSuccess() {
        return success;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }
}
