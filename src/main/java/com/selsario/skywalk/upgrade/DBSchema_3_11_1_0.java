package com.selsario.skywalk.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_11_1_0 extends AbstractDBUpgrade {
   
    public static final String VERSION = "3.11.1.0";
    
    private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_11_1_0.class);    
    
    // this version only checks against the previous version 3.11.0.0
    private final String[] upgradableVersions = new String[] { "3.11.0.0" };

    @Override
    public String[] getUpgradableVersions() {
        return upgradableVersions;
    }
    
    @Override
    public void restore() {
        // Only logs; nothing is rolled back.
        logger.info("{} is not a supported version", previousVersion);
    }


    @Override
    public void upgrade() {
        logger.info("********* ABOUT TO Upgrade Database from version {} to {}", previousVersion, VERSION);
        for (String v : upgradableVersions) {
            if (previousVersion.equals(v)) {
                logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
                upgradeDB();
                return;
            }
        }
        logger.info("{} is not a supported version", previousVersion);
    }
    
    // Any schema upgrade goes here, don't forget to update the system_info table
    protected void upgradeDB() {
        // 3.11.1.0
        upgradeDownloadTokenAndPathInfo3111();
        
        // must be at the end
        upgradeSystemInfo();
    }
    
    private void upgradeSystemInfo() {
        String tableName = "skywalk_system_info";
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }

        // A failed UPDATE is logged and fails the upgrade.
        try {
            String sql = "UPDATE " + tableName + " SET value='" + VERSION
                    + "' WHERE name='db_version'";
            jdbc.update(sql);
        } catch (Exception e) {
            logger.error("Couldn't upgrade version of table '{}' ", tableName, e);
            throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "'");
        }
        logger.info("Table '{}' is upgraded.", tableName);
    }
    
    private void upgradeDownloadTokenAndPathInfo3111() {
        // Any exception is caught here, so a token or path failure does not stop
        // upgradeSystemInfo() from writing the version.
        try {
            final String uri = "/zebi/apps/selsario-sra/IntelliFlash-Containerized-SRA-1.0.3.tar.gz";
            updateDownloadTokenAndPathInfo(uri);
        } catch (Exception ex) {
            logger.error("Failed to upgradeDownloadTokenAndPathInfo3111, for SRA Container Image", ex);
        }
    }
    
}
