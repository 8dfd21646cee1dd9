package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.upgrade.DBUpgradeException;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfGroup;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_3_5_0_1 extends AbstractEmbeddedDBUpgrade {
    public static final String VERSION = "3.5.0.1";
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_3_5_0_1.class);
    /**
     * Holds a single entry, and upgrade() compares previousVersion only against index 0.
     */
    private final String[] upgradableVersions = {"3.5.0.0"};

    public EmbeddedSchema_3_5_0_1() {
        super();
    }

    @Override
    public void upgrade() {
        //check if upgradable
        if (previousVersion.equals(upgradableVersions[0])) {
            logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
            // Any other previous version is only logged at 38: nothing is changed and no exception
            // is raised.
            upgradeDB();
        } else {
            logger.info("{} is not a supported version", previousVersion);
        }
    }

    protected void upgradeDB() {
        // upgradeSystemInfo runs last, so db_version is stamped only if the earlier steps return
        // normally. An exception from table creation or from the LibStmf listing calls leaves the
        // old version in place.
        initReplicaRetentionTable();
        removeProblematicViewsFromLuns();
        addDefaultValuesIntoEventFrequencyTable();
        upgradeSystemInfo();
    }

    private void initReplicaRetentionTable() {
        String tableName = "replica_retention";
        // The existence check makes re-running this step harmless, because the CREATE runs only
        // when the table is absent.
        if (!tableExists(tableName)) {
            logger.debug("About to create {} in derby.", tableName);
            String sql = "CREATE TABLE " + tableName + "(id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT repRetention_id_pk PRIMARY KEY, " +
                    "pool varchar(1024), project varchar(1024), config_guid  varchar(200), project_guid  varchar(200), clean_state  int)";

            jdbc.update(sql);
            logger.info("Created {} in derby.", tableName);
        }
    }

    /**
     * Removes the problematic private lun mappings (views without a specific target group) from the luns of this pool
     * and adds them back on the target groups that match the lun's protocol and the resource group of the pool.
     */
    private void removeProblematicViewsFromLuns() {

        // Re setting private lun information for data project
        // zebi os pool shouldn't have to reset all other zvol entries.
        if (poolName.equals("ZebiVarPool") || poolName.equals("ZebiSystem")) {
            // System pools are skipped entirely, so none of their zvol views are touched.
            return;
        }

        boolean needUpdate = false;
        List<StmfGroup> targetGroups = LibStmf.listTargetGroup();

        // This handle is disposed in the finally block at 186, even if the LUN loop throws.
        LibZFS libzfs = new LibZFS();
        String protocol = "UNKNOWN";
        String poolResourceGroupName = "";

        boolean haSupported = embeddedUpgradeService.haSupported();
        if (haSupported) {
            // The static map is consulted first. If it yields an empty name, the resource map is
            // scanned and the first resource whose pool name matches wins. If neither yields a
            // name, the iSCSI HA branch later logs an error instead of re-adding views.
            poolResourceGroupName = PoolService.poolToResourceGroupMap.get(poolName);
            if (StringUtil.isEmpty(poolResourceGroupName)) {
                HashMap<String, Resource> resourceMap = embeddedUpgradeService.getResourceDao().getResourceMap();
                for (Map.Entry<String, Resource> entry : resourceMap.entrySet()) {
                    Resource resource = entry.getValue();
                    if (poolName.equals(resource.getPoolName())) {
                        poolResourceGroupName = resource.getGroupName();
                        logger.debug("Resouce Group Name:{} found for Pool:{}", poolResourceGroupName, poolName);
                        break;
                    }
                }
            }
        }
        try {
            List<StmfLu> luList = LibStmf.listLu();
            for (StmfLu lu : luList) {
                String luName = lu.getLuName();
                List<StmfView> viewList = LibStmf.listView(luName);
                // This assumes the alias starts with "/dev/zvol/rdsk/" and has a '/' after it. For
                // example, "/dev/zvol/rdsk/tank/p1/v1" gives the path "tank/p1/v1" and the pool
                // "tank".
                String volDatasetPath = lu.getAlias().substring("/dev/zvol/rdsk/".length());
                String volPoolName = volDatasetPath.substring(0, volDatasetPath.indexOf('/'));

                if (viewList.size() > 0 && volPoolName.equals(poolName)) {
                    ZFSObject zfsVol = null;
                    // The protocol is reset for each LUN, so a value read for a previous LUN never
                    // carries over when the open fails.
                    protocol = "UNKNOWN";
                    try {
                        // If the open fails, protocol stays "UNKNOWN", and every matching view of
                        // this LUN then only logs "Invalid protocol" after it is removed.
                        zfsVol = libzfs.open(volDatasetPath);
                        if (zfsVol != null) {
                            protocol = zfsVol.getUserProperty("com.selsario.zebi:protocol");
                        }
                    } catch (Exception ex) {
                        logger.error("Error while opening the lun:{}", volDatasetPath);
                    } finally {
                        if (zfsVol != null) {
                            zfsVol.dispose();
                        }
                    }

                    for (StmfView view : viewList) {
                        String viewTG = view.getTargetGroup();
                        String viewHG = view.getHostGroup();

                        // remove all private lun. Add back only if matches
                        if (StringUtil.isEmpty(viewTG) || "All".equals(viewTG)) {

                            // The view is removed before any replacement is added, and needUpdate
                            // is set even when removal returns a non-zero error.
                            int err = LibStmf.removeView(luName, view.getIndex());
                            needUpdate = true;
                            if (err == 0) {
                                logger.info("View with TargetGroup:{} HostGroup:{} is removed from lu:{}",
                                        new Object[]{view.getTargetGroup(), viewHG, luName});
                            } else {
                                logger.error("Deleting View:{} of lun:{} failed with err {}, ",
                                        new Object[]{view.toString(), luName, err});
                            }

                            // With no target groups the loop below does nothing, so the removed
                            // view is not re-added.
                            if (targetGroups.size() == 0) {
                                logger.error("No Target groups present in the array. Could not correct the problematic view:{} on lu:{}.",
                                        view.toString(), luName);
                            }

                            //add current view on matching TGs
                            for (StmfGroup targetGroup : targetGroups) {
                                String targetGroupName = targetGroup.getName();
                                try {
                                    String resourceGroup = LibStmf.getResourceGroupNameOfTargetGroup(targetGroupName);
                                    // The branch picks the target groups that get the view. For
                                    // iSCSI with HA, only groups whose resource group equals the
                                    // pool's get it. For iSCSI without HA, any group with a
                                    // resource group gets it. For FC, only groups with no resource
                                    // group get it. For example, an FC LUN with groups TG1 (rg
                                    // "A") and TG2 (none) is re-added only on TG2.
                                    if (protocol.equals("iSCSI")) {
                                        if (haSupported) {
                                            if (StringUtil.isEmpty(poolResourceGroupName)) {
                                                logger.error("Failed to find the Resource group name for Pool:{}. " +
                                                        "Could not correct the problematic view:{} on lu:{}", new Object[]{poolName, view.toString(), luName});
                                            } else {
                                                if (resourceGroup != null) {
                                                    if (resourceGroup.equals(poolResourceGroupName)) {
                                                        addViewMappingToLun(luName, viewHG, targetGroupName);
                                                        needUpdate = true;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (resourceGroup != null) {
                                                addViewMappingToLun(luName, viewHG, targetGroupName);
                                                needUpdate = true;
                                            }
                                        }
                                    } else if (protocol.equals("FC")) {
                                        if (resourceGroup == null) {
                                            addViewMappingToLun(luName, viewHG, targetGroupName);
                                            needUpdate = true;
                                        }
                                    } else {
                                        logger.error("Invalid protocol set on lun:{}", volDatasetPath);
                                    }
                                } catch (Exception ex) {
                                    // Exceptions are caught per target group, so one failing group
                                    // does not stop the others or the remaining LUNs.
                                    logger.error("Failed while adding view -> HostGroup:{} TargetGroup:{} on lun:{}.  {}",
                                            new Object[]{viewHG, targetGroupName, luName, ex.getMessage()});
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // The cluster update runs once, after all LUNs are processed, and only under HA when
            // something changed. Because it sits in the finally block, it also runs after an
            // exception.
            if (needUpdate && haSupported) {
                embeddedUpgradeService.updateCCR();
            }
            libzfs.dispose();
        }
    }


    private void addViewMappingToLun(String luName, String hostGroupName, String targetGroupName) {
        try {
            // Failures are logged and not rethrown, so the caller still sets needUpdate when
            // adding the view fails.
            LibStmf.addView(luName, -1L, hostGroupName, targetGroupName);
            logger.debug("View with TargetGroup:{} HostGroup:{} added to lu:{}",
                    new Object[]{targetGroupName, hostGroupName, luName});
        } catch (Exception ex) {
            logger.error("Failed to add view with HostGroup:{} TargetGroup:{} on lun:{}.  {}",
                    new Object[]{hostGroupName, targetGroupName, luName, ex.getMessage()});
        }
    }

    @Override
    public void restore() {
        String sql = "";
        // Only skywalk_system_info is dropped here. The replica_retention table and the event rows
        // added by upgradeDB are left in place.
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
     * Sets the db_version in skywalk_system_info to this schema version.
     */
    protected void upgradeSystemInfo() {
        String tableName = "skywalk_system_info";
        String sql;

        //Table does not exists
        if (!tableExists(tableName)) {
            // A missing system table aborts the upgrade with DBUpgradeException, unlike the other
            // steps, which only log problems.
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }

        // If no row has name 'db_version', the UPDATE matches zero rows and completes without
        // error.
        sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='" + "db_version" + "'";
        jdbc.update(sql);
        logger.info("Table '{}' is upgraded.", tableName);
    }

    private void addDefaultValuesIntoEventFrequencyTable() {
        try {
            int count;
            // Each of the three rows is inserted only when a row with the same code, target and
            // threshold is not already present, so re-running adds no duplicates. Threshold 80
            // gets frequencies of 1440, 90 gets 60 and 99 gets 30.
            String sql = "SELECT count(*) from event_frequency_config WHERE " +
                    "event_code = 'PRO4004W40007' AND event_target = '*' AND threshold_property = '80'";
            count = jdbc.queryForInt(sql);
            if (count == 0) {
                sql = "INSERT into event_frequency_config" +
                        "(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency) " +
                        "values( 'PRO4004W40007', '*', '80', 1440, 1440, 1440)";
                jdbc.update(sql);
            }

            sql = "SELECT count(*) from event_frequency_config WHERE " +
                    "event_code = 'PRO4004W40007' AND event_target = '*' AND threshold_property = '90'";
            count = jdbc.queryForInt(sql);
            if (count == 0) {
                sql = "INSERT into event_frequency_config" +
                        "(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency) " +
                        "values( 'PRO4004W40007', '*', '90', 60, 60, 60)";
                jdbc.update(sql);
            }

            sql = "SELECT count(*) from event_frequency_config WHERE " +
                    "event_code = 'PRO4004E40008' AND event_target = '*' AND threshold_property = '99'";
            count = jdbc.queryForInt(sql);
            if (count == 0) {
                sql = "INSERT into event_frequency_config" +
                        "(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency) " +
                        "values( 'PRO4004E40008', '*', '99', 30, 30, 30)";
                jdbc.update(sql);
            }
        } catch (Exception ex) {
            // Any failure stops the remaining inserts and is only logged, so upgradeDB still goes
            // on to stamp the version.
            logger.error("Error in creating initial data ");
        }
    }
}
