package com.selsario.skywalk.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_7_1_2 extends AbstractDBUpgrade {
	public static final String VERSION = "3.7.1.2";

	private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_7_1_2.class);
	
	private final String [] upgradableVersions = new String [] {"3.7.1.0"};

	@Override
	public void upgrade( ) {
		for ( String v : upgradableVersions ) {
			if ( previousVersion.equals(v) ) {
				logger.info( "Upgrade Database from version {} to {}", previousVersion, VERSION );
				upgradeDB();
				return;
			}
		}
		logger.info( "{} is not a supported version", previousVersion );
	}

	@Override
	public void restore() {
		// Nothing to do now. If we need, will implement here
	}

	@Override
	public String [] getUpgradableVersions( ) {
		return upgradableVersions;
	}
	
	protected void upgradeDB() {
		updateVMwareServerConfig();
		upgradeSystemInfo( );
	}

	private void updateVMwareServerConfig() {
		String tableName =  "vmware_server_config";
		// Each pair is a column name and the SQL type and default appended after it. To add a
		// column, add another pair.
		String columns[][] = {
				{"instanceUuid", "varchar(50)"},
				{"is_array_registered", "boolean default false"},
		};
		// The try wraps the whole loop, so a failure on one column also skips the columns after
		// it. The failure is logged rather than thrown.
		try {
			for (String[] column : columns) {
				if ( !columnExists( tableName, column[0] ) ) {
					logger.debug("Adding column '{}' to table '{}'",column[0] ,tableName);
					String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + column[0] + " " + column[1];
					jdbc.update( sql );
				}
			}
		} catch (Exception e) {
			logger.error( "Could not add columns to table '{}'", tableName, e );
		}
		logger.info( "Table '{}' is upgraded.", tableName );

	}
	
	/**
	 * Throws DBUpgradeException on a missing table or a failed update. Errors from the column step
	 * never reach here.
	 */
	private void upgradeSystemInfo( ) {
		String tableName = "skywalk_system_info";
		if ( !tableExists( tableName ) ) {
			throw new DBUpgradeException( "Invalid Database: Table '" + tableName + "' does not exist." );
		}
		try {
			String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='" + "db_version" + "'";
			jdbc.update( sql );
		} catch (Exception e) {
			logger.error("Couldn't upgrade version of table '{}' ", tableName, e);
			throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "': " + e.getMessage());
		}
		logger.info( "Table '{}' is upgraded.", tableName );
	}
}
