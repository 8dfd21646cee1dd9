/*
 * Stores migration tasks in migration_task. Each row names a source pool, project and dataset, a
 * destination host, pool, project and dataset, a local flag and a completed value, all keyed to a
 * migration config id. MyRowMapper turns rows into MigrationTask objects for the finders. Insert
 * lets the database generate the id and writes it back into the task, and update rewrites every
 * column by id. Deletes work by config id, and can be narrowed to one source dataset name.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.dto.MigrationTask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcMigrationTaskDao extends JdbcBaseDao<MigrationTask> implements MigrationTaskDao {

    /**
     * Reads columns by name; they must match the column names used by insert and update.
     */
    private class MyRowMapper implements RowMapper<MigrationTask> {
        @Override
        public MigrationTask mapRow(ResultSet resultSet, int i) throws SQLException {
            MigrationTask task = new MigrationTask();
            task.setId(resultSet.getLong("id"));
            task.setMigrationConfigId(resultSet.getLong("migration_config_id"));
            task.setSrcPoolName(resultSet.getString("src_pool_name"));
            // getBoolean yields false for a NULL column.
            task.setLocal(resultSet.getBoolean("local"));
            task.setSrcProjectName(resultSet.getString("src_project_name"));
            task.setSrcDatasetName(resultSet.getString("src_dataset_name"));
            task.setDstHostName(resultSet.getString("dst_host_name"));
            task.setDstPoolName(resultSet.getString("dst_pool_name"));
            task.setDstProjectName(resultSet.getString("dst_project_name"));
            task.setDstDatasetName(resultSet.getString("dst_dataset_name"));
            task.setCompleted(resultSet.getInt("completed"));
            return task;
        }
    }

    public JdbcMigrationTaskDao() {
        super(MigrationTask.class, TABLE);
        rowMapper = new MyRowMapper();
    }

    @Override
    public void addMigrationTask(MigrationTask task) {
        // Delegates to insert, so the passed task receives the generated id.
        insert(task);
    }

    @Override
    public List<MigrationTask> findByGuid(long migration_config_id) {
        // Filters on migration_config_id and returns all tasks of that config, or an empty list
        // when there are none.
        String sql = "SELECT * FROM " + TABLE + " WHERE migration_config_id = ?";
        Object[] args = { migration_config_id };
        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    @Override
    public List<MigrationTask> findUnFinishedTaskByGuid(long migration_config_id) {
        // Only tasks with completed exactly 0 are returned; any other value counts as finished.
        String sql = "SELECT * FROM " + TABLE + " WHERE migration_config_id = ? and completed = 0";
        Object[] args = { migration_config_id };
        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    @Override
    public MigrationTask update(MigrationTask task) {
        // Rewrites all columns of the row whose id matches, so the id must be the one set by
        // insert or read by a finder; an id that matches no row updates nothing, and the task is
        // still returned.
        String sql = "UPDATE "
                + TABLE
                + " SET migration_config_id=?, src_pool_name=?, local=?, src_project_name=?, "
                + "src_dataset_name=?, dst_host_name=?, dst_pool_name=?, dst_project_name=?, dst_dataset_name=? "
                + ",completed=? WHERE id=?";

        // The order of these values must match the placeholders, with id last for the WHERE
        // clause.
        Object[] args = { task.getMigrationConfigId(), task.getSrcPoolName(), task.isLocal(),
                task.getSrcProjectName(), task.getSrcDatasetName(), task.getDstHostName(), task.getDstPoolName(),
                task.getDstProjectName(), task.getDstDatasetName(), task.getCompleted(), task.getId() };
        getSimpleJdbcTemplate().update(sql, args);
        return task;
    }

    @Override
    public MigrationTask insert(MigrationTask task) {
        // id is left out, so the database generates it and executeAndReturnKey returns it.
        final Number key = getSimpleJdbcInsert()
                .executeAndReturnKey(
                        new MapSqlParameterSource().addValue("migration_config_id", task.getMigrationConfigId())
                                .addValue("src_pool_name", task.getSrcPoolName()).addValue("local", task.isLocal())
                                .addValue("src_project_name", task.getSrcProjectName())
                                .addValue("src_dataset_name", task.getSrcDatasetName())
                                .addValue("dst_host_name", task.getDstHostName())
                                .addValue("dst_pool_name", task.getDstPoolName())
                                .addValue("dst_project_name", task.getDstProjectName())
                                .addValue("dst_dataset_name", task.getDstDatasetName())
                                .addValue("completed", task.getCompleted()));
        task.setId(key.longValue());
        return task;
    }

    private static final String TABLE = "migration_task";

    @Override
    @Transactional
    public void deleteMigrationTasks(long migrationConfigId) {
        String sql = "DELETE FROM " + TABLE + " WHERE migration_config_id = ?";
        Object[] args = { migrationConfigId };
        getSimpleJdbcTemplate().update(sql, args);
    }

    @Override
    public void deleteMigrationTasksForVolume(long migrationConfigId, String volumeName) {
        // Removes only the tasks of this config whose src_dataset_name equals volumeName.
        String sql = "DELETE FROM " + TABLE + " WHERE migration_config_id = ? AND src_dataset_name = ?";
        Object[] args = { migrationConfigId, volumeName };
        getSimpleJdbcTemplate().update(sql, args);
    }

}
