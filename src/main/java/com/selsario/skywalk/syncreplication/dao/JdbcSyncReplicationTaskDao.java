/*
 * Stores SyncReplicationTask rows in sync_replication_task. Each row is tied to a config by its
 * numeric syncrep_config_id and names a local pool, project and dataset plus the partner's host,
 * pool and project. Tasks are updated by id but listed and deleted by config id, with deletion
 * optionally narrowed to one dataset name. Only update catches and logs exceptions; insert, the
 * query and the deletes pass them to the caller.
 */
package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationTask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcSyncReplicationTaskDao  extends
		JdbcBaseDao<SyncReplicationTask> implements SyncReplicationTaskDao {
	private static final String TABLE = "sync_replication_task";
	public JdbcSyncReplicationTaskDao(){
		super(SyncReplicationTask.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	private class MyRowMapper implements RowMapper<SyncReplicationTask> {
		public SyncReplicationTask mapRow(ResultSet rs, int rowNum) throws SQLException {
			SyncReplicationTask task = new SyncReplicationTask();
			task.setId(rs.getLong("id"));
			task.setSyncReplicationConfigID(rs.getInt("syncrep_config_id"));
			task.setPoolName(rs.getString("pool_name"));
			task.setProjectName(rs.getString("project_name"));
			task.setDatasetName(rs.getString("dataset_name"));
			task.setPartnerHostName(rs.getString("partner_host_name"));
			task.setPartnerPoolName(rs.getString("partner_pool_name"));
			task.setPartnerProjectName(rs.getString("partner_project_name"));
			task.setCompleted(rs.getBoolean("completed"));
			return task;
		}
	}

	public SyncReplicationTask update(SyncReplicationTask entity) {
		// Rewrites all columns, matching on the entity's id, so the entity must already carry the
		// id that insert assigned.
		String sql = "UPDATE " + TABLE + " SET " +
				"syncrep_config_id=?," +
				"pool_name=?," +
				"project_name=?," +
				"dataset_name=?," +
				"partner_host_name=?," +
				"partner_pool_name=?," +
				"partner_project_name=?," +
				"completed = ? " +
			    "WHERE id=?";
		try {
			Object[] values = {
				entity.getSyncReplicationConfigID(),
				entity.getPoolName(),
				entity.getProjectName(),
				entity.getDatasetName(),
				entity.getPartnerHostName(),
				entity.getPartnerPoolName(),
				entity.getPartnerProjectName(),
				entity.isCompleted(),
				entity.getId()
			};
			// The affected row count is ignored and errors are logged rather than thrown, so the
			// returned entity says nothing about success.
			this.getSimpleJdbcTemplate().update(sql, values);
		} catch(Exception e) {
			logger.error("Unable to update the sync replication task. ", e);
		}
		return entity;
	}

	public SyncReplicationTask insert(SyncReplicationTask entity) {
		// The generated key returned by the database becomes the entity's id. Failures propagate.
		Number autoIncKey = this.getSimpleJdbcInsert().
				executeAndReturnKey(new MapSqlParameterSource().
						addValue("syncrep_config_id", entity.getSyncReplicationConfigID()).
						addValue("pool_name", entity.getPoolName()).
						addValue("project_name", entity.getProjectName()).
						addValue("dataset_name", entity.getDatasetName()).
						addValue("partner_host_name", entity.getPartnerHostName()).
						addValue("partner_pool_name", entity.getPartnerPoolName()).
						addValue("partner_project_name", entity.getPartnerProjectName()).
						addValue("completed", entity.isCompleted()));
		entity.setId(autoIncKey.longValue());
		return entity;
	}

	@Override
	public List<SyncReplicationTask> findByConfigId(
			long syncrep_config_id) {
		String sql = "SELECT * FROM " + TABLE + " WHERE syncrep_config_id = ?";
		Object[] values = { syncrep_config_id };
		// Returns an empty list when the config has no tasks.
		return this.getSimpleJdbcTemplate().query(sql, rowMapper, values);
	}

	/**
	 * Runs the single delete inside a Spring-managed transaction when called through the Spring
	 * proxy, so all tasks of the config are removed by one statement.
	 */
	@Override
	@Transactional
	public void deleteSyncReplicationTasks(long syncrep_config_id) {
		String sql = "DELETE FROM " + TABLE + " WHERE syncrep_config_id = ?";
		Object[] values = { syncrep_config_id };
		getSimpleJdbcTemplate().update(sql, values);
	}

	@Override
	public void deleteSyncReplicationTasksForDataset(
			long syncrep_config_id, String baseDatasetName) {
		// The dataset name must match exactly; tasks of other datasets in the same config remain.
		String sql = "DELETE FROM " + TABLE + " WHERE syncrep_config_id = ? AND dataset_name = ?";
		Object[] values = { syncrep_config_id, baseDatasetName };
		getSimpleJdbcTemplate().update(sql, values);
	}

	@Override
	public void insertAll(List<SyncReplicationTask> taskList) {
		// Runs one insert per task, each setting that task's id. An exception stops the loop and
		// reaches the caller, leaving later tasks uninserted.
		for(SyncReplicationTask task : taskList) {
			insert(task);
		}
	}
}
