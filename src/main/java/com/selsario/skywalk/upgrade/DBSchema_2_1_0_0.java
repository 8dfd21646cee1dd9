package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.monitoring.AlertSchedule;
import com.selsario.skywalk.notification.NotificationImportance;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade the database tables from 2.0.2.0 to 2.1.0.0
 *
 */
public class DBSchema_2_1_0_0 extends AbstractDBUpgrade {
	/**
	 * Value written into the db_version row by upgradeSystemInfo once every other step has run.
	 */
	public static final String VERSION = "2.1.0.0";
	private static final Logger logger = LoggerFactory.getLogger(DBSchema_2_1_0_0.class);
	/**
	 * upgrade() compares against the first element only, and getUpgradableVersions returns this
	 * same array object.
	 */
	private final String[] upgradableVersions = { "2.0.2.0" };

	@Override
	public void upgrade() {
		// equals is called on previousVersion, so it must be non-null by the time upgrade() runs.
		if (previousVersion.equals(upgradableVersions[0])) {
			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else {
			// An unsupported version is only logged: nothing changes and no exception is thrown.
			logger.info("{} is not a supported version", previousVersion);
		}
	}

	@Override
	public void restore() {
		// Restoring resets only the recorded version; tables, columns and rows added by upgradeDB
		// are left in place.
		String sql = "";

		if (tableExists("skywalk_system_info")) {
			sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
			jdbc.update(sql, previousVersion);
		}
	}

	@Override
	public String[] getUpgradableVersions() {
		return this.upgradableVersions;
	}

	/**
	 * Step order matters: the templates table is created before it is seeded, and the version is
	 * stamped last, so an exception in an earlier step leaves db_version at the old value.
	 */
	protected void upgradeDB() {
		this.initLastFMQueryTimeTable();
		this.initSnapshotRuleTemplatesTable();
		this.initWindowsServerTable();
		this.initWindowsServerRefreshTask();
		this.createDefaultSnapshotRuleTemplates();
		this.addIsErrorColumnToSystemEventLogTable();
		this.addIsCompletedJobIdToSystemEventLogTable();
		this.addNodeNameAndLocalFlagToSystemEventLogTable();
		this.addScheduleToAlertEmailPreferences();
		this.initAlertCleaner();
		this.initAutoUprgadeDownloaderTask();
		this.initUpgradeDownloadTrackingTable();
		this.initDailySchedules();
		this.createSystemEventTime();
		this.addUpgradeToAuthority();
		this.dropEmailLogTable();
		this.addEmailRelatedColumnsToSystemEventLogTable();
		this.cleanupViewerPreferenceForSpaceUsageTrend();
		this.upgradeSystemInfo(); // keep upgradeSystemInfo at the end
	}

	private void initDailySchedules() {
		Calendar cal = Calendar.getInstance();

		// Targets the next 23:00. At 23:40 the hour is 23, so the date moves to tomorrow; at 22:59
		// it stays today. At exactly 23:00 it also moves to tomorrow.
		if (cal.get(Calendar.HOUR_OF_DAY) > 22) {
			cal.add(Calendar.DATE, 1);
		}

		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		String query = "SELECT count(*) FROM scheduler WHERE token=?";
		boolean entryExists = jdbc.queryForInt(query, "DailyScheduledService") > 0;

		if (!entryExists) {
			Timestamp ts = new Timestamp(cal.getTimeInMillis());
			String sql = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			// Row fields: daily interval, minutes 0, worker and token both the task name,
			// inactive, offset 0, run at 23:00, no day.
			batchArgs.add(new Object[] { "Day", 0, "DailyScheduledService",
					"DailyScheduledService", ts, new Boolean(false), new Integer(0), new Integer(23),
					new Integer(0), null });
			// The log line comes before batchUpdate, so it is written even if the insert then
			// fails.
			logger.info("Inserted the new task to scheduler table: {}.", "DailyScheduledService");
			jdbc.batchUpdate(sql, batchArgs);
		}
	}

	private void cleanupViewerPreferenceForSpaceUsageTrend() {
		// The deletes run on every call and match nothing once the keys are gone.
		String sql = "DELETE FROM viewerpreference where key = 'zebi-spaceusage-monitor'";
		jdbc.update(sql);

		sql = "DELETE FROM viewerpreference where key = 'zebi-spaceusage-monitor-history'";
		jdbc.update(sql);
	}

	private void addScheduleToAlertEmailPreferences() {
		String tableName = "alert_email_preferences";

		if (!columnExists(tableName, "schedule")) {
			// New rows take the code of AlertSchedule.MONTH as their default schedule.
			String sql = "ALTER TABLE " + tableName + " add schedule SMALLINT DEFAULT " + AlertSchedule.MONTH.code;
			jdbc.update(sql);
		}
	}

	private void initAlertCleaner() {
		Calendar cal = Calendar.getInstance();

		// Targets the first of a month, keeping the current hour. On 31 January, adding a month
		// gives 28 or 29 February, and setting the date then gives 1 February. On the 1st, it
		// stays today.
		if (cal.get(Calendar.DATE) > 1) {
			cal.add(Calendar.MONTH, 1);
		}

		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		String query = "SELECT count(*) FROM scheduler WHERE token=?";
		boolean entryExists = jdbc.queryForInt(query, "AlertCleaner") > 0;

		if (!entryExists) {
			Timestamp ts = new Timestamp(cal.getTimeInMillis());
			String sql = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			// Stored with interval "Week", hh and mm 0, and inactive, with next_time set to the
			// computed first of the month.
			batchArgs.add(new Object[] { "Week", 0, "AlertCleaner", "AlertCleaner",
					ts, new Boolean(false), new Integer(0), new Integer(0), new Integer(0), null });
			logger.info("Inserted the new task to scheduler table: {}.", "AlertCleaner");
			jdbc.batchUpdate(sql, batchArgs);
		}
	}

	private void createSystemEventTime() {
		// bigserial gives an auto-incrementing PostgreSQL key.
		if (!tableExists("system_event_time")) {
			String sql = "CREATE TABLE system_event_time(id bigserial PRIMARY KEY, "
					+ "event_name varchar(256), " + "event_time timestamp, " + "event_desc text)";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", "system_event_time");
		}
	}

	private void addEmailRelatedColumnsToSystemEventLogTable() {
		String tableName = "system_event_log";

		// All three email columns hinge on email_sent alone. If email_sent exists, email_sent_to
		// and email_sent_time are not checked.
		if (!columnExists(tableName, "email_sent")) {
			String sql = "ALTER TABLE " + tableName + " add email_sent BOOLEAN";
			jdbc.update(sql);
			// Existing rows get email_sent false, so older events start out unsent rather than
			// null.
			sql = "UPDATE " + tableName + " SET email_sent='f'";
			jdbc.update(sql);

			sql = "ALTER TABLE " + tableName + " add email_sent_to varchar(512)";
			jdbc.update(sql);
			sql = "ALTER TABLE " + tableName + " add email_sent_time timestamp";
			jdbc.update(sql);
		}
	}

	private void dropEmailLogTable() {
		// Runs before the email columns are added to system_event_log.
		if (tableExists("email_log")) {
			String sql = "DROP TABLE email_log";
			jdbc.update(sql);
		}
	}

	private void addNodeNameAndLocalFlagToSystemEventLogTable() {
		String tableName = "system_event_log";
		// The lowercase check matches the uppercase unquoted DDL because PostgreSQL folds unquoted
		// identifiers to lowercase. Existing rows get TRUE from the default.
		if (!columnExists(tableName, "is_local_event")) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN IS_LOCAL_EVENT BOOLEAN DEFAULT TRUE";
			jdbc.update(sql);
		}

		if (!columnExists(tableName, "nodename")) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN NODENAME VARCHAR(64)";
			jdbc.update(sql);
		}
	}

	private void initUpgradeDownloadTrackingTable() {

		// Created empty; no rows are seeded here.
		if (!tableExists("upgrade_download_tracking")) {
			String sql = "CREATE TABLE upgrade_download_tracking"
					+ "(id bigserial PRIMARY KEY, " + "version varchar(128), " + "upgradable_from varchar(256), "
					+ "is_completed boolean, " + "upgrade_folder_path varchar(256))";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", "upgrade_download_tracking");
		}
	}

	private void initAutoUprgadeDownloaderTask() {
		// Same 23:00 targeting as initDailySchedules: after 22:59 the first run is tomorrow at
		// 23:00.
		Calendar cal = Calendar.getInstance();

		if (cal.get(Calendar.HOUR_OF_DAY) > 22) {
			cal.add(Calendar.DATE, 1);
		}

		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		String query = "SELECT count(*) FROM scheduler WHERE token=?";
		boolean entryExists = jdbc.queryForInt(query, "AutoUpgradeDownloader") > 0;

		if (!entryExists) {
			Timestamp ts = new Timestamp(cal.getTimeInMillis());
			String sql = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			batchArgs.add(new Object[] { "Day", 0, "AutoUpgradeDownloader",
					"AutoUpgradeDownloader", ts, new Boolean(false), new Integer(0), new Integer(23),
					new Integer(0), null });
			logger.info("Inserted the new task to scheduler table: {}.", "AutoUpgradeDownloader");
			jdbc.batchUpdate(sql, batchArgs);
		}
	}

	private void addIsCompletedJobIdToSystemEventLogTable() {
		String tableName = "system_event_log";
		if (!columnExists(tableName, "is_completed")) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN IS_COMPLETED BOOLEAN";
			jdbc.update(sql);
		}

		if (!columnExists(tableName, "jobid")) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN JOBID VARCHAR(64)";
			jdbc.update(sql);
		}

		// Runs on every call, not only when the column is added, so every existing row is marked
		// completed each time.
		String sql = "UPDATE " + tableName + " SET IS_COMPLETED = TRUE";
		jdbc.update(sql);
	}

	private void addIsErrorColumnToSystemEventLogTable() {
		String tableName = "system_event_log";

		// Only when is_error is newly added, every existing row is marked as an error with
		// severity set to the string form of NotificationImportance.HIGH.
		if (!columnExists(tableName, "is_error")) {
			String sql = "ALTER TABLE " + tableName + " add is_error BOOLEAN";
			jdbc.update(sql);
			sql = "UPDATE " + tableName + " SET is_error='t', severity = ?";
			jdbc.update(sql, NotificationImportance.HIGH.toString());
		}
	}

	/**
	 * Nothing is seeded if the table is missing. Sixteen templates (four LF, six FR, six VFR) are
	 * each inserted only if their suffix is absent. Arguments follow the column list, so LF-Day
	 * means a daily run at 21:15 keeping 30 snapshots in group Less-Frequent, with quiesce Off.
	 */
	private void createDefaultSnapshotRuleTemplates() {
		if (tableExists("snapshot_rule_templates")) {
			String sql = "INSERT INTO snapshot_rule_templates"
					+ "(interval_type, minutes, offset_minutes, max_num_snapshots, hh, mm, day, group_name, suffix, quiesce) values(?,?,?,?,?,?,?,?,?,?)";
			if (!suffixExists("LF-Day")) {
				jdbc.update(sql, "Day", 0, 0, 30, 21, 15, null, "Less-Frequent",
						"LF-Day", "Off");
			}
			if (!suffixExists("LF-Week")) {
				jdbc.update(sql, "Week", 0, 0, 24, 21, 30, "Sunday", "Less-Frequent",
						"LF-Week", "Off");
			}

			if (!suffixExists("LF-Day-Qu")) {
				jdbc.update(sql, "Day", 0, 0, 30, 21, 15, null, "Less-Frequent+Quiesce",
						"LF-Day-Qu", "On");
			}
			if (!suffixExists("LF-Week-Qu")) {
				jdbc.update(sql, "Week", 0, 0, 24, 21, 30, "Sunday",
						"Less-Frequent+Quiesce", "LF-Week-Qu", "On");
			}
			if (!suffixExists("FR-Hour")) {
				jdbc.update(sql, "Hour", 0, 0, 24, 0, 0, null, "Frequent", "FR-Hour",
						"Off");
			}
			if (!suffixExists("FR-Day")) {
				jdbc.update(sql, "Day", 0, 0, 30, 22, 15, null, "Frequent", "FR-Day",
						"Off");
			}
			if (!suffixExists("FR-Week")) {
				jdbc.update(sql, "Week", 0, 0, 24, 22, 30, "Sunday", "Frequent",
						"FR-Week", "Off");
			}

			if (!suffixExists("FR-Hour-Qu")) {
				jdbc.update(sql, "Hour", 0, 0, 24, 0, 0, null, "Frequent+Quiesce",
						"FR-Hour-Qu", "On");
			}
			if (!suffixExists("FR-Day-Qu")) {
				jdbc.update(sql, "Day", 0, 0, 30, 22, 15, null, "Frequent+Quiesce",
						"FR-Day-Qu", "On");
			}
			if (!suffixExists("FR-Week-Qu")) {
				jdbc.update(sql, "Week", 0, 0, 24, 22, 30, "Sunday",
						"Frequent+Quiesce", "FR-Week-Qu", "On");
			}

			// Minute interval with minutes 12 and hh/mm 0, keeping 30 snapshots.
			if (!suffixExists("VFR-Minute")) {
				jdbc.update(sql, "Minute", 12, 0, 30, 0, 0, null, "Very-Frequent",
						"VFR-Minute", "Off");
			}
			if (!suffixExists("VFR-Day")) {
				jdbc.update(sql, "Day", 0, 0, 30, 23, 15, null, "Very-Frequent",
						"VFR-Day", "Off");
			}
			if (!suffixExists("VFR-Week")) {
				jdbc.update(sql, "Week", 0, 0, 24, 23, 30, "Sunday", "Very-Frequent",
						"VFR-Week", "Off");
			}

			if (!suffixExists("VFR-Minute-Qu")) {
				jdbc.update(sql, "Minute", 12, 0, 30, 0, 0, null,
						"Very-Frequent+Quiesce", "VFR-Minute-Qu", "On");
			}
			if (!suffixExists("VFR-Day-Qu")) {
				jdbc.update(sql, "Day", 0, 0, 30, 23, 15, null,
						"Very-Frequent+Quiesce", "VFR-Day-Qu", "On");
			}
			if (!suffixExists("VFR-Week-Qu")) {
				jdbc.update(sql, "Week", 0, 0, 24, 23, 30, "Sunday",
						"Very-Frequent+Quiesce", "VFR-Week-Qu", "On");
			}
		}
	}

	/**
	 * Guards the seeding against the unique constraint on suffix; counts rather than fetching the
	 * row.
	 */
	private boolean suffixExists(String suffix) {
		String query = "SELECT count(*) FROM snapshot_rule_templates WHERE suffix=?";
		return (jdbc.queryForInt(query, suffix) > 0);
	}

	private void initSnapshotRuleTemplatesTable() {
		// suffix is unique, which lets suffixExists treat a suffix as the template's identity.
		if (!tableExists("snapshot_rule_templates")) {
			String sql = "CREATE TABLE snapshot_rule_templates(id bigserial PRIMARY KEY, "
					+ "interval_type varchar(64), " + "minutes integer, " + "offset_minutes integer, "
					+ "max_num_snapshots integer, " + "hh integer, " + "mm integer, " + "day varchar(64), "
					+ "group_name varchar(64), " + "suffix varchar(64) unique, " + "quiesce varchar(64))";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", "snapshot_rule_templates");
		}
	}

	private void initLastFMQueryTimeTable() {
		if (!tableExists("last_fm_query_time")) {
			String sql = "CREATE TABLE last_fm_query_time(last_query_time timestamp)";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", "last_fm_query_time");
		}
	}

	private void initWindowsServerTable() {
		// The (hostname, port) constraint rejects a second row for the same server endpoint.
		if (!tableExists("windows_server_config")) {
			String sql = "CREATE TABLE windows_server_config(id bigserial PRIMARY KEY, "
					+ "hostname varchar(256), " + "port int, " + "username varchar(128), " + "password varchar(128), "
					+ "servertype int, " + "apptype bigint, " + "backuptype int, " + "enable boolean, "
					+ "description varchar(1024), " + "CONSTRAINT uniqueServer UNIQUE (hostname, port)" + ")";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", "windows_server_config");
		}
	}

	private void initWindowsServerRefreshTask() {
		Calendar cal = Calendar.getInstance();
		// Unlike the other tasks, next_time is the current moment with no rounding, and the row
		// runs every 30 minutes, inactive.
		Timestamp ts = new Timestamp(cal.getTimeInMillis());

		String sql = "SELECT count(*) FROM scheduler WHERE token=?";
		boolean entryExists = jdbc.queryForInt(sql, "WindowsAccessService") > 0;

		if (!entryExists) {
			sql = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			batchArgs.add(new Object[] { "Minute", new Integer(30),
					"WindowsAccessService", "WindowsAccessService", ts, new Boolean(false), new Integer(0),
					new Integer(0), new Integer(0), null });
			logger.info("Inserted the new task to scheduler table: {}.", "WindowsAccessService");
			jdbc.batchUpdate(sql, batchArgs);
		}
	}

	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		// A missing system info table aborts the upgrade with DBUpgradeException.
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		// VERSION is concatenated into the statement rather than bound as a parameter.
		String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='"
				+ "db_version" + "'";
		jdbc.update(sql);

		logger.info("Table '{}' is upgraded.", tableName);
	}

	private void addUpgradeToAuthority() {
		String tableName = "authority";
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}

		// The grant is owner_id 2, owner_type 1, feature "upgrade", permission "*". An identical
		// existing row makes the step return early.
		String query = "SELECT count(*) FROM " + tableName + " WHERE owner_id=? AND owner_type=? AND feature=? AND permission=?";
		if (jdbc.queryForInt(query, new Long(2), 1, "upgrade", "*") > 0) {
			return;
		}

		String sql = "INSERT INTO " + tableName + "(owner_id, owner_type, feature, permission, description)"
				+ " VALUES (?, ?, ?, ?, ?)";
		List<Object[]> batchArgs = new ArrayList<Object[]>();
		batchArgs.add(new Object[] { new Long(2), // Role ID
				1, // Role Owner
				"upgrade", "*", // grant all permissions
				"UPGRADE Permission" // description
		});

		jdbc.batchUpdate(sql, batchArgs);
		// Reached only after the insert batch completes.
		logger.info("add UPGRADE authorities for role 'appliance'");
	}
}
