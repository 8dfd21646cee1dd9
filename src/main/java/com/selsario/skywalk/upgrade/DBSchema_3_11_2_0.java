package com.selsario.skywalk.upgrade;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_11_2_0 extends AbstractDBUpgrade {
   
    public static final String VERSION = "3.11.2.0";
    
    private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_11_2_0.class);    
    
    // this version only checks against the previous versions 3.11.1.0 and 3.11.0.0
    private final String[] upgradableVersions = new String[] { "3.11.1.0", "3.11.0.0" };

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
        // A null previousVersion would throw here. A version that is not listed leaves the
        // database untouched apart from the log line.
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
        // This step swallows its own errors, so the version is still advanced when some filter
        // updates fail.
        upgradeDefaultEventFiltersTo3_11_2_0();
        
        // must be at the end
        upgradeSystemInfo();
    }
    
    private void upgradeSystemInfo() 
    {
        String tableName = "skywalk_system_info";
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }

        // A failed UPDATE is logged and rethrown, so the success message is logged only on success.
        try {
            String sql = "UPDATE " + tableName + " SET value='" + VERSION
                    + "' WHERE name='db_version'";
            jdbc.update(sql);
        } catch (Exception e) {
            logger.error("Couldn't upgrade version of table '{}' ", tableName, e);
            // The message carries the cause's message, while the cause itself goes only to the
            // log.
            throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "': " + e.getMessage());
        }
        logger.info("Table '{}' is upgraded.", tableName);
    }
    
    /**
     * Looks up rows by event code first, so a code with no row is skipped instead of running an
     * UPDATE. When rows exist, both flags are set on every row with that code.
     */
    public void updateEventFilter(String eventId, Boolean snmpEnabled, Boolean smisEnabled) {
        // The first argument logs whether jdbc is null (true means null), not the template itself.
        logger.trace("updateEventFilter, jdbc:{}, event:{} snmp:{} smis:{}", (null == jdbc), eventId, snmpEnabled, smisEnabled);
        String sql = "SELECT * FROM notification_external_system_filter WHERE event_code = ?";
        Object[] args = {eventId};
        // jdbc must be set before this call, or this line throws.
        List<Map<String, Object>> resultList = jdbc.queryForList(sql, args);
        if( resultList.isEmpty() ){
            logger.debug("Entry for event id:{} doesn not exist in notification_external_system_filter table. Skipping.", eventId);
            return;
        }
        sql = "UPDATE notification_external_system_filter SET "
                + "snmp_enabled  = ? ,"
                + "smis_enabled  = ?  "
                + "WHERE event_code  = ? ";
        args =  new Object[]{snmpEnabled, smisEnabled, eventId};
        jdbc.update(sql,args);
    }
    
    /**
     * Every listed code gets snmp and smis set to true. The first exception stops the remaining
     * codes and is only logged, and updates already made are not undone here.
     */
    public void upgradeEventDefaultFilterData() {
        try {
            updateEventFilter("HAV2801S28000", true, true);
            updateEventFilter("HAV2800S28001" , true, true);
            updateEventFilter("NET5804S58004" , true, true);
            updateEventFilter("NET5805E58005" , true, true);
            updateEventFilter("FBR2400S24000" , true, true);
            updateEventFilter("HST3000S30000" , true, true);
            updateEventFilter("HST3001S30001" , true, true);
            updateEventFilter("HST3002S30002" , true, true);
            updateEventFilter("HST3003S30003" , true, true);
            updateEventFilter("TGT5000S50000" , true, true);
            updateEventFilter("TGT5001S50001" , true, true);
            updateEventFilter("TGT5002S50002" , true, true);
            updateEventFilter("TGT5003S50003" , true, true);
            updateEventFilter("SVC6002S60005" , true, true);
            updateEventFilter("SVC6002S60007" , true, true);
            updateEventFilter("SNP4802S48009" , true, true);
            updateEventFilter("VOL5400S54011" , true, true);
            updateEventFilter("HAV2803I28003" , true, true);
            updateEventFilter("HAV2803I28004" , true, true);
            updateEventFilter("POL3802I38005" , true, true);
            updateEventFilter("NET5807S58007" , true, true);
            updateEventFilter("NET5808S58008" , true, true);
            updateEventFilter("NET5809S58009" , true, true);
            updateEventFilter("NET5810S58010" , true, true);
            updateEventFilter("NET5813I58013" , true, true);
            updateEventFilter("NET5814I58014" , true, true);
            updateEventFilter("NET5815I58015" , true, true);
            updateEventFilter("NET5816I58016" , true, true);
            logger.info("Upgraded default event filters for notification_external_system_filter");
        } catch (Exception ex) {
            logger.error("Error while updating notification_external_system_filter table ",
                    ex);
        }
    }
    
    /**
     * The version write in upgradeDB() follows this call, so the errors are caught rather than
     * propagated.
     */
    private void upgradeDefaultEventFiltersTo3_11_2_0() {
        try {
            upgradeEventDefaultFilterData();
        } catch (Exception ex) {
            logger.error("Failed to upgradeEventFiltersTo3_11_2_0, default event filters", ex);
        }
    }
}
