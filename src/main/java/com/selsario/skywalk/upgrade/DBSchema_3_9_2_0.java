package com.selsario.skywalk.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_9_2_0 extends AbstractDBUpgrade   {
	public static final String VERSION = "3.9.2.0";

	private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_9_2_0.class);
	// The list of previous versions upgradable to current version
	private final String [] upgradableVersions = new String [] {"3.9.1.0"};
 
	@Override  
	public void upgrade( ) {
		logger.info( "********* ABOUT TO Upgrade Database from version {} to {}", previousVersion, VERSION );
		for ( String v : upgradableVersions ) {
			if ( previousVersion.equals(v) ) {
				logger.info( "Upgrade Database from version {} to {}", previousVersion, VERSION );
				upgradeDB( );
				return;
			}
		}
		logger.info( "{} is not a supported version", previousVersion );
	}

	@Override
	public void restore() {
		// Nothing to do. If we want in future, we should need write code here
	}

	@Override
	public String [] getUpgradableVersions( ) {
		return upgradableVersions;
	}

	protected void upgradeDB() { 
		//  Add entry for Veeam role and update system info
		addVeeamRole();
		upgradeSystemInfo( );
	}

	/**
	 * Nothing here catches errors, so a failed query or insert ends the upgrade before the version
	 * is written.
	 */
	private void addVeeamRole() {
		String sql = "SELECT * FROM " + "role" + " WHERE " + "id" + " = ?" ;
		Long roleId = new Long(7);
		String roleName = "veeam";
		List<Map<String, Object>> result = jdbc.queryForList(sql, roleId);
		// An empty result means no role holds id 7. The id is fixed rather than generated so that
		// the authority row below can point at it.
		if (result.size() < 1) {
			sql = "SELECT * FROM " + "role" + " WHERE " + "name" + " = ?" ;
			result = jdbc.queryForList(sql, roleName);
			// If another role already uses roleName, the new role takes the prefixed fallback name
			// instead, which avoids a clash on name.
			if (result.size() > 0) {
				roleName = "predefined_veeam"; 
			}
			sql = "INSERT INTO " + "role" + "(" + "id" + ", " + "name" + ", " + "description" + ") VALUES (?, ?, ?)";
			List<Object []> batchArgs = new ArrayList<Object []>();
			batchArgs.add(new Object[] { roleId, roleName, "Veeam Role" });
			jdbc.batchUpdate(sql, batchArgs);
			logger.info("Role '{}' is created.", roleName);
		}

		// Keys on owner_id 7 whichever role holds that id. One row with owner_type 1 and
		// permission '*' is added only when that role has no authorities yet.
		sql = "SELECT * FROM " + "authority" + " WHERE " + "owner_id" + " = ?";
		result = jdbc.queryForList(sql, roleId);
		if (result.size() < 1) {
			sql = "INSERT INTO " + "authority" + "(" + "owner_id" + ", " + "owner_type" +
					", " + "feature" + ", " + "permission" + ", " + "description" + ") " +
					"VALUES (?, ?, ?, ?, ?)";
			List<Object []> batchArgs = new ArrayList<Object []>();
			String description = "Veeam Group Permissions";
			batchArgs.add(new Object[] { roleId, Integer.valueOf(1), "veeam/*/*", "*", description });
			jdbc.batchUpdate(sql, batchArgs);
			logger.info("Set default authorities for role '{}'.", roleName);
		}

	}

   /**
    * Throws DBUpgradeException when the table is missing or the update fails.
    */
   private void upgradeSystemInfo( ) {
		String tableName = "skywalk_system_info";
		if ( !tableExists( tableName ) ) {
			throw new DBUpgradeException( "Invalid Database: Table '" + tableName + "' does not exist." );
		}
		try {
			String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='" +
					"db_version" + "'";
			jdbc.update( sql );
		} catch (Exception e) {
			logger.error("Couldn't upgrade version of table '{}' ", tableName, e);
			throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "': " + e.getMessage());
		}
		logger.info( "Table '{}' is upgraded.", tableName );
	}

}
