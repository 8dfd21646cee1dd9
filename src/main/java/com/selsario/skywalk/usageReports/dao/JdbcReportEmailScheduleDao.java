/*
 * Persists report email schedules in the email_report_schedules table. Each row names a recipient,
 * a pool/project/subproject scope, local and share flags, and the id of a schedule kept by a
 * TaskScheduler2. Insert stores the row without a schedule id; updateScheduleId attaches one
 * later, and populateSchedule fetches the schedule object itself. Deletion pairs removing the row
 * with removing its schedule from the scheduler for the given pool. findAndDelete selects matching
 * rows by scope and deletes each of them that way.
 */
package com.selsario.skywalk.usageReports.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.service.scheduler.TaskScheduler2;
import com.selsario.skywalk.service.scheduler.dto.Schedule;
import com.selsario.skywalk.usageReports.dto.ReportEmailSchedule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcReportEmailScheduleDao extends JdbcBaseDao<ReportEmailSchedule> implements
        ReportEmailScheduleDao
{
    public static final String TABLE = "email_report_schedules";

    public JdbcReportEmailScheduleDao()
    {
        super(ReportEmailSchedule.class, TABLE);
        // The inherited queries and findAndDelete both map rows through this, so it must be in
        // place before any read.
        rowMapper = new ReportEmailScheduleRowMapper();
    }

    class ReportEmailScheduleRowMapper implements RowMapper<ReportEmailSchedule>
    {
        @Override
        public ReportEmailSchedule mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            ReportEmailSchedule s = new ReportEmailSchedule();
            s.setId(rs.getLong("id"));
            s.setEmail(rs.getString("email"));
            s.setPoolName(rs.getString("pool"));
            s.setProjectName(rs.getString("project"));
            s.setSubprojectName(rs.getString("subproject"));
            s.setShare(rs.getBoolean("is_share"));
            s.setLocalDataset(rs.getBoolean("is_local"));
            // getLong returns 0 when schedule_id is SQL NULL, so a row whose schedule was never
            // attached maps to schedule id 0.
            s.setScheduleId(rs.getLong("schedule_id"));
            s.setReportType(rs.getString("report_type"));
            return s;
        }
    }

    /*
     * Looks up the entry's schedule and attaches it to the entry.
     */
    public void populateSchedule(TaskScheduler2 tScheduler, ReportEmailSchedule s, String poolName)
    {
        Schedule sc = tScheduler.getSchedule(s.getScheduleId(), poolName);
        s.setSchedule(sc);
    }

    @Override
    public ReportEmailSchedule insert(ReportEmailSchedule res)
    {
        // schedule_id is not written here. The new row stays without a schedule until
        // updateScheduleId is called with the id returned from this method.
        Number key = getSimpleJdbcInsert().executeAndReturnKey(
                new MapSqlParameterSource()
                        .addValue("report_type", res.getReportType())
                        .addValue("pool", res.getPoolName())
                        .addValue("project", res.getProjectName())
                        .addValue("subproject", res.getSubprojectName())
                        .addValue("email", res.getEmail())
                        .addValue("is_local", res.isLocalDataset())
                        .addValue("is_share", res.isShare()));
        res.setId(key.longValue());
        return res;
    }


    public void updateScheduleId(Long scheduleId, long reportEmailDefnId)
    {
        // If no row has this id, the update affects nothing and no error is raised, because the
        // affected-row count is ignored.
        final String sql = "UPDATE " + TABLE + " set schedule_id = ? where id = ?";
        Object[] args = new Object[]{scheduleId, reportEmailDefnId};
        getSimpleJdbcTemplate().update(sql, args);
    }

    @Override
    public ReportEmailSchedule update(ReportEmailSchedule entity)
    {
        return null;
    }

    public void findAndDelete(String poolName, String local, String projectName,
            String subprojectName, TaskScheduler2 tScheduler)
    {
        // The WHERE clause is built from the most specific scope supplied. Names are always bound
        // as parameters rather than spliced into the SQL.
        String sql = "SELECT * from " + TABLE + " where ";
        Object[] args = null;

        // Example: pool "p1", project "a", subproject null and local "Local" skip this branch and
        // take the next. That branch matches rows with pool p1, project a and is_local true, in
        // any subproject.
        if(poolName != null && projectName != null && subprojectName != null)
        {
            boolean isLocal = false;

            // Only the exact string "Local" sets the flag. Any other value, including null or
            // "local", selects non-local rows.
            if("Local".equals(local))
            {
                isLocal = true;
            }

            sql += "pool = ? AND project = ? AND subproject = ? and is_local = ?";
            args = new Object[]{poolName, projectName, subprojectName, isLocal};
        } else if(poolName != null && projectName != null){
            boolean isLocal = false;

            if("Local".equals(local))
            {
                isLocal = true;
            }
            sql += "pool = ? AND project = ? and is_local = ?";
            args = new Object[]{poolName, projectName, isLocal};
        } else if(poolName != null) {
            // With only a pool given, rows match whatever their project, subproject or local flag.
            sql += "pool = ?";
            args = new Object[]{poolName};
        } else{
            // Without a pool name, nothing is queried or deleted.
            return;
        }

        logger.debug("Running this sql for deleting the report emails schedules: {}", sql);
        List<ReportEmailSchedule> list = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        for(ReportEmailSchedule res : list) {
            // Matches are deleted one at a time. Each loses its row and then its schedule, looked
            // up under the caller's pool name.
            delete(res, tScheduler, poolName);
        }
    }

    @Transactional
    public void delete(ReportEmailSchedule res, TaskScheduler2 tScheduler, String poolName)
    {
        logger.debug("Inside delete method: ");
        // The row is removed before the schedule. The scheduler call uses the pool name passed in,
        // not the row's own pool column.
        deleteById(res.getId());
        logger.debug("After issuing delete for resid:{}", res.getId());
        tScheduler.deleteSchedule(res.getScheduleId(), poolName);
        logger.debug("After issuing delete for scheduleid:{}",res.getScheduleId());
    }
}
