/*
 * Reads and writes VMWareServer rows through the JdbcBaseDao helpers, with one row mapper shared
 * by the base class queries and the instance-UUID lookup. Only the id, hostname, port,
 * credentials, the vcenter and quiesce flags, the instance UUID and the array-registered flag are
 * stored. Plugin, session, status and version fields keep their defaults on a read.
 */
package com.selsario.skywalk.extServers.vmware.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * vmware_server_config: one row per vCenter or ESX server. The password is stored as the caller
 * gives it (the services encrypt it).
 */
@Repository
public class JdbcVMWareServerDao extends JdbcBaseDao<VMWareServer> implements VMWareServerDao {
    private static final String TABLE = "vmware_server_config";

    public JdbcVMWareServerDao() {
        super(VMWareServer.class, TABLE);
        // Set after super() so base class finders and findByInstanceUuid map rows with it.
        rowMapper = new MyRowMapper();
    }

    class MyRowMapper implements RowMapper<VMWareServer> {
        @Override
        public VMWareServer mapRow(ResultSet rs, int rowNum) throws SQLException {
            VMWareServer e = new VMWareServer();
            // Columns are read by name, so column order does not matter; per JDBC, SQL NULL
            // becomes 0 for getLong and false for getBoolean.
            e.setId(rs.getLong("id"));
            e.setHostname(rs.getString("hostname"));
            e.setPort(rs.getString("port"));
            e.setUsername(rs.getString("username"));
            e.setPassword(rs.getString("password"));
            e.setVcenter(rs.getBoolean("vcenter"));
            e.setQuiesceEnabled(rs.getBoolean("quiesce_enabled"));
            e.setInstanceUuid(rs.getString("instanceuuid"));
            e.setArrayRegistered(rs.getBoolean("is_array_registered"));
            return e;
        }
    }

    @Override
    public List<VMWareServer> findByInstanceUuid(String instanceUuid) {
        String sql = "SELECT * FROM " + TABLE + " WHERE instanceuuid = ?";
        // Returns every matching row; the list is empty when none match.
        return getSimpleJdbcTemplate().query(sql, rowMapper, instanceUuid);
    }

    @Override
    public VMWareServer insert(VMWareServer e) {
        // No id is passed; the database generates it and executeAndReturnKey returns it.
        Number key = getSimpleJdbcInsert().executeAndReturnKey(
                new MapSqlParameterSource().addValue("hostname", e.getHostname())
                .addValue("port", e.getPort())
                .addValue("username", e.getUsername())
                .addValue("password", e.getPassword())
                .addValue("vcenter", e.isVcenter())
                .addValue("quiesce_enabled", e.isQuiesceEnabled())
                .addValue("instanceuuid", e.getInstanceUuid())
                .addValue("is_array_registered", e.isArrayRegistered()));
        e.setId(key.longValue());
        return e;
    }

    @Override
    public VMWareServer update(VMWareServer e) {
        // All eight columns are overwritten from e, so a null field in e writes NULL; argument
        // order must follow the placeholders, with id last.
        String sql = "UPDATE " + TABLE + " SET hostname=?, port=?, username=?, password=?, vcenter=?, quiesce_enabled=?, instanceuuid=?, is_array_registered=? WHERE id=?";
        Object[] args = new Object[] {e.getHostname(), e.getPort(), e.getUsername(), e.getPassword(), e.isVcenter(),
                e.isQuiesceEnabled(), e.getInstanceUuid(), e.isArrayRegistered(), e.getId()};
        // The affected row count is not checked, so an unknown id silently changes nothing.
        getSimpleJdbcTemplate().update(sql, args);
        return e;
    }

}
