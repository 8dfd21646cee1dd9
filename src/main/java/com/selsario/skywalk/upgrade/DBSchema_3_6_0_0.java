package com.selsario.skywalk.upgrade;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_6_0_0 extends AbstractDBUpgrade {
    public static final String VERSION = "3.6.0.0";
    private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_6_0_0.class);

    private final String[] upgradableVersions = {"3.5.2.2"};

    @Override
    public void upgrade() {
        for (String v: upgradableVersions) {
            if (previousVersion.equals(v)) {
                logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
                upgradeDB();
                return;
            }
        }
        logger.info("{} is not a supported version", previousVersion);
    }


    /**
     * Empty, so restore reverts none of the changes this upgrade makes.
     */
    @Override
    public void restore() {
    }

    @Override
    public String[] getUpgradableVersions() {
        return upgradableVersions;
    }

    /**
     * A DBUpgradeException or other unchecked error from any step stops the remaining ones,
     * including upgradeSystemInfo, so db_version keeps its old value.
     * makeAnalyticsHistoryUploaderOffsetRandom must come after updateIntellicareTaskSchedulerTask,
     * which sets mm to 0, so that the random minute is what remains.
     */
    protected void upgradeDB() {
        upgradeAuthority();
        updateDefaultRole();
        initLdapDomainTable();
        initReplicationPartnerHostTable();
        updateIntellicareTaskSchedulerTask();
        migrateLastIntellicareUploadTime();
        removeAnalyticsHistoryReporterFromScheduler();
        cleanupAnalyticsHistoryRequests();
        initAnalyticsGraphStateTable();
        initAnalyticsTabTable();
        updateScheduler();
        removeSnapshotTemplateTable();
        createScheduleProfileTable();
        updateSnapshotSettings();
        updateNotificationExternalSystemFilter();
        updateReplicationConfig();
        createSnmpTables();
        makeAnalyticsHistoryUploaderOffsetRandom();
        upgradeSystemInfo();
    }

    /**
     * Only rows whose feature starts with replication are scanned. Each permission containing exec
     * or write is rewritten and stored back, keyed by owner_id and feature; for example
     * "read,exec,write" becomes "read,operate,update". Rewritten values contain neither word, so a
     * second run changes nothing.
     */
    private void upgradeAuthority() {
        String tableName = "authority";
        if (tableExists(tableName)) {
            // rename 'exec' permission to 'operate' and 'write' to 'update'
            String sql = "SELECT * FROM " + tableName + " WHERE feature like 'replication%'";
            List<Map<String, Object>> auths = this.jdbc.queryForList(sql, new Object[0]);

            for (Map<String, Object> auth: auths) {
                Long owner_id = (Long) auth.get("owner_id");
                String permission = (String) auth.get("permission");
                String feature = (String) auth.get("feature");
                if (permission.contains("exec") || permission.contains("write")) {
                    String replacedExec = permission.replaceAll("exec", "operate");
                    String replaced = replacedExec.replaceAll("write", "update");
                    sql = "UPDATE " + tableName + " set permission=? where owner_id=? and feature=?";
                    Object[] args = { replaced, owner_id, feature};
                    this.jdbc.update(sql, args);
                }
            }
            logger.info("Table '{}' is updated to replace  'exec' with 'operate'.", tableName);
        }
    }


    // Add the Read-Only and Storage Admin roles if they are missing
    protected void updateDefaultRole() {
        String sql;

        // Rename description for Administrator
        sql = "UPDATE role SET description='Array Admin Role' WHERE id=1";
        // Runs on every upgrade and matches zero rows if role 1 is absent.
        jdbc.update(sql, new Object[0]);

        //if there is no role with ID == 5, create the read-only role;
        //use 'predefined_read_only' if the name 'read_only' is already taken
        sql = "SELECT * FROM role WHERE id = ?";
        // Role 5 is created only if no row has id 5. Its single authority row (owner_type 1,
        // feature *, permission read) is inserted only together with the role, so an existing role
        // 5 gets no authorities here.
        Long roleId = new Long(5L);
        String roleName = "read_only";
        List<Map<String, Object>> result = this.jdbc.queryForList(sql, new Object[]{roleId});
        if (result.size() < 1) {
            sql = "SELECT * FROM role WHERE name = ?";
            result = this.jdbc.queryForList(sql, new Object[]{roleName});
            // Example: an existing role named read_only with id 2 leaves id 5 free, so the new
            // role is stored as predefined_read_only with id 5.
            if (result.size() > 0) {
                roleName = "predefined_read_only";
            }
            //Create read-only role
            sql = "INSERT INTO role(id, name, description) VALUES (?, ?, ?)";
            List<Object[]> batchArgs = new ArrayList<Object[]>();
            batchArgs.add(new Object[]{roleId, roleName, "Read-Only Admin Role"});
            jdbc.batchUpdate(sql, batchArgs);
            logger.info("Role '{}' is created.", roleName);

            //add read-only role authorities
            String desc = "Default Read-Only Role Permission";
            sql = "INSERT INTO authority(owner_id, owner_type, feature, permission, description) VALUES (?, ?, ?, ?, ?)";
            batchArgs = new ArrayList<Object[]>();
            batchArgs.add(new Object[]{roleId, 1, "*", "read", desc});
            jdbc.batchUpdate(sql, batchArgs);
            logger.info("Set default authorities for role '{}'.", roleName);
        }

        sql = "SELECT * FROM role WHERE id = ?";
        // The storage admin role follows the same pattern with id 6, falling back to
        // predefined_storage_admin when the name is taken.
        roleId = new Long(6);
        roleName = "storage_admin";
        result = this.jdbc.queryForList(sql, new Object[]{roleId});
        if (result.size() < 1) {
            sql = "SELECT * FROM role WHERE name = ?";
            result = this.jdbc.queryForList(sql, new Object[]{roleName});
            if (result.size() > 0) {
                roleName = "predefined_storage_admin";
            }
            //Create new storage-admin role
            sql = "INSERT INTO role(id, name, description) VALUES (?, ?, ?)";
            List<Object[]> batchArgs = new ArrayList<Object[]>();
            batchArgs.add(new Object[]{roleId, roleName, "Storage Admin Role"});
            jdbc.batchUpdate(sql, batchArgs);
            logger.info("Role '{}' is created.", roleName);
        }

        // Unlike role 5, authorities for role 6 are checked on their own. If no authority row
        // names owner 6, the seven defaults are inserted even when the role already existed; if
        // any row is present, none are added.
        sql = "SELECT * FROM authority WHERE owner_id = ?";
        result = this.jdbc.queryForList(sql, new Object[]{roleId});
        if (result.size() < 1) {
            //add storage-admin role authorities
            sql = "INSERT INTO authority(owner_id, owner_type, feature, permission, description) VALUES (?, ?, ?, ?, ?)";
            List<Object[]> batchArgs = new ArrayList<Object[]>();

            String description = "Default Storage Admin Group Permissions";
            batchArgs.add(new Object[]{roleId, 1, "*", "read", description});
            batchArgs.add(new Object[]{roleId, 1, "data/*/*/*", "*", description});
            batchArgs.add(new Object[]{roleId, 1, "data_service/*/*", "*", description});
            batchArgs.add(new Object[]{roleId, 1, "replication/*/*", "*", description});
            batchArgs.add(new Object[]{roleId, 1, "ha/*/*", "*", description});
            batchArgs.add(new Object[]{roleId, 1, "network/*/*", "*", description});
            batchArgs.add(new Object[]{roleId, 1, "app_aware/*/*", "*", description});
            jdbc.batchUpdate(sql, batchArgs);
            logger.info("Set default authorities for role '{}'.", roleName);
        }
    }

    private void initLdapDomainTable() {
        String tableName = "ldap_domain";
        // Creates the table only when absent; an existing table is kept as it is, whatever its
        // columns, and only a warning is logged.
        if (!tableExists(tableName)) {
            String sql = "CREATE TABLE " + tableName +
                    "(id bigserial PRIMARY KEY, domain varchar(256), admin_username varchar(64), " +
                    "admin_password varchar(64), root_dn varchar(256), ldap_server_url varchar(2048), " +
                    "user_search_filter varchar(256), group_search_filter varchar(256), tls_required boolean, " +
                    "schema varchar(64), enabled boolean)";
            this.jdbc.update(sql, new Object[0]);
        } else {
            logger.warn("Table '{}' exists already", tableName);
        }
    }

    private void initReplicationPartnerHostTable() {
        String tableName = "replication_partner_host";
        // Same create-if-absent pattern; peer_array_guid is UNIQUE, so two partner rows cannot
        // share a GUID.
        if (!tableExists(tableName)) {
            String sql = "CREATE TABLE " + tableName + " (id bigserial PRIMARY KEY, peer_host varchar(128), peer_array_guid varchar(128) UNIQUE, "
                    + "array_hostname varchar(128), array_ip varchar(128), ha boolean, " +
                    "ca_hostname varchar(128), cb_hostname varchar(128),  ca_ip varchar(128), cb_ip varchar(128),  rga_ips varchar(2048), " +
                    "rgb_ips varchar(2048),  array_version varchar(128))";
            this.jdbc.update(sql, new Object[0]);
        }
        else {
            logger.warn("Table '{}' exists already", tableName);
        }
    }

    private void upgradeSystemInfo() {
        String tableName = "skywalk_system_info";
        if (!tableExists(tableName)) {
            // A missing table or a failed update aborts with DBUpgradeException.
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }
        try {
            String sql = "UPDATE " + tableName + " SET value='" + VERSION +
                    "' WHERE name='" + "db_version" + "'";
            jdbc.update(sql, new Object[0]);
        } catch (Exception e) {
            logger.error("Couldn't upgrade version of table '{}' ", tableName, e);
            throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "': " + e.getMessage());
        }
        logger.info("Table '{}' is upgraded.", tableName);
    }

    private void updateIntellicareTaskSchedulerTask() {
        // A days_of_week column on scheduler is taken as a sign that the scheduler was already
        // converted, and the whole step is skipped.
        if (columnExists("scheduler", "days_of_week")) {
            return;
        }
        // Sets the uploader task to a 60-minute Minute interval starting at 00:00, then its
        // next_time to now plus one hour; run at 10:20, it becomes 11:20.
        String sql = "UPDATE scheduler SET minutes=60, hh=0, mm=0, interval_type='Minute' WHERE worker_type = 'AnalyticsHistoryDataUploader'";
        this.jdbc.update(sql, new Object[0]);
        //set the next run time to one hour from now
        sql = "update scheduler set next_time = ? where worker_type = 'AnalyticsHistoryDataUploader'";
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, 1);
        Timestamp ts = new Timestamp(cal.getTimeInMillis());
        this.jdbc.update(sql, new Object[] {ts});
        // Adds the upload frequency setting "360". The insert names no columns, so it relies on
        // skywalk_common_info having two columns in name, value order.
        sql = "insert into skywalk_common_info values (?, ?)";
        this.jdbc.update(sql, new Object[] {"intellicare_upload_frequency", "360"} );
        logger.info("Updated Intellicare upload task run frequency and next run time.");
    }

    private void initAnalyticsGraphStateTable() {
        String tableName = "analytics_graph_state";
        if (!tableExists(tableName)) {
            String sql = "CREATE TABLE " + tableName + " (tab_id integer, graph_id varchar(128), enabled boolean, zoom_start bigint, " +
                    "zoom_end bigint, graph_height integer, key_enabled boolean)";
            this.jdbc.update(sql, new Object[0]);
        }
        else {
            logger.warn("Table '{}' exists already", tableName);
        }
    }

    private void initAnalyticsTabTable() {
        String tableName = "analytics_tab";
        if (!tableExists(tableName)) {
            String sql = "CREATE TABLE " + tableName + " (id bigserial PRIMARY KEY, user_name varchar(128), name varchar(128), live boolean, "
                    + "hide_legends boolean, hide_controls boolean, duration_seconds integer, data_rw_filter varchar(32), "
                    + "pool_rw_filter varchar(32), network_io_filter varchar(32), start_timestamp bigint, end_timestamp bigint, "
                    + "cache_controller varchar(32), cpu_controller varchar(32), network_controller varchar(32), "
                    + "pool_perf_pool varchar(128), data_datasources varchar(8192))";
            this.jdbc.update(sql, new Object[0]);
        }
        else {
            logger.warn("Table '{}' exists already", tableName);
        }
    }

    private void migrateLastIntellicareUploadTime() {
        // Moves LAST_ANALYTICS_UPLOAD_TIME from skywalk_system_info into two skywalk_common_info
        // keys. An existing intellicare_last_upload_time row means the move has already happened,
        // and nothing is done.
        try {
            String sql = "select * from skywalk_common_info where name = ?";
            List<Map<String, Object>> resultList = this.jdbc.queryForList(sql, new Object[] {"intellicare_last_upload_time"});
            if (resultList != null && ! resultList.isEmpty()) {
                // already migrated
                return;
            }
            sql = "select value from skywalk_system_info where name = 'LAST_ANALYTICS_UPLOAD_TIME'";
            List<Map<String, Object>> result = jdbc.queryForList(sql, new Object[0]);
            if (result != null && result.size() > 0 ) {
                Map<String, Object> row = result.get(0);
                Object val = row.get("value");
                // The value is parsed as a long and written back as text, e.g. "1500" is stored as
                // "1500" under both keys. A non-numeric or null value throws before any insert;
                // the catch logs it, and the old row stays.
                long lastUploadTime = Long.valueOf(val.toString());
                sql = "insert into skywalk_common_info values (?, ?)";
                this.jdbc.update(sql, new Object[] {"intellicare_last_upload_time", "" + lastUploadTime});
                sql = "insert into skywalk_common_info values (?, ?)";
                this.jdbc.update(sql, new Object[] {"int_last_daily_upload_time", "" + lastUploadTime});
                // The source row is deleted only after both inserts succeed, so a failure partway
                // leaves it in place.
                sql = "delete from skywalk_system_info where name = 'LAST_ANALYTICS_UPLOAD_TIME'";
                jdbc.update(sql, new Object[0]);
                logger.info("Migrated intellicare last upload time field to skywalk common info");
            }
        } catch (Exception e ) {
            logger.error("Error in migrating intellicare last upload time {}" , e);
        }

    }

    private void removeAnalyticsHistoryReporterFromScheduler() {
        // Deletes every scheduler row of this worker type; running it again matches no rows.
        String sql = "DELETE FROM scheduler where worker_type ='AnalyticsHistoryReporter'";
        this.jdbc.update(sql, new Object[0]);
    }

    private void cleanupAnalyticsHistoryRequests() {
        // Drops the request table and empties the store directory on local disk; cleanDirectory
        // removes the directory's contents but keeps the directory. Any failure is logged, and the
        // upgrade goes on.
        try {
            if(tableExists("analytics_history_requests")) {
                String sql = "DROP TABLE analytics_history_requests";
                this.jdbc.update(sql, new Object[0]);
            }
            File historyStore = new File("/ZebiSystem/system/analyticsHistoryStore");
            if(historyStore.exists()) {
                FileUtils.cleanDirectory(historyStore);
            }
        } catch (Exception exception) {

            logger.error("Error when trying to clean analytics history.", exception);
        }
    }

    private void updateScheduler() {
        if (tableExists("scheduler")) {
            // The conversion to the new scheduler layout runs only while days_of_week is missing.
            // The old next_time column has to be dropped before new_next_time can take its name.
            if (! columnExists("scheduler", "days_of_week")) {
                DBUpgradeHelper_3_6_0_0.updateScheduler(jdbc);
                DBUpgradeHelper_3_6_0_0.updateSchedulerFields(jdbc);
                String sql = "ALTER TABLE scheduler DROP COLUMN next_time";
                jdbc.update(sql, new Object[0]);
                sql = "ALTER TABLE scheduler RENAME COLUMN new_next_time TO next_time";
                jdbc.update(sql, new Object[0]);
            }
            // Runs on every upgrade that finds the scheduler table, whether or not the conversion
            // above ran this time.
            DBUpgradeHelper_3_6_0_0.fixWeeklySchedules(jdbc);
        }
        else {
            logger.error("ERROR: Table {} not found", "scheduler");
        }
    }

    private void updateSnapshotSettings() {
        // suffix_serial and is_deleted are added as a pair, guarded only by suffix_serial, so
        // is_deleted is added only when suffix_serial is missing. Existing rows get is_deleted
        // FALSE from the column default.
        if (!columnExists("snapshot_settings", "suffix_serial")) {
            String sql = "ALTER TABLE snapshot_settings ADD COLUMN suffix_serial INTEGER";
            jdbc.update(sql, new Object[0]);
            sql = "ALTER TABLE snapshot_settings ADD COLUMN is_deleted BOOLEAN NOT NULL DEFAULT FALSE";
            jdbc.update(sql, new Object[0]);
        }
        if (! columnExists("snapshot_settings", "retention_period")) {
            DBUpgradeHelper_3_6_0_0.addSnapshotRetentionPeriod(jdbc);
        }
        logger.info("Table '{}' is upgraded.", "snapshot_settings");
    }

    private void removeSnapshotTemplateTable() {
        if (tableExists("snapshot_rule_templates")) {
            String sql = "DROP TABLE snapshot_rule_templates";
            jdbc.update(sql, new Object[0]);
            logger.info("Deleted table {}.", "snapshot_rule_templates");
        }
    }

    private void createScheduleProfileTable() {
        try {
            // Unlike the other create steps, this one always drops and recreates the table. Every
            // run therefore resets it to the ten rows below and discards any others.
            if (tableExists("schedule_profiles")) {
                // drop it and recreate
                String sql = "Drop Table schedule_profiles";
                jdbc.update(sql, new Object[0]);
            }
            String sql = "CREATE TABLE schedule_profiles ( group_name varchar(256), interval_type varchar(64), " +
                    "hh integer, mm integer, day varchar(64), day_of_month integer, days_of_week varchar(256), " +
                    "repeat_interval integer, end_time integer, retention_period integer )";
            jdbc.update(sql, new Object[0]);
            sql = "INSERT INTO schedule_profiles ( group_name, interval_type, hh, mm, day, "
                    + "day_of_month, days_of_week, repeat_interval, end_time, retention_period ) values (?,?,?,?,?,?,?,?,?,?)";
            // Each group has one row per interval type it uses; e.g. Daily-Weekly has a Day row at
            // 21:15 and a Week row at 21:30 with days_of_week "1". Columns an interval type does
            // not use are null.
            jdbc.update(sql, new Object[] {"Daily-Weekly", "Day", 21, 15, null, null, null, 1, 0, 4});
            jdbc.update(sql, new Object[] {"Daily-Weekly", "Week", 21, 30, null, null, "1", 1, 0, 6});
            jdbc.update(sql, new Object[] {"Hourly-Daily-Weekly", "Hour", 0, 0, null, null, null, 1, 1440, 1});
            jdbc.update(sql, new Object[] {"Hourly-Daily-Weekly", "Day", 22, 15, null, null, null, 1, 0, 4});
            jdbc.update(sql, new Object[] {"Hourly-Daily-Weekly", "Week", 22, 30, null, null, "1", 1, 0, 6});
            jdbc.update(sql, new Object[] {"30Minutes-Daily-Weekly", "Minute", 0, 0, null, null, null, 30, 1440, 1});
            jdbc.update(sql, new Object[] {"30Minutes-Daily-Weekly", "Day", 23, 15, null, null, null, 1, 0, 4});
            jdbc.update(sql, new Object[] {"30Minutes-Daily-Weekly", "Week", 23, 45, null, null, "1", 1, 0, 6});
            jdbc.update(sql, new Object[] {"Weekdays-Monthly", "Week", 20, 15, null, null, "2,3,4,5,6", 1, 0, 1});
            jdbc.update(sql, new Object[] {"Weekdays-Monthly", "Month", 20, 30, "Last", null, null, 1, 0, 1});
            logger.info("Created table {}.", "schedule_profiles");
        } catch (Exception e) {
            // Errors are logged and the upgrade continues, possibly without the table.
            logger.error("Error creating table {}", "schedule_profiles", e);
        }
    }

    private void updateNotificationExternalSystemFilter() {
        // Runs the helper only when the filter table exists; nothing is logged otherwise.
        if (tableExists("notification_external_system_filter")) {
            DBUpgradeHelper_3_6_0_0.createEventDefaultFilterData(jdbc);
        }
    }

    private void updateReplicationConfig() {
        //replication_config table might not be created yet
        if (tableExists("replication_config")) {
            // Each column is checked separately, so a table missing only ignore_quota gets just
            // that column; both default existing rows to FALSE.
            if (!columnExists("replication_config", "snapschedule_synced")) {
                String sql = "ALTER TABLE replication_config ADD COLUMN snapschedule_synced BOOLEAN NOT NULL DEFAULT FALSE";
                this.jdbc.update(sql, new Object[0]);
            }
            if (!columnExists("replication_config", "ignore_quota")) {
                String sql = "ALTER TABLE replication_config ADD COLUMN ignore_quota BOOLEAN NOT NULL DEFAULT FALSE";
                this.jdbc.update(sql, new Object[0]);
            }
        }
    }

    private void createSnmpTables() {
        // Uses two table shapes: map tables keyed by object_name for disks and for mapped and
        // physical interfaces, and object tables keyed by integer object_index for the rest. Each
        // table is created independently, so one failure does not stop the others.
        createSNMPObjectMapTable("snmp_disk_map");
        createSNMPObjectTable("snmp_pool_map");
        createSNMPObjectTable("snmp_nic_map");
        createSNMPObjectTable("snmp_link_aggregate_map");
        createSNMPObjectTable("snmp_interface_group_map");
        createSNMPObjectMapTable("snmp_mapped_interfaces_map");
        createSNMPObjectMapTable("snmp_physical_interfaces_map");
        createSNMPObjectTable("snmp_iscsi_target_map");
        createSNMPObjectTable("snmp_iscsi_initiator_map");
        createSNMPObjectTable("snmp_fc_target_map");
        createSNMPObjectTable("snmp_fc_initiator_map");
        createSNMPObjectTable("snmp_nfs_vm_map");
        createSNMPObjectTable("snmp_smb_vm_map");
        createSNMPObjectTable("snmp_ha_resource_map");

    }

    private void createSNMPObjectTable(String table) {
        // Creates an object table whose (object_index, object_name) pair is also unique, under a
        // constraint named after the table, e.g. unique_snmp_pool_map for snmp_pool_map. Errors
        // are logged and swallowed.
        try {
            String uniqueMap = "unique_" + table;
            if (!tableExists(table)) {
                // table does not exist, create it
                String sql = "CREATE TABLE " + table + "(object_index integer primary key, object_name varchar(256), " +
                        "CONSTRAINT " + uniqueMap + " UNIQUE (object_index, object_name))";
                jdbc.update(sql, new Object[0]);
                logger.info("Table '{}' is created. {}", table, sql);
            } else {
                //warn if the table exists already
                logger.warn("Table '{}' exists already", table);
            }
        } catch (Exception e) {
            logger.error("Error in creating " + table + " table. " + e.getMessage());
        }
    }

    private void createSNMPObjectMapTable(String table) {
        // Map tables store object_type and object_index as text and make object_name the primary
        // key, so each name appears once. Errors are logged and swallowed.
        try {
            if (!tableExists(table)) {
                // table does not exist, create it
                String sql = "CREATE TABLE " + table + "(object_type varchar(32), object_index varchar(32), object_name varchar(256) primary key)";
                jdbc.update(sql, new Object[0]);
                logger.info("Table '{}' is created. {}", table, sql);
            } else {
                //warn if the table exists already
                logger.warn("Table '{}' exists already", table);
            }
        } catch (Exception e) {
            logger.error("Error in creating " + table + " table. " + e.getMessage());
        }
    }

    private void makeAnalyticsHistoryUploaderOffsetRandom() {
        // Picks a minute from 0 to 59, e.g. 37, and stores it as mm for the history uploader task,
        // replacing the 0 set earlier by updateIntellicareTaskSchedulerTask. It runs on every
        // upgrade, so each run may choose a different minute.
        Random random = new Random();
        int offset = random.nextInt(60);
        String sql = "UPDATE scheduler SET mm = ?  WHERE worker_type = ?";
        Object[] args = { offset, "AnalyticsHistoryDataUploader" };
        this.jdbc.update(sql, args);

        logger.info("set AnalyticsHistoryDataUploader offset to {}", offset);
    }
}
