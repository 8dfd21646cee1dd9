/*
 * Maps rows of the role table to Role objects and writes roles back through the JDBC helpers
 * inherited from JdbcBaseDao, with update, insert and delete each guarded by a Spring Security
 * @Secured attribute. It also reads and rewrites the useraccount_role links between accounts and
 * roles. updateRoles deletes every link of one account and then batch-inserts the new set, inside
 * one transaction.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.security.dto.Role;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcRoleDao extends JdbcBaseDao<Role> implements RoleDao {

	public JdbcRoleDao() {
		super(Role.class, "role");
		// The base class gets the entity class and table name. rowMapper is set here so that every
		// find method below uses the same column mapping.
		this.rowMapper = new RoleRowMapper();
	}

	class RoleRowMapper implements RowMapper<Role> {
		@Override
		public Role mapRow(ResultSet rs, int rowNum) throws SQLException {
			Role role = new Role();
			role.setId(rs.getLong("id"));
			role.setName(rs.getString("name"));
			role.setDescription(rs.getString("description"));
			return role;
		}
	}

    @Override
    @Secured("object#role#update_property")
	public Role update(Role role) {
		// Only name and description change, and the id selects the row. The affected row count is
		// discarded and the passed object is returned without rereading.
		String sql = "UPDATE role SET name=?, description=? WHERE id=?";
		Object[] args = new Object[] { role.getName(),
		        role.getDescription(), role.getId() };
		getSimpleJdbcTemplate().update(sql, args);
		return role;
	}

    @Override
    @Secured("object#role#create")
	public Role insert(Role role) {
		// The id is left out so the database generates it. The returned key is then written back
		// onto the passed Role.
		Number key = getSimpleJdbcInsert()
		        .executeAndReturnKey(
		                new MapSqlParameterSource()
		                        .addValue("name", role.getName())
		                        .addValue("description", role.getDescription()));
		role.setId(key.longValue());
		return role;
	}

    @Override
    @Secured("object#role#delete")
	public void delete(Role role) {
        Long entityId = role.getId();
        deleteById(entityId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Role> findByUserAccountId(Long id) {
		String sql = "SELECT r.* FROM role r JOIN useraccount_role ru ON r.id=ru.role_id WHERE ru.useraccount_id=?";
		Object[] args = new Object[] { id };
		// An account with no linked roles yields an empty list, not null.
		List<Role> roles = this.getSimpleJdbcTemplate().query(sql, rowMapper,
		        args);
		return roles;
	}

	@Override
	public Role findByName(String name) {
		String sql = "SELECT * FROM role WHERE name=?";
		Object[] args = new Object[] { name };
		Role role = null;
		try {
			// queryForObject throws when no row matches. That case is logged at debug level and
			// null is returned. More than one matching row still throws.
			role = this.getSimpleJdbcTemplate().queryForObject(
			        sql, rowMapper, args);
		} catch (EmptyResultDataAccessException erdae) {
			logger.debug(erdae.getMessage());
		}
		return role;
	}

	@Transactional
	@Override
	public int[] updateRoles(Long accountId, List<Role> roles) {
		// Deleting all existing links first makes the given list a full replacement. Because of
		// @Transactional, the delete and the inserts commit or roll back together.
		String sql = "DELETE FROM useraccount_role WHERE useraccount_id=?";
		Object[] args = new Object[] { accountId };
		this.getSimpleJdbcTemplate().update(sql, args);

		sql = "INSERT INTO useraccount_role (useraccount_id, role_id) VALUES (?,?)";
		List<Object[]> batchArgs = new ArrayList<Object[]>();
		Long roleId;
		// Builds one (accountId, roleId) pair per role. Duplicate roles produce duplicate inserts,
		// and an empty list leaves the account with no roles.
		for (Role role : roles) {
			roleId = role.getId();
			args = new Object[] { accountId, roleId };
			batchArgs.add(args);
		}
		// Returns one update count per pair, in list order.
		return this.getSimpleJdbcTemplate().batchUpdate(sql, batchArgs);
	}
}
