package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.delete.service.DeleteService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_1_3_2_0 extends AbstractDBUpgrade
{
    public static final String VERSION = "1.3.2.0";

    private static final Logger logger = LoggerFactory.getLogger(DBSchema_1_3_2_0.class);
    private final String[] upgradableVersions = {"1.3.0.0"};

    @Override
    public void upgrade()
    {
        // Any other previous version is only logged; nothing is changed and no exception is
        // raised.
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
        // The analytics cleaner row and the Destroyer row are each skipped if one exists.
        // The stored version is updated last.
        insertAnalyticsSessionCleanerTask();
        createDeleterEntryInSchedulerTable();
        upgradeSystemInfo();
    }

    private void createDeleterEntryInSchedulerTable()
    {
        boolean rowAlreadyExists = doesDeleteRowAlreadyExist();
        if (rowAlreadyExists) {
            logger.info("Not inserting delete task to Scheduler table because it already exists");
        } else {
            // The interval in minutes is whatever this static call returns at upgrade time.
            // next_time is the current moment and is_active is false.
            int timePeriodInMins = DeleteService.getDeleteThreadTimePeriodInMinutes();
            Calendar cal = Calendar.getInstance();
            Timestamp ts = new Timestamp(cal.getTimeInMillis());
            String sql = "INSERT INTO scheduler" + 
                   "(interval_type, minutes, worker_type, " + 
                       "token, next_time, is_active, " + 
                       "offset_minutes, hh, mm, day" + 
                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            List<Object[]> batchArgs = new ArrayList<Object[]>();
            batchArgs.add(new Object[] {
                    "Minute",
                    new Integer(timePeriodInMins),
                    "Destroyer",
                    "Destroyer",
                    ts,
                    new Boolean(false),
                    0, 0, 0, //offset, hh, mm
                    null }); //day
            jdbc.batchUpdate(sql, batchArgs);
            logger.info("Inserted delete task row into Scheduler table.");
        }
    }
    
    private boolean doesDeleteRowAlreadyExist()
    {
        // Matches only rows where both worker_type and token equal Destroyer; a row with just one
        // of them does not count.
        String sql = "SELECT * FROM scheduler" + 
                         " WHERE worker_type='Destroyer" + 
                         "' " + "and token='Destroyer" + "'";
        List<Map<String, Object>> resultList = jdbc.queryForList(sql);
        if (resultList.size() > 0) {
            return true;
        }
        return false;
    }
    
    private void insertAnalyticsSessionCleanerTask()
    {
        // Same duplicate check as doesDeleteRowAlreadyExist, but with bound parameters; any
        // matching row makes this step return without inserting.
        if (!jdbc.queryForList("SELECT * FROM scheduler WHERE worker_type=? and token=?", "AnalyticsSessionCleaner", "AnalyticsSessionCleaner").isEmpty()) {
            logger.info("Not inserting AnalyticsSessionCleaner task to Scheduler table because it already exists");
            return;
        }
        Calendar cal = Calendar.getInstance();
        Timestamp ts = new Timestamp(cal.getTimeInMillis());
        String sql = "INSERT INTO scheduler" + 
               "(interval_type, minutes, worker_type, " + 
                   "token, next_time, is_active, " + 
                   "offset_minutes, hh, mm, day" + 
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        List<Object[]> batchArgs = new ArrayList<Object[]>();
        // Interval type Minute with 1 minute; the trailing zeros and null fill offset_minutes, hh,
        // mm and day.
        batchArgs.add(new Object[] {
                "Minute",
                new Integer(1), //runs every 1 minute
                "AnalyticsSessionCleaner",
                "AnalyticsSessionCleaner",
                ts,
                new Boolean(false),
                0, 0, 0, //offset, hh, mm
                null }); //day
        logger.info("Inserted the new task to scheduler table: AnalyticsSessionCleaner.");
        jdbc.batchUpdate(sql, batchArgs);
    }

    protected void upgradeSystemInfo()
    {
        String tableName = "skywalk_system_info";
        if (!tableExists(tableName)) {
            // Thrown after both task rows have been handled, so a missing skywalk_system_info
            // still leaves those inserts made by the earlier steps.
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }
        String sql = "UPDATE " + tableName + " SET value='" + VERSION + "'" + " WHERE name='" + "db_version" + "'";
        jdbc.update(sql);
        logger.info("Table '{}' is upgraded.", tableName);
    }
}
