/*
 * Stores and reads rows of the useraccount table through Spring JDBC, mapping each row with the
 * inner UserAccountRowMapper that the constructor installs as the shared rowMapper. The account
 * type is saved as its enum ordinal and read back by indexing UserAccount.Type.values(), so stored
 * rows depend on the order of the enum constants. Names are compared as given, except in
 * findByName when the name contains "@". The find methods return null when nothing matches, and
 * loadByName throws instead. update leaves the 2FA flag and secret untouched, so after insert only
 * enable2FA and disable2FA change them.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.DataRetrievalFailureException;
import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.security.dto.UserAccount;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcUserAccountDao extends JdbcBaseDao<UserAccount> implements UserAccountDao {
	public JdbcUserAccountDao() {
		super(UserAccount.class, "useraccount");
		rowMapper = new UserAccountRowMapper();
	}

	class UserAccountRowMapper implements RowMapper<UserAccount> {
		public UserAccount mapRow(ResultSet rs, int rowNum) throws SQLException {
			UserAccount account = new UserAccount();
			account.setId(rs.getLong("id"));
			account.setUsername(rs.getString("name"));
			account.setPassword(rs.getString("password"));
			account.setEnabled(rs.getBoolean("enable"));
			account.setDescription(rs.getString("description"));
			// user_type holds an ordinal: a stored 1 maps to the second Type constant. Reordering
			// or removing constants changes what existing rows mean, and a value past the last
			// constant throws ArrayIndexOutOfBoundsException.
			account.setType(UserAccount.Type.values()[rs.getInt("user_type")]);
			account.setLastLogin(rs.getTimestamp("last_login"));
			account.setUsing2FA(rs.getBoolean("isUsing2FA"));
			account.setSecret(rs.getString("secret"));
			
			return account;
		}
	}

	@Secured("object#admin#create")
	public UserAccount insert(UserAccount account) {
		// The type is written as its ordinal to match the row mapper's lookup. The generated key
		// is copied into the given account, which is then returned.
		Number key = getSimpleJdbcInsert().executeAndReturnKey(new MapSqlParameterSource()
				.addValue("name", account.getUsername())
				.addValue("enable", account.isEnabled())
				.addValue("password", account.getPassword())
				.addValue("description", account.getDescription())
				.addValue("user_type", account.getType().ordinal())
				.addValue("last_login", account.getLastLogin())
				.addValue("isUsing2FA", account.getIsUsing2FA())
				.addValue("secret", account.getSecret())
			);
		account.setId(key.longValue());
		return account;
	}

	@Secured("object#admin#update_property")
	public UserAccount update(UserAccount account) {
		// isUsing2FA and secret are not in this statement, so this update keeps their stored
		// values.
		String sql = "UPDATE useraccount SET name=?, enable=?, password=?, description=?, user_type=?, last_login=? WHERE id=?";
		Object[] args = new Object[] { account.getUsername(), account.isEnabled(),
				account.getPassword(), account.getDescription(),
				account.getType().ordinal(), account.getLastLogin(),
				account.getId() };
		this.getSimpleJdbcTemplate().update(sql, args);
		return account;
	}

	public UserAccount findByName(String name) {
		String sql = "SELECT * FROM useraccount WHERE name = ?";
		if (name.contains("@")) {
			name = name.toLowerCase();
			sql = "SELECT * FROM useraccount WHERE LOWER(name) = ?";
		}
		Object[] args = new Object[] { name };
		UserAccount account = null;
		try {
			// No match is caught and gives null. More than one matching row raises a different
			// exception that is not caught.
			account = this.getSimpleJdbcTemplate().queryForObject(sql,
					rowMapper, args);
		} catch (EmptyResultDataAccessException erdae) {
			// ok, couldn't find user, will catch in subsequent code
			logger.debug(erdae.getMessage());
		}
		return account;
	}

	public UserAccount findByNameType(String name, UserAccount.Type type) {
		String sql = "SELECT * FROM useraccount WHERE name = ? AND user_type = ?";
		// Both the name and the type ordinal must match.
		Object[] args = new Object[] {name, type.ordinal()};
		UserAccount account = null;
		try {
			account = this.getSimpleJdbcTemplate().queryForObject(sql,
					rowMapper, args);
		} catch (EmptyResultDataAccessException erdae) {
			// ok, couldn't find user, will catch in subsequent code
			logger.debug(erdae.getMessage());
		}
		return account;
	}
	
	public UserAccount findByMatchingNameType(String name, UserAccount.Type type) {
		String sql = "SELECT * FROM useraccount WHERE name LIKE ? AND user_type = ?";
		// The appended "%" makes the name a prefix in LIKE, so "ann" matches "anna" and "annette".
		// Any % or _ inside the name also act as wildcards.
		Object[] args = new Object[] {name + "%", type.ordinal()};
		List<UserAccount> list = null;
		try {
			list = this.getSimpleJdbcTemplate().query(sql,
					rowMapper, args);
		} catch (EmptyResultDataAccessException erdae) {
			// ok, couldn't find user, will catch in subsequent code
			logger.debug(erdae.getMessage());
		}
		// We found some user. return the first in list
		if(list.size() > 0) {
			// With several matches, the first row returned is used, and the query has no ORDER BY
			// to fix which one that is.
			return list.get(0);
		}
		// Sorry...no user found with that name&type
		return null;
	}
	
	/* Disable 2 factor authentication for the user: This will clear out the secret also */
	@Override
	public void disable2FA(String username) {
		// Unlike the LDAP root user table, the name here is compared without lower-casing.
		String sql = "UPDATE useraccount SET isUsing2FA=?, secret=? WHERE name=?";
		Object[] args = new Object[] { false, null, username };
		this.getSimpleJdbcTemplate().update(sql, args);
	}

	/* Enable 2 factor authentication for the user */
	@Override
	public void enable2FA(String username, boolean isUsing2FA, String secret) {
		String sql = "UPDATE useraccount SET isUsing2FA=?, secret=? WHERE name=?";
		Object[] args = new Object[] { isUsing2FA, secret, username };
		this.getSimpleJdbcTemplate().update(sql, args);
	}
	
	public List<UserAccount> findByRoleId(Long id) {
		// Accounts are reached through the useraccount_role link table, so an account linked to
		// the same role twice appears twice in the list.
		String sql = "SELECT u.* FROM useraccount u "
				+ "JOIN useraccount_role ru ON u.id=ru.useraccount_id "
				+ "WHERE ru.role_id=?";
		Object[] args = new Object[] { id };
		List<UserAccount> accounts = this.getSimpleJdbcTemplate().query(sql,
				rowMapper, args);
		return accounts;
	}
	
	/**
	 * Uses findByName, so its "@" rule for case-insensitive matching applies here too.
	 */
	public UserAccount loadByName(String name) throws DataRetrievalFailureException {
		UserAccount entity = findByName(name);
		if (entity == null) {
			throw new DataRetrievalFailureException(prototype.getName() + name);
		}
		return entity;
	}

	public List<UserAccount> loadAllByType(UserAccount.Type type) {
		// The type is compared by ordinal, the same way insert stores it.
		String sql = "SELECT * FROM useraccount WHERE user_type=?";
		Object[] args = new Object[] { type.ordinal()};
		List<UserAccount> accounts = this.getSimpleJdbcTemplate().query(sql,
				rowMapper, args);
		return accounts;
	}
}
