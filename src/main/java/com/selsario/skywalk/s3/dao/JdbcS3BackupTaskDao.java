/*
 * Stores the per-dataset work items of an S3 backup in the s3_backup_task table. Each row carries
 * the dataset, the snapshot range to send, and progress fields such as sent bytes, chunk and part
 * numbers and a resume upload id. Tasks are grouped by config_guid: getTasksByConfigGuid returns a
 * group sorted by the task's own compareTo, and updateAllTasksForConfigGuid replaces a group by
 * deleting and re-inserting it. A single task can also be rewritten in place by id.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.s3.dto.S3BackupTask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcS3BackupTaskDao extends JdbcBaseDao<S3BackupTask> implements S3BackupTaskDao {
	
	private static final String TABLE = "s3_backup_task";
	
	public JdbcS3BackupTaskDao(){
		super(S3BackupTask.class, TABLE);
        // Installs MyRowMapper as the rowMapper that getTasksByConfigGuid uses.
        rowMapper = new MyRowMapper();
	}

    /**
     * Maps one task row, including id, so a loaded task can be passed straight to update.
     */
    private class MyRowMapper implements RowMapper<S3BackupTask>{
        @Override
        public S3BackupTask mapRow(ResultSet rs, int rowNum) throws SQLException {
            S3BackupTask bt = new S3BackupTask();

            bt.setConfigGuid(rs.getString("config_guid"));
            bt.setDatasetPath(rs.getString("dataset_path"));
            bt.setDatasetGuid(rs.getString("dataset_guid"));
            bt.setProjectGuid(rs.getString("project_guid"));
            bt.setStartSnapshot(rs.getString("start_snapshot"));
            bt.setStartSnapshotGuid(rs.getString("start_snapshot_guid"));
            bt.setEndSnapshot(rs.getString("end_snapshot"));
            bt.setEndSnapshotGuid(rs.getString("end_snapshot_guid"));
            bt.setCompress(rs.getBoolean("compress"));
            bt.setDedup(rs.getBoolean("dedup"));
            bt.setExecOrder(rs.getInt("exec_order"));
            bt.setEstimatedBytes(rs.getLong("estimated_bytes"));
            bt.setSentBytes(rs.getLong("sent_bytes"));
            bt.setChunkNumber(rs.getInt("chunk_number"));
            bt.setChunkSize(rs.getLong("chunk_size"));
            bt.setResumeablePart(rs.getInt("resumeable_part"));
            bt.setPartSize(rs.getInt("part_size"));
            bt.setAutoSnapshot(rs.getBoolean("auto_snapshot"));
            bt.setProjectUploadSnapshot(rs.getBoolean("project_upload_snapshot"));
            bt.setResumeUploadId(rs.getString("resume_upload_id"));
            bt.setCompleted(rs.getBoolean("completed"));
            bt.setId(rs.getLong("id"));

            return bt;
        }
    }
	
	@Override
	public S3BackupTask insert(S3BackupTask task) {
		// The id column is left out so the database generates it, and the key is returned by
		// executeAndReturnKey.
		Number id = this.getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource().addValue("config_guid",	task.getConfigGuid())
				.addValue("dataset_path", task.getDatasetPath())
				.addValue("dataset_guid", task.getDatasetGuid())
				.addValue("project_guid", task.getProjectGuid())
				.addValue("start_snapshot", task.getStartSnapshot())
				.addValue("start_snapshot_guid", task.getStartSnapshotGuid())
				.addValue("end_snapshot", task.getEndSnapshot())
				.addValue("end_snapshot_guid", task.getEndSnapshotGuid())
				.addValue("compress", task.isCompress())
				.addValue("dedup", task.isDedup())
				.addValue("exec_order", task.getExecOrder())
				.addValue("estimated_bytes", task.getEstimatedBytes())
				.addValue("sent_bytes", task.getSentBytes())
				.addValue("chunk_number", task.getChunkNumber())
				.addValue("chunk_size", task.getChunkSize())
				.addValue("resumeable_part", task.getResumeablePart())
				.addValue("part_size", task.getPartSize())
				.addValue("auto_snapshot", task.isAutoSnapshot())
				.addValue("project_upload_snapshot", task.isProjectUploadSnapshot())
				.addValue("resume_upload_id", task.getResumeUploadId())
				.addValue("completed", task.isCompleted())
		);

		// Overwrites any id the task already had, which is how updateAllTasksForConfigGuid gives
		// re-inserted tasks their new ids.
		task.setId(id.longValue());
		return task;
	}

	@Override
	public void deleteByConfigGuid(String configGuid) {
		// Removes the whole task group for one config. Zero matching rows is not an error.
		String SQL = "DELETE from s3_backup_task where config_guid = ?";
		Object[] params = new Object[]{configGuid};
		this.getSimpleJdbcTemplate().update(SQL, params);
	}

	@Override
	public List<S3BackupTask> getTasksByConfigGuid(String guid) {
		String SQL = "SELECT * from s3_backup_task where config_guid = ?";
		Object[] params = new Object[]{guid};
		List<S3BackupTask> tasks = this.getSimpleJdbcTemplate().query(SQL, this.rowMapper, params);
		// The order comes from S3BackupTask.compareTo, not from the SQL, which has no ORDER BY.
		tasks.sort(S3BackupTask::compareTo);
		return tasks;
	}

	@Override
	public List<S3BackupTask> updateAllTasksForConfigGuid(List<S3BackupTask> tasks){
		// An empty list returns at once and deletes nothing, because there is no task to take a
		// config guid from.
		if ( tasks.isEmpty()) { return tasks;}
		// Only the first task's config_guid is used for the delete. Tasks in the list with a
		// different config_guid are inserted, but their old rows stay.
		deleteByConfigGuid(tasks.get(0).getConfigGuid());
		// Each task is inserted as a new row in list order, and insert sets its fresh id on the
		// same object.
		for (S3BackupTask t : tasks){
			this.insert(t);
		}
		return tasks;
	}

    @Override
    public S3BackupTask update(S3BackupTask task) {
        String SQL = "UPDATE s3_backup_task SET config_guid = ?, dataset_path = ?, dataset_guid = ?, start_snapshot = ?, start_snapshot_guid = ?, end_snapshot = ?, end_snapshot_guid = ?, compress = ?, dedup = ?, exec_order = ?, estimated_bytes = ?, sent_bytes = ?, chunk_number = ?, chunk_size = ?, resumeable_part = ?, part_size = ?, auto_snapshot = ?, project_upload_snapshot = ?, resume_upload_id = ?, completed = ?, project_guid = ? WHERE id = ?";
        // Positional values that follow the SET order, with id last for the WHERE clause. Every
        // column except id is rewritten from the task.
        Object[] params = new Object[]{
                task.getConfigGuid(), task.getDatasetPath(), task.getDatasetGuid(),
                task.getStartSnapshot(), task.getStartSnapshotGuid(), task.getEndSnapshot(),
                task.getEndSnapshotGuid(), task.isCompress(), task.isDedup(), task.getExecOrder(),
                task.getEstimatedBytes(), task.getSentBytes(), task.getChunkNumber(),
                task.getChunkSize(), task.getResumeablePart(), task.getPartSize(),
                task.isAutoSnapshot(), task.isProjectUploadSnapshot(), task.getResumeUploadId(),
                task.isCompleted(), task.getProjectGuid(), task.getId()
        };
        this.getSimpleJdbcTemplate().update(SQL, params);
        return task;
    }
}
