package com.selsario.skywalk.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the database to 3.10.0.0 Upgrades from: 3.9.2.0
 *
 */

public class DBSchema_3_10_0_0 extends AbstractDBUpgrade
{
	public static final String VERSION = "3.10.0.0";
	private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_10_0_0.class);
	/**
	 * The trailing comma adds no element; the array holds just 3.9.2.0.
	 */
	private final String[] upgradableVersions = { "3.9.2.0", };

	@Override
	public void upgrade()
	{
		logger.info("********* ABOUT TO Upgrade Database from version {} to {}", previousVersion, VERSION);
		for (String v : upgradableVersions) {
			if (previousVersion.equals(v)) {
				logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
				upgradeDB();
				return;
			}
		}
		logger.info("{} is not a supported version", previousVersion);
	}

	@Override
	public void restore()
	{
	}

	@Override
	public String[] getUpgradableVersions()
	{
		return upgradableVersions;
	}

	protected void upgradeDB()
	{
		createMigrationPartnerTable();
		addSessionTimeouts();
		updateDownloadTokenAndPathInfoForPowerShell();
		// Must come before upgradeS3TargetTable, which adds columns to the table created here.
		addS3TargetTable();
		addVeeamRole();
		createFeatureFlagTable();

		// Table Updates
		upgradeS3TargetTable();

		upgradeSystemInfo();
	}
	
	private void createMigrationPartnerTable() {
		String migrationPartnerTable = "migration_partner";
		try {
			if(!tableExists(migrationPartnerTable)) {
				String sql = "CREATE TABLE " +  migrationPartnerTable + "(id bigserial primary key,hostname varchar(64), array_guid varchar(64))";		
				jdbc.update(sql);
				logger.info("Table '{}' is created.", migrationPartnerTable);
			} else {
				logger.warn("Table '{}' exists already", migrationPartnerTable);
			}
		}
		catch (Exception e) {
			// Errors are logged, not rethrown, so the upgrade goes on without this table.
			logger.error("Error in creating " +  migrationPartnerTable + " table. " + e.getMessage());
		}
		
	}
	
	/**
	 * A missing table still throws. A failed UPDATE is logged and thrown, so the "upgraded" message
	 * is logged only on success.
	 */
	private void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if( !tableExists(tableName) ) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		//upgrade DB version in skywalk_system_info
		try {
			String sql = "UPDATE " + tableName + " SET value='"+ VERSION 
					+ "' WHERE name='" + "db_version" + "'";
			jdbc.update(sql);
		}
		catch (Exception e) {
			logger.error("Couldn't upgrade version of table '{}' ", tableName);
			throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "'");
		}
		logger.info("Table '{}' is upgraded.", tableName);
	}

	private void addS3TargetTable()
	{
		String tableName = "s3_target";
		try {
			if(!tableExists(tableName)) {
				String sql = "CREATE TABLE " +  tableName
						+ "(id bigserial PRIMARY KEY, guid varchar(256),  name varchar(256),  "
						+ "bucket_name varchar(1024), primary_end_points varchar(8192), "
						+ "secondary_end_points varchar(8192), has_error boolean, error varchar(4096), "
						+ "target_type varchar(128), region_name varchar(256), access_key varchar(2048), "
						+ "secret_key varchar(2048))";
				jdbc.update(sql);

				logger.info("Created table {}", tableName);
			}
		} catch (Exception e) {
			logger.error("Exception creating table {}", tableName, e);
		}
	}
	
	private void addSessionTimeouts() {
		String tableName = "skywalk_common_info";
		try {
			String sql = "select * from " + tableName + " where name = ?";
			List<Map<String,Object>> resultList = jdbc.queryForList(sql, "session_absolute_timeout_minutes");
			// Only the absolute-timeout key is checked. If it exists, neither value is inserted,
			// and the idle timeout is not added on its own.
			if(resultList != null && !resultList.isEmpty()) {
				return;
			}

			// No column list is given, so the insert relies on the table's first two columns
			// taking the key and the value in that order. 1440 minutes is 24 hours and 720 is 12.
			sql = "insert into " + tableName + " values (?, ?)";
			jdbc.update(sql, "session_absolute_timeout_minutes", "1440");
			sql = "insert into " + tableName + " values (?, ?)";
			jdbc.update(sql, "session_idle_timeout_minutes", "720");

			logger.info("Added default session timeout parameters to common info");
			
		} catch (Exception e) {
			logger.error("Error adding default session timeouts to common info {}", e);
		}
	}
	
	private void createFeatureFlagTable()
	{
		String tableName = "feature_flag";
		try {
			if(!tableExists(tableName)) {
				String sql = "CREATE TABLE " +  tableName
						+ "(id SERIAL PRIMARY KEY, name varchar(256) NOT NULL,  enabled boolean NOT NULL)";

				jdbc.update(sql);
				logger.info("Created table {}", tableName);
			}
		} catch (Exception e) {
			logger.error("Exception creating table {}", tableName, e);
		}
	}
	
	private void updateDownloadTokenAndPathInfoForPowerShell()
	{
		// Calls updateDownloadTokenAndPathInfo once per installer path, the 32-bit one first.
		updateDownloadTokenAndPathInfo("/zebi/apps/pstk/IntelliFlashPowershellToolkitSetupX86.exe");
		updateDownloadTokenAndPathInfo("/zebi/apps/pstk/IntelliFlashPowershellToolkitSetupX64.exe");
	}

	private void addVeeamRole()
	{
		String sql = "SELECT * FROM role WHERE id = ?";
		Long roleId = new Long(7);
		String roleName = "veeam";
		List<Map<String, Object>> result = jdbc.queryForList(sql, roleId);
		// Role id 7 is looked up first. When it is absent, a second lookup by name decides the
		// name: if another row already carries the default name, the new id 7 row is named
		// predefined_veeam instead.
		if (result.size() < 1) {
			sql = "SELECT * FROM role WHERE name = ?";
			result = jdbc.queryForList(sql, roleName);
			if (result.size() > 0) { // A "veeam" role exists
				roleName = "predefined_veeam";
			}
			sql = "INSERT INTO role(id, name, description) VALUES (?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			batchArgs.add(new Object[] { roleId, roleName, "Veeam Role" });
			jdbc.batchUpdate(sql, batchArgs);
			logger.info("Role '{}' is created.", roleName);
		}
		// The authority check runs whether or not the role was just created. It inserts only when
		// role 7 has no authority rows at all, and the single row grants permission * on the
		// feature pattern with owner_type 1.
		sql = "SELECT * FROM authority WHERE owner_id = ?";
		result = jdbc.queryForList(sql, roleId);
		if (result.size() < 1) {
			sql = "INSERT INTO authority(owner_id, owner_type, feature, permission, description) VALUES (?, ?, ?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			String description = "Veeam Group Permissions";
			batchArgs.add(new Object[] { roleId, Integer.valueOf(1), "veeam/*/*", "*", description });
			jdbc.batchUpdate(sql, batchArgs);
			logger.info("Set default authorities for role '{}'.", roleName);
		}
	}

	private void upgradeS3TargetTable(){
		String tableName = "s3_target";
		// Each column is added only when absent, so the two ALTERs are independent and a rerun
		// adds nothing. Existing rows get false from the DEFAULT, and exceptions here are not
		// caught.
		if(!columnExists(tableName, "force_unsigned")) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN force_unsigned boolean DEFAULT false";
			jdbc.update(sql);
			logger.info("Added force_unsigned column to s3_target table");
		}
		
		if(!columnExists(tableName, "ignore_cert_errors")) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN ignore_cert_errors boolean DEFAULT false";
			jdbc.update(sql);
			logger.info("Added ignore_cert_errors column to s3_target table");
		}
	}
}
