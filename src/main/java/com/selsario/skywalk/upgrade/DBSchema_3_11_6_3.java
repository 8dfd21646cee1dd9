package com.selsario.skywalk.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_11_6_3 extends AbstractDBUpgrade 
{
    
    public static final String VERSION = "3.11.6.3";
    
    private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_11_6_3.class);    
    
    // this version only checks against the previous versions 3.11.5.0, 3.11.2.0, 3.11.1.0 and 3.11.0.0
    private final String[] upgradableVersions = new String[] { "3.11.5.0", "3.11.2.0", "3.11.1.0", "3.11.0.0" };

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
        // An exception from initLdapRootUsers() stops the method before upgradeSystemInfo(), so
        // the recorded version stays old.
        initLdapRootUsers();
        upgradeSystemInfo();
    }
    
    /**
     * ldap_root_users schema
     */
    protected void initLdapRootUsers() {
        try {
            // An existing table is left as it is, even if its columns differ from the ones below.
            if (!tableExists("ldap_root_users")) {
                String sql = "CREATE TABLE ldap_root_users"
                        + "(id bigserial PRIMARY KEY, username"
                        + " VARCHAR(128) UNIQUE NOT NULL, "
                        + "isusing2fa BOOLEAN DEFAULT FALSE, "
                        + "secret"
                        + " VARCHAR(20) DEFAULT NULL)";
                jdbc.update(sql);
                logger.info("schema for ldap_root_users table is successfully created");
            } else {
                logger.warn("Table '{}' exists already", "ldap_root_users");
            }
        } catch (Exception e) {
            // The error is logged with the exception and rethrown, so db_version does not
            // advance.
            logger.error("Couldn't create schema for table '{}' ", "ldap_root_users", e);
            throw new DBUpgradeException("Couldn't create schema for table 'ldap_root_users': " + e.getMessage());
        }
    }
    
    /**
     * A missing skywalk_system_info or a failed UPDATE aborts with DBUpgradeException.
     */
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
            throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "': " + e.getMessage());
        }
        logger.info("Table '{}' is upgraded.", tableName);
    }
    
}
