/*
 * Turns an event type string into a short action label shown with the event, using one fixed
 * table. The single eager instance fills a HashMap in its private constructor and nothing writes
 * to it afterwards, so concurrent lookups only read.
 */
package com.selsario.skywalk.notification;

import java.util.HashMap;
import java.util.Map;

public class NotificationEventActionMapper {
    private static final NotificationEventActionMapper notificationEventMapper = new NotificationEventActionMapper();
    private final Map<String,String> notificationEventAction;
        
    /**
     * Several types share one label: snapshot, dataset and pool deletion (in progress or
     * completed) and alert cleanup all give "Deletion".
     */
    private final String DELETION = "Deletion";
    private final String ACLMIGRATION = "ACL Migration";
    private final String UPGRADEDOWNLOAD = "Upgrade Download";
    private final String CREATION = "Creation";
    
    private NotificationEventActionMapper()
    {
        notificationEventAction = new HashMap<>();
        notificationEventAction.put("PEER_NODE_MONITORING_EVENT","HA Node Monitoring");
        notificationEventAction.put("PEER_ZEBI_MONITORING_EVENT","HA UI Service Monitoring");
        notificationEventAction.put("CUSTOMER_INFO_MONITORING_EVENT","Customer Info Monitoring");
        
        notificationEventAction.put(ProgressEvent.ACL_MIGRATION_PROGRESS_EVENT, ACLMIGRATION);
        notificationEventAction.put(ProgressEvent.SNAPSHOT_DELETION_PROGRESS_EVENT, DELETION);
        notificationEventAction.put(ProgressEvent.DATASET_DELETION_PROGRESS_EVENT, DELETION);
        notificationEventAction.put(ProgressEvent.POOL_DELETION_PROGRESS_EVENT, DELETION);
        notificationEventAction.put(ProgressEvent.BACKGROUND_UPDATE_DOWNLOAD_PROGRESS_EVENT, UPGRADEDOWNLOAD);
        
        notificationEventAction.put(CompletedEvent.ACL_MIGRATION_COMPLETED_EVENT, ACLMIGRATION);
        notificationEventAction.put(CompletedEvent.SNAPSHOT_DELETION_COMPLETED_EVENT, DELETION);
        notificationEventAction.put(CompletedEvent.DATASET_DELETE_COMPLETED_EVENT, DELETION);
        notificationEventAction.put(CompletedEvent.POOL_DELETE_COMPLETED_EVENT, DELETION);
        notificationEventAction.put(CompletedEvent.BACKGROUND_UPDATE_DOWNLOAD_COMPLETED_EVENT, UPGRADEDOWNLOAD);
        notificationEventAction.put(CompletedEvent.MANUAL_UPGRADE_PROCESSING_COMPLETED_EVENT, "Manual Upgrade Process");
        notificationEventAction.put(CompletedEvent.ALERTS_CLEANED_COMPLETED_EVENT, DELETION);
        notificationEventAction.put(CompletedEvent.SNAPSHOT_CREATE_COMPLETED_EVENT, CREATION);
    }
    
   
    
    /**
     * Returns null for any type not in the table, such as REPLICATION_COMPLETED_EVENT or a null
     * argument, and callers store that null as the action without checking.
     */
    public static String getAction(String event)
    {
        return notificationEventMapper.notificationEventAction.get(event);
    }
    
}
