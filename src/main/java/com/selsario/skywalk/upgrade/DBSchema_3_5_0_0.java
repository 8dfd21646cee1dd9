/*
 * Upgrades the application's database from one accepted earlier version to VERSION, and records
 * the new version once the work is done. upgrade() checks previousVersion and then upgradeDB()
 * runs a fixed list of steps in order. Those steps create tables, widen or add columns, copy old
 * event rows, seed roles, schedules and settings, and edit one ZFS user property on the system
 * pool. Most steps first check whether their table, column, index or row already exists, so a
 * repeated run skips work that is already done. Some steps log and swallow their errors, while
 * others let them reach the caller. restore() puts db_version back to previousVersion.
 */
package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.replication.portconfig.service.ReplicationPortConfigService;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class DBSchema_3_5_0_0 extends AbstractDBUpgrade {
	
	/**
	 * Written into the db_version row by upgradeSystemInfo and shown in the start-of-upgrade log
	 * line.
	 */
	public static final String VERSION = "3.5.0.0";
	private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_5_0_0.class);

	/**
	 * The only previous version that upgrade() accepts. getUpgradableVersions hands out this same
	 * array object.
	 */
	private final String[] upgradableVersions = new String[] { "3.0.1.0" };

	public DBSchema_3_5_0_0() {
		super();
	}

	@Override
	public void upgrade() {
		// Check previous version number is valid
		for(String v : upgradableVersions) {
			// previousVersion comes from the base class and must be non-null, because equals is
			// called on it.
			if(previousVersion.equals(v)){
				logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);

				upgradeDB();
				// The return means the unsupported-version message below is logged only when no
				// entry matched.
				return;
			}
		}
		// An unsupported version is only logged. Nothing is changed and no exception is raised, so
		// the caller cannot tell this apart from a successful run.
		logger.info("{} is not a supported version", previousVersion);
	}

	@Override
	public void restore() {
		String sql = "";

		try {
			// If the system info table is absent, restore does nothing.
			if (tableExists("skywalk_system_info")) {
				sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
				jdbc.update(sql, previousVersion);
			}
		} catch (Exception e) {
			// Rethrows unchanged, so a failed update reaches the caller.
			throw e;
		}
	}

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	/**
	 * The order matters. The event-time index needs the table that createNewSystemLogTable makes
	 * earlier. upgradeSystemInfo writes the new db_version near the end, so a step that throws
	 * before it leaves the stored version unchanged. Steps that catch their own exceptions let the
	 * chain carry on, while the others (for example initSMISConfigTable, upgradeUserAccount and
	 * initReplicationPopulateSchedules) stop it.
	 */
	protected void upgradeDB() {
		updateMachineAccount();
		updateUserAccount();
		initSMISConfigTable();
		createSNMPConfigTable();
		createNewSystemLogTable();
		createEventsConfigTables();
		createEventTimeIndexOnSystemEventLogTable();
		createEmailRecordTable();
		upgradeScheduler();
		initReplicationPopulateSchedules();
		upgradeCommonInfo();
		updateDefaultRole();
		upgradeUserAccount(); //adding last login in useraccount table
		deleteAnalyticsHistoryReports();
		addScheduleToAlertEmailPreferences();
		dropViewerPreferenceTable();
		upgradeDownloadTokenAndPathInfo();
		upgradeSystemInfo();
		upgradeAD(); //Update the IDMU flag in system pool's property (in case AD is configured with the Domain join)
	}
	
	/**
	 * Each of the three creators catches and logs its own failure, so one table failing does not
	 * stop the other two.
	 */
	private void createEventsConfigTables() {
		createEventStatusTable();
		createEventFrequencyTable();
		createEventProcessingDetailsTable();
	}

       /**
        * A missing useraccount table counts as a corrupt database and stops the upgrade. The added
        * last_login column has no default, so existing accounts get null.
        */
       protected void upgradeUserAccount() {
            String tableName = "useraccount";
		if (!tableExists(tableName)) {
			throw(new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist."));
		}
		
		String columnName = "last_login";
		if (!columnExists(tableName, columnName)) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " timestamp";
			jdbc.update(sql);
			logger.info("Table '{}' is upgraded.", tableName);
		}
	}

	private void createEventStatusTable() {
		try {
			String tableName = "event_status_config";
			if (!tableExists(tableName )) {
				// One row per event code, holding on/off flags for the three delivery channels.
				// event_code is the key, so each code has at most one row.
				String sql = "CREATE TABLE event_status_config(event_code varchar(64) primary key, " +
						"send_email boolean not null, " +
						"send_snmp boolean not null, " +
						"send_smis boolean not null" +
						")";
				jdbc.update(sql);
			} else {
				logger.warn("Table '{}' exists already", tableName);
			}
		} catch (Exception e) {
			logger.error(
					"Error in creating 'event_status_config' table. "
							+ e.getMessage());
		}
	}
	
	private void createEventFrequencyTable() {
		try {
			String tableName = "event_frequency_config";
			if (!tableExists(tableName)) {
				// The surrogate id lets one event code have several rows, for example one per
				// target or threshold property.
				String sql = "CREATE TABLE event_frequency_config(id bigserial primary key, " +
						"event_code varchar(64) not null, " +
						"event_target varchar(256), " +
						"threshold_property varchar(256), " +
						"email_frequency real , " +
						"snmp_frequency real , " +
						"smis_frequency real" +
						")";
				jdbc.update(sql);
				// Defaults are seeded only when the table is first created, so a rerun does not
				// insert them twice. If an insert fails, the catch below logs it and the table
				// keeps whatever rows went in before the failure.
				addDefaultValuesIntoEventTables();
			} else {
				logger.warn("Table '{}' exists already", tableName );
			}
		} catch (Exception e) {
			logger.error(
					"Error in creating 'event_frequency_config' table. "
							+ e.getMessage());
		}
	}
	
	private void addDefaultValuesIntoEventTables() {
		// Three fixed rows go in. Each applies to every target ('*'), has no threshold property
		// and has the same 1440 value on all three channel frequencies.
		String sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency) " +
				"values( 'IFS3406W34010', '*', null, 1440, 1440, 1440)";
		jdbc.update(sql);
		
		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency) " +
				"values( 'IFS3407W34011', '*', null, 1440, 1440, 1440)";
		jdbc.update(sql);
		
		sql = "INSERT into event_frequency_config(event_code,event_target,threshold_property,email_frequency,snmp_frequency,smis_frequency) " +
				"values( 'CTR3600W36004', '*', null, 1440, 1440, 1440)";
		jdbc.update(sql);
	}
	
	private void createEventProcessingDetailsTable() {
		try {
			String tableName = "event_processed_details";
			if (!tableExists(tableName)) {
				// Rows are keyed by event code plus target. Primary key columns are implicitly NOT
				// NULL in SQL, so target_entity must be set even though its declaration allows
				// null.
				String sql = "CREATE TABLE event_processed_details(" +
						"event_code varchar(64) not null, " +
						"target_entity varchar(256)," +
						" email_time timestamp, " +
						"snmp_time timestamp, " +
						"smis_time timestamp, " +
						"PRIMARY KEY(event_code, target_entity)" +
						")";
				jdbc.update(sql);
			} else {
				logger.warn("Table '{}' exists already", tableName);
			}
		} catch (Exception e) {
			logger.error(
					"Error in creating 'event_processed_details' table. "
							+ e.getMessage());
		}
	}
	
	/**
	 * There is no try/catch here, so a failed CREATE stops the rest of upgradeDB.
	 */
	private void initSMISConfigTable() {
		String tableName = "smis_server_config";
		if (!tableExists(tableName)) {
			String sql = "CREATE TABLE " + tableName + "(id bigserial PRIMARY KEY, default_pool varchar(1024), " +
					"default_project varchar(1024), " +
					"default_volume varchar(1024), " +
					"is_enabled boolean) ";
			jdbc.update(sql);
			logger.debug("Created {} in derby", tableName);
		} else {
			logger.warn("Table '{}' exists already", tableName );
		}
	}
	
	private void updateUserAccount() {
		String tableName = "useraccount";
		if (tableExists(tableName)) {
			// This runs on every upgrade where the table exists. Changing the type to the same
			// varchar(256) again has no further effect.
			String sql = "ALTER TABLE " + tableName + " ALTER COLUMN name type varchar(256)";
			jdbc.update(sql);
			logger.info("Table '{}' is upgraded to increase name column.", tableName);
		}
	}
	
	private void updateMachineAccount() {
		String tableName = "machine_account";
		if (tableExists(tableName)) {
			// Both peer columns are widened to varchar(256) in one statement.
			String sql = "ALTER TABLE " + tableName + " ALTER COLUMN peer_host_id type varchar(256), ALTER COLUMN my_host_name type varchar(256)";
			jdbc.update(sql);
		}
		
		String newColumn = "peer_zebi_name";
		// Only the first new column is checked. If it exists, none of the six ADD statements runs,
		// so the six columns are treated as one unit. A partial earlier run that added only some
		// of them would not be completed here.
		if (!columnExists(tableName, newColumn)) {
			String sql = "ALTER TABLE " + tableName + " ADD " + newColumn + " VARCHAR(128)";
			jdbc.update(sql);
			
			sql = "ALTER TABLE " + tableName + " ADD " + " peer_mgmt_ip VARCHAR(128)";
			jdbc.update(sql);
			
			sql = "ALTER TABLE " + tableName + " ADD " + "peer_mgmt_key VARCHAR(128)";
			jdbc.update(sql);
			
			sql = "ALTER TABLE " + tableName + " ADD " + "created_by VARCHAR(128)";
			jdbc.update(sql);
			
			sql = "ALTER TABLE " + tableName + " ADD " + "zebi_version VARCHAR(64)";
			jdbc.update(sql);
			
			sql = "ALTER TABLE " + tableName + " ADD " + "zebi_model VARCHAR(64)";
			jdbc.update(sql);
			
			logger.info("Table '{}' is upgraded with new columns peer_zebi_name peer_mgmt_ip peer_mgmt_key created_by.", tableName);
		}
	}

	/**
	 * Works as an upsert. queryForObject throws EmptyResultDataAccessException when no row
	 * matches, and that case is sent to the INSERT branch. If the name matches more than one row,
	 * Spring raises IncorrectResultSizeDataAccessException instead. That exception is not caught,
	 * so it goes to the caller.
	 */
	private void setCommonInfoTableValue(String name, String value){
		String tableName = "skywalk_common_info";

		try {
			String sql = "SELECT value FROM " + tableName + " WHERE name=?";

			jdbc.queryForObject(sql, String.class, name);
			sql = "UPDATE " + tableName + " SET value=? WHERE name=?";
			jdbc.update(sql, value, name);
		} catch (EmptyResultDataAccessException erdae) {
			String sql = "INSERT INTO " + tableName + " (name, value) VALUES (?,?)";
			jdbc.update(sql, name, value);
		}
	}

	/**
	 * Chooses the plain and secured replication ports from the union of all enabled port lists. It
	 * walks the sorted ports looking for the first pair of consecutive ports. Example: ports
	 * {8000, 8001, 9000} give plain 8000 and secured 8001. With no consecutive pair, plain ends up
	 * as the highest port and secured as the next highest: {8000, 8005, 9000} gives 9000 and 8005.
	 * A single port {8000} gives plain 8000 and secured 8001. No enabled ports means nothing is
	 * written.
	 */
	protected void upgradeCommonInfo() {
		String repPortTableName = "replication_targetport_config";
		if (!tableExists(repPortTableName)) return;
		
		int plainPort = 0;
		int securedPort = 0;
		String sql = "SELECT port_list FROM " + repPortTableName + " WHERE enabled = true";
		List<String> portsList = jdbc.query(sql, new RowMapper<String>() {
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return(rs.getString("port_list"));
			}
		});
		if (portsList == null) return;
		
		// A TreeSet removes duplicates across rows and keeps the ports in ascending order, which
		// the pair search below depends on.
		TreeSet<Integer> allPorts = new TreeSet<Integer>();
		for (String ports : portsList) {
			Set<Integer> portsSet = ReplicationPortConfigService.populatePortList(ports);
			// Rows whose port list gives back null from populatePortList are skipped.
			if (portsSet == null) continue;
			allPorts.addAll(portsSet);
		}
		
		Iterator<Integer> iter = allPorts.iterator();
		while (iter.hasNext()) {
			int p = iter.next();
			if (plainPort == 0) {
				plainPort = p;
			} else if (p == plainPort + 1) {
				securedPort = p;
				break;
			} else {
				// No consecutive pair yet, so the previous candidate becomes the secured port and
				// the current port becomes the new plain candidate.
				securedPort = plainPort;
				plainPort = p;
			}
		}
		if (plainPort != 0) {
			setCommonInfoTableValue("replication_plain_port", "" + plainPort);
			logger.info("Upgrade selects port {} for replication plain channel.", plainPort);
			// When only one port was found, secured defaults to the port after plain.
			if (securedPort == 0) securedPort = plainPort + 1;
		}
		if (securedPort != 0) {
			setCommonInfoTableValue("replication_secured_port", "" + securedPort);
			logger.info("Upgrade selects port {} for replication secured channel.", securedPort);
		}
	}
	
	/**
	 * Acts only when the old X86 installer path is still registered. It then deletes both old
	 * installer entries and registers the five new paths. After the delete, a rerun finds no old
	 * entry and returns straight away.
	 */
	private void upgradeDownloadTokenAndPathInfo() {
		String tableName = "download_token_and_path_info";
		String sql = "SELECT * FROM " + tableName + " WHERE download_path = ?";
		Object[] args = new Object[] { "/zebi/tdps/software/SelsarioDataProtectionSetupX86.exe" };
		List<Map<String,Object>> resultList = jdbc.queryForList(sql, args);
		if (resultList.isEmpty())
			return;
		
		sql = "DELETE FROM " + tableName + " WHERE download_path IN (?,?)";
		args = new Object[] {"/zebi/tdps/software/SelsarioDataProtectionSetupX86.exe", "/zebi/tdps/software/SelsarioDataProtectionSetupX64.exe"};
		jdbc.update(sql, args);
		
		updateDownloadTokenAndPathInfo("/zebi/apps/tdps/SelsarioDataProtectionSetupX86.exe");
		updateDownloadTokenAndPathInfo("/zebi/apps/tdps/SelsarioDataProtectionSetupX64.exe");
		updateDownloadTokenAndPathInfo("/zebi/apps/vaai-nas/tgl-vaai-nas-diskplugin.vib");
		updateDownloadTokenAndPathInfo("/zebi/apps/selsario-sra/Selsario-SRA-1.0.0.zip");
		updateDownloadTokenAndPathInfo("/zebi/opt/tomcat/webapps/zebi/mib/SELSARIO-MIB");
	}

	/**
	 * Missing system info stops the upgrade with DBUpgradeException. VERSION is a constant, so
	 * building the UPDATE by string concatenation always gives the same statement.
	 */
	protected void upgradeSystemInfo(){
		String tableName = "skywalk_system_info";
		if (!tableExists(tableName)) {
			throw(new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist."));
		}
		
		//Update Version
		String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='" + "db_version" + "'";
		jdbc.update(sql);

	    //Put unique controller_uuid if not there already
		sql = "SELECT * FROM " + tableName + " WHERE name = '" + "controller_uuid" + "'";
		List<Map<String,Object>> result = jdbc.queryForList(sql);
		// A controller UUID is added only if none exists. An existing identifier is never replaced
		// by a new random one.
		if (result.size() < 1) {
			String uuid = UUID.randomUUID().toString();
			sql = "INSERT INTO " + tableName  + "(name, value) VALUES ('"
					+ "controller_uuid" + "', '" + uuid + "' )";
			jdbc.update(sql);
			logger.info("Added controller_uuid to skywalk_system_info");
		}
		
		logger.info("Table '{}' is upgraded.", tableName);

	}
	
	private void createNewSystemLogTable() {
		try {
			String tableName = "system_event_log_if";
			if (!tableExists(tableName)) {
				// The new event log table replaces system_event_log. The data is copied in by
				// portData right after creation, and only then is the old table dropped.
				String sql = "CREATE TABLE " + tableName + "(id bigserial primary key, "
						+ "job_id varchar(128) unique, "
						+ "event_code varchar(26) not null, "
						+ "event_time timestamp, "
						+ "description varchar(512), "
						+ "log_message text, "
						+ "error_message varchar(512), "
						+ "collector_name varchar(64) not null, "
						+ "record_type varchar(256) not null, "
						+ "priority varchar(16) not null,"
						+ "state varchar(64) not null, "
						+ "sub_state varchar(64), "
						+ "result_type varchar(16) not null , "
						+ "target_entity varchar(256), "
						+ "event_viewed boolean, "
						+ "node_name varchar(32), "
						+ "extra_info varchar(1024)"
						+ ")";
				jdbc.update(sql);
				// The port runs only in the run that creates the table. If the copy fails, a later
				// run sees the table already there and does not try the port again.
				portData();
				logger.info("Table '{}' is upgraded.", tableName);
			} else {
				logger.warn("Table '{}' exists already", tableName);
			}
		} catch (Exception e) {
			logger.error(
					"Error in creating system_event_log_if table. "
							+ e.getMessage());
		}

	}

	/**
	 * Copies every old row through selRowMapper and insert. The old table is dropped only if the
	 * whole copy succeeded. A failed read (including a missing old table) or a failed insert
	 * leaves the old table in place. Rows already copied stay in the new table. A failed DROP is
	 * logged and does not stop the upgrade.
	 */
	private void portData() {
		boolean dropTable = true;

		try {
			String sql = "SELECT * FROM system_event_log";
			List<SystemEventLogIF> query = jdbc.query(sql, new selRowMapper());
			for (SystemEventLogIF systemEventLogIF : query) {
				insert(systemEventLogIF);
			}
		} catch (Exception e) {
			dropTable = false;
			logger.error(
					"Error while trying to port data from 'system_event_log' to 'system_event_log_if'",
					e);
		}

		if (dropTable) {
			try {
				jdbc.update("Drop table system_event_log");
			} catch (Exception ex) {
				logger.error("Unable to Drop table system_event_log", ex);
			}
		}
	}
	
	private void insert(SystemEventLogIF systemEventLogIF) {
		try {
			// The placeholder values in args must follow this column order. error_message comes
			// after event_viewed here, which differs from the order in the CREATE TABLE statement.
			String sql = "INSERT into system_event_log_if"
					+ "(job_id,"
					+ "event_code,"
					+ "event_time,"
					+ "description,"
					+ "log_message,"
					+ "collector_name,"
					+ "record_type,"
					+ "priority,"
					+ "state,"
					+ "sub_state,"
					+ "result_type,"
					+ "target_entity,"
					+ "event_viewed,"
					+ "error_message,"
					+ "node_name,"
					+ "extra_info"
					+ ") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			Object args[] = { systemEventLogIF.getJobId(), //job_id
					systemEventLogIF.getEventCode(),//event_code
					systemEventLogIF.getEventTime(), //event_time
					systemEventLogIF.getDescription(), //description
					systemEventLogIF.getLogMessage(), //log message
					systemEventLogIF.getCollectorName(), //collector name
					systemEventLogIF.getRecordType(), //record type
					systemEventLogIF.getPriority(), //priority
					systemEventLogIF.getState(), //state
					systemEventLogIF.getSubState(), //Substate
					systemEventLogIF.getResultType(), //resultType
					systemEventLogIF.getTargetEntity(), //target entity
					systemEventLogIF.isEventViewed(), //event_viewed
					systemEventLogIF.getErrorMessage(), //ERROR_MESSAGE
					systemEventLogIF.getNodeName() ,//NODE_NAME
					systemEventLogIF.getExtraInfo() //EXTRA_INFO
			};
			jdbc.update(sql, args);
		
		} catch(Exception e) {
			// A row that fails to insert is logged and the exception is rethrown, so the copy
			// stops and the old table is kept. The cause is logged only at debug level.
			logger.error("Error in inserting old table data to new table");
			logger.debug(e.getMessage());
			throw e;
		}
	}

	/**
	 * Reads the old table's columns and passes them to the helper, which builds the new record.
	 * JDBC getBoolean returns false for SQL NULL, so old rows with null flags arrive as false.
	 */
	private static class selRowMapper implements RowMapper<SystemEventLogIF> {
		public SystemEventLogIF mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			String collector_name = rs.getString("collector_name");
			String log_message = rs.getString("log_message");
			String severity = rs.getString("severity");
			boolean event_viewed = rs.getBoolean("event_viewed");
			String extra_info = rs.getString("extra_info");
			boolean is_error = rs.getBoolean("is_error");
			boolean is_completed = rs.getBoolean("is_completed");
			String target_entity = rs.getString("target_entity");
			Timestamp event_time = rs.getTimestamp("event_time");
			String record_error = rs.getString("record_error");
			String jobid = rs.getString("jobid");
			String record_type = rs.getString("record_type");
			String nodeName = rs.getString("nodename");
			
			SystemEventLogIF sevl = DBUpgradeHelper_3_5_0_0
					.convertSystemEventLogOldTableToNew(collector_name,
							log_message, severity, event_viewed, extra_info,
							is_error, is_completed, target_entity, event_time,
							record_error, jobid, record_type, nodeName);
			return sevl;
		}
	}
	
	private void createEventTimeIndexOnSystemEventLogTable() {
		final String tableName = "system_event_log_if";
		final String indexName = "index_event_time";
		// Created only when absent, so reruns skip it. This is not wrapped in try/catch, so if the
		// table was not created earlier the CREATE INDEX fails and the upgrade stops.
		if (!indexExists(tableName, indexName)) {
			String sql = "CREATE INDEX " + indexName + " ON " + tableName + " (event_time)";
			jdbc.update(sql);
		}
	}

	 private void upgradeScheduler() {
         String tableName = "scheduler";
         if (tableExists(tableName)) {
                 // With no WHERE clause, every scheduler row becomes active, including rows that
                 // were deliberately disabled.
                 String sql = "UPDATE " + tableName + " SET is_active = ? ";
                 jdbc.update(sql, new Object[] {true});
                 logger.info("Table '{}' is updated to set is_active to true.", tableName);
                 // Every row with the AlertCleaner token is removed, so that task no longer runs.
                 sql="delete from scheduler where token = 'AlertCleaner'";
                 jdbc.update(sql);
                 logger.info("Table '{}' is updated,  'AlertCleaner' Entry deleted.", tableName);
         }
 }
	 
	 private void createEmailRecordTable() {
			String tableName = "email_record";
			// There is no try/catch, so a failed CREATE stops the upgrade.
			if (!tableExists(tableName)) {
				// Create email record table
				String sql = "CREATE TABLE " + tableName + "(id bigserial primary key, " +
						"event_code varchar(20) not null, " +
						"event_time timestamp, " +
						"to_email text , " +
						"from_email text, " +
						"target_entity varchar(256)) ";
				jdbc.update(sql);
			} else {
				logger.warn("Table '{}' exists already", tableName );
			}
		}
	 
	private void createSNMPConfigTable() {
		String tableName = "snmp_service_config";
		if (!tableExists(tableName)) {
			// username is UNIQUE, so two rows cannot share an SNMP user name, while rows with no
			// username are allowed.
			String sql = "CREATE TABLE " + tableName + "(id bigserial PRIMARY KEY, "
					+ "is_enabled boolean, "
					+ "community_string varchar(128), "
					+ "username varchar(128) UNIQUE, "
					+ "password varchar(128), "
					+ "trap_listeners varchar(1024))";
			jdbc.update(sql);
			logger.debug("Created {} in derby", tableName);
		} else {
			logger.warn("Table '{}' exists already", tableName );
		}
	}
	
	private void initReplicationPopulateSchedules() {
		// The scheduler table must exist. No existence check is made, so a missing table makes the
		// query throw and the upgrade stop.
		String sql = "SELECT * FROM scheduler WHERE worker_type = 'ReplicationPopulate' and token = 'ReplicationPopulate'";
		List<Map<String,Object>> result = jdbc.queryForList(sql);
		// A ReplicationPopulate task is inserted only when none exists with that worker type and
		// token. It runs every 10 minutes, and next_time is set to the current time.
		if (result.size() < 1) {
			Calendar cal = Calendar.getInstance();
			Timestamp ts = new Timestamp(cal.getTimeInMillis());
			String sql2 = "INSERT INTO scheduler" + "(interval_type, minutes, worker_type, " +
						  "token, next_time, is_active, offset_minutes, hh, mm, day)" +
						  " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			batchArgs.add(new Object[]{"Minute", new Integer(10),
									   "ReplicationPopulate", "ReplicationPopulate", ts,
									   new Boolean(true), 0, 0, 0, null});
			logger.info("Inserted the new task to scheduler table: ReplicationPopulate.");
			jdbc.batchUpdate(sql2, batchArgs);
		}
	}
	
	/**
	 * Role 3 ('sra') and its six authority rows are created only when role 3 is missing. Role 2 is
	 * always renamed to 'replication'. Role 4 and its one wildcard authority are each added only
	 * if missing. The checks are separate, so role 4 can gain its authority even when the role row
	 * already existed. Every authority row inserted here uses owner_type 1.
	 */
	protected void updateDefaultRole() {
		String tableName = "role";
		String sql = "SELECT * FROM " + tableName + " WHERE id = 3";
		Long roleId = new Long(3);
		List<Map<String,Object>> result = jdbc.queryForList(sql);
		if (result.size() < 1) {
			sql = "INSERT INTO " + tableName + "(id, name, description) VALUES (?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			batchArgs.add(new Object[]{roleId, "sra", "Storage Replication Adapter Role"});
			jdbc.batchUpdate(sql, batchArgs);
			logger.info("Role 'sra' is created.");
			
			tableName = "authority";
			final String desc = "Storage Replication Adapter Permission";
			sql = "INSERT INTO " + tableName + "(owner_id, owner_type, feature, permission, description) VALUES (?, ?, ?, ?, ?)";
			batchArgs = new ArrayList<Object[]>();
			batchArgs.add(new Object[]{roleId, new Integer(1), "data/*/*/*", "*", desc});
			batchArgs.add(new Object[]{roleId, new Integer(1), "data_service/nfs/*", "*", desc});
			batchArgs.add(new Object[]{roleId, new Integer(1), "data_service/iscsi/*", "*", desc});
			batchArgs.add(new Object[]{roleId, new Integer(1), "data_service/fc/*", "*", desc});
			batchArgs.add(new Object[]{roleId, new Integer(1), "replication/*/*", "*", desc});
			batchArgs.add(new Object[]{roleId, new Integer(1), "network/*/*", "read", desc});
			jdbc.batchUpdate(sql, batchArgs);
			logger.info("Set default authorities for role 'sra'.");
		}
		
		sql = "UPDATE role SET name='replication',description='Replication' WHERE id=2";
		jdbc.update(sql);
		
		sql = "SELECT * FROM role WHERE id = 4";
		// roleId is switched to 4 here, and the authority insert further down depends on that
		// value.
		roleId = new Long(4);
		result = jdbc.queryForList(sql);
		if (result.size() < 1) {
			sql = "INSERT INTO role(id, name, description) VALUES (?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			batchArgs.add(new Object[]{roleId, "appliance", "Appliance Role"});
			jdbc.batchUpdate(sql, batchArgs);
			logger.info("Role 'appliance' is created.");
		}
		
		sql = "SELECT * FROM authority WHERE owner_id = 4";
		result = jdbc.queryForList(sql);
		if (result.size() < 1) {
			sql = "INSERT INTO authority(owner_id, owner_type, feature, permission, description) VALUES (?, ?, ?, ?, ?)";
			List<Object[]> batchArgs = new ArrayList<Object[]>();
			batchArgs.add(new Object[]{roleId, new Integer(1), "*", "*", "Appliance Permission"});
			jdbc.batchUpdate(sql, batchArgs);
			logger.info("Set default authorities for role 'appliance'.");
		}
		
		// Moves the reserved HA account onto role 4, whether or not role 4 was created in this
		// run.
		sql = "UPDATE useraccount_role SET role_id=4 WHERE useraccount_id in (SELECT id from useraccount WHERE name='account_reserved_for_zebi_ha')";
		jdbc.update(sql);
		
		// Strips role 2 of every authority whose feature is not exactly 'replication'. The role 3
		// rows added above belong to owner 3 and are not affected.
		sql = "DELETE FROM authority WHERE owner_id=2 AND owner_type=1 AND feature <> 'replication'";
		jdbc.update(sql);
	}
	
	private void deleteAnalyticsHistoryReports() {
		try {
			final File historyStore = new File("/ZebiSystem/system/analyticsHistoryStore");
			// Both the database rows and the history files are cleared only when the history store
			// directory exists. Errors are only logged. If the DELETE succeeds but cleaning the
			// directory fails, the rows are gone while the files remain.
			if (historyStore.exists()) {
				final String sql = "DELETE FROM analytics_history_requests";
				jdbc.update(sql);
				FileUtils.cleanDirectory(historyStore);
				logger.info("Previous analytics history reports are deleted.");
			}
		} catch(Exception e) {
			logger.error("Failed to delete previous analytics history reports.", e);
		}
		
	}
	
	private void addScheduleToAlertEmailPreferences() {
		logger.info("addScheduleToAlertEmailPreferences called ");
		String tableName = "alert_email_preferences";
		String columnName = "highest_priority";
		if (!columnExists(tableName, columnName)) {
			// Existing rows take the 'Low' default when the column is added.
			String sql = "ALTER TABLE " + tableName + " add " + columnName + " varchar(12) DEFAULT 'Low'";
			logger.info("sql: " + sql);
			jdbc.update(sql);
		}
	}
	
	private void dropViewerPreferenceTable() {
		String tableName = "viewerpreference";
		if (tableExists(tableName)) {
			String sql = "DROP TABLE " + tableName;
			jdbc.update(sql);
			logger.info("Dropped {} table.", tableName);
		}
	}

        /**
         * Appends an IDMU flag of false to the AD config user property, but only when the value
         * starts with DOMAIN and has exactly 9 '#'-separated fields. After the append there are 10
         * fields, so a rerun makes no further change. String.split drops trailing empty fields, so
         * a value ending in '#' has fewer fields and is left alone. Errors are logged and never
         * stop the upgrade, and the ZFS handle is released in finally.
         */
        private void upgradeAD() {
                ZFSObject zfsObject = null;
                try {
                    LibZFS libzfs = new LibZFS();
                    zfsObject = libzfs.open("ZebiSystem/system");
                    String propertyKey = "adconfig:com.selsario.active_directory.config";
                    String adConfigVal = zfsObject.getUserProperty(propertyKey);
                    logger.info("ad-config property: " + adConfigVal);
                    if (StringUtil.isEmpty(adConfigVal)) {
                        return;
                    }

                    String[] components = adConfigVal.split("#");
                    //Case when system pool is configured with Domain join
                    if (components[0].equals("DOMAIN") && components.length == 9) {
                        adConfigVal = adConfigVal.concat("#false");
                        zfsObject.setProperty(propertyKey, adConfigVal);
                        logger.info("IDMU flag is updated in system pool which is already configured with Active Directory (Domain).");
                        // The property is read back only so the stored value can be logged.
                        adConfigVal = zfsObject.getUserProperty(propertyKey);
                        logger.info("After ad-config Property set" + adConfigVal);
                    }
                } catch (Exception e) {
                    String error = "Error while upgrading the IDMU flag in system pool property (in case system pool is configured with Active Directory (Domain)).";
                    logger.error(error);
                    logger.debug(error, e);
                } finally {
                    if (zfsObject != null) {
                        zfsObject.dispose(); // close the ZFS handle
                    }
                }
           }	
	
	
}
