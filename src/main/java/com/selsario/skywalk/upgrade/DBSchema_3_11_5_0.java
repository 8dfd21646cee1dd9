package com.selsario.skywalk.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_11_5_0 extends AbstractDBUpgrade {
   
    public static final String VERSION = "3.11.5.0";
    
    private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_11_5_0.class);    
    
    // this version only checks against the previous versions 3.11.2.0, 3.11.1.0 and 3.11.0.0
    private final String[] upgradableVersions = new String[] { "3.11.2.0", "3.11.1.0", "3.11.0.0" };

    @Override
    public String[] getUpgradableVersions() {
        return upgradableVersions;
    }
    
    @Override
    public void restore() {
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
    protected void upgradeDB()
    {
        // Must finish before upgradeSystemInfo(), because any failure here throws and leaves
        // db_version at its old value.
        alterUserAccountTable();
        
        // must be at the end
        upgradeSystemInfo();
    }
    
    private void upgradeSystemInfo() 
    {
        String tableName = "skywalk_system_info";
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }

        try {
            String sql = "UPDATE " + tableName + " SET value='" + VERSION
                    + "' WHERE name='db_version'";
            jdbc.update(sql);
        } catch (Exception e) {
            logger.error("Couldn't upgrade version of table '{}' ", tableName, e);
            throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "'.");
        }
        logger.info("Table '{}' is upgraded.", tableName);
    }
    
    private void alterUserAccountTable() 
    {
        try {
            addColumnsToUserAccountTable();
        } catch (Exception ex) {
            logger.error("Failed to alter useraccount table.", ex);
            // The cause is only logged; the thrown exception carries a fixed message.
            throw new DBUpgradeException("Failed to alter useraccount table.");
        }
    }
    
    private void addColumnsToUserAccountTable() 
    {
        String tableName = "useraccount";
        // The columns are added only when both are absent. If just one exists, nothing is added
        // and no error is raised, so a re-run is harmless.
        if (!columnExists(tableName, "isUsing2FA")
                && !columnExists(tableName, "secret")) {
            // String concatenation turns false and null into "DEFAULT false" and "DEFAULT null".
            // Both columns are added in one ALTER statement.
            String sql = "ALTER TABLE " + tableName+ " add column isUsing2FA bool DEFAULT " + false
                    + ", add column secret varchar(20) DEFAULT " + null;
            jdbc.update(sql);
            logger.info("Table '{}' is upgraded with new column 'isUsing2FA' and 'secret'.", tableName);
        }
    }
}
