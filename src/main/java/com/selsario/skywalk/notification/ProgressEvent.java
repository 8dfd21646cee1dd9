/*
 * Marks a running operation, which NotificationService keeps under its uuid until a completion
 * with the same uuid takes its place. Unlike the completed and upgrade events, it takes the uuid
 * in its constructor, because later progress updates and the final completion look it up by that
 * key.
 */
package com.selsario.skywalk.notification;

/**
 * Notification event to be sent to UI 
 * 
 */
public class ProgressEvent extends NotificationEvent{
    private static final long serialVersionUID = 1L;
    public static final String ACL_MIGRATION_PROGRESS_EVENT = "ACL_MIGRATION_PROGRESS_EVENT";
    public static final String SNAPSHOT_DELETION_PROGRESS_EVENT = "SNAPSHOT_DELETION_PROGRESS_EVENT";
    public static final String SNAPSHOT_CLONE_PROGRESS_EVENT = "SNAPSHOT_CLONE_PROGRESS_EVENT";
    public static final String SNAPSHOT_ROLLBACK_PROGRESS_EVENT = "SNAPSHOT_ROLLBACK_PROGRESS_EVENT";
    public static final String DATASET_DELETION_PROGRESS_EVENT = "DATASET_DELETION_PROGRESS_EVENT";
    public static final String POOL_DELETION_PROGRESS_EVENT = "POOL_DELETION_PROGRESS_EVENT";
    public static final String BACKGROUND_UPDATE_DOWNLOAD_PROGRESS_EVENT = "BACKGROUND_UPDATE_DOWNLOAD_PROGRESS_EVENT";
    public static final String REPLICATION_PROGRESS_EVENT = "REPLICATION_PROGRESS_EVENT";
        
    
    public ProgressEvent(String uuid, String type,  NotificationImportance ni, boolean logToDB){
        super(uuid,type,ni,logToDB);
    }
}
