package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.service.cifsAutoHome.dto.AhConfig;
import com.selsario.skywalk.ssl.SslConstant;
import com.selsario.skywalk.upgrade.DBUpgradeException;
import com.selsario.solaris.lib.stmf.hbaapi.HbaPort;
import com.selsario.solaris.lib.stmf.hbaapi.LibHbaApi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_3_7_1_0 extends AbstractEmbeddedDBUpgrade {
    public static final String VERSION = "3.7.1.0";;
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_3_7_1_0.class);

    private final String[] upgradableVersions = { "3.7.0.0"};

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
        updateNpivResourceWWNN();
        upgradePool();
        deleteIntellicareCaCertificate();
        convertAutohomeUserQuotaTobytes();
        // Apart from a missing autohome share, no step above catches failures here, so an
        // exception leaves db_version at 3.7.0.0.
        upgradeSystemInfo();
    }

    private void updateNpivResourceWWNN() {
        Map<String, String> wwpnToWwnnMap = new HashMap<String, String>();
        LibHbaApi libhbaapi = LibHbaApi.getInstance();
        // Maps each target port's WWPN to its node WWN; if a WWPN appears twice, the last node WWN
        // wins.
        for (HbaPort port : libhbaapi.getHbaTargetPorts(true)) {
            wwpnToWwnnMap.put(port.getPortWWN(), port.getNodeWWN());
        }

        StringBuilder sb = new StringBuilder();

        // Each NPIV resource becomes one '#'-terminated entry: its WWPN, then :WWNN when one is
        // found, then ,member for each member. For example, WWPN p1 with node n1 and members m1
        // and m2 gives p1:n1,m1,m2#, and without a node WWN it gives p1,m1,m2#.
        for (Resource npiv : embeddedUpgradeService.getClusterService().getNpivPortListByPool(poolName)) {
            String wwpn = npiv.getNpivPortWWN();
            sb.append(wwpn);
            String wwnn = wwpnToWwnnMap.get(wwpn);
            // A WWPN with no matching target port only logs a warning; the resource row is left
            // unchanged, but its entry is still written to the property.
            if (StringUtil.isEmpty(wwnn)) {
                logger.warn("Unable to update npiv resource wwnn: resource={}, wwnn={}", npiv.getResourceName(), wwnn);
            } else {
                embeddedUpgradeService.getResourceDao().modifyNPIVPort(npiv.getResourceName(), "WWNN", wwnn);
                logger.info("Updated npiv resource wwnn: resource={}, wwnn={}", npiv.getResourceName(), wwnn);
                sb.append(":").append(wwnn);
            }
            for (String member : npiv.getNpivMembers()) {
                sb.append(",").append(member);
            }
            sb.append("#");
        }

        LibZFS libzfs = new LibZFS();
        ZFSObject z = null;
        try {
            z = libzfs.open(poolName);
            // The whole property is replaced, so a pool with no NPIV resources ends up with an
            // empty string.
            z.setProperty("com.selsario.zebi:default_npiv_ports", sb.toString());
        } finally {
            if (z != null) {
                z.dispose();
            }
            libzfs.dispose();
        }
    }

    private void upgradePool() {
        embeddedUpgradeService.upgradePool(poolName);
    }

    private void deleteIntellicareCaCertificate() {
        // The certificate is deleted only on the ZebiSystem pool, by passing a one-element alias
        // list.
        if (poolName.equals("ZebiSystem")) {
            embeddedUpgradeService.getSslService().deleteCaCertificates(Arrays.asList(new String[]{SslConstant.INTELLICARE_ALIAS.value}));
        }
    }

    private void convertAutohomeUserQuotaTobytes() {
        AhConfig ahConfig = embeddedUpgradeService.getSubProjectService().getAhDataset();
        // Only the pool named in the autohome config is converted; for any other pool, including a
        // config with a null pool name, the step returns at once.
        if (!poolName.equals(ahConfig.getPoolName())) {
            return;
        }
        String ahDatasetPath = ahConfig.getPoolName() + "/" + "Local" + "/" +
                ahConfig.getProjectName() + "/" + ahConfig.getDatasetName();
        LibZFS libzfs = new LibZFS();
        ZFSObject ahShare = null;
        try {
            try {
                // A failure to open the share is treated as the share being absent: it is logged
                // and the method returns, while the outer finally still disposes libzfs.
                ahShare = libzfs.open(ahDatasetPath);
            } catch (Exception e) {
                logger.info("Autohome share {} doesn't exists, cannot convert autohome share user quta to bytes.", ahDatasetPath);
                return;
            }
            String userQuota = ahShare.getUserProperty("com.selsario.zebi:ah_user_quota");
            // An unset quota or the literal none is left as it is, since there is no size to
            // convert.
            if (userQuota == null || "none".equals(userQuota)) {
                return;
            }
            // LibZFS.toSize parses the stored size string, and the byte count is written back into
            // the same property as a plain decimal string.
            long userQuotaInBytes = LibZFS.toSize(userQuota);
            ahShare.setProperty("com.selsario.zebi:ah_user_quota", String.valueOf(userQuotaInBytes));
            logger.info("Autohome share {} user quota is converted to bytes.", ahDatasetPath);
        } finally {
            if (ahShare != null) {
                ahShare.dispose();
            }
            libzfs.dispose();
        }
    }

    protected void upgradeSystemInfo()
    {
        String tableName = "skywalk_system_info";
        // Check if table exists
        if( !tableExists(tableName) ) {
            throw new DBUpgradeException("Invalid Database: Table '"+tableName+"' does not exist.");
        }

        String sql = "UPDATE "+tableName+" SET value='"+VERSION+"' WHERE name='"+"db_version"+"'";
        jdbc.update(sql);
        logger.info("Table '{}' is upgraded.", tableName);
        return;
    }
}
