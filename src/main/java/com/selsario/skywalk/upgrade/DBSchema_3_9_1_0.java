package com.selsario.skywalk.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_9_1_0 extends AbstractDBUpgrade   {
	public static final String VERSION = "3.9.1.0";

	private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_9_1_0.class);
	// The list of previous versions upgradable to current version
	private final String [] upgradableVersions = new String [] {"3.7.1.2"};
 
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
		updateSMTPConfiguration();
		upgradeSystemInfo( );
	}

	/**
	 * Order matters. security_type must exist, defaulting to 'NONE', before rows with use_tls=true
	 * are set to 'TLS'. use_tls is dropped only after that copy, so its values are not lost. Each
	 * part checks columnExists first, so a rerun after a partial pass skips the work already done.
	 * Example: a row with use_tls=true ends with security_type 'TLS', while a row with false keeps
	 * 'NONE'.
	 */
	private void updateSMTPConfiguration() {
		String smtpConfigTable = "email_server_config";
		String sql = null;

		try {
			if( !columnExists(smtpConfigTable, "security_type" ) ) {
				logger.info("Createing new column "+ "security_type" +" in {} .", smtpConfigTable);
				sql = "alter table " + smtpConfigTable + " add column " + "security_type" + " varchar(10) default 'NONE'";
				jdbc.update(sql);
				
			} else {
				logger.info( "column "+ "security_type" +" is already available in {} ", smtpConfigTable);
			}
			
			if( columnExists( smtpConfigTable, "use_tls"  )) {
				logger.info("Updating  " + "security_type" + " value in  {} base on "+"use_tls"+" column.", smtpConfigTable);
				sql = "update "+ smtpConfigTable + " set " + "security_type" + " = 'TLS' where " + "use_tls" + "=true";
				jdbc.update(sql);
				
				logger.info("Droping  "+ "use_tls" +" from {} .", smtpConfigTable);
				sql = "alter table "+ smtpConfigTable+"  drop column " + "use_tls" ;
				jdbc.update(sql);
			} else {
				logger.info("use_tls column already removed from {} ", smtpConfigTable);
			}
		} catch ( Exception e ) {
			logger.error("Error in while updating security type configuration in "+smtpConfigTable,  e);
			// This is not a critical exception to throw error
		}
	}

	/**
	 * Throws DBUpgradeException if skywalk_system_info is missing or the update fails.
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
