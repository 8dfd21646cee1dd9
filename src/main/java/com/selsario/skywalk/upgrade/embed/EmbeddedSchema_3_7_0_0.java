package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.service.InitiatorTargetViewHelper;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.upgrade.DBUpgradeException;
import com.selsario.skywalk.upgrade.DBUpgradeHelper_3_6_0_0;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_3_7_0_0 extends AbstractEmbeddedDBUpgrade {
	public static final String VERSION = "3.7.0.0";;
	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_3_7_0_0.class);
	
	private final String[] upgradableVersions = { "3.6.0.0"};
	
	@Override
	public void upgrade() {
		// check if we can upgrade
		if( previousVersion.equals(upgradableVersions[0])) { 
			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else {
			logger.info("{} is not a supported version", previousVersion);						
		}
	}

	@Override
	public void restore() {
		String sql = "";
		// Drop table
		if( tableExists("skywalk_system_info") ) {
			sql = "DROP TABLE skywalk_system_info";					
			jdbc.update(sql);
		}		
	}
	
	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	protected void upgradeDB() {
		// The view rewrite and the column changes have no catch of their own, so an exception from
		// them stops the upgrade before upgradeSystemInfo stamps 3.7.0.0.
		upgradeViewInfo();
		updateSnapshotSettings();
		updateReplicationConfig();
		clearLUProviderData();
		persistPoolResourceGroupName();
		upgradeSystemInfo();
	}
	
	private void upgradeViewInfo() {
		// Returns before libzfs is touched for these two pool names, so their properties are left
		// exactly as they are.
		if (poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool")) {
			return;
		}

		LibZFS libzfs = new LibZFS();
		ZFSPool pool = null;
		try {
			// If getPool gives null, nothing is rewritten and only the finally block runs.
			pool = libzfs.getPool(poolName);
			if (pool != null) {
				ZFSObject zfsObject = libzfs.open(poolName + "/" + "Local");
				// Each child filesystem of poolName/Local is handled as a project; its default
				// iSCSI and FC view lists are rewritten before its volumes are visited.
				List<ZFSFileSystem> projectList = zfsObject.children(ZFSFileSystem.class);
				for (ZFSObject project : projectList) {
					List<ITView> viewList = listViewsFromZFSProperty(project, "com.selsario.zebi:default_iscsiviews:");
					if (!viewList.isEmpty()) {
						// The property is cleared first and then rebuilt from viewList, with one
						// helper append per view.
						InitiatorTargetViewHelper.clearViewZfsProperty(project.getName(), "com.selsario.zebi:default_iscsiviews:");
						appendViewInformationToZFSProperty(viewList, project, "com.selsario.zebi:default_iscsiviews:");
					}

					viewList = listViewsFromZFSProperty(project, "com.selsario.zebi:default_fcviews:");
					if (!viewList.isEmpty()) {
						InitiatorTargetViewHelper.clearViewZfsProperty(project.getName(), "com.selsario.zebi:default_fcviews:");
						appendViewInformationToZFSProperty(viewList, project, "com.selsario.zebi:default_fcviews:");
					}

					List<ZFSVolume> volumeList = project.children(ZFSVolume.class);
					for (ZFSVolume volume : volumeList) {
						// Prepare stmf view map
						viewList = listViewsFromZFSProperty(volume, "com.selsario.zebi:stmfviews:");
						// dispose() is called on this skip path as well, because continue bypasses
						// the dispose at the end of the loop body.
						if (viewList.isEmpty()) {
							// if the volume does not have any view information, skip it.
							volume.dispose();
							continue;
						}
						Map<String, StmfView> sViewMap = new HashMap<String, StmfView>();
						List<StmfView> sViewList = LibStmf.listView(volume.getLuName());
						for (StmfView sView : sViewList) {
							// The key joins host group and target group with a colon, so host
							// group hg1 and target group tg1 give hg1:tg1; a later STMF view with
							// the same pair replaces the earlier one in the map.
							String hgtg = sView.getHostGroup()+":"+sView.getTargetGroup();
							sViewMap.put(hgtg, sView);
						}
						
						// Get Index information for view
						for (ITView view : viewList) {
							String hgtg = view.getHostGroup().getHostGroupName()+":"+view.getTargetGroup().getTargetGroupName();
							StmfView sView = sViewMap.get(hgtg);
							// A stored view with no matching live view keeps the LUN parsed from
							// the property and is still written back.
							if(sView!=null) {
								view.setLunNbr(sView.getLun());
								view.setIndex(sView.getIndex());
							}
						}
						
						// add view information to zfs property
						InitiatorTargetViewHelper.clearViewZfsProperty(volume.getName(), "com.selsario.zebi:stmfviews:");
						appendViewInformationToZFSProperty(viewList, volume, "com.selsario.zebi:stmfviews:");
						volume.dispose();
					}
					project.dispose();
				}
				zfsObject.dispose();
                logger.info("View information has been upgraded for pool: {}", poolName);

			}
		} finally {
			if (pool != null) {
				pool.dispose();
			}
			libzfs.dispose();
		}
	}

	/**
	 * Treats every value in the property map as '#'-separated view entries, each a comma-separated
	 * LUN, host group name and target group name. For example, the value 5,hg1,tg1# yields one
	 * view with LUN 5, host group hg1 and target group tg1. Blank entries are skipped. An entry
	 * whose LUN is not a valid short, or that has too few parts, is logged and dropped rather than
	 * failing the whole list.
	 */
	private List<ITView> listViewsFromZFSProperty(ZFSObject zfsObj, String zfsMlProp) {
		List<ITView> itViewList = new ArrayList<ITView>();
		Map<String, String> propMap = InitiatorTargetViewHelper.readPropertyIntoMap(zfsObj, zfsMlProp);
		Iterator<String> it = propMap.keySet().iterator();
        while (it.hasNext()) {
            String property = it.next();
        	String value = propMap.get(property);
    		String[] views = value.split("#");
    		for (String view : views) {
    			if (view.trim().length() < 1) {
    				continue;
    			}
    			String[] components = view.split(",");
    			if (components.length != 5) {
    				try {
						short lunNbr = Short.parseShort(components[0]);
						String hgName = components[1];
						String tgName = components[2];
						// Store Host Group Name and Target Group Name
						HostGroup hg = new HostGroup();
						hg.setHostGroupName(hgName);
						TargetGroup tg = new TargetGroup();
						tg.setTargetGroupName(tgName);
						// Create View object
						ITView itView = new ITView(lunNbr, hg, tg);
						itViewList.add(itView);
					} catch (Exception e) {
						logger.error("Invalid view entry {} found for volume: {}", view, zfsObj.getName(), e);
						continue;
					}
    			}
    		}
        }
        return itViewList;
	}
	
	/**
	 * Writes the views one helper call at a time, in list order, against the object's name.
	 */
	private void appendViewInformationToZFSProperty(List<ITView> itViewList, ZFSObject zfsObj, String zfsMlProp) {
		for (ITView itView : itViewList) {
			InitiatorTargetViewHelper.appendViewInformationToZFSProperty(itView, zfsObj.getName(), zfsMlProp);
		}
	}

	protected void upgradeSystemInfo()
	{		
		String tableName = "skywalk_system_info";
		// Check if table exists
		if( !tableExists(tableName) ) {
			// A missing system info table aborts with DBUpgradeException after the other steps
			// have already been applied.
			throw new DBUpgradeException("Invalid Database: Table '"+tableName+"' does not exist.");
		}
		
		String sql = "UPDATE "+tableName+" SET value='"+VERSION+"' WHERE name='"+"db_version"+"'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
		return;
	}

	private void updateSnapshotSettings() {

		// Each column is added only when it is missing, so these three steps can each be re-run
		// after a partial upgrade.
		if (!columnExists("snapshot_settings", "suffix_serial")) {
			//
			// 1. snapshot_settings
			//  a. add suffix_serial column
			//
			String sql = "ALTER TABLE snapshot_settings ADD COLUMN suffix_serial INTEGER";
			jdbc.update(sql);
		}

		if (!columnExists("snapshot_settings", "is_deleted")) {
			//
			// 1. snapshot_settings
			//  b. add is_deleted column
			//
			String sql = "ALTER TABLE snapshot_settings ADD COLUMN is_deleted BOOLEAN NOT NULL DEFAULT FALSE";
			// NOT NULL DEFAULT FALSE fills existing rows with false, so rows written before this
			// version satisfy the constraint.
			jdbc.update(sql);
		}

		if (!columnExists("snapshot_settings", "retention_period")) {
			//
			// 1. snapshot_settings
			//   c. Add retention period
			//
			DBUpgradeHelper_3_6_0_0.addSnapshotRetentionPeriod(jdbc);
		}

		logger.info("Table '{}' is upgraded.", "snapshot_settings");
	}

	private void updateReplicationConfig() {
		//
		// 2. replication_config
		//  a. add snapschedule_synced column
		//

		if (tableExists("replication_config")) {
			if (!columnExists("replication_config", "snapschedule_synced")) {
				String sql = "ALTER TABLE replication_config ADD COLUMN snapschedule_synced BOOLEAN NOT NULL DEFAULT FALSE";
				jdbc.update(sql);
			}

			if (!columnExists("replication_config", "ignore_quota")) {
				//
				// 2. replication_config
				//  b. add ignore_quota column (BOOLEAN NOT NULL DEFAULT FALSE)
				//

				String sql = "ALTER TABLE replication_config ADD COLUMN ignore_quota BOOLEAN NOT NULL DEFAULT FALSE";
				jdbc.update(sql);
			}
		}
	}

	private void clearLUProviderData() {
		// Runs only for the ZebiSystem pool; any exception from the cluster service is logged, so
		// the remaining steps still run.
		if(poolName.equals("ZebiSystem")) {
			try {
				embeddedUpgradeService.getClusterService().clearLUProviderData();
			} catch (Exception e) {
				logger.error("Unable to clear LU provider data from stmf config.", e);
			}
		}
	}

	private void persistPoolResourceGroupName() {
		try {
			// For an HA pool the resource group name is stored under a key built from the pool
			// name, so pool tank gives resource_group_tank. Non-HA pools store nothing, and
			// failures are only logged.
			if (embeddedUpgradeService.getClusterService().isHAPool(poolName)) {
				String rgName = embeddedUpgradeService.getClusterService().getResourceGroupNameByPool(poolName);
				embeddedUpgradeService.getCommonInfoService().setProperty("resource_group_"+poolName, rgName, true);
				logger.info("Persisted pool to resource group association: {} -> {}", poolName, rgName);
			}
		} catch (Exception e) {
			logger.error("Unable to persist associated resource group name of pool '{}'.", poolName, e);
		}
	}
}
