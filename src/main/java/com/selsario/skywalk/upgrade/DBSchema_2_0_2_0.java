package com.selsario.skywalk.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_2_0_2_0  extends AbstractDBUpgrade
{
	public static final String VERSION = "2.0.2.0";
	
	private static final Logger logger = LoggerFactory.getLogger(DBSchema_2_0_2_0.class);
	
	private final String [] upgradableVersions = {"2.0.0.0"};
	
	
	@Override
	public void upgrade ()
	{
		if (previousVersion.equals(upgradableVersions[0]))
		{
			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else
		{
			logger.info("{} is not a supported version", previousVersion);
		}
	}
	
	@Override
	public void restore ()
	{
		String sql = "";
		if (tableExists("skywalk_system_info"))
		{
			sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
			jdbc.update(sql, previousVersion);
		}
	}

	
	@Override
	public String[] getUpgradableVersions ()
	{
		return upgradableVersions;
	}

	protected void upgradeDB ()
	{
		addExtraInfoColumnToSystemEventLogTable();

		alterLogMessageColumnInSystemEventLogTable();
		
		upgradeSystemInfo();
	}

	private void alterLogMessageColumnInSystemEventLogTable ()
	{
		// This runs on every upgrade, with no check of the column's current type.
		String sql = "ALTER TABLE system_event_log alter LOG_MESSAGE type text";
		jdbc.update(sql);
	}
	
	
	private void addExtraInfoColumnToSystemEventLogTable()
	{
		// The check keeps a repeated run from failing on a column that already exists.
		if (!columnExists("system_event_log", "extra_info"))
		{
			String sql = "ALTER TABLE system_event_log add EXTRA_INFO VARCHAR(256)";
			jdbc.update(sql);
		}
	}

	protected void upgradeSystemInfo ()
	{
		String tableName = "skywalk_system_info";
		if(!tableExists(tableName))
		{
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		
		// This runs after both column changes, so the version is raised only once they have
		// returned; a missing table throws DBUpgradeException instead.
		String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='db_version'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}
}
