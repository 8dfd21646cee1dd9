package com.selsario.skywalk.upgrade.embed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the base schema upgrade for embedded database.
 * It creates all the needed tables.
 */
public class EmbeddedSchema_1_0_0_0 extends AbstractEmbeddedDBUpgrade {

	public static final String VERSION="1.0.0.0";
	
	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_1_0_0_0.class);

	private final String[] upgradableVersions= {"0"};
	

	public EmbeddedSchema_1_0_0_0()
	{
		super();
	}

	
	@Override
	public void upgrade() {
		if(previousVersion.equals(upgradableVersions[0])) {
			logger.info("Upgrade Database from version {} to {}",previousVersion,VERSION);
			upgradeDB();
		} else {
			logger.info("{} is not a supported version",previousVersion);
		}
	}

	@Override
	public void restore() {
		String sql="";
		// Only the version table is removed. A later upgrade() then finds the other tables
		// present, skips them and writes the version row again.
		if(tableExists("skywalk_system_info")) {
			sql="DROP TABLE skywalk_system_info";
			jdbc.update(sql);
		}
	}

	@Override
	public String[] getUpgradableVersions() {
		// This returns the same array that upgrade() reads its single accepted version from.
		return upgradableVersions;
	}
	
	
	/**
	 * initSystemInfo runs last, so the version row is written only after every table step has
	 * returned. If an earlier CREATE throws, no version is recorded.
	 */
	protected void upgradeDB() {
		initSchedulerTable();
		initEmailReportSchedulesTable();
		initSnapshotSettingsTable();
		initReplicationConfigTable();
		initReplicationTaskTable();
		createDeleteListTable();
		createACLMigrationStagingTable();
		// Records the schema version
		initSystemInfo();
	}
	
	private void initReplicationTaskTable() {
		if(!tableExists("replication_task")) {
			logger.debug("About to create {} in derby.", "replication_task");
			// The id column is GENERATED ALWAYS AS IDENTITY, so the database assigns every id and
			// inserts must leave id out. The same holds for the other tables created here.
			String sql="CREATE TABLE replication_task("+
					"id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT repTask_id_pk PRIMARY KEY, "+
					" config_id bigint, dst_host_name varchar(128), src_ds varchar(1024), dst_ds varchar(1024), "+
					" start_snapshot varchar(1024), end_snapshot varchar(1024), include_snapshot boolean, force_rollback boolean, "+
					" secured boolean, recursive boolean, properties boolean, compression integer, dedup boolean, completed boolean, "+
					" exec_order integer"+
					")";
			
			jdbc.update(sql);
			logger.debug("Created {} in derby.", "replication_task");
		} else {
			logger.warn("Table '{}' exists already", "replication_task");
		}
	}
	
	private void initReplicationConfigTable() {
		if(!tableExists("replication_config")) {
			logger.debug("About to create {} in derby.","replication_config");
			// exclude_ds and include_ds allow up to 32000 characters each, far wider than the
			// other text columns.
			String sql="CREATE TABLE replication_config("+ 
					"id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT repConf_id_pk PRIMARY KEY, "+
					" peer_host_name varchar(128), pool varchar(1024), project varchar(1024), project_guid varchar(1024), exclude_ds varchar(32000), include_ds varchar(32000), "+
					"remote_pool varchar(1024), remote_project varchar(1024), base_ds varchar(1024), remote_base_ds varchar(1024), "+
					"schedule_id bigint, scope integer, "+
					" channel integer, snapshot integer, bandwidth integer, compression integer, dedup boolean, "+
					" last_snapshot varchar(1024)"+
					")";
			
			jdbc.update(sql);
			logger.debug("Created {} in derby.", "replication_config");
		} else {
			logger.warn("Table '{}' exists already", "replication_config");
		}
	}
	
	private void createACLMigrationStagingTable(){
		if(!tableExists("acl_migration_staging")){
			logger.debug("About to create {} in derby.","acl_migration_staging");
			String sql="CREATE TABLE acl_migration_staging("+
					"id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT aclMig_id_pk PRIMARY KEY, "+
					"addition boolean, mountpoint varchar(2048), acl_group varchar(512), acl_inheritance_flag varchar(128), acl_mode varchar(128), acl_type varchar(128), acl_user varchar(512), acl_val integer"+
					")";
			jdbc.update(sql);
			logger.debug("Created {} in derby.", "acl_migration_staging");
		}
		else {
			logger.warn("Table '{}' exists already", "acl_migration_staging");
		}
	}
	
	private void createDeleteListTable() {
		if(!tableExists("zfs_delete_list")) {
			logger.debug("About to create {} in derby.", "zfs_delete_list");
			String sql="CREATE TABLE zfs_delete_list("+
					"id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT delList_id_pk PRIMARY KEY, "+
					" zfs_dataset_path varchar(1024), "+
					" status integer"+
					")";
			jdbc.update(sql);
			logger.debug("Created {} in derby", "zfs_delete_list");
		} else {
			logger.warn("Table '{}' exists already", "zfs_delete_list");
		}
	}

	/**
	 * Unlike most steps, this one and initSchedulerTable log nothing when the table already
	 * exists.
	 */
	private void initSnapshotSettingsTable() {
		if(!tableExists("snapshot_settings")) {
			logger.debug("About to create {} in derby.", "snapshot_settings");
			String sql="CREATE TABLE snapshot_settings("+
					"id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT snaps_id_pk PRIMARY KEY, "+
					"path varchar(1024), snapshot_suffix varchar(128), max_num_snapshots integer, "+
					" is_project boolean"+						
					") ";
			jdbc.update(sql);
			logger.debug("Created {} in derby", "snapshot_settings");
		}
	}
	
	private void initSchedulerTable() {
		if(!tableExists("scheduler")) {
			logger.debug("About to create {} in derby.", "scheduler");
			String sql="CREATE TABLE scheduler("+
					"id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT schd_id_pk PRIMARY KEY, "+
					"interval_type varchar(64), minutes integer, offset_minutes integer, "+
					" hh integer, mm integer, day varchar(64), worker_type varchar(64), token varchar(1024), "+ 
					"next_time timestamp, is_active boolean, day_of_month integer"+						
					") ";
			jdbc.update(sql);
			logger.debug("Created {} in derby", "scheduler");
		}
	}
	
	private void initEmailReportSchedulesTable() {
		if(!tableExists("email_report_schedules")) {
			logger.debug("About to create {} in derby.", "email_report_schedules");
			String sql="CREATE TABLE email_report_schedules("+
					"id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT ers_id_pk PRIMARY KEY, "+
					"schedule_id INTEGER, report_type varchar(128), pool varchar(1024), project varchar(1024), "+
					"subproject varchar(1024), is_local boolean, is_share boolean, email varchar(1024)"+					
					") ";
			jdbc.update(sql);
			logger.debug("Created {} in derby", "email_report_schedules");
		} else {
			logger.warn("Table '{}' exists already", "email_report_schedules");
		}
	}

	/**
	 * The version row is inserted only when this method creates the table. If skywalk_system_info
	 * already exists, no row is added or changed, so any recorded version stays as it was.
	 */
	protected void initSystemInfo() {
		if(!tableExists("skywalk_system_info")) {
			String sql = "CREATE TABLE skywalk_system_info(" +
					"name varchar(128), "+
					"value varchar(1024)"+
					")";
			jdbc.update(sql);
			// The values are positional, matching the column order name, value.
			sql="INSERT INTO skywalk_system_info VALUES ('db_version', '"+VERSION+"')"; 
			jdbc.update(sql);
		}
		
	}
}
