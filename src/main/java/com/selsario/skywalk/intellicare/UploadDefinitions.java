/*
 * Maps each upload item identifier to a small settings map whose STATUS entry puts it on the
 * frequent or the daily schedule, built once in a static initializer from the analytics
 * identifiers and the two item arrays. checkIfFeatureEnabled reads that status: a daily collection
 * takes every item that is not disabled, while any other collection type takes only frequent
 * items.
 */
package com.selsario.skywalk.intellicare;

import java.util.HashMap;
import java.util.Map;

public class UploadDefinitions {
    public static final String FREQUENT = "frequent";
    public static final String DAILY    = "daily";
    public static final String UNSET = "unset";

    public static final String DISABLED = "disabled";
    public static final String ONEOF = "oneof";
    public static final String STATUS = "status";
    public static final String EXTRA_INFO = "extra-info";
    public static final String INT_LAST_DAILY_UPLOAD_TIME = "int_last_daily_upload_time";
    public static final String INTELLICARE_UPLOAD = "intellicare_upload";
    public static final String INTELLICARE_UPLOAD_FREQUENCY = "intellicare_upload_frequency";
    public static final String VALUE = "value";
    public static final String ANALYTICS = "analytics";

    //Please add all definitions here
    public static final String POOL_META_DATA = "pool-stat-data-dump";
    public static final String SNAPSHOT_SCHEDULES = "snapshot-rules-data-dump";
    public static final String REPLICATION_CONFIG = "replication-config-data-dump";
    public static final String REPLICATION_HISTORY_DATA = "replication-history-data-dump";
    public static final String REPLICATION_TARGET_SOURCE = "replication-target-source";
    public static final String SAN_HOST_AND_TARGET_GROUPS = "san-host-and-target-groups";
    public static final String SAN_TARGETS_AND_INITIATORS = "san-targets-and-initiators";
    public static final String SAN_MAPPINGS = "san-mappings";
    public static final String SYSTEM_EVENT_LOGS = "system-event-log-data";
    public static final String AD_AH_CONFIG = "active-directory-config-data";
    public static final String NFS_CONFIG = "nfs-config-data";
    public static final String APP_AWARE_CONFIG = "app-aware-config";
    public static final String TASK_SCHEUDLER_INFO = "scheduled-tasks-data";
    public static final String CONTROLLER_UP_TIME = "controller-up-time";
    public static final String DISK_DATA = "disk-data";
    public static final String ZPOOL_NATIVE_PROPS ="zpool-native-props";
    public static final String POOL_LIST_AND_CONFIG = "pool-list-and-config";
    public static final String SMARTCTL_FOR_DISKS = "smartctl-for-disks";
    public static final String IOSTAT_DISK_ERROR_REPORT = "IOStat-Disk-Error-Report";
    public static final String RAW_ZPOOL_STATUS_OUTPUT = "Zpool-Status-Raw-Output";
    public static final String ALL_DATASET_INFO = "all-dataset-info";
    public static final String CRASH_CLUES = "crash-clues";
    public static final String SYSTEM_PROCESS_INFORMATION = "system-process-information";
    public static final String NETWORK_INTERFACE_INFO = "all-network-interface-info";
    public static final String PS_INFO = "ps-info";
    public static final String SWAP_INFO = "swap-info";
    public static final String SMTP_CONFIG = "system-smtp-config";
    public static final String SATADOM_INFO_WITH_SMARTCTL = "satadom-info";
    public static final String IPMI_INFO = "ipmi-info";
    public static final String DIFF_OF_LOG_FILES = "diff-of-log-files";
    public static final String DIFF_OF_SVC_LOG_FILES = "diff-of-svc-log-files";
    public static final String FM_DUMP = "fm-dump";
    public static final String TIME_INFO = "time-info";
    public static final String CPU_AND_MEM_INFO = "cpu-and-mem-info";
    public static final String LIGHT_SUPPORT_LOGS = "light-support-logs";
    public static final String FULL_SUPPORT_LOGS = "full-support-logs";
    

    /**
     * Each identifier listed here is stored with status frequent, so it is uploaded on both
     * frequent and daily collections.
     */
    public static final String FREQUENT_ITEMS[] = {
        POOL_META_DATA,
        REPLICATION_CONFIG,
        REPLICATION_HISTORY_DATA,
        REPLICATION_TARGET_SOURCE,                  //Replication relationships
        SYSTEM_EVENT_LOGS,                          //Frequent
        CONTROLLER_UP_TIME,                         //Frequent
        DISK_DATA,                                  //Frequent
        ZPOOL_NATIVE_PROPS,                         //Frequent
        POOL_LIST_AND_CONFIG,                       //Frequent
        IOSTAT_DISK_ERROR_REPORT,                   //Frequent
        RAW_ZPOOL_STATUS_OUTPUT,                    //Frequent
        ALL_DATASET_INFO,                           //Frequent
        CRASH_CLUES,                                //Frequent
        SYSTEM_PROCESS_INFORMATION,
        PS_INFO,
        SWAP_INFO,
        DIFF_OF_LOG_FILES,
        DIFF_OF_SVC_LOG_FILES,
        FM_DUMP,
        TIME_INFO,
        CPU_AND_MEM_INFO,
        NETWORK_INTERFACE_INFO
    };
    
    /**
     * Identifiers listed here get status daily, so checkIfFeatureEnabled accepts them only when
     * the collection type is daily.
     */
    public static final String DAILY_ITEMS[] = {
        SNAPSHOT_SCHEDULES,                         //Snapshot Policies
        SAN_HOST_AND_TARGET_GROUPS,
        SAN_TARGETS_AND_INITIATORS,
        SAN_MAPPINGS,
        AD_AH_CONFIG,
        NFS_CONFIG,
        APP_AWARE_CONFIG,
        TASK_SCHEUDLER_INFO,
        SMARTCTL_FOR_DISKS,
        SATADOM_INFO_WITH_SMARTCTL,
        IPMI_INFO,
        LIGHT_SUPPORT_LOGS,
        SMTP_CONFIG
    };

    /**
     * Keyed by item identifier; each value is its own map holding only the STATUS entry, so no two
     * items share a settings map.
     */
    private static final Map<String, Map<String,String>> DMAP = new HashMap<>();
    /**
     * Runs once when the class is initialized; the field above is assigned first because static
     * initializers run in source order. A later step overwrites an identifier added by an earlier
     * one, so daily status wins on any overlap.
     */
    static
    {
        addAnalyticsDefinitions();
        addFrequentDefinitions();
        addDailyDefinitions();
    }


    /**
     * Registers the umbrella ANALYTICS key and every identifier from AnalyticsHistoryDataUploader,
     * all as frequent; reading that array here also initializes that class.
     */
    private static void addAnalyticsDefinitions()
    {
        Map<String,String> map;
        map = new HashMap<>();
        map.put(STATUS, UploadDefinitions.FREQUENT);
        DMAP.put(ANALYTICS, map);

        //All Sub Items
        for(String id: AnalyticsHistoryDataUploader.DATA_ANALYTICS_IDENTIFIERS)
        {
            // A fresh map per identifier keeps a later status change on one item from showing up
            // on another.
            map = new HashMap<>();
            map.put(STATUS, UploadDefinitions.FREQUENT);
            DMAP.put(id, map);
        }
    }
    private static void addFrequentDefinitions()
    {
        //All Sub Items
        for(String definition: FREQUENT_ITEMS)
        {
            Map<String,String> map = new HashMap<>();
            map.put(STATUS, UploadDefinitions.FREQUENT);
            DMAP.put(definition, map);
        }
    }
    private static void addDailyDefinitions()
    {
        //All Sub Items
        for(String definition: DAILY_ITEMS)
        {
            Map<String,String> map = new HashMap<>();
            map.put(STATUS, UploadDefinitions.DAILY);
            DMAP.put(definition, map);
        }
    }

    /**
     * Looks up the item's settings in the given map; the feature must be a key whose map has a
     * STATUS entry, since a missing one makes get return null and the following call throws
     * NullPointerException.
     */
    public static boolean checkIfFeatureEnabled(String feature, String currentCollectionType, Map<String, Map<String,String>> mapToCheck)
    {
        Map<String,String> definition = mapToCheck.get(feature);
        String status = definition.get(STATUS);

        // DISABLED is checked first so it overrides any collection type; the built-in map never
        // sets it, so it can only come from a caller-supplied map.
        if(status.equals(DISABLED))
        {
            //Disabled
            return false;
        }
        // Example: SMTP_CONFIG has status daily, so it returns true for a daily collection here
        // but false for a frequent one below, while DISK_DATA returns true for both.
        if(currentCollectionType.equals(DAILY))
        {
            //Daily uploads all data
            return true;
        }
        else
        {
            // Any collection type other than daily, such as frequent or unset, accepts only items
            // whose status is frequent.
            return status.equals(FREQUENT);
        }
    }
    //Main Function.
    public static boolean checkIfFeatureEnabled(String feature, String currentCollectionType)
    {
        // Uses the built-in table, so the feature must be one of the registered identifiers.
        return checkIfFeatureEnabled(feature, currentCollectionType, DMAP);
    }

 }
