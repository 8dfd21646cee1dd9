/*
 * Reads the schedule_profiles table into Schedule objects that carry a group name, timing fields
 * and a retention period, but no id, token or next time. getAllProfilesMap returns them grouped by
 * group name, one list per group.
 */
package com.selsario.skywalk.service.scheduler.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcScheduleProfileDao extends JdbcBaseDao<Schedule> implements ScheduleProfileDao {
	private static final String TABLE = "schedule_profiles";

	public JdbcScheduleProfileDao() {
		super(Schedule.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	/**
	 * As a static class it holds no reference to the DAO instance.
	 */
	static class MyRowMapper implements RowMapper<Schedule> {
		@Override
		public Schedule mapRow(ResultSet rs, int rowNum) throws SQLException {
			final Schedule s = new Schedule();

			s.setGroupName(rs.getString("group_name"));
			s.setIntervalType(rs.getString("interval_type"));
			s.setHh(rs.getInt("hh"));
			s.setMm(rs.getInt("mm"));
			s.setDay(rs.getString("day"));
			s.setDayOfMonth(rs.getInt("day_of_month"));
			s.setDaysOfWeek(rs.getString("days_of_week"));
			s.setRepeatInterval(rs.getInt("repeat_interval"));
			s.setEndTime(rs.getInt("end_time"));
			s.setRetentionPeriod(rs.getInt("retention_period"));

			return s;
		}
	}

	@Override
	public Schedule insert(Schedule s) {
		return null;
	}

	@Override
	public Schedule update(Schedule t) {
		return null;
	}

	@Override
	public Map<String, List<Schedule>> getAllProfilesMap() {
		final String sql = "SELECT * from " + TABLE;
		// Loads the whole table in one query with no ordering clause, so order within a group
		// follows the order the database returns.
		final List<Schedule> allSchedules = getSimpleJdbcTemplate().query(sql, rowMapper);

		final HashMap<String, List<Schedule>> groupMap = new HashMap<String, List<Schedule>>();
		for (final Schedule schedule : allSchedules) {
			final String groupName = schedule.getGroupName();

			// A group list is created the first time its name appears; a null group name becomes a
			// null key, which HashMap allows.
			List<Schedule> group = groupMap.get(groupName);
			if (group == null) {
				group = new ArrayList<Schedule>();
				groupMap.put(groupName, group);
			}

			group.add(schedule);
		}
		return groupMap;
	}
}
