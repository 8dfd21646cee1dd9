package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_2_0_1_0 extends AbstractEmbeddedDBUpgrade {

	public static final String VERSION = "2.0.1.0";
	private static final Logger logger = LoggerFactory
			.getLogger(EmbeddedSchema_2_0_1_0.class);

	/**
	 * The only accepted previous version; upgrade() checks index 0 alone.
	 */
	private final String[] upgradableVersions = { "2.0.0.0" };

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

	/**
	 * The drop runs before the version update, so a failed drop leaves db_version at 2.0.0.0.
	 */
	protected void upgradeDB() {
		migrateInitiatorTargetViewsToZFSProperty();
		// drop old table it_views
		dropTableITViews();
		upgradeSystemInfo();
	}

	private void migrateInitiatorTargetViewsToZFSProperty() {
		if (tableExists("it_views")) {
			// no migration is performed
		}
	}
	
	private void dropTableITViews() {
		if (tableExists("it_views")) {
			String sql = "DROP TABLE it_views";
			jdbc.update(sql, new Object[0]);
		}
	}

	/**
	 * Throws DBUpgradeException if skywalk_system_info is missing. Otherwise it updates the
	 * db_version value with a literal SQL string.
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
