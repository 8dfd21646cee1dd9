/*
 * Stores CopyTask objects as rows of the copy_task table using the Spring JDBC helpers from
 * JdbcBaseDao. A task gets its id from the generated key when inserted. update, updateTargetParams
 * and updatePercentage then find the row by that id, so the id must be set first. Reads return a
 * task, its id or its partner host by task GUID, or list GUIDs filtered by role, running status
 * and dataset names. Role and status are stored as enum ordinals, so reordering CopyService.Role
 * or CopyService.State changes the meaning of rows already stored.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.service.CopyService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcCopyTaskDao extends JdbcBaseDao<CopyTask> implements CopyTaskDao {

    /**
     * Table name used by every hand-written SQL string below and passed to the base constructor.
     */
    private static final String TABLE = "copy_task";

    public JdbcCopyTaskDao() {
        super(CopyTask.class, TABLE);
        // Fills the inherited rowMapper field, which findByTaskGUID passes to queryForObject.
        rowMapper = new RoleRowMapper();
    }

    /**
     * Turns a full copy_task row into a CopyTask; some column names differ from the properties,
     * e.g. partner_guid feeds partnerHostGUID, source_ds feeds sourceDataset and percent feeds
     * percentComplete.
     */
    class RoleRowMapper implements RowMapper<CopyTask> {

        @Override
        public CopyTask mapRow(ResultSet rs, int rowNum) throws SQLException {
            CopyTask copyTask = new CopyTask();
            copyTask.setId(rs.getLong("id"));
            copyTask.setTaskGUID(rs.getString("task_guid"));
            // Status and role are read back as the int ordinals written by insert and update.
            copyTask.setStatus(rs.getInt("status"));
            copyTask.setRole(rs.getInt("role"));
            copyTask.setPartnerHost(rs.getString("partner_host"));
            copyTask.setPartnerHostGUID(rs.getString("partner_guid"));
            copyTask.setSourcePool(rs.getString("source_pool"));
            copyTask.setSourceProject(rs.getString("source_project"));
            copyTask.setSourceDataset(rs.getString("source_ds"));
            copyTask.setSnapshot(rs.getString("snapshot"));
            // Timestamps become epoch milliseconds; start_time and end_time must be non-null,
            // since getTime is called on the result directly.
            copyTask.setStartTime(rs.getTimestamp("start_time").getTime());
            copyTask.setEndTime(rs.getTimestamp("end_time").getTime());
            copyTask.setTotal(rs.getLong("total"));
            copyTask.setCompleted(rs.getLong("completed"));
            copyTask.setPoolName(rs.getString("pool"));
            copyTask.setProjectName(rs.getString("project"));
            copyTask.setSubProjectNamePrefix(rs.getString("sub_project_name_prefix"));
            copyTask.setSubProjectNameSuffixStart(rs.getInt("sub_project_name_suffix_start"));
            copyTask.setSubProjectNameSuffixEnd(rs.getInt("sub_project_name_suffix_end"));
            copyTask.setSubProjectNameExpansionString(rs.getString("sub_project_name_expansion_str"));
            copyTask.setPercentComplete(rs.getInt("percent"));
            copyTask.setErrorCode(rs.getString("error_code"));
            return copyTask;
        }
    }

    @Override
    public CopyTask update(CopyTask copyTask) {
        String sql = "UPDATE " + TABLE + " SET " +
                "status=?, " +
                "end_time=?, " +
                "completed=?, " +
                "percent=?, " +
		"error_code=? " +
                "WHERE id=?";
        // The order must follow the placeholders in sql, ending with the id for the WHERE clause.
        Object[] args = new Object[]{copyTask.getStatus().ordinal(),
                new Timestamp(copyTask.getEndTime()),
                copyTask.getCompleted(),
                copyTask.getPercentComplete(),
		copyTask.getErrorCode(),
                copyTask.getId()};
        try {
            getSimpleJdbcTemplate().update(sql, args);
        } catch (DataAccessException e) {
            logger.error("update unable to update task {}", copyTask.getTaskGUID(), e);
            throw e;
        }
        return copyTask;
    }

    /**
     * Sets role and snapshot on the row with this id; it is not declared in CopyTaskDao, so
     * callers need this concrete class.
     */
    public void updateTargetParams(CopyTask copyTask) {
        String sql = "UPDATE " + TABLE + " SET " +
                "role=?, " +
                "snapshot=? " +
                "WHERE id=?";
        Object[] args = new Object[]{copyTask.getRole().ordinal(),
                copyTask.getSnapshot(),
                copyTask.getId()};
        try {
            getSimpleJdbcTemplate().update(sql, args);
        } catch (DataAccessException e) {
            logger.error("updateTargetParams unable to update params for target pool {}", copyTask.getTaskGUID(), e);
            throw e;
        }
    }

    @Override
    public CopyTask insert(CopyTask copyTask) {
        Number key = getSimpleJdbcInsert().executeAndReturnKey(new MapSqlParameterSource()
                .addValue("task_guid", copyTask.getTaskGUID())
                .addValue("status", copyTask.getStatus().ordinal())
                .addValue("role", copyTask.getRole().ordinal())
                .addValue("partner_host", copyTask.getPartnerHost())
                .addValue("partner_guid", copyTask.getPartnerHostGUID())
                .addValue("source_pool", copyTask.getSourcePool())
                .addValue("source_project", copyTask.getSourceProject())
                .addValue("source_ds", copyTask.getSourceDataset())
                .addValue("snapshot", copyTask.getSnapshot())
                .addValue("start_time", new Timestamp(copyTask.getStartTime()))
                .addValue("end_time", new Timestamp(copyTask.getEndTime()))
                .addValue("total", copyTask.getTotal())
                .addValue("completed", copyTask.getCompleted())
                .addValue("pool", copyTask.getPoolName())
                .addValue("project", copyTask.getProjectName())
                .addValue("sub_project_name_prefix", copyTask.getSubProjectNamePrefix())
                .addValue("sub_project_name_suffix_start", copyTask.getSubProjectNameSuffixStart())
                .addValue("sub_project_name_suffix_end", copyTask.getSubProjectNameSuffixEnd())
                .addValue("sub_project_name_expansion_str", copyTask.getSubProjectNameExpansionString())
                .addValue("percent", copyTask.getPercentComplete())
	        .addValue("error_code", copyTask.getErrorCode()));
        copyTask.setId(key.longValue());
        return copyTask;
    }

    @Override
    public CopyTask findByTaskGUID(String uid) {
        String sql = "SELECT * FROM " + TABLE + " WHERE task_guid=?";
        Object[] args = new Object[]{uid};
        CopyTask copyTask;
        try {
            copyTask = getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
        } catch (EmptyResultDataAccessException e) {
            logger.error("findByTaskGUID Row with GUID {} not found", uid, e);
            throw e;
        }
        return copyTask;
    }

    @Override
    public long getRowID(String uid) {
        String sql = "SELECT id FROM " + TABLE + " WHERE task_guid=?";
        Object[] args = new Object[]{uid};
        long id;
        try {
            id = getSimpleJdbcTemplate().queryForObject(sql, (rs, rowNum)->rs.getLong("id") , args);
        } catch (EmptyResultDataAccessException e) {
            logger.error("getRowID Row with GUID {} not found", uid, e);
            throw e;
        }
        return id;
    }

    @Override
    public String getPartnerHost (String uid) {
        String sql = "SELECT partner_host FROM " + TABLE + " WHERE task_guid=?";
        Object[] args = new Object[]{uid};
        String partnerHost;
        try {
            partnerHost = getSimpleJdbcTemplate().queryForObject(sql, (rs, rowNum)->rs.getString("partner_host") , args);
        } catch (EmptyResultDataAccessException e) {
            logger.error("getRowID Row with GUID {} not found", uid, e);
            throw e;
        }
        return partnerHost;
    }

    @Override
    public CopyTask updatePercentage(CopyTask copyTask) {
        // only moves the percentage forward
        String sql = "UPDATE " + TABLE + " SET " +
                "percent=? " +
                "WHERE id=? and percent < ?";
        // The new percentage is bound twice, once as the value and once as the bound in percent <
        // ?.
        Object[] args = new Object[]{copyTask.getPercentComplete(), copyTask.getId(), copyTask.getPercentComplete()};
        try {
            getSimpleJdbcTemplate().update(sql, args);
        } catch (DataAccessException e) {
            logger.error("updatePercentage unable to update percentage for copy {}", copyTask.getTaskGUID(), e);
            throw e;
        }
        return findByTaskGUID(copyTask.getTaskGUID());
    }

    @Override
    public List<String> getAllCopyOperations(boolean runningOnly, boolean isSource) {
        return getAllCopyOperationsByDataset("", "", "", runningOnly, isSource);
    }

    @Override
    public List<String> getAllCopyOperationsByDataset(String poolName, String projectName, String subProjectName, boolean runningOnly, boolean isSource) {
        // Matches tasks whose role is this side or Both, filling the two role placeholders.
        Object[] roles = new Object[]{isSource?CopyService.Role.Source.ordinal():CopyService.Role.Target.ordinal(), CopyService.Role.Both.ordinal()};
        Object[] args;
        String sql;
        if (runningOnly) {
            Object[] states = new Object[]{CopyService.State.START.ordinal(),
                    CopyService.State.CONNECTED.ordinal(),
                    CopyService.State.SENDING.ordinal(),
                    CopyService.State.LOCAL_REPLICATION.ordinal(),
                    CopyService.State.ABORTING.ordinal(),
                    CopyService.State.PAUSING.ordinal(),
                    CopyService.State.RESUMING.ordinal(),
                    CopyService.State.RECEIVE_STARTED.ordinal()};
            // With 2 roles and 8 states the args hold 10 values for "role in (?, ?) and status in
            // (?,?,?,?,?,?,?,?)".
            args =  new Object[roles.length+states.length];
            System.arraycopy(roles, 0, args, 0, roles.length);
            System.arraycopy(states, 0, args, roles.length, states.length);
            String [] questionMarks = new String[states.length];
            Arrays.fill(questionMarks, "?");
            sql = "SELECT task_guid, status FROM " + TABLE + " WHERE role in (?, ?) and status in (" + String.join(",", questionMarks) + ")";
        }
        else {
            args = roles;
            sql = "SELECT task_guid FROM " + TABLE + " where role in (?, ?)";
        }
        // Project and sub-project filters apply only when a pool is given, each independently of
        // the other. Source tasks filter on source_pool, source_project and source_ds, target
        // tasks on pool, project and sub_project_name_prefix. E.g. source side, not running only,
        // pool p1, sub-project d gives "where role in (?, ?) and source_pool=? and source_ds=?"
        // with args Source, Both, p1, d.
        if (!StringUtil.isEmpty(poolName)) {
            List<String> dsArgList = new ArrayList<>();
            String dsSql = " and " + (isSource?"source_pool=?":"pool=?");
            dsArgList.add(poolName);
            if(! StringUtil.isEmpty(projectName)) {
                dsSql += " and " + (isSource?"source_project=?":"project=?");
                dsArgList.add(projectName);
            }
            if(! StringUtil.isEmpty(subProjectName)) {
                dsSql += " and " + (isSource?"source_ds=?":"sub_project_name_prefix=?");
                dsArgList.add(subProjectName);
            }
            Object[] dsArgs = dsArgList.toArray();
            Object[] newargs = new Object[args.length + dsArgs.length];
            System.arraycopy(args, 0, newargs, 0, args.length);
            System.arraycopy(dsArgs, 0, newargs, args.length, dsArgs.length);
            sql = sql + dsSql;
            args = newargs;
        }
        List<String> UIDs;
        try {
            UIDs = getSimpleJdbcTemplate().query(sql, (rs, rowNum)->rs.getString("task_guid"), args);
        } catch (DataAccessException e) {
            // Failures are logged at debug level and rethrown to the caller.
            logger.debug("getAllCopyOperationsByDataset Error trying to fetch running copy operations", e);
            throw e;
        }
        return UIDs;
    }

    @Override
    public Map<String, String> getCopySourceDatasets(String poolName, String projectName, boolean runningOnly) {
        Map<String, String> datasets = new HashMap<>();
        Object[] roles = new Object[]{CopyService.Role.Source.ordinal(), CopyService.Role.Both.ordinal()};
        Object[] args;
        String sql;
        if (runningOnly) {
            // Same running states as getAllCopyOperationsByDataset except RECEIVE_STARTED.
            Object[] states = new Object[]{CopyService.State.START.ordinal(),
                    CopyService.State.CONNECTED.ordinal(),
                    CopyService.State.SENDING.ordinal(),
                    CopyService.State.LOCAL_REPLICATION.ordinal(),
                    CopyService.State.ABORTING.ordinal(),
                    CopyService.State.PAUSING.ordinal(),
                    CopyService.State.RESUMING.ordinal()};
            args = new Object[roles.length + states.length];
            System.arraycopy(roles, 0, args, 0, roles.length);
            System.arraycopy(states, 0, args, roles.length, states.length);
            String[] questionMarks = new String[states.length];
            Arrays.fill(questionMarks, "?");
            sql = "SELECT task_guid, source_pool, source_project, source_ds, status FROM " +
                    TABLE + " WHERE role in (?, ?) and status in (" + String.join(",", questionMarks) + ")";

        }
        else {
            args = roles;
            sql = "SELECT task_guid, source_pool, source_project, source_ds FROM " +
                    TABLE + " where role in (?, ?)";
        }
        // the map value is the next level below the given filter: pool, project or dataset
        String dbColumn = "source_pool";
        // No pool reads source_pool, pool alone reads source_project, pool and project read
        // source_ds; e.g. pool p1 and project q maps each GUID in p1/q to its dataset. A project
        // without a pool is ignored.
        if (!StringUtil.isEmpty(poolName)) {
            List<String> dsArgList = new ArrayList<>();
            String dsSql = " and source_pool=?";
            dsArgList.add(poolName);
            if (!StringUtil.isEmpty(projectName)) {
                dsSql += " and source_project=?";
                dsArgList.add(projectName);
                dbColumn = "source_ds";
            }
            else
                dbColumn = "source_project";

            Object[] dsArgs = dsArgList.toArray();
            Object[] newargs = new Object[args.length + dsArgs.length];
            System.arraycopy(args, 0, newargs, 0, args.length);
            System.arraycopy(dsArgs, 0, newargs, args.length, dsArgs.length);
            sql = sql + dsSql;
            args = newargs;
        }
        try {
            // The lambda cannot capture dbColumn because it is reassigned above, so an effectively
            // final copy is used.
            String finalDbColumn = dbColumn;
            // The row mapper fills the map as a side effect and the list the query returns is
            // discarded; if a GUID repeats, the last row's value wins.
            getSimpleJdbcTemplate().query(sql, (rs, rowNum) -> datasets.put(rs.getString("task_guid"),
                    rs.getString(finalDbColumn)), args);
        } catch (DataAccessException e) {
            logger.debug("getCopySourceDatasets Error trying to fetch running copy operations", e);
            throw e;
        }
        return datasets;
    }

}
