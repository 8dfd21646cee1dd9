/*
 * Records runs of S3 backups in the s3_backup_history table: one row per run, with its status,
 * timing, data volume and progress, linked to a configuration through config_id. insert creates
 * the row and returns its generated id, and update later changes only the fields that move while a
 * run progresses. The query methods look up runs for a configuration or count them by status or
 * backup kind.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.s3.dto.S3BackupHistory;
import com.selsario.skywalk.s3.dto.S3BackupProcess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class JdbcS3BackupHistoryDao extends JdbcBaseDao<S3BackupHistory>
		implements S3BackupHistoryDao {

	private static final String TABLE = "s3_backup_history";
	
	public JdbcS3BackupHistoryDao(){
		super(S3BackupHistory.class, TABLE);
        // Installs MyRowMapper as the rowMapper that every list query here passes in.
        rowMapper = new MyRowMapper();
	}

    /**
     * Maps one history row. Unlike the config mapper, it also reads id, which update needs for its
     * WHERE clause.
     */
    private class MyRowMapper implements RowMapper<S3BackupHistory>{
        @Override
        public S3BackupHistory mapRow(ResultSet rs, int rowNum) throws SQLException {
            S3BackupHistory history = new S3BackupHistory();
            history.setId(rs.getLong("id"));
            history.setConfigId(rs.getString("config_id"));
            history.setStatus(rs.getString("status"));
            history.setStartTime(rs.getLong("start_time"));
            history.setEndTime(rs.getLong("end_time"));
            history.setNumberOfSubProjects(rs.getInt("no_subprojects"));
            history.setBandwidth(rs.getLong("bandwidth"));
            history.setSentData(rs.getLong("sent_data"));
            history.setFullBackup(rs.getBoolean("full_backup"));
            history.setManual(rs.getBoolean("manual"));
            // getFloat returns 0 for a NULL percent_complete.
            history.setPercentComplete(rs.getFloat("percent_complete"));
            return history;
        }
    }

    @Override
	public S3BackupHistory insert(S3BackupHistory s3h) {
		// start_time, full_backup and manual are written only here, because update does not touch
		// them.
		Number id = getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource()
				.addValue("config_id", s3h.getConfigId())
				.addValue("status", s3h.getStatus())
				.addValue("start_time", s3h.getStartTime())
				.addValue("end_time", s3h.getEndTime())
				.addValue("no_subprojects", s3h.getNumberOfSubProjects())
				.addValue("bandwidth", s3h.getBandwidth())
				.addValue("sent_data", s3h.getSentData())
				.addValue("full_backup", s3h.isFullBackup())
				.addValue("manual", s3h.isManual())
				.addValue("percent_complete", s3h.getPercentComplete())
		);
		// Copies the generated key onto the object so later update calls can find the row by id.
		s3h.setId(id.longValue());
		return s3h;
	}

	@Override
	public S3BackupHistory update(S3BackupHistory s3h) {
		// Only status, end_time, no_subprojects, bandwidth, sent_data and percent_complete change.
		// config_id, start_time, full_backup and manual stay as inserted.
		String SQL = "UPDATE s3_backup_history SET status=?, end_time=?, no_subprojects=?, bandwidth=?, sent_data=?, percent_complete = ? WHERE id=?";
		Object[] params = new Object[]{
				s3h.getStatus(), s3h.getEndTime(), s3h.getNumberOfSubProjects(),
				s3h.getBandwidth(), s3h.getSentData(), s3h.getPercentComplete(), s3h.getId()
		};
		this.getSimpleJdbcTemplate().update(SQL, params);
		return s3h;
	}

	@Override
	public S3BackupHistory getS3BackupHistoryForConfigIdWithPartialStatus(
			String s3ConfigId) {
		// Matches runs whose status is neither COMPLETED nor FAILED. Under SQL comparison rules, a
		// row with NULL status matches neither != test and is excluded.
		String SQL = "SELECT * FROM s3_backup_history WHERE config_id = ? AND status != 'COMPLETED' AND status != 'FAILED'";
		List<S3BackupHistory> list = getSimpleJdbcTemplate().query(SQL, this.rowMapper, new Object[]{s3ConfigId});
		// Returns the first such run, or null. When several match, which one comes first depends
		// on the database, since the query has no ORDER BY.
		if ( list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
	
	@Override
	public List<S3BackupHistory> getS3BackupHistoryForConfigId(String guid) {
		String SQL = "SELECT * FROM s3_backup_history WHERE config_id = ?";
		return getSimpleJdbcTemplate().query(SQL, this.rowMapper, new Object[]{guid});
	}

	@Override
	public List<S3BackupHistory> getS3BackupHistoryForConfigIdAfterTime(
			String guid, long timeInMillis) {
		// The lower bound is inclusive, so a run whose end_time equals timeInMillis is returned.
		String SQL = "SELECT * FROM s3_backup_history WHERE config_id = ? AND end_time >= ?";
		Object[] params = new Object[]{guid,timeInMillis};
		return getSimpleJdbcTemplate().query(SQL, this.rowMapper, params);
	}

    /**
     * Counts every history row for the config, whatever its status.
     */
    public int getTotalCountForConfigId(String guid) {
        String SQL = "SELECT COUNT(*) FROM s3_backup_history WHERE config_id = ?";
        Object[] params = new Object[]{guid};
        return this.getSimpleJdbcTemplate().queryForInt(SQL, params);
    }

    public int getSuccessCountForConfigId(String guid) {
        // Uses the COMPLETED constant's string form, so the stored status text must match it
        // exactly to be counted.
        String SQL = "SELECT COUNT(*) FROM s3_backup_history WHERE config_id = ? AND status = ?";
        Object[] params = new Object[]{guid,
                S3BackupProcess.S3BackupProcessState.COMPLETED.toString()};
        return this.getSimpleJdbcTemplate().queryForInt(SQL, params);
    }

    public int getFailedCountForConfigId(String guid) {
        String SQL = "SELECT COUNT(*) FROM s3_backup_history WHERE config_id = ? AND status = ?";
        Object[] params = new Object[]{guid,
                S3BackupProcess.S3BackupProcessState.FAILED.toString()};
        return this.getSimpleJdbcTemplate().queryForInt(SQL, params);
    }

    public int getFullBackupCountForConfigId(String guid) {
        // Together with the incremental count below, this splits runs on the full_backup flag. A
        // row with NULL full_backup matches neither query.
        String SQL = "SELECT COUNT(*) FROM s3_backup_history WHERE config_id = ? AND full_backup = ?";
        Object[] params = new Object[]{guid, true};
        return this.getSimpleJdbcTemplate().queryForInt(SQL, params);
    }

    public int getIncrementalBackupCountForConfigId(String guid) {
        String SQL = "SELECT COUNT(*) FROM s3_backup_history WHERE config_id = ? AND full_backup = ?";
        Object[] params = new Object[]{guid, false};
        return this.getSimpleJdbcTemplate().queryForInt(SQL, params);
    }
}
