package com.selsario.skywalk.upgrade;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB schema upgrade from V3_10_1_0 to V3_11_0_0
 *
 */
public class DBSchema_3_11_0_0 extends AbstractDBUpgrade {
	public static final String VERSION = "3.11.0.0";
	private static final Logger logger = LoggerFactory.getLogger(DBSchema_3_11_0_0.class);

	/**
	 * upgrade accepts only 3.10.1.0.
	 */
	private final String[] upgradableVersions = {"3.10.1.0"};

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
		// This first line is logged on every call, including for an unsupported previous version.
		logger.info("********* ABOUT TO Upgrade Database from version {} to {}", previousVersion, DBSchema_3_11_0_0.VERSION);
		for (String v : this.upgradableVersions) {
			if (this.previousVersion.equals(v)) {
				logger.info("Upgrade Database from version {} to {}", previousVersion, DBSchema_3_11_0_0.VERSION);
				upgradeDB();
				return;
			}
		}
		logger.info("{} is not a supported version", previousVersion);
	}
	/**
	 * createKBArticleMap must run before insertKBArticleValues. If table creation fails it is only
	 * logged, and the insert step then throws because the table is missing. upgradeSystemInfo
	 * stays last so the version is written only after every step that can throw has passed.
	 */
	protected void upgradeDB() {
		createSyncRepPartnerTable();
		createSyncRepPoolPairTable();
		createSyncRepQuorumTable();
		createKBArticleMap();
		insertKBArticleValues();
		createHealthCheckTables();
		initNASAuditEventTable();
		upgradeDownloadTokenAndPathInfo311();
		addSMBServerModeFeatureProperty();
		upgradeSystemInfo();
	}
	/**
	 * Adds smb server mode feature property to skywalk common info table
	 */
	private void addSMBServerModeFeatureProperty() {
		try {
			String sql = "select * from skywalk_common_info where name = ?";
			// If a row with this name already exists, the method returns and keeps that row's
			// current value.
			List<Map<String, Object>> resultList = jdbc.queryForList(sql, "is_servermode_changed");
			if (!(resultList == null || resultList.isEmpty())) {
				return;
			}
			// The INSERT has no column list, so the name and the "false" value fill the table's
			// columns in their declared order.
			sql = "insert into skywalk_common_info values (?, ?)";
			jdbc.update(sql, "is_servermode_changed", "false");
			logger.info("Added smb server mode feature to common info");
		} catch ( Exception e ) {
				logger.error("Error adding default session timeouts to common info {}", e);
		}
	}

	private void createSyncRepPartnerTable() {
		String syncRepPartnerTable = "syncrep_partner";
		try {
			//check that table doesn't exists already
			if (!tableExists(syncRepPartnerTable)) {
				// partner_host_name is the primary key and partner_array_guid must be unique. The
				// bigserial id is not a key.
				String sql = "CREATE TABLE " + syncRepPartnerTable + "(id bigserial , partner_host_name varchar(256) PRIMARY KEY, partner_array_guid varchar(256) UNIQUE)";
				jdbc.update(sql);
				logger.info("Table '{}' is created.", syncRepPartnerTable);
			} else {
				logger.warn("Table '{}' exists already", syncRepPartnerTable);
			}
		} catch (Exception e) {
			logger.error("Error in creating " + syncRepPartnerTable + " table. " + e.getMessage());
		}
	}

	private void insertKBArticleValues() {
		if (!tableExists("notification_kb_article_count")) {
			throw new DBUpgradeException("Invalid Database: Table 'notification_kb_article_count' does not exist.");
		}
		String sql = "insert into notification_kb_article_count(event_code, count) values (?, ?)";
		List<Object[]> batchArgs = new ArrayList<Object[]>();
		// Each row pairs an event code with a count. event_code is unique in the table created by
		// createKBArticleMap, so on a rerun the duplicate codes raise a constraint error, which
		// the catch below only logs.
		batchArgs.add(new Object[]{"IPM5601W56001",2});
		batchArgs.add(new Object[]{"CTR3600E36001",2});
		batchArgs.add(new Object[]{"DSK2204E23011",1});
		batchArgs.add(new Object[]{"NVL6500E65000",1});
		batchArgs.add(new Object[]{"DSK2204E23007",1});
		batchArgs.add(new Object[]{"UGD5200E52003",1});
		batchArgs.add(new Object[]{"IFS3407W34011",1});
		batchArgs.add(new Object[]{"VOL5403W54012",1});
		batchArgs.add(new Object[]{"CTR3600W36004",1});
		batchArgs.add(new Object[]{"SHR4603E46006",2});
		batchArgs.add(new Object[]{"POL3806W38016",1});
		batchArgs.add(new Object[]{"DSK2204E23001",1});
		try {
			jdbc.batchUpdate(sql, batchArgs);
			logger.info("Added event KB article count to '{}' table", "notification_kb_article_count");
		} catch (Exception e) {
			logger.error("Couldn't insert values to version of table '{}' ", "notification_kb_article_count", e);
		}
	}

	private void createKBArticleMap() {
		String kbArticleCount = "notification_kb_article_count";
		try {
			//check that table doesn't exists already
			if (!tableExists(kbArticleCount)) {
				// There is no primary key. The unique event_code is what stops a code from getting
				// two count rows.
				String sql = "CREATE TABLE " + kbArticleCount + "(event_code varchar(256) unique, count integer)";
				jdbc.update(sql);
				logger.info("Table '{}' is created.", kbArticleCount);
			} else {
				logger.warn("Table '{}' exists already", kbArticleCount);
			}
		} catch (Exception e) {
			logger.error("Error in creating " + kbArticleCount + " table. " + e.getMessage());
		}

	}

	private void createSyncRepPoolPairTable() {
		String syncRepPoolPairTable = "syncrep_pool_pair";
		try {
			//check that table doesn't exists already
			if (!tableExists(syncRepPoolPairTable)) {
				// Floating IP lists are stored as text of up to 32000 characters per side. The
				// pool pair is tied to a partner only by partner_host_name, with no foreign key.
				String sql = "CREATE TABLE " + syncRepPoolPairTable + "(id serial PRIMARY KEY,"
						+ "local_pool_name varchar(1024),"
						+ "partner_pool_name varchar(1024),"
						+ "local_floating_ips varchar(32000),"
						+ "partner_floating_ips varchar(32000),"
						+ "partner_host_name varchar(256) )";
				jdbc.update(sql);
				logger.info("Table '{}' is created.", syncRepPoolPairTable);
			} else {
				logger.warn("Table '{}' exists already", syncRepPoolPairTable);
			}
		} catch (Exception e) {
			logger.error("Error in creating " + syncRepPoolPairTable + " table. " + e.getMessage());
		}
	}


	private void initNASAuditEventTable() {
		String nasAuditEventTable = "nas_audit_event";
		//check that table doesn't exists already
		if (!tableExists(nasAuditEventTable)) {
			String sql = "CREATE TABLE " + nasAuditEventTable + "(event_id_ui varchar(256) PRIMARY KEY," +
					" event_code varchar(256) ," +
					"event_desc varchar(500) , category varchar(256), " +
					"default_event boolean, " +
					"protocol varchar(256) CHECK (protocol IN('SMB','NFS') ))";
			jdbc.update(sql);
			logger.info("Table '{}' is created.", nasAuditEventTable);
		} else {
			logger.warn("Table '{}' exists already", nasAuditEventTable);
		}

		//Insert default events
		if (tableEmpty(nasAuditEventTable)) {
			String sql = "INSERT INTO " + nasAuditEventTable + "(event_id_ui, event_code, event_desc, category, default_event, protocol) VALUES (?, ?, ?, ?, ?,?)";
			List<Object[]> batchArgs = new ArrayList<>();
			// Columns are UI id, event code, description, category, default flag and protocol.
			// Only the three SMB logon and logoff rows are marked as default events.
			batchArgs.add(new Object[]{"4624(S)","4624+", "An account was successfully logged on", "LogOn/LogOff", new Boolean(true), "SMB"});
			batchArgs.add(new Object[]{"4625(F)","4625-", "An account failed to log on","LogOn/LogOff", new Boolean(true), "SMB"});
			batchArgs.add(new Object[]{"4634(S)","4634+", "An account was logged off","LogOn/LogOff", new Boolean(true), "SMB"});
			batchArgs.add(new Object[]{"4656(S)","4656+", "A handle to an object was requested", "Create/Read/Write", new Boolean(false), "SMB"});
			batchArgs.add(new Object[]{"4656(F)","4656-", "A handle to an object was requested","Create/Read/Write", new Boolean(false), "SMB"});
			batchArgs.add(new Object[]{"4660(S)","4660+", "An object was deleted", "Delete", new Boolean(false), "SMB"});
			batchArgs.add(new Object[]{"fc","fc",  "File creation operations", "Create", new Boolean(false), "NFS"});
			batchArgs.add(new Object[]{"fd","fd",  "File deletion/truncation operations", "Delete  " , new Boolean(false), "NFS"});
			batchArgs.add(new Object[]{"fr","fr",  "file read operations", "Read" , new Boolean(false), "NFS"});
			batchArgs.add(new Object[]{"fw","fw",  "File write operations", "Write" , new Boolean(false), "NFS"});
			batchArgs.add(new Object[]{"fm","fm",  "ACL/meta modification on file ", "Security/ACLs" , new Boolean(false), "NFS"});
			batchArgs.add(new Object[]{"cl","cl",  "File close", "Close" , new Boolean(false), "NFS"});

			jdbc.batchUpdate(sql, batchArgs);
			logger.info("table '{}' is initialized", nasAuditEventTable);
		} else {
			logger.warn("Table '{}' is not empty", nasAuditEventTable);
		}
	}

	private void createSyncRepQuorumTable() {
		String syncRepQuorumTable = "syncrep_quorum";
		try {
			// check table does not exist already
			if(!tableExists(syncRepQuorumTable)) {
				// host_name is the primary key. The serial id only numbers rows.
				String sql = "CREATE TABLE " + syncRepQuorumTable
						+ "(id serial, host_name varchar(256) PRIMARY KEY, pass_phrase varchar(1024), description varchar(1024))";

				jdbc.update(sql);
				logger.info("Table '{}' is created.", syncRepQuorumTable);
			}else {
				logger.warn("Table '{}' exists already", syncRepQuorumTable);
			}
		}catch(Exception e) {
			logger.error("Error in creating " + syncRepQuorumTable + " table. " + e.getMessage());
		}
	}

	/**
	 * Throws if skywalk_system_info is missing or the UPDATE fails.
	 */
	private void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if (!tableExists(tableName)) {
			// A missing table and a failed UPDATE both throw. The cause is kept only as message
			// text, while the log line below records the full exception.
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}
		try {
			String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='" + "db_version" + "'";
			jdbc.update(sql);
		} catch (Exception e) {
			logger.error("Couldn't upgrade version of table '{}' ", tableName, e);
			throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "': " + e.getMessage());
		}
		logger.info("Table '{}' is upgraded.", tableName);
	}

	private void createHealthCheckTables() {
		String tableName = "health_check_history";
		String sql;
		// Each of the three stages has its own try block. A failure is logged and returns, which
		// skips every later stage but never reaches upgradeDB.
		try {
			// check table does not exist already
			if (!tableExists(tableName)) {
				sql = "create table "+tableName+" ( id serial PRIMARY KEY, job_id VARCHAR (500) UNIQUE NOT NULL, hc_run_time TIMESTAMP NOT NULL, report_summary  VARCHAR (2048), run_type VARCHAR (500), report_file_path  VARCHAR (2048))";
				jdbc.update(sql);
				logger.info("Created table {}", tableName);			
			}		
		} catch (Exception e) {
			logger.error("Exception creating table {}", tableName, e);
			return;
		}
		tableName = "health_check_scheduler";
		try {
			// check table does not exist already
			if (!tableExists(tableName)) {
				sql = "create table " + tableName + " (id serial PRIMARY KEY,health_check_type VARCHAR (500), category VARCHAR (2048), emailid VARCHAR (2048))";
				jdbc.update(sql);
				logger.info("Created table {}", tableName);
				sql="";
			}
		} catch (Exception e) {
			logger.error("Exception creating table {}", tableName, e);
			return;
		}		

		tableName = "scheduler";
		try {
			// next_time is today at 23:00, with the current seconds kept. It is not moved forward
			// when that time has already passed. hh and mm are passed separately in the insert.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 0);
			
			long nextTimeMillisecs = c.getTimeInMillis();
						
			String query = "SELECT count(*) FROM scheduler WHERE token=?";
			// The token "HealthCheckScheduler" is the idempotence key, so a rerun does not add a
			// second daily health check task.
			boolean entryExists = jdbc.queryForInt(query, new Object[] { "HealthCheckScheduler" }) > 0;	
			
			if (!entryExists) {
				sql = "INSERT INTO scheduler(interval_type, minutes, offset_minutes, hh,mm,worker_type, token, next_time, is_active,repeat_interval) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				List<Object[]> batchArgs = new ArrayList<Object[]>();
				// The values follow the column list: a "Day" interval, minutes 0, offset 0, hh 23
				// and mm 0, worker type and token "HealthCheckScheduler", active, and
				// repeat_interval 1.
				batchArgs.add(new Object[] { "Day", 0, 0, 23,0, "HealthCheckScheduler", "HealthCheckScheduler", nextTimeMillisecs, true, 1 });
				logger.debug("Inserted the new task to scheduler table: {}.", "HealthCheckScheduler");	
				jdbc.batchUpdate(sql, batchArgs);
			}
			
			// add default entry into health_check_scheduler table
			query = "SELECT count(*) FROM health_check_scheduler";
			// The default row is added only when the table has no rows at all. Only
			// health_check_type is set, to "ALL"; category and emailid stay null.
			entryExists = jdbc.queryForInt(query) > 0;	
			
			if(!entryExists) {
				sql = "INSERT INTO health_check_scheduler (health_check_type) values (?)";
				List<Object[]> batchArgs = new ArrayList<Object[]>();
				batchArgs.add(new Object[] { "ALL" });
				logger.debug("Inserted the new row to health check scheduler table");	
				jdbc.batchUpdate(sql, batchArgs);
			}			
		} catch (Exception e) {
			logger.error("Exception while inserting default health check schedule info.", e);
			return;
		}		
	}
	
	/**
	 * Upgrade download paths of SRA and tdps plugins to v3.11.0.0 
	 * 
	 */
	private void upgradeDownloadTokenAndPathInfo311() {

		//Selsario SRA for vcenter and TDPS plugins upgrade download path will be removed
		try {
			String tableName = "download_token_and_path_info";
			// The SELECT only decides whether to log that nothing was found. If any of the four
			// paths match, the DELETE reuses the same args and removes every matching row.
			String sql = "SELECT * FROM " + tableName + " WHERE download_path IN (?,?,?,?)";
			Object[] args = new Object[] { "/zebi/apps/selsario-sra/Selsario-SRA-1.0.0.zip", "/zebi/apps/selsario-sra/Selsario-SRA-1.0.1.zip",
					"/zebi/apps/tdps/SelsarioDataProtectionSetupX86.exe", "/zebi/apps/tdps/SelsarioDataProtectionSetupX64.exe"};
			List<Map<String, Object>> resultList = jdbc.queryForList(sql, args);
			if (resultList.isEmpty()) {
				logger.info("Selsario sra-tdps plugins not found to remove and upgrade paths");
			} else {
				sql = "DELETE FROM " + tableName + " WHERE download_path IN (?,?,?,?)";
				jdbc.update(sql, args);
			}
		} catch (Exception ex) {
			logger.error("Failed to remove Selsario SRA-Tdps upgrade download paths and tokens", ex);
		}

		// Both calls share one try block, so an exception from the first skips the second. Either
		// way the error is only logged.
		try {
			//IntelliFlash tdps plugin for windows
			upgradeDownloadTokenAndPathInfo("/zebi/apps/tdps/SelsarioDataProtectionSetupX64.exe",
					"/zebi/apps/tdps/IntelliFlashDataProtectionSetupX64.exe");
			//IntelliFlash sra for VCenter
			upgradeDownloadTokenAndPathInfo("/zebi/apps/selsario-sra/IntelliFlash-SRA-1.0.1.zip",
					"/zebi/apps/selsario-sra/IntelliFlash-SRA-1.0.3.zip");
		} catch (Exception ex) {
			logger.error("Failed to upgradeDownloadTokenAndPathInfo, for Selsario SRA-Tdps", ex);
		}
	}
}
