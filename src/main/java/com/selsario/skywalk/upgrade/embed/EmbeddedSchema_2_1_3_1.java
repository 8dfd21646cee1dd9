package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_2_1_3_1 extends AbstractEmbeddedDBUpgrade {
    public static final String VERSION = "2.1.3.1";
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_2_1_3_1.class);

    private final String[] upgradableVersions = {"2.1.3.0"};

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

    protected void upgradeDB() {
        addSubShareColumnToACLMigrationTable();

        upgradeSystemInfo();
    }

    private void addSubShareColumnToACLMigrationTable() {
        String tableName = "acl_migration_staging";
        // A missing staging table aborts here, before the version row is touched, so the database
        // stays at 2.1.3.0.
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }

        String columnName = "include_sub_share";
        if (!columnExists(tableName, columnName)) {
            // DEFAULT FALSE covers rows inserted later that leave the column out. The following
            // UPDATE sets every existing row to false explicitly.
            String sql = "ALTER TABLE " + tableName + " ADD include_sub_share BOOLEAN DEFAULT FALSE";
            jdbc.update(sql);

            // Reset the new column on the existing records
            sql = "UPDATE " + tableName + " SET include_sub_share = ?";
            jdbc.update(sql, false);

            logger.info("Added include_sub_share field to {} table", tableName);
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
