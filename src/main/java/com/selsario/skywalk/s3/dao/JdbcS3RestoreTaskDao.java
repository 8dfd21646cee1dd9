/*
 * Stores the tasks of a restore process as rows of s3_restore_task, each with a database-generated
 * id and grouped by process_guid. Insert asks the database for the new key and writes it back into
 * the task, replacing any id it held. getTasksByProcessGuid loads a group and sorts it with the
 * task's own compareTo, because the SQL has no ORDER BY. updateAllTasksForProcessGuid replaces a
 * whole group by deleting it and reinserting each task, while update rewrites a single row in
 * place by id.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.s3.dto.S3RestoreTask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcS3RestoreTaskDao extends JdbcBaseDao<S3RestoreTask> implements S3RestoreTaskDao {

    private static final String TABLE = "s3_restore_task";

    public JdbcS3RestoreTaskDao() {
        super(S3RestoreTask.class, TABLE);
        // Installs the inherited rowMapper that getTasksByProcessGuid passes to its query.
        rowMapper = new MyRowMapper();
    }

    private class MyRowMapper implements RowMapper<S3RestoreTask> {

        @Override
        public S3RestoreTask mapRow(ResultSet rs, int rowNum) throws SQLException {
            S3RestoreTask task = new S3RestoreTask();
            task.setProcessGuid(rs.getString("process_guid"));
            task.setTargetDatasetPath(rs.getString("target_dataset_path"));
            task.setConfigGuid(rs.getString("config_guid"));
            task.setDatasetGuid(rs.getString("dataset_guid"));
            task.setProjectGuid(rs.getString("project_guid"));
            task.setStartSnapshot(rs.getString("start_snapshot"));
            task.setStartSnapshotGuid(rs.getString("start_snapshot_guid"));
            task.setEndSnapshot(rs.getString("end_snapshot"));
            task.setEndSnapshotGuid(rs.getString("end_snapshot_guid"));
            task.setCompress(rs.getBoolean("compress"));
            task.setDedup(rs.getBoolean("dedup"));
            task.setExecOrder(rs.getInt("exec_order"));
            task.setEstimatedBytes(rs.getLong("estimated_bytes"));
            task.setDownloadedBytes(rs.getLong("downloaded_bytes"));
            task.setNumChunks(rs.getInt("num_chunks"));
            task.setChunkSize(rs.getLong("chunk_size"));
            task.setPartSize(rs.getLong("part_size"));
            task.setCompleted(rs.getBoolean("completed"));
            task.setSnapshotVersion(rs.getString("snapshot_version"));
            // The id is needed later because update locates rows by id rather than by process
            // guid.
            task.setId(rs.getLong("id"));
            return task;
        }
    }

    @Override
    public S3RestoreTask insert(S3RestoreTask task) {
        Number key = getSimpleJdbcInsert()
                .executeAndReturnKey(new MapSqlParameterSource()
                        .addValue("process_guid", task.getProcessGuid())
                        .addValue("target_dataset_path", task.getTargetDatasetPath())
                        .addValue("config_guid", task.getConfigGuid())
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
                        .addValue("downloaded_bytes", task.getDownloadedBytes())
                        .addValue("num_chunks", task.getNumChunks())
                        .addValue("chunk_size", task.getChunkSize())
                        .addValue("part_size", task.getPartSize())
                        .addValue("completed", task.isCompleted())
                        .addValue("snapshot_version", task.getSnapshotVersion())
                );
        // The returned key becomes the task's id, so the same object can then be passed to update.
        task.setId(key.longValue());
        return task;
    }

    @Override
    public void deleteByProcessGuid(String guid) {
        String sql = "DELETE from s3_restore_task where process_guid = ?";
        Object[] args = new Object[] { guid };
        getSimpleJdbcTemplate().update(sql, args);
    }

    @Override
    public List<S3RestoreTask> getTasksByProcessGuid(String guid) {
        String sql = "SELECT * from s3_restore_task where process_guid = ?";
        Object[] args = new Object[] { guid };
        List<S3RestoreTask> tasks = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        // Sorting happens in memory with the task's natural ordering; the returned list is in that
        // order, not in database order.
        tasks.sort(S3RestoreTask::compareTo);
        return tasks;
    }

    @Override
    public List<S3RestoreTask> updateAllTasksForProcessGuid(List<S3RestoreTask> tasks) {
        // An empty list returns at once, since there is no first task to supply a process guid and
        // nothing is deleted.
        if (tasks.isEmpty()) {
            return tasks;
        }

        // Delete existing tasks
        deleteByProcessGuid(tasks.get(0).getProcessGuid());

        // Insert new tasks
        for (S3RestoreTask task : tasks) {
            // Each insert assigns a fresh generated id to the task object, so ids held before this
            // call no longer match any row afterwards.
            insert(task);
        }

        return tasks;
    }

    @Override
    public S3RestoreTask update(S3RestoreTask task) {
        // Every column except id and snapshot_version is rewritten; snapshot_version keeps its
        // inserted value.
        String sql = "UPDATE s3_restore_task SET process_guid = ?, target_dataset_path = ?, " +
                "config_guid = ?, dataset_guid = ?, start_snapshot_guid = ?, " +
                "end_snapshot = ?, end_snapshot_guid = ?, compress = ?, dedup = ?, " +
                "exec_order = ?, estimated_bytes = ?, downloaded_bytes = ?, " +
                "num_chunks = ?, chunk_size = ?, part_size = ?, completed = ?, project_guid = ?, start_snapshot = ? WHERE id = ?";

        // The nineteen values must stay in the same order as the placeholders: eighteen SET
        // columns followed by the id for the WHERE clause.
        Object[] args = new Object[] {
                task.getProcessGuid(), // process_guid
                task.getTargetDatasetPath(), // target_dataset_path
                task.getConfigGuid(), // config_guid
                task.getDatasetGuid(), // dataset_guid
                task.getStartSnapshotGuid(), // start_snapshot_guid
                task.getEndSnapshot(), // end_snapshot
                task.getEndSnapshotGuid(), // end_snapshot_guid
                task.isCompress(), // compress
                task.isDedup(), // dedup
                task.getExecOrder(), // exec_order
                task.getEstimatedBytes(),
                task.getDownloadedBytes(),
                task.getNumChunks(),
                task.getChunkSize(),
                task.getPartSize(),
                task.isCompleted(),
                task.getProjectGuid(),
                task.getStartSnapshot(),
                task.getId()
        };
        getSimpleJdbcTemplate().update(sql, args);

        return task;
    }
}
