/*
 * Persists migration configurations in the migration_config table through the JdbcBaseDao
 * templates, turning each row into a MigrationConfig with the inner row mapper and addressing rows
 * by guid rather than by the generated id. Two list fields are flattened into single text columns
 * and parsed back on read: source datasets as entries each followed by "||", and views as
 * "targetGroup#hostGroup#readOnly" entries with the same terminator. The full update rewrites
 * every column except id and src_config, while each narrow save or update method rewrites one or a
 * few columns. The cleanup-pending enum and the migration states are stored as ordinals, so
 * reordering those enums changes the meaning of stored rows.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcMigrationConfigDao extends JdbcBaseDao<MigrationConfig> implements MigrationConfigDao {
    /**
     * Written after every entry, including the last, so ["a","b"] is stored as "a||b||"; an entry
     * that itself contains "||" comes back as several entries.
     */
    public static final String DATASET_SEPARATOR = "||";
    /**
     * String.split takes a regular expression, and an unescaped "||" would match the empty string
     * between every character, so the pipes are escaped.
     */
    public static final String DATASET_SEPARATOR_REG = "\\|\\|";

    private static final String TABLE = "migration_config";

    public JdbcMigrationConfigDao() {
        super(MigrationConfig.class, TABLE);
        rowMapper = new MyRowMapper();        
    }

    /**
     * A null column gives an empty list, and blank pieces are dropped so the trailing separator
     * adds no entry: "a||b||" becomes ["a","b"]. Only the whole text is trimmed, so kept entries
     * keep any inner spaces.
     */
    private List<String> parseDataSet(String text) {
        List<String> list = new ArrayList<String>();
        if(null != text) {
            text = text.trim();
            String[] strings = text.split(DATASET_SEPARATOR_REG);
            for(String s:strings) {
                if(s.trim().length() > 0) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    /**
     * Inverse of parseDataSet; a null or empty list becomes the empty string, which parses back to
     * an empty list.
     */
    private String composeDataSet(List<String> dataSet) {
        StringBuilder sb = new StringBuilder();
        if(null != dataSet && dataSet.size() > 0) {
            for(String s:dataSet) {
                sb.append(s);
                sb.append(DATASET_SEPARATOR);
            }
        }
        return sb.toString();
    }

    /**
     * Each view becomes target group name, "#", host group name, "#", readOnly, then "||", e.g.
     * "tg1#hg1#true||". Every view needs a non-null target and host group, and names must not
     * contain "#" or "||" or they will not parse back intact.
     */
    private String composeViewList(List<ITView> views){
        StringBuilder sb = new StringBuilder();
        if(null != views && views.size() > 0){
            for(ITView view : views){
                sb.append(view.getTargetGroup().getTargetGroupName()).append("#");
                sb.append(view.getHostGroup().getHostGroupName()).append("#");
                sb.append(view.getReadOnly());
                sb.append(DATASET_SEPARATOR);
            }
        }
        return sb.toString();
    }

    /**
     * Rebuilds views from the composeViewList format: "tg1#hg1#true||" gives one view with target
     * group tg1, host group hg1 and readOnly true. Only the two group names and the flag are
     * restored.
     */
    private List<ITView> parseViewList(String views){
        List<ITView> list = new ArrayList<>();
        if(null != views){
            String viewArray[] = views.split(DATASET_SEPARATOR_REG);
            for(String newView : viewArray){
                // an empty view list is stored as an empty string
                if(newView.trim().length() == 0) {
                    continue;
                }
                // A piece with fewer than three "#" fields throws ArrayIndexOutOfBoundsException
                // on the indexing below.
                String newViewArray[] = newView.split("#");
                ITView i = new ITView();
                TargetGroup Tg = new TargetGroup();
                Tg.setTargetGroupName(newViewArray[0]);
                HostGroup hg = new HostGroup();
                hg.setHostGroupName(newViewArray[1]);
                i.setHostGroup(hg);
                i.setTargetGroup(Tg);
                // Boolean.valueOf yields true only for "true" in any case; any other text reads as
                // false.
                i.setReadOnly(Boolean.valueOf(newViewArray[2]));
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Builds one MigrationConfig per result row, decoding the dataset and view columns through the
     * parsers above; every query in this class uses it.
     */
    private class MyRowMapper implements RowMapper<MigrationConfig> {
        @Override
        public MigrationConfig mapRow(ResultSet rs, int rowNum) throws SQLException {

            MigrationConfig config = new MigrationConfig();
            config.setId(rs.getLong("id"));
            config.setGuid(rs.getString("guid"));
            config.setSrcPoolName(rs.getString("src_pool_name"));
            config.setSrcProjectName(rs.getString("src_project_name"));
            config.setSrcDatasetList(parseDataSet(rs.getString("src_dataset_list")));
            config.setDstHostName(rs.getString("dst_host_name"));            
            config.setDstPoolName(rs.getString("dst_pool_name"));
            config.setDstProjectName(rs.getString("dst_project_name"));
            config.setDstDatasetName(rs.getString("dst_dataset_name"));
            config.setViewList(parseViewList(rs.getString("views")));
            // JDBC getLong and getBoolean return 0 and false for SQL NULL, so null columns read as
            // those defaults.
            config.setSnapshotStartTime(rs.getLong("snapshot_start_time"));
            config.setSchedule(rs.getBoolean("schedule"));
            config.setScheduleTime(rs.getLong("schedule_time"));
            config.setAutomaticCutOver(rs.getBoolean("automatic_cut_over"));
            config.setTestHostConnectivity(rs.getBoolean("test_host_connectivity"));
            config.setPaused(rs.getBoolean("paused"));
            config.setJobId(rs.getString("job_id"));
            config.setSrcHostName(rs.getString("src_host_name"));
            config.setSourceConfig(rs.getBoolean("src_config"));
            config.setSrcHostGuid(rs.getString("src_guid"));
            config.setDstHostGuid(rs.getString("dst_guid"));
            config.setMigrationCompleted(rs.getBoolean("completed"));
            // The stored integer indexes CleanupPending.values(), so 0 is the first constant; a
            // value at or beyond the number of constants throws ArrayIndexOutOfBoundsException.
            config.setDstCleanupPending(MigrationConfig.CleanupPending.values()[rs.getInt("dst_cleanup_pending")]);
            config.setSrcFailureCleanupPending(rs.getBoolean("src_failure_cleanup_pending"));
            config.setDstCutOverPending(rs.getBoolean("dst_cutover_pending"));
            return config;
        }
    }

    /**
     * Rewrites all columns except id and src_config for the row whose guid matches; guid is both
     * set and matched, so it is rewritten with its own value and cannot be changed here. The
     * affected row count is not checked, so an unknown guid writes nothing and still returns the
     * config.
     */
    @Override
    public MigrationConfig update(MigrationConfig config) {
        String sql = "UPDATE " + TABLE + " SET guid=?, src_pool_name=?, src_project_name=?, src_dataset_list=?," +
                "src_host_name=?," + "dst_host_name=?, dst_pool_name=?, dst_project_name=?, dst_dataset_name=?, views=?," +
                "snapshot_start_time=?, schedule=?, schedule_time=?, automatic_cut_over=?, test_host_connectivity=?, paused=? ," +
                " job_id = ? ,src_guid = ?, dst_guid = ?, completed = ? ,dst_cleanup_pending = ?, src_failure_cleanup_pending = ? ," +
                "dst_cutover_pending = ? " +
                 "WHERE guid=?";
        // Values must stay in the same order as the placeholders above, including src_host_name in
        // fifth place; getDstCleanupPending() must be non-null because its ordinal is taken.
        Object args[] = {
                config.getGuid(),
                config.getSrcPoolName(),
                config.getSrcProjectName(),
                composeDataSet(config.getSrcDatasetList()),
                config.getSrcHostName(),
                config.getDstHostName(),
                config.getDstPoolName(),
                config.getDstProjectName(),
                config.getDstDatasetName(),
                composeViewList(config.getViewList()),
                config.getSnapshotStartTime(),
                config.isSchedule(),
                config.getScheduleTime(),
                config.isAutomaticCutOver(),
                config.isTestHostConnectivity(),
                config.isPaused(),
                config.getJobId(),
                config.getSrcHostGuid(),
                config.getDstHostGuid(),
                config.isMigrationCompleted(),
                config.getDstCleanupPending().ordinal(),
                config.isSrcFailureCleanupPending(),
                config.isDstCutOverPending(),
                config.getGuid()
        };
        // Unlike the narrow save methods, database exceptions propagate to the caller.
        getSimpleJdbcTemplate().update(sql, args);
        return config;
    }

    /**
     * Writes a new row through SimpleJdbcInsert and copies the generated key into the entity's id;
     * src_config is set only here, so whether a config is source or destination side is fixed at
     * insert time.
     */
    @Override
    public MigrationConfig insert(MigrationConfig entity) {
        Number key = getSimpleJdbcInsert().executeAndReturnKey(
                new MapSqlParameterSource()
                        .addValue("guid", entity.getGuid())
                        .addValue("src_pool_name", entity.getSrcPoolName())
                        .addValue("src_project_name", entity.getSrcProjectName())
                        .addValue("src_dataset_list", composeDataSet(entity.getSrcDatasetList()))
                        .addValue("src_host_name", entity.getSrcHostName())
                        .addValue("dst_host_name", entity.getDstHostName())
                        .addValue("dst_guid", entity.getDstHostGuid())
                        .addValue("src_guid", entity.getSrcHostGuid())
                        .addValue("dst_pool_name", entity.getDstPoolName())
                        .addValue("dst_project_name", entity.getDstProjectName())
                        .addValue("dst_dataset_name", entity.getDstDatasetName())
                        .addValue("views",composeViewList(entity.getViewList()))
                        .addValue("snapshot_start_time", entity.getSnapshotStartTime())
                        .addValue("schedule", entity.isSchedule())
                        .addValue("schedule_time", entity.getScheduleTime())
                        .addValue("automatic_cut_over", entity.isAutomaticCutOver())
                        .addValue("test_host_connectivity",entity.isTestHostConnectivity())
                        .addValue("paused", entity.isPaused())
                        .addValue("src_config" , entity.isSourceConfig())
                        .addValue("completed" , entity.isMigrationCompleted())
                        .addValue("job_id" , entity.getJobId())
                        .addValue("dst_cleanup_pending" , entity.getDstCleanupPending().ordinal())
                        .addValue("src_failure_cleanup_pending" , entity.isSrcFailureCleanupPending())
                        .addValue("dst_cutover_pending" , entity.isDstCutOverPending()));
        entity.setId(key.longValue());
        return entity;
    }

    /**
     * The generated id ends up on the passed config through insert.
     */
    @Override
    public void addMigrationConfig(MigrationConfig config) {
        insert(config);
    }

    /**
     * queryForObject throws EmptyResultDataAccessException when no row matches; it is logged at
     * trace level and null is returned. More than one matching row raises a different exception
     * that is not caught here.
     */
    @Override
    public MigrationConfig findByGuid(String guid) {
        String sql = "SELECT * FROM " + TABLE + " WHERE guid = ?";
        Object[] args = new Object[] {guid};
        MigrationConfig migrationConfig = null;
        try {
            migrationConfig = getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
        } catch (EmptyResultDataAccessException erdae){
            logger.trace(erdae.getMessage());
        }
        return migrationConfig;
    }

    /**
     * Returns source-side rows only (src_config true), newest id first.
     */
    @Override
    public List<MigrationConfig> findBySrcProjectName(String projectName){
        String sql = "SELECT * FROM " + TABLE + " WHERE src_project_name = ? and src_config = ? ORDER BY id DESC";
        Object [] args = new Object[] {projectName , new Boolean(true)};
        List<MigrationConfig> configList = null;
        try{
            configList =  getSimpleJdbcTemplate().query(sql,rowMapper,args);
        } catch (EmptyResultDataAccessException erdae){
            logger.error(erdae.getMessage());
        }
        return configList;
    }

    /**
     * Same as findBySrcProjectName but for destination-side rows (src_config false) matched on
     * dst_project_name.
     */
    @Override
    public List<MigrationConfig> findByDstProjectName(String projectName){
        String sql = "SELECT * FROM " + TABLE + " WHERE dst_project_name = ? and src_config = ? ORDER BY id DESC";
        Object [] args = new Object[] {projectName , new Boolean(false)};
        List<MigrationConfig> configList = null;
        try{
            configList =  getSimpleJdbcTemplate().query(sql,rowMapper,args);
        } catch (EmptyResultDataAccessException erdae){
            logger.error(erdae.getMessage());
        }
        return configList;
    }

    /**
     * Destination-side configs in the pool whose completed flag is false; with no ORDER BY the row
     * order is whatever the database returns.
     */
    @Override
    public List<MigrationConfig> getUnfinishedDstMigrationConfig(String dstPoolName){
        String sql = "SELECT * FROM " + TABLE + " WHERE dst_pool_name = ? and src_config = ? and completed = ? ";
        Object [] args = new Object[] {dstPoolName , false , false };
        List<MigrationConfig> configList = null;
        try{
            configList =  getSimpleJdbcTemplate().query(sql,rowMapper,args);
        } catch (EmptyResultDataAccessException erdae){
            logger.error(erdae.getMessage());
        }
        return configList;
    }

    /**
     * Source-side counterpart of getUnfinishedDstMigrationConfig, matched on src_pool_name.
     */
    @Override
    public List<MigrationConfig> getUnfinishedSrcMigrationConfig(String srcPoolName){
        String sql = "SELECT * FROM " + TABLE + " WHERE src_pool_name = ? and src_config = ? and completed = ? ";
        Object [] args = new Object[] {srcPoolName , true , false};
        List<MigrationConfig> configList = null;
        try{
            configList =  getSimpleJdbcTemplate().query(sql,rowMapper,args);
        } catch (EmptyResultDataAccessException erdae){
            logger.error(erdae.getMessage());
        }
        return configList;
    }

    /**
     * Rewrites only snapshot_start_time; any exception is logged and swallowed, and the same
     * config is returned either way, so callers cannot tell a failed write.
     */
    @Override
    public MigrationConfig saveSnapshotData(MigrationConfig config){
        String sql = "UPDATE " +TABLE +" SET snapshot_start_time = ?  WHERE guid=? ";
        try{
            Object[] args = new Object[] {
                    config.getSnapshotStartTime(),
                    config.getGuid()
            };
            getSimpleJdbcTemplate().update(sql,args);
        } catch (Exception e){
            logger.error("Unable to update the migration snapshots. ",e);
        }
        return config;
    }

    /**
     * Rewrites the four scheduling columns only, with the same log-and-continue handling as
     * saveSnapshotData.
     */
    @Override
    public MigrationConfig saveSettingsData(MigrationConfig config){
        String sql = "UPDATE " +TABLE +" SET  schedule=?, schedule_time=?, automatic_cut_over=?, test_host_connectivity=?  WHERE guid=? ";
        try{
            Object[] args = new Object[] {
                    config.isSchedule(),
                    config.getScheduleTime(),
                    config.isAutomaticCutOver(),
                    config.isTestHostConnectivity(),
                    config.getGuid()
            };
            getSimpleJdbcTemplate().update(sql,args);
        } catch (Exception e){
            logger.error("Unable to update the migration schedule settings. ",e);
        }
        return config;
    }

    /**
     * Rewrites only the views column, encoded the same way as in update and insert.
     */
    @Override
    public MigrationConfig saveMappingsData(MigrationConfig config) {
        String sql = "UPDATE " + TABLE +" SET views=? WHERE guid=? ";
        try{
            Object[] args = new Object[] {
                    composeViewList(config.getViewList()),
                    config.getGuid()
            };
            getSimpleJdbcTemplate().update(sql,args);
        } catch (Exception e){
            logger.error("Unable to update the mappings data for config {}. ",config.getGuid(),e);
        }
        return config;
    }

    /**
     * Rewrites only the paused flag; failures are logged, not thrown.
     */
    @Override
    public MigrationConfig savePauseStatus(MigrationConfig config) {
        String sql = "UPDATE " + TABLE +" SET paused=? WHERE guid=? ";
        try{
            Object[] args = new Object[] {
                    config.isPaused(),
                    config.getGuid()
            };
            getSimpleJdbcTemplate().update(sql, args);
        } catch (Exception e){
            logger.error("Unable to update the pause status for config {}. ",config.getGuid(),e);
        }
        return config;
    }

    /**
     * Rewrites job_id and schedule_time together in one statement, so both change or neither does.
     */
    @Override
    public MigrationConfig updateJobIdAndScheduleTime(MigrationConfig config){
        String sql = "UPDATE " + TABLE +" SET job_id=? , schedule_time = ? WHERE guid = ? ";
        try{
            Object[] args = new Object[] {
                    config.getJobId(),
                    config.getScheduleTime(),
                    config.getGuid()
            };
            getSimpleJdbcTemplate().update(sql, args);
        } catch (Exception e){
            logger.error("Unable to update the Job Id for config {}. ",config.getGuid(),e);
        }
        return config;
    }

    /**
     * Rewrites only the completed flag, which the unfinished-config queries filter on.
     */
    @Override
    public MigrationConfig updateCompletedStatus(MigrationConfig config){
        String sql = "UPDATE " + TABLE +" SET completed=? WHERE guid = ? ";
        try{
            Object[] args = new Object[] {
                    config.isMigrationCompleted(),
                    config.getGuid()
            };
            getSimpleJdbcTemplate().update(sql, args);
        } catch (Exception e){
            logger.error("Unable to update the Job Id for config {}. ",config.getGuid(),e);
        }
        return config;
    }

    /**
     * Returns source-side configs whose top-level status row in migration_status (parent_id 0) is
     * in one of the ten listed states, earliest schedule_time first. The list starts empty, so a
     * failed query returns an empty list rather than null.
     */
    @Override
    public List<MigrationConfig> findLatestMigrationConfig(){
        List<MigrationConfig> migrationConfigList = new ArrayList<>();
        String sql = "SELECT * FROM " + TABLE + " WHERE src_config = ? and " +
                "id in (select migration_Config_Id from migration_status where parent_id = 0 and " +
                "current_state in (  ?, ? , ? , ? , ? , ? , ? , ? , ? , ?)) order by schedule_time ";
        try{
            // State values are bound as ordinals and must match how migration_status stores
            // current_state; the first value binds src_config.
            Object[] args = new Object[] {
                    true,
                    MigrationStatus.State.NOT_STARTED.ordinal(),
                    MigrationStatus.State.PREPARED.ordinal(),
                    MigrationStatus.State.MIGRATING.ordinal(),
                    MigrationStatus.State.INSYNC.ordinal(),
                    MigrationStatus.State.CONNECTED.ordinal(),
                    MigrationStatus.State.COMPLETING.ordinal(),
                    MigrationStatus.State.RESUMING.ordinal(),
                    MigrationStatus.State.PREPARING.ordinal(),
                    MigrationStatus.State.NOT_CONNECTED.ordinal(),
                    MigrationStatus.State.PAUSED.ordinal()
            };
            migrationConfigList = getSimpleJdbcTemplate().query(sql , rowMapper , args);
        } catch (Exception e){
            logger.error("Unable to find the latest migration config." , e);
        }
        return migrationConfigList;
    }

    /**
     * Deletes by guid with exceptions propagating; rows in migration_status that refer to this
     * config are not touched by this statement.
     */
    @Override
    public void delete(MigrationConfig config) {
        String sql = "Delete from migration_config WHERE  guid = ?";
        Object []args = {config.getGuid()};
        getSimpleJdbcTemplate().update(sql,args);
    }

    /**
     * Stores the enum's ordinal, the same encoding the row mapper reads back through values().
     */
    @Override
    public MigrationConfig updateDstCleanupPendingFlag(MigrationConfig config){
        String sql = "UPDATE " + TABLE +" SET dst_cleanup_pending = ? WHERE guid = ? ";
        try{
            Object[] args = new Object[] {
                    config.getDstCleanupPending().ordinal(),
                    config.getGuid()
            };
            getSimpleJdbcTemplate().update(sql, args);
        } catch (Exception e){
            logger.error("Unable to update pending dst cleanup flag for config {}. ",config.getGuid(),e);
        }
        return config;
    }

    /**
     * Rewrites only src_failure_cleanup_pending; failures are logged, not thrown.
     */
    @Override
    public MigrationConfig updateSrcCleanupPendingFlag(MigrationConfig config){
        String sql = "UPDATE " + TABLE +" SET src_failure_cleanup_pending = ? WHERE guid = ? ";
        try{
            Object[] args = new Object[] {
                    config.isSrcFailureCleanupPending(),
                    config.getGuid()
            };
            getSimpleJdbcTemplate().update(sql, args);
        } catch (Exception e){
            logger.error("Unable to update pending src cleanup flag for config {}. ",config.getGuid(),e);
        }
        return config;
    }

    /**
     * Rewrites only dst_cutover_pending; failures are logged, not thrown.
     */
    @Override
    public MigrationConfig updateDstCutOverPendingFlag(MigrationConfig config) {
        String sql = "UPDATE " + TABLE +" SET dst_cutover_pending = ? WHERE guid = ? ";
        try{
            Object[] args = new Object[] {
                    config.isDstCutOverPending(),
                    config.getGuid()
            };
            getSimpleJdbcTemplate().update(sql, args);
        } catch (Exception e){
            logger.error("Unable to update pending dst cutover flag for config {}. ",config.getGuid(),e);
        }
        return config;
    }
}
