/*
 * Reads and writes replication license records, one per machine, in a single table through the
 * JDBC templates of the base DAO. A row mapper turns each row into a ReplicationLicenseConfig,
 * adding the expiry as milliseconds and turning the stored status number back into the enum.
 * update acts as an upsert keyed on id and falls back to insert, which puts the database-generated
 * key into the config. Lookups and deletes go by machine id.
 */
package com.selsario.skywalk.replication.license.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.license.dto.ReplicationLicenseConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcReplicationLicenseConfigDao extends
		JdbcBaseDao<ReplicationLicenseConfig> implements
		ReplicationLicenseConfigDao {

	private static final String TABLE = "replication_source_license_info";

	public JdbcReplicationLicenseConfigDao() {
		super(ReplicationLicenseConfig.class, TABLE);
		// Replaces the base class's mapper so queries made through it use this column mapping.
		rowMapper = new MyRowMapper();
	}

	private class MyRowMapper implements RowMapper<ReplicationLicenseConfig> {

		@Override
		public ReplicationLicenseConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
			ReplicationLicenseConfig config = new ReplicationLicenseConfig();
			config.setId(rs.getLong("id"));
			config.setZebiIp(rs.getString("zebi_ip"));
			config.setCustomerName(rs.getString("customer_name"));
			config.setCustomerEmailId(rs.getString("customer_email_id"));
			config.setMachineId(rs.getString("machine_id"));
			// The expiry column may be null; the millisecond copy is set only when a date is
			// present.
			config.setLicensedTill(rs.getTimestamp("license_expiry_date"));
			if (config.getLicensedTill() != null) {
				config.setLicensedTillMillis(config.getLicensedTill().getTime());
			}
			config.setReplicationUser(rs.getString("user_name"));
			config.setWarningPeriod(rs.getInt("warning_period"));
			config.setCleanUp(rs.getBoolean("data_cleanup"));
			config.setEnable(rs.getBoolean("enable"));
			// Status is stored as the enum ordinal, so reordering Status changes the meaning of
			// existing rows. A number outside the enum's range throws
			// ArrayIndexOutOfBoundsException.
			config.setStatus(ReplicationLicenseConfig.Status.values()[rs.getInt("status")]);
			return config;
		}

	}

	/**
	 * Looks for a row with the config's id. If none exists it inserts and returns the config with
	 * its new id; otherwise it overwrites every mapped column. If the lookup throws, the list
	 * stays null and the UPDATE path runs.
	 */
	@Override
	public ReplicationLicenseConfig update(ReplicationLicenseConfig config) {
		String sql = "SELECT * FROM " + TABLE + " WHERE id = ? ";
		Object[] args = new Object[]{config.getId()};
		List<ReplicationLicenseConfig> licenseConfig = null;
		try {
			 licenseConfig = getSimpleJdbcTemplate().query(
					sql, rowMapper, args);
		} catch (Exception e) {
		}

		if (licenseConfig!=null && licenseConfig.isEmpty()) {
			return insert(config);
		} else {
			sql = "UPDATE " + TABLE + " SET "
					+ " machine_id = ?, zebi_ip = ?, customer_name = ?, customer_email_id = ?, user_name = ?, enable = ?"
					+ ", license_expiry_date = ?, warning_period = ?, data_cleanup = ?, status = ? WHERE id = ?";
			// Argument order must match the placeholders above, with the id last for the WHERE
			// clause and status written as its ordinal.
			args = new Object[] { config.getMachineId(), config.getZebiIp(), config.getCustomerName(),
					config.getCustomerEmailId(), config.getReplicationUser(), config.isEnable(), 
					config.getLicensedTill(), config.getWarningPeriod(), config.isCleanUp(), 
					config.getStatus().ordinal(), config.getId() };
			getSimpleJdbcTemplate().update(sql, args);
		}
		return config;
	}

	/**
	 * The id is not supplied; executeAndReturnKey lets the database generate it and the key is
	 * copied into the config.
	 */
	@Override
	public ReplicationLicenseConfig insert(ReplicationLicenseConfig config) {
		Number key = getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource()
						.addValue("customer_name", config.getCustomerName())
						.addValue("customer_email_id", config.getCustomerEmailId())
						.addValue("machine_id", config.getMachineId())
						.addValue("zebi_ip", config.getZebiIp())
						.addValue("enable", config.isEnable())
						.addValue("user_name", config.getReplicationUser())
						.addValue("license_expiry_date", config.getLicensedTill())
						.addValue("warning_period", config.getWarningPeriod())
						.addValue("data_cleanup", config.isCleanUp())
						.addValue("status", config.getStatus().ordinal()));
		config.setId(key.longValue());
		return config;
	}

	/**
	 * Returns the first row for the machine id, or null when the query finds none.
	 */
	@Override
	public ReplicationLicenseConfig getReplicationLicenseForZebi(String machineId) {
		String sql = "SELECT * FROM " + TABLE + " WHERE machine_id = ? ";
		Object[] args = new Object[]{machineId};
		List<ReplicationLicenseConfig> licenseConfig = null;
		try {
			 licenseConfig = getSimpleJdbcTemplate().query(
					sql, rowMapper, args);
		} catch (Exception e) {
		}
		if (licenseConfig !=null && licenseConfig.isEmpty()) {
			return null;
		} else {
			return licenseConfig.get(0);
		}
	}

	/**
	 * Removes every row for the machine id; no rows affected is not treated as an error.
	 */
	@Override
	public void deleteReplicationLicenseForZebi(String machineId) {
		String sql = "DELETE FROM " + TABLE + " WHERE machine_id = ? ";
		Object[] args = new Object[]{machineId};
		getSimpleJdbcTemplate().update(sql, args);		
	}	
}
