/*
 * Migrates the schema and data of the scheduler, snapshot_settings and
 * notification_external_system_filter tables through a SimpleJdbcTemplate passed to each static
 * method. updateScheduler adds the columns that updateSchedulerFields, addSnapshotRetentionPeriod
 * and fixWeeklySchedules later read or fill, so it has to run first. The two row mappers turn
 * SELECT results into SchedulePre3700 and SnapshotSchedule objects that drive per-row UPDATEs.
 * createEventDefaultFilterData seeds the filter table through
 * insertNotificationExternalSystemFilterEntry and createInsertStatementPrefix. updateScheduler
 * lets exceptions propagate, while the other migration methods catch and log them.
 */
package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.service.scheduler.dto.SchedulePre3700;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class DBUpgradeHelper_3_6_0_0 {
	
    private static final Logger logger = LoggerFactory.getLogger (DBUpgradeHelper_3_6_0_0.class );
	
	/**
	 * Maps a scheduler row in its pre-upgrade layout, reading none of the columns updateScheduler
	 * adds; per JDBC, SQL NULL numbers read as 0 and NULL booleans as false.
	 */
	public static class ScheduleRowMapper implements RowMapper<SchedulePre3700> {
		@Override
		public SchedulePre3700 mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			SchedulePre3700 s = new SchedulePre3700();
			s.setId( rs.getLong("id"));
			s.setActive(rs.getBoolean("is_active"));
			s.setNextTime(rs.getTimestamp("next_time"));
			s.setWorkerType(rs.getString("worker_type"));
			s.setToken(rs.getString("token"));
			s.setIntervalType(rs.getString("interval_type"));
			s.setMinutes(rs.getInt("minutes"));
			s.setOffsetMinutes(rs.getInt("offset_minutes"));
			s.setHh(rs.getInt("hh"));
			s.setMm(rs.getInt("mm"));
			s.setDay(rs.getString("day"));
			s.setDayOfMonth(rs.getInt("day_of_month"));
			return s;
		}		
	}
	
	/**
	 * Adds the five scheduler columns that later steps write, so it must run before
	 * updateSchedulerFields, addSnapshotRetentionPeriod and fixWeeklySchedules. There is no catch:
	 * the first failing ALTER, for example on a column that already exists, propagates to the
	 * caller and the remaining ALTERs are not run.
	 */
	public static void updateScheduler ( SimpleJdbcTemplate jdbc ) {
		String tableName = "scheduler";
		String sql = "ALTER TABLE " + tableName + " ADD COLUMN days_of_week VARCHAR(256)";
		jdbc.update(sql);
		sql = "ALTER TABLE " + tableName + " ADD COLUMN repeat_interval INTEGER DEFAULT 1";
		jdbc.update(sql);
		sql = "ALTER TABLE " + tableName + " ADD COLUMN start_date TIMESTAMP";
		jdbc.update(sql);
		sql = "ALTER TABLE " + tableName + " ADD COLUMN end_time INTEGER";
		jdbc.update(sql);
		sql = "ALTER TABLE " + tableName + " ADD COLUMN new_next_time BIGINT";
		jdbc.update(sql);
		logger.info ("Table '{}' is upgraded with new columns.", 
				tableName);
	}
	
	/**
	 * 1440; written as end_time for Minute and Hour schedules in updateSchedulerFields.
	 */
	public final static int MINUTES_IN_DAY = 24 * 60; // 24 * 60 minutes
	
	/**
	 * Fills the columns added by updateScheduler from each row's old fields with two UPDATEs per
	 * row: an interval-specific one, then new_next_time. If the SELECT itself fails, the outer
	 * catch logs it and no row is changed.
	 */
	public static void updateSchedulerFields ( SimpleJdbcTemplate jdbc ) {
		try {
			String sql = "SELECT * FROM scheduler";
			Object [] args = null;
			// Each row has its own catch, so an exception on one row is logged and that row is
			// skipped while the remaining rows continue.
			List <SchedulePre3700> query = jdbc.query(sql, new ScheduleRowMapper(), new Object[0] );
			for ( SchedulePre3700 schedule : query ) {
				try {
				// Interval types compare case-insensitively. For example a Minute row with
				// minutes=15 and id=7 gets end_time=1440 and repeat_interval=15; an Hour row moves
				// offset_minutes into mm; every other type, including unrecognised ones, only gets
				// repeat_interval=1. A null interval type throws before any UPDATE for that row.
				if (schedule.getIntervalType().equalsIgnoreCase("Minute") ) {					
					sql = "UPDATE scheduler SET end_time=?, repeat_interval=? WHERE id=?";
					args = new Object [] { MINUTES_IN_DAY, schedule.getMinutes(), schedule.getId() };
				} else  if (schedule.getIntervalType().equalsIgnoreCase("Hour") ) {
					sql = "UPDATE scheduler SET end_time=?, mm=? WHERE id=?";
					args = new Object [] { MINUTES_IN_DAY, schedule.getOffsetMinutes(), schedule.getId() };
				} else {
					sql = "UPDATE scheduler SET repeat_interval=? WHERE id=?";
					args = new Object [] { 1, schedule.getId() };				
				}
				logger.error (sql);
				jdbc.update ( sql, args ); 
				// This second UPDATE runs only if the first one succeeded, since a failure jumps
				// straight to the row's catch.
				sql = "UPDATE scheduler SET new_next_time=? WHERE id=?";
				// next_time is stored as epoch milliseconds. A null next_time throws and skips the
				// rest of that row.
				args = new Object [] { schedule.getNextTime().getTime(), schedule.getId() };				
				logger.error (sql);
				jdbc.update ( sql, args );				
				
				} catch ( Exception e ) {
					logger.error ("Could not update flexible scheduler fields for row: ", e);
				}
			}
		} catch ( Exception e) {
			logger.error ("Error while trying to update flexible scheduler field: ", e);	
		}
	}

	
	/**
	 * Maps a row of the snapshot_settings and scheduler join. Both tables supply an id column, and
	 * JDBC's getLong("id") returns the first matching column, which with SELECT * and
	 * snapshot_settings listed first is the settings id used by the UPDATE in
	 * addSnapshotRetentionPeriod.
	 */
	static class SnapshotScheduleRowMapper implements RowMapper<SnapshotSchedule> {
		@Override
		public SnapshotSchedule mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			SnapshotSchedule s = new SnapshotSchedule();
			s.setId( rs.getLong("id"));
			s.setDatasetPath( rs.getString("path"));
			s.setSnapshotSuffix(rs.getString("snapshot_suffix"));
			s.setActive( rs.getBoolean("is_active"));
			s.setMaxNumberOfSnapshots(rs.getInt("max_num_snapshots"));
			s.setIntervalType(rs.getString("interval_type"));
			s.setMinutes(rs.getInt("minutes"));
			s.setOffsetMinutes(rs.getInt("offset_minutes"));
			s.setHh(rs.getInt("hh"));
			s.setMm(rs.getInt("mm"));
			s.setDay(rs.getString("day"));
			s.setProjectSnapshot(rs.getBoolean("is_project"));
			s.setQuiesce( rs.getString("quiesce"));
			s.setDaysOfWeek(rs.getString("days_of_week"));
			s.setRepeatInterval(rs.getInt("repeat_interval"));
			s.setStartDate(rs.getTimestamp("start_date"));
			s.setEndTime( rs.getInt("end_time"));
			s.setDayOfMonth(rs.getInt("day_of_month"));		
			return s;
		}
	}
		
	/**
	 * Adds retention_period to snapshot_settings and sets it for each settings row the join pairs
	 * with a scheduler row of worker type Snap, matching the settings id cast to char(7) against
	 * the scheduler token. Settings rows without such a scheduler row keep a NULL
	 * retention_period. If the ALTER or the SELECT fails, the outer catch logs it and nothing
	 * further runs.
	 */
	public static void addSnapshotRetentionPeriod ( SimpleJdbcTemplate jdbc ) {
		try {
			String sql = "ALTER TABLE snapshot_settings ADD COLUMN retention_period INTEGER"; 
			jdbc.update ( sql );
			sql = "SELECT * from snapshot_settings ss, scheduler s where cast(ss.id as char(7)) = s.token and s.worker_type = ?";
			Object [] args = { "Snap" };
			List <SnapshotSchedule> list = jdbc.query(sql, new SnapshotScheduleRowMapper(), args );
			for ( SnapshotSchedule ss : list ) { 
				try {
				long retentionPeriod = 1; // day				
				// numSnaps is a long, so the product with the repeat interval is computed in long
				// arithmetic and then divided by a double, avoiding integer truncation before the
				// ceiling.
				long numSnaps = ss.getMaxNumberOfSnapshots();				
				// Worked values with 10 snapshots: Minute with interval 15 gives ceil(150/60.0)=3,
				// Hour with interval 5 gives ceil(50/24.0)=3, Day gives ceil(10/7.0)=2, Week gives
				// ceil(10/4.33)=3, Month gives 1. Day, Week and Month ignore the repeat interval.
				// Matching is case-sensitive, unlike updateSchedulerFields; an unlisted type keeps
				// 1, and a null type throws from the string switch and is logged by the row's
				// catch.
				switch ( ss.getIntervalType() ) {
				case "Minute":
					retentionPeriod =  (long )Math.ceil( numSnaps*ss.getRepeatInterval() / 60.0 );// num of hours round off to ceil
					break;
				case "Hour":
					retentionPeriod = (long )Math.ceil (numSnaps*ss.getRepeatInterval()/24.0);
					break;
				case "Day":
					retentionPeriod = (long )Math.ceil (numSnaps/7.0);
					break;
				case "Week":
					retentionPeriod = (long )Math.ceil (numSnaps/4.33);
					break;
				case "Month":
					retentionPeriod = (long )Math.ceil (((numSnaps)/12.0));
					break;
				}
				sql = "UPDATE snapshot_settings set retention_period = ? where id = ?";
				args =  new Object [] {retentionPeriod, ss.getId() };
				jdbc.update(sql, args);
				} catch ( Exception e ) {
					logger.error ("Could not update retention period: ", e);
				}
			}
		} catch ( Exception e ) {
			logger.error ("Error adding retention period to snapshot_settings: ", e);	
		}
	}
		
	/**
	 * Converts weekly schedules from a day name to a number in days_of_week, Sunday as 1 through
	 * Saturday as 7, and clears day. Names must match exactly as stored. One try wraps the whole
	 * loop, so a failing UPDATE stops the remaining days. Running it again changes nothing, since
	 * converted rows no longer have a day.
	 */
	public static void fixWeeklySchedules ( SimpleJdbcTemplate jdbc ) {
		final String [] days = new String [] {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
		try {
			for ( int i = 0; i < days.length; i ++ ) {
				String sql = "UPDATE scheduler SET day=NULL, days_of_week=?  WHERE day=? AND interval_type=?";
				jdbc.update ( sql, new Object [] { i+1, days[i], "Week" });
			}
		} catch (Exception e) {
			logger.error ("Error while fixing up weekly schedules: ", e);
		}
	}
	
	/**
	 * Column list shared by the insert; callers append a VALUES clause giving event_code,
	 * snmp_enabled and smis_enabled in that order.
	 */
	public static String createInsertStatementPrefix() {
		return "INSERT into notification_external_system_filter(event_code,snmp_enabled,smis_enabled)";
	}
	
	/**
	 * Check-then-insert keeps one row per event code: an existing row is left untouched and only
	 * logged. A new row gets snmp_enabled true and smis_enabled false. Exceptions are logged here
	 * rather than rethrown.
	 */
	public static void insertNotificationExternalSystemFilterEntry(SimpleJdbcTemplate jdbc ,String eventId) {
		
		try{
					//Check for existing entry in database
					String sql = "SELECT * FROM notification_external_system_filter WHERE event_code = ?"; 
					Object [] args = { eventId };
					List<Map<String, Object>> resultList = jdbc.queryForList(sql, args);
					if (!resultList.isEmpty()) { 
						logger.warn ("Entry for event id:{} already exists in notification_external_system_filter table. Skipping.", eventId );
						return;
					}	
					else
					{	
						//make sql string for insertion
						sql = createInsertStatementPrefix() + " values(?, true, false )";						
						//perform insertion	
						jdbc.update ( sql, args );
					}	
					
		} catch (Exception ex) {
			logger.error("Error while adding entry to notification_external_system_filter table: ", ex);
		}
	}
	
	/**
	 * Seeds the filter table with a fixed list of event codes, one call each. Each call catches
	 * its own exceptions and skips codes already present, so one failure does not stop the rest
	 * and running this again adds only missing codes.
	 */
	public static void createEventDefaultFilterData(SimpleJdbcTemplate jdbc) {
		
		try{
			//insert default filter entries
				insertNotificationExternalSystemFilterEntry( jdbc,"NET5811S58011");
				insertNotificationExternalSystemFilterEntry( jdbc,"NET5812E58012");
				insertNotificationExternalSystemFilterEntry( jdbc,"PRO4001S40014");
				insertNotificationExternalSystemFilterEntry( jdbc,"IFS3408E34013");
				insertNotificationExternalSystemFilterEntry( jdbc,"HAV2803I28003");
				insertNotificationExternalSystemFilterEntry( jdbc,"HAV2803I28004");
				insertNotificationExternalSystemFilterEntry( jdbc,"FAM6200E35000");
				insertNotificationExternalSystemFilterEntry( jdbc,"FAM6200E35001");
				insertNotificationExternalSystemFilterEntry( jdbc,"FAM6200E35002");
				insertNotificationExternalSystemFilterEntry( jdbc,"FAM6200E35003");
				insertNotificationExternalSystemFilterEntry( jdbc,"FAM6200E35004");
				insertNotificationExternalSystemFilterEntry( jdbc,"FAM6200E35005");
				insertNotificationExternalSystemFilterEntry( jdbc,"FAM6200E35006");
				insertNotificationExternalSystemFilterEntry( jdbc,"FAM6200E35007");
				insertNotificationExternalSystemFilterEntry( jdbc,"FAM6200E35008");
				insertNotificationExternalSystemFilterEntry( jdbc,"FAM6200E35009");
				insertNotificationExternalSystemFilterEntry( jdbc,"VOL5405W54013");
				insertNotificationExternalSystemFilterEntry( jdbc,"VOL5405W54014");
				insertNotificationExternalSystemFilterEntry( jdbc,"POL3802I38005");
				insertNotificationExternalSystemFilterEntry( jdbc,"NET5806I58006");
				insertNotificationExternalSystemFilterEntry( jdbc,"NET5807S58007");
				insertNotificationExternalSystemFilterEntry( jdbc,"NET5808S58008");
				insertNotificationExternalSystemFilterEntry( jdbc,"NET5809S58009");
				insertNotificationExternalSystemFilterEntry( jdbc,"NET5810S58010");
				insertNotificationExternalSystemFilterEntry( jdbc,"NET5813I58013");
				insertNotificationExternalSystemFilterEntry( jdbc,"NET5814I58014");
				insertNotificationExternalSystemFilterEntry( jdbc,"DSK2204E23011");
				insertNotificationExternalSystemFilterEntry( jdbc,"DSK2205S22008");
				insertNotificationExternalSystemFilterEntry( jdbc,"POL3811E38024");
				insertNotificationExternalSystemFilterEntry( jdbc,"NET5815I58015");
				insertNotificationExternalSystemFilterEntry( jdbc,"NET5816I58016");
			
				
		}
			catch(Exception ex)
			{
				logger.error("Error while updating notification_external_system_filter table: ", ex);
			}
	}
}
