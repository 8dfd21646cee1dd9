package com.selsario.skywalk.upgrade;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_1_3_0_0 extends AbstractDBUpgrade
{
    public static final String VERSION = "1.3.0.0";
    
    private static final Logger logger = LoggerFactory.getLogger(DBSchema_1_3_0_0.class);
    /**
     * The only source version accepted; upgrade compares previousVersion with element 0, and
     * getUpgradableVersions returns this same array.
     */
    private final String[] upgradableVersions = {"1.1.0.0"};
    
    /**
     * Column names of zfs_delete_list, spliced into its CREATE TABLE statement.
     */
    public static final String DELETELIST_ZFS_DATASET_PATH = "zfs_dataset_path";
    public static final String DELETELIST_STATUS = "status";
    
    @Override
    public void upgrade()
    {
        // Any other previous version only logs a message and returns, so no table is touched and
        // no exception is raised.
        if (previousVersion.equals(upgradableVersions[0])) {
            logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
            upgradeDB();
        } else {
            logger.info("{} is not a supported version", previousVersion);
        }
    }
    
    @Override
    public void restore()
    {
    	String sql = "";
        //restore skywalk_system_info table only if it exists
        if (tableExists("skywalk_system_info")) {
            // Only db_version is reset; the tables, columns and scheduler rows added by upgradeDB
            // are left in place by this method.
            sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
            jdbc.update(sql, previousVersion);
        }
    }
    
    @Override
    public String[] getUpgradableVersions()
    {
        return upgradableVersions;
    }
    
    protected void upgradeDB()
    {
        // Must run before upgradeSnapshotSettings, because the migration reads
        // snapshot_interval_type, minutes, offset_minutes, hh, mm and day, which that step drops.
        migrateRowsFromSchedulerState();
        dropSchedulerState();
        upgradeSnapshotSettings();
        // Unlike the two steps before it, a missing scheduler table throws out of upgradeDB here,
        // so the later tables, rows and the version update are not reached.
        upgradeSchedulerTable();
        createUsageReportTables();
        createDeleteListTable();
        createEmailServerSettingsTable();
        // db_version is written only after every schema step has returned, so an earlier throw
        // leaves the old version recorded; the property upgrade below still comes after it.
        upgradeSystemInfo();
        
        //Upgrade properties
        SharePropsUpgrade.upgradeProps(logger);
    }
    
    private void createDeleteListTable()
    {
    	String sql;
    	// Created only when absent; an existing table is kept as it is, whatever its columns.
    	if (!tableExists("zfs_delete_list")) {
    		sql = "CREATE TABLE zfs_delete_list(" +
        			"id bigserial primary key, " +
                    DELETELIST_ZFS_DATASET_PATH + " varchar(1024), " +
                    DELETELIST_STATUS + " integer " +
                    ")";
            jdbc.update(sql);
    	} else {
    		logger.warn("Table '{}' exists already", "zfs_delete_list");
    	}
    }
    
    private void createUsageReportTables()
    {
        String sql;
        //create pool_usage_stats table
        if (!tableExists("pool_usage_stats")) {
            sql = "CREATE TABLE pool_usage_stats(" +
                    "pool_name varchar(1024) not null, " +
                    "stat_date timestamp not null," +
                    "num_projects integer, " +
                    "total_size bigint, " +
                    "used_size bigint," +
                    "free_size bigint, " +
                    "saved_size bigint" +
                    ")";
            jdbc.update(sql);
        } else {
            logger.warn("Table '{}' exists already", "pool_usage_stats");
        }

        //create project_usage_stats
        if (!tableExists("project_usage_stats")) {
            sql = "CREATE TABLE project_usage_stats(" +
                    "pool_name varchar(1024) not null, " +
                    "project_name varchar(1024), " +
                    "full_path varchar(1024), " +
                    "num_shares integer, " +
                    "num_luns integer, " +
                    "stat_date timestamp not null,  " + 
                    "total_size bigint, " +
                    "used_size bigint, " +
                    "free_size bigint" +
                    ")";
            jdbc.update(sql);
        } else {
            logger.warn("Table '{}' exists already", "project_usage_stats");
        }
        
        //create subproject_usage_stats
        if (!tableExists("subproject_usage_stats")) {
            sql = "CREATE TABLE subproject_usage_stats(" +
                    "pool_name varchar(1024) not null, " +
                    "project_name varchar(1024), " +
                    "subproject_name varchar(1024), " +
                    "full_path varchar(1024), " +
                    "is_share boolean,  " + 
                    "stat_date timestamp not null, " + 
                    "total_size bigint, " +
                    "used_size bigint, " + 
                    "free_size bigint" +
                    ")";
            jdbc.update(sql);
        } else {
            logger.warn("Table '{}' exists already", "subproject_usage_stats");
        }
        
        //insert into scheduler table
        Calendar cal = determineSnapshotTime("Day", 0, 0 /*offset min*/, 23 /* hh */, 0 /*mm*/, null /*day*/);
        Timestamp ts = new Timestamp(cal.getTimeInMillis());
        
        // Inserted on every run of this step, even when the three stats tables already existed,
        // with is_active false and with worker_type and token both UsageReportCollector.
        sql = "INSERT INTO scheduler" + 
               "(interval_type, minutes, worker_type, " + 
                   "token, next_time, is_active, " + 
                   "offset_minutes, hh, mm, day" + 
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        List<Object[]> batchArgs = new ArrayList<Object[]>();
        batchArgs.add(new Object[] {"Day", new Integer(0), "UsageReportCollector", "UsageReportCollector", ts, new Boolean(false), 0, 23, 0, null});
        jdbc.batchUpdate(sql, batchArgs);
        
        if (!tableExists("email_report_schedules")) {
            sql = "CREATE TABLE email_report_schedules(" +
                    "id bigserial PRIMARY KEY, " +
                    "schedule_id INTEGER, " +
                    "report_type varchar(128), " +
                    "pool varchar(1024), " + 
                    "project varchar(1024), " + 
                    "subproject varchar(1024)," + 
                    "is_local boolean, " + 
                    "is_share boolean, " + 
                    "email varchar(1024)" + 
                    ")";
            jdbc.update(sql);
        } else {
            logger.warn("Table '{}' exists already", "email_report_schedules");
        }
    }
    
    private void createEmailServerSettingsTable()
    {
        String sql;
        
        if (!tableExists("email_server_config")) {
            sql = "CREATE TABLE email_server_config(" + 
                    "email_host varchar(256), " + 
                    "port int," +
                    "username varchar(256), " +
                    "password varchar(128), " + 
                    "auth_enabled boolean, " + 
                    "use_tls boolean, " + 
                    "is_enabled boolean" + 
                    ")";
            jdbc.update(sql);
            
            // Seeds a single row with port 25 and is_enabled false, leaving host, credentials and
            // the other flags null. This happens only together with the CREATE, so an existing
            // table gets no seed row.
            sql = "INSERT INTO email_server_config(port, " +
                    "is_enabled) VALUES (25, ?)";
            Object[] args = new Object[] { new Boolean(false) };
            jdbc.update(sql, args);
        } else {
            logger.warn("Table '{}' exists already", "email_server_config");
        }
    }
    
    private void upgradeSnapshotSettings()
    {
        // A missing table or a failing DROP COLUMN is logged and swallowed. Because all drops
        // share one try, a failure skips the drops after it, but the upgrade goes on.
        try {
            String tableName = "snapshot_settings";
            if (!tableExists(tableName)) {
                throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
            }
            String sql;
            sql = "ALTER TABLE " + tableName + " DROP COLUMN snapshot_interval_type";
            jdbc.update(sql);
            sql = "ALTER TABLE " + tableName + " DROP COLUMN minutes";
            jdbc.update(sql);
            sql = "ALTER TABLE " + tableName + " DROP COLUMN offset_minutes";
            jdbc.update(sql);
            sql = "ALTER TABLE " + tableName + " DROP COLUMN hh";
            jdbc.update(sql);
            sql = "ALTER TABLE " + tableName + " DROP COLUMN mm";
            jdbc.update(sql);
            sql = "ALTER TABLE " + tableName + " DROP COLUMN day";
            jdbc.update(sql);
            logger.info("Table '{}' is upgraded.", tableName);
        } catch (Exception e) {
            logger.warn("Error when trying to alter snapshot_settings table, continuing after ingnoring this error", e);
        }
    }
    
    protected void dropSchedulerState()
    {
        try {
            String tableName = "scheduler_state";
            // The exception for a missing scheduler_state only lands in the catch below, so it
            // becomes a warning and the upgrade continues.
            if (!tableExists(tableName)) {
                throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
            }
            String sql = "DROP TABLE " + tableName;
            jdbc.update(sql);
            logger.info("Table '{}' is dropped.", tableName);
        } catch (Exception e) {
            logger.warn("Exception when trying to drop scheduler_state table.. continuing after ingnoring this exception", e);
        }
    }
    
    private void migrateRowsFromSchedulerState()
    {
        String sql;
        // An error on a row, such as a null snapshot_interval_type, is logged and skips only
        // that row; the remaining rows are still migrated. Rows already inserted stay, and the
        // upgrade goes on.
        try {
            // Reads every snapshot_settings row; each becomes one scheduler row whose worker_type
            // is Snap and whose token is that row's id as a Long.
            sql = "SELECT * FROM SNAPSHOT_SETTINGS";
            List<Map<String, Object>> resultList = jdbc.queryForList(sql);
            for (Map<String, Object> m : resultList) {
                try {
                // id and snapshot_interval_type are required, because a null in either throws on
                // toString. The numeric fields default to 0 and day to null when they are absent.
                long id = Long.parseLong(m.get("id").toString());
                String intervalType = m.get("snapshot_interval_type").toString();
                int minutes = 0;
                if (m.get("minutes") != null) {
                    minutes = Integer.parseInt(m.get("minutes").toString());
                }
                int offsetMinutes = 0;
                if (m.get("offset_minutes") != null) {
                    offsetMinutes = Integer.parseInt(m.get("offset_minutes").toString());
                }
                int hh = 0;
                if (m.get("hh") != null) {
                    hh = Integer.parseInt(m.get("hh").toString());
                }
                int mm = 0;
                if (m.get("mm") != null) {
                    mm = Integer.parseInt(m.get("mm").toString());
                }
                String day = null;
                if (m.get("day") != null) {
                    day = m.get("day").toString();
                }
                // next_time is computed from the current clock at migration time, not copied from
                // snapshot_settings.
                Calendar cal = determineSnapshotTime(intervalType, minutes, offsetMinutes, hh, mm, day);
                Timestamp ts = new Timestamp(cal.getTimeInMillis());
                
                sql = "INSERT INTO scheduler" + 
                       "(interval_type, minutes, worker_type, " + 
                           "token, next_time, is_active, " + 
                           "offset_minutes, hh, mm, day" + 
                        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                List<Object[]> batchArgs = new ArrayList<Object[]>();
                batchArgs.add(new Object[] {intervalType, new Integer(minutes), "Snap", new Long(id), ts, new Boolean(false),
                        offsetMinutes, hh, mm, day});
                // Each row is sent as its own one-element batch inside the per-row try.
                jdbc.batchUpdate(sql, batchArgs);
                } catch (Exception e) {
                    logger.warn("Error in migrating snapshot_settings row {}", m.get("id"), e);
                }
            }
        } catch (Exception e) {
            // Only a failure outside the per-row try, such as the SELECT failing, reaches here; it
            // is logged and the upgrade goes on.
            logger.warn("Error in migrating rows from Scheduler table", e);
        }
    }
    
    protected void upgradeSystemInfo()
    {
        String tableName = "skywalk_system_info";
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }
        // Touches only the row named db_version; if no such row exists, the statement matches
        // nothing and no row is added.
        String sql = "UPDATE " + tableName + " SET value='" + VERSION + "'" + " WHERE name='" + "db_version" + "'";
        jdbc.update(sql);
        logger.info("Table '{}' is upgraded.", tableName);
    }
    
    protected void upgradeSchedulerTable()
    {
        String tableName = "scheduler";
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }
        // Only day_of_month is added here. The SnapCleaner insert below names just six columns and
        // leaves offset_minutes, hh, mm and day to their column defaults.
        String sql = "ALTER table " + tableName + " add column day_of_month int";
        jdbc.update(sql);
        
        sql = "INSERT INTO " + tableName + 
              "(interval_type, minutes, worker_type, " + 
                  "token, next_time, is_active" + 
              ") VALUES (?, ?, ?, ?, ?, ?)";
        List<Object[]> batchArgs = new ArrayList<Object[]>();
        // SnapCleaner runs every 15 minutes, with next_time set to the current moment and
        // is_active false.
        batchArgs.add(new Object[] {"Minute", new Integer(15), "SnapCleaner", "SnapCleaner", new Timestamp(new Date().getTime()), new Boolean(false)});
        jdbc.batchUpdate(sql, batchArgs);
        
        logger.info("Table '{}' is upgraded.", tableName);
    }
    
    /**
     * Returns the next run time for a schedule, starting from the current clock in the default
     * time zone. Minute truncates to the whole minute and adds minutes, so at 10:07:42 with
     * minutes 15 the result is 10:22:00. Hour takes the top of the current hour plus offsetMinutes
     * and moves on one hour if that time has passed; at 10:40 with offset 30, 10:30 has passed,
     * giving 11:30. Any other interval type returns the current moment unchanged.
     */
    private Calendar determineSnapshotTime(String intervalType, int minutes, int offsetMinutes, int hh, int mm, String day)
    {
        Calendar cal = Calendar.getInstance();
        if ("Minute".equals(intervalType)) {
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.MINUTE, minutes);
        } else if ("Hour".equals(intervalType)) {
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.MINUTE, offsetMinutes);
            if (isCurrentTimePastScheduleTime(cal)) {
                cal.add(Calendar.HOUR_OF_DAY, 1);
            }
        } else if ("Day".equals(intervalType)) {
            cal.set(Calendar.HOUR_OF_DAY, hh);
            cal.set(Calendar.MINUTE, mm);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (isCurrentTimePastScheduleTime(cal)) {
                cal.add(Calendar.DATE, 1);
            }
        } else if ("Week".equals(intervalType)) {
            cal.set(Calendar.HOUR_OF_DAY, hh);
            cal.set(Calendar.MINUTE, mm);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (isCurrentTimePastScheduleTime(cal)) {
                // Advancing first means a matching weekday whose time has already passed rolls to
                // the same weekday next week instead of returning a past time.
                cal.add(Calendar.DATE, 1);
            }
            // Steps forward one day at a time, at most six steps. On a Wednesday at 09:00 with
            // Monday 08:00, 08:00 has passed, giving Thursday 08:00, and four more steps give
            // Monday 08:00.
            int requiredDayOfWeek = determineRequiredDayOfWeek(day);
            while (cal.get(Calendar.DAY_OF_WEEK) != requiredDayOfWeek) {
                cal.add(Calendar.DATE, 1);
            }
        }
        
        return cal;
    }
    
    private boolean isCurrentTimePastScheduleTime(Calendar scheduleTime)
    {
        Calendar cal = Calendar.getInstance();
        // Strictly later: a schedule time equal to now counts as not passed, so it is kept.
        if (cal.getTimeInMillis() > scheduleTime.getTimeInMillis()) {
            return true;
        }
        return false;
    }
    
    /**
     * Maps a weekday name to its Calendar constant. Matching is exact and case-sensitive, so
     * "monday" or a null day also takes the last branch.
     */
    private int determineRequiredDayOfWeek(String day)
    {
        // Any unrecognised day falls back to Friday
        if ("Saturday".equals(day)) {
            return Calendar.SATURDAY;
        } else if ("Sunday".equals(day)) {
            return Calendar.SUNDAY;
        } else if ("Monday".equals(day)) {
            return Calendar.MONDAY;
        } else if ("Tuesday".equals(day)) {
            return Calendar.TUESDAY;
        } else if ("Wednesday".equals(day)) {
            return Calendar.WEDNESDAY;
        } else if ("Thursday".equals(day)) {
            return Calendar.THURSDAY;
        } else {
            return Calendar.FRIDAY;
        }
    }
}
