/*
 * Persists SyncReplicationStatus records in sync_replication_status. A row with parent_id 0 holds
 * the project-level state of one config guid, and dataset-level rows are found by parent_id and
 * base_dataset_name. States are stored as enum ordinals and decoded by index in the row mapper.
 * The single-row updates catch and log exceptions, while inserts, queries and the delete by config
 * guid let them propagate. The list methods loop over the single-row ones, running one statement
 * per element.
 */
package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcSyncReplicationStatusDao extends
		JdbcBaseDao<SyncReplicationStatus> implements SyncReplicationStatusDao {
	private static final String TABLE = "sync_replication_status";
	public JdbcSyncReplicationStatusDao(){
		super(SyncReplicationStatus.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	private class MyRowMapper implements RowMapper<SyncReplicationStatus> {
		public SyncReplicationStatus mapRow(ResultSet rs, int rowNum) throws SQLException {
			SyncReplicationStatus status = new SyncReplicationStatus();
			status.setId(rs.getLong("id"));
			status.setConfigGuid(rs.getString("config_guid"));
			// Reordering State constants changes the meaning of saved rows, and an out-of-range
			// stored number throws ArrayIndexOutOfBoundsException.
			status.setCurrentState(SyncReplicationStatus.State.values()[rs.getInt("current_state")]);
			status.setErrMsg(rs.getString("err_msg"));
			status.setErrMsgForUser(rs.getString("err_message_for_user"));
			status.setParentId(rs.getInt("parent_id"));
			status.setBaseDataSetName(rs.getString("base_dataset_name"));
			return status;
		}
	}

	/**
	 * Matches on config_guid and the entity's parent_id. Every row sharing both gets the same
	 * state, messages and dataset name. Exceptions are logged, not thrown.
	 */
	public SyncReplicationStatus update(SyncReplicationStatus entity) {
		// The match columns are also assigned from the same entity values, so config_guid and
		// parent_id end up unchanged.
		String sql = "UPDATE " + TABLE + " SET " +
				"config_guid=?," +
				"current_state=?," +
				"err_msg = ?, " +
				"err_message_for_user=?, " +
				"parent_id=?, " +
				"base_dataset_name = ? " +
				"WHERE config_guid=? and parent_id=?";
		try {
			Object[] values = {
					entity.getConfigGuid(),
					entity.getCurrentState().ordinal(),
					entity.getErrMsg(),
					entity.getErrMsgForUser(),
					entity.getParentId(),
					entity.getBaseDataSetName(),
					entity.getConfigGuid(),
					entity.getParentId()
			};
			this.getSimpleJdbcTemplate().update(sql, values);
		} catch(Exception e) {
			logger.error("Unable to update the sync replication status. ", e);
		}
		return entity;
	}

	public SyncReplicationStatus insert(SyncReplicationStatus entity) {
		// Not wrapped in try, so a failed insert throws. On success, the generated key becomes the
		// entity's id.
		Number autoIncKey = this.getSimpleJdbcInsert().
				executeAndReturnKey(new MapSqlParameterSource().
						addValue("config_guid", entity.getConfigGuid()).
						addValue("current_state", entity.getCurrentState().ordinal()).
						addValue("err_msg", entity.getErrMsg()).
						addValue("err_message_for_user", entity.getErrMsgForUser()).
						addValue("parent_id", entity.getParentId()).
						addValue("base_dataset_name", entity.getBaseDataSetName()));
		entity.setId(autoIncKey.longValue());
		return entity;
	}

	@Override
	public List<SyncReplicationStatus> insertAll(List<SyncReplicationStatus> entityList) {
		List<SyncReplicationStatus> result = new ArrayList<SyncReplicationStatus>();
		// Each element is inserted with its own statement. An exception stops the loop and reaches
		// the caller, leaving later elements uninserted. The returned list holds the same objects,
		// now with their ids set.
		for(SyncReplicationStatus status : entityList) {
			result.add(insert(status));
		}
		return result;
	}

	public SyncReplicationStatus findByGuid(String guid) {
		// parent_id 0 selects the project-level row. When there is none, an empty
		// SyncReplicationStatus is returned rather than null, so a null check cannot detect a
		// missing row.
		String sql = "SELECT * FROM " + TABLE + " WHERE config_guid = ? and parent_id = 0";
		Object[] values = { guid };
		SyncReplicationStatus srgStatus = new SyncReplicationStatus();
		try {
			srgStatus = this.getSimpleJdbcTemplate().queryForObject(sql, rowMapper, values);
		} catch(EmptyResultDataAccessException erdae) {
			logger.trace(erdae.getMessage());
		}
		return srgStatus;
	}

	@Override
	public List<SyncReplicationStatus> findAllDatasetLevelStatusByParentId(long parentId) {
		String sql = "SELECT * FROM " + TABLE + " WHERE parent_id = ?";
		Object[] values = { parentId };
		// Returns an empty list when nothing matches. No config guid narrows the match, only the
		// parent id.
		return this.getSimpleJdbcTemplate().query(sql, rowMapper, values);
	}

	@Override
	public SyncReplicationStatus findDatasetLevelStatusByParentId(long parentId, String baseDatasetName) {
		String sql = "SELECT * FROM " + TABLE + " WHERE parent_id = ? and base_dataset_name = ?";
		Object[] values = { parentId, baseDatasetName };
		// Stays null when no row matches. Several matching rows make queryForObject throw
		// IncorrectResultSizeDataAccessException, which is not caught.
		SyncReplicationStatus dsStatus = null;
		try {
			dsStatus = this.getSimpleJdbcTemplate().queryForObject(sql, rowMapper, values);
		} catch(EmptyResultDataAccessException erdae) {
			logger.trace(erdae.getMessage());
		}
		return dsStatus;
	}

	@Override
	public SyncReplicationStatus updateDatasetLevelStatus(SyncReplicationStatus entity) {
		// Changes only current_state; error messages and config_guid keep their stored values.
		// Every row with this parent and dataset name receives the new state.
		String sql = "UPDATE " + TABLE + " SET " +
				"current_state = ? " +
				" WHERE parent_id = ? and base_dataset_name = ?";
		try {
			Object[] values = {
					entity.getCurrentState().ordinal(),
					entity.getParentId(),
					entity.getBaseDataSetName()
			};
			this.getSimpleJdbcTemplate().update(sql, values);
		} catch(Exception e) {
			logger.error("Unable to update the sync replication status. ", e);
		}
		return entity;
	}

	@Override
	public SyncReplicationStatus updateProjectLevelStatus(SyncReplicationStatus entity) {
		// Sets the state of the project-level row only; dataset-level rows keep their own state.
		String sql = "UPDATE " + TABLE + " SET " +
				"current_state = ? " +
				" WHERE config_guid = ? and parent_id = 0";
		try {
			Object[] values = {
					entity.getCurrentState().ordinal(),
					entity.getConfigGuid()
			};
			this.getSimpleJdbcTemplate().update(sql, values);
		} catch(Exception e) {
			logger.error("Unable to update the sync replication status. ", e);
		}
		return entity;
	}

	@Override
	public  List<SyncReplicationStatus> updateAllDatasetLevelStatus(
			List<SyncReplicationStatus> entityList) {
		List<SyncReplicationStatus> result = new ArrayList<SyncReplicationStatus>();
		// updateDatasetLevelStatus logs its own failures, so the loop continues past them and
		// every element appears in the result.
		for(SyncReplicationStatus status : entityList) {
			result.add(updateDatasetLevelStatus(status));
		}
		return result;
	}

	@Override
	public void deleteSyncReplicationStatusByGuid(String configGuid) {
		// Removes the project-level row and every other row carrying this config guid. Exceptions
		// propagate.
		String sql = "Delete from " + TABLE + " WHERE  " + "config_guid = ?";
		Object[] values = {
				configGuid
		};
		getSimpleJdbcTemplate().update(sql, values);
		
	}
}
