package com.selsario.skywalk.upgrade;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_2_1_3_0 extends AbstractDBUpgrade
{
	public static final String VERSION = "2.1.3.0";
	private static final Logger logger = LoggerFactory.getLogger(DBSchema_2_1_3_0.class);
	/**
	 * Only exact string equality with this single entry triggers the upgrade.
	 * getUpgradableVersions() returns this same array object, so changing its contents from
	 * outside changes the check.
	 */
	private final String[] upgradableVersions = { "2.1.2.0" };

	@Override
	public void upgrade()
	{
		if (previousVersion.equals((upgradableVersions[0]))) {
			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else {
			logger.info("{} is not a supported version", previousVersion);
		}
	}
	
	@Override
	public void restore()
	{
		String sql = "";
		// Only the db_version row is reset; columns, tables and rows added by upgradeDB() stay in
		// place.
		if(tableExists("skywalk_system_info")) {
			sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
			jdbc.update(sql, previousVersion);
		}
	}

	@Override
	public String[] getUpgradableVersions()
	{
		return upgradableVersions;
	}

	protected void upgradeDB()
	{
		// initDownloadTokenAndPathInfoTable must run before addTdpsInfoToDownloadAndPathInfoTable,
		// which throws when the table is missing. upgradeSystemInfo runs last, so the version is
		// bumped only if every earlier step returned without throwing.
		AddIsManualColumnToUpgradeDownloadTrackingTable();
		initDownloadTokenAndPathInfoTable();
		addTdpsInfoToDownloadAndPathInfoTable();
		addVmwareSnapshotCleanerTask();
		upgradeSystemInfo();
	}

	private void addVmwareSnapshotCleanerTask() {
		Calendar cal = Calendar.getInstance();
		// Picks the next 23:00. At 23:30 the hour 23 is past 22, so a day is added and the run
		// lands tomorrow at 23:00:00.000. At 22:59 or 14:10 it stays today at 23:00.
		if (cal.get(Calendar.HOUR_OF_DAY) > 22) {
			cal.add(Calendar.DATE, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		String sql = "SELECT * FROM scheduler WHERE worker_type = 'VmwareSnapCleaner' and token = 'VmwareSnapCleaner'";
		List<Map<String, Object>> result = jdbc.queryForList(sql);
		// Inserts only when no row has this worker_type and token, so a rerun does not add a
		// second task.
		if (result.size() < 1) {
			Timestamp ts = new Timestamp(cal.getTimeInMillis());
			String sql2 = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			Calendar analyticsUploaderCal = Calendar.getInstance();
			analyticsUploaderCal.setTimeInMillis(ts.getTime());
			// hh and mm are read back from the same timestamp, so with the calendar set above they
			// come out as 23 and 0.
			int hour = analyticsUploaderCal.get(Calendar.HOUR_OF_DAY);
			int minutes = analyticsUploaderCal.get(Calendar.MINUTE);
			batchArgs.add(new Object[] { "Day", Integer.valueOf(0), "VmwareSnapCleaner", "VmwareSnapCleaner", ts, new Boolean(false), Integer.valueOf(0), Integer.valueOf(hour), Integer.valueOf(minutes), null});
			logger.info("Inserted the new task to scheduler table: VmwareSnapCleaner.");
			jdbc.batchUpdate(sql2, batchArgs);
		} 
	}

	private void addTdpsInfoToDownloadAndPathInfoTable()
	{
		if(!tableExists("download_token_and_path_info"))
		{
			throw new DBUpgradeException("Invalid Database: Table 'download_token_and_path_info' does not exist.");
		}
		
		// Two rows are sent, each in its own one-element batch; the list is cleared in between so
		// the second call carries only the 32-bit row.
		String sql = "INSERT INTO download_token_and_path_info(download_token, download_path) VALUES (?, ?)";
		List<Object[]> batchArgs = new ArrayList<Object[]>();
		//for 64 bit
		batchArgs.add(new Object[] { "f2264ad5-15e8-43f6-b5bd-ff3aec8eb734", "/zebi/tdps/software/SelsarioDataProtectionSetupX64.exe"});
		jdbc.batchUpdate(sql, batchArgs);
		batchArgs.clear();
		//for 32 bit
		batchArgs.add(new Object[] { "51b3edf0-0164-4173-ac71-d10534cd8a9f", "/zebi/tdps/software/SelsarioDataProtectionSetupX86.exe"});
		jdbc.batchUpdate(sql, batchArgs);
		logger.info("Added tdps download information to '{}' table", "download_token_and_path_info");
	}

	private void initDownloadTokenAndPathInfoTable()
	{
		if(!tableExists("download_token_and_path_info"))
		{
			String sql = "CREATE TABLE download_token_and_path_info(id bigserial PRIMARY KEY, download_token varchar(128)," 
					+ "download_path varchar(128))";
			jdbc.update(sql);
			logger.info("Table '{}' is created", "download_token_and_path_info");
		}
		else
		{
			logger.warn("Table '{}' exists already", "download_token_and_path_info");
		}
	}
	
	private void AddIsManualColumnToUpgradeDownloadTrackingTable()
	{
		String tableName ="upgrade_download_tracking";
		// Returns early when the column is present, so running this step again changes nothing.
		if(columnExists(tableName, "is_manual"))
		{
			return;
		}
		//Create column is_manual
		String sql = "ALTER TABLE " + tableName + " add IS_MANUAL BOOLEAN DEFAULT FALSE";
		jdbc.update(sql);
		//Set all values to false
		sql = "UPDATE " + tableName + " SET is_manual = ?";
		jdbc.update(sql, new Object[] { (Boolean)false});
		logger.info("Table '{}' is upgraded with new column 'is_manual'.", tableName);
	}
	
	protected void upgradeSystemInfo()
	{
		String tableName = "skywalk_system_info";
		if( !tableExists(tableName) )
		{
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		//upgrade DB version in skywalk_system_info
		String sql = "UPDATE " + tableName + " SET value='"+ VERSION 
				+ "' WHERE name='" + "db_version" + "'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}
}
