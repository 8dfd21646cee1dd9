package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.replication.license.dto.ReplicationLicenseConfig;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class provides changes done to schema of database from VERSION 2.1.1.0(previous version)
 * to VERSION 2.1.1.1. This will be called when upgrading to this version.
 */
public class DBSchema_2_1_1_1 extends AbstractDBUpgrade {
	public static final String VERSION = "2.1.1.1";

	private static final Logger logger = LoggerFactory.getLogger(DBSchema_2_1_1_1.class);

	// List of all upgradable versions
	private final String[] upgradableVersions = {"2.1.1.0"};

	@Override
	public void upgrade() {
		// Only the single version in upgradableVersions is accepted. Any other version is logged
		// and nothing changes.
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
		if(tableExists("skywalk_system_info")) {
			sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
			jdbc.update(sql, previousVersion);
		}
	}

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	protected void upgradeDB() {
		upgradeDailyScheduledServiceTask();
		addStatusColumnToReplicationSourceLicenseInfoTable();
		// Runs last, so a failure in an earlier step leaves db_version unchanged.
		upgradeSystemInfo();
	}

	/**
	 * Updates the DailyScheduledService task to run every day at midnight
	 */
	private void upgradeDailyScheduledServiceTask(){
		String tableName = "scheduler";
		if(tableExists(tableName)) {
			// Only the hour is changed. The minute stored in mm is kept as it was.
			String sql = "UPDATE " + tableName + " SET hh=0 WHERE worker_type='DailyScheduledService'";
			jdbc.update(sql, new Object[0]);
			logger.info("Table '{}' is updated for DailyScheduledService task to run at every day mid night.", tableName);
		}
	}

	private void addStatusColumnToReplicationSourceLicenseInfoTable(){
		String tableName = "replication_source_license_info";
		if (!columnExists(tableName, "status")) {
			// Status is stored as the enum ordinal, so reordering ReplicationLicenseConfig.Status
			// constants changes the meaning of stored values. Every existing row starts as ACTIVE.
			String sql = "ALTER TABLE " + tableName + " add STATUS int DEFAULT "+ ReplicationLicenseConfig.Status.ACTIVE.ordinal();
			jdbc.update(sql, new Object[0]);
			// Both updates compare against this single timestamp, so no row can match both the
			// disabled and the expired condition.
			Timestamp crrent_timestamp = new Timestamp(System.currentTimeMillis());
			//update status = disabled for those which meet following condition (expiry_date  > curr_time and enable = 'false')
			sql = "UPDATE "+ tableName +" SET status = "+ReplicationLicenseConfig.Status.DISABLED.ordinal()+" WHERE license_expiry_date > ? and enable = 'f'";
			jdbc.update(sql, new Object[]{crrent_timestamp});
			//update status = expired for those which meet following condition (expiry_date < curr_time)
			sql = "UPDATE "+ tableName +" SET enable = 'f' , status = "+ReplicationLicenseConfig.Status.EXPIRED.ordinal()+" WHERE license_expiry_date < ?";
			jdbc.update(sql, new Object[]{crrent_timestamp});
			logger.info("Table '{}' is upgraded with new column 'status'.", tableName);
		}
	}

	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if(!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		// Update DB version. It will be updated on success.
		String sql = new StringBuilder().append("UPDATE ").append(tableName).append(" SET value='").
				append(VERSION).append("' WHERE name='").append("db_version").append("'").toString();
		jdbc.update(sql, new Object[0]);
		logger.info("Table '{}' is upgraded.", tableName);
	}
}
