package com.selsario.skywalk.upgrade.embed;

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

public class EmbeddedSchema_2_1_1_1 extends AbstractEmbeddedDBUpgrade {

	public static final String VERSION = "2.1.1.1";

	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_2_1_1_1.class);

	/**
	 * The only version this step accepts; upgrade compares previousVersion with it exactly.
	 */
	private final String[] upgradableVersions = new String[] { "2.1.1.0" };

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
		upgradeFletcher2ToFletcher4();
		upgradeSystemInfo();
	}

	private void upgradeFletcher2ToFletcher4() {
		//ZebiSystem and ZebiVarPool are left unchanged
		if(poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool"))
			return;
		
		// Exceptions are not caught here, so any ZFS failure aborts the upgrade before db_version
		// is written. The handles are still released in the finally blocks.
		LibZFS libzfs = new LibZFS();
		ZFSPool pool = null;
		try {
			pool = libzfs.getPool(poolName);
			if (pool != null) {
				String[] projectContainers = new String[] { "Local", "Replica" };
				for (String projectContainer : projectContainers) {
					// Each container gets its own handle, disposed in the finally before the next
					// container is opened.
					ZFSObject containerZFSObject = libzfs.open(poolName + "/" + projectContainer);
					try {
						List<ZFSFileSystem> projectList = containerZFSObject.children(ZFSFileSystem.class);
						for (ZFSObject project : projectList) {
							try {
								String projectChecksum = project.getZfsProperty(zfs_prop_t.ZFS_PROP_CHECKSUM);
								// The project check looks only at the value, not at its source,
								// unlike the sub-project check below.
								if (projectChecksum != null && "fletcher2".equals(projectChecksum)) {
									project.setProperty("checksum", "fletcher4");
								}
								// filesystems() lists the project's child filesystems, and each
								// one is treated as a sub-project.
								List<ZFSObject> subProjects = project.filesystems();
								for (ZFSObject subProject : subProjects) {
									try {
										ZFSProperty checksum = subProject.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_CHECKSUM);
										logger.info("Subproject: " + subProject.getName() + " in project: " + project.getName() + " has checksum as: " + checksum.getValue());
										// Inherited checksums are skipped because they follow the
										// project, which was already switched above; for example,
										// a sub-project with a local fletcher2 becomes fletcher4,
										// while one inheriting fletcher2 is left to follow its
										// parent.
										if (checksum.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
											if ("fletcher2".equals(checksum.getValue())) {
												subProject.setProperty("checksum", "fletcher4");
												logger.info("Subproject: " + subProject.getName() + " Set the checksum as fletcher4.");
											}
										}
									} finally {
										subProject.dispose();
									}
								}
							} finally {
								project.dispose();
							}
						}
					} finally {
						containerZFSObject.dispose();
					}
				}
			}
		} finally {
			// The pool handle is released only if getPool returned one; the LibZFS handle is
			// always released once created.
			if (pool != null)
				pool.dispose();
			libzfs.dispose();
		}
	}

	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";

		// A missing table throws DBUpgradeException, leaving the ZFS checksum changes in place but
		// the version unchanged.
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}

		String sql = "UPDATE " + tableName + " SET value='" + EmbeddedSchema_2_1_1_1.VERSION + "' WHERE name='"
				+ "db_version" + "'";

		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}

}
