package com.selsario.skywalk.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_7_0_0 extends AbstractDBUpgrade {
	public static final String VERSION = "3.7.0.0";

	private static final Logger logger = LoggerFactory.getLogger (DBSchema_3_7_0_0.class);
	/**
	 * Versions this step accepts as a starting point. getUpgradableVersions hands out this same
	 * array.
	 */
	private final String [] upgradableVersions = new String [] { "3.6.0.0"};

	@Override
	public void upgrade( ) {
		for ( String v : upgradableVersions ) {
			// The first match runs upgradeDB and returns at once, so the upgrade runs at most once
			// per call.
			if ( previousVersion.equals( v) ) {
				logger.info( "Upgrade Database from version {} to {}", previousVersion, VERSION );
				upgradeDB();
				return;
			}
		}
		logger.info( "{} is not a supported version", previousVersion );
	}

	@Override
	public void restore() {
		// DO nothing
	}

	@Override
	public String [] getUpgradableVersions( ) {
		return upgradableVersions;
	}

	
   /**
    * The version row is written last, so it is reached only if no earlier step threw. The ldap
    * step throws when its table is missing, while the scheduler step logs its error and continues.
    */
   protected void upgradeDB() {
		upgradeLdapDomainTable( );
		removeAnalyticsCleanerTask();
		upgradeDownloadTokenAndPathInfo("/zebi/apps/vaai-nas/tgl-vaai-nas-diskplugin.vib","/zebi/apps/vaai-nas/tgl-vaai-nas-diskplugin.zip");
		upgradeSystemInfo( );
	}

	private void removeAnalyticsCleanerTask() {
		try {
			String sql = "DELETE FROM scheduler WHERE WORKER_TYPE = 'AnalyticsHistoryCleaner'";
			jdbc.update(sql);
		} catch (Exception e) {
			logger.error("Exception when trying to remove analytics cleaner task from scheudler table", e);
		}

	}

	/**
	 * Each column is added only when columnExists reports it missing, so a rerun on a partly
	 * upgraded table adds just the rest. A missing table stops the whole upgrade with
	 * DBUpgradeException. Failures from jdbc.update are not caught here.
	 */
	private void upgradeLdapDomainTable( ) {
		String tableName = "ldap_domain";
		if ( !tableExists( tableName  ) ) {
			throw new DBUpgradeException( "Invalid Database: Table '" + tableName + "' does not exist." );
		}
		if ( !columnExists(tableName, "group_membership_type")) {
			String sql = "ALTER TABLE " + tableName + " " +  "ADD group_membership_type int DEFAULT 0";
			jdbc.update(sql);
		}
		if ( !columnExists(tableName, "group_membership_attribute")) {
			String sql = "ALTER TABLE " + tableName + " " +  "ADD group_membership_attribute varchar(256) DEFAULT 'memberOf'";
			jdbc.update(sql);
		}
		if ( !columnExists(tableName, "group_membership_filter")) {
			String sql = "ALTER TABLE " + tableName + " " +  "ADD group_membership_filter varchar(256)";
			jdbc.update(sql);
		}
		if ( !columnExists(tableName, "group_search_base")) {
			String sql = "ALTER TABLE " + tableName + " " +  "ADD group_search_base varchar(256)";
			jdbc.update(sql);
		}
		if ( !columnExists(tableName, "user_search_base")) {
			String sql = "ALTER TABLE " + tableName + " " +  "ADD user_search_base varchar(256)";
			jdbc.update(sql);
		}
		if ( !columnExists(tableName, "netbios_name")) {
			String sql = "ALTER TABLE " + tableName + " " +  "ADD netbios_name varchar(256)";
			jdbc.update(sql);
		}
		if ( !columnExists(tableName, "auto_discover_url")) {
			String sql = "ALTER TABLE " + tableName + " " +  "ADD auto_discover_url boolean";
			jdbc.update(sql);
		}
	}
	
	/**
	 * A missing table or a failed update throws.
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
