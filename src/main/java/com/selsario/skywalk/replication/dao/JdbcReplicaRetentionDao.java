/*
 * Keeps replica retention records in replica_retention. Each record links a project guid, pool,
 * project name and config guid to a cleanup state, stored as the ordinal of
 * ReplicaRetention.CleanupState. The finders return the first matching row or null. Insert and
 * update write through the base class's JDBC helpers. findCleanableProjects combines two queries
 * by state to list the project guids that are ready for cleanup.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.dto.ReplicaRetention;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcReplicaRetentionDao extends JdbcBaseDao<ReplicaRetention> implements ReplicaRetentionDao {
	
	private class MyRowMapper implements RowMapper<ReplicaRetention> {

		@Override
		public ReplicaRetention mapRow(ResultSet rs, int row) throws SQLException {
			ReplicaRetention retention = new ReplicaRetention();
			retention.setId(rs.getLong("id"));
			retention.setProjectGuid(rs.getString("project_guid"));
			retention.setPoolName(rs.getString("pool"));
			retention.setProjectName(rs.getString("project"));
			retention.setConfigGuid(rs.getString("config_guid"));
			// The stored number indexes values(), so the order of the CleanupState constants must
			// stay as it was when rows were written.
			retention.setCleanState(ReplicaRetention.CleanupState.values()[rs.getInt("clean_state")]);
			return retention;
		}
		
	}

	public JdbcReplicaRetentionDao() {
		super(ReplicaRetention.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	private static final String TABLE = "replica_retention";


	@Override
	public ReplicaRetention findByConfigGuid(String configGuid) {
		String sql = "SELECT * FROM " + TABLE + " WHERE config_guid = ?";
		Object[] args = { configGuid };
		// With no ORDER BY, if several rows share a config guid, which one comes first is up to
		// the database.
		List<ReplicaRetention> list = this.getSimpleJdbcTemplate().query(sql, rowMapper, args);
		
		if (list.size()>0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	@Override
	public ReplicaRetention findByProjecGuid(String pguid) {
		String sql = "SELECT * FROM " + TABLE + " WHERE project_guid = ?";
		Object[] args = { pguid };
		List<ReplicaRetention> list = this.getSimpleJdbcTemplate().query(sql, rowMapper, args);
		
		if (list.size()>0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	@Override
	public void deleteByProject(String projectname) {
		// Matches by project name only, so rows for that project name in every pool are deleted.
		final String sql = "DELETE FROM " + TABLE + " where project =  ?";
		Object[] args = new Object[] { projectname };
		getSimpleJdbcTemplate().update(sql, args);
		
	}

	@Override
	public ReplicaRetention update(ReplicaRetention retention) {
		// The order of args must match the placeholders, with id last; getCleanState must be
		// non-null.
		String sql = "UPDATE " + TABLE + " SET project_guid=?, config_guid=?, "
				+ " pool=?, project=?, clean_state=? WHERE id=?";
		
		Object[] args = new Object[6];
		args[0] = retention.getProjectGuid();
		args[1] = retention.getConfigGuid();
		args[2] = retention.getPoolName();
		args[3] = retention.getProjectName();
		args[4] = retention.getCleanState().ordinal();
		args[5] = retention.getId();
		getSimpleJdbcTemplate().update(sql, args);
		return retention;
	}

	@Override
	public ReplicaRetention insert(ReplicaRetention retention) {
		final MapSqlParameterSource msp = new MapSqlParameterSource();
		msp.addValue("project_guid", retention.getProjectGuid());
		msp.addValue("config_guid", retention.getConfigGuid());
		msp.addValue("pool", retention.getPoolName());
		msp.addValue("project", retention.getProjectName());
		msp.addValue("clean_state", retention.getCleanState().ordinal());

		// id is left out of the parameters, so the database generates it, and it is written back
		// into the passed object.
		final Number key = getSimpleJdbcInsert().executeAndReturnKey(msp);
		retention.setId(key.longValue());
		return retention;	
	}

	// Projects whose policy is met, excluding those switched to local
	public List<String> findCleanableProjects() {
		// First query: guids of rows whose projects were switched to local.
		String sql = "SELECT project_guid FROM " + TABLE + " WHERE clean_state = ?";
		Object[] params = new Object[1];
		params[0] = ReplicaRetention.CleanupState.SWITCHED_LOCAL.ordinal();
		List<String> switchedPguids = getSimpleJdbcTemplate().query(sql, new RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int row)
					throws SQLException {
				return rs.getString("project_guid");
			}
		}, params);
		
		// Second query: guids of rows whose retention policy is met.
		sql = "SELECT project_guid FROM " + TABLE + " WHERE clean_state = ?";
		Object[] args = new Object[1];
		args[0] = ReplicaRetention.CleanupState.POLICY_MET.ordinal();
		
		List<String>toCleanPguids = getSimpleJdbcTemplate().query(sql, new RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int row)
					throws SQLException {
				return rs.getString("project_guid");
			}
		}, args);
		
		// removeAll drops every occurrence of a switched guid. For example, POLICY_MET rows for A
		// and B plus a SWITCHED_LOCAL row for B give [A]. Each row has one state, so a guid is
		// removed only when it also has a second row marked SWITCHED_LOCAL.
		toCleanPguids.removeAll(switchedPguids);
		return toCleanPguids;
	}

}
