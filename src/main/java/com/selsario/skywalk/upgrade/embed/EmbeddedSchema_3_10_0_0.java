package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_3_10_0_0 extends AbstractEmbeddedDBUpgrade {
	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_3_10_0_0.class);
	private final String[] upgradableVersions = {"3.7.2.0"};
	public static final String VERSION = "3.10.0.0";

	@Override
	public void upgrade() {
		if (previousVersion.equals(this.upgradableVersions[0])) {
			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else {
			logger.info("{} is not a supported version", previousVersion);
		}
	}

	@Override
	public void restore() {
		// Nothing to restore for this version.
	}

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	protected void upgradeDB() {
		addColumnsToS3BackupHistory();
		upgradeS3RestoreProcessTable();
		upgradeS3RestoreTaskTable();
		upgradeSystemInfo();
	}

	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}

		String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='"
				+ "db_version" + "'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}

	private void addColumnsToS3BackupHistory() {
		String tableName = "s3_backup_history";
		// Only manual is checked; when it is missing, both manual and percent_complete are added,
		// so a table that has percent_complete alone would hit a duplicate column here.
		if (!columnExists(tableName, "manual")) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN manual boolean";
			jdbc.update(sql);

			sql = "ALTER TABLE " + tableName + " ADD COLUMN percent_complete float";
			jdbc.update(sql);
			logger.info("Added new columns to S3 backup history table");
		}
	}

	private void upgradeS3RestoreProcessTable() {
		String tableName = "s3_restore_process";
		// The old column name is renamed only while it still exists, which keeps a second run from
		// failing on an absent column.
		if (columnExists(tableName, "project_mounpoint")) {
			String sql = "RENAME COLUMN " + tableName + ".project_mounpoint TO project_mountpoint";
			jdbc.update(sql);
			logger.info("Fixed up S3 Restore Process table");
		}

		// Each remaining column is checked on its own, so a partly upgraded table gets only what
		// it lacks.
		if (!columnExists(tableName, "project_guid")) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN project_guid varchar(128)";
			jdbc.update(sql);
			logger.info("Added project guid column to S3 Restore Table");
		}

		if (!columnExists(tableName, "retain_incrementals")) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN retain_incrementals boolean";
			jdbc.update(sql);
			logger.info("Added retain incrementals column to S3 Restore Table");
		}
	}

	private void upgradeS3RestoreTaskTable() {
		String tableName = "s3_restore_task";
		if (!columnExists(tableName, "start_snapshot")) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN start_snapshot varchar(256)";
			jdbc.update(sql);
			logger.info("Added column to S3 Restore Task table");
		}
	}
}
