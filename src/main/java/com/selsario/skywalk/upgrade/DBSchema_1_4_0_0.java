package com.selsario.skywalk.upgrade;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_1_4_0_0 extends AbstractDBUpgrade {

    public static final String VERSION = "1.4.0.0";

    private static final Logger logger = LoggerFactory.getLogger(DBSchema_1_4_0_0.class);

    /**
     * Holds exactly one accepted source version, and upgrade() compares only against index 0.
     */
    private final String[] upgradableVersions = { "1.3.2.0" };

    @Override
    public void upgrade() {
        if (previousVersion.equals(upgradableVersions[0])) {
            logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
            upgradeDB();
        } else {
            logger.info("{} is not a supported version", previousVersion);
        }
    }

    @Override
    public void restore() {
        String sql = "";
        // If the system info table is missing, restore does nothing at all.
        if (tableExists("skywalk_system_info")) {
            sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
            jdbc.update(sql, new Object[] { previousVersion });
        }
    }

    @Override
    public String[] getUpgradableVersions() {
        // Returns the field array itself rather than a copy.
        return upgradableVersions;
    }

    protected void upgradeDB() {
        // Add new tables
        // create tables used by collectors for logging and DS name mapping
        initDataCollectorTables();
        // Adds a disabled DataCollectorManager row to the scheduler table, which must already
        // exist because nothing here creates it.
        insertDataCollectorManagerTask();
        // Runs before the new space usage table is created and before its collector is registered,
        // so the old per-pool, per-project and per-subproject stats tables are dropped and their
        // scheduler entries removed first.
        dropOlderUsageStatsTable();
        createSpaceUsageInfoTable();
        // These two inserts depend on initDataCollectorTables having created data_collector_state
        // earlier in this sequence.
        insertSpaceUsageCollector();
        insertFMCollector();
        createSystemLogTable();

        // Modify the existing tables
        alertEmailServerConfigTable();
        // The staging table is created before its migrator task is added to the scheduler.
        createACLMigrationStagingTable();
        insertACLMigratorTask();
        // This should be called at last
        upgradeSystemInfo();
    }
    private void insertACLMigratorTask() {
        // next_time is set to the moment of the upgrade.
        Calendar cal = Calendar.getInstance(); // current time
        Timestamp ts = new Timestamp(cal.getTimeInMillis());

        String sql2 = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // A one-row batch, with hh, mm and offset_minutes at 0 and day left null.
        List<Object[]> batchArgs = new ArrayList<Object[]>();
        // Minute:2, Token:ACLMigrator, Enabled:false
        batchArgs.add(
                new Object[] { "Minute", new Integer(2), "ACLMigrator",
                        "ACLMigrator", ts, new Boolean(false), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), null });
        // This message is logged before the insert runs.
        logger.info("Inserted the new task to scheduler table: ACLMigrator.");

        jdbc.batchUpdate(sql2, batchArgs);

    }

    private void createACLMigrationStagingTable() {
        // The existence check lets creation be skipped with a warning if the table is already
        // there.
        if (!tableExists("acl_migration_staging")) {
            String sql = "CREATE TABLE acl_migration_staging(id bigserial PRIMARY KEY, addition boolean, mountpoint varchar(2048), acl_group varchar(512), acl_inheritance_flag varchar(128), acl_mode varchar(128), acl_type varchar(128), acl_user varchar(512), acl_val integer)";
            jdbc.update(sql, new Object[0]);
        } else {
            logger.warn("Table '{}' exists already", "acl_migration_staging");
        }
    }

    private void alertEmailServerConfigTable() {

        // Unlike the table steps, no existence check guards these three ALTERs, so the columns
        // must not already exist. Existing rows get null in each new column.
        String sql = "ALTER table email_server_config add sysadmin_email varchar(1024)";
        jdbc.update(sql, new Object[0]);
        sql = "ALTER table email_server_config add customer_name varchar(1024)";
        jdbc.update(sql, new Object[0]);
        sql = "ALTER table email_server_config add email_selsario boolean";
        jdbc.update(sql, new Object[0]);

    }

    private void createSystemLogTable() {
        if (!tableExists("system_event_log")) {
            // event_key is UNIQUE, so a second event with the same key is rejected by the
            // database.
            String sql = "CREATE TABLE system_event_log(id bigserial PRIMARY KEY, collector_name varchar(64) not null, event_time timestamp, log_message varchar(2048), event_key varchar(256) UNIQUE, severity varchar(64), record_type varchar(256), record_error varchar(256))";
            jdbc.update(sql, new Object[0]);
        } else {
            logger.warn("Table '{}' exists already", "system_event_log");
        }
    }

    private void insertSpaceUsageCollector() {
        Calendar cal = Calendar.getInstance(); // current time
        // Keeps the current month, day and time but replaces the year with 2080, giving an
        // end_time far in the future. Nothing checks for an existing row, so each run adds another
        // one.
        cal.set(Calendar.YEAR, 2080);

        Timestamp endTimeStamp = new Timestamp(cal.getTimeInMillis());
        String sql = "INSERT INTO data_collector_state(collector_name, state, is_modifiable, end_time) values (?,?,?,?)";
        List<Object[]> batchArgs = new ArrayList<Object[]>();
        // Unlike the monitors seeded in initDataCollectorTables, this collector starts Enabled
        // with is_modifiable false.
        batchArgs.add(new Object[] { "zebi-spaceusage-monitor",
                "Enabled", new Boolean(false), endTimeStamp });
        jdbc.batchUpdate(sql, batchArgs);
    }

    private void insertFMCollector() {
        Calendar cal = Calendar.getInstance(); // current time
        cal.set(Calendar.YEAR, 2080);

        Timestamp endTimeStamp = new Timestamp(cal.getTimeInMillis());
        String sql = "INSERT INTO data_collector_state(collector_name, state, is_modifiable, end_time) values (?,?,?,?)";
        List<Object[]> batchArgs = new ArrayList<Object[]>();
        // Same shape as the space usage row: Enabled, not modifiable, with an end year of 2080.
        batchArgs.add(new Object[] { "fm-collector", "Enabled",
                new Boolean(false), endTimeStamp });
        jdbc.batchUpdate(sql, batchArgs);
    }

    private void createSpaceUsageInfoTable() {
        if (!tableExists("space_usage_rrd_info")) {
            // Records one row per collected file, with flags that tell apart deleted, share and
            // replica entries.
            String sql = "CREATE TABLE space_usage_rrd_info(id bigserial PRIMARY KEY, collector_name varchar(64) not null, is_deleted boolean, is_share boolean, is_replica boolean, "
                    + "pool_name varchar(1024), project_name varchar (1024), subproject_name varchar(1024), start_time timestamp, end_time timestamp, rrd_file_name varchar(512))";
            jdbc.update(sql, new Object[0]);
            logger.info("Created {}", "space_usage_rrd_info table");
        } else {
            logger.warn("Table '{}' exists already", "space_usage_rrd_info");
        }
    }

    private void dropOlderUsageStatsTable() {
        // Each of the three tables is dropped only if it is present, so a database missing any of
        // them still upgrades.
        if (tableExists("pool_usage_stats")) {
            String sql = "DROP TABLE pool_usage_stats";
            jdbc.update(sql, new Object[0]);
            logger.info("Dropped {}", "pool_usage_stats");
        }

        if (tableExists("project_usage_stats")) {
            String sql = "DROP TABLE project_usage_stats";
            jdbc.update(sql, new Object[0]);
            logger.info("Dropped {}", "project_usage_stats");
        }

        if (tableExists("subproject_usage_stats")) {
            String sql = "DROP TABLE subproject_usage_stats";
            jdbc.update(sql, new Object[0]);
            logger.info("Dropped {}", "subproject_usage_stats");
        }

        // Runs unconditionally; when no UsageReportCollector rows exist, it simply affects zero
        // rows.
        String sql = "DELETE from scheduler where worker_type = 'UsageReportCollector'";
        jdbc.update(sql, new Object[0]);
        logger.info("Removed UsageReportCollector from scheduler table");
    }

    private void initDataCollectorTables() {
        if (!tableExists("data_collector_state")) {
            // Seed rows below are inserted whether or not the table was just created.
            String sql = "CREATE TABLE data_collector_state(id bigserial PRIMARY KEY, collector_name varchar(64) not null, state varchar(64), is_modifiable boolean, end_time timestamp)";
            jdbc.update(sql, new Object[0]);
        } else {
            logger.warn("Table '{}' exists already", "data_collector_state");
        }

        Calendar cal = Calendar.getInstance(); // current time
        // The end_time for the seeded monitors keeps today's month, day and time with the year set
        // to 2040.
        cal.set(Calendar.YEAR, 2040);

        Timestamp endTimeStamp = new Timestamp(cal.getTimeInMillis());

        String sql = "INSERT INTO data_collector_state(collector_name, state, is_modifiable, end_time) values (?,?,?,?)";
        List<Object[]> batchArgs = new ArrayList<Object[]>();
        // This row and the eight that follow share the same shape (Disabled, is_modifiable true,
        // same end time), and each is sent as its own one-row batch with no check for duplicates.
        batchArgs.add(new Object[] { "zebi-cpu-monitor", "Disabled",
                new Boolean(true), endTimeStamp });
        jdbc.batchUpdate(sql, batchArgs);

        sql = "INSERT INTO data_collector_state(collector_name, state, is_modifiable, end_time) values (?,?,?,?)";
        batchArgs = new ArrayList<Object[]>();
        batchArgs.add(new Object[] { "zebi-memory-monitor", "Disabled",
                new Boolean(true), endTimeStamp });
        jdbc.batchUpdate(sql, batchArgs);

        sql = "INSERT INTO data_collector_state(collector_name, state, is_modifiable, end_time) values (?,?,?,?)";
        batchArgs = new ArrayList<Object[]>();
        batchArgs.add(new Object[] { "zebi-disk-monitor", "Disabled",
                new Boolean(true), endTimeStamp });
        jdbc.batchUpdate(sql, batchArgs);

        sql = "INSERT INTO data_collector_state(collector_name, state, is_modifiable, end_time) values (?,?,?,?)";
        batchArgs = new ArrayList<Object[]>();
        batchArgs.add(new Object[] { "zebi-network-monitor", "Disabled",
                new Boolean(true), endTimeStamp });
        jdbc.batchUpdate(sql, batchArgs);

        sql = "INSERT INTO data_collector_state(collector_name, state, is_modifiable, end_time) values (?,?,?,?)";
        batchArgs = new ArrayList<Object[]>();
        batchArgs.add(new Object[] { "zebi-fc-monitor", "Disabled",
                new Boolean(true), endTimeStamp });
        jdbc.batchUpdate(sql, batchArgs);

        sql = "INSERT INTO data_collector_state(collector_name, state, is_modifiable, end_time) values (?,?,?,?)";
        batchArgs = new ArrayList<Object[]>();
        batchArgs.add(new Object[] { "zebi-iscsi-monitor", "Disabled",
                new Boolean(true), endTimeStamp });
        jdbc.batchUpdate(sql, batchArgs);

        sql = "INSERT INTO data_collector_state(collector_name, state, is_modifiable, end_time) values (?,?,?,?)";
        batchArgs = new ArrayList<Object[]>();
        batchArgs.add(new Object[] { "zebi-nfs-monitor", "Disabled",
                new Boolean(true), endTimeStamp });
        jdbc.batchUpdate(sql, batchArgs);

        sql = "INSERT INTO data_collector_state(collector_name, state, is_modifiable, end_time) values (?,?,?,?)";
        batchArgs = new ArrayList<Object[]>();
        batchArgs.add(new Object[] { "zebi-smb-monitor", "Disabled",
                new Boolean(true), endTimeStamp });
        jdbc.batchUpdate(sql, batchArgs);

        sql = "INSERT INTO data_collector_state(collector_name, state, is_modifiable, end_time) values (?,?,?,?)";
        batchArgs = new ArrayList<Object[]>();
        batchArgs.add(new Object[] { "zebi-iopattern-monitor", "Disabled",
                new Boolean(true), endTimeStamp });
        jdbc.batchUpdate(sql, batchArgs);

        // The history and name-mapping tables are created only after the state rows are inserted;
        // nothing in this method links those steps.
        if (!tableExists("data_collector_history")) {
            sql = "CREATE TABLE data_collector_history"
                    + "(id bigserial PRIMARY KEY, collector_name varchar(64) not null, start_time timestamp, end_time timestamp,"
                    + "info varchar(512), is_complete boolean, persist boolean, name varchar(256))";
            jdbc.update(sql, new Object[0]);
        } else {
            logger.warn("Table '{}' exists already", "data_collector_history");
        }

        if (!tableExists("rrd_ds_name_mapping")) {
            // Maps a name to a crc string of up to 20 characters; name is required.
            sql = "CREATE TABLE rrd_ds_name_mapping(id bigserial PRIMARY KEY, name varchar(512) not null, crc varchar(20))";
            jdbc.update(sql, new Object[0]);
        } else {
            logger.warn("Table '{}' exists already", "rrd_ds_name_mapping");
        }

    }

    private void insertDataCollectorManagerTask() {
        Calendar cal = Calendar.getInstance(); // current time
        // The timestamp is taken at upgrade time, and the row is inserted inactive.
        Timestamp ts = new Timestamp(cal.getTimeInMillis());

        String sql2 = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        List<Object[]> batchArgs = new ArrayList<Object[]>();
        // Minute:2, Token:DataCollectorManager, Enabled:false
        batchArgs.add(
                new Object[] { "Minute", new Integer(2), "DataCollectorManager",
                        "DataCollectorManager", ts, new Boolean(false), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), null });
        logger.info("Inserted the new task to scheduler table: DataCollectorManager.");

        jdbc.batchUpdate(sql2, batchArgs);

    }

    protected void upgradeSystemInfo() {
        String tableName = "skywalk_system_info";
        // A database without the system info table is rejected with DBUpgradeException instead of
        // being stamped with a version.
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }

        // Writes the literal VERSION into the row whose name is db_version; if no such row exists,
        // the update changes nothing.
        String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='"
                + "db_version" + "'";
        jdbc.update(sql, new Object[0]);

        logger.info("Table '{}' is upgraded.", tableName);
    }

}
