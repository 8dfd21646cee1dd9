package com.selsario.skywalk.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_5_2_2 extends AbstractDBUpgrade {
    public static final String VERSION = "3.5.2.2";
    private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_5_2_2.class);

    /**
     * Only a database at exactly this version is upgraded; any other version is logged and left
     * untouched.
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
        // Drops the whole system info table rather than reverting its version row; does nothing if
        // the table is absent.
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
        upgradeSystemInfo();
    }

    private void upgradeSystemInfo() {
        String tableName = "skywalk_system_info";
        // A missing table aborts the upgrade with DBUpgradeException, but a failed version update
        // is only logged.
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }
        try {
            String sql = "UPDATE " + tableName + " SET value='" + VERSION +
                    "' WHERE name='" + "db_version" + "'";
            jdbc.update(sql, new Object[0]);
        } catch (Exception e) {
            logger.error("Couldn't upgrade version of table '{}' ", tableName);
        }
        logger.info("Table '{}' is upgraded.", tableName);
    }

}
