package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfGroup;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfView;
import com.selsario.solaris.lib.stmf.zbit.ItTarget;
import com.selsario.solaris.lib.stmf.zbit.ItTargetPortalGroup;
import com.selsario.solaris.lib.stmf.zbit.ItTargetPortalGroupTag;
import com.selsario.solaris.lib.stmf.zbit.LibZebiIt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_2_1_2_0 extends AbstractEmbeddedDBUpgrade {
    public static final String VERSION = "2.1.2.0";
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_2_1_2_0.class);

    /**
     * The single source version this step accepts. upgrade compares previousVersion with element
     * 0, and getUpgradableVersions returns this same array.
     */
    private final String[] upgradableVersions = {"2.1.1.1"};

    @Override
    public void upgrade() {
        // Any other version is only logged, so the caller gets no error and nothing in the schema
        // or the storage changes.
        if (previousVersion.equals(upgradableVersions[0])) {
            logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
            upgradeDB();
        } else {
            logger.info("{} is not a supported version", previousVersion);
        }
    }

    @Override
    public void restore() {
        // Drops the whole system-info table, db_version row included. The existence check makes a
        // second call do nothing.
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
     * Steps run in this order and upgradeSystemInfo comes last. The target-group, dedupditto and
     * portal-group steps catch and log their own exceptions and so never stop the run; exceptions
     * from the other steps propagate to the caller.
     */
    protected void upgradeDB() {
        initReplicationHistoryTable();

        updateProjectWithPurposeAndProtocol();

        upgradePool();

        addResourceGroupToTargetGroup();

        addDefaultIscsiTargetAndTargetGroup();

        updateDedupdittoForPool();

        addIntellicareEnableStatus();

        rectifyImproperIscsiTargetTpg();

        upgradeSystemInfo();
    }

    /**
     * Creates the history table and its two timestamp indexes. Each object is guarded by its own
     * existence check, so a rerun after a partial failure adds only what is missing. A table that
     * already exists is kept as it is, because only its name is checked.
     */
    private void initReplicationHistoryTable() {
        final String TABLE = "replication_history";
        if (!tableExists(TABLE)) {
            logger.debug("About to create {} in derby.", TABLE);
            // id is GENERATED ALWAYS, so the database fills it and inserts must not supply a value
            // for it.
            String sql = "CREATE TABLE " + TABLE + "( " +
                    "id bigint GENERATED ALWAYS AS IDENTITY " +
                    "CONSTRAINT rep_history_id_pk PRIMARY KEY, " +
                    " config_id bigint, " +
                    "poolname varchar(128), " +
                    "projectname varchar(1024), " +
                    "status varchar(1024), " +
                    " start_time timestamp, " +
                    "end_time timestamp, " +
                    "replicated_subprojects integer, " +
                    "bandwidth bigint, " +
                    " replicated_data bigint)";
            jdbc.update(sql);
            logger.debug("Created {} in derby.", TABLE);
        } else {
            logger.warn("Table '{}' exists already", TABLE);
        }

        // The index checks also run when the table already existed, which covers a table that was
        // created earlier without its indexes.
        String index = "index_start_time";
        if (!indexExists(TABLE, index)) {
            String sql = "CREATE INDEX " + index + " ON " + TABLE + " (start_time)";
            jdbc.update(sql);
        } else {
            logger.warn("Index '{}' exists already", index);
        }

        index = "index_end_time";
        if (!indexExists(TABLE, index)) {
            String sql = "CREATE INDEX " + index + " ON " + TABLE + " (end_time)";
            jdbc.update(sql);
        } else {
            logger.warn("Index '{}' exists already", index);
        }
    }

    /**
     * Sets the purpose and protocol user properties on every project filesystem under <pool>/Local
     * and <pool>/Replica, only where the property is absent, so values already set are kept.
     * Errors are not caught here, but the pool and library handles are still released in finally.
     */
    private void updateProjectWithPurposeAndProtocol() {
		/*
		 * For ZebiSystem and ZebiVarPool keys not required to be updated, as ZebiSystem it will be pool with no user
		 * access and hence no projects and for ZebiVarPool there wont any projects.
		 */
        if (poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool")) {
            return;
        }

        LibZFS libzfs = new LibZFS();
        ZFSPool pool = null;
        try {
            // getPool gives null for a pool it cannot find; in that case both container loops are
            // skipped.
            pool = libzfs.getPool(poolName);
            if (pool != null) {
                // Fetch the projects under the Local and Replica containers.
                final String[] projectContainers = {"Local", "Replica"};
                for (final String projectContainer : projectContainers) {
                    ZFSObject containerZFSObject = libzfs.open(poolName + '/' + projectContainer);
                    List<ZFSFileSystem> projectList = containerZFSObject.children(ZFSFileSystem.class);
                    for (ZFSObject project : projectList) {
                        String purpose = project.getUserProperty("com.selsario.zebi:purpose");
                        String protocol = project.getUserProperty("com.selsario.zebi:protocol");

                        // A null user property means it was never set. For example, a project that
                        // has only protocol set gets purpose=custom and keeps its protocol.
                        if (purpose == null) {
                            project.setProperty("com.selsario.zebi:purpose", "custom");
                        }
                        if (protocol == null) {
                            project.setProperty("com.selsario.zebi:protocol", "NFS,SMB,FC,iSCSI");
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
        logger.info("Projects are updated with new zfs properties purpose and protocol.");
    }


    /**
     * Unlike the per-pool steps, this runs for every pool, ZebiSystem and ZebiVarPool included,
     * and delegates all the work to the upgrade service.
     */
    private void upgradePool() {
        embeddedUpgradeService.upgradePool(poolName);
    }

    /**
     * Runs only for ZebiSystem. With HA it links each STMF target group to the resource groups
     * that own the pools whose LUs are viewed through that group. Without HA it gives every target
     * group an empty resource-group name. Any exception is logged and the upgrade goes on.
     */
    private void addResourceGroupToTargetGroup() {

        if (this.poolName.equals("ZebiSystem")) {
            try {
                if (embeddedUpgradeService.haSupported()) {
                    Map<String, List<String>> rgToPoolMap = embeddedUpgradeService.getResourceDao()
                            .getResourceGroupToPoolMap();
                    Map<String, List<String>> tgToPoolMap = new HashMap<String, List<String>>();

                    /*
                     * Initialize map between TG and Pool
                     */
                    for (StmfGroup tg : LibStmf.listTargetGroup()) {
                        // Every listed target group starts with an empty pool list, so a group
                        // with no views still gets an entry and is processed below.
                        tgToPoolMap.put(tg.getName(), new ArrayList<String>());
                    }

                    /*
                     * Fetch pool information from List LU & List View to get the TG-Pool mapping.
                     */
                    for (StmfLu lu : LibStmf.listLu()) {
                        final String luName = lu.getLuName();
                        final String luPool = lu.getPoolName();
                        final List<StmfView> stmfViewList = LibStmf.listView(luName);
                        for (StmfView sView : stmfViewList) {
                            final String tgName = sView.getTargetGroup();
                            List<String> tgPoolList = tgToPoolMap.get(tgName);
                            // Views that name a group missing from the listing are ignored, and
                            // contains keeps each pool once per group. Example: LUs lu1 and lu2 on
                            // pool p1, both viewed through tg1, give tg1 -> [p1].
                            if (tgPoolList != null && !tgPoolList.contains(luPool)) {
                                tgPoolList.add(luPool);
                            }
                        }
                    }

                    /*
                     * Process for each TG if it is already present associated with the RG, then skip the update.
                     */
                    for (Map.Entry<String, List<String>> entry : tgToPoolMap.entrySet()) {
                        final String targetGroupName = entry.getKey();

                        String oldResourceGroupName = LibStmf.getResourceGroupNameOfTargetGroup(targetGroupName);
                        // A group that already has a resource group is left alone, so a rerun does
                        // not change it.
                        if (oldResourceGroupName != null) {
                            continue;
                        }

                        String resourceGroupName = "";
                        String allResourceGroupName = "";
                        // For each pool of the group, every resource group whose pool list
                        // contains that pool is appended. While the group's first pool is visited,
                        // every resource-group name is also collected. Example: with rg1 -> [p1]
                        // and rg2 -> [p2], tg pools [p1] give "rg1", and the full list is
                        // "rg1,rg2" in map iteration order.
                        for (String poolName : entry.getValue()) {
                            for (Map.Entry<String, List<String>> e : rgToPoolMap.entrySet()) {
                                String rgname = e.getKey();

                                if (e.getValue().contains(poolName)) {
                                    if (resourceGroupName.equals("")) {
                                        resourceGroupName = rgname;
                                    } else {
                                        resourceGroupName += ("," + rgname);
                                    }
                                }

                                // Just to get the entire RG into the loop
                                if (poolName.equals(entry.getValue().get(0))) {
                                    if (allResourceGroupName.equals("")) {
                                        allResourceGroupName = rgname;
                                    } else {
                                        allResourceGroupName += ("," + rgname);
                                    }
                                }
                            }
                        }

                        // If no resource group owns any of the group's pools, the group gets the
                        // full list instead. A group with no pools skips the loop and ends with
                        // "".
                        if (resourceGroupName.isEmpty()) {
                            resourceGroupName = allResourceGroupName;
                        }

                        LibStmf.addResourceGroupToTargetGroup(targetGroupName, resourceGroupName);
                    }

                } else {
                    // Single Node
                    for (StmfGroup tg : LibStmf.listTargetGroup()) {
                        LibStmf.addResourceGroupToTargetGroup(tg.getName(), "");
                    }
                }

                logger.info("Target groups are associated to resource group.");
            } catch (Exception e) {
                logger.error("Error while adding resource group name to target group.", e);
            }
        }
    }

    /**
     * Skips the same two pools as the project step. It hands setup of the default iSCSI target for
     * this pool to the iSCSI service, and any exception propagates.
     */
    private void addDefaultIscsiTargetAndTargetGroup() {
        /*
		 * For ZebiSystem and ZebiVarPool keys not required to be updated
		 */
        if (poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool")) {
            return;
        }

        embeddedUpgradeService.getIscsiService().configureDefaultIscsiTarget(poolName, false);
    }

    /**
     * Changes the pool's dedupditto from "0" to "100" and leaves every other value alone, so a
     * rerun changes nothing. Errors are logged, not thrown, and both handles are released in
     * finally.
     */
    private void updateDedupdittoForPool() {
        if (poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool")) {
            return;
        }

		/*
         * check dedupditto is 0 then set 100
		 */
        LibZFS libzfs = new LibZFS();
        ZFSPool zfsPool = null;
        try {
            zfsPool = libzfs.getPool(poolName);
            if (zfsPool != null) {
                String dedupditto = zfsPool.getProperty(zpool_prop_t.ZPOOL_PROP_DEDUPDITTO);
                if (dedupditto.equals("0")) {
                    zfsPool.setProperty("dedupditto", "100");
                    logger.info("Dedupditto  for pool '{}' updated to 100", poolName);
                }
            }
        } catch (Exception e) {
            logger.error("Error while updating  dedupditto  for pool '{}'", poolName, e);
        } finally {
            if (zfsPool != null) {
                zfsPool.dispose();
            }
            libzfs.dispose();
        }
    }

    private void addIntellicareEnableStatus() {
        if (poolName.equals("ZebiSystem")) {
            embeddedUpgradeService.addIntellicareEnableStatus();
        }
    }

    /**
     * Affected iSCSI Targets and iSCSI Target Portal Groups are updated to use the same (correct)
     * TPG names and this change is written to CCR.
     */
    private void rectifyImproperIscsiTargetTpg() {
        // Only the ZebiSystem run does this work. The new TPG is created before any target is
        // modified, so a failure while deleting or creating leaves every target unchanged.
        if (poolName.equals("ZebiSystem")) {
            try {
                Map<String, String> oldToNewTpgMap = new HashMap<String, String>();
                List<ItTargetPortalGroup> tpgList = LibZebiIt.listTargetPortalGroup();
                for (ItTargetPortalGroup tpg : tpgList) {
                    String[] split = tpg.getName().split(":");
                    // A name that does not split on ':' into exactly two parts is renamed to its
                    // first portal. Example: "tpg1" (one part) is mapped to getPortalList()[0],
                    // while "a:b" is kept.
                    if (split.length != 2) {
                        /*
						 * Use the first IP as the TPG name.
						 */
                        oldToNewTpgMap.put(tpg.getName(), tpg.getPortalList()[0]);
                    }
                }

                if (!oldToNewTpgMap.isEmpty()) {
                    List<ItTarget> affectedTargetList = new ArrayList<ItTarget>();
                    for (ItTarget target : LibZebiIt.listTarget()) {
                        List<ItTargetPortalGroupTag> tpgTagList = target.getTpgtList();
                        List<ItTargetPortalGroupTag> correctedTpgTagList = new ArrayList<ItTargetPortalGroupTag>();

                        boolean modifyNeeded = false;
                        // A tag that names a renamed TPG is replaced by a new tag that carries
                        // only the new name. Other tags stay in their original positions.
                        for (ItTargetPortalGroupTag tpgTag : tpgTagList) {
                            // Modify improper TPG.
                            if (oldToNewTpgMap.containsKey(tpgTag.getName())) {
                                ItTargetPortalGroupTag newTpgTag = new ItTargetPortalGroupTag();
                                newTpgTag.setName(oldToNewTpgMap.get(tpgTag.getName()));
                                correctedTpgTagList.add(newTpgTag);
                                modifyNeeded = true;
                            } else {
                                correctedTpgTagList.add(tpgTag);
                            }
                        }

                        if (modifyNeeded) {
                            target.setTpgtList(correctedTpgTagList);
                            affectedTargetList.add(target);
                        }
                    }

                    /*
                     * Removing incorrect TPG and creating corrected TPG with same properties.
                     */
                    for (ItTargetPortalGroup tpg : tpgList) {
                        if (oldToNewTpgMap.containsKey(tpg.getName())) {
                            LibZebiIt.deleteTargetPortalGroup(tpg.getName(), true);

                            // The recreated group copies only the name mapping and the portal list
                            // from the group it replaces.
                            ItTargetPortalGroup newTpg = new ItTargetPortalGroup();
                            newTpg.setName(oldToNewTpgMap.get(tpg.getName()));
                            newTpg.setPortalList(tpg.getPortalList());
                            LibZebiIt.createTargetPortalGroup(newTpg);

                        }
                    }

                    /*
                     * Modifying Target in the end to mitigate consequences in case of exception while deleting and
                     * creating TPG.
                     */
                    for (ItTarget target : affectedTargetList) {
                        // Targets are modified one at a time. If one fails, targets already
                        // modified stay changed, and control jumps to the catch before CCR is
                        // updated.
                        LibZebiIt.modifyTarget(target, null);
                    }

                    if (!oldToNewTpgMap.isEmpty()) {
                        // Updating CCR only if needed.
                        embeddedUpgradeService.updateCCR();

                        logger.info("Corrected improper iscsi target portal groups: " + oldToNewTpgMap.keySet());
                    }
                }
            } catch (Exception e) {
                logger.error("Error while processing improper iscsi target portal groups.", e);
            }
        }

    }

    /**
     * Writes VERSION into the db_version row. If the table is missing the database cannot be
     * upgraded, so DBUpgradeException is thrown instead of creating the table. If no db_version
     * row exists, the UPDATE matches nothing and raises no error.
     */
    protected void upgradeSystemInfo() {
        String tableName = "skywalk_system_info";
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }
        String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='db_version'";
        jdbc.update(sql);
        logger.info("Table '{}' is upgraded.", tableName);
    }

}
