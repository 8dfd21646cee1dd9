package com.selsario.skywalk.upgrade;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_10_1_0 extends AbstractDBUpgrade {
	public static final String VERSION = "3.10.1.0";
	private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_10_1_0.class);

	/**
	 * upgrade accepts only the versions listed here, and getUpgradableVersions returns this same
	 * array.
	 */
	private final String[] upgradableVersions = {"3.10.0.0"};
	
	public static final String CALLHOME_HEART_BEAT_SERVICE = "CallhomeHeartBeatService";
	
	@Override
	public void upgrade() {
		for (String v : this.upgradableVersions) {
			if (this.previousVersion.equals(v)) {
				logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
				upgradeDB();
				return;
			}
		}
		// Any other previous version is only logged; the database is left untouched and no
		// exception is raised.
		logger.info("{} is not a supported version", previousVersion);
	}

	@Override
	public void restore() {
		
	}

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}	
	
	/**
	 * The version stamp runs last, so db_version changes only if the two earlier steps did not
	 * throw.
	 */
	protected void upgradeDB() {
		updateCommunityString();
		updateCallhomeHeartBeatSchedule();
		upgradeSystemInfo();
	}
	
	private void updateCommunityString() {
		String tableName = "snmp_service_config";
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}

		try {
			// If user has already made changes (is_enabled == true) do not make this change. 
			String sql = "UPDATE " + tableName 
					+ " SET community_string = ''"
					+ " WHERE is_enabled = 'f' AND community_string = 'public'";
			
			// Only rows that are still disabled and still hold 'public' are blanked. A row the
			// user enabled or edited matches nothing, so a count of 0 just means there was nothing
			// to change.
			int count = jdbc.update(sql);
			if (count > 0) {
				logger.info("SNMP Community string updated.");
			} else {
				logger.info("No changes made to SNMP Community string.");
			}		
		} catch (Exception e) {
			logger.error("Couldn't update community string. : {}", e.getLocalizedMessage());
		}

	}
				
	private void updateCallhomeHeartBeatSchedule() {
		// Starts from today's midnight in the local time zone. Seconds and milliseconds are not
		// reset, so the current ones carry over into the stored next_time.
		Calendar calMidnight = Calendar.getInstance();
		calMidnight.set(Calendar.HOUR_OF_DAY, 0);
		calMidnight.set(Calendar.MINUTE, 0);
		
		Random random = new Random();
		int randomMinutes = random.nextInt(1440); // max number of minutes in 24 hours
		// For example, at 14:30 a random value of 600 gives 10:00 today. That time has passed, so
		// the check below moves it to 10:00 tomorrow, and hh and mm become 10 and 0.
		calMidnight.add(Calendar.MINUTE, randomMinutes);

		Calendar cal = Calendar.getInstance();
		if (cal.getTimeInMillis() > calMidnight.getTimeInMillis()) {
			calMidnight.add(Calendar.DAY_OF_MONTH, 1);
		}
		long nextTimeMillisecs = calMidnight.getTimeInMillis();
		int hour = calMidnight.get(Calendar.HOUR_OF_DAY);
		int minutes = calMidnight.get(Calendar.MINUTE);
				
		// The heart beat service has already been added, do not add this again.
		String query = "SELECT count(*) FROM scheduler WHERE token=?";
		// The token column is the idempotence key, so rerunning the upgrade never adds a second
		// heartbeat row.
		boolean entryExists = jdbc.queryForInt(query, new Object[] { CALLHOME_HEART_BEAT_SERVICE }) > 0;	
		
		if (!entryExists) {
			String sql = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			// The values line up with the column list: a "Day" interval, minutes 0, worker type
			// and token both the service name, active, offset 0, the randomised hh and mm, and a
			// null day.
			batchArgs.add(new Object[] { "Day", 0, CALLHOME_HEART_BEAT_SERVICE, CALLHOME_HEART_BEAT_SERVICE, nextTimeMillisecs, true, 0, hour, minutes, null });
			logger.info("Inserted the new task to scheduler table: {}.", CALLHOME_HEART_BEAT_SERVICE);
		
			jdbc.batchUpdate(sql, batchArgs);
		} else {
			logger.info("{} task already present in scheduler table.", CALLHOME_HEART_BEAT_SERVICE);
		}
	}
	
	/**
	 * Throws if skywalk_system_info is missing or the UPDATE fails.
	 */
	private void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		// A missing table and a failed UPDATE both throw DBUpgradeException, so the upgrade stops
		// instead of reporting success.
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		try {
			String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='" + "db_version" + "'";
			jdbc.update(sql);
		} catch (Exception e) {
			logger.error("Couldn't upgrade version of table '{}' ", tableName);
			throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "': " + e.getLocalizedMessage());
		}
		logger.info("Table '{}' is upgraded.", tableName);
	}
}
