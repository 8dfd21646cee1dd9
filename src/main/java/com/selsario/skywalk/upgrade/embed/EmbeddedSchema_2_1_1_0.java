package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_2_1_1_0 extends AbstractEmbeddedDBUpgrade {

	/**
	 * Usage threshold, in percent, stored on the default rule created by
	 * addDefaultRuleToSpaceUsageAlertTable.
	 */
	private final int defaultDataUsageThresholdPercent = 80;
	public static final String VERSION = "2.1.1.0";

	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_2_1_1_0.class);

	private final String[] upgradableVersions = new String[] { "2.1.0.0" };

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
			addDefaultRuleToSpaceUsageAlertTable();
			detectHAPoolAndUpdateSyncMode();
			// Reached only if both steps above return; the ZFS step has no catch, so a libzfs
			// exception stops the upgrade before db_version changes.
			upgradeSystemInfo();
	}

	private void detectHAPoolAndUpdateSyncMode() {
		// LibZFS is created before the try, so once constructed it is always disposed; the pool
		// and dataset handles are disposed only if they were obtained.
		LibZFS libzfs = new LibZFS();
		ZFSPool pool = null;
		ZFSObject poolZFSObject = null;
		try {
			pool = libzfs.getPool(poolName);
			if (pool != null) {
				String cacheFile = pool.getProperty(zpool_prop_t.ZPOOL_PROP_CACHEFILE);
				// The cachefile property is the only HA signal checked; a null value or one
				// without HAStoragePlus leaves sync untouched.
				if (cacheFile != null && cacheFile.indexOf("HAStoragePlus") != -1) {
					poolZFSObject = libzfs.open(poolName);
					if (poolZFSObject != null) {
						String sync = poolZFSObject.getZfsProperty(zfs_prop_t.ZFS_PROP_SYNC);
						// A null sync value is skipped; any other value not equal to always,
						// ignoring case, such as standard, is replaced.
						if (sync != null && !"always".equalsIgnoreCase(sync)) {
							logger.info("Detected that the pool: {} does not have sync set to always. Hence setting it.", poolName);
							poolZFSObject.setProperty("sync", "always"); 	
						}
					}
				}
			}
		}finally{
			if(poolZFSObject != null)
				poolZFSObject.dispose();
			if(pool != null)
				pool.dispose();
			libzfs.dispose();
		}
	}

	private void addDefaultRuleToSpaceUsageAlertTable() {
		String sql = "SELECT count(*) FROM space_usage_alert_rules WHERE pool_name = ? and email = ?";
		Object[] args = { poolName, "DEFAULT-EMAIL" };
		// A DEFAULT-EMAIL rule for this pool marks the migration as done, so a rerun skips the
		// whole block.
		boolean defaultRuleExists = this.jdbc.queryForInt(sql, args) > 0;

		if (!defaultRuleExists) {
			sql = "SELECT last_email_time FROM space_usage_default_alerts WHERE pool_name = ? and data_type = ?";
			args = new Object[] { poolName, "DATA" };
			List<Map<String, Object>> rs = this.jdbc.queryForList(sql, args);
			Timestamp last_email_time = null;
			// With no DATA default row, last_email_time stays null and the new rule is inserted
			// without one.
			if (rs.size() > 0)
				last_email_time=(Timestamp) (rs.get(0).get("last_email_time"));

			sql = "INSERT INTO space_usage_alert_rules " +
					"(report_type, pool_name, email, last_email_time, usage_threshold, max_emails) " +
					"VALUES(?,?,?,?,?,?)";
			// For example, a pool with a DATA default row gets a Pool rule for DEFAULT-EMAIL
			// carrying that row's last_email_time, threshold 80 and max_emails 0.
			args = new Object[] {"Pool", poolName, "DEFAULT-EMAIL", last_email_time, this.defaultDataUsageThresholdPercent, 0 };
			this.jdbc.update(sql, args);

			// The old DATA default row is deleted only after the rule is inserted, so its
			// timestamp has already been read.
			sql = "DELETE FROM space_usage_default_alerts WHERE pool_name = ? and data_type = ?";
			args = new Object[] {poolName, "DATA" };
			this.jdbc.update(sql, args);
		}
	}

	private void enableAutoSupport() {
		if(poolName.equals("ZebiSystem")) {
			embeddedUpgradeService.enableAutoSupport();
		}
	}
	
	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";

		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}

		String sql = "UPDATE " + tableName + " SET value='" + EmbeddedSchema_2_1_1_0.VERSION + "' WHERE name='"
				+ "db_version" + "'";

		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}
}
