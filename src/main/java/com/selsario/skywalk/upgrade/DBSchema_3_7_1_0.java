package com.selsario.skywalk.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class DBSchema_3_7_1_0 extends AbstractDBUpgrade {
	public static final String VERSION = "3.7.1.0";

	private static final Logger logger = LoggerFactory.getLogger (DBSchema_3_7_1_0.class);
	private final String [] upgradableVersions = new String [] { "3.7.0.0", "3.7.0.2"};

	@Override
	public void upgrade( ) {
		for ( String v : upgradableVersions ) {
			if ( previousVersion.equals( v) ) {
				logger.info( "Upgrade Database from version {} to {}", previousVersion, VERSION );
				upgradeDB();
				return;
			}
		}
		logger.info( "{} is not a supported version", previousVersion );
	}

	@Override
	public void restore() {
		// DO nothing
	}

	@Override
	public String [] getUpgradableVersions( ) {
		return upgradableVersions;
	}

	
   /**
    * upgradeSystemInfo runs last, so db_version moves only after every earlier step has returned.
    * A DBUpgradeException from updateScheduleProfiles leaves the stored version unchanged.
    */
   protected void upgradeDB() {
		addNotificationExceptionsTableConstraint();
		createNDMPConfigTable();
		addEventDefaultFilterEntries();
		addAnalyticsTabNetworkView();
      alterSystemEventLogIfTable();
		updateScheduleProfiles();
		upgradeSystemInfo( );
	}

   private void alterSystemEventLogIfTable() {
      try {

         // Both column type changes go in a single ALTER TABLE. A failure is logged and the
         // upgrade carries on.
         String sql = "ALTER TABLE " + "system_event_log_if" + "  ALTER COLUMN " + 
                                                                      "description" + "  TYPE text, ALTER COLUMN "+
                                                                      "error_message" +" TYPE text";

         jdbc.update(sql);
         logger.info("Table " + "system_event_log_if" + "  Alter sucessfully");
         return;

      } catch (Exception e) {
         logger.error("error while altering the table " + "system_event_log_if" + " :", e);
      }
   }

	/**
	 * Returns true when at least one row in table has the given event_code. A query error is
	 * logged and reported as false, so the caller goes on to try the insert.
	 */
	private static boolean checkIfEventIdExists(SimpleJdbcTemplate jdbc, String table, String eventId) {
		try {
			String sql = "SELECT * FROM " + table + " WHERE event_code = ?";
         Object[] args = { eventId };
         List<Map<String, Object>> resultList = jdbc.queryForList(sql, args);
         if(resultList.isEmpty())
				return false;
			else
				return true;
		} catch (Exception ex) {
			logger.error("Error while looking for event" + eventId + " in " + table + " table: ", ex);
		}
		return false;
	}

	/**
	 * The eight placeholders line up, in order, with the eight values that
	 * insertNotificationExceptionConfigEntry packs into its argument array.
	 */
	private String createExceptionInsertStatement () {
	   String  descriptiveStatement =   "INSERT into " + "notification_exceptions_config" + "(" +
				                                              "event_code" + "," +
	                                                        "send_email" + "," +
				                                              "send_ch" + "," +
				                                              "need_acknowledgement" + "," +
				                                              "email_occurrence_policy"    + "," +
				                                              "email_occurrence_constraint" + "," +
				                                              "ch_occurrence_policy" + "," +
				                                              "ch_occurrence_constraint" +  ")" +

	                                                 " values (?, ?, ?, ?, ?, ?, ?, ?)";
		return descriptiveStatement;
	}

	/**
	 * Inserts only when checkIfEventIdExists finds no row for eventCode, so repeated runs add no
	 * duplicates. The one-row list goes through batchUpdate, and any error is logged, not thrown.
	 */
	private void insertNotificationExceptionConfigEntry(String eventCode, Boolean sendEmail, Boolean callHome, Boolean needAck,
			String emailOccurencePolicy, Integer emailOccurenceConstraint, String callHomeOccurencePolicy, Integer callHomeOccurenceConstraint) {
		try {
			if (!checkIfEventIdExists(jdbc, "notification_exceptions_config", eventCode)) {
				String sql = createExceptionInsertStatement();
				List<Object[]> args = new ArrayList<Object[]>();
				args.add(
						new Object[] {
								eventCode,
								sendEmail,
								callHome,
								needAck,
								emailOccurencePolicy,
								emailOccurenceConstraint,
								callHomeOccurencePolicy,
								callHomeOccurenceConstraint
						});
				jdbc.batchUpdate(sql, args);
			}
		} catch (Exception ex) {
			logger.error("Error while adding entry to " + "notification_exceptions_config" + " table: ", ex);
		}
	}

	/**
	 * Both entries turn on email, callHome and needAck, with policy "No Limits" and constraint 0
	 * on each channel. Errors are already caught inside each insert.
	 */
	public void addNotificationExceptionsTableConstraint() {
		try {
			insertNotificationExceptionConfigEntry("IFS3411S34110", true, true, true, "No Limits", 0, "No Limits", 0);
			insertNotificationExceptionConfigEntry("IFS3411S34111", true, true, true, "No Limits", 0, "No Limits", 0);
		} catch (Exception e) {
			logger.warn( "Error adding exceptions to '{}'", "notification_exceptions_config" );
			//Don't throw error. This is not fatal.
		}
	}

	/**
	 * Creates and seeds ndmp_config only when the table is absent; an existing table and its rows
	 * are left as they are. The seed row is disabled and has an empty username and password, port
	 * 10000 and auth type cram-md5. Errors are logged with their message only.
	 */
	private void createNDMPConfigTable( ) {
		String ndmpConfigTable = "ndmp_config";
		logger.info("Creating {}", ndmpConfigTable);
		try {
			if ( !tableExists( ndmpConfigTable ) ) {
				String sql = "CREATE TABLE " + ndmpConfigTable + 
						"(is_enabled boolean, username varchar(32), password varchar(256), port integer, auth_type varchar(32))";
				jdbc.update( sql );
				
				logger.info("Table '{}' is created.", ndmpConfigTable);
				
				sql = "INSERT INTO " + ndmpConfigTable + " (is_enabled, username, password, port, auth_type) values(?, ?, ?, ?, ?)";
				Object[] args = {false, "", "", 10000, "cram-md5"};
            jdbc.update(sql, args);
			} else {
				logger.warn( "Table '{}' exists already", ndmpConfigTable );
			}
		} catch ( Exception e ) {
			logger.error("Error in creating " + ndmpConfigTable +" table. " + e.getMessage());
		}
	}

	/**
	 * Passes each of the eight event codes, with this class's jdbc template, in a separate helper
	 * call.
	 */
	private void addEventDefaultFilterEntries() {

		DBUpgradeHelper_3_6_0_0.insertNotificationExternalSystemFilterEntry(jdbc,
				"RPC4207E43023");
		DBUpgradeHelper_3_6_0_0.insertNotificationExternalSystemFilterEntry(jdbc,
				"RPC4207E43024");
		DBUpgradeHelper_3_6_0_0.insertNotificationExternalSystemFilterEntry(jdbc,
				"RPC4207E43025");
		DBUpgradeHelper_3_6_0_0.insertNotificationExternalSystemFilterEntry(jdbc,
				"RPC4207E43028");
		DBUpgradeHelper_3_6_0_0.insertNotificationExternalSystemFilterEntry(jdbc,
				"RPC4207E43029");
		DBUpgradeHelper_3_6_0_0.insertNotificationExternalSystemFilterEntry(jdbc,
				"RPC4207E43030");
		DBUpgradeHelper_3_6_0_0.insertNotificationExternalSystemFilterEntry(jdbc,
				"RPC4207E43031");
		DBUpgradeHelper_3_6_0_0.insertNotificationExternalSystemFilterEntry(jdbc,
				"RPC4207E43032");

	}
	
	/**
	 * Adds network_view with default 'Total' only when it is missing. Errors are logged, not
	 * rethrown.
	 */
	private void addAnalyticsTabNetworkView( ) {
		String tableName = "analytics_tab";
		String columnName = "network_view";
		String sql = null;
		try {
			if ( !columnExists( tableName, columnName ) ) {
				sql = "ALTER TABLE " + tableName + " " + "ADD COLUMN " + columnName + " varchar(32) DEFAULT 'Total'";
				jdbc.update( sql );
			}
		} catch (Exception e) {
			logger.error( "Could not add network view column to analyticsTab: ", e);
		}
		logger.info( "Table '{}' is upgraded.", tableName );
	}
	
	/**
	 * Sets retention_period to 24 on rows whose group_name is '30Minutes-Daily-Weekly' and whose
	 * interval_type is 'Minute'. The three args fill the placeholders in order. A missing table
	 * throws and stops upgradeDB, while a failed update is logged and returns before the success
	 * message.
	 */
	private void updateScheduleProfiles( ) {
		String tableName = "schedule_profiles";
		if ( !tableExists( tableName ) ) {
			throw new DBUpgradeException( "Invalid Database: Table '" + tableName + "' does not exist." );
		}
		try {
			String sql = "UPDATE " + tableName + " set " + "retention_period" + " = ? " + "where " + "group_name" + " = ? and " + "interval_type" + " = ?";
			Object args[] = new Object[3];
			args[0] = 24;
			args[1] = "30Minutes-Daily-Weekly";
			args[2] = "Minute";
			jdbc.update(sql, args);
		} catch ( Exception e ) {
			logger.error( "Could not update table {}", tableName);
			return;
		}
		logger.info( "Table '{}' is upgraded.", tableName );
	}
	
	/**
	 * A missing table or a failed update throws DBUpgradeException after every other step has
	 * already run.
	 */
	private void upgradeSystemInfo( ) {
		String tableName = "skywalk_system_info";
		if ( !tableExists( tableName ) ) {
			throw new DBUpgradeException( "Invalid Database: Table '" + tableName + "' does not exist." );
		}
		try {
			String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='" +
					"db_version" + "'";
			jdbc.update( sql );
		} catch (Exception e) {
			logger.error("Couldn't upgrade version of table '{}' ", tableName, e);
			throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "': " + e.getMessage());
		}
		logger.info( "Table '{}' is upgraded.", tableName );
	}
	
}
