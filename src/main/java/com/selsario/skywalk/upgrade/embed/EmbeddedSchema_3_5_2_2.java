package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades DB schemas for Skywalk 3.5.2.2 release.
 */

public class EmbeddedSchema_3_5_2_2 extends AbstractEmbeddedDBUpgrade {
    public static final String VERSION = "3.5.2.2";
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_3_5_2_2.class);

    private final String[] upgradableVersions = {"3.5.0.2"};

    @Override
    public void upgrade() {
        // Any other previous version is only logged, and nothing is written.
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
     * The upgrade is the version update alone.
     */
    protected void upgradeDB() {
        upgradeSystemInfo();
    }

    /**
     * Throws DBUpgradeException when the system info table is missing; otherwise sets the
     * db_version row to VERSION.
     */
    protected void upgradeSystemInfo() {
        final String tableName = "skywalk_system_info";
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }

        String sql = new StringBuilder()
                .append("UPDATE ").append(tableName)
                .append(" SET value='").append(VERSION)
                .append("' WHERE name='").append("db_version").append("'")
                .toString();
        jdbc.update(sql);
        logger.info("Table '{}' is upgraded.", tableName);
    }

}
