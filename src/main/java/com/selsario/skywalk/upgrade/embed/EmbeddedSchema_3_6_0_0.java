package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;
import com.selsario.skywalk.upgrade.DBUpgradeHelper_3_6_0_0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSchema_3_6_0_0 extends AbstractEmbeddedDBUpgrade {
	public static final String VERSION = "3.6.0.0";;
	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_3_6_0_0.class);
	
	/**
	 * upgrade() reads only index 0, and the same array instance is handed out by
	 * getUpgradableVersions().
	 */
	private final String[] upgradableVersions = { "3.5.2.2"};
	
	@Override
	public void upgrade() {
		// check if we can upgrade
		if( previousVersion.equals(upgradableVersions[0])) { 
			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else {
			logger.info("{} is not a supported version", previousVersion);						
		}
	}

	@Override
	public void restore() {
		String sql = "";
		// Drop table
		if( tableExists("skywalk_system_info") ) {
			sql = "DROP TABLE skywalk_system_info";					
			jdbc.update(sql);
		}		
	}
	
	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	protected void upgradeDB() {
		createAnalyticsMetaInformationTable();
		initCopyTaskTable();
		updateScheduler();
		createSNMPObjectMapTable();
		upgradeSystemInfo();
	}

	
	protected void upgradeSystemInfo()
	{
		String tableName = "skywalk_system_info";
		// Check if table exists
		if( !tableExists(tableName) ) {
			throw new DBUpgradeException("Invalid Database: Table '"+tableName+"' does not exist.");
		}
		
		String sql = "UPDATE "+tableName+" SET value='"+VERSION+"' WHERE name='"+"db_version"+"'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
		return;
	}
	
	private void createAnalyticsMetaInformationTable() {
		if (!tableExists("analytics_meta_info")) {
			// Create analytics table
			StringBuffer sb = new StringBuffer();
			sb.append("CREATE TABLE analytics_meta_info");
			sb.append("(");
			sb.append("id bigint GENERATED ALWAYS AS IDENTITY, ");
			sb.append("analytics_id varchar(64) not null, ");
			sb.append("pool_name varchar(128), ");
			sb.append("entity_key varchar(1024), ");
			sb.append("last_update bigint, ");
			sb.append("rrd_file_name varchar(64), ");
			sb.append("extra_info varchar(32), ");
			// id is an identity column but not part of the key; rows are unique on the
			// analytics_id, pool_name and entity_key triple.
			sb.append("primary key (analytics_id, pool_name, entity_key)");
			sb.append(")");

			String sql = sb.toString();
			jdbc.update(sql);
		}		
	}
	
    private void initCopyTaskTable() {
        String tableName = "copy_task";
        if (!tableExists(tableName)) {
            StringBuilder createCopyTaskTableSql = new StringBuilder();
            createCopyTaskTableSql.append("CREATE TABLE ");
            createCopyTaskTableSql.append(tableName);
            createCopyTaskTableSql.append("(id bigint GENERATED ALWAYS AS IDENTITY CONSTRAINT copytask_id_pk " +
                    "PRIMARY KEY, status integer, " +
                    "task_guid varchar(1024), " +
                    "role integer, " +
                    "partner_host varchar(1024), " +       
                    "partner_guid varchar(1024), " +
                    "source_pool varchar(1024), " +
                    "source_project varchar(1024), " +
                    "source_ds varchar(1024), " +
                    "snapshot varchar(1024), " +
                    "start_time timestamp, " +
                    "end_time timestamp, " +
                    "total integer, " +
                    "completed integer, " +
                    "pool varchar(1024), " +
                    "project varchar(1024), " +
                    "sub_project_name_prefix varchar(1024), " +
                    "sub_project_name_suffix_start integer, " +
                    "sub_project_name_suffix_end integer, " +
                    "sub_project_name_expansion_str varchar(1024), " +
                    "percent integer, " +
                    "error_code varchar(1024))");

            jdbc.update(createCopyTaskTableSql.toString());
        } else {
            logger.warn("Table '{}' exists already", tableName);
        }
    }

    private void updateScheduler() {
        // 1. Schedule table exist check
        if (tableExists("scheduler")) {

            // The helper calls and the column swap below are skipped on a database whose scheduler
            // table already has days_of_week.
            if (!columnExists("scheduler", "days_of_week")) {
                // 2.  Re-define the schedule entries and add the new values for days of the week
                DBUpgradeHelper_3_6_0_0.updateScheduler(jdbc);
                
                // 3.  Update schedule fields
                DBUpgradeHelper_3_6_0_0.updateSchedulerFields(jdbc);

                // 4.  Drop the next_time column
                String sql = "ALTER TABLE scheduler DROP COLUMN next_time";
                jdbc.update(sql);

                // 5. Rename the new_next_time column to next_time
                sql = "RENAME COLUMN scheduler.new_next_time TO next_time";
                // The rename relies on the drop above having freed the next_time name; running the
                // two statements in the other order would collide with the existing column.
                jdbc.update(sql);
            }

            // Runs whenever the scheduler table exists, whether or not the column rework above was
            // applied.
            DBUpgradeHelper_3_6_0_0.fixWeeklySchedules(jdbc);
        } else {
            // A missing scheduler table is only logged, and the upgrade carries on to the next
            // step.
            logger.error("ERROR: Table {} not found", "scheduler");
        }
    }

    private void createSNMPObjectMapTable() {
        // Every Exception is caught here, so a failed CREATE is logged and swallowed, and
        // upgradeDB() still goes on to stamp the version.
        try {
            if (!tableExists("snmp_data_object_map")) {
                // Create data table
                StringBuilder sb = new StringBuilder();
                sb.append("CREATE TABLE snmp_data_object_map");
                sb.append("(");
                sb.append("object_type varchar(32), ");
                sb.append("object_index varchar(32), ");
                sb.append("object_name varchar(256) primary key");
                sb.append(")");
                String sql = sb.toString();
                jdbc.update(sql);
                logger.info("Table '{}' is created.", "snmp_data_object_map");
            } else {
                logger.warn("Table '{}' exists already", "snmp_data_object_map");
            }
        } catch (Exception e) {
            logger.error("Error in creating snmp_data_object_map table. " + e.getMessage());
        }
    }
}
