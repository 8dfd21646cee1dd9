/*
 * Persists replication rules in the replication_config table and reads them back as
 * ReplicationConfig objects through one shared row mapper. Writes flatten the included and
 * excluded dataset lists into a single "||"-joined string with composeDataSet, and reads split
 * that string back with parseDataSet, so the two helpers must stay in step. The three option enums
 * are stored as ordinal numbers and restored by indexing values(), which ties stored rows to the
 * declaration order of each enum. Most finders filter on the scope column, either to leave some
 * scopes out or to select exactly one.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationConfig.ChannelOption;
import com.selsario.skywalk.replication.dto.ReplicationConfig.CompressionOption;
import com.selsario.skywalk.replication.dto.ReplicationConfig.ScopeOption;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcReplicationConfigDao extends JdbcBaseDao<ReplicationConfig> implements ReplicationConfigDao {
    /**
     * composeDataSet writes this after every dataset name, so a list of a and b is stored as
     * "a||b||". Names must not contain this text themselves, or they come back split.
     */
    public static final String DATASET_SEPARATOR = "||";
    /**
     * This is the same separator escaped for String.split, which takes a regular expression in
     * which a bare pipe would mean alternation rather than a literal character.
     */
    public static final String DATASET_SEPARATOR_REG = "\\|\\|";

    /**
     * Turns one replication_config row into a ReplicationConfig. Every query in this class selects
     * all columns and passes this mapper, so each column named here must exist in the table.
     */
    private class MyRowMapper implements RowMapper<ReplicationConfig> {
        @Override
        public ReplicationConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
            ReplicationConfig config = new ReplicationConfig();

            config.setId(rs.getLong("id"));

            config.setRemoteHost(rs.getString("peer_host_name"));
            config.setPoolName(rs.getString("pool"));
            config.setProjectName(rs.getString("project"));
            config.setProjectGuid(rs.getString("project_guid"));
            config.setBaseDataSetName(rs.getString("base_ds"));
            config.setRemotePoolName(rs.getString("remote_pool"));
            config.setRemoteProjectName(rs.getString("remote_project"));
            config.setRemoteBaseDataSetName(rs.getString("remote_base_ds"));

            // These columns hold strings written by composeDataSet; a null or empty column yields
            // an empty list, never null.
            config.setIncludedDataSetList(parseDataSet(rs.getString("include_ds")));
            config.setExcludedDataSetList(parseDataSet(rs.getString("exclude_ds")));
            config.setScheduleId(rs.getLong("schedule_id"));
            // Scope, channel and compression hold enum ordinals written by insert and update.
            // Reordering or removing enum constants changes the meaning of existing rows, and a
            // stored number outside an enum's range throws ArrayIndexOutOfBoundsException here.
            config.setScopeOption(ScopeOption.values()[rs.getInt("scope")]);
            config.setChannelOption(ChannelOption.values()[rs.getInt("channel")]);
            config.setCompressionOption(CompressionOption.values()[rs.getInt("compression")]);
            // For primitive reads JDBC returns false or 0 when the column is SQL NULL, so missing
            // values arrive as defaults rather than as errors.
            config.setDedup(rs.getBoolean("dedup"));
            config.setSnapshotOption(rs.getInt("snapshot"));
            config.setBandwidth(rs.getInt("bandwidth"));
            config.setLastSnapshotName(rs.getString("last_snapshot"));
            config.setQuiesce(rs.getString("quiesce"));
            config.setConfigGuid(rs.getString("config_guid"));
            config.setPeerGuid(rs.getString("peer_guid"));
            config.setSourcePermission(rs.getBoolean("source_permission"));
            config.setSourceRole(rs.getBoolean("source_role"));
            config.setActiveSourceGuid(rs.getString("active_source"));
            config.setSparse(rs.getBoolean("sparse"));
            config.setDisable(rs.getBoolean("disable"));
            config.setConcurrent(rs.getInt("concurrent"));
            config.setSyncFailed(rs.getBoolean("sync_failed"));
            config.setReplicationVersion(rs.getInt("version"));
            config.setSrmPartner(rs.getBoolean("srm_partner"));
            config.setSourceRoleConflict(rs.getBoolean("role_conflict"));
            config.setPaused(rs.getBoolean("paused"));
            config.setSnapshotSchedulesSynced(rs.getBoolean("snapschedule_synced"));
            config.setIgnoreQuota(rs.getBoolean("ignore_quota"));
            return config;
        }
    }

    /**
     * Hands the entity class and table name to the base class, then installs the mapper in the
     * inherited rowMapper field that every finder passes to its query.
     */
    public JdbcReplicationConfigDao() {
        super(ReplicationConfig.class, TABLE);
        rowMapper = new MyRowMapper();
    }

    /**
     * Splits a stored dataset column into names, so "a||b||" gives [a, b]. split drops the
     * trailing empty piece and the loop drops blank pieces, so " a|| ||b" also gives [a, b]. Only
     * the whole string is trimmed, so in "a || b" the spaces stay on the names. A null value gives
     * an empty list.
     */
    private List<String> parseDataSet(String value) {
        List<String> data = new ArrayList<String>();
        if (null != value) {

            // Trims leading and trailing spaces.
            value = value.trim();

            String[] names = value.split(DATASET_SEPARATOR_REG);

            for(String name : names) {

                // Skip blank entries
                if (name.trim().length() > 0) {
                    data.add(name);
                }
            }
        }
        return data;
    }

    /**
     * Puts a separator after each name, so [a, b] becomes "a||b||". A null or empty list becomes
     * the empty string, which parseDataSet reads back as an empty list, so a null list does not
     * come back as null.
     */
    private String composeDataSet(List<String> data) {
        StringBuilder sb = new StringBuilder();

        if (null != data && data.size() > 0) {
            for (String name : data) {
                sb.append(name);
                sb.append(DATASET_SEPARATOR);
            }
        }

        return sb.toString();
    }

    /**
     * Writes every column except id through the inherited insert helper, stores the generated key
     * in the given object and returns that same object. The three option getters must return
     * non-null values, because ordinal() is called on each.
     */
    @Override
    public ReplicationConfig insert(ReplicationConfig source) {
        final Number key = getSimpleJdbcInsert().executeAndReturnKey(new MapSqlParameterSource()
            .addValue("peer_host_name", source.getRemoteHost())
            .addValue("pool", source.getPoolName())
            .addValue("project", source.getProjectName())
            .addValue("project_guid", source.getProjectGuid())
            .addValue("base_ds", source.getBaseDataSetName())
            .addValue("remote_pool", source.getRemotePoolName())
            .addValue("remote_project", source.getRemoteProjectName())
            .addValue("remote_base_ds",source.getRemoteBaseDataSetName())
            .addValue("include_ds",composeDataSet(source.getIncludedDataSetList()))
            .addValue("exclude_ds",composeDataSet(source.getExcludedDataSetList()))
            .addValue("scope", source.getScopeOption().ordinal())
            .addValue("channel", source.getChannelOption().ordinal())
            .addValue("compression", source.getCompressionOption().ordinal())
            .addValue("dedup", source.isDedup())
            .addValue("snapshot", source.getSnapshotOption())
            .addValue("schedule_id", source.getScheduleId())
            .addValue("bandwidth", source.getBandwidth())
            .addValue("last_snapshot", source.getLastSnapshotName())
            .addValue("quiesce", source.getQuiesce())
            .addValue("config_guid", source.getConfigGuid())
            .addValue("peer_guid", source.getPeerGuid())
            .addValue("source_permission", source.isSourcePermission())
            .addValue("active_source", source.getActiveSourceGuid())
            .addValue("sparse", source.isSparse())
            .addValue("disable", source.isDisable())
            .addValue("concurrent", source.getConcurrent())
            .addValue("sync_failed", source.isSyncFailed())
            .addValue("source_role", source.isSourceRole())
            .addValue("version", source.getReplicationVersion())
            .addValue("srm_partner", source.isSrmPartner())
            .addValue("role_conflict", source.isSourceRoleConflict())
            .addValue("paused", source.isPaused())
            .addValue("snapschedule_synced", source.isSnapshotSchedulesSynced())
            .addValue("ignore_quota", source.getIgnoreQuota())
        );

        // update matches rows by this id, so the object needs the generated key before it can be
        // updated.
        source.setId(key.longValue());

        return source;
    }

    /**
     * Overwrites every column of the row whose id equals config.getId(); if no row has that id,
     * nothing changes. Values are bound by position, so args must follow the SET list exactly.
     * That order differs from insert's: here the dataset lists come before the remote names.
     */
    @Override
    public ReplicationConfig update(ReplicationConfig config)  {
        final String sql = "UPDATE replication_config SET " +
                "peer_host_name=?, " +
                "pool=?, " +
                "project=?, " +
                "project_guid=?, " +
                "base_ds=?, " +
                "include_ds=?, " +
                "exclude_ds=?, " +
                "remote_pool=?, " +
                "remote_project=?, " +
                "remote_base_ds=?, " +
                "scope=?, " +
                "channel=?, " +
                "snapshot=?, " +
                "schedule_id=?, " +
                "bandwidth=?, " +
                "compression=?, " +
                "dedup=?, " +
                "last_snapshot=?, " +
                "quiesce=?,  " +
                "config_guid=?, " +
                "peer_guid=?, " +
                "source_permission=?,  " +
                "active_source=?, " +
                "source_role=?,  " +
                "sparse=?,  " +
                "disable=?,  " +
                "concurrent=?, " +
                "sync_failed=?,  " +
                "version=?, " +
                "srm_partner=?,  " +
                "role_conflict=?, " +
                "paused=?, " +
                "snapschedule_synced=?, " +
                "ignore_quota=?  " +
                "WHERE id=?";

        // The order mirrors the placeholders above, with the id last for the WHERE clause. A new
        // column must go at the same position in both lists.
        Object[] args = new Object[] { config.getRemoteHost(),
                        config.getPoolName(),
                        config.getProjectName(),
                        config.getProjectGuid(),
                        config.getBaseDataSetName(),
                        composeDataSet(config.getIncludedDataSetList()),
                        composeDataSet(config.getExcludedDataSetList()),
                        config.getRemotePoolName(),
                        config.getRemoteProjectName(),
                        config.getRemoteBaseDataSetName(),
                        config.getScopeOption().ordinal(),
                        config.getChannelOption().ordinal(),
                        config.getSnapshotOption(),
                        config.getScheduleId(),
                        config.getBandwidth(),
                        config.getCompressionOption().ordinal(),
                        config.isDedup(),
                        config.getLastSnapshotName(),
                        config.getQuiesce(),
                        config.getConfigGuid(),
                        config.getPeerGuid(),
                        config.isSourcePermission(),
                        config.getActiveSourceGuid(),
                        config.isSourceRole(),
                        config.isSparse(),
                        config.isDisable(),
                        config.getConcurrent(),
                        config.isSyncFailed(),
                        config.getReplicationVersion(),
                        config.isSrmPartner(),
                        config.isSourceRoleConflict(),
                        config.isPaused(),
                        config.isSnapshotSchedulesSynced(),
                        config.getIgnoreQuota(),
                        config.getId()};

        getSimpleJdbcTemplate().update(sql, args);

        return config;
    }

    /**
     * Returns one project's rules, leaving out the COPY, MIGRATE and SYNC_REPLICATION scopes; the
     * last two have their own finders further down.
     */
    @Override
    public List<ReplicationConfig> findByProjectGuid(String guid) {
        final String sql = "SELECT * FROM replication_config WHERE project_guid = ? and " +
                                                                "scope <> ? and " +
                                                                "scope <> ? and " +
                                                                "scope <> ?";
        final Object[] args = new Object[] { guid,
                ScopeOption.COPY.ordinal(),
                ScopeOption.MIGRATE.ordinal(),
                ScopeOption.SYNC_REPLICATION.ordinal() };

        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    /**
     * Unlike findByProjectGuid and findByPoolName, this excludes only COPY, so MIGRATE and
     * SYNC_REPLICATION rules for the pool and project are returned too.
     */
    @Override
    public List<ReplicationConfig> findByName(String poolName, String projectName) {
        final String sql = "SELECT * FROM replication_config WHERE pool = ? AND project = ? and scope <> ?";
        final Object[] args = new Object[] { poolName, projectName,  ScopeOption.COPY.ordinal() };

        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    /**
     * Applies the same three-scope exclusion as loadAll, limited to one pool.
     */
    @Override
    public List<ReplicationConfig> findByPoolName(String poolName) {
        final String sql = "SELECT * FROM replication_config WHERE pool = ? and scope <> ? and scope <> ? and scope <> ?";
        final Object[] args = new Object[] { poolName,  ScopeOption.COPY.ordinal() , ScopeOption.MIGRATE.ordinal(), ScopeOption.SYNC_REPLICATION.ordinal() };

        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }


    /**
     * Matches on the last snapshot name with no scope filter, so rules of any scope, COPY
     * included, can appear.
     */
    @Override
    public List<ReplicationConfig> findSnapshotByName(String lastsnapshot){
        final String sql = "SELECT * FROM replication_config WHERE last_snapshot = ?";
        final Object[] args = new Object[] { lastsnapshot };


        return getSimpleJdbcTemplate().query(sql, rowMapper, args);

    }
    /**
     * Returns rules of a pool and project whose sync_failed flag is true; only COPY is left out.
     */
    @Override
    public  List<ReplicationConfig> findBySyncFailed(String poolName, String projectName){
    final String sql = "SELECT * FROM replication_config WHERE pool = ? AND project = ? AND sync_failed = ? and scope <> ?";
    final Object[] args = new Object[] {poolName, projectName, true,  ScopeOption.COPY.ordinal()};

    return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    /**
     * Matches on project name alone, so projects with the same name in different pools all match.
     */
    @Override
    public List<ReplicationConfig> findBySourcePermission(String projectName){
        final String sql = "SELECT * FROM replication_config WHERE project = ? AND source_permission = ? and scope <> ?";
        final Object[] args = new Object[] {projectName, true, ScopeOption.COPY.ordinal()};

        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    /**
     * Has no scope filter and returns a list, so every row sharing the guid comes back.
     */
    @Override
    public List<ReplicationConfig> findByConfigGuid(String configGuid) {
        final String sql = "SELECT * FROM replication_config WHERE config_guid = ?";
        final Object[] args = new Object[] {configGuid};

        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    /**
     * Sets the flag on every row with this config_guid without loading them first. The updated-row
     * count is not returned, so a guid with no rows goes unnoticed by the caller.
     */
    @Override
    public void setSnapshotSchedulesSyncedByConfigGuid(String configGuid) {
        final String sql = "UPDATE replication_config SET snapschedule_synced = ? where config_guid = ?";
        final Object[] args = new Object[] {new Boolean(true), configGuid};

        getSimpleJdbcTemplate().update(sql, args);
    }

    /**
     * Reads from the inherited tableName rather than the literal, and excludes the same three
     * scopes as findByProjectGuid.
     */
    @Override
    public List<ReplicationConfig> loadAll() {
      final String sql = "SELECT * FROM " + tableName + " WHERE scope <> ? and scope <> ? and scope <> ?";
	        final Object[] args = new Object[] { ScopeOption.COPY.ordinal(),
	        ScopeOption.MIGRATE.ordinal(),
	        ScopeOption.SYNC_REPLICATION.ordinal() };

	        return getSimpleJdbcTemplate().query(sql, rowMapper,args);
    }

    /**
     * Loads only the rules whose scope is MIGRATE.
     */
    public List<ReplicationConfig>  loadAllForMigration(){
      final String sql = "SELECT * FROM " + tableName + " WHERE scope = ?";
      final Object[] args = new Object[] {ScopeOption.MIGRATE.ordinal()};

      return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }

    /**
     * Finds the rules with MIGRATE scope for the given pool and project.
     */
    @Override
    public List<ReplicationConfig> findByNameForMigration(String poolName, String projectName) {

    	// null is returned only when the query raises EmptyResultDataAccessException; otherwise
    	// the method returns the query's list, which is empty when nothing matches.
    	List<ReplicationConfig> replicationConfigList = null;

        final String sql = "SELECT * FROM replication_config WHERE pool = ? AND project = ? AND scope = ? ";
        final Object[] args = new Object[] { poolName, projectName, ScopeOption.MIGRATE.ordinal()};

        try {
        replicationConfigList = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        } catch (EmptyResultDataAccessException erdae) {
        	logger.debug(erdae.getMessage());
        }

        return replicationConfigList;
    }

    /**
     * Finds the rules with SYNC_REPLICATION scope for the given pool and project.
     */
    @Override
    public List<ReplicationConfig> findByNameForSyncReplication(String poolName, String projectName) {

    	// Follows the same null-or-list rule as findByNameForMigration.
    	List<ReplicationConfig> replicationConfigList = null;

        final String sql = "SELECT * FROM replication_config WHERE pool = ? AND project = ? AND scope = ? ";
        final Object[] args = new Object[] { poolName, projectName, ScopeOption.SYNC_REPLICATION.ordinal()};

        try {
        replicationConfigList = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        } catch (EmptyResultDataAccessException erdae) {
        	logger.debug(erdae.getMessage());
        }

        return replicationConfigList;
    }

    /**
     * Although declared last, this is static, so it is initialised when the class loads, before
     * the constructor passes it to the base class.
     */
    private static final String TABLE = "replication_config";
}
