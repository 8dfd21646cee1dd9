package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_3_11_0_0 extends AbstractEmbeddedDBUpgrade {
	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_3_11_0_0.class);
	private final String[] upgradableVersions = {"3.10.0.0"};
	public static final String VERSION = "3.11.0.0";

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	@Override
	public void restore() {
		// Drop the system info table
		String sql = "";
		if (!tableExists("skywalk_system_info")) {
			return;
		} else {
			sql = "DROP TABLE skywalk_system_info";
			jdbc.update(sql);
		}
	}

	@Override
	public void upgrade() {
		if (previousVersion.equals(this.upgradableVersions[0])) {
			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else {
			logger.info("{} is not a supported version", previousVersion);
		}
	}

	protected void upgradeDB() {
		addSnapshotLocalRetention();
		createSyncReplicationConfigTable();
		createSyncReplicationStatusTable();
		createSyncReplicationTaskTable();
		upgradeSystemInfo();
	}


	private void createSyncReplicationConfigTable() {
		// The same two pools are skipped in each create method, so on those pools none of the sync
		// replication tables is created even though the version is still updated.
		if (this.poolName.equals("ZebiSystem") || this.poolName.equals("ZebiVarPool")) {
			return;
		}

		if (!tableExists("sync_replication_config")) {
			logger.info("Creating {}", "sync_replication_config");

			// GENERATED ALWAYS AS IDENTITY makes the database assign id, so inserts cannot supply
			// their own value; guid and job_id are plain text columns with no uniqueness
			// constraint.
			String sql = "CREATE TABLE sync_replication_config(id bigint GENERATED ALWAYS AS IDENTITY, guid varchar(128), pool_name varchar(1024), project_name varchar(1024), excluded_dataset_list varchar(32000), included_dataset_list varchar(32000) , scope_option int,partner_host_name varchar(1024), partner_host_guid varchar(128), partner_pool_name varchar(1024), partner_project_name varchar(1024), job_id varchar(128),auto_failback_enabled boolean,preferred_node varchar(1024),quorum_enabled boolean, partner_cleanup_pending boolean ,active boolean, auto_takeover boolean)";
			jdbc.update(sql);
			logger.info("Table '{}' is created.", "sync_replication_config");
		} else {
			// An existing table is left as it is, even if its columns differ from the definition
			// above.
			logger.warn("Table '{}' exists already", "sync_replication_config");
		}
	}

	private void createSyncReplicationStatusTable() {
		if (this.poolName.equals("ZebiSystem") || this.poolName.equals("ZebiVarPool")) {
			return;
		}

		if (!tableExists("sync_replication_status")) {
			logger.info("Creating {}", "sync_replication_status");

			// config_guid and parent_id are plain columns with no foreign key, so the database
			// does not check what they refer to.
			String sql = "CREATE TABLE sync_replication_status(id bigint GENERATED ALWAYS AS IDENTITY, config_guid varchar(128), current_state int , err_msg varchar(32000) , err_message_for_user varchar(32000),err_code varchar(128),parent_id bigint,base_dataset_name varchar(32000))";
			jdbc.update(sql);
			logger.info("Table '{}' is created.", "sync_replication_status");
		} else {
			logger.warn("Table '{}' exists already", "sync_replication_status");
		}
	}

	private void createSyncReplicationTaskTable() {
		if (this.poolName.equals("ZebiSystem") || this.poolName.equals("ZebiVarPool")) {
			return;
		}

		if (!tableExists("sync_replication_task")) {
			logger.info("Creating {}", "sync_replication_task");

			// syncrep_config_id is a plain bigint with no foreign key to sync_replication_config,
			// and completed is a per-dataset flag.
			String sql = "CREATE TABLE sync_replication_task(id bigint GENERATED ALWAYS AS IDENTITY, syncrep_config_id bigint, pool_name varchar(1024), project_name varchar(1024), dataset_name varchar(1024), partner_host_name varchar(1024), partner_pool_name varchar(1024), partner_project_name varchar(1024), completed boolean)";
			jdbc.update(sql);
			logger.info("Table '{}' is created.", "sync_replication_task");
		} else {
			logger.warn("Table '{}' exists already", "sync_replication_task");
		}
	}

	public void addSnapshotLocalRetention() {
		// Because the new column is NOT NULL, the DEFAULT -1 is what gives every existing
		// snapshot_settings row a value during the ALTER.
		if (!columnExists("snapshot_settings", "local_retention")) {
			String sql = "ALTER TABLE snapshot_settings" +
					" ADD COLUMN local_retention INTEGER" +
					" NOT NULL DEFAULT -1";
			jdbc.update(sql);
			logger.info("{} is upgraded with local_retention:", "snapshot_settings");
		}
	}

	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}

		String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='"
				+ "db_version" + "'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}
}
