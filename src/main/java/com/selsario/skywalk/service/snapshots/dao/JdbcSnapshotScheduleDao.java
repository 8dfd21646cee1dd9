/*
 * Persists snapshot schedules as pairs of rows: a snapshot_settings row with naming and retention
 * data, and a scheduler row whose token is that settings id as a string and whose worker_type is
 * SNAP_SERVICE. Every read joins the two tables on that token, so a settings row with no matching
 * scheduler row is invisible to the finders. Deletion is normally soft: is_deleted is set on
 * settings and is_active is cleared on scheduler, and only the permanentlyDelete methods remove
 * rows. Retention is stored in two columns, with local_retention set to -1 meaning the schedule
 * inherits retention_period. The target-side sync methods reuse the finders and retention updaters
 * to merge schedules received from a source.
 */
package com.selsario.skywalk.service.snapshots.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcSnapshotScheduleDao extends JdbcBaseDao<SnapshotSchedule> implements SnapshotScheduleDao {

    /**
     * Value written to scheduler.worker_type for every row this DAO creates, and used to tell them
     * apart from other workers' rows sharing the same token values.
     */
    public static final String SNAP_SERVICE = "Snap";

    public JdbcSnapshotScheduleDao() {
        // The base class is given the settings table name, and the mapper below is installed in
        // the inherited rowMapper field used by all queries here.
        super(SnapshotSchedule.class, "snapshot_settings");
        rowMapper = new SnapshotScheduleRowMapper();
    }

    /**
     * rs.getLong returns 0 for SQL NULL, so wasNull is checked afterwards to keep a missing
     * suffix_serial as null rather than 0.
     */
    private Long getLong(ResultSet rs, String colName) throws SQLException{
        Long val = rs.getLong(colName);
        return rs.wasNull()?  null : val;
    }

    /**
     * Maps one joined settings-plus-scheduler row; interval, time and date columns come from the
     * scheduler side of the join, and naming and retention come from the settings side.
     */
    class SnapshotScheduleRowMapper implements RowMapper<SnapshotSchedule> {
        @Override
        public SnapshotSchedule mapRow(ResultSet rs, int rowNum) throws SQLException {
            SnapshotSchedule s = new SnapshotSchedule();
            s.setId(rs.getLong("id"));
            s.setDatasetPath(rs.getString("path"));
            s.setSnapshotSuffix(rs.getString("snapshot_suffix"));
            s.setSuffixSerial(getLong(rs,"suffix_serial"));
            s.setActive(rs.getBoolean("is_active"));
            s.setMaxNumberOfSnapshots(rs.getInt("max_num_snapshots"));
            s.setIntervalType(rs.getString("interval_type"));
            s.setMinutes(rs.getInt("minutes"));
            s.setOffsetMinutes(rs.getInt("offset_minutes"));
            s.setHh(rs.getInt("hh"));
            s.setMm(rs.getInt("mm"));
            s.setDay(rs.getString("day"));
            s.setDeleted(rs.getBoolean("is_deleted"));
            s.setProjectSnapshot(rs.getBoolean("is_project"));
            s.setQuiesce(rs.getString("quiesce"));
            s.setDaysOfWeek(rs.getString("days_of_week"));
            s.setRepeatInterval(rs.getInt("repeat_interval"));
            // Decodes the two retention columns: for example local_retention 14 gives
            // retentionPeriod 14 with localRetention true, while local_retention -1 gives
            // retentionPeriod from retention_period and leaves localRetention at its default.
            if (rs.getInt("local_retention") != -1) {
                s.setRetentionPeriod(rs.getInt("local_retention"));
                s.setLocalRetention(true);
            } else {
                s.setRetentionPeriod(rs.getInt("retention_period"));
            }
            s.setStartDate(rs.getTimestamp("start_date"));
            s.setEndTime(rs.getInt("end_time"));
            s.setDayOfMonth(rs.getInt("day_of_month"));
            return s;
        }
    }

    /**
     * Finds the highest suffix_serial used by the project path or anything beneath it and returns
     * one more. The project path is the first three slash-separated segments, so "a/b/c/d" gives
     * "a/b/c"; a path with fewer than three segments throws ArrayIndexOutOfBoundsException. MAX
     * ignores NULL serials, so the row just inserted without a serial does not count. Example:
     * project max 3 and sub-path max 5 give 6, and no serials at all give 1.
     */
    private long getNextSuffixSerial(String path) {
        String[] segments = path.split("/");
        String projectPath = segments[0] + "/" + segments[1] + "/" + segments[2];
        String sql = "SELECT MAX(suffix_serial) as max_serial from snapshot_settings where path = ?";
        Object[] args = { projectPath };
        Long projectMax = getSimpleJdbcTemplate().queryForObject(sql, Long.class, args);
        sql = "SELECT MAX(suffix_serial) as max_serial from snapshot_settings where path like ?";
        Long subProjectMax = getSimpleJdbcTemplate().queryForObject(sql, Long.class, new Object[] { projectPath + "/%" });
        if (projectMax == null && subProjectMax == null) {
            return 1;
        } else if (projectMax == null) {
            return subProjectMax + 1;
        } else if (subProjectMax == null) {
            return projectMax + 1;
        } else {
            return Math.max(projectMax, subProjectMax) + 1;
        }
    }

    @Override
    @Transactional
    public synchronized SnapshotSchedule insert(SnapshotSchedule sch) {
        MapSqlParameterSource mapSqlParamSrc = new MapSqlParameterSource();
        mapSqlParamSrc.addValue("path", sch.getDatasetPath())
                .addValue("snapshot_suffix",sch.getSnapshotSuffix())
                .addValue("max_num_snapshots", sch.getMaxNumberOfSnapshots())
                .addValue("is_project", sch.isProjectSnapshot())
                .addValue("quiesce", sch.getQuiesce())
                .addValue("is_deleted", false)
                .addValue("retention_period", sch.getRetentionPeriod());
        if (sch.isLocalRetention()) {
            mapSqlParamSrc.addValue("local_retention",sch.getRetentionPeriod());
        } else {
            // -1 in local_retention marks the retention as inherited, matching the decoding in the
            // row mapper.
            mapSqlParamSrc.addValue("local_retention",-1);
        }
        Number key = getSimpleJdbcInsert().executeAndReturnKey(mapSqlParamSrc);
        // The generated key becomes the schedule id and overwrites any id already on sch.
        sch.setId(key.longValue());
        sch.setSuffixSerial(getNextSuffixSerial(sch.getDatasetPath()));
        Calendar cal = SchedulerUtils.determineScheduleNextTime(sch);
        String sql = "INSERT INTO scheduler (interval_type, minutes, offset_minutes, hh, mm, day," +
                "worker_type, token, is_active, next_time, days_of_week, repeat_interval," +
                "start_date, end_time, day_of_month) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // A new schedule always starts active, with next_time in epoch milliseconds computed from
        // the schedule's own interval settings.
        Object[] args = { sch.getIntervalType(), sch.getMinutes(), sch.getOffsetMinutes(), sch.getHh(), sch.getMm(),
                sch.getDay(), SNAP_SERVICE, String.valueOf(sch.getId()), new Boolean(true), cal.getTimeInMillis(),
                sch.getDaysOfWeek(), sch.getRepeatInterval(), sch.getStartDate(), sch.getEndTime(), sch.getDayOfMonth() };
        getSimpleJdbcTemplate().update(sql, args);

        // Writes the suffix_serial computed above, since the initial insert did not include it.
        this.updateScheduleSettings(sch);
        return sch;
    }

    @Override
    public SnapshotSchedule update(SnapshotSchedule sch) {
        // Replaces the schedule rather than editing it in place: the old rows are soft-deleted and
        // deactivated, then new rows are inserted, so sch comes back with a new id and a new
        // suffix_serial.
        delete(sch.getId());
        insert(sch);
        return sch;
    }

    /**
     * Copies a schedule received from elsewhere into local tables, keeping its suffix_serial,
     * is_deleted, is_active and next_time instead of recomputing them. The new key is used only as
     * the scheduler token, and sch's own id is left unchanged.
     */
    private void insertSrcScheduleToTarget(SnapshotSchedule sch) {
        // Add row to scheduler DB to be processed by scheduler
        String insertSqlQuery = "INSERT INTO scheduler (interval_type, minutes, offset_minutes, hh, mm, day," +
                "worker_type, token, is_active, next_time, days_of_week, repeat_interval," +
                "start_date, end_time, day_of_month) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource()
                .addValue("path", sch.getDatasetPath())
                .addValue("snapshot_suffix",sch.getSnapshotSuffix())
                .addValue("max_num_snapshots", sch.getMaxNumberOfSnapshots())
                .addValue("is_project", sch.isProjectSnapshot())
                .addValue("quiesce", sch.getQuiesce())
                .addValue("is_deleted", sch.isDeleted())
                .addValue("retention_period", sch.getRetentionPeriod())
                .addValue("suffix_serial", sch.getSuffixSerial());
        if (sch.isLocalRetention()) {
            mapSqlParameterSource.addValue("local_retention",sch.getRetentionPeriod());
        } else {
            mapSqlParameterSource.addValue("local_retention",-1);
        }
        Number key = getSimpleJdbcInsert().executeAndReturnKey(mapSqlParameterSource);

        Object[] args = { sch.getIntervalType(), sch.getMinutes(), sch.getOffsetMinutes(), sch.getHh(),
                sch.getMm(), sch.getDay(), SNAP_SERVICE, String.valueOf(key), sch.isActive(), sch.getNextTime(),
                sch.getDaysOfWeek(), sch.getRepeatInterval(),sch.getStartDate(),sch.getEndTime(),sch.getDayOfMonth()};
        this.getSimpleJdbcTemplate().update(insertSqlQuery, args);
    }

    /**
     * Merges incoming schedules into those stored for path, matching them by full snapshot suffix
     * against every stored row for the path, including soft-deleted ones. A matched schedule
     * either has its deleted flag synced or, when its source retention is inherited, has its
     * retention refreshed. An unmatched schedule is inserted as new. Old rows with no incoming
     * counterpart are left as they are.
     */
    public void updateTargetSchedulesForPath(String path, List<SnapshotSchedule> newSchedules) {
        List<SnapshotSchedule> oldSchedules = this.getSchedulesForPath(path);
        List<SnapshotSchedule> allOldSchedules = new ArrayList<>(this.getAllSchedulesForShare(path));
        allOldSchedules.addAll(this.getAllSchedulesForProject(path));
        // Non-deleted schedules are matched before soft-deleted ones.
        allOldSchedules.sort(Comparator.comparing(SnapshotSchedule::isDeleted));
        boolean isTargetRetentionOverridden = false;
        // Whether the target overrides retention is taken from the first active schedule on the
        // path only; with no active schedules it stays false.
        if (oldSchedules.size() > 0 && oldSchedules.get(0).isLocalRetention()) {
            isTargetRetentionOverridden = true;
        }
        for(SnapshotSchedule sch : newSchedules) {
            Optional<SnapshotSchedule> optionalSchedule = allOldSchedules.stream()
                    .filter(oldSch -> oldSch.getFullSnapshotSuffix().equals(sch.getFullSnapshotSuffix()))
                    .findFirst();

            if (optionalSchedule.isPresent()) {
                SnapshotSchedule oldSch = optionalSchedule.get();
                // When the deleted state differs, only is_deleted is written and retention is not
                // touched in the same pass.
                if (oldSch.isDeleted() != sch.isDeleted()) {
                    // update is_deleted field for old schedule
                    String sql = "UPDATE snapshot_settings set is_deleted = ? where id = ?";
                    Object[] updateArg = {new Boolean(sch.isDeleted()), oldSch.getId()};
                    getSimpleJdbcTemplate().update(sql, updateArg);
                } else if (!sch.isLocalRetention()) {
                    // Update max_num_snapshot at target side only when retention is inherited at source side
                    if (oldSch.isLocalRetention()) {
                        // Retention is overridden at target: keep its local retention, refresh only the inherited retention_period
                        oldSch.setLocalRetention(false);
                        // Clearing the flag on this in-memory copy routes updateRetention to the
                        // retention_period column, so the row's local_retention value stays and
                        // max_num_snapshots is rewritten with the target's own current value.
                        oldSch.setRetentionPeriod(sch.getRetentionPeriod());
                    } else {
                        // Update retention_period and max_num_snapshots when retention is inherited at target side
                        oldSch.setRetentionPeriod(sch.getRetentionPeriod());
                        oldSch.setMaxNumberOfSnapshots(sch.getMaxNumberOfSnapshots());
                    }
                    updateRetention(oldSch);
                }
            } else {
                // A new schedule follows the target's override state; when it is true,
                // insertSrcScheduleToTarget stores the incoming retention period in
                // local_retention as well.
                sch.setLocalRetention(isTargetRetentionOverridden);
                insertSrcScheduleToTarget(sch);
            }
        }
    }

    /**
     * Rewrites only naming and serial columns; retention columns and the scheduler row are not
     * changed here.
     */
    public SnapshotSchedule updateScheduleSettings(SnapshotSchedule sch) {
        String sql = "UPDATE snapshot_settings SET path=?, snapshot_suffix=?, max_num_snapshots=?, is_project=?, quiesce=?, suffix_serial=? WHERE id=?";
        Object[] args = {sch.getDatasetPath(), sch.getSnapshotSuffix(), sch.getMaxNumberOfSnapshots(),
                sch.isProjectSnapshot(), sch.getQuiesce(), sch.getSuffixSerial(), sch.getId()};
        getSimpleJdbcTemplate().update(sql, args);
        return sch;
    }

    /**
     * Both statements take the same three arguments in the same order, and only the retention
     * column written depends on the flag.
     */
    public SnapshotSchedule updateRetention(SnapshotSchedule sch) {
        String sql = null;
        if (sch.isLocalRetention()) {
            sql = "UPDATE snapshot_settings SET local_retention=?, max_num_snapshots=? WHERE id=?";
        } else {
            sql = "UPDATE snapshot_settings SET retention_period=?, max_num_snapshots=? WHERE id=?";
        }
        Object[] args = {sch.getRetentionPeriod(), sch.getMaxNumberOfSnapshots(), sch.getId()};
        getSimpleJdbcTemplate().update(sql, args);
        return sch;
    }

    /**
     * Turns every settings row at exactly this path, soft-deleted ones included, into a local
     * override whose value equals its current inherited retention_period.
     */
    public void overrideRetention(String path) {
        String sql = "UPDATE snapshot_settings SET local_retention=retention_period where path=?";
        Object[] args = {path};
        getSimpleJdbcTemplate().update(sql, args);
    }

    /**
     * Reverts each active schedule on path to inherited retention: it reads the interval from its
     * scheduler row, recomputes max_num_snapshots from the stored retention_period and sets
     * local_retention back to -1. queryForMap expects exactly one matching scheduler row and
     * throws otherwise.
     */
    public void inheritRetention(String path) {

        List<SnapshotSchedule> snapshotScheduleList = getSchedulesForPath(path);
        snapshotScheduleList.stream().forEach(ele -> {
            String sql = "SELECT interval_type, repeat_interval FROM scheduler where token=? and worker_type=?";
            Object[] args = {String.valueOf(ele.getId()), SNAP_SERVICE};
            Map<String, Object> resultMap = getSimpleJdbcTemplate().queryForMap(sql, args);
            int sourceRetentionPeriod = getSourceRetentionPeriod(path, ele.getId());
            int max_num_snapshots = computeMaxNumSnapshots((String)resultMap.get("interval_type"), (Integer)resultMap.get("repeat_interval"),sourceRetentionPeriod);

            sql = "UPDATE snapshot_settings SET local_retention=?, max_num_snapshots=? where path=? and id=?";
            args = new Object[] {-1, max_num_snapshots, path, ele.getId()};
            getSimpleJdbcTemplate().update(sql, args);
        });
    }

    public int getSourceRetentionPeriod(String path, Long id) {
        String sql = "SELECT retention_period FROM snapshot_settings where path=? and id=?";
        Object[] args = {path, id};
        // queryForInt requires exactly one row, so an id not stored under this path throws instead
        // of returning a default.
        return getSimpleJdbcTemplate().queryForInt(sql, args);
    }

    /**
     * Converts a retention period into a snapshot count by multiplying the number of snapshots per
     * larger unit by the period and rounding up. For example, Hour with repeat 6 and retention 7
     * gives ceil(4 * 7) = 28. Week ignores repeatInterval, so retention 3 gives ceil(12.99) = 13.
     * Any unmatched interval type returns 0, and a null type throws NullPointerException from the
     * String switch.
     */
    public int computeMaxNumSnapshots(String intervalType, int repeatInterval, int sourceRetentionPeriod) {
        int maxNumSnapshots = 0;
        switch (intervalType) {
            case "Minute": {
                // With repeatInterval 0 the double division gives Infinity, which casts to
                // Integer.MAX_VALUE for a positive retention, or to 0 when retention is 0 because
                // Infinity times 0 is NaN.
                maxNumSnapshots = (int) Math.ceil((60.0 / repeatInterval) * sourceRetentionPeriod);
                break;
            }
            case "Hour": {
                maxNumSnapshots = (int) Math.ceil((24.0/repeatInterval) * sourceRetentionPeriod);
                break;
            }
            case "Day": {
                maxNumSnapshots = (int) Math.ceil((7.0/repeatInterval) * sourceRetentionPeriod);
                break;
            }
            case "Week": {
                maxNumSnapshots = (int) Math.ceil(4.33 * sourceRetentionPeriod);
                break;
            }
            case "Month": {
                maxNumSnapshots = (int) Math.ceil((12.0/repeatInterval) * sourceRetentionPeriod);
                break;
            }
        }
        return maxNumSnapshots;
    }

    /**
     * Toggles only the scheduler row; the settings row and its is_deleted flag are unchanged.
     */
    public SnapshotSchedule updateSnapshotSchedule(SnapshotSchedule sch, boolean enable) {
        String sql = "UPDATE scheduler SET is_active=? WHERE token = ? and worker_type = ?";
        Object[] args = { enable, String.valueOf(sch.getId()), SNAP_SERVICE };
        this.getSimpleJdbcTemplate().update(sql, args);

        if (enable) {
            // update next time if the schedule is enabled
            Calendar cal = SchedulerUtils.determineScheduleNextTime(sch);
            sql = "UPDATE scheduler SET next_time=? WHERE token = ? and worker_type = ?";
            args = new Object[] { cal.getTimeInMillis(), String.valueOf(sch.getId()), SNAP_SERVICE };
            this.getSimpleJdbcTemplate().update(sql, args);
        }
        return sch;
    }

    public List<SnapshotSchedule> getSchedulesForPath(String path) {
        // The token join compares against the id cast to char(7); SNAP_SERVICE is concatenated as
        // a literal, while the other values are bound parameters.
        String sql = "SELECT * FROM snapshot_settings ss, scheduler s WHERE ss.is_deleted = ? and ss.path = ? " +
                "and cast(ss.id as char(7)) = s.token and s.worker_type='" + SNAP_SERVICE + "'";
        Object[] args = { new Boolean(false), path};
        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    /**
     * Same join as getSchedulesForPath but limited to non-project rows; getSchedulesForProject
     * below differs only in the is_project value bound.
     */
    public List<SnapshotSchedule> getSchedulesForShare(String path) {
        String sql = "SELECT * FROM snapshot_settings ss, scheduler s WHERE ss.is_deleted = ? and ss.path = ? and ss.is_project = ? " +
                "and cast(ss.id as char(7)) = s.token and s.worker_type='" + SNAP_SERVICE + "'";
        Object[] args = { new Boolean(false), path, new Boolean(false) };
        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    public List<SnapshotSchedule> getSchedulesForProject(String path) {
        String sql = "SELECT * FROM snapshot_settings ss, scheduler s WHERE ss.is_deleted = ? and ss.path = ? and ss.is_project = ? " +
                "and cast(ss.id as char(7)) = s.token and s.worker_type='" + SNAP_SERVICE + "'";
        Object[] args = { new Boolean(false), path, new Boolean(true) };
        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    /**
     * Unlike getSchedulesForShare, no is_deleted filter is applied, so soft-deleted rows are
     * returned too; the sync merge relies on this to find deleted matches.
     */
    public List<SnapshotSchedule> getAllSchedulesForShare(String path) {
        String sql = "SELECT * FROM snapshot_settings ss, scheduler s WHERE ss.path = ? and ss.is_project = ? " +
                "and cast(ss.id as char(7)) = s.token and s.worker_type='" + SNAP_SERVICE + "'";
        Object[] args = { path, new Boolean(false) };
        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    public List<SnapshotSchedule> getAllSchedulesForProject(String path) {
        String sql = "SELECT * FROM snapshot_settings ss, scheduler s WHERE ss.path = ? and ss.is_project = ? " +
                "and cast(ss.id as char(7)) = s.token and s.worker_type='" + SNAP_SERVICE + "'";
        Object[] args = { path, new Boolean(true) };
        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    @Transactional
    public void delete(Long id) {
        String sql = "UPDATE snapshot_settings set is_deleted = ? where id = ?";
        Object[] args = { new Boolean(true), id };
        getSimpleJdbcTemplate().update(sql, args);

        sql = "UPDATE scheduler set is_active = ? where token = ? and worker_type = ?";
        args = new Object[] { new Boolean(false), String.valueOf(id), SNAP_SERVICE };
        getSimpleJdbcTemplate().update(sql, args);
    }

    public boolean doesSnapshotSuffixExist(String snapshotSuffix, String path) {
        // No is_deleted filter is applied, so a suffix held only by a soft-deleted schedule still
        // counts as existing.
        String sql = "SELECT * from snapshot_settings ss, scheduler s where ss.snapshot_suffix = ? and ss.path = ? " +
                "and cast(ss.id as char(7)) = s.token and s.worker_type='" + SNAP_SERVICE + "'";
        List<SnapshotSchedule> list = getSimpleJdbcTemplate().query(sql, rowMapper, snapshotSuffix, path);
        if (list != null && list.size() > 0) {
            // Some schedule exists with the same suffix on path
            return true;
        }
        return false;
    }

    @Transactional
    public void deleteByPath(String path) {
        // Defaults to also soft-deleting everything beneath the path.
        deleteByPath(path, true);
    }

    @Transactional
    public void deleteByPath(String path, boolean deleteChildren) {
        // The subquery selects by path alone and not by is_deleted, so running it before or after
        // the settings update affects the same scheduler rows.
        String sql = "UPDATE scheduler set is_active = ? where token in " +
                "(select cast(id as char(7)) from snapshot_settings where path = ?) and worker_type = ?";
        Object[] args = { new Boolean(false), path, SNAP_SERVICE };
        getSimpleJdbcTemplate().update(sql, args);

        sql = "UPDATE snapshot_settings set is_deleted = ? where path =  ?";
        args = new Object[] { new Boolean(true), path };
        getSimpleJdbcTemplate().update(sql, args);

        if (deleteChildren) {
            sql = "UPDATE scheduler set is_active = ? where token in " +
                    "(select cast(id as char(7)) from snapshot_settings where path like ?) and worker_type = ?";
            // Children are matched with "path/%", so "a/b" covers "a/b/c" but not the sibling
            // "a/bc".
            args = new Object[] { new Boolean(false), path + "/%", SNAP_SERVICE };
            getSimpleJdbcTemplate().update(sql, args);

            sql = "UPDATE snapshot_settings set is_deleted = ? where path like ?";
            args = new Object[] { new Boolean(true), path + "/%" };
            getSimpleJdbcTemplate().update(sql, args);
        }
    }

    @Transactional
    public void permanentlyDeleteByPath(String path) {
        // Scheduler rows are deleted before settings rows because their subquery finds tokens
        // through the settings rows; deleting settings first would leave those scheduler rows
        // unreachable.
        String sql = "DELETE FROM scheduler where token in " +
                "(select cast(id as char(7)) from snapshot_settings where path = ?) and worker_type = ?";
        Object[] args = { path, SNAP_SERVICE };
        getSimpleJdbcTemplate().update(sql, args);

        sql = "DELETE FROM scheduler where token in " +
                "(select cast(id as char(7)) from snapshot_settings where path like ?) and worker_type = ?";
        args = new Object[] { path + "/%", SNAP_SERVICE };
        getSimpleJdbcTemplate().update(sql, args);

        sql = "DELETE FROM snapshot_settings where path =  ?";
        args = new Object[] { path };
        getSimpleJdbcTemplate().update(sql, args);

        sql = "DELETE FROM snapshot_settings where path like ?";
        getSimpleJdbcTemplate().update(sql, new Object[] { path + "/%" });
    }

    /**
     * Returns the first joined row for the id, soft-deleted or not, or null when no row has a
     * matching scheduler entry.
     */
    public SnapshotSchedule findByIdVal(long id) {
        String sql = "SELECT * from snapshot_settings ss, scheduler s where ss.id = ? " +
                "and cast(ss.id as char(7)) = s.token and s.worker_type = ?";
        Object[] args = { new Long(id), SNAP_SERVICE };
        List<SnapshotSchedule> list = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    public SnapshotSchedule findActiveScheduleByIdVal(long id) {
        // Excludes soft-deleted settings rows but not inactive scheduler rows, so a disabled but
        // undeleted schedule is still returned.
        String sql = "SELECT * from snapshot_settings ss, scheduler s where ss.id = ? and ss.is_deleted = ? " +
                "and cast(ss.id as char(7)) = s.token and s.worker_type = ?";
        Object[] args = { new Long(id), new Boolean(false), SNAP_SERVICE };
        List<SnapshotSchedule> list = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    public List<SnapshotSchedule> getAllSnapshotScheduleDefinitions() {
        // Returns every joined snapshot schedule, deleted and inactive ones included.
        String sql = "SELECT * from snapshot_settings ss, scheduler s where cast(ss.id as char(7)) = s.token and s.worker_type = ?";
        Object[] args = { SNAP_SERVICE };
        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    public void permanentlyDeleteById(long id) {
        // After the inherited deleteById runs, the scheduler row is removed directly by token,
        // because the token lookup here does not need the settings row to still exist.
        this.deleteById(id);
        String sql = "DELETE from scheduler where token = ? and worker_type = ?";
        Object[] args = { String.valueOf(id), SNAP_SERVICE };
        getSimpleJdbcTemplate().update(sql, args);
    }

}
