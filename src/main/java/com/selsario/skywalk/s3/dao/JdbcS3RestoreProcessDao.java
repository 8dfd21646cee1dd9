/*
 * Maps restore-process records to and from rows of the s3_restore_process table using the JDBC
 * helpers inherited from JdbcBaseDao. The constructor hands the DTO class and table name to the
 * base class and installs the row mapper that getRestoreProcessByGuid uses. Insert writes every
 * column, storing the target as one path from getFullTargetPath, and the mapper splits that path
 * back into pool, project and optional dataset name. Rows are addressed by the caller-supplied
 * guid, and update changes only estimated_bytes, paused and completed.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.s3.dto.S3RestoreProcess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcS3RestoreProcessDao extends JdbcBaseDao<S3RestoreProcess> implements S3RestoreProcessDao {

    private static final String TABLE = "s3_restore_process";

    public JdbcS3RestoreProcessDao() {
        super(S3RestoreProcess.class, TABLE);
        // rowMapper is an inherited field; it must be set here because getRestoreProcessByGuid
        // passes it to its query.
        rowMapper = new MyRowMapper();
    }

    private class MyRowMapper implements RowMapper<S3RestoreProcess> {

        @Override
        public S3RestoreProcess mapRow(ResultSet rs, int rowNum) throws SQLException {
            S3RestoreProcess process = new S3RestoreProcess();
            process.setProcessGuid(rs.getString("guid"));
            process.setConfigGuid(rs.getString("config_guid"));
            process.setDatasetGuid(rs.getString("dataset_guid"));
            process.setDatasetName(rs.getString("dataset_name"));
            process.setEstimatedBytes(rs.getLong("estimated_bytes"));
            process.setTargetGuid(rs.getString("target_guid"));
            process.setSnapshotGuid(rs.getString("snapshot_guid"));
            process.setSnapshotName(rs.getString("snapshot_name"));
            process.setPaused(rs.getBoolean("paused"));
            process.setCompleted(rs.getBoolean("completed"));
            process.setProjectMountPoint(rs.getString("project_mountpoint"));
            process.setProjectGuid(rs.getString("project_guid"));
            process.setRetainIncrementals(rs.getBoolean("retain_incrementals"));

            // target_dataset must be non-null and split into at least three slash-separated
            // segments, or the split or the index 2 access throws. Segment 0 becomes the pool
            // name, segment 2 the project name, and segment 1 is not read; for pool/a/proj/ds the
            // pool is pool, the project proj and the dataset ds.
            String tgtPath = rs.getString("target_dataset");
            String[] tgtPathParts = tgtPath.split("/");
            process.setTargetPoolName(tgtPathParts[0]);
            process.setTargetProjectName(tgtPathParts[2]);
            // A fourth segment overrides the dataset_name column read above, so for pool/a/proj
            // the column value is kept.
            if (tgtPathParts.length > 3) {
                process.setDatasetName(tgtPathParts[3]);
            }
            return process;
        }
    }

    @Override
    public S3RestoreProcess insert(S3RestoreProcess process) {
        // No generated key is requested; the caller must have set the process guid, the only key
        // that update, delete and lookup use.
        getSimpleJdbcInsert()
                .execute(new MapSqlParameterSource()
                        .addValue("guid", process.getProcessGuid())
                        .addValue("config_guid", process.getConfigGuid())
                        .addValue("dataset_guid", process.getDatasetGuid())
                        .addValue("dataset_name", process.getDatasetName())
                        .addValue("target_dataset", process.getFullTargetPath())
                        .addValue("estimated_bytes", process.getEstimatedBytes())
                        .addValue("target_guid", process.getTargetGuid())
                        .addValue("snapshot_guid", process.getSnapshotGuid())
                        .addValue("snapshot_name", process.getSnapshotName())
                        .addValue("paused", process.isPaused())
                        .addValue("completed", process.isCompleted())
                        .addValue("project_mountpoint", process.getProjectMountPoint())
                        .addValue("project_guid", process.getProjectGuid())
                        .addValue("retain_incrementals", process.isRetainIncrementals())
                );
        return process;
    }

    @Override
    public S3RestoreProcess update(S3RestoreProcess process) {
        // Only these three columns change; every other column keeps the value written by insert.
        String sql = "UPDATE s3_restore_process SET estimated_bytes = ?, " +
                "paused = ?, completed = ? WHERE guid = ?";

        Object[] args = new Object[] {
                process.getEstimatedBytes(),
                process.isPaused(),
                process.isCompleted(),
                process.getProcessGuid()
        };
        getSimpleJdbcTemplate().update(sql, args);

        return process;
    }

    @Override
    public void deleteProcess(S3RestoreProcess process) {
        // Only the process row is removed by this statement; task rows are removed through
        // JdbcS3RestoreTaskDao.deleteByProcessGuid.
        String sql = "DELETE FROM s3_restore_process WHERE  guid = ?";
        Object[] args = new Object[] { process.getProcessGuid() };
        getSimpleJdbcTemplate().update(sql, args);
    }

    @Override
    public S3RestoreProcess getRestoreProcessByGuid(String restoreProcessGuid) {
        String sql = "SELECT * FROM s3_restore_process WHERE guid = ?";
        Object[] args = new Object[]{ restoreProcessGuid };
        try {
            List<S3RestoreProcess> results = getSimpleJdbcTemplate().query(sql, rowMapper, args);
            // An unknown guid yields null, and if several rows share the guid the first one
            // returned is used.
            if (results == null || results.isEmpty()) {
                return null;
            }
            return results.get(0);
        }
        catch (EmptyResultDataAccessException e) {
            logger.debug(e.getMessage());
        }

        return null;
    }
}
