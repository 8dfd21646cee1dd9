/*
 * Maps rows of the email_server_config table to SMTPConfig objects for reading, and writes
 * settings back with a single UPDATE. The constructor gives the base DAO the class and table name,
 * then sets the inherited rowMapper to the inner mapper; insert writes nothing.
 */
package com.selsario.skywalk.network.smtp.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcSMTPConfigDao extends JdbcBaseDao<SMTPConfig> implements SMTPConfigDao {

	private static final String TABLE = "email_server_config";

	public JdbcSMTPConfigDao() {
		super(SMTPConfig.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	class MyRowMapper implements RowMapper<SMTPConfig> {

		@Override
		public SMTPConfig mapRow(ResultSet rs, int rowNum) throws SQLException {

			SMTPConfig e = new SMTPConfig();
			e.setEmailHost(rs.getString("email_host"));
			e.setPort(rs.getInt("port"));
			e.setUsername(rs.getString("username"));
			e.setPassword(rs.getString("password"));
			e.setUseAuth(rs.getBoolean("auth_enabled"));
			// An empty security_type column falls back to NONE instead of reaching valueOf.
			if (StringUtil.isEmpty(rs.getString("security_type"))) {
				e.setSecurityType(SMTPConfig.SecurityType.NONE);
			} else {
				// The stored text must exactly match a SecurityType constant name, or valueOf
				// throws IllegalArgumentException.
				e.setSecurityType(SMTPConfig.SecurityType.valueOf(rs.getString("security_type")));
			}
			e.setEnabled(rs.getBoolean("is_enabled"));
			e.setSystemAdminAddress(rs.getString("sysadmin_email"));
			e.setEmailSelsario(rs.getBoolean("email_selsario"));
			e.setCustomerName(rs.getString("customer_name"));
			e.setDefaultFromAddress(rs.getString("default_from_address"));
			return e;
		}
	}

	/**
	 * Returns the given object unchanged, without any database write.
	 */
	@Override
	public SMTPConfig insert(SMTPConfig e) {
		// No insert operation available
		return e;
	}

	@Override
	public SMTPConfig update(SMTPConfig e) {

		// With no WHERE clause, these values are written to every row of the table.
		String sql = "UPDATE " + TABLE + " SET email_host=?, port=?, username=?, password=?, auth_enabled=?, security_type=?, is_enabled = ?, " +
				"sysadmin_email = ?, email_selsario = ?, customer_name = ?, default_from_address = ?";
		// Argument order must match the eleven placeholders in the statement above.
		Object[] args = new Object[] {e.getEmailHost(), e.getPort(), e.getUsername(), e.getPassword(), e.isUseAuth(),
				e.getSecurityType().toString(), e.isEnabled(), e.getSystemAdminAddress(),
				e.isEmailSelsario(), e.getCustomerName(), e.getDefaultFromAddress()};

		getSimpleJdbcTemplate().update(sql, args);
		return e;
	}
}
