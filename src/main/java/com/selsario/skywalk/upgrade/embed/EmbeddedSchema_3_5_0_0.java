package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.network.dto.IpmpGroup;
import com.selsario.skywalk.upgrade.DBUpgradeException;
import com.selsario.skywalk.upgrade.DBUpgradeHelper_3_5_0_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.rrd4j.core.Datasource;
import org.rrd4j.core.RrdDb;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Upgrade helper from version 3.0.0.0 to 3.5.0.0
 *
 */
public class EmbeddedSchema_3_5_0_0 extends AbstractEmbeddedDBUpgrade {
	/**
	 * upgradeSystemInfo writes this value into the db_version row, and upgradeScheduler compares
	 * that row against it.
	 */
	public final static String VERSION = "3.5.0.0";

	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_3_5_0_0.class);
	/**
	 * upgrade() compares previousVersion against index 0 only, so adding entries here would not
	 * make upgrade() accept them.
	 */
	private final String[] upgradableVersions = { "3.0.0.0" };

	@Override
	public void upgrade() {
		// previousVersion must be non-null here, because equals is called on it. Any other value
		// only logs a message, and no step runs.
		if (previousVersion.equals(upgradableVersions[0])) {
			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else {
			logger.info("{} is not a supported version", previousVersion);
		}
	}

	@Override
	public void restore() {
		// Drops skywalk_system_info if it exists and touches no other table or file.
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

	/**
	 * The order matters. upgradeReplicationConfig throws DBUpgradeException when
	 * replication_config is missing, and that stops every later step. upgradeSystemInfo runs last,
	 * so db_version changes only after all earlier steps return without an exception. This also
	 * means upgradeScheduler still reads the old db_version during a first run.
	 */
	protected void upgradeDB() {
		upgradeReplicationConfig();
		updateReplicationTask();
		upgradeScheduler();
		initSRAConfigTable();
		createEventsConfigTables();
		upgradeRRDFileStore();
		upgradeDatasetChecksum();
		upgradeSQLProjectTemplates();
		upgradePool();
		upgradeJobIdLengthInDeleteListTable();
		upgradeSystemInfo();
	}

	/**
	 * Widens job_id to varchar(1024). The step does nothing when the table or the column is
	 * absent.
	 */
	private void upgradeJobIdLengthInDeleteListTable() {
		String tableName = "zfs_delete_list";
		if (tableExists(tableName) && columnExists(tableName, "job_id")) {
			String sql = "ALTER TABLE " + tableName + " ALTER COLUMN job_id set data type varchar(1024)";
			jdbc.update(sql);
			logger.info("varchar length is increased to 1024 characters in job_id column of Table '{}'.", tableName);
		}
	}

	/**
	 * A missing replication_config is fatal. Each column is added only if absent, so a partly
	 * upgraded table just gets the columns it lacks. Boolean and version columns are then
	 * backfilled on existing rows: source_role and version get true and 1, the other booleans get
	 * false. config_guid, peer_guid, active_source and concurrent stay null.
	 */
	protected void upgradeReplicationConfig() {
		String tableName = "replication_config";
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}

		if (!columnExists(tableName, "config_guid")) {
			String sql = "ALTER TABLE " + tableName + " ADD config_guid VARCHAR(200)";
			jdbc.update(sql);
		}

		if (!columnExists(tableName, "peer_guid")) {
			String sql = "ALTER TABLE " + tableName + " ADD peer_guid VARCHAR(128)";
			jdbc.update(sql);
		}

		if (!columnExists(tableName, "source_permission")) {
			String sql = "ALTER TABLE " + tableName + " ADD source_permission boolean";
			jdbc.update(sql);
			// The backfill is needed because ADD leaves the new column NULL on rows that already
			// exist. It runs only in the same branch that adds the column, so values in a column
			// that already existed are kept.
			sql = "UPDATE " + tableName + " SET source_permission = ?";
			jdbc.update(sql, new Object[] { false });
		}

		if (!columnExists(tableName, "source_role")) {
			String sql = "ALTER TABLE " + tableName + " ADD source_role boolean";
			jdbc.update(sql);
			sql = "UPDATE " + tableName + " SET source_role = ?";
			jdbc.update(sql, new Object[] { true});
		}

		if (!columnExists(tableName, "active_source")) {
			String sql = "ALTER TABLE " + tableName + " ADD active_source VARCHAR(128)";
			jdbc.update(sql);
		}

		if (!columnExists(tableName, "sparse")) {
			String sql = "ALTER TABLE " + tableName + " ADD sparse boolean";
			jdbc.update(sql);
			sql = "UPDATE " + tableName + " SET sparse = ?";
			jdbc.update(sql, new Object[] { false });
		}

		if (!columnExists(tableName, "disable")) {
			String sql = "ALTER TABLE " + tableName + " ADD disable boolean";
			jdbc.update(sql);
			sql = "UPDATE " + tableName + " SET disable = ?";
			jdbc.update(sql, new Object[] { false });
		}

		if (!columnExists(tableName, "concurrent")) {
			String sql = "ALTER TABLE " + tableName + " ADD concurrent integer";
			jdbc.update(sql);
		}

		if (!columnExists(tableName, "sync_failed")) {
			String sql = "ALTER TABLE " + tableName + " ADD sync_failed boolean";
			jdbc.update(sql);
			sql = "UPDATE " + tableName + " SET sync_failed = ?";
			jdbc.update(sql, new Object[] { false });
		}

		if (!columnExists(tableName, "version")) {
			String sql = "ALTER TABLE " + tableName + " ADD version integer";
			jdbc.update(sql);
			sql = "UPDATE " + tableName + " SET version = ?";
			jdbc.update(sql, new Object[] { 1 });
		}
		
		if (!columnExists(tableName, "srm_partner")) {
			String sql = "ALTER TABLE " + tableName + " ADD srm_partner boolean";
			jdbc.update(sql);
			sql = "UPDATE " + tableName + " SET srm_partner = ?";
			jdbc.update(sql, new Object[] { false });
		}
		
		if (!columnExists(tableName, "role_conflict")) {
			String sql = "ALTER TABLE " + tableName + " ADD role_conflict boolean";
			jdbc.update(sql);
			sql = "UPDATE " + tableName + " SET role_conflict = ?";
			jdbc.update(sql, new Object[] { false });
		}

		if (!columnExists(tableName, "paused")) {
			String sql = "ALTER TABLE " + tableName + " ADD paused boolean";
			jdbc.update(sql);
			sql = "UPDATE " + tableName + " SET paused = ?";
			jdbc.update(sql, new Object[] { false });
		}
		
		if (!columnExists(tableName, "paused")) {
			String sql = "ALTER TABLE " + tableName + " ADD paused boolean";
			jdbc.update(sql);
			sql = "UPDATE " + tableName + " SET paused = ?";
			jdbc.update(sql, new Object[] { false });
		}

		logger.info("Table '{}' is upgraded with new columns for Replication V3.", tableName);

		// Runs even when every column above already existed, so replication_active_source is
		// ensured on every upgrade of this table.
		initActiveSourceConfigTable();
	}

	/**
	 * Does nothing when the scheduler table is absent.
	 */
	private void upgradeScheduler() {
		String tableName = "scheduler";
		if (tableExists(tableName)) {
			String sql = "SELECT value FROM skywalk_system_info where name = ?";
			String dbversion = null;
			try {
				dbversion = jdbc.queryForObject(sql, String.class, new Object[] { "db_version" });
			} catch (EmptyResultDataAccessException e) {
				// No db_version row: it differs from VERSION.
			}
			logger.debug("upgradeScheduler DB Version {}", dbversion);
			if (!VERSION.equals(dbversion)) {
				sql = "UPDATE " + tableName + " SET is_active = ? ";
				jdbc.update(sql, new Object[] { true });
				logger.info("Table '{}' is updated to set is_active to true.",tableName);
			} else {
				logger.debug("Table '{}' is not updated due to same version.",tableName);
			}
		}
	}

	/**
	 * replication_task is optional. The new last_datasent column is left null for existing rows.
	 */
	private void updateReplicationTask() {
		String tableName = "replication_task";
		if (tableExists(tableName)) {
			if (!columnExists(tableName, "last_datasent")) {
				String sql = "ALTER TABLE " + tableName + " ADD last_datasent bigint";
				jdbc.update(sql);
				logger.info("Table '{}' is upgraded with new column last_datasent.", tableName);
			}
		}
	}

	/**
	 * A missing table is fatal. If no db_version row exists, the UPDATE matches nothing, and no
	 * row is inserted.
	 */
	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='" + "db_version" + "'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}

	/**
	 * Creates sra_config keyed by rep_config_guid. An existing table is left as it is, whatever
	 * its columns are, and only a warning is logged.
	 */
	private void initSRAConfigTable() {
		String tableName = "sra_config";
		if (!tableExists(tableName)) {
			logger.debug("About to create {} in derby.", tableName);
			String sql = "CREATE TABLE " + tableName + "(" + "rep_config_guid" + " VARCHAR(200) PRIMARY KEY" + ", "
					+ "test_clone_project" + " varchar(1024))";
			jdbc.update(sql);
			logger.info("Created {} in derby.", tableName);
		} else {
			logger.warn("Table '{}' exists already", tableName);
		}
	}

	/**
	 * When the table already exists, only config_guid is checked and added. The other columns are
	 * assumed to be present.
	 */
	private void initActiveSourceConfigTable() {
		String tableName = "replication_active_source";
		if (!tableExists(tableName)) {
			logger.debug("About to create {} in derby.", tableName);
			// The identity id lets rows share the same config_guid or active_source, since neither
			// column has a key or a unique constraint.
			String sql = "CREATE TABLE " + tableName + "(id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT repActive_id_pk PRIMARY KEY,"
					+ " active_source  varchar(1024), remote_host varchar(128), remote_hostname varchar(128), pool varchar(1024), project varchar(1024), remote_pool varchar(1024), "
					+ "remote_project varchar(1024), remote_base_ds varchar(1024), config_guid  varchar(200))";
			jdbc.update(sql);
			logger.info("Created {} in derby.", tableName);
		} else {
			logger.warn("Table '{}' exists already", tableName);
			if (!columnExists(tableName, "config_guid")) {
				String sql = "ALTER TABLE " + tableName + " ADD config_guid varchar(200)";
				jdbc.update(sql);
			}
		}
	}

	/**
	 * The frequency table is created first because creating it also seeds its rows. The
	 * processing-details table does not depend on it.
	 */
	private void createEventsConfigTables() {
		createEventFrequencyTable();
		createEventProcessingDetailsTable();
	}

	/**
	 * Called only right after event_frequency_config has been created, so these defaults are never
	 * inserted into a table that already existed. Every row targets '*'. Most codes get two rows:
	 * threshold '80' with frequency 1440 on all three channels, and '90' with 60. The '0' rows are
	 * single. Pool-specific rows from the old alert rules are added afterward.
	 */
	private void addDefaultValuesIntoEventTables() {
		String sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'SHR4603W46005', '*', '80', 1440, 1440, 1440)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'SHR4603W46005', '*', '90', 60, 60, 60)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'SHR4603E46006', '*', '0', 30, 30, 30)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'VOL5403W54005', '*', '80', 1440, 1440, 1440)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'VOL5403W54005', '*', '90', 60, 60, 60)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'VOL5403E54006', '*', '0', 60, 60, 60)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'POL3806W38009', '*', '80', 1440, 1440, 1440)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'POL3806W38009', '*', '90', 60, 60, 60)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'POL3807W38010', '*', '80', 1440, 1440, 1440)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'POL3807W38010', '*', '90', 60, 60, 60)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'POL3808W38011', '*', '80', 1440, 1440, 1440)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'POL3808W38011', '*', '90', 60, 60, 60)";
		jdbc.update(sql);

		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
				+ " values( 'POL3806E38012', '*', '0', 30, 30, 30)";
		jdbc.update(sql);

		// Runs last, so the pool-specific rows are added after the '*' defaults and get higher
		// identity ids.
		migratePreviousVersionData();
	}

	/**
	 * Reads this pool's old usage thresholds, sorts them ascending and hands them to the helper,
	 * which returns a pair. The pair's second value becomes the threshold of a row with frequency
	 * 1440, and its first value becomes the threshold of a row with frequency 60. Both rows target
	 * poolName instead of '*'.
	 */
	private void migratePreviousVersionData() {
		try {
			String sql = "SELECT usage_threshold FROM space_usage_alert_rules WHERE pool_name = ?";
			Object[] args = new Object[] { poolName };
			List<Map<String, Object>> data = jdbc.queryForList(sql, args);
			// Returning early when there are no old rules leaves only the default rows.
			if (data == null || data.isEmpty()) {
				return;
			}
			List<Integer> thresholdList = new ArrayList<Integer>();
			for (Map<String, Object> thresholdData : data) {
				// The cast assumes usage_threshold comes back as Integer. Any other type throws,
				// which the catch below handles.
				thresholdList.add((Integer) thresholdData.get("usage_threshold"));
			}
			Collections.sort(thresholdList);

			Pair<Integer, Integer> errorWarningThreshold = DBUpgradeHelper_3_5_0_2.getErrorWarningThreshold(thresholdList);
			String warning = errorWarningThreshold.getSecond().toString();
			String criticalWarning = errorWarningThreshold.getFirst().toString();
			sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
					+ " values( 'POL3806W38009', ?, ?, 1440, 1440, 1440)";
			jdbc.update(sql, new Object[] { poolName, warning });

			sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency)"
					+ " values( 'POL3806W38009', ?, ?, 60, 60, 60)";
			jdbc.update(sql, new Object[] { poolName, criticalWarning });
		} catch (Exception ex) {
			logger.error("Exception while migrating pre 3501 threshold data.", ex);
		}
	}

	private void createEventStatusTable() {
		if (!tableExists("event_status_config")) {
			String sql = "CREATE TABLE event_status_config(event_code varchar(64) primary key, "
					+ "send_email boolean not null, " + "send_snmp boolean not null, " + "send_smis boolean not null)";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", "event_status_config");
		}
	}

	private void createEventFrequencyTable() {
		if (!tableExists("event_frequency_config")) {
			// The identity id is the key, so event_code may repeat. That is what allows two
			// threshold rows per code in the defaults.
			String sql = "CREATE TABLE event_frequency_config(id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT evnFreq_id_pk PRIMARY KEY, "
					+ "event_code varchar(64) not null, " + "event_target varchar(256), "
					+ "threshold_property varchar(256), " + "email_frequency double , " + "snmp_frequency double , "
					+ "smis_frequency double)";
			jdbc.update(sql);

			// now add default values into tables
			addDefaultValuesIntoEventTables();
		} else {
			logger.warn("Table '{}' exists already", "event_frequency_config");
		}
	}

	/**
	 * The composite key allows one row per event code and target entity.
	 */
	private void createEventProcessingDetailsTable() {
		if (!tableExists("event_processed_details")) {
			String sql = "CREATE TABLE event_processed_details(event_code varchar(64) not null, "
					+ "target_entity varchar(256), " + "email_time timestamp, " + "snmp_time timestamp, "
					+ "smis_time timestamp, " + "PRIMARY KEY(event_code, target_entity))";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", "event_processed_details");
		}
	}

	private void upgradeRRDFileStore() {
		// Runs only for one fixed pool name. Any other pool leaves its RRD files untouched.
		if (poolName.equals("ZebiSystem")) {
			boolean ha = embeddedUpgradeService.haSupported();
			// With HA, every migrated name is prefixed by this controller's name, "Controller-A/"
			// or "Controller-B/". Without HA, the prefix is empty.
			String controllerNamePrefix = ha ? (embeddedUpgradeService.isControllerA() ? "Controller-A/" : "Controller-B/" ) : "";
			
			HashMap<String, IpmpGroup> ipmpGroupMap = embeddedUpgradeService.getNetworkCommandExecutorBridge().getIpmpGroupMap();

			File rrdFileStoreDir = new File("/" + poolName + "/rrdFileStore");
			// Walks rrdFileStore/<analyticsId>/<date directory>/<rrd file>. Only analytics IDs
			// that ZebiAnalyticService reports as controller-specific are touched.
			for (File zebiMonitorRRDDir : rrdFileStoreDir.listFiles()) {
				String analyticsId = zebiMonitorRRDDir.getName();
				if (ZebiAnalyticService.isControllerSpecificRRD(analyticsId)) {
					for (File dirByDate : zebiMonitorRRDDir.listFiles()) {
						for (File rrdFile : dirByDate.listFiles()) {
							RrdDb rrdDb = null;
							try {
								rrdDb = new RrdDb(rrdFile.getAbsolutePath());
								for (String dsName : rrdDb.getDsNames()) {
									String actualDsName = dsName;
									// Names ending in "_CRC" are hashed aliases of long names. The
									// mapping table resolves them to the real name, and without a
									// mapping row the alias itself is used as the real name.
									if (dsName.endsWith("_CRC")) {
										String sql = "SELECT * FROM rrd_ds_name_mapping where crc = ?";
										List<Map<String, Object>> rs = jdbc.queryForList(sql,
												new Object[] { dsName });
										if (rs.size() > 0) {
											actualDsName = (String) rs.get(0).get("name");
										}
									}

									// Skips names already in the new form. With HA, that means
									// names with this controller's prefix. Without HA, it means
									// network names starting with "I/" or "IG/".
									if (ha) {
										if (actualDsName.startsWith(controllerNamePrefix)) {
											continue;
										}
									} else {
										if (actualDsName.startsWith("I/") || actualDsName.startsWith("IG/")) {
											continue;
										}
									}

									String newDsName = null;
									if ("zebi-network-monitor".equals(analyticsId)) {
										// For network data, the first path segment decides the
										// class. "Total" keeps its name, a key of the IPMP group
										// map gets "IG/", and anything else gets "I/". For
										// example, on controller A with HA, "abc/in" (not a group)
										// becomes "Controller-A/I/abc/in".
										String name = actualDsName.split("/")[0];
										if ("Total".equals(name)) {
											newDsName = controllerNamePrefix + actualDsName;
										} else if (ipmpGroupMap.keySet().contains(name)) {
											newDsName = controllerNamePrefix + "IG/" + actualDsName;
										} else {
											newDsName = controllerNamePrefix + "I/" + actualDsName;
										}
									} else {
										// For other analytics, only the controller prefix is
										// added. Without HA, the new name equals the old one, so
										// the check below leaves it alone.
										newDsName = controllerNamePrefix + actualDsName;
									}
									
									if (!newDsName.equals(actualDsName)) {
										Datasource dataSource = rrdDb.getDatasource(dsName);
										// Names shorter than 20 characters are set directly.
										// Longer ones are stored as the decimal CRC32 of their
										// default-charset bytes plus "_CRC", and the full name is
										// recorded in rrd_ds_name_mapping. For example,
										// "Controller-A/I/abc/in" has 21 characters, so it takes
										// the CRC path.
										if (newDsName.length() < 20) {
											dataSource.setDsName(newDsName);
										} else {
											CRC32 crc32 = new CRC32();
											crc32.update(newDsName.getBytes());
											String crc = String.valueOf(crc32.getValue());
											crc += "_CRC";
											String sql = "SELECT * FROM rrd_ds_name_mapping where crc = ?";
											List<Map<String, Object>> resultList = jdbc.queryForList(sql,
													new Object[] { crc });
											// The mapping row is inserted only when the CRC is
											// new, so many files sharing one data-source name add
											// a single row.
											if (resultList.isEmpty()) {
												sql = "INSERT INTO rrd_ds_name_mapping (NAME, CRC) values(?,?)";
												Object[] args = { newDsName, crc };
												jdbc.update(sql, args);
											}
											dataSource.setDsName(crc);
										}
									}
								}
							} catch (Exception e) {
								logger.error("Unable to upgrade RRD file {}.", rrdFile.getAbsolutePath(), e);
							} finally {
								if (rrdDb != null) {
									try {
										rrdDb.close();
									} catch (Exception e) {
										logger.error("Unable to close RRD file {}.", rrdFile.getAbsolutePath(), e);
									}
								}
							}
						}
					}
				}
			}
			logger.info("{} RRD file store is upgraded with new columns.", poolName);
		}
	}

	private void upgradeDatasetChecksum() {
		// Skipped for two fixed pool names. For any other pool, ZFS errors are not caught here, so
		// they propagate and stop the steps that follow in upgradeDB.
		if (poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool")) {
			return;
		}
		// Look for all active/standby projects in Local/Replica containers for the pool
		LibZFS libzfs = new LibZFS();
		// pool and libzfs are released in the finally block, even when opening a container or
		// setting a property throws.
		ZFSPool pool = null;
		try {
			pool = libzfs.getPool(poolName);
			if (pool != null) {
				// Only projects directly under the Local and Replica containers of this pool are
				// examined, along with their filesystems.
				String [] projectContainers = {"Local", "Replica"};
				for (String projectContainer: projectContainers) {
					ZFSObject containerZFSObject = libzfs.open(poolName + "/" + projectContainer);
					List<ZFSFileSystem> projectList = containerZFSObject.children(ZFSFileSystem.class);
					for (ZFSObject project: projectList) {
						// A project whose checksum is fletcher4 is switched to "on".
						String projectChecksum = project.getZfsProperty(zfs_prop_t.ZFS_PROP_CHECKSUM);
						if (projectChecksum != null && "fletcher4".equals(projectChecksum)) {
							project.setProperty("checksum", "on");
							logger.info("Project '{}' has checksum=fletcher4. Set checksum to on.", project.getName());
						}	
						
						List<ZFSObject> subProjects = project.filesystems();
						for (ZFSObject subProject : subProjects) {
							ZFSProperty checksum = subProject.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_CHECKSUM);
							// A subproject is changed only when its checksum is set locally. An
							// inherited value follows the project, which was already fixed above.
							if (checksum.getSource() != zprop_source_t.ZPROP_SRC_INHERITED && 
									"fletcher4".equals(checksum.getValue())) {
								subProject.setProperty("checksum", "on");
								logger.info("Subproject '{}' has checksum=fletcher4. Set checksum to on.", subProject.getName());
							}
							// Each opened ZFS object is disposed after use, innermost first,
							// before its container is disposed.
							subProject.dispose();
						}
						project.dispose();
					}
					containerZFSObject.dispose();
				}
			} 
		} finally {
			if (pool != null) {
				pool.dispose();
			}
			libzfs.dispose();
		}
	}

	/**
	 * Renames SQL workload purposes in user properties for the same projects as the checksum step,
	 * and it is skipped for the same two pool names. Subprojects are examined only when their
	 * project's purpose was one of the two old SQL values.
	 */
	private void upgradeSQLProjectTemplates() {
		if (poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool")) {
			return;
		}
		
		// Look for all active/standby projects in Local/Replica containers for the pool
		LibZFS libzfs = new LibZFS();
		ZFSPool pool = null;
		try {
			pool = libzfs.getPool(poolName);
			if (pool != null) {
				String [] projectContainers = {"Local", "Replica"};
				for (String projectContainer: projectContainers) {
					ZFSObject containerZFSObject = libzfs.open(poolName + "/" + projectContainer);
					List<ZFSFileSystem> projectList = containerZFSObject.children(ZFSFileSystem.class);
					for (ZFSObject project: projectList) {
						String purpose = project.getUserProperty("com.selsario.zebi:purpose");
						if ("sql_oltp".equals(purpose) || "sql_bidw".equals(purpose)) {
							project.setProperty("com.selsario.zebi:purpose", "sql_server");
							logger.info("Project '{}' has purpose={}. Set purpose to 'sql_server'.", project.getName(), purpose);
							
							List<ZFSObject> subProjects = project.filesystems();
							for (ZFSObject subProject : subProjects) {
								purpose = subProject.getUserProperty("com.selsario.zebi:purpose");
								
								String newPurpose = null;
								// Each oltp/bidw pair maps to one sql_server value, and the index
								// purposes become "custom". Any other subproject purpose leaves
								// newPurpose null, and the property is not changed.
								if ("sql_oltp_database".equals(purpose) || "sql_bidw_database".equals(purpose)) {
									newPurpose =  "sql_server_database";
								} else if ("sql_oltp_temp_db".equals(purpose) || "sql_bidw_temp_db".equals(purpose)) {
									newPurpose = "sql_server_temp_db";
								}  else if ("sql_oltp_log".equals(purpose) || "sql_bidw_log".equals(purpose)) {
									newPurpose = "sql_server_log";
								} else if ("sql_oltp_large_object".equals(purpose) || "sql_bidw_large_object".equals(purpose)) {
									newPurpose = "sql_server_large_object";
								} else if ("sql_oltp_index".equals(purpose) || "sql_bidw_index".equals(purpose)) {
									newPurpose = "custom";
								}
								
								if (newPurpose != null) {
									subProject.setProperty("com.selsario.zebi:purpose", newPurpose);
									logger.info("SubProject '{}' has purpose={}. Set purpose to '{}'.", subProject.getName(), purpose, newPurpose);
								}
								subProject.dispose();
							}
						}
						project.dispose();
					}
					containerZFSObject.dispose();
				}
			}
		} finally {
			if (pool != null) {
				pool.dispose();
			}
			libzfs.dispose();
		}
	}
	
	/**
	 * The pool-level upgrade is done entirely by embeddedUpgradeService, and it runs before
	 * db_version is written.
	 */
	private void upgradePool() {
		embeddedUpgradeService.upgradePool(poolName);
	}

}
