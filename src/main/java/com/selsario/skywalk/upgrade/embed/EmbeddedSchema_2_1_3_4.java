package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.upgrade.DBUpgradeException;

import java.util.List;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mountpoint override problem fix done as part of this upgrade script
 */
public class EmbeddedSchema_2_1_3_4 extends AbstractEmbeddedDBUpgrade {
	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_2_1_3_4.class);
	private final String[] upgradableVersions = {"2.1.3.1"};
	public static final String VERSION = "2.1.3.4";

	@Override
	public void upgrade() {
		// Only an exact match with the single listed source version runs the upgrade; any other
		// version is logged and skipped without an exception.
		if (previousVersion.equals(this.upgradableVersions[0])) {
			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else {
			logger.info("{} is not a supported version", previousVersion);
		}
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
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	protected void upgradeDB() {
		fixMountpointOverride();
		upgradeSystemInfo();
	}

	private void fixMountpointOverride() {
		// The two named pools are left untouched, and the method returns before any libzfs handle
		// is opened.
		if (this.poolName.equals("ZebiSystem") || this.poolName.equals("ZebiVarPool")) {
			return;
		}

		LibZFS libzfs = new LibZFS();
		ZFSPool pool = null;

		// try blocks used to make sure we close pool and libzfs
		try {
			pool = libzfs.getPool(this.poolName);

			if (pool != null) {
				// Projects are the direct filesystem children of <pool>/Local, and shares are the
				// filesystem children of each project.
				ZFSObject zfsObject = libzfs.open(this.poolName + "/" + "Local");
				List<ZFSFileSystem> projectList = zfsObject.children(ZFSFileSystem.class);

				// for each project
				for (ZFSObject project : projectList) {
					// get list of shares
					List<ZFSFileSystem> shareList = project.children(ZFSFileSystem.class);
					// for each share
					for (ZFSFileSystem share : shareList) {
						ZFSProperty zfsPropertyObj = share.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
						// Only shares whose mountpoint is not inherited
						if (zfsPropertyObj.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
							String shareMountPoint = zfsPropertyObj.getValue(); // mountpoint property of the Share
							String projectMountPoint = project.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT); // mountpoint property of the Project

							// For example, a project mounted at /export/proj with a share whose
							// getJustName result is data gives /export/proj/data; only an exact
							// string match is reset, so any other path is kept.
							String defaultShareMountPoint = projectMountPoint + "/" + ProjectServiceHelper.getJustName(share);
							if (defaultShareMountPoint.equals(shareMountPoint)) {
								share.inheritProperty("mountpoint", false);
								logger.info("Share mountpoint property is set to inherited for " + share.getName());
							}
						}
						share.dispose();
					}
					project.dispose();
				}
				zfsObject.dispose();
			}
		} finally{
			// Runs even if the ZFS walk throws, releasing the pool and library handles; libzfs is
			// still disposed when the pool lookup returned null.
			if(pool != null){
				pool.dispose();
			}
			libzfs.dispose();
		}
		logger.info("mountpoint property is set to inherited for all the applicable shares.");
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
