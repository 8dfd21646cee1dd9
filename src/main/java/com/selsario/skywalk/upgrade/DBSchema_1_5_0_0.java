package com.selsario.skywalk.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_1_5_0_0 extends AbstractDBUpgrade {

    public static final String VERSION = "1.5.0.0";

    private static final Logger logger = LoggerFactory.getLogger(DBSchema_1_5_0_0.class);

    private final String[] upgradableVersions = { "1.4.0.0" };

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
        // If skywalk_system_info is missing, no restore happens.
        if (tableExists("skywalk_system_info")) {
            sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
            jdbc.update(sql, previousVersion);
        }
    }

    @Override
    public String[] getUpgradableVersions() {
        return upgradableVersions;
    }

    protected void upgradeDB() {
        dropVtlConfig();
        // This should be called at last
        upgradeSystemInfo();
    }

    protected void upgradeSystemInfo() {
        String tableName = "skywalk_system_info";
        // A missing system info table aborts the upgrade with DBUpgradeException, after vtl_config
        // may already have been dropped.
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }

        String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='"
                + "db_version" + "'";
        jdbc.update(sql, new Object[0]);

        logger.info("Table '{}' is upgraded.", tableName);
    }

    private void dropVtlConfig() {
        String sql = "";
        // A database without vtl_config passes through this step unchanged.
        if (tableExists("vtl_config")) {
            sql = "DROP TABLE vtl_config";
            jdbc.update(sql, new Object[0]);
            logger.info("Dropped {}", "vtl_config");
        }
    }
}
