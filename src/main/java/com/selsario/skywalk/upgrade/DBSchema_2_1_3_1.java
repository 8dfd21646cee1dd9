package com.selsario.skywalk.upgrade;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_2_1_3_1 extends AbstractDBUpgrade
{
	public static final String VERSION = "2.1.3.1";
	private static final Logger logger = LoggerFactory.getLogger(DBSchema_2_1_3_1.class);
	private final String[] upgradableVersions = { "2.1.3.0" };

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
		AddPortColumnToVmwareServerConfigTable();
		UpdateUsageAlertOnlyOnceOfAlertEmailPreferenceTable();
		addSubsharesFeatureProperty();
		upgradeSystemInfo();
	}

	private void addSubsharesFeatureProperty() 
	{
		String tableName = "skywalk_system_info";
		String sql = "SELECT * FROM " + tableName + " where name = ?";
		List<Map<String,Object>> resultList = jdbc.queryForList(sql, "subshares_feature");
		// Inserts only when no row with this name exists, so an existing value, whatever it is, is
		// kept.
		if(resultList.size() == 0) 
		{
			sql = "INSERT INTO " + tableName + "(name, value) values(?, ?)";
			jdbc.update(sql, "subshares_feature", "false");
		}
	}

	private void UpdateUsageAlertOnlyOnceOfAlertEmailPreferenceTable()
	{
		String tableName ="alert_email_preferences";
		if( !tableExists(tableName) )
		{
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		// Rows already FALSE are untouched, and afterwards no row holds TRUE. A missing table
		// aborts the upgrade before the version is written.
		String sql = "UPDATE " + tableName + " SET send_usage_alert_only_once=FALSE WHERE send_usage_alert_only_once=TRUE";
		jdbc.update(sql);
		logger.info("Table '{}' is updated with send_usage_alert_only_once to FALSE.", tableName);
	}
	
	private void AddPortColumnToVmwareServerConfigTable()
	{
		String tableName ="vmware_server_config";
		// Returns early when the column is already there, so a rerun does not repeat the ALTER.
		if(columnExists(tableName, "port"))
		{
			return;
		}
		String sql = "ALTER TABLE " + tableName + " ADD port VARCHAR(64)";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded with new column 'port'.", tableName);
	}
	
	protected void upgradeSystemInfo()
	{
		String tableName = "skywalk_system_info";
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
