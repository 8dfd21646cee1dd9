package com.selsario.skywalk.upgrade;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_1_1_0_0 extends AbstractDBUpgrade {

  public static final String VERSION = "1.1.0.0";
  private static final Logger logger = LoggerFactory.getLogger(DBSchema_1_1_0_0.class);
  private final String[] upgradableVersions = new String[]{"1.0.0.0"};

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
    String tableName = "skywalk_system_info";
    if (tableExists(tableName)) {
      sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
      // Resets only the version row. The added columns and the scheduler row are kept.
      jdbc.update(sql, previousVersion);
    }
  }

  @Override
  public String[] getUpgradableVersions() {
    return upgradableVersions;
  }

  /**
   * Upgrade the database: (1) machine account table; (2) scheduler table; (3) system information.
   */
  protected void upgradeDB() {
    upgradeMachineAccount();
    upgradeSchedulerTable();
    upgradeSystemInfo();
  }

  /**
   * Set the database version in the system information table.
   */
  protected void upgradeSystemInfo() {
    final String tableName = "skywalk_system_info";
    if (!tableExists(tableName)) {
      throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
    }

    // Update the table.
    String sql = new StringBuilder().append("UPDATE ").append(tableName).append(" SET value='")
        .append(VERSION).append("' WHERE name='").append("db_version").append("'")
        .toString();
    jdbc.update(sql);
    logger.info("Table '{}' is upgraded.", tableName);
  }


  protected void upgradeMachineAccount() {
    final String tableName = "machine_account";
    if (!tableExists(tableName)) {
      throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
    }

    // Update the table.
    String sql = "ALTER TABLE " + tableName + " ADD COLUMN peer_host_id varchar(128)";
    jdbc.update(sql);
    sql = "ALTER TABLE " + tableName + " ADD COLUMN description varchar(1024)";
    jdbc.update(sql);
    logger.info("Table '{}' is upgraded.", tableName);
  }

  /**
   * Upgrade Schedule Table
   */
  protected void upgradeSchedulerTable() {
    final String tableName = "scheduler";
    final String seqName = tableName + "_id_seq";
    if (!tableExists(tableName)) {
      throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
    }

    // Start with id of 100 for schedules
    String sql = "ALTER SEQUENCE " + seqName + " RESTART 100";
    jdbc.update(sql);

    // Update the table.
    sql =
        "INSERT INTO " + tableName
            + "(id, interval_type, minutes, worker_type, token, next_time, is_active) VALUES (?, ?, ?, ?, ?, ?, ?)";
    List<Object[]> args = new ArrayList<Object[]>();

    // Adds one inactive ReplicationTarget schedule every 10 minutes, with token "Active" and
    // next_time set to now.
    args.add(new Object[]{new Long(99), "Minute", new Integer(10), "ReplicationTarget", "Active",
        new Timestamp(new Date().getTime()), new Boolean(false)});
    jdbc.batchUpdate(sql, args);
    logger.info("Table '{}' is upgraded.", tableName);
  }
}
