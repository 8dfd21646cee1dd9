package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_2_1_3_0 extends AbstractEmbeddedDBUpgrade {
	public static final String VERSION = "2.1.3.0";
	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_2_1_3_0.class);

	private final String[] upgradableVersions = {"2.1.2.1"};
	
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
		// If the table is missing, DBUpgradeException is raised and nothing is written.
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='db_version'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}

}
