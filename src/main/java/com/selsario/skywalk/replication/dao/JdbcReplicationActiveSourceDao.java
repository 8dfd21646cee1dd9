/*
 * Records replication active sources in replication_active_source. Each row ties an active source
 * guid and a config guid to a local pool and project, and to a remote host, host name, pool,
 * project and base dataset. Rows are only inserted, looked up and deleted; update throws
 * UnsupportedOperationException. Lookups by active source guid or by project return the first
 * match or null.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.dto.ReplicationActiveSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcReplicationActiveSourceDao extends JdbcBaseDao<ReplicationActiveSource> 
implements ReplicationActiveSourceDao {

	private static final String TABLE = "replication_active_source";

	public JdbcReplicationActiveSourceDao() {
		super(ReplicationActiveSource.class, TABLE);
		rowMapper = new MyRowMapper();
	}
	
	/**
	 * Reads columns by name; they must match the keys used in insert.
	 */
	private class MyRowMapper implements RowMapper<ReplicationActiveSource> {

		@Override
		public ReplicationActiveSource mapRow(ResultSet rs, int row)
				throws SQLException {
			
			ReplicationActiveSource source = new ReplicationActiveSource();
			source.setId(rs.getLong("id"));
			// The active_source column holds the active source guid.
			source.setActiveSourceGuid(rs.getString("active_source"));
			source.setRemoteHost(rs.getString("remote_host"));
			source.setRemoteHostName(rs.getString("remote_hostname"));
			source.setPoolName(rs.getString("pool"));
			source.setProjectName(rs.getString("project"));
			source.setRemotePoolName(rs.getString("remote_pool"));
			source.setRemoteProjectName(rs.getString("remote_project"));
			source.setRemoteBaseDataSetName(rs.getString("remote_base_ds"));
			source.setConfigGuid(rs.getString("config_guid"));
			return source;
		}
		
	}

	@Override
	public ReplicationActiveSource findByActiveSourceByActiveGuid(
			String activeSourceid) {
		String sql = "SELECT * FROM " + TABLE + " WHERE active_source = ?";
		Object[] args = { activeSourceid };
		// With no ORDER BY, if several rows share the guid, which one is returned first is up to
		// the database.
		List<ReplicationActiveSource> list = getSimpleJdbcTemplate().query(sql, rowMapper, args);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	@Override
	public ReplicationActiveSource findByActiveSourceByProject(String project) {
		// Matches on project name alone, so the same project name in two pools returns whichever
		// row comes first.
		String sql = "SELECT * FROM " + TABLE + " WHERE project = ?";
		Object[] args = { project };
		List<ReplicationActiveSource> list = getSimpleJdbcTemplate().query(sql, rowMapper, args);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	@Override
	public void deleteByActiveSourceByGuid(String activeSourceid) {
		// Removes every row with this active source guid.
		final String sql = "DELETE FROM " + TABLE + " WHERE active_source = ?";
		Object[] params = new Object[1];
		params[0] = activeSourceid;

		getSimpleJdbcTemplate().update(sql, params);
	}

	@Override
	public void deleteActiveSource(String poolname, String projectname) {
		// Both pool and project must match, so a project with the same name in another pool is
		// kept.
		final String sql = "DELETE FROM " + TABLE + " WHERE pool = ? and project = ?";
		Object[] params = new Object[2];
		params[0] = poolname;
		params[1] = projectname;
		getSimpleJdbcTemplate().update(sql, params);
	}

	@Override
	public ReplicationActiveSource update(ReplicationActiveSource entity) {
		// Rows cannot be changed in place; to change one, delete it and insert a new one.
		throw new UnsupportedOperationException("update not supported");
	}

	@Override
	public ReplicationActiveSource insert(ReplicationActiveSource config) {
		final MapSqlParameterSource msp = new MapSqlParameterSource();
		msp.addValue("active_source", config.getActiveSourceGuid());
		msp.addValue("config_guid", config.getConfigGuid());
		msp.addValue("remote_host", config.getRemoteHost());
		msp.addValue("remote_hostname", config.getRemoteHostName());
		msp.addValue("pool", config.getPoolName());
		msp.addValue("project", config.getProjectName());
		msp.addValue("remote_pool", config.getRemotePoolName());
		msp.addValue("remote_project", config.getRemoteProjectName());
		msp.addValue("remote_base_ds", config.getRemoteBaseDataSetName());

		// id is left out of the parameters, so the database generates it, and it is written back
		// into the passed object.
		final Number key = getSimpleJdbcInsert().executeAndReturnKey(msp);
		config.setId(key.longValue());
		return config;
	}

}
