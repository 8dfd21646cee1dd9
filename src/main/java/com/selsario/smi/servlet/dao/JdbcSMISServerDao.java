/*
 * Persists SMI-S server configuration rows in the smis_server_config table through Spring JDBC
 * helpers inherited from the base DAO. The constructor installs the row mapper that loadAll later
 * uses, so each column name read in mapRow must match the names written by insert and update.
 * Insert stores the generated id back on the passed object, update returns that object unchanged,
 * and loadAll returns the mapped list.
 */
package com.selsario.smi.servlet.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.smi.servlet.dto.SMISServer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * 
 * Stores the SMI-S server configuration
 *
 */
@Repository
public class JdbcSMISServerDao extends JdbcBaseDao<SMISServer> implements SMISServerDao {

	private final static String TABLE = "smis_server_config";
	public JdbcSMISServerDao() {
		super(SMISServer.class, TABLE);
		// Assigned after super so the inherited mapper field holds this mapper when loadAll runs
		// its query.
		this.rowMapper = new MyRowMapper();
	}
	
	class MyRowMapper implements RowMapper<SMISServer> {
		@Override
		public SMISServer mapRow(ResultSet rs, int rowNum) throws SQLException {
			SMISServer server = new SMISServer();
			server.setDefaultPoolName(rs.getString("default_pool"));
			server.setDefaultProjectName(rs.getString("default_project"));
			server.setDefaultVolumeName(rs.getString("default_volume"));
			// JDBC getBoolean yields false when is_enabled is SQL NULL.
			server.setServerEnabled(rs.getBoolean("is_enabled"));
			
			return server;
		}
	}
	
	/**
	 * Inserts the server config in database
	 *
	 */
	@Override
	public SMISServer insert(SMISServer serverConfig) {

		Number key = getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource()
				.addValue("default_pool", serverConfig.getDefaultPoolName())
				.addValue("default_project", serverConfig.getDefaultProjectName())
				.addValue("default_volume", serverConfig.getDefaultVolumeName())
				.addValue("is_enabled", serverConfig.isServerEnabled()));
		// The key returned by executeAndReturnKey is the database-generated id, stored on the same
		// object that is then returned.
		serverConfig.setId(key.longValue());
		return serverConfig;
	}
	
	/**
	 * updates the server config in database
	 *
	 */
	@Override
	public SMISServer update(SMISServer serverConfig) {

		String sql = "UPDATE smis_server_config set default_pool = ?, default_project = ?, default_volume = ?, is_enabled = ?";
		// Values bind positionally, in the same order as the placeholders in sql.
		getSimpleJdbcTemplate().update(sql, serverConfig.getDefaultPoolName(), serverConfig.getDefaultProjectName(), serverConfig.getDefaultVolumeName(), serverConfig.isServerEnabled());
		return serverConfig;
	}
	
	/**
	 * Returns the server configs from database
	 *
	 */
	@Override
	public List<SMISServer> loadAll() {
		String sql = "SELECT * FROM smis_server_config ORDER BY default_project ASC";
		return getSimpleJdbcTemplate().query(sql, rowMapper);
	}


}
