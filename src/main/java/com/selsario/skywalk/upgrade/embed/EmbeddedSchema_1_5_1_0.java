package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.upgrade.DBUpgradeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * Relies on previousVersion, poolName, globalJdbc, jdbc, poolDatasource and tableExists inherited
 * from AbstractEmbeddedDBUpgrade; poolName decides which global rows belong to this pool and are
 * moved.
 */
public class EmbeddedSchema_1_5_1_0 extends AbstractEmbeddedDBUpgrade {

    /**
     * Written into the db_version row by upgradeSystemInfo once the migrations have run.
     */
    public final static String VERSION = "1.5.1.0"; 
    private final static Logger logger = LoggerFactory.getLogger(EmbeddedSchema_1_5_1_0.class);
    /**
     * Only this single source version is accepted; upgrade compares against index 0 alone.
     */
    private final String[] upgradableVersions = { "1.0.0.0" };

    public void upgrade() {
        if ( previousVersion.equals(upgradableVersions[0]) ) {
            logger.info("Upgrade Database from version {} to {}" ,previousVersion, VERSION);
            upgradeDB();
        } else {
            logger.info("{} is not a supported version" , previousVersion);
        }
    }

    /**
     * Drops skywalk_system_info when it is present and does nothing otherwise; migrated rows and
     * ZFS properties are left where upgradeDB put them.
     */
    public void restore() {
        String sql = "";
        if (tableExists("skywalk_system_info")) {
            sql = "DROP TABLE skywalk_system_info";
            jdbc.update(sql);
        }
    }

    public String[] getUpgradableVersions() {
        return upgradableVersions;
    }


    /**
     * Each migrate step catches its own exceptions, so one failing step does not stop the next
     * ones or the version stamp; only upgradeSystemInfo, run last, can throw out of here.
     */
    protected void upgradeDB() {
        
        migrateEmailReportSchedules();
        
        migrateSnapshotSchedules();
        migrateDeleteList();
        migrateAclMigrationStaging();
        migrateReplicationConfig();
        migrateOldAutohomeData();

        upgradeSystemInfo();
    }
    
    
	/**
	 * Moves the three autohome user properties from the ZebiSystem/system dataset to the pool that
	 * the autohome dataset lives on, but only when that pool is this upgrade's poolName. Every
	 * failure is logged, and all opened handles are released in the finally block.
	 */
	private void migrateOldAutohomeData() {
		LibZFS libzfs = null;
		ZFSObject zfsObject = null;
		ZFSObject pool = null;
		try {
			libzfs = new LibZFS();

			zfsObject = libzfs.open("ZebiSystem/system");
			
			// Only the dataset value decides whether anything is migrated; the path and configured
			// values are copied as read, even when empty.
			String ahDataset = zfsObject.getUserProperty("com.selsario.zebi:ah_dataset");
			String ahMountpoint = zfsObject.getUserProperty("com.selsario.zebi:ah_path");
			String ahConfigured = zfsObject.getUserProperty("com.selsario.zebi:ah_configured");
			
			if(ahDataset != null && !"".equals(ahDataset)){
				// The part before the first colon is taken as the pool name, so "tank:rest" gives
				// "tank"; a value with no colon yields the whole string.
				String[] datasetComponents = ahDataset.split(":");
				String poolName = datasetComponents[0];
				
				// The early return still passes through finally, so the system dataset handle and
				// LibZFS are disposed.
				if(poolName != null && !poolName.equals(this.poolName)){
					// Autohome belongs to a different pool; nothing to migrate here
					return;
				}

				pool = libzfs.open(poolName);

				if(pool != null){
					// The pool values are written before they are cleared on the system dataset,
					// so a failure partway leaves the source properties in place.
					pool.setProperty("com.selsario.zebi:ah_dataset", ahDataset);
					pool.setProperty("com.selsario.zebi:ah_path", ahMountpoint);
					pool.setProperty("com.selsario.zebi:ah_configured", ahConfigured);
					
					// Inheriting drops the local values from the system dataset, so a rerun finds
					// no dataset value and skips the migration.
					zfsObject.inheritProperty("com.selsario.zebi:ah_dataset", false);
					zfsObject.inheritProperty("com.selsario.zebi:ah_path", false);
					zfsObject.inheritProperty("com.selsario.zebi:ah_configured", false);
					
				}else{
					logger.error("Unable to migrate autohome config to pool level as pool object is null");
				}
			}

			
		} catch (Exception e) {
			logger.error("Error is migrating autohome properties to pool", e);
		} finally {
			// Handles are released in the reverse order of opening, with LibZFS itself last.
			if (pool != null) {
				pool.dispose();
			}
			if (zfsObject != null) {
				zfsObject.dispose();
			}
			if (libzfs != null) {
				libzfs.dispose();
			}
		}

		
	}

	/**
	 * Moves replication configs whose pool column equals poolName, each with its Replication
	 * scheduler row found by token. A row that fails is logged and left in the global table while
	 * the loop goes on.
	 */
	private void migrateReplicationConfig(){
		
		try {
			String sql = "SELECT * FROM replication_config WHERE pool = ?";
			Object[] args = { new String(poolName) };
			List<Map<String,Object>> resultList = globalJdbc.queryForList(sql, args);
			
			for (Map<String,Object> m: resultList) { 
				try {
					
					// The old id is the token that ties the config to its scheduler row.
					int replicationConfigId = Integer.parseInt(m.get("id").toString());
					
					List<Map<String,Object>> scheduleList = fetchScheduleList(replicationConfigId,"Replication");
					// An empty schedule list makes get(0) throw; the per-row handler catches it,
					// so that config is not migrated.
					Map<String,Object> schedule = scheduleList.get(0);
					
					// The new config first carries the old schedule_id; after the scheduler row is
					// inserted with the new config id as token, the next call rewrites schedule_id
					// to the new scheduler id.
					int newReplicationId = insertIntoReplicationConfig(m);
					int newSchduleId = insertIntoSchedulerTable(schedule,newReplicationId);
					updateScheduleIdToReplicationConfig(newReplicationId,newSchduleId);
					
					// Deletion happens only after both inserts and the update succeeded, so a
					// failure earlier keeps the global copy.
					deleteReplicationConfigFromPostgres(replicationConfigId);
					deleteScheduleFromPostgres(Integer.parseInt(schedule.get("id").toString()));
					
				} catch(Exception e) {
					logger.error("Unable to migrate email report schedule: {} So continuing with next", m);
				}
			}
			
		} catch(Exception e) {
			logger.error("Unable to migrate snapshot schedules from postgres to derby", e);
		}
	
	}

	private void deleteReplicationConfigFromPostgres(int replicationConfigId) {
		String sql = "DELETE from replication_config WHERE id = ?";
		Object[] args = { new Integer(replicationConfigId) };
		globalJdbc.update(sql, args);
		
	}

	/**
	 * Copies the listed columns by name into the pool table and returns the id generated there;
	 * the old id is not copied, so the pool database assigns a fresh one. Keys absent from the map
	 * are inserted as null.
	 */
	private int insertIntoReplicationConfig(Map<String, Object> m) {
		SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(
				poolDatasource).withTableName("replication_config")
				.usingGeneratedKeyColumns("id");
		MapSqlParameterSource paramSource = new MapSqlParameterSource();
		
		paramSource.addValue("peer_host_name", m.get("peer_host_name"));
		paramSource.addValue("pool", m.get("pool"));
		paramSource.addValue("project", m.get("project"));
		paramSource.addValue("project_guid", m.get("project_guid"));
		paramSource.addValue("exclude_ds", m.get("exclude_ds"));
		paramSource.addValue("include_ds", m.get("include_ds"));
		paramSource.addValue("remote_pool", m.get("remote_pool"));
		paramSource.addValue("remote_project", m.get("remote_project"));
		
		paramSource.addValue("base_ds", m.get("base_ds"));
		paramSource.addValue("remote_base_ds", m.get("remote_base_ds"));
		
		paramSource.addValue("schedule_id", m.get("schedule_id"));
		paramSource.addValue("scope", m.get("scope"));
		
		paramSource.addValue("channel", m.get("channel"));
		paramSource.addValue("snapshot", m.get("snapshot"));
		
		paramSource.addValue("bandwidth", m.get("bandwidth"));	
		paramSource.addValue("compression", m.get("compression"));	
		paramSource.addValue("dedup", m.get("dedup"));
		
		paramSource.addValue("last_snapshot", m.get("last_snapshot"));	
		
		// The generated key comes back as a Number and is narrowed to int for use as the token and
		// in later updates.
		Number key = jdbcInsert.executeAndReturnKey(paramSource);
		int newReplicationConfigId = key.intValue();
		
		return newReplicationConfigId;
		
	}

	/**
	 * ACL staging rows carry no pool column, so each row's pool is worked out from its mountpoint
	 * through a ZFS scan. Matching rows are copied to the pool table and then deleted from the
	 * global one by id.
	 */
	private void migrateAclMigrationStaging(){
		try {
			String sql = "SELECT * FROM acl_migration_staging";
			List<Map<String,Object>> resultList = globalJdbc.queryForList(sql);

			for (Map<String,Object> m: resultList) { 
				try {
					
					// A mountpoint that matches no subproject gives a null dataset name.
					String datasetName = getDatasetNameFromMountpoint(m.get("mountpoint").toString());
					String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(datasetName);
					
					if(poolName != null && poolName.equals(this.poolName)){
						
						int migId = Integer.parseInt(m.get("id").toString());
						
						SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(
								poolDatasource).withTableName("acl_migration_staging")
								.usingGeneratedKeyColumns("id");
						MapSqlParameterSource paramSource = new MapSqlParameterSource();
						
						paramSource.addValue("addition", m.get("addition"));
						paramSource.addValue("mountpoint", m.get("mountpoint"));
						paramSource.addValue("acl_group", m.get("acl_group"));
						paramSource.addValue("acl_inheritance_flag", m.get("acl_inheritance_flag"));
						paramSource.addValue("acl_mode", m.get("acl_mode"));
						paramSource.addValue("acl_type", m.get("acl_type"));
						paramSource.addValue("acl_user", m.get("acl_user"));
						paramSource.addValue("acl_val", m.get("acl_val"));
						
						jdbcInsert.executeAndReturnKey(paramSource);
						
						// The id was parsed to an int above, so only a number is concatenated into
						// this delete.
						String delSql = "DELETE FROM acl_migration_staging where id = " + migId;
						globalJdbc.update(delSql);						
					}
				} catch(Exception e) {
					logger.error("Unable to migrate acl migration entries: {} So continuing with next", m);
				}
			}

		} catch(Exception e) {
			logger.error("Unable to acl migration entries from postgres to derby", e);
		}

	}

	/**
	 * Scans every pool except ZebiSystem, opens its Local dataset and walks two levels of child
	 * filesystems, returning the name of the first child whose mountpoint property equals the
	 * argument, or null. Only that depth is searched, and a new LibZFS is created on every call.
	 */
	private String getDatasetNameFromMountpoint(String mountpoint) {
		
		LibZFS libzfs = null;
		String foundName = null;
		try{
			libzfs = new LibZFS();
			List<ZFSPool> poolList = libzfs.pools();
			
			for(ZFSPool p : poolList){

				String poolName = p.getName();
				// This pool is disposed here because the continue skips the dispose at the end of
				// the loop body.
				if(poolName.equals("ZebiSystem")){
					p.dispose();
					continue; // Skip the system pool
				}

				// A pool without a Local dataset throws here; it is ignored and the scan moves on
				// to the next pool.
				try {
					String localProjectString = p.getName() + "/Local";
					ZFSObject zfsObject = libzfs.open(localProjectString);
					List<ZFSFileSystem> list = zfsObject
							.children(ZFSFileSystem.class);

					for (ZFSObject z : list) {
						List<ZFSFileSystem> subprojectList = z
								.children(ZFSFileSystem.class);
						for (ZFSObject subZ : subprojectList) {
							String subProjMountpoint = subZ
									.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
							// The foundName check keeps the first match while the loop goes on so
							// every child handle is still disposed.
							if (foundName == null && mountpoint.equals(subProjMountpoint)) {
								foundName = subZ.getName();
							}
							subZ.dispose();
						}
						z.dispose();
					}
					zfsObject.dispose();
				} catch (Exception e) { // Intentionally ignoring to continue with next pool.
				}
				p.dispose();

			}
			
		}catch(Exception e){
			logger.error("LIBZFS error", e);
		} finally {
			if (libzfs != null) {
				libzfs.dispose();
			}
		}
		
		return foundName;
		
	}

	/**
	 * Copies zfs_delete_list rows whose dataset path belongs to this pool into the pool table,
	 * then deletes each one from the global table by id; rows that fail are logged and kept.
	 */
	private void migrateDeleteList(){
		try {
			String sql = "SELECT * FROM zfs_delete_list";
			List<Map<String,Object>> resultList = globalJdbc.queryForList(sql);


			// Apply a filter based on the pool name
			List<Map<String,Object>> filteredList = filterResultBasedOnPoolName(resultList);
			
			for (Map<String,Object> m: filteredList) { 
				try {
					int delId = Integer.parseInt(m.get("id").toString());
					
					SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(
							poolDatasource).withTableName("zfs_delete_list")
							.usingGeneratedKeyColumns("id");
					MapSqlParameterSource paramSource = new MapSqlParameterSource();
					paramSource.addValue("zfs_dataset_path", m.get("zfs_dataset_path"));	
					paramSource.addValue("status", m.get("status"));
					
					jdbcInsert.executeAndReturnKey(paramSource);
					
					String delSql = "DELETE FROM zfs_delete_list where id = " + delId;
					globalJdbc.update(delSql);
					
					
				} catch(Exception e) {
					logger.error("Unable to migrate email report schedule: {} So continuing with next", m);
				}
			}
			
		} catch(Exception e) {
			logger.error("Unable to migrate delete list from postgres to derby", e);
		}
	
	}
	
	
	/**
	 * Keeps rows whose zfs_dataset_path resolves to poolName. A row with a null path throws on
	 * toString and is dropped by the catch rather than failing the whole list. poolName must not
	 * be null, since equals is called on it.
	 */
	private List<Map<String, Object>> filterResultBasedOnPoolName(List<Map<String, Object>> resultList) {
		List<Map<String, Object>> filteredList = new ArrayList<Map<String,Object>>();

		for(Map<String, Object> m : resultList){
			try{
				String datasetPath = m.get("zfs_dataset_path").toString();
				String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(datasetPath);
				if(poolName != null && this.poolName.equals(poolName))
					filteredList.add(m);
			}catch(Exception e){
				continue;
			}
		}
		
		return filteredList;
	}

	/**
	 * Moves snapshot_settings rows whose path belongs to this pool, along with their Snap
	 * scheduler rows. The new scheduler row is linked only through its token, which holds the new
	 * settings id.
	 */
	private void migrateSnapshotSchedules(){
		
		try {
			String sql = "SELECT * FROM snapshot_settings";
			List<Map<String,Object>> resultList = globalJdbc.queryForList(sql);
			
			for (Map<String,Object> m: resultList) { 
				try {
					String datasetName = m.get("path").toString();
					String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(datasetName);
					
					if(poolName != null && poolName.equals(this.poolName)){
						int snapId = Integer.parseInt(m.get("id").toString());
						
						List<Map<String,Object>> scheduleList = fetchScheduleList(snapId,"Snap");
						// When no Snap scheduler row exists, get(0) throws and the setting stays
						// in the global table.
						Map<String,Object> schedule = scheduleList.get(0);
						
						int newSnapId = insertIntoSnapshotSettings(m);
						insertIntoSchedulerTable(schedule,newSnapId);
						
						deleteSnapshotSettingFromPostgres(snapId);
						deleteScheduleFromPostgres(Integer.parseInt(schedule.get("id").toString()));
					}
				} catch(Exception e) {
					logger.error("Unable to migrate email report schedule: {} So continuing with next", m);
				}
			}
			
		} catch(Exception e) {
			logger.error("Unable to migrate snapshot schedules from postgres to derby", e);
		}
		
	}

	private void deleteSnapshotSettingFromPostgres(int snapId) {
		String sql = "DELETE from snapshot_settings WHERE id = ?";
		Object[] args = { new Integer(snapId) };
		globalJdbc.update(sql, args);
		
	}

	/**
	 * Copies four columns and returns the generated id; no schedule id column is written, so the
	 * link lives only in the scheduler token.
	 */
	private int insertIntoSnapshotSettings(Map<String, Object> m) {
		SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(
				poolDatasource).withTableName("snapshot_settings")
				.usingGeneratedKeyColumns("id");
		MapSqlParameterSource paramSource = new MapSqlParameterSource();
		paramSource.addValue("path", m.get("path"));	
		paramSource.addValue("snapshot_suffix", m.get("snapshot_suffix"));
		paramSource.addValue("max_num_snapshots", m.get("max_num_snapshots"));
		paramSource.addValue("is_project", m.get("is_project"));
		
		Number key = jdbcInsert.executeAndReturnKey(paramSource);
		int newSnapId = key.intValue();
		
		return newSnapId;
	}

	/**
	 * The scheduler token column is matched as a string, so an id of 42 is looked up as "42"
	 * together with the worker type.
	 */
	private List<Map<String,Object>> fetchScheduleList(int token,String workerType){
		
		String scheduleSql = "SELECT * FROM scheduler WHERE token = ? and worker_type = ?";
		Object[] schArgs = { String.valueOf(token) ,workerType  };
		List<Map<String,Object>> scheduleList = globalJdbc.queryForList(scheduleSql, schArgs);
		
		return scheduleList;
	}

	/**
	 * Called after the scheduler row is inserted so the config points at the new scheduler id
	 * rather than the copied global one.
	 */
	private void updateScheduleIdToReplicationConfig(int replicationConfigId,
			int newScheduleId) {
		
		String sql = "UPDATE replication_config SET schedule_id = ? where id = ?";
		Object[] args = { new Integer(newScheduleId), new Integer(replicationConfigId) };
		jdbc.update(sql, args);
		
	}	
	
	/**
	 * Email report rows point at their scheduler row by schedule_id instead of a token, so the
	 * schedule is fetched by its id. Each row is moved with its schedule, and failures are logged
	 * per row.
	 */
	private void migrateEmailReportSchedules() {

		// fetch the email report schedules of this pool and move each one
		try {

			String sql = "SELECT * FROM email_report_schedules WHERE pool = ?";
			Object[] args = { new String(poolName) };
			List<Map<String, Object>> resultList = globalJdbc.queryForList(sql,
					args);

			for (Map<String, Object> m : resultList) {
				try {
					int scheduleId = Integer.parseInt(m.get("schedule_id").toString());

					List<Map<String, Object>> scheduleList = fetchGlobalScheduleList(scheduleId);
					Map<String, Object> schedule = scheduleList.get(0);

					int emailReportId = insertIntoEmailReportSchedules(m);
					int newScheduleId = insertIntoSchedulerTable(schedule,
							emailReportId);
					// The inserted report first carries the old schedule_id, and this rewrites it
					// to the new scheduler row's id.
					updateScheduleIdToEmailReport(emailReportId, newScheduleId);

					// Both global rows are deleted only after the inserts and the update have
					// succeeded.
					deleteEmailReportScheduleFromPostgres(m);
					deleteScheduleFromPostgres(scheduleId);

				} catch (Exception e) {
					logger.error(
							"Unable to migrate email report schedule: {} So continuing with next",
							m);
				}
			}

		} catch (Exception e) {
			logger.error(
					"Unable to migrate email report schedules from postgres to derby",
					e);
		}

	}

	private void deleteScheduleFromPostgres(int scheduleId) {
		String sql = "DELETE from scheduler WHERE id = ?";
		Object[] args = { new Integer(scheduleId) };
		globalJdbc.update(sql, args);
	}

	/**
	 * The id is parsed from the row map, so a missing id column throws before any delete runs.
	 */
	private void deleteEmailReportScheduleFromPostgres(Map<String, Object> m) {
		int id = Integer.parseInt(m.get("id").toString());
		String sql = "DELETE from email_report_schedules WHERE id = ?";
		Object[] args = { new Integer(id) };
		globalJdbc.update(sql, args);
	}

	private void updateScheduleIdToEmailReport(int emailReportId,
			int newScheduleId) {

		String sql = "UPDATE email_report_schedules SET schedule_id = ? where id = ?";
		Object[] args = { new Integer(newScheduleId), new Integer(emailReportId) };
		jdbc.update(sql, args);
	}

	/**
	 * Copies the report columns and returns the generated id, which is used as the token of the
	 * new scheduler row.
	 */
	private int insertIntoEmailReportSchedules(Map<String, Object> m) {
		SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(
				poolDatasource).withTableName("email_report_schedules")
				.usingGeneratedKeyColumns("id");
		MapSqlParameterSource paramSource = new MapSqlParameterSource();
		paramSource.addValue("report_type", m.get("report_type"));
		paramSource.addValue("pool", m.get("pool"));
		paramSource.addValue("project", m.get("project"));
		paramSource.addValue("subproject", m.get("subproject"));
		paramSource.addValue("is_local", m.get("is_local"));
		paramSource.addValue("is_share", m.get("is_share"));
		paramSource.addValue("email", m.get("email"));

		Number key = jdbcInsert.executeAndReturnKey(paramSource);
		int newEmailReportId = key.intValue();

		return newEmailReportId;
	}

	/**
	 * Looks up a scheduler row by primary key, so the list holds at most one row, or none when the
	 * id is stale.
	 */
	private List<Map<String, Object>> fetchGlobalScheduleList(int scheduleId) {

		String scheduleSql = "SELECT * FROM scheduler WHERE id = ?";
		Object[] schArgs = { new Integer(scheduleId) };
		List<Map<String, Object>> scheduleList = globalJdbc.queryForList(
				scheduleSql, schArgs);

		return scheduleList;

	}

	/**
	 * Copies a scheduler row into the pool database and returns its generated id. The token is
	 * replaced by the new owner's id as a string, while worker_type is copied unchanged, so token
	 * plus worker type lookups still find the row.
	 */
	private int insertIntoSchedulerTable(Map<String, Object> schedule, int token) {
		SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(poolDatasource)
				.withTableName("scheduler").usingGeneratedKeyColumns("id");
		MapSqlParameterSource paramSource = new MapSqlParameterSource();
		paramSource.addValue("interval_type", schedule.get("interval_type"));
		paramSource.addValue("minutes", schedule.get("minutes"));
		paramSource.addValue("offset_minutes", schedule.get("offset_minutes"));
		paramSource.addValue("hh", schedule.get("hh"));
		paramSource.addValue("mm", schedule.get("mm"));
		paramSource.addValue("day", schedule.get("day"));
		paramSource.addValue("worker_type", schedule.get("worker_type"));
		paramSource.addValue("token", String.valueOf(token));
		paramSource.addValue("next_time", schedule.get("next_time"));
		paramSource.addValue("is_active", schedule.get("is_active"));
		paramSource.addValue("day_of_month", schedule.get("day_of_month"));
		
		Number key = jdbcInsert.executeAndReturnKey(paramSource);
		int newScheduleId = key.intValue();

		return newScheduleId;

	}

    /**
     * Fails with DBUpgradeException when the table is missing, and this is the only error that
     * leaves upgradeDB; otherwise it sets db_version to VERSION.
     */
    protected void upgradeSystemInfo() {
        String tableName = "skywalk_system_info";
        if ( !tableExists(tableName) )
            throw new DBUpgradeException("Invalid Database: Table '"+ tableName+"' does not exist.");

        String sql = "UPDATE " + tableName + " SET value='"+ VERSION + "' WHERE name='db_version'";
        jdbc.update(sql);
        logger.info("Table '{}' is upgraded." , tableName);
    }
}
