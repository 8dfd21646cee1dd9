package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_2_0_8_0 extends AbstractEmbeddedDBUpgrade {

	public static final String VERSION = "2.0.8.0";
	private static final Logger logger = LoggerFactory
			.getLogger(EmbeddedSchema_2_0_8_0.class);

	private final String[] upgradableVersions = { "2.0.4.0" };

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
			jdbc.update(sql, new Object[0]);
		}
	}

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	protected void upgradeDB() {
		detectHAPoolAndUpdateSyncMode();
		upgradeSystemInfo();
	}

	private void detectHAPoolAndUpdateSyncMode() {
		LibZFS libzfs = new LibZFS();
		ZFSPool pool = null;
		ZFSObject poolZFSObject = null;
		try {
			// A null result skips the whole check, and no ZFS property is changed.
			pool = libzfs.getPool(poolName);
			if (pool != null) {
				// Check whether the pool's cache file refers to HAStoragePlus
				String cacheFile = pool.getProperty(zpool_prop_t.ZPOOL_PROP_CACHEFILE);
				if (cacheFile != null && cacheFile.indexOf("HAStoragePlus") != -1) {
					poolZFSObject = libzfs.open(poolName);
					if (poolZFSObject != null) {
						String sync = poolZFSObject.getZfsProperty(zfs_prop_t.ZFS_PROP_SYNC);
						// A null sync value, or always in any letter case, is left unchanged; for
						// example, standard is replaced by always.
						if (sync != null && !"always".equalsIgnoreCase(sync)) {
							logger.info("Detected that the pool: {} does not have sync set to always. Hence setting it.", poolName);
							poolZFSObject.setProperty("sync", "always");
						}
					}
				}
			}
		} finally {
			// Handles are released in reverse order of opening, and libzfs is disposed in every
			// case.
			if (poolZFSObject != null) {
				poolZFSObject.dispose();
			}
			if (pool != null) {
				pool.dispose();
			}
			libzfs.dispose();
		}
	}


	/**
	 * Runs only after the sync step returns. It then writes VERSION into the db_version row, or
	 * throws DBUpgradeException if skywalk_system_info is missing.
	 */
	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '"
					+ tableName + "' does not exist.");
		}
		String sql = new StringBuilder().append("UPDATE ").append(tableName)
				.append(" SET ").append("value=").append("'")
				.append(VERSION).append("'").append(" WHERE ")
				.append("name=").append("'").append("db_version").append("'")
				.toString();
		jdbc.update(sql, new Object[0]);
		logger.info("Table '{}' is upgraded.", tableName);
	}

}
