/*
 * Stores S3 backup configurations in the s3_backup_config table using the JDBC helpers inherited
 * from JdbcBaseDao, with the guid column as the key for lookups, updates and deletes. Every read
 * goes through MyRowMapper, which rebuilds the object column by column, and insert and update
 * write the same columns back. The include and exclude dataset lists are kept as one string per
 * column: composeDataSet flattens a list on write and parseDataSet splits it on read, so both must
 * use the same separator.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.s3.dto.S3BackupConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcS3BackupConfigDao extends JdbcBaseDao<S3BackupConfig> implements S3BackupConfigDao {

	private static final String TABLE = "s3_backup_config";
	/**
	 * composeDataSet writes this after every dataset name. DATASET_SEPARATOR_REG holds the same
	 * two characters escaped for String.split, because a bare | is regex alternation.
	 */
	public static final String DATASET_SEPARATOR = "||";
	public static final String DATASET_SEPARATOR_REG = "\\|\\|";
	
	public JdbcS3BackupConfigDao(){
		super(S3BackupConfig.class, TABLE);
        // Replaces the inherited rowMapper field, which every query in this class passes as
        // this.rowMapper.
        rowMapper = new MyRowMapper();
	}

    /**
     * Turns a stored dataset string back into a list. A null column gives an empty list, not null,
     * so callers can iterate the result without a check.
     */
    private List<String> parseDataSet(String dataSet) {
        List<String> datasets = new ArrayList<>();
        if (null != dataSet) {
            dataSet = dataSet.trim();
            // split drops trailing empty strings, so "a||b||" from composeDataSet gives ["a","b"],
            // while "a||||b" gives ["a","","b"] and the blank middle token is filtered out below.
            String[] tokens = dataSet.split(DATASET_SEPARATOR_REG);
            for (String token : tokens) {
                if (token.trim().length() > 0) {
                    // Only blank tokens are skipped. A token is added as split, without the trim
                    // applied in the check above.
                    datasets.add(token);
                }
            }
        }
        return datasets;
    }

    /**
     * Flattens a list into the column format by writing a separator after each element, so
     * ["a","b"] becomes "a||b||".
     */
    private String composeDataSet(List<String> datasets) {
        StringBuilder sb = new StringBuilder();
        // A null or empty list is stored as an empty string, which parseDataSet reads back as an
        // empty list.
        if (null != datasets && datasets.size() > 0) {
            for (String str : datasets) {
                sb.append(str).append(DATASET_SEPARATOR);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a config from one result row. The column names must match the table, or getString and
     * the other getters throw SQLException.
     */
    private class MyRowMapper implements RowMapper<S3BackupConfig>{
        @Override
        public S3BackupConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
            S3BackupConfig bc = new S3BackupConfig();
            bc.setPoolName(rs.getString("pool_name"));
            bc.setPoolGuid(rs.getString("pool_guid"));
            bc.setProjectPath(rs.getString("project_path"));
            bc.setProjectGuid(rs.getString("project_guid"));
            bc.setGuid(rs.getString("guid"));
            // JDBC getBoolean, getInt and getLong return false or 0 for SQL NULL, so missing flags
            // and counters read as false or 0.
            bc.setCompress(rs.getBoolean("compress"));
            bc.setSparse(rs.getBoolean("sparse"));
            bc.setLastSnapshotName(rs.getString("last_snapshot_name"));
            bc.setLastBackupTimestamp(rs.getLong("last_backup_timestamp"));
            bc.setDisabled(rs.getBoolean("disabled"));
            bc.setPaused(rs.getBoolean("paused"));
            bc.setLastFailed(rs.getBoolean("last_failed"));
            bc.setErrorMessage(rs.getString("error_message"));
            bc.setFullScheduleId(rs.getInt("full_schedule_id"));
            bc.setIncrementalScheduleId(rs.getInt("incremental_schedule_id"));
			bc.setTargetGuid(rs.getString("target_guid"));
            bc.setNumFullBackups(rs.getInt("num_full_backups"));
            bc.setBackupsToKeepIncrementals(rs.getInt("backups_to_keep_incrementals"));
            bc.setKeepAllIncrementals(rs.getBoolean("keep_all_incrementals"));
            // Enum.valueOf throws if the stored text is null or is not an exact ScopeOption
            // constant name.
            bc.setScopeOption(S3BackupConfig.ScopeOption.valueOf(rs.getString("scope_option")));
            bc.setIncludeDatasetList(parseDataSet(rs.getString("include_ds")));
            bc.setExcludeDatasetList(parseDataSet(rs.getString("exclude_ds")));
            bc.setLastBackupFull(rs.getBoolean("last_backup_full"));
            bc.setLastBackupManual(rs.getBoolean("last_backup_manual"));
            return bc;
        }
    }
	
	@Override
	public S3BackupConfig insert(S3BackupConfig config) {
		// The id column is not supplied. The database generates it, and executeAndReturnKey
		// returns the new value.
		Number id = this.getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource()
				.addValue("pool_name", config.getPoolName())
				.addValue("pool_guid", config.getPoolGuid())
				.addValue("project_path", config.getProjectPath())
				.addValue("project_guid", config.getProjectGuid())
				.addValue("guid", config.getGuid())
				.addValue("compress", config.isCompress())
				.addValue("sparse", config.isSparse())
				.addValue("last_snapshot_name",	config.getLastSnapshotName())
				.addValue("last_backup_timestamp", config.getLastBackupTimestamp())
				.addValue("disabled", config.isDisabled())
				.addValue("paused", config.isPaused())
				.addValue("last_failed", config.isLastFailed())
				.addValue("error_message", config.getErrorMessage())
				.addValue("full_schedule_id", config.getFullScheduleId())
				.addValue("incremental_schedule_id", config.getIncrementalScheduleId())
				.addValue("target_guid", config.getTargetGuid())
				.addValue("num_full_backups", config.getNumFullBackups())
				.addValue("backups_to_keep_incrementals", config.getBackupsToKeepIncrementals())
				.addValue("keep_all_incrementals", config.isKeepAllIncrementals())
				.addValue("include_ds", composeDataSet(config.getIncludeDatasetList()))
				.addValue("exclude_ds", composeDataSet(config.getExcludeDatasetList()))
				.addValue("scope_option", config.getScopeOption().toString())
				.addValue("last_backup_full", config.isLastBackupFull())
				.addValue("last_backup_manual", config.isLastBackupManual())
		);
		// Copies the generated key onto the passed object, so the caller's instance also gets its
		// id.
		config.setId(id.longValue());
		return config;
	}

	@Override
	public void deleteByGuid(final String guid) {
		// Deletes by guid, so every row with that guid is removed. Zero matches is not an error.
		final String SQL = "DELETE FROM s3_backup_config where guid = ?";
		Object[] params = new Object[] {guid};
		this.getSimpleJdbcTemplate().update(SQL, params);
	}

	@Override
	public S3BackupConfig getConfigByGuid(String guid) {
		final String SQL = "SELECT * FROM s3_backup_config where guid = ?";
		Object[] params = new Object[]{guid};
		List<S3BackupConfig> configs = this.getSimpleJdbcTemplate().query(SQL, this.rowMapper, params);
		// Returns null when no row matches. If more than one row shares the guid, only the first
		// returned is used.
		if (configs.isEmpty()){
			return null;
		}
		return configs.get(0);
	}

    /**
     * Unlike getConfigByGuid, returns every match, and an empty list when there is none.
     */
    public List<S3BackupConfig> getConfigByProjectPath(String projectPath) {
        final String SQL = "SELECT * FROM s3_backup_config where project_path = ?";
        Object[] params = new Object[]{projectPath};
        return this.getSimpleJdbcTemplate().query(SQL, this.rowMapper, params);
    }

    @Override
    public S3BackupConfig update(S3BackupConfig config) {
        // guid is the row selector and is not in SET, so this method cannot change a config's
        // guid. id is not written either.
        String SQL = "UPDATE s3_backup_config" +
                " SET pool_name = ?, pool_guid = ?, project_path = ?, project_guid = ?," +
                " compress = ?, sparse = ?, last_snapshot_name = ?," +
                " last_backup_timestamp = ?, disabled = ?, paused = ?, last_failed = ?," +
                " error_message = ?, full_schedule_id = ?, incremental_schedule_id = ?," +
                " include_ds = ?, exclude_ds = ?, scope_option = ?," +
                " target_guid = ?, num_full_backups = ?, backups_to_keep_incrementals = ?," +
				" keep_all_incrementals = ?, last_backup_full = ?, last_backup_manual = ?"+
                " WHERE guid = ?";
        // The values are positional, so their order must follow the placeholders in SQL exactly,
        // with guid last for the WHERE clause.
        Object[] params = new Object[]{config.getPoolName(), config.getPoolGuid(),
                config.getProjectPath(), config.getProjectGuid(), config.isCompress(), config.isSparse(),
                config.getLastSnapshotName(), config.getLastBackupTimestamp(), config.isDisabled(),
                config.isPaused(), config.isLastFailed(), config.getErrorMessage(),
                config.getFullScheduleId(), config.getIncrementalScheduleId(),
                composeDataSet(config.getIncludeDatasetList()), composeDataSet(config.getExcludeDatasetList()),
                config.getScopeOption().toString(), config.getTargetGuid(),
                config.getNumFullBackups(), config.getBackupsToKeepIncrementals(),
				config.isKeepAllIncrementals(), config.isLastBackupFull(),config.isLastBackupManual(),config.getGuid()
        };
        this.getSimpleJdbcTemplate().update(SQL, params);

        // The object is returned as passed. The number of affected rows is not checked, so an
        // unknown guid updates nothing without error.
        return config;
    }

}
