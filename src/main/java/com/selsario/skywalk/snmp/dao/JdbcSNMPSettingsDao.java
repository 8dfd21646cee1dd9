/*
 * Stores and reads SNMP service settings in the snmp_service_config table through Spring JDBC. The
 * inner row mapper turns each row into an SNMPSettings by column name, and the constructor
 * installs it so loadAll returns mapped objects. insert writes through the base class's
 * SimpleJdbcInsert and takes the generated key back as the id. update rewrites the same columns
 * with positional parameters.
 */
package com.selsario.skywalk.snmp.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.snmp.dto.SNMPSettings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcSNMPSettingsDao extends JdbcBaseDao<SNMPSettings> implements SNMPSettingsDao {

	private static final String IS_ENABLED = "is_enabled";
	private static final String COMMUNITY_STRING = "community_string";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String TRAP_LISTNERS = "trap_listeners";
	private static final String TABLE = "snmp_service_config";

	public JdbcSNMPSettingsDao() {
		super(SNMPSettings.class, TABLE);
		// The row mapper is set after super returns, and loadAll passes this.rowMapper to its
		// query.
		this.rowMapper = new MyRowMapper();
	}

	class MyRowMapper implements RowMapper<SNMPSettings> {

		@Override
		public SNMPSettings mapRow(final ResultSet rs, final int rowNum) throws SQLException {
			final SNMPSettings settings = new SNMPSettings();
			// A SQL NULL in is_enabled reads as false, per JDBC getBoolean.
			settings.setServiceEnabled(rs.getBoolean(IS_ENABLED));
			settings.setCommunityString(rs.getString(COMMUNITY_STRING));
			settings.setUserName(rs.getString(USERNAME));
			settings.setPassword(rs.getString(PASSWORD));
			settings.setTrapListenersString(rs.getString(TRAP_LISTNERS));
			return settings;
		}
	}

	@Override
	public SNMPSettings insert(SNMPSettings settings) {
		final MapSqlParameterSource msp = new MapSqlParameterSource();
		msp.addValue(IS_ENABLED, settings.isServiceEnabled());
		msp.addValue(COMMUNITY_STRING, settings.getCommunityString());
		msp.addValue(USERNAME, settings.getUserName());
		msp.addValue(PASSWORD, settings.getPassword());
		msp.addValue(TRAP_LISTNERS, settings.getTrapListenersString());

		// The key the database generates is written back to settings, so the caller's object
		// carries its new id.
		final Number key = this.getSimpleJdbcInsert().executeAndReturnKey(msp);
		settings.setId(key.longValue());
		return settings;
	}

	@Override
	public SNMPSettings update(SNMPSettings settings) {
		// The statement has no WHERE clause, so every row in the table receives these values.
		final String sql = "UPDATE " + TABLE + " SET " + IS_ENABLED + "  = ? , " + COMMUNITY_STRING + "  = ? , "
				+ USERNAME + "  = ? , " + PASSWORD + "  = ? , " + TRAP_LISTNERS + "  = ? ";
		// Argument order must match the placeholder order in the SQL above.
		final Object[] args = { settings.isServiceEnabled(), settings.getCommunityString(), settings.getUserName(),
				settings.getPassword(), settings.getTrapListenersString() };
		this.getSimpleJdbcTemplate().update(sql, args);
		return settings;
	}

	@Override
	public List<SNMPSettings> loadAll() {
		final String sql = "SELECT * FROM " + TABLE;
		return this.getSimpleJdbcTemplate().query(sql, this.rowMapper, new Object[] {});
	}
}
