package com.selsario.skywalk.upgrade;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class provides changes done to schema of database from VERSION 2.1.1.1(previous version)
 * to VERSION 2.1.2.0. This will be called when upgrading to this version.
 */
public class DBSchema_2_1_2_0 extends AbstractDBUpgrade {
	public static final String VERSION = "2.1.2.0";

	private static final Logger logger = LoggerFactory.getLogger(DBSchema_2_1_2_0.class);

	// List of all upgradable versions
	private final String[] upgradableVersions = {"2.1.1.1"};

	@Override
	public void upgrade() {
		// Only an exact match with the single listed version runs upgradeDB; any other version is
		// logged and skipped, with no exception thrown.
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
		if(tableExists("skywalk_system_info")) {
			sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
			jdbc.update(sql, previousVersion);
		}
	}

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	/**
	 * upgradeSystemInfo comes last, so the stored version changes only after the three schema and
	 * data steps return normally.
	 */
	protected void upgradeDB() {
		AddUpgradeTypeColumnToUpgradeDownloadTrackingTable();
		updateAlertCleaner();
		upgradeDefaultSnapshotRuleTemplates();
		upgradeSystemInfo();
	}

	private void upgradeDefaultSnapshotRuleTemplates(){
		if(tableExists("snapshot_rule_templates")) {
			// Every existing template is removed first, including any custom rows. On a normal
			// run, each suffixExists check that follows therefore finds nothing, and the table
			// ends with the 16 templates below.
			String sql = "DELETE FROM snapshot_rule_templates";
			jdbc.update(sql, new Object[0]);
			sql = "INSERT INTO snapshot_rule_templates(interval_type, minutes, offset_minutes, max_num_snapshots, hh, mm, day, group_name, suffix, quiesce) " +
					"values(?,?,?,?,?,?,?,?,?,?)";
			// Values in column order: interval_type, minutes, offset_minutes, max_num_snapshots,
			// hh, mm, day, group_name, suffix, quiesce. For example, DW-Day is a Day rule at 21:15
			// keeping 30 snapshots with quiesce Off, and DW-Week runs on Sunday at 21:30 keeping
			// 24.
			if(!suffixExists("DW-Day")) {
				jdbc.update(sql, new Object[] { "Day", 0, 0, 30, 21, 15, null,
						"Daily-Weekly", "DW-Day", "Off" });
			}
			if(!suffixExists("DW-Week")) {
				jdbc.update(sql, new Object[] { "Week", 0, 0, 24, 21, 30,
						"Sunday", "Daily-Weekly", "DW-Week", "Off" });
			}
			if(!suffixExists("DW-Day-Qu")) {
				jdbc.update(sql, new Object[] { "Day", 0, 0, 30, 21, 15, null,
						"Daily-Weekly+Quiesce", "DW-Day-Qu", "On" });
			}
			if(!suffixExists("DW-Week-Qu")) {
				jdbc.update(sql, new Object[] { "Week", 0, 0, 24, 21, 30,
						"Sunday", "Daily-Weekly+Quiesce", "DW-Week-Qu", "On" });
			}
			// Hour rules store hh and mm as 0 and a null day, and keep 24 snapshots.
			if(!suffixExists("HDW-Hour")) {
				jdbc.update(sql, new Object[] { "Hour", 0, 0, 24, 0, 0, null,
						"Hourly-Daily-Weekly", "HDW-Hour", "Off" });
			}
			if(!suffixExists("HDW-Day")) {
				jdbc.update(sql, new Object[] { "Day", 0, 0, 30, 22, 15, null,
						"Hourly-Daily-Weekly", "HDW-Day", "Off" });
			}
			if(!suffixExists("HDW-Week")) {
				jdbc.update(sql, new Object[] { "Week", 0, 0, 24, 22, 30,
						"Sunday", "Hourly-Daily-Weekly", "HDW-Week", "Off" });
			}
			if(!suffixExists("HDW-Hour-Qu")) {
				jdbc.update(sql, new Object[] { "Hour", 0, 0, 24, 0, 0, null,
						"Hourly-Daily-Weekly+Quiesce", "HDW-Hour-Qu", "On" });
			}
			if(!suffixExists("HDW-Day-Qu")) {
				jdbc.update(sql, new Object[] { "Day", 0, 0, 30, 22, 15, null,
						"Hourly-Daily-Weekly+Quiesce", "HDW-Day-Qu", "On" });
			}
			if(!suffixExists("HDW-Week-Qu")) {
				jdbc.update(sql, new Object[] { "Week", 0, 0, 24, 22, 30,
						"Sunday", "Hourly-Daily-Weekly+Quiesce", "HDW-Week-Qu", "On" });
			}
			// Minute rules carry minutes 30 and keep 30 snapshots, while hh and mm are 0.
			if(!suffixExists("TMDW-Minute")) {
				jdbc.update(sql, new Object[] { "Minute", 30, 0, 30, 00, 00,
						null, "30minutes-Daily-Weekly", "TMDW-Minute", "Off" });
			}
			if(!suffixExists("TMDW-Day")) {
				jdbc.update(sql, new Object[] { "Day", 0, 0, 30, 23, 15, null,
						"30minutes-Daily-Weekly", "TMDW-Day", "Off" });
			}
			if(!suffixExists("TMDW-Week")) {
				jdbc.update(sql, new Object[] { "Week", 0, 0, 24, 23, 45,
						"Sunday", "30minutes-Daily-Weekly", "TMDW-Week", "Off" });
			}
			if(!suffixExists("TMDW-Minute-Qu")) {
				jdbc.update(sql, new Object[] { "Minute", 30, 0, 30, 00, 00,
						null, "30minutes-Daily-Weekly+Quiesce", "TMDW-Minute-Qu",
						"On" });
			}
			if(!suffixExists("TMDW-Day-Qu")) {
				jdbc.update(sql, new Object[] { "Day", 0, 0, 30, 23, 15, null,
						"30minutes-Daily-Weekly+Quiesce", "TMDW-Day-Qu", "On" });
			}
			if(!suffixExists("TMDW-Week-Qu")) {
				jdbc.update(sql, new Object[] { "Week", 0, 0, 24, 23, 45,
						"Sunday", "30minutes-Daily-Weekly+Quiesce",
						"TMDW-Week-Qu", "On" });
			}
			logger.info("Table '{}' is upgraded.", "snapshot_rule_templates");
		}
	}

	private boolean suffixExists(String suffix) {
		String query = "SELECT count(*) FROM snapshot_rule_templates WHERE suffix=?";
		// Counts the rows with the given suffix; any count above zero means the template is
		// already present.
		return jdbc.queryForInt(query, new Object[]{suffix}) > 0;
	}

	private void updateAlertCleaner(){
		//If schedule of Alert Cleaner is on the basis of month, then take this value for Scheduler of Alert Cleaner
		String query = "SELECT schedule FROM alert_email_preferences";
		List<Map<String, Object>> result = jdbc.queryForList(query, new Object[0]);
		// Only the first preference row is read. An empty result throws IndexOutOfBoundsException,
		// and a null schedule or interval_type value throws NullPointerException from toString.
		String scheuleFromAEP = result.get(0).get("schedule").toString();

		query = "SELECT interval_type FROM scheduler WHERE token= 'AlertCleaner'";
		result = jdbc.queryForList(query, new Object[0]);
		String interval_type = result.get(0).get("interval_type").toString();
		// The row is rewritten only when the preference schedule is the string "2" and the
		// scheduler row is not already monthly, so rerunning the upgrade leaves it alone.
		if(scheuleFromAEP.equals("2") && !interval_type.equals("Month")) {
			Calendar cal = Calendar.getInstance();
			// This picks the first day of the next month, or today if today is already the 1st.
			// Example: on the 15th at 14:37 it yields the 1st of the next month at 14:00; on the
			// 1st at 09:20 it yields that same day at 09:00.
			if(cal.get(Calendar.DAY_OF_MONTH) > 1){
				cal.add(Calendar.MONTH, 1);
			}
			cal.set(Calendar.DAY_OF_MONTH, 1);
			// HOUR_OF_DAY is not reset, so next_time keeps the current hour even though hh is
			// stored as 0.
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Timestamp ts = new Timestamp(cal.getTimeInMillis());
			// The UPDATE selects rows by worker_type, while the lookup above matched on token.
			String sql = "UPDATE scheduler set interval_type=?, minutes=?, next_time=?, is_active=?, " +
					"offset_minutes=?, hh=?, mm=?, day=?, day_of_month=? where worker_type=?";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			batchArgs.add(new Object[]{"Month", 0, ts, new Boolean(false), 0, 0, 0, null, 1, "AlertCleaner"});
			jdbc.batchUpdate(sql, batchArgs);
			logger.info("Synchronized AlertCleaner schedule with Alert Email Preferences alert cleaner schedule.");
		}
	}

	private void AddUpgradeTypeColumnToUpgradeDownloadTrackingTable(){
		String tableName = "upgrade_download_tracking";
		if (!columnExists(tableName, "upgrade_type")) {
			// The DEFAULT fills every existing row with ZEBI as the column is added.
			String sql = "ALTER TABLE " + tableName + " add UPGRADE_TYPE VARCHAR(64) DEFAULT 'ZEBI'";
			jdbc.update(sql, new Object[0]);
			logger.info("Table '{}' is upgraded with new column 'upgrade_type'.", tableName);
		}
	}

	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if(!tableExists(tableName)) {
			// Thrown after the other steps have already run, leaving db_version at its old value.
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		// Update DB version. It will be updated on success.
		String sql = new StringBuilder().append("UPDATE ").append(tableName).append(" SET value='").
				append(VERSION).append("' WHERE name='").append("db_version").append("'").toString();
		jdbc.update(sql, new Object[0]);
		logger.info("Table '{}' is upgraded.", tableName);
	}
}
