/*
 * Reads and writes WindowsServer records in the windows_server_config table through the shared
 * JdbcBaseDao machinery. The constructor hands the class and table name to the base class and
 * installs a row mapper that turns each result row back into a WindowsServer. insert lets the
 * database assign the id, while update rewrites every column for an existing id.
 */
package com.selsario.skywalk.extServers.windows.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.extServers.windows.dto.WindowsServer;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcWindowsServerDao extends JdbcBaseDao<WindowsServer> implements WindowsServerDao {
    private static final String TABLE = "windows_server_config";
    public JdbcWindowsServerDao() {
        super(WindowsServer.class, TABLE);
        // Replaces the base class mapper, so queries inherited from JdbcBaseDao build objects with
        // this column-to-field mapping.
        rowMapper = new MyRowMapper();
    }

    class MyRowMapper implements RowMapper<WindowsServer> {
        @Override
        public WindowsServer mapRow(ResultSet rs, int rowNum) throws SQLException {
            WindowsServer e = new WindowsServer();
            e.setHostname(rs.getString("hostname"));
            e.setPort(rs.getInt("port"));
            e.setUsername(rs.getString("username"));
            e.setPassword(rs.getString("password"));
            e.setServerType(rs.getInt("servertype"));
            e.setApplicationType(rs.getInt("apptype"));
            e.setBackupType(rs.getInt("backuptype"));
            // getLong, getInt and getBoolean return 0 or false for SQL NULL, so a null numeric or
            // flag column arrives as that default.
            e.setId(rs.getLong("id"));
            e.setEnable(rs.getBoolean("enable"));
            e.setDescription(rs.getString("description"));
            return e;
        }
    }

    @Override
    public WindowsServer insert(WindowsServer e) {
        // No id is sent. The generated key returned by the insert is copied onto the passed
        // object, which is then returned so the caller has its new id.
        Number key = getSimpleJdbcInsert().executeAndReturnKey(
                new MapSqlParameterSource().addValue("hostname", e.getHostname())
                .addValue("port", e.getPort())
                .addValue("username", e.getUsername())
                .addValue("password", e.getPassword())
                .addValue("servertype", e.getServerType())
                .addValue("apptype", e.getApplicationType())
                .addValue("backuptype", e.getBackupType())
                .addValue("enable", e.isEnable())
                .addValue("description", e.getDescription()));
        e.setId(key.longValue());
        return e;
    }

    @Override
    public WindowsServer update(WindowsServer e) {
        // Placeholders bind by position, so args must stay in exactly this column order with id
        // last. The affected-row count is not checked, so an unknown id leaves the table unchanged
        // and e is still returned.
        String sql = "UPDATE " + TABLE + " SET hostname=?, port=?, username=?, password=?, servertype=?, apptype=?, backuptype=?, enable=?, description=? WHERE id=?";
        Object[] args = new Object[] {e.getHostname(), e.getPort(), e.getUsername(), e.getPassword(), e.getServerType(),
                (long) e.getApplicationType(), e.getBackupType(), e.isEnable(), e.getDescription(), e.getId()};
        getSimpleJdbcTemplate().update(sql, args);
        return e;
    }

}
