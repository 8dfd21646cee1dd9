/*
 * Stores synchronous-replication partners in the syncrep_partner table, one row per partner with a
 * host name and an array GUID. Reads go through MyRowMapper, which the constructor installs as the
 * rowMapper used by the base class and by the queries here. Rows can be found, updated or deleted
 * by either host name or GUID. update keys on the host name and rewrites the GUID, while
 * updatePartnerData keys on the GUID and rewrites the host name. Lookups that match nothing return
 * null rather than throwing.
 */
package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcSyncRepPairPartnerDao extends JdbcBaseDao<SyncRepPartnerConfig>
        implements SyncRepPairPartnerDao {

    /**
     * Only id, host name and GUID are read from the current row into a new config.
     */
    private class MyRowMapper implements RowMapper<SyncRepPartnerConfig> {

        @Override
        public SyncRepPartnerConfig mapRow(ResultSet rs, int rowNum) throws SQLException {

            SyncRepPartnerConfig srPartner = new SyncRepPartnerConfig();
            srPartner.setId(rs.getLong("id"));
            srPartner.setPartnerHostName(rs.getString("partner_host_name"));
            srPartner.setPartnerArrayGUID(rs.getString("partner_array_guid"));

            return srPartner;
        }
    }

    private static final String TABLE = "syncrep_partner";

    public JdbcSyncRepPairPartnerDao() {
        super(SyncRepPartnerConfig.class, TABLE);
        rowMapper = new MyRowMapper();
    }

    @Override
    public SyncRepPartnerConfig update(SyncRepPartnerConfig entity) {
        // Matches on host name and rewrites only the GUID. Failures are logged and rethrown, and
        // the entity comes back even when no row matched.
        final String sql = "UPDATE syncrep_partner SET partner_array_guid=? WHERE partner_host_name = ? ";
        try {
            Object[] args = { entity.getPartnerArrayGUID(), entity.getPartnerHostName() };
            getSimpleJdbcTemplate().update(sql, args);
        } catch (RuntimeException e) {
            logger.error("Unable to update the array guid for hostname {}. ", entity.getPartnerHostName(), e);
            throw e;
        }
        return entity;
    }

    @Override
    public SyncRepPartnerConfig insert(SyncRepPartnerConfig entity) {

        // The generated key becomes the entity id. As with update, exceptions from insert propagate
        // to the caller.
        Number key = getSimpleJdbcInsert().executeAndReturnKey(
                new MapSqlParameterSource().addValue("partner_host_name", entity.getPartnerHostName())
                        .addValue("partner_array_guid", entity.getPartnerArrayGUID()));

        entity.setId(key.longValue());
        return entity;
    }

    @Override
    public List<SyncRepPartnerConfig> listSyncRepPartner() {
        return loadAll();
    }

    @Override
    public SyncRepPartnerConfig findByPeerHostId(String peerHostId) {
        final String sql = "SELECT * FROM syncrep_partner WHERE partner_array_guid=?";
        Object[] args = { peerHostId };
        // query returns every row with this GUID and the first is taken, so duplicate GUIDs raise
        // no error; among duplicates, the first is whichever row the database returns first. No
        // match logs an error and yields null.
        List<SyncRepPartnerConfig> accounts = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        if (accounts != null && accounts.size() > 0) {
            return accounts.get(0);
        }
        logger.error("Unable to find peer host account for Array GUID:{}", peerHostId);
        return null;
    }

    /**
     * queryForObject expects exactly one row. Zero rows raise EmptyResultDataAccessException,
     * which is caught so the method returns null. Two or more rows with this host name raise a
     * different size exception that reaches the caller.
     */
    @Override
    public SyncRepPartnerConfig findByPeer(String peerHostName) {
        final String sql = "SELECT * FROM syncrep_partner WHERE partner_host_name=?";
        Object[] args = { peerHostName };
        SyncRepPartnerConfig account = null;
        try {
            account = getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
        } catch (EmptyResultDataAccessException erdae) {
            logger.error("Unable to find account for peer host:{}, error:{}", peerHostName, erdae.getMessage());
        }
        return account;
    }

    /**
     * The id generated by insert is written back onto the passed config, even though nothing is
     * returned.
     */
    @Override
    public void addSyncRepPartner(SyncRepPartnerConfig syncRepPartnerConfig) {
        insert(syncRepPartnerConfig);
    }

    /**
     * The OR removes every row that matches either value: hostname a with GUID g deletes the row
     * for a and also any row whose GUID is g. Errors are only logged, so the caller cannot tell a
     * failed delete from a successful one.
     */
    @Override
    public void deleteSyncrepPartner(String hostname, String arrayGuid) {
        final String sql = "DELETE FROM syncrep_partner WHERE partner_host_name = ? OR partner_array_guid = ?";
        Object[] params = { hostname, arrayGuid };
        try {
            getSimpleJdbcTemplate().update(sql, params);
        } catch (Exception e) {
            logger.error("Unable to delete the peer host entry.", e);
        }
    }
    
    @Override
    public SyncRepPartnerConfig updatePartnerData(SyncRepPartnerConfig entity) {
        final String sql = "UPDATE syncrep_partner SET partner_host_name=? WHERE partner_array_guid=?";
        
        Object[] args = { entity.getPartnerHostName(), entity.getPartnerArrayGUID() };
        
        // Unlike update, this call has no try block, so a database error reaches the caller
        // without being logged.
        getSimpleJdbcTemplate().update(sql, args);
        
        return entity;
        
    }

}
