/*
 * Stores one row per replication run in replication_history and answers reporting queries over
 * those rows. Run times are kept as epoch milliseconds on ReplicationHistory. They are converted
 * to java.sql.Timestamp on every write and back with getTime() on every read. insert creates a row
 * and sets its generated id, and update and updateStatus then change that row by id. The reporting
 * methods share one filter rule: a configId or timeStamp above zero adds a condition, and zero or
 * less drops it.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.dto.ReplicationHistory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class JdbcReplicationHistoryDao extends JdbcBaseDao<ReplicationHistory> implements
		ReplicationHistoryDao {

	/**
	 * Maps a row to ReplicationHistory. start_time and end_time must be non-null, since getTime()
	 * is called on the returned Timestamp and a null would throw NullPointerException.
	 */
	private class MyRowMapper implements RowMapper<ReplicationHistory> {
		@Override
		public ReplicationHistory mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			ReplicationHistory config = new ReplicationHistory();

			config.setId(rs.getLong("id"));

			config.setConfid(rs.getLong("config_id"));
			config.setPoolName(rs.getString("poolname"));
			config.setProjectname(rs.getString("projectname"));
			config.setStatus(rs.getString("status"));
			config.setStartTime(rs.getTimestamp("start_time").getTime());
			config.setEndTime(rs.getTimestamp("end_time").getTime());
			config.setNoOfsubProjects(rs.getInt("replicated_subprojects"));
			config.setBandWidth(rs.getLong("bandwidth"));
			config.setReplicatedData(rs.getLong("replicated_data"));

			return config;
		}
	}

	public JdbcReplicationHistoryDao() {
		super(ReplicationHistory.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	/**
	 * Saves a new run through the inherited insert helper, copies the generated key into rhe and
	 * returns that same object.
	 */
	@Override
	public ReplicationHistory insert(ReplicationHistory rhe) {
		final Number key = getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource()
						.addValue("config_id", rhe.getConfid())
						.addValue("poolname", rhe.getPoolName())
						.addValue("projectname", rhe.getProjectname())
						.addValue("status", rhe.getStatus())
						.addValue("start_time",
								new Timestamp(rhe.getStartTime()))
						.addValue("end_time", new Timestamp(rhe.getEndTime()))
						.addValue("replicated_subprojects",
								rhe.getNoOfsubProjects())
						.addValue("bandwidth", rhe.getBandWidth())
						.addValue("replicated_data", rhe.getReplicatedData()));

		rhe.setId(key.longValue());

		return rhe;
	}

	/**
	 * Changes the end time and totals but leaves status and start_time as they were; status
	 * changes go through updateStatus.
	 */
	@Override
	public ReplicationHistory update(ReplicationHistory rhe) {
		final String sql = "UPDATE replication_history SET "
				+ "end_time=?, replicated_subprojects=?, bandwidth=?, replicated_data=? WHERE id=?";

		Object[] args = new Object[] { new Timestamp(rhe.getEndTime()),
				rhe.getNoOfsubProjects(), rhe.getBandWidth(),
				rhe.getReplicatedData(), rhe.getId() };

		getSimpleJdbcTemplate().update(sql, args);

		return rhe;
	}

	/**
	 * Changes status, end time, bandwidth and data but not replicated_subprojects, which only
	 * update writes.
	 */
	@Override
	public ReplicationHistory updateStatus(ReplicationHistory rhe) {
		final String sql = "UPDATE replication_history SET "
				+ "status=?, end_time=?, bandwidth=?, replicated_data=? WHERE id=?";

		Object[] args = new Object[] { rhe.getStatus(),
				new Timestamp(rhe.getEndTime()), rhe.getBandWidth(),
				rhe.getReplicatedData(), rhe.getId() };

		getSimpleJdbcTemplate().update(sql, args);

		return rhe;
	}

	/**
	 * Returns runs starting at or after the given millisecond time, oldest first.
	 */
	@Override
	public List<ReplicationHistory> getReplicationHistoryFromGivenTime(
			Long timestamp) {
		final String sql = "SELECT * FROM replication_history WHERE start_time >= ? ORDER BY start_time ASC";
		final Object[] args = new Object[] { new Timestamp(timestamp) };

		return getSimpleJdbcTemplate().query(sql, rowMapper, args);

	}

	/**
	 * Returns the first PARTIAL run for the configuration, or null. The query has no ORDER BY, so
	 * when there are several, which row comes first is not fixed.
	 */
	@Override
	public ReplicationHistory getReplicationHistoryIdForConfIdWIthPartialStatus(
			long confId) {

		final String sql = "SELECT * FROM replication_history WHERE config_id = ? AND status = 'PARTIAL'";
		final List<ReplicationHistory> list = getSimpleJdbcTemplate().query(
				sql, rowMapper, confId);

		if (list.size() > 0) {
			return list.get(0);
		}

		return null;
	}

	/**
	 * BETWEEN includes both bounds, so runs starting exactly at either timestamp are returned.
	 */
	@Override
	public List<ReplicationHistory> getReplicationHistoryBetweenTimestamps(
			Long startTimestamp, Long endTimestamp) {
		final String sql = "SELECT * FROM replication_history WHERE start_time between ? and ? ORDER BY start_time ASC";
		final Object[] args = new Object[] { new Timestamp(startTimestamp),
				new Timestamp(endTimestamp) };

		return getSimpleJdbcTemplate().query(sql, rowMapper, args);

	}

	/**
	 * Keeps rows whose id lies within index of the highest id. With MAX(id) 100 and index 5 the
	 * condition is id > 95, giving ids 96 to 100 at most. Gaps in ids return fewer rows, and the
	 * result has no ORDER BY.
	 */
	@Override
	public List<ReplicationHistory> getRecentReplicationHistoryRows(int index) {
		final String sql = "SELECT * FROM replication_history WHERE  id > (SELECT MAX(id) - ? FROM replication_history)";
		final Object[] args = new Object[] { index };

		return getSimpleJdbcTemplate().query(sql, rowMapper, args);
	}

	/**
	 * Returns every row, in no set order.
	 */
	@Override
	public List<ReplicationHistory> getReplicationHistory() {

		final String sql = "SELECT * FROM replication_history";
		final Object[] args = new Object[] {};

		return getSimpleJdbcTemplate().query(sql, rowMapper, args);

	}

	@Override
	public List<ReplicationHistory> getReplicationHistory(long confId) {

		final String sql = "SELECT * FROM replication_history WHERE config_id = ? ORDER BY start_time ASC";
		final Object[] args = new Object[] { confId };

		return getSimpleJdbcTemplate().query(sql, rowMapper, args);
	}

	/**
	 * Returns null when no row has the id.
	 */
	@Override
	public ReplicationHistory getReplicationHistoryFromId(long id) {

		final String sql = "SELECT * FROM replication_history WHERE id = ?";
		final List<ReplicationHistory> list = getSimpleJdbcTemplate().query(
				sql, rowMapper, id);

		if (list.size() > 0) {
			return list.get(0);
		}

		return null;

	}

	/**
	 * Takes the highest id for the configuration as its latest run, with the standard FETCH NEXT
	 * clause limiting the result to one row. null means the configuration has no runs.
	 */
	@Override
	public ReplicationHistory getRecentReplicationHistoryByConfigId(
			long configId) {

		final String sql = "SELECT * FROM replication_history WHERE config_id = ? order by  id desc fetch next 1 row only";
		final Object[] args = new Object[] { configId };
		final List<ReplicationHistory> list = getSimpleJdbcTemplate().query(
				sql, rowMapper, args);

		if (list.size() > 0) {
			return list.get(0);
		}

		return null;

	}

	/**
	 * configId 7 with timeStamp 0 adds only "where config_id = ?", and both at zero or below
	 * returns every row. timeStamp is unboxed for the comparisons, so it must not be null.
	 */
	@Override
	public List<ReplicationHistory> getReplicationHistoryFor(long configId,Long timeStamp) {

		String sql = "SELECT * FROM replication_history";
		Object[] args = new Object[] {};
		if (configId > 0 && timeStamp > 0) {
			sql = sql + " where config_id = ? and start_time >= ? ";
			args = new Object[] { configId, new Timestamp(timeStamp) };
		} else if (configId > 0) {
			sql = sql + " where config_id = ?";
			args = new Object[] { configId };
		} else if (timeStamp > 0) {
			sql = sql + " where start_time >= ? ";
			args = new Object[] { new Timestamp(timeStamp) };
		}
		return getSimpleJdbcTemplate().query(sql, rowMapper, args);

	}

	/**
	 * Counts runs per status using the same filter combinations as getReplicationHistoryFor. The
	 * derived table renames its columns to status and count, so each returned map holds one status
	 * and its count.
	 */
	@Override
	public List<Map<String, Object>> getReplicationHistorySummaryCount(
			long configId, Long timeStamp) {

		List<Map<String, Object>> maps = null;
		String sql = "select * from(select status, count(*) from replication_history replication_history GROUP BY status) as tmp(status,count)";
		Object[] args = new Object[] {};

		if (configId > 0 && timeStamp > 0) {
			sql = "select * from(select status, count(*) from replication_history "
					+ "WHERE config_id = ? and start_time >= ? GROUP BY status) as tmp(status,count)";
			args = new Object[] { configId, new Timestamp(timeStamp) };
		} else if (configId > 0) {
			sql = "select * from(select status, count(*) from replication_history "
					+ "WHERE config_id = ? GROUP BY status ) as tmp(status,count)";
			args = new Object[] { configId };
		} else if (timeStamp > 0) {
			sql = "select * from(select status, count(*) from replication_history "
					+ "WHERE start_time >= ? GROUP BY status) as tmp(status,count)";
			args = new Object[] { new Timestamp(timeStamp) };
		}

		maps = getSimpleJdbcTemplate().queryForList(sql, args);
		return maps;

	}

	/**
	 * Sums replicated_data over the same filter combinations as getReplicationHistoryFor.
	 */
	@Override
	public Long getReplicationDataTotal(long configId, Long timeStamp) {

		Long replication_data = 0l;
		String sql = "select sum(replicated_data) from replication_history";
		Object[] args = new Object[] {};
		if (configId > 0 && timeStamp > 0) {
			sql = sql + " where config_id = ? and start_time >= ? ";
			args = new Object[] { configId, new Timestamp(timeStamp) };
		} else if (configId > 0) {
			sql = sql + " where config_id = ?";
			args = new Object[] { configId };
		} else if (timeStamp > 0) {
			sql = sql + " where start_time >= ? ";
			args = new Object[] { new Timestamp(timeStamp) };
		}

		replication_data = getSimpleJdbcTemplate().queryForLong(sql, args);

		return replication_data;

	}

	/**
	 * Uses the same filter scheme, summing replicated_subprojects instead.
	 */
	@Override
	public Long getReplicationSnapshotsTotal(long configId, Long timeStamp) {

		Long replication_snaps = 0l;
		String sql = "select sum(replicated_subprojects)  from replication_history";
		Object[] args = new Object[] {};
		if (configId > 0 && timeStamp > 0) {
			sql = sql + " where config_id = ? and start_time >= ? ";
			args = new Object[] { configId, new Timestamp(timeStamp) };
		} else if (configId > 0) {
			sql = sql + " where config_id = ?";
			args = new Object[] { configId };
		} else if (timeStamp > 0) {
			sql = sql + " where start_time >= ? ";
			args = new Object[] { new Timestamp(timeStamp) };
		}

		replication_snaps = getSimpleJdbcTemplate().queryForLong(sql, args);

		return replication_snaps;

	}

	/**
	 * This is static, so it is set when the class loads, before the constructor hands it to the
	 * base class.
	 */
	private static final String TABLE = "replication_history";

}
