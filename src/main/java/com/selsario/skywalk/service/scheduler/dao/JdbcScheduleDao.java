/*
 * Maps rows of the scheduler table to Schedule objects and back, and adds queries by due time and
 * by token, plus an update of only the active flag. next_time is kept as epoch milliseconds in a
 * numeric column and compared as a number. Pool names are not stored; callers that read from a
 * pool's DAO set them afterwards.
 */
package com.selsario.skywalk.service.scheduler.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcScheduleDao extends JdbcBaseDao<Schedule> implements ScheduleDao {
	private static final String TABLE = "scheduler";

	public JdbcScheduleDao() {
		super(Schedule.class, TABLE);
		// rowMapper is inherited and must be set here, before any query, since every select below
		// passes it.
		rowMapper = new MyRowMapper();
	}

	class MyRowMapper implements RowMapper<Schedule> {
		@Override
		public Schedule mapRow(ResultSet rs, int rowNum) throws SQLException {
			Schedule s = new Schedule();
			s.setId(rs.getLong("id"));
			s.setActive(rs.getBoolean("is_active"));
			// Read as epoch milliseconds, the same form that scheduleNext writes.
			s.setNextTime(rs.getLong("next_time"));
			s.setWorkerType(rs.getString("worker_type"));
			s.setToken(rs.getString("token"));

			s.setIntervalType(rs.getString("interval_type"));
			s.setMinutes(rs.getInt("minutes"));
			s.setOffsetMinutes(rs.getInt("offset_minutes"));
			s.setHh(rs.getInt("hh"));
			s.setMm(rs.getInt("mm"));
			s.setDay(rs.getString("day"));

			s.setDayOfMonth(rs.getInt("day_of_month"));
			s.setDaysOfWeek(rs.getString("days_of_week"));
			s.setRepeatInterval(rs.getInt("repeat_interval"));
			s.setStartDate(rs.getTimestamp("start_date"));
			s.setEndTime(rs.getInt("end_time"));

			return s;
		}
	}

	@Override
	public Schedule insert(Schedule s) {
		// The generated key becomes the schedule's id, which later updates and enable calls match
		// on.
		Number key = getSimpleJdbcInsert()
				.executeAndReturnKey(new MapSqlParameterSource()
						.addValue("token", s.getToken())
						.addValue("worker_type", s.getWorkerType())
						.addValue("next_time", s.getNextTime())
						.addValue("is_active", s.isActive())
						.addValue("interval_type", s.getIntervalType())
						.addValue("minutes", s.getMinutes())
						.addValue("offset_minutes", s.getOffsetMinutes())
						.addValue("hh", s.getHh())
						.addValue("mm", s.getMm())
						.addValue("day", s.getDay())
						.addValue("day_of_month", s.getDayOfMonth())
						.addValue("days_of_week", s.getDaysOfWeek())
						.addValue("repeat_interval", s.getRepeatInterval())
						.addValue("start_date", s.getStartDate())
						.addValue("end_time", s.getEndTime()));

		s.setId(key.longValue());

		return s;
	}

	@Override
	public Schedule update(Schedule s) {
		// The sixteen placeholders are filled by position, so args must list the fields in exactly
		// this order, with id last.
		String sql = "UPDATE " + TABLE + " SET interval_type=?, minutes=?, offset_minutes=?, hh=?, mm=?, day=?, worker_type=?, token=?, next_time=?, is_active=?, day_of_month=?, "
				+ " days_of_week=?, repeat_interval=?, start_date=?, "
		        + " end_time=? WHERE id=?";

		Object[] args = { s.getIntervalType(), s.getMinutes(), s.getOffsetMinutes(), s.getHh(), s.getMm(), s.getDay(),
						  s.getWorkerType(), s.getToken(), s.getNextTime(), s.isActive(), s.getDayOfMonth(), s.getDaysOfWeek(), 
						  s.getRepeatInterval(), s.getStartDate(), s.getEndTime(),
						  s.getId() };
		getSimpleJdbcTemplate().update(sql, args);

		return s;
	}

	@Override
	public List<Schedule> getDueScheduleList(Timestamp ts) {
		// Strict comparison: with ts at 1000 ms, a row with next_time 999 is due and one with 1000
		// waits for the next pass.
		String sql = "SELECT * FROM " + TABLE + " WHERE next_time < ?";
		Object[] args = { ts.getTime() };

		return getSimpleJdbcTemplate().query(sql, rowMapper, args);
	}

	public List<Schedule> getSchedule(String token) {
		// A token can match several rows, and all of them are returned.
		String sql = "SELECT * FROM " + TABLE + " WHERE token = ?";
		Object[] args = { token };

		return getSimpleJdbcTemplate().query(sql, rowMapper, args);
	}

	public void enableOrDisableSchedule(Schedule sh, boolean enable) {
		String sql = "UPDATE " + TABLE + " SET is_active=? WHERE id=?";
		Object[] args = { enable, sh.getId() };
		getSimpleJdbcTemplate().update(sql, args);
	}
}
