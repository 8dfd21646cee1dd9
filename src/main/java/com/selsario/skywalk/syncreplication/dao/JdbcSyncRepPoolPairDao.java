/*
 * Stores pool pairings for synchronous replication in syncrep_pool_pair. Each row links a local
 * pool to a partner pool and holds both sides' floating IP lists and the partner host name. On
 * insert and update, composeInterfaceList flattens each IP list into one text column; on reads,
 * MyRowMapper splits it back with parseInterfaceList. Rows are found by local pool name or by
 * partner host name, updated by their pair of pool names, and deleted only all at once.
 */
package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcSyncRepPoolPairDao extends JdbcBaseDao<SyncRepPoolPairConfig>
        implements SyncRepPoolPairDao {

    private class MyRowMapper implements RowMapper<SyncRepPoolPairConfig> {

        @Override
        public SyncRepPoolPairConfig mapRow(ResultSet rs, int rowNum) throws SQLException {

            SyncRepPoolPairConfig srPoolPair = new SyncRepPoolPairConfig();
            // The id column is not read here, so loaded configs do not carry their row id.
            srPoolPair.setLocalPoolName(rs.getString("local_pool_name"));
            srPoolPair.setPartnerPoolName(rs.getString("partner_pool_name"));
            srPoolPair.setLocalPoolFloatingIPList(parseInterfaceList(rs.getString("local_floating_ips")));
            srPoolPair.setPartnerPoolFloatingIPList(parseInterfaceList(rs.getString("partner_floating_ips")));
            srPoolPair.setPartnerHostName(rs.getString("partner_host_name"));

            return srPoolPair;
        }
    }

    private static final String TABLE = "syncrep_pool_pair";
    
    /**
     * The plain separator joins entries and the escaped form splits them, because String.split
     * takes a regular expression in which a bare | means alternation.
     */
    public static final String DATASET_SEPARATOR = "||";
    public static final String DATASET_SEPARATOR_REG = "\\|\\|";
    
    public JdbcSyncRepPoolPairDao() {
        super(SyncRepPoolPairConfig.class, TABLE);
        rowMapper = new MyRowMapper();
    }

    public String composeInterfaceList(List<String> interfaceList) {
        StringBuilder sb = new StringBuilder();

        if (null != interfaceList && interfaceList.size() > 0) {
            for(String ifString: interfaceList){
                sb.append(ifString).append(DATASET_SEPARATOR);
            }
        }
        return sb.toString();
    }

    private List<String> parseInterfaceList(String text) {
        List<String> list = new ArrayList<String>();
        if (null != text) {
            text = text.trim(); // strip leading and trailing whitespace
            String[] strings = text.split(DATASET_SEPARATOR_REG);
            for (String s : strings) {
                if (s.trim().length() > 0) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    @Override
    public SyncRepPoolPairConfig update(SyncRepPoolPairConfig entity) {
        
        // The WHERE clause uses the entity's own pool names, so setting those two columns rewrites
        // the same values. Only the IP lists and host name actually change. Failures are logged
        // and rethrown.
        final String sql = "UPDATE syncrep_pool_pair SET local_pool_name=?, partner_pool_name=?, local_floating_ips = ?, "
                + "partner_floating_ips = ?,partner_host_name=? WHERE local_pool_name=? and partner_pool_name=? ";
        try {
            Object[] args = { entity.getLocalPoolName(), entity.getPartnerPoolName(), 
                                composeInterfaceList(entity.getLocalPoolFloatingIPList()),
                                composeInterfaceList(entity.getPartnerPoolFloatingIPList()), entity.getPartnerHostName(), 
                                entity.getLocalPoolName(),entity.getPartnerPoolName() };
            getSimpleJdbcTemplate().update(sql, args);
        } catch (RuntimeException e) {
            logger.error("Unable to update the pool pair for syncrep config: {} ", entity, e);
            throw e;
        }
        return entity;
    }

    @Override
    public SyncRepPoolPairConfig insert(SyncRepPoolPairConfig entity) {

        Number key = getSimpleJdbcInsert().executeAndReturnKey(
                new MapSqlParameterSource().addValue("local_pool_name", entity.getLocalPoolName())
                        .addValue("partner_pool_name", entity.getPartnerPoolName())
                        .addValue("local_floating_ips", composeInterfaceList(entity.getLocalPoolFloatingIPList()))
                        .addValue("partner_floating_ips", composeInterfaceList(entity.getPartnerPoolFloatingIPList())) 
                        .addValue("partner_host_name", entity.getPartnerHostName()));

        entity.setId(key.longValue());
        return entity;
    }

    /**
     * query returns an empty list rather than throwing when no row has this host name, so callers
     * normally get an empty list; null comes back only if the catch branch runs.
     */
    @Override
    public List<SyncRepPoolPairConfig> listSyncRepPoolPair(String hostName) {
        List<SyncRepPoolPairConfig> poolPairList = null;
        final String sql = "SELECT * FROM syncrep_pool_pair WHERE partner_host_name =?";
        Object[] args = { hostName };
        try {
            poolPairList = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        } catch (EmptyResultDataAccessException erdae) {
            logger.error(erdae.getMessage());
        }
        return poolPairList;
    }

    /**
     * The local pool name is expected to match at most one row. No match is logged and yields
     * null, while more than one match makes queryForObject throw a size exception that is not
     * caught.
     */
    @Override
    public SyncRepPoolPairConfig getSyncRepPoolPairByPoolName(String poolName) {
        final String sql = "SELECT * FROM syncrep_pool_pair WHERE local_pool_name =?";
        Object[] args = { poolName };
        SyncRepPoolPairConfig poolPair = null;
        try {
            poolPair = getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
        } catch (EmptyResultDataAccessException erdae) {
            logger.error(erdae.getMessage());
        }
        return poolPair;
    }

    /**
     * Each config is inserted on its own and gets its generated id; an exception stops the loop,
     * and rows inserted before it stay written.
     */
    @Override
    public void addSyncRepPoolPair(List<SyncRepPoolPairConfig> syncRepPoolPairConfigs) {
        for(SyncRepPoolPairConfig syncRepPoolPairConfig:syncRepPoolPairConfigs){
            insert(syncRepPoolPairConfig);
        }
    }

    @Override
    public void deleteSyncRepPoolPair() {
        // Removes every pool pair for all partners. Failures are logged and rethrown.
        final String sql = "DELETE FROM syncrep_pool_pair";
        try {
            getSimpleJdbcTemplate().update(sql);
        } catch (RuntimeException e) {
            logger.error("Unable to delete the pool pair entry.", e);
            throw e;
        }
    }
    
    @Override
    public void updateSyncrepPoolPair(List<SyncRepPoolPairConfig> syncRepPoolPairConfigs) {
        // update rethrows its errors, so a failure stops the loop and leaves earlier updates in place.
        for(SyncRepPoolPairConfig syncRepPoolPairConfig:syncRepPoolPairConfigs){
            update(syncRepPoolPairConfig);
        }
    }
}
