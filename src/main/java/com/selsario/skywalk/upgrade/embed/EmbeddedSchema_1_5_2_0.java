package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_1_5_2_0 extends AbstractEmbeddedDBUpgrade {

	public static final String VERSION = "1.5.2.0";
	private static final Logger logger = LoggerFactory
			.getLogger(EmbeddedSchema_1_5_2_0.class);

	/**
	 * The only accepted previous version; upgrade() compares against index 0 alone.
	 */
	private final String[] upgradableVersions = { "1.5.1.0" };

	@Override
	public void upgrade() {
		if (previousVersion.equals(upgradableVersions[0])) {
			logger.info("Upgrade Database from version {} to {}",
					previousVersion, VERSION);
			upgradeDB();
		} else {
			logger.info("{} is not a supported version", previousVersion);
		}
	}

	@Override
	public void restore() {
		// Only skywalk_system_info is dropped; tables created and files moved by upgradeDB are
		// left as they are.
		String sql = "";
		if (tableExists("skywalk_system_info")) {
			sql = "DROP TABLE skywalk_system_info";
			jdbc.update(sql, new Object[0]);
		}
	}

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	/**
	 * Order matters: the table made by createSpaceUsageRRDInfoTable receives the migrated rows,
	 * and upgradeSystemInfo runs last so db_version changes only after the other steps have
	 * returned.
	 */
	protected void upgradeDB() {
		purgePoolLevelAutohomeProps();
		createSpaceUsageRRDInfoTable();
		migrateRRDDataToNewLocation();
		upgradeSystemInfo();
	}

	/**
	 * Moves this pool's rows from the global space_usage_rrd_info table into the pool database and
	 * relocates each RRD file. A row whose file is missing or fails to copy stays in the global
	 * table. The first exception stops the remaining rows and is only logged.
	 */
	private void migrateRRDDataToNewLocation() {
		String sql = "select * from space_usage_rrd_info where pool_name = ?";
		Object[] args = new Object[] { new String(poolName) };
		List<Map<String, Object>> resultList = globalJdbc.queryForList(sql,
				args);
		// With no rows for this pool, nothing is created, not even the rrdFileStore directories.
		if (resultList.size() > 0) {
			try {
				// Creates the destination directories before any copy. If the base directory
				// cannot be made, its RuntimeException lands in the catch below and no row is
				// moved.
				createRRDFileStore();
				for (int i = 0; i < resultList.size(); i++) {
					Map<String, Object> row = resultList.get(i);
					String rrdFileName = (String) row.get("rrd_file_name");
					File source = new File(rrdFileName);
					// A missing source file skips the row, which then stays in the global table.
					if (source.exists()) {
						String newRRDFileName = rrdFileName;
						// Every occurrence of the prefix is replaced. For pool tank,
						// /ZebiSystem/system/rrdFileStore/a.rrd becomes
						// /tank/System/rrdFileStore/a.rrd. A path without /ZebiSystem/system comes
						// back unchanged, and the ZebiSystem pool keeps its paths as they are.
						if (!poolName.equals("ZebiSystem")) {
							newRRDFileName = rrdFileName.replace(
									"/ZebiSystem/system", "/" + poolName
											+ "/System");
						}
						File dest = new File(newRRDFileName);
						// An existing destination is not overwritten. The source stays where it
						// is, yet the row is still moved with the new file name.
						if (!dest.exists()) {
							logger.debug("Moving {} to {}", rrdFileName,
									newRRDFileName);
							if (!migrateRRDFile(source, dest)) {
								continue;
							}
						}
						// The id column is not copied, since the pool table generates its own
						// identity values.
						String updateSql = "INSERT INTO space_usage_rrd_info(collector_name, is_deleted, is_share, is_replica,pool_name, project_name, subproject_name, start_time, end_time, rrd_file_name) values(?,?,?,?,?,?,?,?,?,?)";
						Object[] args1 = new Object[] {
								row.get("collector_name"),
								row.get("is_deleted"), row.get("is_share"),
								row.get("is_replica"), row.get("pool_name"),
								row.get("project_name"),
								row.get("subproject_name"),
								row.get("start_time"), row.get("end_time"),
								newRRDFileName };

						// The insert runs before the global delete, so an exception between the
						// two leaves the row in both tables and ends the loop.
						jdbc.update(updateSql, args1);
						sql = "DELETE FROM space_usage_rrd_info where id = ?";
						Object[] args2 = new Object[] { row.get("id") };
						globalJdbc.update(sql, args2);
					}
				}
			} catch (Exception e) {
				logger.error("Error in migrating space usage RRD data", e);
			}
		}
	}

	/**
	 * Copies in 256-byte chunks. The source is deleted only when the copy finished without an
	 * exception. A failed copy deletes the partial destination and returns false.
	 */
	private boolean migrateRRDFile(File source, File dest) {
		InputStream is = null;
		OutputStream os = null;
		boolean error = false;
		try {
			is = new FileInputStream(source);
			os = new FileOutputStream(dest);
			int length = 0;
			byte[] buf = new byte[256];
			while ((length = is.read(buf)) != -1) {
				os.write(buf, 0, length);
			}
			os.flush();
		} catch (Exception e) {
			error = true;
			logger.error("Error while copying rrd file", e);
		} finally {
			try {
				is.close();
				os.close();
			} catch (Exception e) {
				logger.error("Unable to close input/output stream when migrating rrd file");
			}
		}
		// error is set only by a failed open, read or write. A failure while closing is logged but
		// still counts as success.
		if (error) {
			dest.delete();
			return false;
		}
		try {
			// File.delete signals failure by returning false, which is ignored here, so true is
			// returned even when the source remains.
			source.delete();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Builds /ZebiSystem/system/rrdFileStore for the system pool and /<pool>/System/rrdFileStore
	 * for any other pool, matching the rewrite in migrateRRDDataToNewLocation, plus three monitor
	 * subdirectories. mkdir creates one level only, so the /<pool>/System parent must already
	 * exist.
	 */
	private void createRRDFileStore() {
		String basePath = null;
		if (poolName.equals("ZebiSystem")) {
			basePath = "/" + poolName + "/system";
		} else {
			basePath = "/" + poolName + "/System";
		}
		basePath += "/rrdFileStore";
		File f = new File(basePath);
		if (!f.exists()) {
			boolean created = f.mkdir();
			if (!created) {
				throw new RuntimeException("Unable to create rrdFileStore Directory");
			}
		}
		String rrdFileStore = basePath + "/zebi-poolusage-monitor";
		f = new File(rrdFileStore);
		if (!f.exists()) {
			// The results of the subdirectory mkdir calls are not checked; only a failure on the
			// base directory throws.
			f.mkdir();
		}
		rrdFileStore = basePath + "/zebi-projectusage-monitor";
		f = new File(rrdFileStore);
		if (!f.exists()) {
			f.mkdir();
		}
		rrdFileStore = basePath + "/zebi-subprojectusage-monitor";
		f = new File(rrdFileStore);
		if (!f.exists()) {
			f.mkdir();
		}
	}

	private void createSpaceUsageRRDInfoTable() {
		if (!tableExists("space_usage_rrd_info")) {
			logger.debug("About to create {} in derby.", "space_usage_rrd_info");
			String sql = "CREATE TABLE space_usage_rrd_info(id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT rrdinfo_id_pk PRIMARY KEY, collector_name varchar(64) not null, is_deleted boolean, is_share boolean, is_replica boolean, pool_name varchar(1024), project_name varchar (1024), subproject_name varchar(1024), start_time timestamp, end_time timestamp, rrd_file_name varchar(512))";
			jdbc.update(sql, new Object[0]);
			logger.debug("Created {} in derby", "space_usage_rrd_info");
		}
	}

	/**
	 * Resets three autohome user properties on the pool dataset so they are inherited rather than
	 * set locally. A null poolName does nothing, and any exception is logged. The finally block
	 * disposes the pool handle before the library handle.
	 */
	private void purgePoolLevelAutohomeProps() {
		LibZFS libzfs = null;
		ZFSObject pool = null;
		try {
			libzfs = new LibZFS();
			if (poolName != null) {
				pool = libzfs.open(poolName);
				if (pool != null) {
					pool.inheritProperty("com.selsario.zebi:ah_dataset", false);
					pool.inheritProperty("com.selsario.zebi:ah_path", false);
					pool.inheritProperty("com.selsario.zebi:ah_configured", false);
				} else {
					logger.error("Unable to purge autohome config from pool level as pool object is null");
				}
			}
		} catch (Exception e) {
			logger.error("Error is purging autohome properties from pool", e);
		} finally {
			if (pool != null) {
				pool.dispose();
			}
			if (libzfs != null) {
				libzfs.dispose();
			}
		}

	}

	/**
	 * Writes VERSION into the db_version row of skywalk_system_info. A missing table throws
	 * DBUpgradeException, and the changes made by the earlier steps stay in place.
	 */
	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName
					+ "' does not exist.");
		}
		String sql = new StringBuilder().append("UPDATE ").append(tableName)
				.append(" SET ").append("value=").append("'").append(VERSION)
				.append("'").append(" WHERE ").append("name=").append("'")
				.append("db_version").append("'").toString();
		jdbc.update(sql, new Object[0]);
		logger.info("Table '{}' is upgraded.", tableName);
	}

}
