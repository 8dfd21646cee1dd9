package com.selsario.skywalk.upgrade;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class provides changes done to schema of database from VERSION 2.1.0.0(previous version)
 * to VERSION 2.1.1.0. This will be called when upgrading to this version.
 */
public class DBSchema_2_1_1_0 extends AbstractDBUpgrade {
    /**
     * Written as the db_version value by upgradeSystemInfo once every earlier step has finished.
     */
    public static final String VERSION = "2.1.1.0";

    private static final Logger logger = LoggerFactory.getLogger(DBSchema_2_1_1_0.class);

    // List of all upgradable versions
    private final String[] upgradableVersions = {"2.1.0.0"};

    @Override
    public void upgrade() {
        // Only an exact string match with the one listed version runs upgradeDB; any other version
        // is logged and nothing changes, with no exception thrown.
        if (previousVersion.equals(upgradableVersions[0])) {
            logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
            upgradeDB();
        } else {
            logger.info("{} is not a supported version", previousVersion);
        }
    }

    @Override
    public void restore() {
    	// Only reverts db_version. Tables and columns added by upgradeDB stay in place.
    	String sql = "";
        // If the system info table is missing, restore does nothing and raises nothing, unlike
        // upgradeSystemInfo, which throws in the same case.
        if(tableExists("skywalk_system_info")) {
            sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
            jdbc.update(sql, previousVersion);
        }
    }

    @Override
    public String[] getUpgradableVersions() {
        return upgradableVersions;
    }

    /**
     * The order matters: the history table from the first call must exist before
     * createVisibleColumnInHistoryRequestsTable alters it, and the license table must be created
     * before updateReplicationSourceLicenseInfoTable widens its columns. upgradeSystemInfo runs
     * last, so an exception in any earlier step stops the run before the stored version advances.
     */
    protected void upgradeDB() {
        initAnalyticsHistoryRequestsTable();
        insertAnalyticsHistoryTaskToTaskScheduler();
        addQuiesceEnabledColumnToVMWareTable();
        createReplicationPortConfigurationTables();
        createReplicationSourceLicenseInfoTable();
        createReplicatedProjectsTableInfo();
        updateReplicationSourceLicenseInfoTable();
        addTargetEntityColumnToSystemEventLogTable();
        addDuplicateCountColumnToSystemEventLogTable();
        createEventTimeIndexOnSystemEventLogTable();
        createVisibleColumnInHistoryRequestsTable();
        createAnalyticsDataUploaderTask();
        upgradeSystemInfo();
    }

    /**
     * This creates the data uploader task
     */
    private void createAnalyticsDataUploaderTask(){
        final String sql = "SELECT * FROM scheduler WHERE worker_type = 'AnalyticsHistoryDataUploader' " +
                "and token = 'AnalyticsHistoryDataUploader'";
        List<Map<String, Object>> result = jdbc.queryForList(sql, new Object[0]);
        // The lookup by worker_type and token keeps a single uploader row, so rerunning the
        // upgrade does not register a duplicate task.
        if (result.size() < 1) {
            // Daily run, starting at 10 PM plus a random offset of 0-119 minutes
            Timestamp ts = getSuitableTimeForAnalyticsDataUploader();
            final String sql2 = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, " +
                    "next_time, is_active, offset_minutes, hh, mm, day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            List<Object[]> batchArgs = new ArrayList<>();
            Calendar analyticsUploaderCal = Calendar.getInstance();
            analyticsUploaderCal.setTimeInMillis(ts.getTime());
            // The hour and minute of the chosen time are copied into the hh and mm columns, so a
            // time of 23:30 is stored as hh 23 and mm 30 alongside the full next_time.
            int hour = analyticsUploaderCal.get(Calendar.HOUR_OF_DAY);
            int minutes = analyticsUploaderCal.get(Calendar.MINUTE);
            // Values in column order: interval_type Day, minutes 0, worker_type and token both the
            // worker name, next_time ts, is_active false, offset_minutes 0, hh, mm, and a null
            // day.
            batchArgs.add(new Object[]{"Day", 0, "AnalyticsHistoryDataUploader",
                    "AnalyticsHistoryDataUploader", ts, new Boolean(false), 0, hour, minutes, null});
            logger.info("Inserted the new task to scheduler table: AnalyticsHistoryDataUploader.");
            jdbc.batchUpdate(sql2, batchArgs);
        }
    }

    /**
     * Returns the next occurrence of 22:00 plus 0 to 119 random minutes, so the result falls
     * between 22:00 and 23:59 and never rolls past midnight. Seconds and milliseconds keep the
     * current clock values because only hour and minute are set. Example: at 23:10 with an offset
     * of 45, 22:45 today is already past, so tomorrow at 22:45 is returned; with an offset of 100,
     * today at 23:40 is still ahead and is kept.
     */
    private Timestamp getSuitableTimeForAnalyticsDataUploader() {
        Calendar cal = Calendar.getInstance();
        Calendar night10PM = Calendar.getInstance();
        night10PM.set(Calendar.HOUR_OF_DAY, 22);
        night10PM.set(Calendar.MINUTE, 0);
        Random random = new Random();
        int randomMinutes = random.nextInt(120);
        night10PM.add(Calendar.MINUTE, randomMinutes);
        if (cal.getTimeInMillis() > night10PM.getTimeInMillis()) {
            night10PM.add(Calendar.DAY_OF_MONTH, 1);
        }
        return new Timestamp(night10PM.getTimeInMillis());
    }

    private void updateReplicationSourceLicenseInfoTable(){
        String tableName = "replication_source_license_info";
        if (tableExists(tableName)) {
            // This uses PostgreSQL ALTER COLUMN ... type syntax to widen machine_id and user_name
            // from the 128 characters set in createReplicationSourceLicenseInfoTable to 512. It
            // runs whenever the table exists, which is harmless on a rerun.
            final String sql = "ALTER TABLE " + tableName + " ALTER COLUMN " +
                    "machine_id  type varchar(512), ALTER COLUMN user_name type varchar(512)";
            jdbc.update(sql, new Object[0]);
        } else {
            logger.warn("Table '{}' doesn't exists", tableName);
        }
    }

    private void createVisibleColumnInHistoryRequestsTable() {
        String tableName = "analytics_history_requests";
        // The column is added with DEFAULT TRUE, and the following UPDATE then explicitly sets
        // every existing row to true as well.
        if (!columnExists(tableName, "visible_to_ui")) {
            String sql = "ALTER TABLE " + tableName + " add visible_to_ui BOOLEAN " +
                    "DEFAULT TRUE";
            jdbc.update(sql, new Object[0]);
            sql = "UPDATE " + tableName + " SET visible_to_ui = ?";
            jdbc.update(sql, new Object[]{Boolean.TRUE});
        }
    }

    private void createReplicatedProjectsTableInfo(){
        String tableName = "replication_source_project_list";
        if (!tableExists(tableName)) {
            // data_set is UNIQUE, so inserting a second row with the same data_set value fails.
            final String sql = "CREATE TABLE " + tableName + "(id bigserial PRIMARY KEY," +
                    "machine_id varchar(512),data_set text UNIQUE,start_time timestamp,end_time timestamp," +
                    "size bigint,speed varchar(128),status varchar(128))";
            jdbc.update(sql, new Object[0]);
        } else {
            logger.warn("Table '{}' exists already", tableName);
        }
    }

    private void createReplicationSourceLicenseInfoTable(){
        String tableName = "replication_source_license_info";
        if(!tableExists(tableName)) {
            final String sql = "CREATE TABLE " + tableName + "(id bigserial PRIMARY KEY," +
                    "zebi_ip varchar(1024),customer_name varchar(1024), customer_email_id varchar(1024), " +
                    "machine_id varchar(128) UNIQUE, user_name varchar(128),license_expiry_date  timestamp, " +
                    "warning_period smallint, data_cleanup boolean, enable boolean)";
            jdbc.update(sql, new Object[0]);
        } else {
            logger.warn("Table '{}' exists already", tableName);
        }
    }

    private void addQuiesceEnabledColumnToVMWareTable(){
        String tableName = "vmware_server_config";
        if(!columnExists(tableName, "quiesce_enabled")) {
            // The column has no default, so the UPDATE sets every existing row to false. Rows
            // inserted later get NULL unless a value is supplied.
            String sql = "ALTER TABLE " + tableName + " add quiesce_enabled BOOLEAN";
            jdbc.update(sql, new Object[0]);
            sql = "UPDATE "+ tableName +" SET quiesce_enabled = ?";
            jdbc.update(sql, new Object[]{Boolean.FALSE});
        }
    }

    private void createReplicationPortConfigurationTables(){
        String tableName = "replication_srcport_config";
        // Each of the two tables is checked on its own, so if one already exists the other is
        // still created.
        if (!tableExists(tableName)) {
            final String sql = "CREATE TABLE " + tableName + "(id bigserial PRIMARY KEY, port_list text, enabled boolean)";
            jdbc.update(sql, new Object[0]);
        }
        else{
            logger.warn("Table '{}' exists already", tableName);
        }
        tableName = "replication_targetport_config";
        if (!tableExists(tableName)) {
            final String sql = "CREATE TABLE " + tableName + "(" +
                    "id bigserial PRIMARY KEY,zebi_machine_id varchar(128), port_list text, enabled boolean)";
            jdbc.update(sql, new Object[0]);
        }
        else{
            logger.warn("Table '{}' exists already", tableName);
        }
    }


    private void insertAnalyticsHistoryTaskToTaskScheduler(){
        final String sql = "SELECT * FROM scheduler WHERE worker_type = 'AnalyticsHistoryReporter' " +
                "and token = 'AnalyticsHistoryReporter'";
        List<Map<String, Object>> result = jdbc.queryForList(sql, new Object[0]);

        if (result.size() < 1) {
            Calendar cal = Calendar.getInstance();
            // next_time is set to the moment of the upgrade. The row stores interval_type Minute
            // with minutes 5, and hh and mm are both 0.
            Timestamp ts = new Timestamp(cal.getTimeInMillis());
            final String sql2 = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            List<Object[]> batchArgs = new ArrayList<>();
            batchArgs.add(new Object[]{"Minute", new Integer(5), "AnalyticsHistoryReporter",
                    "AnalyticsHistoryReporter", ts, new Boolean(false), 0, 0, 0, null});
            logger.info("Inserted the new task to scheduler table: AnalyticsHistoryReporter.");
            jdbc.batchUpdate(sql2, batchArgs);
        }
    }

    private void initAnalyticsHistoryRequestsTable(){
        String tableName = "analytics_history_requests";
        if(!tableExists(tableName)){
            final String sql = "CREATE TABLE " + tableName + "(id bigserial PRIMARY KEY, analytics_id varchar(64), " +
                    "completed_time timestamp, current_status varchar(256), end_time timestamp, " +
                    "requested_time timestamp, start_time timestamp, rrd_file_name varchar(256), " +
                    "all_ds_names text, translated_ds_names text)";
            jdbc.update(sql, new Object[0]);
        }
        else{
            logger.warn("Table '{}' exists already", tableName);
        }
    }

    private void addTargetEntityColumnToSystemEventLogTable(){
        String tableName = "system_event_log";
        // The DDL uses unquoted uppercase identifiers, which PostgreSQL folds to lowercase. That
        // is why the lowercase name passed to columnExists matches the added column.
        if (!columnExists(tableName, "target_entity")) {
            String sql = "ALTER TABLE " + tableName + " add TARGET_ENTITY VARCHAR(256)";
            jdbc.update(sql, new Object[0]);
        }
    }

    private void addDuplicateCountColumnToSystemEventLogTable(){
        String tableName = "system_event_log";
        if (!columnExists(tableName, "duplicate_count")) {
            // Adding the column with DEFAULT 1 fills every existing row with 1 as well as later
            // inserts.
            String sql = "ALTER TABLE " + tableName + " add DUPLICATE_COUNT INT DEFAULT 1";
            jdbc.update(sql, new Object[0]);
        }
    }

    private void createEventTimeIndexOnSystemEventLogTable(){
        String tableName = "system_event_log";
        String indexName = "index_event_time";
        // The check is by index name only, so an existing index on event_time under a different
        // name does not prevent this one from being created.
        if(!indexExists(tableName, indexName)){
            String sql = "CREATE INDEX " + indexName + " ON " + tableName+"(event_time)";
            jdbc.update(sql, new Object[0]);
        }
    }

    protected void upgradeSystemInfo() {
        String tableName = "skywalk_system_info";
        if(!tableExists(tableName)) {
            // When the table is missing, this is thrown after every other upgrade step has already
            // been applied, and db_version keeps its old value.
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }
        // Update DB version. It will be updated on success.
        String sql = new StringBuilder().append("UPDATE ").append(tableName).append(" SET value='").
                append(VERSION).append("' WHERE name='").append("db_version").append("'").toString();
        jdbc.update(sql, new Object[0]);
        logger.info("Table '{}' is upgraded.", tableName);
    }
}
