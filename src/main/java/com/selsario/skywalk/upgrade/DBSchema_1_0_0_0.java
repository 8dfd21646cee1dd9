/*
 * Builds the initial schema when upgrading from version "0". Each table is created only if absent,
 * and default rows are seeded only into empty tables, so a rerun skips existing tables and data
 * and just logs warnings. The init steps share one fixed order because later tables reference
 * earlier ones. The seeded ids link across tables: role 1 and account 1 are joined in
 * useraccount_role, and role ids 1 and 2 own the authority rows. restore drops only the system
 * information table.
 */
package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.util.PasswordEncryptor;
import com.selsario.skywalk.security.util.PasswordEncryptor_1_0_0_0;
import com.selsario.skywalk.security.util.StringEncryptor;
import com.selsario.skywalk.security.util.StringEncryptor_1_0_0_0;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

public class DBSchema_1_0_0_0 extends AbstractDBUpgrade{
	
	public static final String VERSION = "1.0.0.0";
	private static final Logger logger = 
		LoggerFactory.getLogger(DBSchema_1_0_0_0.class);
	/**
	 * Public, so it can be replaced before upgrade runs. It encrypts the seeded admin password.
	 */
	public PasswordEncryptor passwordEncrypter;
	/**
	 * Encrypts the random pass phrase that is stored in skywalk_system_info.
	 */
	public StringEncryptor propertyEncrypter;
	/**
	 * Only "0", meaning no schema yet, is accepted as a starting version.
	 */
	String[] upgradableVersions = new String[]{"0"};
	
	public DBSchema_1_0_0_0() {
		passwordEncrypter = new PasswordEncryptor_1_0_0_0();
		propertyEncrypter = new StringEncryptor_1_0_0_0();
	}
	
	@Override
	public void upgrade() {
		// Any other previous version is logged, and nothing is created.
		if (previousVersion.equals("0")) {
			// initialize database from scratch
			logger.info(
					"Upgrade Database from version {} to {}", 
					previousVersion, VERSION);
			initializeDB();
		} else {
			logger.info(
					"{} is not a supported version", previousVersion);
		}
	}
	
	@Override
	public void restore() {
		String sql = "";
		String tableName = "skywalk_system_info";
		// Drops only skywalk_system_info. A later initializeDB would then skip the other existing
		// tables but create a new system table with a new pass phrase.
		if (tableExists(tableName)) {
			sql = "DROP TABLE skywalk_system_info";
			jdbc.update(sql);
		}
	}
	
	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}
	
	/**
	 * Initialize embedded database for Skywalk.
	 * (1) add system information;
	 * (2) add role table;
	 * (3) add user account table;
	 * (4) add user preference table;
	 * (5) add account-role mapping table;
	 * (6) add authority table;
	 * (7) add snapshot settings table;
	 * (8) add machine account table;
	 * (9) add replication tables;
	 * (10) add scheduler tables;
	 */
	protected void initializeDB() {
		// Order matters: role and useraccount must exist before userpreference and
		// useraccount_role, whose columns declare REFERENCES to them.
		initSystemInfo();
		
		initRole();

		initUserAccount();
		
		initUserPreference();
		
		initAccountRoleMapping();
		
		initAuthority();
		
    initSnapshotSettings();
    
    initMachineAccount();
    
    initReplication();
    
    initSchedulerTable();
  }
  
  /**
	 * Init system information.
	 */
	protected void initSystemInfo() {
		String tableName = "skywalk_system_info";
		// Both seed rows are written only when the table is created here, so an existing
		// db_version and pass phrase are never overwritten.
		if (! tableExists(tableName)) {
			String sql = "CREATE TABLE skywalk_system_info(name varchar(128), value varchar(1024))";
			jdbc.update(sql);
			sql = "INSERT INTO skywalk_system_info VALUES ('db_version', '"+VERSION+"')";
			jdbc.update(sql);
			
			// Generate a pass phrase that is unique for this database
			sql = "INSERT INTO skywalk_system_info VALUES ('sys_encdec_pass_phrase', '"+
				    generatePassPhrase()+"')";
			jdbc.update(sql);
		}
	}
	
	protected String generatePassPhrase() {
		// Each call uses a new random UUID, and only its encrypted form is returned and stored.
		String pass = UUID.randomUUID().toString();
		return propertyEncrypter.encrypt(pass);
	}

	/**
	 * Initialize the role table.
	 */
	protected void initRole() {
		String tableName = "role";
		if (! tableExists(tableName)) {
			String sql = "CREATE TABLE role(id bigserial PRIMARY KEY, name varchar(128) UNIQUE, " +
				    "description varchar(1024))";
			jdbc.update(sql);
			// Generated ids start at 100. Seeded rows use explicit ids 1 and 2, and explicit ids
			// do not advance the sequence, so later inserts do not collide with them.
			sql = "ALTER SEQUENCE role_id_seq RESTART 100";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", tableName);
		}
		
		// If the table is empty, populate it with default values.
		if (tableEmpty(tableName)) {
			String sql = "INSERT INTO role(id, name, description) VALUES (?, ?, ?)";
			List<Object[]> args = new ArrayList<Object[]>();
			// Ids 1 and 2 are fixed because initAccountRoleMapping and initAuthority refer to them
			// by number.
			args.add(new Object[] { new Long(1), "root", "root" });
			args.add(new Object[] { new Long(2), "replication", "replication" });
			jdbc.batchUpdate(sql, args);
			logger.info("Role 'role' is created");
		} else {
			logger.warn("Table '{}' is not empty", tableName);
		}
	}

	/**
	 * Initialize the user account table.
	 */
	protected void initUserAccount() {
		String tableName = "useraccount";
		if (!tableExists(tableName)) {
			String sql = "CREATE TABLE useraccount(id bigserial PRIMARY KEY, " +
				    "name varchar(128) UNIQUE, password varchar(128), " +
				    "description varchar(1024), enable boolean, " +
				    "annotation boolean, dashboard_user boolean, " +
				    "dashboard_screen varchar(1024), user_type int)";
			jdbc.update(sql);
			// Start with id of 100 for user accounts
			sql = "ALTER SEQUENCE useraccount_id_seq RESTART 100";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", tableName);
		}

		// If the table is empty, populate it with default values
		if (tableEmpty(tableName)) {
			String sql = "INSERT INTO useraccount(id, name, password, " +
				    "description, enable, annotation, dashboard_user, " +
				    "dashboard_screen, user_type) " +
				    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			List<Object[]> args = new ArrayList<Object[]>();
			// The admin account gets id 1, which userpreference and useraccount_role reference.
			// user_type stores the enum ordinal of USER_DB, so reordering that enum changes what
			// stored values mean.
			args.add(new Object[] { new Long(1), "admin", passwordEncrypter.encryptPassword("admin")
					, "root", new Boolean(true), new Boolean(false),
					new Boolean(false), "", UserAccount.Type.USER_DB.ordinal()});
			jdbc.batchUpdate(sql, args);
			logger.info("The root account 'admin' is created");
		} else {
			logger.info("Table '{}' is not empty", tableName);
		}
	}
  
  protected void initMachineAccount() {
    final String tableName = "machine_account";
    if (!tableExists(tableName)) {
      // No seed rows are added. The sequence name below follows the bigserial naming pattern
      // table_column_seq, here machine_account_id_seq.
      String sql = "CREATE TABLE " + tableName + "(id bigserial primary key, " +
                   "peer_host_name varchar(128), shared_key varchar(128), " +
                   "my_host_name varchar(128), enable boolean)";
      jdbc.update(sql);
      //Start with id of 100 for machine accounts
      sql = "ALTER SEQUENCE " + tableName + "_id_seq RESTART 100";
      jdbc.update(sql);
    } else {
      logger.warn("Table '{}' exists already", tableName);
    }
  }
  
  protected void initReplication() {
    String tableName = "replication_config";
    if (!tableExists(tableName)) {
      // Neither replication table is seeded or has its sequence restarted, so their ids use the
      // sequence's default start.
      String sql = "CREATE TABLE " + tableName + "(id bigserial primary key, " +
                   "peer_host_name varchar(128), pool varchar(1024), project varchar(1024), " +
                   "project_guid varchar(1024), exclude_ds text, include_ds text, remote_pool varchar(1024), " + 
                   "remote_project varchar(1024), base_ds varchar(1024), remote_base_ds varchar(1024), " + 
                   "schedule_id bigint, scope int, channel int, snapshot int, bandwidth int, " +
                   "compression int, dedup boolean, last_snapshot varchar(1024))";
      jdbc.update(sql);
      logger.info("Table '{}' created", tableName);
    } else {
      logger.warn("Table '{}' exists already", tableName);
    }
    
    // The variable is reused so the second table goes through the same create-or-warn pattern on
    // its own.
    tableName = "replication_task";
    if (!tableExists(tableName)) {
      String sql = "CREATE TABLE " + tableName + "(id bigserial primary key, " +
                   "config_id bigint, dst_host_name varchar(128), src_ds varchar(1024), " +
                   "dst_ds varchar(1024), start_snapshot varchar(1024), end_snapshot varchar(1024), " + 
                   "include_snapshot boolean,  force_rollback boolean, secured boolean, " +
                   "recursive boolean, properties boolean,  compression int, " +
                   "dedup boolean,completed boolean, exec_order int)";
      jdbc.update(sql);
      logger.info("Table '{}' created", tableName);
    } else {
      logger.warn("Table '{}' exists already", tableName);
    }
  }
	
	/**
	 * Initialize the user preference table.
	 */
	protected void initUserPreference() {
		String tableName = "userpreference";
		if (! tableExists(tableName)) {
			String sql = "CREATE TABLE userpreference(" +
				    "useraccount_id bigint REFERENCES useraccount ON DELETE CASCADE, " +
				    "session_timeout int, home_page varchar(1024)," +
				    " default_session_annotation varchar(4096), " +
				    "locality varchar(32))";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", tableName);
		}
		
		// If the table is empty, populate it with default values
		if (tableEmpty(tableName)) {
			String sql = "INSERT INTO userpreference(useraccount_id, " +
				    "session_timeout, home_page, default_session_annotation, " +
				    "locality) VALUES (?, ?, ?, ?, ?)";
			List<Object[]> args = new ArrayList<Object[]>();
			// The row is for account id 1 with session_timeout 0, an empty home page and
			// annotation, and locale en_US. The foreign key needs a useraccount row with id 1 to
			// exist.
			args.add(new Object[] { new Long(1), new Integer(0), "", "",
				    "en_US" });
			jdbc.batchUpdate(sql, args);
		} else {
			logger.info("Table '{}' is not empty", tableName);
		}
	}
	
	/**
	 * Initialize the account-role mapping table.
	 */
	protected void initAccountRoleMapping() {
		String tableName = "useraccount_role";
		if (! tableExists(tableName)) {
			String sql = "CREATE TABLE useraccount_role(" +
				    "useraccount_id bigint REFERENCES useraccount ON DELETE CASCADE, "+
				    "role_id bigint REFERENCES role ON DELETE CASCADE)";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", tableName);
		}
		
		// If the table is empty, assign the default role 'root' to 
		// the default account 'admin'
		if (tableEmpty(tableName)) {
			String sql = "INSERT INTO useraccount_role(useraccount_id, role_id) " +
				    "VALUES (?, ?)";
			List<Object[]> args = new ArrayList<Object[]>();
			// Gives account 1 (admin) role 1 (root). A non-empty table is left untouched without
			// logging.
			args.add(new Object[] { new Long(1), new Long(1) });	
			jdbc.batchUpdate(sql, args);
			logger.info("The root account 'admin' is granted the 'root' role");
		}
	}
	
	/**
	 * Initialize the authority table.
	 */
	protected void initAuthority() {
		String tableName = "authority";
		if (! tableExists(tableName)) {
			String sql = "CREATE TABLE authority(owner_id bigint, " +
				    "owner_type integer, feature varchar(1024), " +
				    "permission varchar(1024), description varchar(1024))";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", tableName);
		}
		
		String indexName = "index_authority_owner";
		// The index is checked separately from the table, so a pre-existing authority table
		// without it still gets the index.
		if (! indexExists(tableName, indexName)) {
			String sql = "CREATE INDEX index_authority_owner " +
				    "ON authority(owner_id, owner_type)";
			jdbc.update(sql);
		} else {
			logger.warn("Index '{}' exists already", indexName);
		}
		
		// If the table is empty, populate it with default values
		if (tableEmpty(tableName)) {
			String sql = "INSERT INTO authority(owner_id, owner_type, feature, " +
				    "permission, description) VALUES (?, ?, ?, ?, ?)";
			List<Object[]> args = new ArrayList<Object[]>();
			// The owner_id values match the role ids seeded in initRole: role 1 gets "*" for
			// feature and permission, and role 2 gets the "replication" feature.
			args.add(new Object[] { new Long(1), Integer.valueOf(1), "*", "*", "Root Permission" });
			args.add(new Object[] { new Long(2), Integer.valueOf(1), "replication", "*", "Replication Permission" });
			jdbc.batchUpdate(sql, args);
			logger.info("Set default authorities for role 'root'");
		} else {
			logger.info("Table '{}' is not empty", tableName);
		}
	}
	
	protected void initSnapshotSettings() {
		String tableName = "snapshot_settings";
		if (! tableExists(tableName)) {
			// Only the table is created, and no default rows are added.
			String sql = "CREATE TABLE snapshot_settings("
				+ "id bigserial primary key, "
				+ "path varchar(1024), "
				+ "snapshot_suffix varchar(128), "
				+ "max_num_snapshots integer, "
				+ "snapshot_interval_type varchar(64), " 
				+ "minutes integer, "
				+ "offset_minutes integer, " 
				+ "hh integer, "
				+ "mm integer, "
				+ "day varchar(64), "
				+ "is_project boolean)";
			jdbc.update(sql);
		} else {
			logger.warn("Table '{}' exists already", tableName);
		}
	}
	
	
	/**
	 * Initialize Schedule Table
	 */
  protected void initSchedulerTable() {
    final String table = "scheduler";
    if (!tableExists(table)) {
      // Created empty. DBSchema_1_1_0_0 later restarts this table's id sequence and inserts a row
      // with id 99.
      String sql = "CREATE TABLE " + table + "(id bigserial primary key, " + 
                   "interval_type varchar(64), minutes integer, offset_minutes integer, " +
                   "hh integer, mm integer, day varchar(64), worker_type varchar(64), " + 
                   "token varchar(1024), next_time timestamp, is_active boolean)";
      jdbc.update(sql);
      logger.info("Table '{}' is created.", table);
    } else {
      logger.warn("Table '{}' exists already", table);
    }
		if (!tableExists("scheduler_state")) {
			String sql = "CREATE TABLE scheduler_state (token varchar(1024), worker_type varchar(64)"
				+ ", next_time timestamp, is_active boolean"
				+ ", CONSTRAINT tokenWorkerType PRIMARY KEY(token, worker_type))";
			jdbc.update(sql);
			logger.debug("Created scheduler_state table.");
		} else {
			logger.warn("Table '{}' exists already", "scheduler_state");
		}

		if (tableEmpty("scheduler_state")) {
			String sql = "INSERT INTO scheduler_state(token, worker_type, next_time, is_active)"
				+ " values (?, ?, ?, ?)";
			try {
				// Seeds one inactive SnapCleaner row with next_time set to now. Unlike the other
				// steps, an insert failure here is logged and not rethrown, so initialization
				// continues.
				Object[] params = new Object[]{"15", "SnapCleaner", new Timestamp(
						System.currentTimeMillis()), false};
				jdbc.update(sql, params);
			}catch (DataAccessException ex) {
				logger.error("Unable to insert Snapshot cleaner row into scheduler_state table!", ex);
			}
		}
    
  }
}
