package com.selsario.skywalk.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_5_2_2 extends AbstractDBUpgrade {
    public static final String VERSION = "3.5.2.2";
    private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_5_2_2.class);

    /**
     * Versions this step accepts as a starting point; getUpgradableVersions returns this same
     * array.
     */
    private final String[] upgradableVersions = {"3.5.0.2"};

    @Override
    public void upgrade() {
        for (String v: upgradableVersions) {
            if (previousVersion.equals(v)) {
                logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
                upgradeDB();
                return;
            }
        }
        logger.info("{} is not a supported version", previousVersion);
    }

    @Override
    public void restore() {
        String sql = "";
        // Reverts the version row of the system info table to the previous version; does nothing if
        // the table is absent.
        if (tableExists("skywalk_system_info")) {
            sql = "UPDATE skywalk_system_info SET value=? WHERE name=?";
            jdbc.update(sql, new Object[]{previousVersion, "db_version"});
        }
    }

    @Override
    public String[] getUpgradableVersions() {
        return upgradableVersions;
    }

    protected void upgradeDB() {
        upgradeSystemInfo();
    }

    private void upgradeSystemInfo() {
        String tableName = "skywalk_system_info";
        // A missing table or a failed version update aborts the upgrade with DBUpgradeException.
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }
        try {
            // The version is concatenated into the statement, so no bind arguments are passed.
            String sql = "UPDATE " + tableName + " SET value='" + VERSION +
                    "' WHERE name='" + "db_version" + "'";
            jdbc.update(sql, new Object[0]);
        } catch (Exception e) {
            logger.error("Couldn't upgrade version of table '{}' ", tableName);
            throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "': " + e.getMessage());
        }
        logger.info("Table '{}' is upgraded.", tableName);
    }

}
