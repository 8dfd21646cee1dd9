/*
 * Reads and writes authority rows through Spring JDBC. Each row belongs to an owner given by
 * owner_id plus owner_type, where 1 is a role and 2 is a user account. The constructor registers
 * the table with the base class and installs the row mapper that every query here reuses.
 * Replacing an owner's set deletes its rows, then batch-inserts a filtered copy of the new list.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.security.dto.Authority;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcAuthorityDao extends JdbcBaseDao<Authority>
		implements AuthorityDao {

	public JdbcAuthorityDao() {
		super(Authority.class, "authority");
		rowMapper = new AuthorityRowMapper();
	}

	/**
	 * Builds each Authority from the five non-key columns; the id column is not read here.
	 */
	class AuthorityRowMapper implements RowMapper<Authority> {
		@Override
		public Authority mapRow(ResultSet rs, int rowNum) throws SQLException {

			Authority authority = new Authority(rs.getLong("owner_id"),
					rs.getInt("owner_type"), rs.getString("feature"),
					rs.getString("permission"), rs.getString("description"));

			return authority;
		}
	}

	@Override
	public List<Authority> findByRoleId(Long ownerId) {

		String sql = "SELECT * FROM authority WHERE owner_id = ? AND owner_type = ?";

		// owner type 1 = role
		Object[] args = new Object[] { ownerId, 1 };

		List<Authority> authorities = this.getSimpleJdbcTemplate().query(sql,
				rowMapper, args);
		return authorities;
	}

	@Override
	public List<Authority> findByUserAccountId(Long ownerId) {
		String sql = "SELECT * FROM authority WHERE owner_id = ? AND owner_type = ?";

		// owner type 2 = user account
		Object[] args = new Object[] { ownerId, 2 };

		List<Authority> authorities = this.getSimpleJdbcTemplate().query(sql,
				rowMapper, args);
		return authorities;
	}

	@Override
	public List<Authority> findByUserAccountIdAndType(Long ownerId, int type) {
		String sql = "SELECT * FROM authority WHERE owner_id = ? AND owner_type = ?";

		Object[] args = new Object[] { ownerId, type };

		List<Authority> authorities = this.getSimpleJdbcTemplate().query(sql,
				rowMapper, args);
		return authorities;
	}

	@Override
	public List<Authority> findByUserAndRole(Long accountId) {
		// Returns the account's own rows (type 2) plus the rows of each role that useraccount_role
		// links to the account (type 1). The arguments below follow the four placeholders in
		// order: 2, accountId, 1, accountId.
		String sql = "SELECT * FROM authority WHERE ((owner_type=? AND owner_id=?) OR "
				+ "(owner_type=? AND owner_id in (SELECT role_id FROM useraccount_role WHERE useraccount_id=?)))";

		Object[] args = new Object[] { 2, accountId, 1,
				accountId };

		List<Authority> authorities = this.getSimpleJdbcTemplate().query(sql,
				rowMapper, args);
		return authorities;
	}

	@Override
	public List<Authority> findByFeature(Long accountId, String feature) {
		String sql = "SELECT * FROM authority WHERE feature LIKE ? AND "
				+ "((owner_type=? AND owner_id=?) OR "
				+ "(owner_type=? AND owner_id in (SELECT role_id FROM useraccount_role WHERE useraccount_id=?)))";

		// The trailing % turns the feature into a prefix match, so "san" matches both "san" and
		// "sanGroups". The other four arguments repeat the user-and-role filter.
		Object[] args = new Object[] { feature+"%", 2, accountId, 1,
				accountId };

		List<Authority> authorities = this.getSimpleJdbcTemplate().query(sql,
				rowMapper, args);
		return authorities;
	}

	@Override
	public Authority insert(Authority authority) {
		// The id is left out so the database generates it, and the key returned is copied onto the
		// same object before it is returned.
		Number key = this
				.getSimpleJdbcInsert()
				.executeAndReturnKey(
						new MapSqlParameterSource()
								.addValue("owner_id", authority.getOwnerId())
								.addValue("owner_type",
										authority.getOwnerType())
								.addValue("feature", authority.getFeature())
								.addValue("permission",
										authority.getPermission())
								.addValue("description",
										authority.getDescription()));
		authority.setId(key.longValue());

		return authority;
	}

	@Override
	public Authority update(Authority authority) {
		// Rewrites every column of the row with a matching id. The update count is not checked, so
		// an unknown id changes nothing and the argument is still returned.
		String sql = "UPDATE authority SET owner_id=?, owner_type=?, feature=?, permission=?, description=? WHERE id=?";
		Object[] args = new Object[] { authority.getOwnerId(),
				authority.getOwnerType(), authority.getFeature(),
				authority.getPermission(), authority.getDescription(),
				authority.getId() };

		this.getSimpleJdbcTemplate().update(sql, args);

		return authority;
	}

	@Override
	@Transactional
	public int[] updateByRoleId(Long id, List<Authority> list) {
		return updateByOwner(list, id, 1);
	}

	@Override
	@Transactional
	public int[] updateByUserAccountId(Long id, List<Authority> list) {
		return updateByOwner(list, id, 2);
	}

	@Transactional
	protected int[] updateByOwner(List<Authority> list, Long ownerId,
			int ownerType) {
		// Deleting first makes the given list the owner's complete set. An empty list leaves the
		// owner with no rows.
		String sql = "DELETE FROM authority WHERE owner_id = ? AND owner_type = ?";
		Object[] args = new Object[] { ownerId, ownerType };
		this.getSimpleJdbcTemplate().update(sql, args);

		sql = "INSERT INTO authority (owner_id, owner_type, feature, permission, description) VALUES (?,?,?,?,?)";
		List<Object[]> batchArgs = new ArrayList<Object[]>();
		// Owner id 0 counts as unassigned and is rewritten to ownerId. For example,
		// updateByRoleId(5, …) with entries (0,1), (5,1), (7,1) and (5,2) inserts the first two as
		// owner 5 type 1 and skips the rest. Each entry needs a non-null owner id, because
		// longValue is called on it.
		for (Authority authority : list) {
			// Skip the Authority if its owner ID is not 0 and doesn't match,
			// or if its owner type doesn't match.
			if ((authority.getOwnerId().longValue() == 0 || authority
					.getOwnerId().compareTo(ownerId) == 0)
					&& authority.getOwnerType() == ownerType) {
				args = new Object[] { ownerId, ownerType,
						authority.getFeature(), authority.getPermission(),
						authority.getDescription() };
				batchArgs.add(args);
			}
		}
		return this.getSimpleJdbcTemplate().batchUpdate(sql, batchArgs);
	}
}
