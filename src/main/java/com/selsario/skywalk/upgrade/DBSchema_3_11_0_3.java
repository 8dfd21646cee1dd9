package com.selsario.skywalk.upgrade;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB schema upgrade for upgrading V3_11_0_0 to V3_11_0_3
 *
 */
public class DBSchema_3_11_0_3 extends AbstractDBUpgrade {
	public static final String VERSION = "3.11.0.3";
	private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_11_0_3.class);

	/**
	 * upgrade accepts only 3.11.0.0.
	 */
	private final String[] upgradableVersions = {"3.11.0.0"};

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
		logger.info("********* ABOUT TO Upgrade Database from version {} to {}", previousVersion, DBSchema_3_11_0_3.VERSION);
		for (String v : this.upgradableVersions) {
			if (this.previousVersion.equals(v)) {
				logger.info("Upgrade Database from version {} to {}", previousVersion, DBSchema_3_11_0_3.VERSION);
				upgradeDB();
				return;
			}
		}
		logger.info("{} is not a supported version", previousVersion);
	}

	protected void upgradeDB() {
		upgradeDownloadTokenAndPathInfo3110x();
		// Add default SMIS event filters
		upgradeDefaultEventFiltersForSmis();
		upgradeSystemInfo();
	}

	private void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		try {
			String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='" + "db_version" + "'";
			jdbc.update(sql);
		} catch (Exception e) {
			logger.error("Couldn't upgrade version of table '{}' ", tableName, e);
			// The original exception is attached with initCause, so callers see the underlying
			// database error in the stack trace and not just the message.
			DBUpgradeException ue = new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "'");
			ue.initCause(e);
			throw ue;
		}
		logger.info("Table '{}' is upgraded.", tableName);
	}

	private void upgradeDownloadTokenAndPathInfo3110x() {
		try {
			//Selsario SRA container image upgrade downloads paths
			updateDownloadTokenAndPathInfo("/zebi/apps/selsario-sra/IntelliFlash-Containerized-SRA-1.0.3.tar.gz");
		} catch (Exception ex) {
			logger.error("Failed to upgradeDownloadTokenAndPathInfo3111, for SRA Container Image", ex);
		}

	}

	public void updateEventFilter(String eventId, Boolean snmpEnabled, Boolean smisEnabled) {
		// The first placeholder logs whether jdbc is null, so a trace of true means the template
		// is missing.
		logger.trace("updateEventFilter, jdbc:{}, event:{} snmp:{} smis:{}", null==jdbc, eventId, snmpEnabled, smisEnabled);

		String sql = "SELECT * FROM notification_external_system_filter WHERE event_code = ?";
		Object[] args = new Object[] { eventId };
		List<Map<String, Object>> resultList = jdbc.queryForList(sql, args);

		// When an event code has no filter row, the event is skipped rather than inserted. An
		// unknown code in the list below therefore changes nothing and raises no error.
		if (resultList.isEmpty()) {
			// There is no entry for this event, so nothing needs to be updated.
			logger.debug("Entry for event id:{} doesn not exist in notification_external_system_filter table. Skipping.", eventId);
		} else {
			// Every row with this event code gets both flags set in one statement.
			sql =  "UPDATE notification_external_system_filter"
					+ " SET snmp_enabled  = ?" 
					+ " ,smis_enabled  = ? "
					+ " WHERE event_code  = ? ";
			args = new Object[] { snmpEnabled, smisEnabled, eventId };
			jdbc.update(sql, args);
		}
	}

	public void upgradeEventDefaultFilterData() {
		try {				
			// All 28 calls share one try block, so an exception on one event skips the remaining
			// events, and the error is only logged. Each listed event gets both flags set to true.
			updateEventFilter("HAV2801S28000",true,true);
			updateEventFilter("HAV2800S28001",true,true);
			updateEventFilter("NET5804S58004",true,true);
			updateEventFilter("NET5805E58005",true,true);
			updateEventFilter("FBR2400S24000",true,true);
			updateEventFilter("HST3000S30000",true,true);
			updateEventFilter("HST3001S30001",true,true);
			updateEventFilter("HST3002S30002",true,true);
			updateEventFilter("HST3003S30003",true,true);
			updateEventFilter("TGT5000S50000",true,true);
			updateEventFilter("TGT5001S50001",true,true);
			updateEventFilter("TGT5002S50002",true,true);
			updateEventFilter("TGT5003S50003",true,true);
			updateEventFilter("SVC6002S60005",true,true);
			updateEventFilter("SVC6002S60007",true,true);
			updateEventFilter("SNP4802S48009",true,true);
			updateEventFilter("VOL5400S54011",true,true);
			updateEventFilter("HAV2803I28003",true,true);
			updateEventFilter("HAV2803I28004",true,true);
			updateEventFilter("POL3802I38005",true,true);
			updateEventFilter("NET5807S58007",true,true);
			updateEventFilter("NET5808S58008",true,true);
			updateEventFilter("NET5809S58009",true,true);
			updateEventFilter("NET5810S58010",true,true);
			updateEventFilter("NET5813I58013",true,true);
			updateEventFilter("NET5814I58014",true,true);
			updateEventFilter("NET5815I58015",true,true);
			updateEventFilter("NET5816I58016",true,true);
			logger.info("Upgraded default event filters for notification_external_system_filter");
		} catch (Exception ex) {
			logger.error("Error while updating notification_external_system_filter table ",ex);
		}
	}

	private void upgradeDefaultEventFiltersForSmis() {
		try {
			upgradeEventDefaultFilterData();
		} catch (Exception ex) {
			logger.error("Failed to upgradeEventFiltersForSmis, default event filters", ex);
		}
	}
}
