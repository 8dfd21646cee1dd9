/*
 * Stores and reads rows of the ldap_root_users table through Spring JDBC. The constructor gives
 * the base class the entity class and table name and installs the inner row mapper as the shared
 * rowMapper that every query uses. Usernames are lower-cased on write and compared through
 * LOWER(username) on lookups, deletes and 2FA updates, so all of these are case-insensitive.
 * findByName returns null when nothing matches, and loadByName turns that null into a
 * DataRetrievalFailureException. The 2FA flag and secret are written by insert and update, and by
 * enable2FA and disable2FA keyed on username.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.DataRetrievalFailureException;
import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.security.dto.LdapRootUsers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation class for managing the LDAP users in the DB
 */
@Repository
public class JdbcLdapRootUsersDao extends JdbcBaseDao<LdapRootUsers> implements LdapRootUsersDao {
	public JdbcLdapRootUsersDao() {
		super(LdapRootUsers.class, "ldap_root_users");
		// findByName and loadAllLdapRootUsers pass this field to the template, so it must be set
		// before any lookup runs.
		rowMapper = new LdapRootUsersRowMapper();
	}

	class LdapRootUsersRowMapper implements RowMapper<LdapRootUsers> {
		public LdapRootUsers mapRow(ResultSet rs, int rowNum) throws SQLException {
			LdapRootUsers account = new LdapRootUsers();
			account.setId(rs.getLong("id"));
			account.setUsername(rs.getString("username"));
			// getBoolean returns false for a SQL NULL, so a row with no flag maps to 2FA off.
			account.setUsing2FA(rs.getBoolean("isUsing2FA"));
			account.setSecret(rs.getString("secret"));

			return account;
		}
	}

	@Transactional
	public LdapRootUsers insert(LdapRootUsers account) {
		// The lower-cased username keeps stored names matching the LOWER(username) comparisons
		// elsewhere; "Admin" is stored as "admin". The generated key is written back into the
		// given object, which is then returned.
		Number key = getSimpleJdbcInsert().executeAndReturnKey(new MapSqlParameterSource()
				.addValue("username", account.getUsername().toLowerCase())
				.addValue("isUsing2FA", account.getIsUsing2FA())
				.addValue("secret", account.getSecret())
			);
		account.setId(key.longValue());
		return account;
	}

	@Secured("object#admin#update_property")
	public LdapRootUsers update(LdapRootUsers account) {
		String sql = "UPDATE ldap_root_users SET username=?, isUsing2FA=?, secret=? WHERE id=?";
		// Rows are matched by id; username is lower-cased here as in insert, and the flag and
		// secret are overwritten with whatever the object holds.
		Object[] args = new Object[] { account.getUsername().toLowerCase(), account.getIsUsing2FA(),
				account.getSecret(), account.getId() };
		this.getSimpleJdbcTemplate().update(sql, args);
		return account;
	}

	public void deleteByName(String name) {
		String sql = "DELETE FROM ldap_root_users WHERE LOWER(username) = ?";
		Object[] args = new Object[] { name.toLowerCase() };
		int rowsAffected= 0;
		try {
			// Matching no row is not an error, so a zero count shows only in the log line below. A
			// DataAccessException is logged and rethrown, so callers still see the failure.
			rowsAffected = this.getSimpleJdbcTemplate().update(sql, args);
		}
		catch(DataAccessException dae) {
			logger.info("Error deleting user: " +  dae.getMessage());
			throw dae;
		}
		logger.error("Rows affected by delete operation: " + rowsAffected);
	}
	
	public LdapRootUsers loadByName(String name) throws DataRetrievalFailureException {
		LdapRootUsers entity = findByName(name);
		if (entity == null) {
			// The message joins the prototype's name directly to the requested name.
			throw new DataRetrievalFailureException(prototype.getName() + name);
		}
		return entity;
	}

	public LdapRootUsers findByName(String name) {
		String sql = "SELECT * FROM ldap_root_users WHERE LOWER(username) = ?";
		Object[] args = new Object[] {name.toLowerCase()};
		LdapRootUsers account = null;
		try {
			// If no row matches, queryForObject throws EmptyResultDataAccessException, which is
			// caught so the method returns null. More than one matching row raises a different
			// exception that is not caught here.
			account = this.getSimpleJdbcTemplate().queryForObject(sql,
					rowMapper, args);
		} catch (EmptyResultDataAccessException erdae) {
			// ok, couldn't find user, will catch in subsequent code
			logger.debug(erdae.getMessage());
		}
		return account;
	}

	public List<LdapRootUsers> loadAllLdapRootUsers() {
		// There is no ORDER BY, so rows come back in whatever order the database gives.
		String sql = "SELECT * FROM ldap_root_users";
		List<LdapRootUsers> accounts = this.getSimpleJdbcTemplate().query(sql,
				rowMapper, new Object[] {});
		return accounts;
	}
	
	/* Disable 2 factor authentication for the user: This will clear out the secret also */
	@Override
	public void disable2FA(String username) {
		String sql = "UPDATE ldap_root_users SET isUsing2FA=?, secret=? WHERE LOWER(username)=?";
		// Sets the flag to false and the secret to SQL null on every row whose lower-cased name
		// matches.
		Object[] args = new Object[] { false, null, username.toLowerCase() };
		this.getSimpleJdbcTemplate().update(sql, args);
	}

	/* Enable 2 factor authentication for the user */
	@Override
	public void enable2FA(String username, boolean isUsing2FA, String secret) {
		String sql = "UPDATE ldap_root_users SET isUsing2FA=?, secret=? WHERE LOWER(username)=?";
		// The flag is written as given, so passing false also turns 2FA off while still storing
		// the given secret.
		Object[] args = new Object[] { isUsing2FA, secret, username.toLowerCase() };
		this.getSimpleJdbcTemplate().update(sql, args);
	}
}
