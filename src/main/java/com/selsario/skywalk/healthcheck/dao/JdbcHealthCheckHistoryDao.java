/*
 * JDBC access to the health_check_history table. A nested row mapper turns each row into an
 * HCHistory object, and both read methods share it. Reads fetch one record by job id, or records
 * newest first. update rewrites only the summary and report path. insert uses the base class's
 * key-returning insert and stores the generated id back on the passed object.
 */
package com.selsario.skywalk.healthcheck.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.healthcheck.dto.HCHistory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcHealthCheckHistoryDao extends JdbcBaseDao<HCHistory> implements HealthCheckHistoryDao {
    public static final String TABLE = "health_check_history";

    public JdbcHealthCheckHistoryDao() {
        super(HCHistory.class, TABLE);
        // The base class's rowMapper field is set here so both getReport queries map rows the same
        // way.
        this.rowMapper = new HealthCheckHistoryRowMapper();
    }

    class HealthCheckHistoryRowMapper implements RowMapper<HCHistory> {
        @Override
        public HCHistory mapRow(final ResultSet rs, int rowNum) throws SQLException {
            HCHistory hc = new HCHistory();
            hc.setId(rs.getLong("id"));
            hc.setDate(rs.getTimestamp("hc_run_time"));
            hc.setJobId(rs.getString("job_id"));
            hc.setReportFilePath(rs.getString("report_file_path"));
            hc.setReportSummary(rs.getString("report_summary"));
            hc.setType(rs.getString("run_type"));
            return hc;
        }
    }

    @Override
    public HCHistory getReport(String jobID) {
        // LIMIT 1 returns a single row even if several share the job id; with no match the method
        // returns null.
        String sql = "SELECT * FROM health_check_history WHERE job_id  = ? LIMIT 1";
        Object[] args = new Object[]{jobID};
        List<HCHistory> list = getSimpleJdbcTemplate().query(sql, this.rowMapper, args);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public List<HCHistory> getReport(boolean isLastRun) {
        // Rows are sorted newest first by hc_run_time. With isLastRun true only the latest run is
        // returned, and with false every row is returned. An empty table gives an empty list,
        // never null.
        String sql = "SELECT * FROM health_check_history ORDER BY hc_run_time DESC ";
        if (isLastRun) {
            sql += " LIMIT 1";
        }
        Object[] args = new Object[]{};
        List<HCHistory> list = getSimpleJdbcTemplate().query(sql, this.rowMapper, args);
        if (list.size() > 0) {
            return list;
        }
        return new ArrayList<>();
    }

    @Override
    public HCHistory update(HCHistory history) {
        // Only report_summary and report_file_path change; job id, run time and type stay as
        // stored, and history must carry its id.
        String sql = "UPDATE health_check_history SET report_summary=?,report_file_path=? WHERE id=?";
        Object[] args = new Object[]{history.getReportSummary(), history.getReportFilePath(), history.getId()};
        getSimpleJdbcTemplate().update(sql, args);
        return history;
    }

    @Override
    @Transactional
    public HCHistory insert(HCHistory history) {
        logger.info("inside :-> ");
        try {
            MapSqlParameterSource msp = new MapSqlParameterSource();
            msp.addValue("job_id", history.getJobId());
            msp.addValue("hc_run_time", history.getDate());
            msp.addValue("report_summary", history.getReportSummary());
            msp.addValue("run_type", history.getType());
            msp.addValue("report_file_path", history.getReportFilePath());
            // The id is not among the supplied values, so the database generates it and
            // executeAndReturnKey returns it.
            Number id = getSimpleJdbcInsert().executeAndReturnKey(msp);
            history.setId(id.longValue());

        } catch (Throwable e) {
            logger.error("Error ", e);
            throw e;
        }
        return history;
    }


}
