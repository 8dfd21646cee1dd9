/*
 * Maps SyncReplicationConfig objects to rows of the sync_replication_config table using the Spring
 * JDBC helpers inherited from JdbcBaseDao. On write, composeDataSet flattens the included and
 * excluded dataset lists into one string column each, and on read, parseDataSet splits them back.
 * The scope option is stored as its enum ordinal and restored by index in the row mapper. Lookups,
 * updates and deletes address rows by guid, while insert records the generated numeric key as the
 * id. The four update methods log failures and return the entity as given; insert and delete let
 * exceptions reach the caller.
 */
package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcSyncReplicationConfigDao  extends
		JdbcBaseDao<SyncReplicationConfig> implements SyncReplicationConfigDao {
	/**
	 * Written after every list element, so a stored list always ends with it. parseDataSet copes
	 * with that trailing separator because String.split drops trailing empty strings.
	 */
	public static final String DATASET_SEPARATOR = "||";
	/**
	 * Regex form of the separator for String.split. An unescaped | means alternation, so the raw
	 * "||" would match the empty string at every position.
	 */
	public static final String DATASET_SEPARATOR_REG = "\\|\\|";
	private static final String TABLE = "sync_replication_config";
	public JdbcSyncReplicationConfigDao(){
		super(SyncReplicationConfig.class, TABLE);
		// Replaces the inherited row mapper, so that queries such as findByGuid build objects with
		// the list and enum decoding of MyRowMapper.
		rowMapper = new MyRowMapper();
	}

	/**
	 * Null gives an empty list. Only the whole string is trimmed first, so kept segments are added
	 * untrimmed, and segments that are blank after trimming are dropped. Example: " a|| ||b" trims
	 * to "a|| ||b", splits into "a", " " and "b", and yields "a" and "b".
	 */
	private List<String> parseDataSet(String str){
		List<String> result = new ArrayList<String>();
		if(null != str) {
			str = str.trim();
			String[] arr = str.split(DATASET_SEPARATOR_REG);
			for(String s : arr) {
				if(s.trim().length() > 0)
					result.add(s);
			}
		}
		return result;
	}

	/**
	 * Null or empty lists give the empty string, which parseDataSet reads back as an empty list.
	 * Otherwise each element is followed by the separator, so ["a","b"] becomes "a||b||". An
	 * element that itself contains "||" comes back as several elements on read.
	 */
	private String composeDataSet(List<String> arr){
		StringBuilder sb = new StringBuilder();
		if(null != arr && arr.size() > 0) {
			for(String s : arr) {
				sb.append(s).append(DATASET_SEPARATOR);
			}
		}
		return sb.toString();
	}

	private class MyRowMapper implements RowMapper<SyncReplicationConfig> {
		@Override
		public SyncReplicationConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
			SyncReplicationConfig syncReplicationConfig = new SyncReplicationConfig();
			syncReplicationConfig.setId(rs.getLong("id"));
			syncReplicationConfig.setGuid(rs.getString("guid"));
			syncReplicationConfig.setPoolName(rs.getString("pool_name"));
			syncReplicationConfig.setProjectName(rs.getString("project_name"));
			syncReplicationConfig.setIncludedDataSetList(parseDataSet(rs.getString("included_dataset_list")));
			syncReplicationConfig.setExcludedDataSetList(parseDataSet(rs.getString("excluded_dataset_list")));
			// Reordering ScopeOption constants changes the meaning of rows already stored. A
			// stored number outside the enum's range throws ArrayIndexOutOfBoundsException.
			syncReplicationConfig.setScopeOption(SyncReplicationConfig.ScopeOption.values()[rs.getInt("scope_option")]);
			syncReplicationConfig.setPartnerHostGuid(rs.getString("partner_host_guid"));
			syncReplicationConfig.setPartnerHostName(rs.getString("partner_host_name"));
			syncReplicationConfig.setPartnerPoolName(rs.getString("partner_pool_name"));
			syncReplicationConfig.setPartnerProjectName(rs.getString("partner_project_name"));
			syncReplicationConfig.setJobId(rs.getString("job_id"));
			syncReplicationConfig.setAutoFailbackEnabled(rs.getBoolean("auto_failback_enabled"));
			syncReplicationConfig.setPreferredNode(rs.getString("preferred_node"));
			syncReplicationConfig.setQuorumEnabled(rs.getBoolean("quorum_enabled"));
			syncReplicationConfig.setPartnerCleanupPending(rs.getBoolean("partner_cleanup_pending"));
			syncReplicationConfig.setActive(rs.getBoolean("active"));
			syncReplicationConfig.setAutoTakeOverFlag(rs.getBoolean("auto_takeover"));
			return syncReplicationConfig;
		}
	}

	public SyncReplicationConfig update(SyncReplicationConfig entity) {
		// Rewrites every column except id, matching on guid. guid is assigned its own value, so
		// this method cannot change a row's key.
		String sql = "UPDATE " + TABLE + " SET guid=?, pool_name=?, project_name=?, " +
				"included_dataset_list=?," +
				"excluded_dataset_list =?," +
				"scope_option = ?," +
				"partner_host_name=?," +
				"partner_host_guid=?, " +
				"partner_pool_name=?, " +
				"partner_project_name=?, " +
				"job_id = ?, " +
				"auto_failback_enabled = ?," +
				"preferred_node = ?," +
				"quorum_enabled = ?, " +
				"partner_cleanup_pending = ?," +
				"active = ?, " +
				"auto_takeover = ?" +
				" WHERE guid=?";
		try {
			// Values must follow the placeholder order above. Here partner_host_name comes before
			// partner_host_guid, the reverse of the row mapper's order.
			Object[] values = { entity.getGuid(), entity.getPoolName(),   entity.getProjectName(),
					composeDataSet(entity.getIncludedDataSetList()),
					composeDataSet(entity.getExcludedDataSetList()),
					entity.getScopeOption().ordinal(),
					entity.getPartnerHostName(),
					entity.getPartnerHostGuid(),
					entity.getPartnerPoolName(),
					entity.getPartnerProjectName(),
					entity.getJobId(),
					entity.isAutoFailbackEnabled(),
					entity.getPreferredNode(),
					entity.isQuorumEnabled(),
					entity.isPartnerCleanupPending(),
					entity.isActive(),
					entity.isAutoTakeOverFlag(),
					entity.getGuid()
			};
			// The affected row count is ignored, so a guid with no row leaves the table unchanged
			// and raises no error.
			this.getSimpleJdbcTemplate().update(sql, values);
		} catch(Exception e) {
			logger.error("Unable to update the sync replication config. ", e);
		}
		// Returned even when the update failed, so the return value does not show success.
		return entity;
	}

	public SyncReplicationConfig insert(SyncReplicationConfig entity) {
		// The map keys must match the table's column names, and the key the database generates
		// becomes the entity's id. Exceptions here are not caught, unlike in the update methods.
		Number autoIncKey = this.getSimpleJdbcInsert().
				executeAndReturnKey(new MapSqlParameterSource().
						addValue("guid", entity.getGuid()).
						addValue("pool_name", entity.getPoolName()).
						addValue("project_name", entity.getProjectName()).
						addValue("included_dataset_list", composeDataSet(entity.getIncludedDataSetList())).
						addValue("excluded_dataset_list", composeDataSet(entity.getExcludedDataSetList())).
						addValue("scope_option", entity.getScopeOption().ordinal()).
						addValue("partner_host_name", entity.getPartnerHostName()).
						addValue("partner_host_guid", entity.getPartnerHostGuid()).
						addValue("partner_pool_name", entity.getPartnerPoolName()).
						addValue("partner_project_name", entity.getPartnerProjectName()).
						addValue("job_id", entity.getJobId()).
						addValue("auto_failback_enabled", entity.isAutoFailbackEnabled()).
						addValue("preferred_node", entity.getPreferredNode()).
						addValue("quorum_enabled", entity.isQuorumEnabled()).
						addValue("partner_cleanup_pending", entity.isPartnerCleanupPending()).
						addValue("active", entity.isActive()).
						addValue("auto_takeover", entity.isAutoTakeOverFlag()));
		entity.setId(autoIncKey.longValue());
		return entity;
	}

	public SyncReplicationConfig findByGuid(String guid) {
		String sql = "SELECT * FROM " + TABLE + " WHERE guid = ?";
		Object[] values = { guid };
		// Stays null when no row matches. If several rows share the guid, queryForObject throws
		// IncorrectResultSizeDataAccessException, which is not caught.
		SyncReplicationConfig config = null;
		try {
			config = this.getSimpleJdbcTemplate().queryForObject(sql, rowMapper, values);
		} catch(EmptyResultDataAccessException erdae) {
			logger.trace(erdae.getMessage());
		}
		return config;
	}

	public void delete(SyncReplicationConfig config) {
		// Removes by guid only; the entity's id is not consulted, and errors propagate to the
		// caller.
		String sql = "Delete from " + TABLE + " WHERE  " + "guid = ?";
		Object[] values = {
				config.getGuid()
		};
		getSimpleJdbcTemplate().update(sql, values);
		
	}

	@Override
	public SyncReplicationConfig updateSRGConfigSettingsInDB(SyncReplicationConfig entity) {
		// Touches only these four settings columns, so the lists, scope, partner fields and active
		// flag keep their stored values.
		String sql = "UPDATE " + TABLE + " SET auto_failback_enabled = ?," +
				"preferred_node = ?, " +
				"quorum_enabled = ?, " + 
				"auto_takeover = ? " +
				" WHERE guid=?";
		try {
			Object[] values = { entity.isAutoFailbackEnabled(),
								entity.getPreferredNode(),
								entity.isQuorumEnabled(),
								entity.isAutoTakeOverFlag(),
								entity.getGuid()
			};
			this.getSimpleJdbcTemplate().update(sql, values);
		} catch(Exception e) {
			logger.error("Unable to update the preferredNode and failback in syncrep config.", e);
		}
		return entity;
	}

	@Override
	public SyncReplicationConfig updateActiveStatus(SyncReplicationConfig entity) {
		String sql = "UPDATE " + TABLE + " SET active = ? WHERE guid=?";
		try {
			Object[] values = { entity.isActive(), entity.getGuid() };
		    this.getSimpleJdbcTemplate().update(sql, values);
		} catch(Exception e) {
			logger.error("Unable to update the active status in syncrep config.", e);
		}
		return entity;
	}

	@Override
	public SyncReplicationConfig editScope(SyncReplicationConfig entity) {
		String sql = "UPDATE " + TABLE + " SET "
				+ "included_dataset_list=?,"
				+ "excluded_dataset_list =?,"
				+ "scope_option = ? WHERE guid=?";
		try {
			// Encodes the lists and scope the same way as update, so MyRowMapper reads back rows
			// written here unchanged. A null scope option throws NullPointerException here, which
			// the catch below logs instead of rethrowing.
			Object[] values = {
					composeDataSet(entity.getIncludedDataSetList()),
					composeDataSet(entity.getExcludedDataSetList()),
					entity.getScopeOption().ordinal(),
					entity.getGuid() };
			this.getSimpleJdbcTemplate().update(sql, values);
		} catch(Exception e) {
			logger.error("Unable to edit the scope option. ", e);
		}
		return entity;
	}
}
