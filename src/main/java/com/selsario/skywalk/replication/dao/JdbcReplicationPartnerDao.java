/*
 * Stores and loads replication partner hosts in the replication_partner_host table through the
 * Spring JDBC helpers inherited from JdbcBaseDao, addressing rows by peer array GUID rather than
 * by the generated id. The constructor installs a row mapper that update and findByPeerArrayGuid
 * use to turn result rows into ReplicationPartnerHost objects. update works as an upsert: it looks
 * the GUID up first and then either rewrites the matching rows or falls through to insert, which
 * writes the database-generated id back onto the passed object.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.dto.ReplicationPartnerHost;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcReplicationPartnerDao extends JdbcBaseDao<ReplicationPartnerHost> implements
                                                                                   ReplicationPartnerDao {
    
    /**
     * Constant table name that is passed to the base class and concatenated into the SQL built
     * below, so no caller text reaches those statements.
     */
    private static final String TABLE = "replication_partner_host";

    public JdbcReplicationPartnerDao() {
        super(ReplicationPartnerHost.class, TABLE);
        // Assigns the inherited rowMapper field right after super() so that it is set before any
        // query method can run.
        rowMapper = new MyRowMapper();
    }
    /**
     * Maps one row to a new DTO; column and property names differ, for example peer_array_guid
     * maps to peerHostArrayGuid and ca_ip to controllerAipAddress.
     */
    private class MyRowMapper implements RowMapper<ReplicationPartnerHost> {

        @Override
        public ReplicationPartnerHost mapRow(ResultSet rs, int rowNum)
                        throws SQLException {
            ReplicationPartnerHost partner = new ReplicationPartnerHost();
            partner.setId(rs.getLong("id"));
            partner.setPeerHost(rs.getString("peer_host"));
            partner.setPeerHostArrayGuid(rs.getString("peer_array_guid"));
            partner.setArrayMgmtHostName(rs.getString("array_hostname"));
            partner.setArrayMgmtIp(rs.getString("array_ip"));
            // JDBC getBoolean returns false for SQL NULL, so a row with no ha value reads back as
            // not HA.
            partner.setHa(rs.getBoolean("ha"));
            partner.setControllerAhostname(rs.getString("ca_hostname"));
            partner.setControllerBhostname(rs.getString("cb_hostname"));
            partner.setControllerAipAddress(rs.getString("ca_ip"));
            partner.setControllerBipAddress(rs.getString("cb_ip"));
            partner.setResourceGroupAipAddresses(rs.getString("rga_ips"));
            partner.setResourceGroupBipAddresses(rs.getString("rgb_ips"));
            partner.setPeerArrayVersion(rs.getString("array_version"));
            return partner;
        }
        
    }

    @Override
    public ReplicationPartnerHost update(ReplicationPartnerHost partnerHost) {
        // Serves only as an existence check on the GUID; the mapped rows are not used beyond
        // testing whether the list is empty.
        String sql = "SELECT * FROM replication_partner_host WHERE peer_array_guid = ? ";
        Object[] args = new Object[1];
        args[0] = partnerHost.getPeerHostArrayGuid();
        List<ReplicationPartnerHost> partners = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        if (partners != null && !partners.isEmpty()) {
            // Rewrites every column except id and peer_array_guid on all rows with this GUID; the
            // id on partnerHost is never read, so the returned object keeps whatever id the caller
            // supplied.
            sql = "UPDATE " + TABLE +
                " SET peer_host=?, array_hostname=?, array_ip=?, ha=?, ca_hostname=?, cb_hostname=?" +
                ", ca_ip=?, cb_ip=?, rga_ips=?, rgb_ips=?, array_version=? " +
                " WHERE peer_array_guid=?";
            // Twelve positional values in placeholder order, eleven SET columns followed by the
            // GUID for WHERE; reordering either the SQL or this array binds values to the wrong
            // columns.
            args = new Object[12];
            args[0] = partnerHost.getPeerHost();
            args[1] = partnerHost.getArrayMgmtHostName();
            args[2] = partnerHost.getArrayMgmtIp();
            args[3] = partnerHost.isHa();
            args[4] = partnerHost.getControllerAhostname();
            args[5] = partnerHost.getControllerBhostname();
            args[6] = partnerHost.getControllerAipAddress();
            args[7] = partnerHost.getControllerBipAddress();
            args[8] = partnerHost.getResourceGroupAipAddresses();
            args[9] = partnerHost.getResourceGroupBipAddresses();
            args[10] = partnerHost.getPeerArrayVersion();
            args[11] = partnerHost.getPeerHostArrayGuid();
            getSimpleJdbcTemplate().update(sql, args);
            return partnerHost;
        } else {
            // No row has this GUID, so insert a new one and return it with its generated id.
            return insert(partnerHost);
        }
    }
    @Override
    public ReplicationPartnerHost insert(ReplicationPartnerHost partnerHost) {
        // Parameter names are the column names that SimpleJdbcInsert binds to; id is left out so
        // the database assigns it.
        MapSqlParameterSource msp = new MapSqlParameterSource();
        msp.addValue("peer_host", partnerHost.getPeerHost());
        msp.addValue("peer_array_guid", partnerHost.getPeerHostArrayGuid());
        msp.addValue("array_hostname", partnerHost.getArrayMgmtHostName());
        msp.addValue("array_ip", partnerHost.getArrayMgmtIp());
        msp.addValue("ha", partnerHost.isHa());
        msp.addValue("ca_hostname", partnerHost.getControllerAhostname());
        msp.addValue("cb_hostname", partnerHost.getControllerBhostname());
        msp.addValue("ca_ip", partnerHost.getControllerAipAddress());
        msp.addValue("cb_ip", partnerHost.getControllerBipAddress());
        msp.addValue("rga_ips", partnerHost.getResourceGroupAipAddresses());
        msp.addValue("rgb_ips", partnerHost.getResourceGroupBipAddresses());
        msp.addValue("array_version", partnerHost.getPeerArrayVersion());
        Number key = getSimpleJdbcInsert().executeAndReturnKey(msp);
        // Mutates the caller's object as well as returning it, so the caller's reference also
        // carries the new id.
        partnerHost.setId(key.longValue());
        return partnerHost;
    }
    @Override
    public ReplicationPartnerHost findByPeerArrayGuid(String peerArrayGuid) {
        // Returns the first match or null when none exists; with no ORDER BY, the row chosen when
        // several share a GUID is whichever the database returns first.
        String sql = "SELECT * FROM " + TABLE + " WHERE peer_array_guid=?";
        Object[] args = new Object[1];
        args[0] = peerArrayGuid;
        List<ReplicationPartnerHost> partners = getSimpleJdbcTemplate().query(sql, rowMapper, args);
        if (partners != null && partners.size() > 0) {
            return partners.get(0);
        } else {
            logger.trace("Unable to find partner host with array guid={}.", peerArrayGuid);
            return null;
        }
    }
    @Override
    public void deleteByPeerArrayGuid(String peerArrayGuid) {
        // Deletes every row with this GUID and completes without error when none match; the table
        // name comes from the inherited tableName field.
        String sql = "DELETE FROM " + tableName + " WHERE peer_array_guid = ?";
        Object[] params = new Object[1];
        params[0] = peerArrayGuid;
        getSimpleJdbcTemplate().update(sql, params);
    }
}
