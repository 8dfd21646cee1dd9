package com.selsario.skywalk.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_0_0_0 extends AbstractDBUpgrade
{
	public static final String VERSION = "3.0.0.0";
	private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_0_0_0.class);
	private final String[] upgradableVersions = { "2.1.3.1" };

	@Override
	public void upgrade()
	{
		if (previousVersion.equals((upgradableVersions[0]))) {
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
		if(tableExists("skywalk_system_info")) {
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
		addDefaultFromAddressColumnToEmailServerConfigTable();
		upgradeSystemInfo();
	}
	
	private void addDefaultFromAddressColumnToEmailServerConfigTable()
	{
		String tableName ="email_server_config";
		// An existing column ends the step early, so repeated runs skip the ALTER.
		if(columnExists(tableName, "default_from_address"))
		{
			return;
		}
		String sql = "ALTER TABLE " + tableName + " ADD default_from_address VARCHAR(128)";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded with new column 'default_from_address'.", tableName);
	}
	
	protected void upgradeSystemInfo()
	{
		String tableName = "skywalk_system_info";
		// A missing system info table throws DBUpgradeException, which stops the upgrade after the
		// column step has already run.
		if( !tableExists(tableName) )
		{
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		//upgrade DB version in skywalk_system_info
		String sql = "UPDATE " + tableName + " SET value='"+ VERSION 
				+ "' WHERE name='" + "db_version" + "'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}
}
