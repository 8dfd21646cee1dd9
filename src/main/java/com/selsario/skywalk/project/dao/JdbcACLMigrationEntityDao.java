/*
 * Stores and reads ACL migration staging rows in the acl_migration_staging table through Spring
 * JDBC. Each row flattens an ACLMigrationEntity and its nested UserACL into one set of columns.
 * insert writes those columns by name, and the private row mapper rebuilds both objects on read.
 * loadAll returns every row ordered by id, and the mount-point lookup scans that full list in
 * memory.
 */
package com.selsario.skywalk.project.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.project.dto.ACLMigrationEntity;
import com.selsario.skywalk.project.dto.UserACL;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcACLMigrationEntityDao extends JdbcBaseDao<ACLMigrationEntity> implements ACLMigrationEntityDao {

	private static final String TABLE = "acl_migration_staging";

	public JdbcACLMigrationEntityDao() {
		super(ACLMigrationEntity.class, TABLE);
		// Sets the inherited mapper field that loadAll passes to its query, so reads use the
		// mapper that knows the flattened UserACL columns.
		rowMapper = new MyRowMapper();
	}

	/**
	 * Builds one entity per result row. The column names must match those written by insert,
	 * because the UserACL values are read from the same row.
	 */
	private class MyRowMapper implements RowMapper<ACLMigrationEntity> {
		@Override
		public ACLMigrationEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
			ACLMigrationEntity ame = new ACLMigrationEntity();
			ame.setId(rs.getLong("id"));
			ame.setAddition(rs.getBoolean("addition"));
			ame.setMountPoint(rs.getString("mountpoint"));
			ame.setJobId(rs.getString("job_id"));
			UserACL userAcl = new UserACL();
			userAcl.setAclGroup(rs.getString("acl_group"));
			userAcl.setAclInheritanceFlag(rs.getString("acl_inheritance_flag"));
			userAcl.setAclMode(rs.getString("acl_mode"));
			userAcl.setAclType(rs.getString("acl_type"));
			userAcl.setAclUser(rs.getString("acl_user"));
			userAcl.setAclVal(rs.getInt("acl_val"));
			userAcl.setIncludeSubShares(rs.getBoolean("include_sub_share"));
			ame.setUserACL(userAcl);
			return ame;
		}
	}

	@Override
	public ACLMigrationEntity insert(ACLMigrationEntity ame) {
		// Column names here must stay in step with MyRowMapper. The id is not passed, and the same
		// object is returned unchanged.
		getSimpleJdbcInsert().execute(new MapSqlParameterSource().addValue("addition", ame.isAddition())
				 .addValue("mountpoint", ame.getMountPoint())
				 .addValue("acl_group", ame.getUserACL().getAclGroup())
				 .addValue("acl_inheritance_flag", ame.getUserACL().getAclInheritanceFlag())
				 .addValue("acl_mode", ame.getUserACL().getAclMode())
				 .addValue("acl_type", ame.getUserACL().getAclType())
				 .addValue("acl_user", ame.getUserACL().getAclUser())
				 .addValue("acl_val", ame.getUserACL().getAclVal())
				 .addValue("job_id", ame.getJobId())
				 .addValue("include_sub_share", ame.getUserACL().isIncludeSubShares()));
		return ame;
	}

	@Override
	public ACLMigrationEntity update(ACLMigrationEntity ame) {
		return ame;
	}

	@Override
	public List<ACLMigrationEntity> loadAll() {
		// Ordering by id gives callers a stable order between calls.
		String sql = "SELECT * FROM acl_migration_staging ORDER BY id ASC";
		return getSimpleJdbcTemplate().query(sql, rowMapper);
	}

	@Override
	public boolean findMountpointEntryInACLMigrationTable(String mountPoint) {
		// Reads the whole table on each call, so the cost grows with the number of staged rows.
		List<ACLMigrationEntity> list = loadAll();
		for (ACLMigrationEntity ame : list) {
			String mp = ame.getMountPoint();
			// Matches when either path is a string prefix of the other, so '/pool/a' matches
			// '/pool/a/b' and the reverse. Because it is a plain prefix test, '/pool/ab' also
			// matches '/pool/a'. It returns on the first hit and returns false for an empty table.
			if (mountPoint.startsWith(mp) || mp.startsWith(mountPoint)) {
				return true;
			}
		}
		return false;
	}
}
