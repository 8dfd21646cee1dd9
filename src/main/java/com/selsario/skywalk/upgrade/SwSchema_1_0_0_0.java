package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.common.dao.JdbcUtil;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.security.util.StringEncryptor;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;
import org.springframework.stereotype.Component;

/**
 * Spring registers the class as a bean, so the autowired fields and the data source setter are
 * filled in when the container creates it, before any reader can be called.
 */
@Component
public class SwSchema_1_0_0_0 {
    /**
     * Default version string; getDBVersion returns a Version built from it whenever no usable
     * stored version is found, so callers see "0" for a fresh database.
     */
    public static final String     INIT_VERSION                                            = "0";

    public static final String     T_COMMON_INFO                                           = "skywalk_common_info";
    /**
     * The only table constant this class uses itself, as the argument to the existence checks;
     * getValue writes the same table name literally in its SQL, so changing this value alone would
     * make the check and the query look at different tables.
     */
    public static final String     T_SYSTEM_INFO                                           = "skywalk_system_info";
    public static final String     T_USERACCOUNT                                           = "useraccount";
    public static final String     T_LDAP_ROOT_USERS                                       = "ldap_root_users";
    public static final String     T_USERPREFERENCE                                        = "userpreference";
    public static final String     T_VIEWERPREFERENCE                                      = "viewerpreference";
    public static final String     T_ROLE                                                  = "role";
    public static final String     T_ACCOUNTROLE                                           = "useraccount_role";
    public static final String     T_AUTHORITY                                             = "authority";

    public static final String     T_SNAPSHOT_SETTINGS                                     = "snapshot_settings";
    public static final String     T_SCHEDULER_STATE                                       = "scheduler_state";
    public static final String     T_SCHEDULER                                             = "scheduler";
    public static final String     T_SCHEDULE_PROFILES                                     = "schedule_profiles";

    public static final String     T_POOL_USAGE_STATS                                      = "pool_usage_stats";
    public static final String     T_PROJECT_USAGE_STATS                                   = "project_usage_stats";
    public static final String     T_SUBPROJECT_USAGE_STATS                                = "subproject_usage_stats";
    public static final String     T_SPACE_USAGE_RRD_INFO                                  = "space_usage_rrd_info";
    public static final String     T_EMAIL_REPORT_SCHEDULES                                = "email_report_schedules";
    public static final String     T_EMAIL_SERVER_CONFIG                                   = "email_server_config";
    public static final String     T_DATA_COLLECTOR_STATE                                  = "data_collector_state";
    public static final String     T_DATA_COLLECTOR_HISTORY                                = "data_collector_history";
    public static final String     T_RRD_DS_NAME_MAPPING                                   = "rrd_ds_name_mapping";

    public static final String     T_SYSTEM_EVENT_LOG                                      = "system_event_log";
    public static final String     T_SYSTEM_EVENT_LOG_IF                                   = "system_event_log_if";
    public static final String     T_EMAIL_RECORD                                          = "email_record";
    public static final String     T_EVENT_PROCESSED_DETAILS                               = "event_processed_details";
    public static final String     T_ACL_MIGRATION_STAGING                                 = "acl_migration_staging";
    public static final String     T_ALERT_EMAIL_PREFERENCES                               = "alert_email_preferences";
    public static final String     T_ANALYTICS_HISTORY_REQUESTS                            = "analytics_history_requests";
    public static final String     T_ANALYTICS_GRAPH_STATE                                 = "analytics_graph_state";
    public static final String     T_ANALYTICS_TAB                                         = "analytics_tab";

    public static final String     T_SPACE_USAGE_ALERT_RULES                               = "space_usage_alert_rules";
    public static final String     T_SPACE_USAGE_DEFAULT_ALERTS                            = "space_usage_default_alerts";
    public static final String     T_EMAIL_LOG                                             = "email_log";
    public static final String     T_LAST_FM_QUERY_TIME                                    = "last_fm_query_time";
    public static final String     T_SNAPSHOT_RULE_TEMPLATES                               = "snapshot_rule_templates";
    public static final String     T_UPGRADE_DOWNLOAD_TRACKING                             = "upgrade_download_tracking";
    public static final String     T_SYSTEM_EVENT_TIME                                     = "system_event_time";

    public static final String     T_IT_VIEWS                                              = "it_views";

    public static final String     T_ISCSI_VOLUME                                          = "iscsi_volumes";
    public static final String     T_ISCSI_TARGET                                          = "iscsi_targets";
    public static final String     T_ISCSI_TARGET_INITIATOR                                = "iscsi_target_initiators";
    public static final String     T_ISCSI_TARGET_GROUP                                    = "iscsi_target_groups";

    public static final String     T_MACHINE_ACCOUNT                                       = "machine_account";

    public static final String     T_REPLICATION_CONFIG                                    = "replication_config";
    public static final String     T_REPLICATION_TASK                                      = "replication_task";
    public static final String     T_REPLICATION_ACTIVE_SOURCE                             = "replication_active_source";
    public static final String     T_REPLICA_RETENTION                                     = "replica_retention";
    public static final String     T_REPLICATION_SRCPORT_CONFIG                            = "replication_srcport_config";
    public static final String     T_REPLICATION_TARGETPORT_CONFIG                         = "replication_targetport_config";
    public static final String     T_SRA_CONFIG                                            = "sra_config";
    public static final String     T_VTL_CONFIG                                            = "vtl_config";
    public static final String     T_DELETE_LIST                                           = "zfs_delete_list";
    public static final String     T_REPLICATION_HISTORY                                   = "replication_history";
    public static final String     T_LDAP_DOMAIN                                           = "ldap_domain";
    public static final String     T_REPLICATION_PARTNER_HOST                              = "replication_partner_host";

    public static final String     T_COPY_TASK                                             = "copy_task";
    public static final String     T_REPLICATION_SOURCE_LICENSING_INFO                     = "replication_source_license_info";
    public static final String     T_REPLICATION_SOURCE_PROJECT_LIST                       = "replication_source_project_list";

    public static final String     T_VMWARE_SERVER_CONFIG                                  = "vmware_server_config";

    public static final String     T_WINDOWS_SERVER_CONFIG                                 = "windows_server_config";

    public static final String     T_SMIS_SERVER_CONFIG                                    = "smis_server_config";

    public static final String     T_DOWNLOAD_TOKEN_AND_PATH_INFO_TABLE                    = "download_token_and_path_info";

    public static final String     T_SNMP_SERVICE_CONFIG                                   = "snmp_service_config";
    public static final String     T_SNMP_DISK_MAP                                         = "snmp_disk_map";
    public static final String     T_SNMP_POOL_MAP                                         = "snmp_pool_map";
    public static final String     T_SNMP_DATA_OBJECT_MAP                                  = "snmp_data_object_map";
    public static final String     T_SNMP_NIC_MAP                                          = "snmp_nic_map";
    public static final String     T_SNMP_LINK_AGGREGATE_MAP                               = "snmp_link_aggregate_map";
    public static final String     T_SNMP_INTERFACE_GROUP_MAP                              = "snmp_interface_group_map";
    public static final String     T_SNMP_MAPPED_INTERFACES_MAP                            = "snmp_mapped_interfaces_map";
    public static final String     T_SNMP_PHYSICAL_INTERFACES_MAP                          = "snmp_physical_interfaces_map";
    public static final String     T_SNMP_ISCSI_TARGET_MAP                                 = "snmp_iscsi_target_map";
    public static final String     T_SNMP_ISCSI_INITIATOR_MAP                              = "snmp_iscsi_initiator_map";
    public static final String     T_SNMP_FC_TARGET_MAP                                    = "snmp_fc_target_map";
    public static final String     T_SNMP_FC_INITIATOR_MAP                                 = "snmp_fc_initiator_map";
    public static final String     T_SNMP_NFS_VM_MAP                                       = "snmp_nfs_vm_map";
    public static final String     T_SNMP_SMB_VM_MAP                                       = "snmp_smb_vm_map";
    public static final String     T_SNMP_HA_RESOURCE_MAP                                  = "snmp_ha_resource_map";

    public static final String     T_S3_CONSISTENCY_RECORD                                 = "s3_consistency_record";
    public static final String     T_S3_BACKUP_CONFIG                                      = "s3_backup_config";
    public static final String     T_S3_BACKUP_TASK                                        = "s3_backup_task";
    public static final String     T_S3_RESTORE_TASK                                       = "s3_restore_task";
    public static final String     T_S3_RESTORE_PROCESS                                    = "s3_restore_process";
    public static final String     T_S3_TARGET                                             = "s3_target";
    public static final String     T_S3_BACKUP_HISTORY                                     = "s3_backup_history";

    public static final String     T_FEATURE_FLAG                                          = "feature_flag";

    public static final String     T_ANALYTICS_META_INFO                                   = "analytics_meta_info";

    public static final String     T_MIGRATION_CONFIG                                      = "migration_config";
    public static final String     T_MIGRATION_TASK                                        = "migration_task";
    public static final String     T_MIGRATION_PARTNER                                     = "migration_partner";
    public static final String     T_MIGRATION_STATUS                                      = "migration_status";

    public static final String     T_SYNC_REPLICATION_CONFIG                               = "sync_replication_config";
    public static final String     T_SYNC_REPLICATION_STATUS                               = "sync_replication_status";
    public static final String     T_SYNC_REPLICATION_TASK                                 = "sync_replication_task";
    public static final String     T_SYNCREP_PARTNER                                       = "syncrep_partner";
    public static final String     T_SYNCREP_POOL_PAIR                                     = "syncrep_pool_pair";
    public static final String     T_SYNCREP_QUORUM                                        = "syncrep_quorum";

    public static final String     S_GLOBAL                                                = "id_sequences";
    public static final String     S_ROLE                                                  = "role_id_seq";
    public static final String     S_USERACCOUNT                                           = "useraccount_id_seq";
    public static final String     S_MACHINE_ACCOUNT                                       = "machine_account_id_seq";
    public static final String     S_SCHEDULER                                             = "scheduler_id_seq";
    public static final String     S_VMWARE_SERVER_CONFIG                                  = "vmware_server_config_id_seq";
    public static final String     S_WINDOWS_SERVER_CONFIG                                 = "windows_server_config_id_seq";
    public static final String     S_USERPREFERENCE                                        = "userpreference_id_seq";
    public static final String     S_LDAP_DOMAIN                                           = "ldap_domain_id_seq";
    public static final String     S_LDAP_ROOT_USERS                                       = "ldap_root_users_id_seq";
    public static final String     S_ANALYTICS_TAB                                         = "analytics_tab_id_seq";

    /**
     * Names prefixed with I_ hold index names; the I_EVENT_FREQUENCY_CONFIG_UK constant further
     * down follows the same prefix although it sits among the event and notification names.
     */
    public static final String     I_AUTHORITY_OWNER                                       = "index_authority_owner";
    public static final String     I_EVENT_TIME                                            = "index_event_time";
    public static final String     I_START_TIME                                            = "index_start_time";
    public static final String     I_END_TIME                                              = "index_end_time";

    /**
     * Values of the name column in the system table: getDBVersion looks up DB_VERSION_PROP and
     * getPassPhrase looks up SYS_ENCDEC_PASS_PHRASE, each through getValue.
     */
    public static final String     DB_VERSION_PROP                                         = "db_version";
    public static final String     SYS_ENCDEC_PASS_PHRASE                                  = "sys_encdec_pass_phrase";

    public static final String     EVENT_STATUS_CONFIG                                     = "event_status_config";
    public static final String     EVENT_FREQUENCY_CONFIG                                  = "event_frequency_config";
    public static final String     I_EVENT_FREQUENCY_CONFIG_UK                             = "event_frequency_config_uk";
    public static final String     T_NOTIFICATION_GLOBAL_CONFIG                            = "notification_global_config";
    public static final String     T_NOTIFICATION_OCCURRENCE_CONFIG                        = "notification_occurrence_config";
    public static final String     T_NOTIFICATION_EXCEPTIONS_CONFIG                        = "notification_exceptions_config";
    public static final String     T_NOTIFICATION_THRESHOLD_CONFIG                         = "notification_threshold_config";
    public static final String     T_NOTIFICATION_DELETION_POLICY                          = "notification_deletion_policy";
    public static final String     T_NOTIFICATION_EXTERNAL_SYSTEM_FILTER                   = "notification_external_system_filter";
    public static final String     T_NOTIFICATION_KB_ARTICLE_COUNT                         = "notification_kb_article_count";
    public static final String     T_NDMP_CONFIG                                           = "ndmp_config";

    public static final String     T_HEALTH_CHECK_HISTORY                                  = "health_check_history";
    public static final String     T_HEALTH_CHECK_SCHEDULER                                = "health_check_scheduler";

    public static final String     T_NAS_AUDIT_EVENT                                       = "nas_audit_event";

    @Logging
    private Logger                 logger;

    /**
     * Used here only to test whether the system table exists before it is queried, so both readers
     * can tell a fresh database apart from a missing row.
     */
    @Autowired
    @Qualifier ("pgJdbcUtil")
    private JdbcUtil               jdbcUtil;

    /**
     * Turns the stored pass phrase value into its plain form; getPassPhrase calls it only for a
     * non-null, non-empty stored value.
     */
    @Autowired
    @Qualifier ("propertyEncryptor")
    private StringEncryptor        propertyEncryptor;

    /**
     * Stays null until setDataSource runs. getDBVersion guards it with an assert, while in
     * getPassPhrase a null here raises a NullPointerException inside the try block, which is
     * caught and turned into a null result.
     */
    private SimpleJdbcDaoSupport   jdbcSupport;

    @Required
    @Autowired
    public void setDataSource (DataSource dataSource) {
        // Setting the data source on a JdbcDaoSupport creates the JdbcTemplate that getValue and
        // the existence checks use; a second call replaces the whole support object, and with it
        // the template.
        jdbcSupport = new SimpleJdbcDaoSupport ();
        jdbcSupport.setDataSource (dataSource);
    }

    /**
     * Helper method to retrieve values from {@link SwSchema_1_0_0_0#T_SYSTEM_INFO}
     * table.
     *
     * @param name
     *            - name for which value is to be retrieved
     * @return value stored in table for input name
     */
    private String getValue (String name) {

        // queryForObject expects exactly one row. Zero rows throw EmptyResultDataAccessException,
        // more than one throws IncorrectResultSizeDataAccessException, and a SQL NULL in value
        // comes back as null. For example, getValue("db_version") binds "db_version" to the
        // placeholder and returns that row's value column.
        String retStr = null;
        // The table name is spelled out here instead of built from T_SYSTEM_INFO, and the name is
        // passed as a bound parameter, not concatenated into the SQL.
        final String SQL_PROPERTY = "select value from skywalk_system_info where name = ?";
        JdbcTemplate template = jdbcSupport.getJdbcTemplate ();
        retStr = template.queryForObject (SQL_PROPERTY, new Object[] {name}, String.class);
        return retStr;
    }

    /**
     * Retrieve DB Version Info from Skywalk system table.
     *
     * @return DB schema version, or the initial version if none is stored
     */
    public Version getDBVersion () {
        // Built first, so every path that finds no usable stored value returns this "0" version
        // unchanged.
        Version ver = new Version (INIT_VERSION);

        // Only checked when the JVM runs with assertions enabled; without them a null jdbcSupport
        // fails on the next line with a NullPointerException instead of an AssertionError.
        assert (null != jdbcSupport);

        // The table is checked before it is queried, so a fresh database without the system table
        // yields INIT_VERSION instead of a failing query. Unlike getPassPhrase, only a missing
        // db_version row is caught here; other lookup failures reach the caller as exceptions.
        if (jdbcUtil.tableExists (jdbcSupport.getJdbcTemplate (), T_SYSTEM_INFO)) {
            String verStr = null;
            try {
                verStr = getValue (DB_VERSION_PROP);
            } catch (EmptyResultDataAccessException e) {
                // No db_version row; treated below like an empty stored value.
            }
            if (null != verStr && 0 < verStr.length ()) {
                ver = new Version (verStr);
            } else {
                // Logged at error level because the table exists but holds no usable version; the
                // caller still gets INIT_VERSION, the same result as on a fresh database.
                logger.error ("DBVersion does not exist in Skywalk system table.");
            }
        } else {
            // Info level rather than error, since a missing system table is the expected state
            // before the schema has been created.
            logger.info ("Skywalk system table doesn't exist.");
            logger.info ("This may be a new installation.");
        }
        return ver;
    }

    /**
     * Retrieve System pass phrase from Skywalk system table.
     *
     * @return decrypted system pass phrase, or null if unavailable
     */
    public String getPassPhrase () {
        // get the passphrase from db.
        String passPhrase = "";

        // Everything that touches the database sits inside this try, so a failed existence check,
        // a missing pass phrase row (EmptyResultDataAccessException), any other data access
        // failure or an unset jdbcSupport all end in the catch block below.
        try {
            // When the table is missing, passPhrase keeps its initial empty value. Execution then
            // reaches the emptiness check, so a new installation logs the two info lines and then
            // the error line, and the method returns null.
            if (jdbcUtil.tableExists (jdbcSupport.getJdbcTemplate (), T_SYSTEM_INFO)) {
                passPhrase = getValue (SYS_ENCDEC_PASS_PHRASE);
            } else {
                // This may be an initial system where table may not be
                // available yet. Let it go through.
                logger.info ("Skywalk system table doesn't exist.");
                logger.info ("This may be a new installation.");
            }
        } catch (Exception e) {
            // This may be an initial system where table may not be
            // available yet.
            logger.debug ("Unable to get passphrase from database: {}", e.getMessage ());
            // Returning here skips the error log below, so a failed lookup leaves only a debug
            // message, while an existing but empty value is logged as an error.
            return null;
        }

        // Catches both an empty string and a null that getValue returns when the stored column is
        // SQL NULL; either case returns null without calling the encryptor.
        if (null == passPhrase || 0 == passPhrase.length ()) {
            logger.error ("Pass Phrase does not exist in Skywalk system table.");
        } else {
            // The decrypt call lies outside the try block, so any exception thrown while
            // decrypting reaches the caller instead of being turned into a null result.
            return propertyEncryptor.decrypt (passPhrase);
        }
        // Reached only when the stored value is null or empty, or the table is missing; callers
        // must therefore handle a null result for both an absent and an unreadable pass phrase.
        return null;

    }

}
