package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_2_1_0_0 extends AbstractEmbeddedDBUpgrade {

	public static final String VERSION = "2.1.0.0";

	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_2_1_0_0.class);

	private final String[] upgradableVersions = new String[] { "2.0.8.0" };

	@Override
	public void upgrade() {
		if (previousVersion.equals(upgradableVersions[0])) {
			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else {
			logger.info("{} is not a supported version", previousVersion);
		}
	}

	@Override
	public void restore() {
		String sql = "";
		if (tableExists("skywalk_system_info")) {
			sql = "DROP TABLE skywalk_system_info";
			jdbc.update(sql);
		}
	}

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	protected void upgradeDB() {
		addQuiescingOptionToSnapshotSchedulesTable();
		addQuiescingOptionToReplicationConfigTable();
		detectSnapRuleOverrideAndSetProperty();
	
		//Adding the job_id column to acl_migration_staging table
		addJobIdToACLMigrationTable();
		//Adding the job_id column to zfs_delete_list table
		addJobIdToDeleteListTable();		
		upgradeSystemInfo();
		
	}
	
	private void addJobIdToDeleteListTable(){
		String tableName = "zfs_delete_list";
		// Both checks guard the ALTER: a missing table is skipped silently, and an existing job_id
		// column makes a rerun a no-op.
		if (tableExists(tableName) && !columnExists(tableName, "job_id")) {
			String sql = "ALTER TABLE " + tableName + " add job_id varchar(64)";
			jdbc.update(sql);
			logger.info("Table '{}' is upgraded.", tableName);
		}
	}

	private void addJobIdToACLMigrationTable(){
		String tableName = "acl_migration_staging";
		if (tableExists(tableName) && !columnExists(tableName, "job_id")) {
			String sql = "ALTER TABLE " + tableName + " add job_id varchar(64)";
			jdbc.update(sql);
			logger.info("Table '{}' is upgraded.", tableName);
		}
	}
	
	private void detectSnapRuleOverrideAndSetProperty() {
		// The system pool is skipped entirely, so none of its datasets are tagged.
		if(poolName.equals("ZebiSystem")) return;
		LibZFS libzfs = null;
		try {
			libzfs = new LibZFS();
			// Walks two levels below poolName/Local: each child filesystem is a project, and each
			// project's filesystem and volume children get the property.
			ZFSObject local = libzfs.open(poolName + "/Local");
			try {
				List<ZFSFileSystem> projects = local.children(ZFSFileSystem.class);
				for (ZFSFileSystem project : projects) {
					try {
						List<ZFSFileSystem> shares = project.children(ZFSFileSystem.class);
						for (ZFSObject share : shares) {
							try {
								String zfsDatasetName = share.getName();
								boolean snapshotScheduleExists = findIfSnapshotScheduleExists(zfsDatasetName);
								if (snapshotScheduleExists) {
									// For example, a share named pool/Local/proj/share that has
									// one matching snapshot_settings path row gets snap_override
									// true; with no matching row it gets false.
									share.setProperty("com.selsario.zebi:snap_override", "true");
								} else {
									share.setProperty("com.selsario.zebi:snap_override", "false");
								}
							} finally {
								// Each handle is disposed in its own finally, so a failure on one
								// dataset still releases it before the exception leaves the loops.
								share.dispose();
							}
						}
						List<ZFSVolume> volumes = project.children(ZFSVolume.class);
						for (ZFSObject volume : volumes) {
							try {
								String zfsDatasetName = volume.getName();
								boolean snapshotScheduleExists = findIfSnapshotScheduleExists(zfsDatasetName);
								if (snapshotScheduleExists) {
									volume.setProperty("com.selsario.zebi:snap_override", "true");
								} else {
									volume.setProperty("com.selsario.zebi:snap_override", "false");
								}
							} finally {
								volume.dispose();
							}
						}
					} finally {
						project.dispose();
					}
				}
			} finally {
				local.dispose();
			}
		} catch (Exception e) {
			logger.error("Error in migrating snapshot rule override property", e);
		} finally {
			if (libzfs != null) {
				libzfs.dispose();
			}
		}
	}

	private boolean findIfSnapshotScheduleExists(String zfsDatasetName) {
		String scheduleSql = "SELECT * FROM snapshot_settings WHERE path = ?";

		Object schArgs[] = { zfsDatasetName };

		List<Map<String, Object>> scheduleList = this.jdbc.queryForList(scheduleSql, schArgs);
		// Any number of matching rows counts as a schedule; a null result is treated as none.
		if (scheduleList != null && scheduleList.size() > 0)
			return true;
		return false;
	}

	private void addQuiescingOptionToSnapshotSchedulesTable() {
		String tableName = "snapshot_settings";
		// No tableExists check is made here; the default 'Off' lets the NOT NULL column be added
		// to a table that already holds rows.
		if (!columnExists(tableName, "quiesce")) {
			String sql = "ALTER TABLE " + tableName + " add quiesce varchar(256) not null default 'Off'";
			jdbc.update(sql);
			logger.info("Table '{}' is upgraded.", tableName);
		}
	}

	private void addQuiescingOptionToReplicationConfigTable() {
		String tableName = "replication_config";
		if (!columnExists(tableName, "quiesce")) {
			String sql = "ALTER TABLE " + tableName + " add quiesce varchar(256) not null default 'Off'";
			jdbc.update(sql);
			logger.info("Table '{}' is upgraded.", tableName);
		}
	}
	
	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";

		// A missing version table throws DBUpgradeException, which stops the upgrade with
		// db_version unchanged.
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}

		String sql = "UPDATE " + tableName + " SET value='" + EmbeddedSchema_2_1_0_0.VERSION + "' WHERE name='"
				+ "db_version" + "'";

		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}

}
