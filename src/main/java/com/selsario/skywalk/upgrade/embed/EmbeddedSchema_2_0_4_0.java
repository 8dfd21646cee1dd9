package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_2_0_4_0 extends AbstractEmbeddedDBUpgrade {

	public static final String VERSION = "2.0.4.0";
	private static final Logger logger = LoggerFactory
			.getLogger(EmbeddedSchema_2_0_4_0.class);

	private final String[] upgradableVersions = { "2.0.1.0" };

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
		if (tableExists("skywalk_system_info")) {
			sql = "DROP TABLE skywalk_system_info";
			jdbc.update(sql, new Object[0]);
		}
	}

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	protected void upgradeDB() {
		addTypeColumnToDefaultSpaceUsageAlert();
		upgradeSystemInfo();
	}
	
	private void addTypeColumnToDefaultSpaceUsageAlert() {
		String tableName = "space_usage_default_alerts";
		// The column name is checked in upper case, the form Derby stores for unquoted
		// identifiers, so running the step again skips the ALTER.
		if (!columnExists(tableName, "DATA_TYPE")) {
			// Because the column is not null, the default 'DATA' gives every existing row a value.
			String sql = "ALTER TABLE " + tableName + " ADD DATA_TYPE VARCHAR(16) not null default 'DATA'";
			jdbc.update(sql, new Object[0]);
			logger.info("Added data_type column to space usage alert table");
		}
	}

	/**
	 * Runs after the column change; a missing skywalk_system_info table throws DBUpgradeException.
	 */
	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '"
					+ tableName + "' does not exist.");
		}
		String sql = new StringBuilder().append("UPDATE ").append(tableName)
				.append(" SET ").append("value=").append("'")
				.append(VERSION).append("'").append(" WHERE ")
				.append("name=").append("'").append("db_version").append("'")
				.toString();
		jdbc.update(sql, new Object[0]);
		logger.info("Table '{}' is upgraded.", tableName);
	}

}
