package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.AlertSchedule;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrencePolicy;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class DBSchema_3_5_0_2 extends AbstractDBUpgrade {
    /**
     * Stored into db_version by upgradeSystemInfo, the last step of upgradeDB.
     */
    public static final String VERSION = "3.5.0.2";
    private static final Logger logger =
            LoggerFactory.getLogger(DBSchema_3_5_0_2.class);

    private final String[] upgradableVersions = {"3.5.0.1"};

    @Override
    public void upgrade() {
        for (String v : upgradableVersions) {
            // Returns right after upgradeDB, so the unsupported-version log runs only when no
            // entry matched.
            if (previousVersion.equals(v)) {
                logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
                upgradeDB();
                return;
            }
        }
        logger.info("{} is not a supported version", previousVersion);
    }

    @Override
    public void restore() {
        String sql = "";

        // Restore tables and data
        if (tableExists("skywalk_system_info")) {
            // Revert the version row to the previous version
            sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
            // Only db_version goes back to previousVersion; the notification tables, their rows
            // and the recreated event_processed_details remain.
            jdbc.update(sql, previousVersion);
        }
    }

    @Override
    public String[] getUpgradableVersions() {
        return upgradableVersions;
    }

    /**
     * Each step catches and logs its own exceptions, so later steps and the version update still
     * run when one step fails, except a failed seed of notification_exceptions_config, which
     * fails the upgrade. The create steps seed rows only in the run that creates their
     * table. A rerun finds the table and inserts nothing.
     */
    protected void upgradeDB() {
        addNotificationGlobalSettingsTable();
        addEventExceptionsTableConstraint();
        createNotificationThresholdConfigTable();
        createEventProcessingDetailsTable();
        createNotificationDeletionPolicyTable();
        addEventDefaultFilter();
        upgradeSystemInfo();
    }

    private void addEventDefaultFilter() {
        try {
            if (!tableExists("notification_external_system_filter")) {
                // event_code is the key, so each code has one row with its snmp_enabled and
                // smis_enabled flags. Rows are added by DBUpgradeHelper_3_5_0_2 right after
                // creation; if that call throws, the catch below only logs it and the upgrade
                // continues.
                String sql = "CREATE TABLE notification_external_system_filter(event_code varchar(64), snmp_enabled boolean, smis_enabled boolean, "
                        + "PRIMARY KEY(event_code))";
                jdbc.update(sql);
                logger.info("Table '{}' is upgraded.", "notification_external_system_filter");
                initializeEventDefaultFilter(jdbc);
            } else {
                logger.warn("Table '{}' exists already", "notification_external_system_filter");
            }
        } catch (Exception e) {
            logger.error("Error in creating notification_external_system_filter table. " + e.getMessage());
        }
    }

    /**
     * The parameter is the inherited jdbc template, passed on unchanged to the helper.
     */
    private void initializeEventDefaultFilter(SimpleJdbcTemplate jdbc) {
       DBUpgradeHelper_3_5_0_2.createEventDefaultFilterData(jdbc);
    }

    private void createNotificationThresholdConfigTable() {
        try {
            if (!tableExists("notification_threshold_config")) {
                // Keyed on event_code and event_target, so each code can hold one threshold per
                // target; all seeded defaults use target '*' and scope '*'.
                String sql = "CREATE TABLE notification_threshold_config(event_code varchar(64), event_target varchar(256), "
                        + "event_threshold varchar(256), event_scope varchar(256), "
                        + "PRIMARY KEY(event_code, event_target))";
                jdbc.update(sql);
                logger.info("Table '{}' is upgraded.", "notification_threshold_config");
                initializeNotificationThresholdsTable();
            } else {
                logger.warn("Table '{}' exists already", "notification_threshold_config");
            }
        } catch (Exception e) {
            logger.error("Error in creating notification_threshold_config table. " + e.getMessage());
        }
    }

    private void initializeNotificationThresholdsTable() {

        // Seeds seven rows in order: Default_Warning 80, Default_Critical 95, the two meta rows,
        // and three time-difference rows of 120. An exception from any INSERT outside the try
        // below stops the remaining inserts and reaches the caller's catch, which only logs it.
        String sql = "INSERT into notification_threshold_config" +
                ("(event_code,event_target,event_threshold,event_scope) values( 'Default_Warning', '*', '80', '*' )");
        jdbc.update(sql);

        sql = "INSERT into notification_threshold_config" +
                ("(event_code,event_target,event_threshold,event_scope) values( 'Default_Critical', '*', '95', '*' )");
        jdbc.update(sql);

        // These defaults are used for the meta rows when the config key is absent, blank or
        // unusable.
        String metaWarning = "70";
        String metaError = "85";

        // override meta space threshold default value if it is present in config file.
        try {
            String metaValueFromConf = getMetaValueFromConf();

            if(!StringUtil.isWhite(metaValueFromConf)) {

                // Add a new entry to list and take min and max value.
                Integer threshold = Integer.valueOf(metaValueFromConf);
                List<Integer> thresholdList = new ArrayList<Integer>();
                thresholdList.add(threshold);
                // The pair's first element becomes the error threshold and its second the warning
                // threshold; both are turned into strings and spliced into the INSERTs below.
                Pair<Integer, Integer> errorWarningThreshold = DBUpgradeHelper_3_5_0_2.getErrorWarningThreshold(thresholdList);
                metaWarning = errorWarningThreshold.getSecond().toString();
                metaError = errorWarningThreshold.getFirst().toString();
            }
        } catch (Exception e) {

            // Any exception from reading, checking, parsing or the helper is only logged, so the
            // meta rows are still inserted with the values held at that point.
            logger.error("Error in reading zebi.conf file to get meta space configuration");
        }

        sql = "INSERT into notification_threshold_config"
                + ("(event_code,event_target,event_threshold,event_scope) values( 'Default_Warning_Meta', '*', '"
                + metaWarning + "', '*' )");
        jdbc.update(sql);

        sql = "INSERT into notification_threshold_config"
                + ("(event_code,event_target,event_threshold,event_scope) values( 'Default_Critical_Meta', '*', '"
                + metaError + "', '*' )");
        jdbc.update(sql);

        sql = "INSERT into notification_threshold_config"
                + ("(event_code,event_target,event_threshold,event_scope) values( 'Default_Time_Difference', '*', '120', '*' )");
        jdbc.update(sql);
        sql = "INSERT into notification_threshold_config"
                + ("(event_code,event_target,event_threshold,event_scope) values( 'Default_Time_Difference_AD', '*', '120', '*' )");
        jdbc.update(sql);
        sql = "INSERT into notification_threshold_config"
                + ("(event_code,event_target,event_threshold,event_scope) values( 'Default_Time_Difference_NTP', '*', '120', '*' )");
        jdbc.update(sql);
    }

    private String getMetaValueFromConf() {

        // A missing or unreadable file is logged at info level and leaves props empty, so the
        // method returns null instead of failing.
        Properties props = new Properties();

        // Load properties from the config file.
        try (FileInputStream fis = new FileInputStream(new File("/etc/zebi/conf/zebi.conf"))) {
            props.load(fis);
        } catch (Exception e) {
            logger.info("Unable to load {}", "/etc/zebi/conf/zebi.conf");
        }
        // Returns the raw string of meta.space.usage.threshold.alert.default; parsing and range
        // handling are left to the caller.
        boolean metaValueExist = props.containsKey("meta.space.usage.threshold.alert.default");
        if(metaValueExist){
            return props.get("meta.space.usage.threshold.alert.default").toString(); // Return string value.
        } else {
            return null; // return null value.
        }
    }

    private void addNotificationGlobalSettingsTable() {
        try {
            if (!tableExists("notification_global_config")) {
                // profile_name is the key, so the seeded Default and Custom profiles occupy one
                // row each; the two constraint columns are real and nullable.
                String sql = "CREATE TABLE notification_global_config(profile_name varchar(60) primary key, " +
                        "email_enabled boolean not null, ch_enabled boolean not null, " +
                        "email_send_priority varchar(24) not null, email_occurrence_policy varchar(64) not null, " +
                        "email_occurrence_constraint real , ch_handling_priority varchar(24) not null, ch_occurrence_policy varchar(64) not null, " +
                        "ch_occurrence_constraint real , is_enabled boolean not null)";
                jdbc.update(sql);
                // Seeding runs before the success log; if it throws, the log is skipped and the
                // catch records only the exception message.
                initializeNotificationGlobalSettingsTable();
                logger.info("Table '{}' is upgraded.", "notification_global_config");

            } else {
                logger.warn("Table '{}' exists already", "notification_global_config");
            }
        } catch (Exception e) {
            logger.error("Error in creating notification_global_config table. " + e.getMessage());
        }
    }

    private void initializeNotificationGlobalSettingsTable() {

        // insert default profile data
        String sql = "INSERT into notification_global_config" +
                ("(profile_name,email_enabled,ch_enabled,email_send_priority," +
                        "email_occurrence_policy,email_occurrence_constraint," +
                        "ch_handling_priority,ch_occurrence_policy,ch_occurrence_constraint,is_enabled) values( 'Default', ")
                + Boolean.TRUE + ", " + Boolean.TRUE + ", '" + EventPriorityIF.HIGH.getPriorityName() + "', '"
                + NotificationOccurrencePolicy.PER_FREQUENCY.getName() + "' , 24 , '"
                + EventPriorityIF.CRITICAL.getPriorityName() + "', '"+  NotificationOccurrencePolicy.PER_FREQUENCY.getName() + "' , "
                + "24 , " + Boolean.TRUE + ")";
        jdbc.update(sql);

        // insert Custom profile data
        sql = "INSERT into notification_global_config" +
                ("(profile_name,email_enabled,ch_enabled,email_send_priority," +
                        "email_occurrence_policy,email_occurrence_constraint," +
                        "ch_handling_priority,ch_occurrence_policy,ch_occurrence_constraint,is_enabled) values( 'Custom', ")
                + Boolean.TRUE + ", " + Boolean.TRUE + ", '" + EventPriorityIF.HIGH.getPriorityName() + "', '"
                + NotificationOccurrencePolicy.ALWAYS.getName() + "' , 0 , '"
                + EventPriorityIF.CRITICAL.getPriorityName() + "', '"+  NotificationOccurrencePolicy.ALWAYS.getName() + "' , "
                + "0 , " + Boolean.FALSE + ")";
        jdbc.update(sql);
    }

    public void addEventExceptionsTableConstraint() {

        try {
            if (!tableExists("notification_exceptions_config")) {
                // One row per event_code; the occurrence constraint columns here are int and
                // nullable, unlike the real columns of notification_global_config.
                String  sql = "CREATE TABLE notification_exceptions_config(event_code varchar(64) not null, "
                        + "send_email boolean not null, send_ch boolean not null, need_acknowledgement boolean not null, "
                        + "email_occurrence_policy varchar(64) not null, email_occurrence_constraint int , "
                        + "ch_occurrence_policy varchar(64) not null, ch_occurrence_constraint int , "
                        + " PRIMARY KEY(event_code)) ";

                jdbc.update(sql);

                // If seeding fails, the upgrade fails: db_version is not advanced and the
                // transaction, table included, is rolled back, so a rerun creates and seeds it again.
                try {
                    DBUpgradeHelper_3_5_0_2.insertExceptionData(jdbc);
                } catch (Exception e) {
                    logger.warn("Error in creating default data for table '{}'", "notification_exceptions_config");
                    // The original exception is chained as the cause, so its stack trace travels
                    // with the upgrade failure.
                    throw new DBUpgradeException("Error in creating default data for table 'notification_exceptions_config'. " + e.getMessage(), e);
                }
                logger.warn("Table '{}' created successfully", "notification_exceptions_config");
            } else {
                logger.warn("Table '{}' exists already", "notification_exceptions_config");
            }

        } catch (DBUpgradeException e) {
            // Rethrown before the generic catch below can swallow it; a failed CREATE TABLE falls
            // to that generic catch and is only logged.
            throw e;
        } catch (Exception e) {
            logger.error("Error in creating 'notification_exceptions_config' table. " + e.getMessage());
        }
    }

    private void createEventProcessingDetailsTable() {

        // Delete obsolete table
        try {
            // The table is dropped on every run, so any rows it holds are lost and the block below
            // recreates it empty.
            if (tableExists("event_processed_details")) {
                String sql = "Drop TABLE event_processed_details";
                jdbc.update(sql);
            }
        } catch (Exception ignore) {
            // A failed drop is only logged; the next block then finds the table still present and
            // just warns, so the old layout stays in place.
            logger.error("Error in deleting old Processing details table.");
        }

        try {
            if (!tableExists("event_processed_details")) {
                // Keyed on event_code and target_entity; the table is created with no rows.
                String sql = "CREATE TABLE event_processed_details(event_code varchar(64) not null, "
                        + "target_entity varchar(256), update_time timestamp, email_time timestamp, email_skip_count int, "
                        + "call_home_time timestamp, call_home_skip_count int, PRIMARY KEY(event_code, target_entity))";
                jdbc.update(sql);
            } else {
                logger.warn("Table '{}' exists already", "event_processed_details");
            }

        } catch (Exception e) {
            logger.error("Error in creating 'event_processed_details' table. " + e.getMessage());
        }

    }

    private void createNotificationDeletionPolicyTable() {

        try {
            if (!tableExists("notification_deletion_policy")) {
                // The table has no primary key; a single row is seeded right after creation.
                String  sql = "CREATE TABLE notification_deletion_policy(is_delete_notification boolean not null, "
                        + "notification_priority varchar(26) not null, delete_schedule_constraint int not null, " +
                        "delete_schedule_value int not null)";

                jdbc.update(sql);
                initializeNotificationDeletionPolicyTable();
            } else {
                logger.warn("Table '{}' exists already", "notification_deletion_policy");
            }

        } catch (Exception e) {
            logger.error("Error in creating 'notification_deletion_policy' table. " + e.getMessage());
        }
    }


    private void initializeNotificationDeletionPolicyTable() {

        // insert default deletion policy
        String sql = "INSERT into notification_deletion_policy" +
                ("(is_delete_notification,notification_priority,delete_schedule_constraint,delete_schedule_value) values( ")
        + Boolean.TRUE + ", '" + EventPriorityIF.LOW.getPriorityName() + "', "
                + AlertSchedule.MONTH.code + ", 1)";
        jdbc.update(sql);
    }

    private void upgradeSystemInfo() {

        // Update table with correct version at the very last moment.
        // So that if the upgrade fails, upgrade can be done from the beginning.
        // (NOTE: All the DB operations should be idempotent!)
        String tableName = "skywalk_system_info";
        if (!tableExists(tableName)) {

            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        } else {

            // Unlike the other steps, this UPDATE and the queries below are not wrapped in a try,
            // so a failure propagates out of upgradeDB.
            String sql = "UPDATE "+tableName+" SET value='"+VERSION+"' WHERE name='db_version'";
            jdbc.update(sql);

            // get current auto download flag value.
            sql = "SELECT * FROM "+tableName+" where name = ?";
            List<Map<String,Object>> resultList =
                    jdbc.queryForList(sql, "upgrade_download_enabled");
            if (resultList.size() == 0) {
                sql = "INSERT INTO "+tableName+"(name, value) values(?, ?)";
                jdbc.update(sql, "upgrade_download_enabled", "true");
            }


            // in case nothing fails so far, consider the table now upgraded.
            logger.info("Table '{}' is upgraded.", tableName);
        }
    }
}
