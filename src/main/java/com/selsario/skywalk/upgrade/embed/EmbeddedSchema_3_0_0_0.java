package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_3_0_0_0 extends AbstractEmbeddedDBUpgrade {
	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_3_0_0_0.class);
	private final String[] upgradableVersions = {"2.1.3.5"};
	public static final String VERSION = "3.0.0.0";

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
		// Drop the system info table
		String sql = "";
		if (!tableExists("skywalk_system_info")) {
			return;
		} else {
			sql = "DROP TABLE skywalk_system_info";
			jdbc.update(sql);
		}
	}

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	protected void upgradeDB() {
		upgradeSystemInfo();
	}

	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		// A missing system info table is treated as a broken database and stops the upgrade with
		// DBUpgradeException.
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}

		String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='"
				+ "db_version" + "'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}
}
