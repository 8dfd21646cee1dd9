package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfView;

import java.io.File;
import java.util.List;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_2_0_0_0 extends AbstractEmbeddedDBUpgrade {

	public static final String VERSION = "2.0.0.0";
	private static final Logger logger = LoggerFactory
			.getLogger(EmbeddedSchema_2_0_0_0.class);

	/**
	 * The only accepted previous version; any other value is logged and leaves the database
	 * untouched.
	 */
	private final String[] upgradableVersions = { "1.5.2.0" };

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
		createUsageAlertRulesTable();
		createDefaultSpaceUsageTrackingTable();
		checkRRDFileStore();
		createRRDDatasourceNameMapping();
		dropTableSpaceUsageRRDInfo();
		migrateInitiatorTargetViews();
		upgradeSystemInfo();
	}

	/**
	 * Creates the table only if it is absent, so running the step again does not fail on an
	 * existing table.
	 */
	private void createDefaultSpaceUsageTrackingTable() {
		if (!tableExists("space_usage_default_alerts")) {
			logger.info("About to create {} in derby.", "space_usage_default_alerts");
			String sql = "CREATE TABLE space_usage_default_alerts(id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT spacedefaultAlert_id_pk PRIMARY KEY, pool_name varchar(1024), last_email_time timestamp)";
			jdbc.update(sql, new Object[0]);
			logger.info("Created {} in derby", "space_usage_default_alerts");
		}		
	}


	/**
	 * Creates /<pool>/rrdFileStore when this pool is one of the ZFS roots, except for ZebiSystem.
	 * Every root is disposed, including the matched one, because finally runs for each root.
	 * Errors are only logged.
	 */
	private void checkRRDFileStore() {
		LibZFS libzfs = new LibZFS();
		try {
			for (ZFSObject root : libzfs.roots()) {
				try {
					if (poolName.equals(root.getName())) {
						if (!poolName.equals("ZebiSystem")) {
							// This path sits directly under the pool root, not under the System
							// subdirectory used by 1.5.2.0.
							String rrdFileStoreDir = "/" + poolName + "/rrdFileStore";
							File dir = new File(rrdFileStoreDir);
							if (!dir.exists()) {
								if(!dir.mkdir()) {
									// A failed mkdir is only logged, and the upgrade continues.
									logger.error("creating rrdFileStore path " + rrdFileStoreDir + " failed during upgrade");
								}
							}
							continue;
						}
					}		    		    				
				} finally {
					root.dispose();
				}			    			    		    			    	
			}
		} catch (Exception e) {
			logger.error("creating rrdFileStore for pool " + poolName + " during upgrade failed", e);
		} finally {
			libzfs.dispose();
		}		
	}


	/**
	 * Collects this pool's volumes from the roots scan. For each volume with an iscsi:volume
	 * property, it lists the STMF views of the volume's logical unit and stores them as
	 * lun,hostGroup,targetGroup entries joined by #, packed into properties stmfviews:0,
	 * stmfviews:1 and so on. When the pool is not found or is ZebiSystem, vols stays null and
	 * nothing is written.
	 */
	private void migrateInitiatorTargetViews() {
		final String ZFS_VIEW_PROP_PREFIX = "com.selsario.zebi:stmfviews:";
		final String FIELD_SEPARATOR = ",";
		final String VIEW_SEPARATOR = "#";
		LibZFS libzfs = new LibZFS();
		List<ZFSVolume> vols = null;
		try {
			for (ZFSObject root : libzfs.roots()) {
				try {
					if (poolName.equals(root.getName())) {
						if (!poolName.equals("ZebiSystem")) {
							// Snapshots are excluded. The root is disposed in the finally block,
							// while each volume is disposed separately below.
							vols = root.descendantsWithoutSnap(ZFSVolume.class);							
							continue;
						}
					}		    		    				
				} finally {
					root.dispose();
				}			    			    		    			    	
			}
			if (vols != null) {
				for (ZFSVolume vol : vols) {
					try {
						String volprop = vol.getUserProperty("com.selsario.zebi:iscsi:volume");
						if (volprop != null) {
							// The value may carry extra #-separated parts, and the first part is
							// the LU name. For lu1#a#b, luName is lu1 and the property is
							// rewritten to lu1; a value without # is left as it is.
							String[] volprops = volprop.split(VIEW_SEPARATOR);
							String luName = volprops[0];
							if (volprops.length > 1) {
								vol.setProperty("com.selsario.zebi:iscsi:volume", luName);
							}

							int propCount = 0;
							StringBuilder viewBuff = new StringBuilder();
							List<StmfView> stmfViewList = LibStmf.listView(luName);
							for (StmfView sView : stmfViewList) {
								try {
									String viewStr = sView.getLun() 
											+ FIELD_SEPARATOR + sView.getHostGroup()
											+ FIELD_SEPARATOR + sView.getTargetGroup();
									// flush the buffer into its own property once it would exceed the limit
									if (viewBuff.length() + viewStr.length() > 8192) {
										// Example: with 8190 characters buffered and the
										// 7-character view 0,hg,tg, the total of 8197 exceeds
										// 8192. The buffer is written to stmfviews:0 and the view
										// starts stmfviews:1.
										vol.setProperty(ZFS_VIEW_PROP_PREFIX + propCount, viewBuff.toString());
										propCount++;
										viewBuff = new StringBuilder();							
									}
									// A separator goes only between entries, so a freshly flushed
									// buffer starts without #.
									if (viewBuff.length() != 0)
										viewBuff.append(VIEW_SEPARATOR);
									viewBuff.append(viewStr);
								} catch(Exception e) {
									// A failing view is skipped, and the remaining views of the
									// volume are still processed.
									logger.warn("Failed to add views to zfs prop. view buffer:: "+viewBuff, e);
								}
							}
							// Writes the last partial chunk; a volume with no views gets no
							// stmfviews property.
							if (viewBuff.length() != 0) {
								vol.setProperty(ZFS_VIEW_PROP_PREFIX + propCount, viewBuff.toString());
							}
						}
					} catch (Exception e) {
						// A failure ends work on this volume only. It is disposed here and the
						// loop moves on, so each volume is disposed exactly once.
						logger.error("Failed to migrate views to zfs prop for vol "+vol.getName(), e);
						vol.dispose();
						continue;
					}
					vol.dispose();
				}
			} 				    			    		    			    	
		} catch (Exception e) {
			logger.error("listing volume during upgrade failed", e);
		} finally {
			libzfs.dispose();
		}		
	}

	private void dropTableSpaceUsageRRDInfo() {
		if (tableExists("space_usage_rrd_info")) {
			String sql = "DROP TABLE space_usage_rrd_info";
			jdbc.update(sql, new Object[0]);
		}
	}

	/**
	 * An existing table is kept, and only a warning is logged.
	 */
	private void createRRDDatasourceNameMapping() {
		if (!tableExists("rrd_ds_name_mapping")) {
			String sql = "CREATE TABLE rrd_ds_name_mapping(id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT rrddsmap_id_pk PRIMARY KEY, name varchar(512) not null, crc varchar(20))";
			jdbc.update(sql, new Object[0]);
			logger.info("Created {} in derby", "rrd_ds_name_mapping");			
		} else {
			logger.warn("Table '{}' exists already", "rrd_ds_name_mapping");
		}
	}

	private void createUsageAlertRulesTable() {
		if (!tableExists("space_usage_alert_rules")) {
			logger.debug("About to create {} in derby.", "space_usage_alert_rules");
			String sql = "CREATE TABLE space_usage_alert_rules(id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT spaceAlert_id_pk PRIMARY KEY, report_type varchar(64) not null, pool_name varchar(1024), email varchar(1024), usage_threshold integer, max_emails integer, last_email_time timestamp)";
			jdbc.update(sql, new Object[0]);
			logger.debug("Created {} in derby", "space_usage_alert_rules");
		}
	}

	/**
	 * Stamps VERSION into the db_version row, and throws DBUpgradeException when
	 * skywalk_system_info is absent.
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
