package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.security.util.StringEncryptor;
import com.selsario.skywalk.security.util.StringEncryptor_1_0_0_0;
import com.selsario.skywalk.security.util.StringEncryptor_2_0_0_0;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_2_0_0_0 extends AbstractDBUpgrade {

	/**
	 * Written into the db_version row by upgradeSystemInfo as the last step of upgradeDB.
	 */
	public static final String VERSION = "2.0.0.0";
	
	private static final Logger logger = LoggerFactory.getLogger(DBSchema_2_0_0_0.class);
	
	private StringEncryptor oldEncryptor;
	
	private StringEncryptor newEncryptor;
	
	/**
	 * upgrade compares only the first entry, so any other previous version is logged and the
	 * database is left unchanged.
	 */
	private final String [] upgradableVersions = {"1.5.0.0"};
	
	
	@Override
	public void upgrade ()
	{
		if (previousVersion.equals(upgradableVersions[0]))
		{
			// This must come before upgradeDB, because encryptMachineAccount and
			// migrateEmailSettingsFromPreviousSchema dereference both encryptor fields.
			initEncryptors();

			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else
		{
			logger.info("{} is not a supported version", previousVersion);
		}
	}
	
	@Override
	public void restore ()
	{
		String sql = "";
		// Only the db_version row is reset; if skywalk_system_info is missing, restore does
		// nothing.
		if (tableExists("skywalk_system_info"))
		{
			sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
			jdbc.update(sql, previousVersion);
		}
	}

	
	@Override
	public String[] getUpgradableVersions ()
	{
		return upgradableVersions;
	}

	
	/**
	 * initialize the old and the new string encryptor. 
	 */
	private void initEncryptors ()
	{
		String sql= "SELECT value FROM skywalk_system_info where name = ?";
		String passPhrase = jdbc.queryForObject(sql, String.class, "sys_encdec_pass_phrase");
		
		StringEncryptor_1_0_0_0 propEncryptor = new StringEncryptor_1_0_0_0();
		String oldPassPhrase = propEncryptor.decrypt(passPhrase);
		oldEncryptor = new StringEncryptor_1_0_0_0(oldPassPhrase);
		
		newEncryptor = new StringEncryptor_2_0_0_0();
	}
	
	
	/**
	 * updateRole and updateAuthority both work on role id 2. upgradeSystemInfo runs last, so
	 * db_version changes only after every earlier step has returned.
	 */
	protected void upgradeDB ()
	{
		updateRole();
		updateAuthority();
		restructureUserPreferenceTable();
		initAlertEmailPreferenceTable();
		encryptMachineAccount();
		migrateEmailSettingsFromPreviousSchema();
		initEmailLogTable();
		initVMWareServerConfigTable();
		initVMWareConfigRefreshTask();
		initCommonInfo();
		dropVtlConfig();
		dropDataCollectorStateTable();
		dropDataCollectorHistoryTable();
		deleteDataCollectorManagerFromScheduler();
		cleanupAnalyticsSessionCleaner();
		
		addViewedColumnToSystemEventLogTable();
		
		initAnalyticsHistoryDataCleanerTask();
		
		upgradeSystemInfo();
	}
	
	private void initAnalyticsHistoryDataCleanerTask ()
	{
		// first run at 23:00 today, or tomorrow if that hour has already started
		Calendar cal = Calendar.getInstance();
		// Example: at 22:59 the hour is 22, so the task runs today at 23:00; at 23:15 the hour is
		// 23, so the day moves forward and the task runs tomorrow at 23:00.
		if (cal.get(Calendar.HOUR_OF_DAY) > 22)
		{
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Timestamp ts = new Timestamp (cal.getTimeInMillis());

		String sql2 = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		List<Object []> batchArgs = new ArrayList<Object []>();

		// A daily interval with hh 23 and mm 0 matches ts; the task is inserted inactive.
		batchArgs.add(new Object[]{"Day", 0, "AnalyticsHistoryCleaner", "AnalyticsHistoryCleaner", ts, new Boolean(false), 0, 23, 0, null});
		logger.info("Inserted the new task to scheduler table: AnalyticsHistoryCleaner.");
		
		jdbc.batchUpdate(sql2, batchArgs);
	}
	
	private void encryptMachineAccount() 
	{
		String sql = "SELECT * FROM machine_account";
		List<Map<String, Object>> resultList =  jdbc.queryForList(sql);
		
		for(Map<String, Object> row : resultList)
		{
			Object id = row.get("id");
			String key = (String) row.get("shared_key");
			
			// Rows with a null id or an empty shared_key are skipped; every other key is decrypted
			// with the old scheme, re-encrypted with the new one and written back by its id.
			if(id != null && !StringUtil.isEmpty(key))
			{
				String oldKey = oldEncryptor.decrypt(key);
				String newKey = newEncryptor.encrypt(oldKey);
				jdbc.update("UPDATE machine_account SET shared_key = ? WHERE id = ?", newKey, id);
			}
		}
	}
	
	private void initCommonInfo()
	{
		if(!tableExists("skywalk_common_info"))
		{
			String sql = "CREATE TABLE skywalk_common_info(name varchar(256), value text)";
			jdbc.update(sql);
		}
	}
	

	
	private void addViewedColumnToSystemEventLogTable()
	{
		if (!columnExists("system_event_log", "event_viewed"))
		{
			// The new column defaults to false for later rows, and then every existing row is set
			// to true, so events logged before the upgrade count as viewed.
			String sql = "ALTER TABLE system_event_log add EVENT_VIEWED BOOLEAN DEFAULT 'f'";
			jdbc.update(sql);
			
			sql = "UPDATE system_event_log set EVENT_VIEWED = 't'";
			jdbc.update(sql);
		}
	}

	private void initVMWareConfigRefreshTask()
	{
		Calendar cal = Calendar.getInstance();
		// next_time is the moment of the upgrade, the interval is 30 minutes, and the task is
		// inserted inactive.
		Timestamp ts = new Timestamp (cal.getTimeInMillis());

		String sql2 = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		List<Object []> batchArgs = new ArrayList<Object []>();

		batchArgs.add(new Object[]{"Minute", new Integer(30) , "VMWareAccessService", "VMWareAccessService", ts, new Boolean(false), 0, 0, 0, null});
		logger.info("Inserted the new task to scheduler table: VMWareAccessService.");
		jdbc.batchUpdate(sql2, batchArgs);
	}

	
	private void cleanupAnalyticsSessionCleaner ()
	{
		String sql = "DELETE FROM scheduler where worker_type = ? and token = ?";
		jdbc.update(sql, "AnalyticsSessionCleaner", "AnalyticsSessionCleaner");
	}
	
	private void restructureUserPreferenceTable ()
	{
		// Any existing userpreference table is dropped along with its data before it is recreated.
		if(tableExists("userpreference"))
		{
			String sql = "DROP TABLE userpreference";
			jdbc.update(sql);
		}
		
		// Each account can hold one value per key, and its preferences are deleted with the
		// account through ON DELETE CASCADE.
		String sql = "CREATE TABLE userpreference (id bigserial PRIMARY KEY, useraccount_id bigint REFERENCES useraccount ON DELETE CASCADE, key varchar(128) not null, value text, format int, UNIQUE(useraccount_id, key))";
		jdbc.update(sql);

		// viewerpreference has the same shape as userpreference and is created without an
		// existence check.
		sql = "CREATE TABLE viewerpreference (id bigserial PRIMARY KEY, useraccount_id bigint REFERENCES useraccount ON DELETE CASCADE, key varchar(128) not null, value text, format int, UNIQUE(useraccount_id, key))";
		jdbc.update(sql);
	}
	
	private void deleteDataCollectorManagerFromScheduler ()
	{
		String sql = "DELETE FROM scheduler where worker_type = ? and token = ?";
		jdbc.update(sql, new Object [] {"DataCollectorManager", "DataCollectorManager"});
	}
	
	private void dropDataCollectorStateTable()
	{
		String tableName = "data_collector_state";
		String sql = "";
		if(tableExists(tableName))
		{
			sql = "DROP TABLE " + tableName;
			jdbc.update(sql);
			logger.info("Dropped {}", tableName);
		}
	}

	private void dropDataCollectorHistoryTable()
	{
		String tableName = "data_collector_history";
		String sql = "";
		if(tableExists(tableName))
		{
			sql = "DROP TABLE " + tableName;
			jdbc.update(sql);
			logger.info("Dropped {}", tableName);
		}
	}
	
	private void initVMWareServerConfigTable() 
	{
		String tableName = "vmware_server_config";
		if(!tableExists(tableName))
		{
			String sql = "CREATE TABLE " + tableName + "(id bigserial PRIMARY KEY, hostname varchar(256), username varchar(64), password varchar(64), vcenter boolean)";
			jdbc.update(sql);
		}
		else
		{
			logger.warn("Table '{}' exists already", tableName);
		}
	}

	private void initEmailLogTable()
	{
		String tableName = "email_log";
		if(!tableExists(tableName))
		{
			String sql = "CREATE TABLE " + tableName + "(id bigserial PRIMARY KEY, email_to varchar(2048), subject varchar(1024), content text, sent_date timestamp, source_component varchar(256))";
			jdbc.update(sql);
		}
		else
		{
			logger.warn("Table '{}' exists already", tableName);
		}
	}
	
	private void migrateEmailSettingsFromPreviousSchema() 
	{
		String sql = "SELECT * FROM email_server_config";
		List<Map<String, Object>> resultList =  jdbc.queryForList(sql);
		
		// Only the first row's password is re-encrypted; the UPDATE has no WHERE clause, so it
		// writes that value to every row. An empty table or an empty password leaves the table
		// unchanged.
		if(resultList.size()>0)
		{
			Map<String, Object> row = resultList.get(0);
			String password = (String) row.get("password");
			if(!StringUtil.isEmpty(password))
			{
				String oldpass = oldEncryptor.decrypt(password);
				String newpass = newEncryptor.encrypt(oldpass);
				
				jdbc.update("UPDATE email_server_config SET password = ?", newpass);
			}
		}
	}

	private void initAlertEmailPreferenceTable() 
	{
		String tableName = "alert_email_preferences";
		if(!tableExists(tableName))
		{
			// A newly created table is seeded with one row that has all four flags set to true; an
			// existing table is neither altered nor seeded.
			String sql = "CREATE TABLE " + tableName + "(id bigserial PRIMARY KEY, email_system_errors boolean, "
					+ "email_usage_reports boolean, email_usage_alerts boolean, send_usage_alert_only_once boolean)";
			jdbc.update(sql);
			
			sql = "INSERT INTO " + tableName + "(email_system_errors, email_usage_reports, email_usage_alerts, send_usage_alert_only_once) values (?,?,?,?)";
			List<Object []> batchArgs = new ArrayList<Object []>();
			batchArgs.add(new Object[]{new Boolean(true), new Boolean(true), new Boolean(true), new Boolean(true)});
			jdbc.batchUpdate(sql, batchArgs);
		}
		else
		{
			logger.warn("Table '{}' exists already", tableName);
		}
	}

	protected void upgradeSystemInfo ()
	{
		String tableName = "skywalk_system_info";
		if(!tableExists(tableName))
		{
			// Throwing here stops the upgrade before db_version is written, so the stored version
			// still reads as the old one.
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		
		String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='db_version'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}

    private void dropVtlConfig()
    {
        String tableName = "vtl_config";
        String sql = "";
        if (tableExists(tableName))
        {
            sql = "DROP TABLE " + tableName;
            jdbc.update(sql);
            logger.info("Dropped {}", tableName);
        }
    }
	
	protected void updateRole ()
	{
		String tableName = "role";
		if(!tableExists(tableName))
		{
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		
		// Role id 2 is renamed; updateAuthority grants its HA permission to the same id.
		String sql = "UPDATE " + tableName + " SET name='appliance',description='replication and ha' WHERE id=2";
		jdbc.update(sql);
		logger.info("role 'replication' has been renamed to 'appliance'");
	}
	
	
	protected void updateAuthority ()
	{
		final long role_id_appliance = 2;
		
		String tableName = "authority";
		if(!tableExists(tableName))
		{
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		
		String sql = "INSERT INTO authority(owner_id, owner_type, feature, permission, description) VALUES (?, ?, ?, ?, ?)";
		List<Object []> batchArgs = new ArrayList<Object []>();

		// Grants feature "ha" with permission "*" to owner id 2, the role renamed in updateRole.
		batchArgs.add(new Object[]{new Long(role_id_appliance), 1, "ha","*", "HA Permission"});
		jdbc.batchUpdate(sql, batchArgs);
		logger.info("add HA authorities for role 'appliance'");
	}
}
