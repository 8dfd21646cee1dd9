package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.upgrade.DBUpgradeException;
import com.selsario.solaris.lib.stmf.zbit.ItTarget;
import com.selsario.solaris.lib.stmf.zbit.ItTargetPortalGroupTag;
import com.selsario.solaris.lib.stmf.zbit.LibZebiIt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_2_1_2_1 extends AbstractEmbeddedDBUpgrade {
    public static final String VERSION = "2.1.2.1";
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_2_1_2_1.class);

    /**
     * The only version upgrade accepts, compared as element 0.
     */
    private final String[] upgradableVersions = {"2.1.2.0"};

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

    /**
     * The version write comes last, so a share-step exception leaves db_version at 2.1.2.0.
     */
    protected void upgradeDB() {
        updateVirtualServerAndVMWareVdiShareSyncProperty();

        removeUnsupportedTpgFromIscsiTarget();

        upgradeSystemInfo();
    }

    /**
     * Walks the projects under <pool>/Local. For each project whose purpose is virtual_server or
     * vmware_vdi, every child dataset of type filesystem makes sync inherited, which clears any
     * value set on the share itself. Projects with no purpose, or another purpose, are only
     * disposed.
     */
    protected void updateVirtualServerAndVMWareVdiShareSyncProperty() {
        LibZFS libzfs = new LibZFS();
        ZFSPool pool = null;
        ZFSObject poolZFSObject = null;
        try {
            pool = libzfs.getPool(poolName);
            if (pool != null) {
                /*
                 * Only pools managed by HAStoragePlus are processed.
				 */

                String cacheFile = pool.getProperty(zpool_prop_t.ZPOOL_PROP_CACHEFILE);
                // A pool with no cache-file value, or one that does not contain HAStoragePlus, is
                // skipped entirely.
                if (cacheFile != null) {
                    if (cacheFile.indexOf("HAStoragePlus") != -1) {
                        // The pool dataset is opened here and released in finally. The walk itself
                        // starts from the separately opened Local container.
                        poolZFSObject = libzfs.open(poolName);
                        if (poolZFSObject != null) {
                            ZFSObject containerZFSObject = libzfs.open(poolName + "/Local");
                            List<ZFSFileSystem> projectList = containerZFSObject.children(ZFSFileSystem.class);
                            for (ZFSObject project : projectList) {
                                String purpose = project.getUserProperty("com.selsario.zebi:purpose");
                                if (purpose != null) {
                                    if (purpose.equals("virtual_server") ||
                                            purpose.equals("vmware_vdi")) {
                                        List<ZFSObject> subProjects = project.filesystems();
                                        for (ZFSObject subProject : subProjects) {
                                            String type = subProject.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                                            // Children of any type other than filesystem keep
                                            // their sync setting, though every child handle is
                                            // still disposed.
                                            if ("filesystem".equals(type)) {
                                                subProject.inheritProperty("sync", false);
                                            }
                                            subProject.dispose();
                                        }

                                        logger.info("All the shares from the project '{}' are updated to inherit the '{}' property.",
                                                project.getName(), "sync");
                                    }
                                }
                                project.dispose();
                            }
                            containerZFSObject.dispose();
                        }
                    }
                }
            }

        } finally {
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
     * For ZebiSystem on an HA-ready node, collects the hostnames of LogicalHostname resources tied
     * to ipmp0 or mgmt0. It then removes every tag pointing at those addresses from each target
     * whose autobind is not disabled.
     */
    private void removeUnsupportedTpgFromIscsiTarget() {
        if (poolName.equals("ZebiSystem")) {
            if (!embeddedUpgradeService.isHAReady()) {
                logger.error("Not going to process the removal of unsupported tpg, from ipmp0/mgmt0, from default iscsi targets as the node is in non-ha mode..");
                return;
            }

            try {
                List<String> excludedIpGroups = Arrays.asList("ipmp0", "mgmt0");
                Set<String> excludedIps = new HashSet<String>();

                Map<String, Resource> resourceMap = embeddedUpgradeService.getResourceDao().getResourceMap();
                for (Resource resource : resourceMap.values()) {
                    // A substring match, so any resource type containing LogicalHostname
                    // qualifies. Each comma-separated description entry is split on '@'. Example:
                    // the entry "mgmt0@x" marks this resource's hostname as excluded, while an
                    // entry without exactly one '@' is ignored.
                    if (resource.getResourceType().indexOf("LogicalHostname") > -1) {
                        String[] descriptions = resource.getDescription().split(",");
                        for (String description : descriptions) {
                            String[] split = description.split("@");
                            if (split.length == 2) {
                                String ipGroup = split[0];
                                if (excludedIpGroups.contains(ipGroup)) {
                                    excludedIps.add(resource.getHostname());
                                }
                            }
                        }
                    }
                }

                /*
                 * If there is tpg getting published on mgmt0/ipmp0 as resource, then consider it.
                 */
                if (!excludedIps.isEmpty()) {
                    boolean updateCCR = false;
                    for (ItTarget target : LibZebiIt.listTarget()) {
                        if (IscsiTarget.AutobindOption.DISABLE.getCode() == target.getAutobind()) {
                            // Targets with autobind disabled are skipped.
                            continue;
                        }

                        List<ItTargetPortalGroupTag> excludedTpgTags = new ArrayList<ItTargetPortalGroupTag>();
                        List<ItTargetPortalGroupTag> tpgTagList = target.getTpgtList();
                        for (ItTargetPortalGroupTag tpgTag : tpgTagList) {
                            String[] split = tpgTag.getName().split(":");
                            String tpgIp = split[0];
                            if (excludedIps.contains(tpgIp)) {
                                excludedTpgTags.add(tpgTag);
                            }
                        }

                        /*
                         * If any tpg is getting removed, then update the CCR. If tpg list is empty, then set default
                         * autobind
                         */
                        if (tpgTagList.removeAll(excludedTpgTags)) {
                            // removeAll returns true only when a tag was removed, so targets with
                            // nothing to remove are not rewritten. A tag list left empty switches
                            // the target to the DEFAULT autobind code.
                            if (tpgTagList.isEmpty()) {
                                target.setAutobind((byte) IscsiTarget.AutobindOption.DEFAULT.getCode());
                            }

                            LibZebiIt.modifyTarget(target, null);
                            // Updating CCR only if needed.
                            updateCCR = true;
                        }
                    }
                    if (updateCCR) {
                        /* Updating CCR only if needed. */
                        embeddedUpgradeService.updateCCR();
                        logger.info("Unsupported tpg, from ipmp0/mgmt0, are removed from default iscsi targets.");
                    }
                }
            } catch (Exception e) {
                logger.error("Error while removing unsupoorted tpg from default iscsi targets.", e);
            }

        }
    }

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
