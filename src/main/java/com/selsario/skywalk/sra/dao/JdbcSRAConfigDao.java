/*
 * Saves, finds and deletes SRAConfig rows in the sra_config table with Spring JDBC, keyed by the
 * replication config GUID. The constructor gives the DataSource to the support base class and
 * builds a SimpleJdbcInsert for the table. insert uses that prepared insert, while the lookup and
 * delete build SQL with a bound GUID and run it through the base class's SimpleJdbcTemplate.
 */
package com.selsario.skywalk.sra.dao;

import com.selsario.skywalk.sra.dto.SRAConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class JdbcSRAConfigDao extends SimpleJdbcDaoSupport implements SRAConfigDao {

	/**
	 * Reads only the two columns named by SRAConfig constants, so any other columns returned by
	 * SELECT * are ignored.
	 */
	private class MyRowMapper implements RowMapper<SRAConfig> {
		@Override
		public SRAConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
			SRAConfig config = new SRAConfig();
	        config.setTestCloneProject(rs.getString(SRAConfig.C_TEST_CLONE_PROJECT));
	        config.setReplicationConfigGuid(rs.getString(SRAConfig.C_REP_CONFIG_GUID));
			return config;
	    }
	}

	private final DataSource dataSource;
	protected String tableName = SRAConfig.TABLE;
	protected RowMapper<SRAConfig> rowMapper = new MyRowMapper();
	protected SimpleJdbcInsert jdbcInsert;

	/**
	 * @param dataSource
	 */
	public JdbcSRAConfigDao(DataSource dataSource) {
		// This must run before the insert is built, because getDataSource() reads back the source
		// held by the base class.
		super.setDataSource(dataSource);
		this.dataSource = dataSource;
		// Field initializers run before the constructor body, so tableName already holds
		// SRAConfig.TABLE here.
		this.jdbcInsert = new SimpleJdbcInsert(getDataSource()).withTableName(this.tableName);
	}

	public SimpleJdbcInsert getSimpleJdbcInsert() {
		return this.jdbcInsert;
	}

	public void insert(SRAConfig config) {
		getSimpleJdbcInsert().execute(new MapSqlParameterSource().
				addValue(SRAConfig.C_REP_CONFIG_GUID, config.getReplicationConfigGuid())
				.addValue(SRAConfig.C_TEST_CLONE_PROJECT, config.getTestCloneProject()));
	}

	public SRAConfig findByConfigGuid(String configGuid) {
		String sql = "SELECT * FROM " + this.tableName + " WHERE " + SRAConfig.C_REP_CONFIG_GUID + " = ?";

        Object[] args = { configGuid };
        List<SRAConfig> list = getSimpleJdbcTemplate().query(sql, this.rowMapper, args);

        // Only the first row is returned if several share the GUID, and null is returned when none
        // match.
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
	}

	public void deleteByConfigGuid(String configGuid) {
		String sql = "DELETE FROM " + this.tableName + " WHERE " + SRAConfig.C_REP_CONFIG_GUID + " = ?";
		Object[] params = {configGuid};
		getSimpleJdbcTemplate().update(sql, params);
	}

}
