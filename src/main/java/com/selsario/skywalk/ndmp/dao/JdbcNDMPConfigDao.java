/*
 * Maps rows of the ndmp_config table to NDMPConfig objects and back using Spring JDBC. The
 * constructor passes the DTO class and table name to the base DAO and installs the row mapper that
 * loadAll later uses. insert writes through the base class's SimpleJdbcInsert with named values,
 * and update runs a positional UPDATE statement. The row mapper, insert and update all take their
 * column names from the same constants, so renaming a column means changing one constant. insert
 * and update are synchronized on the DAO instance.
 */
package com.selsario.skywalk.ndmp.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.ndmp.dto.NDMPConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * JDBC implementation for data access to NDMP configuration table
 */
@Repository
public class JdbcNDMPConfigDao extends JdbcBaseDao<NDMPConfig> implements NDMPConfigDao {
    private static final String IS_ENABLED = "is_enabled";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String PORT = "port";
    private static final String AUTH_TYPE = "auth_type";
    private static final String TABLE = "ndmp_config";

    public JdbcNDMPConfigDao() {
        super(NDMPConfig.class, TABLE);
        // Runs after super(), so the inherited rowMapper field holds this mapper by the time
        // loadAll passes it to query.
        rowMapper = new MyRowMapper();
    }

    /**
     * Builds one NDMPConfig per result row, reading each column by name. Under standard JDBC, a
     * SQL NULL in is_enabled reads as false and a NULL in port reads as 0.
     */
    class MyRowMapper implements RowMapper<NDMPConfig> {

        @Override
        public NDMPConfig mapRow(ResultSet rs, int rowNum) throws SQLException {

            NDMPConfig ndmpConfig = new NDMPConfig();

            ndmpConfig.setEnabled(rs.getBoolean(IS_ENABLED));
            ndmpConfig.setServerUsername(rs.getString(USERNAME));
            ndmpConfig.setServerPassword(rs.getString(PASSWORD));
            ndmpConfig.setServerPort(rs.getInt(PORT));
            ndmpConfig.setAuthType(rs.getString(AUTH_TYPE));
            return ndmpConfig;
        }
    }

    @Override
    public synchronized NDMPConfig insert(NDMPConfig ndmpConfig) {
        MapSqlParameterSource msp = new MapSqlParameterSource();
        msp.addValue(IS_ENABLED, ndmpConfig.isEnabled());
        msp.addValue(USERNAME, ndmpConfig.getServerUsername());
        msp.addValue(PASSWORD, ndmpConfig.getServerPassword());
        msp.addValue(PORT, ndmpConfig.getServerPort());
        msp.addValue(AUTH_TYPE, ndmpConfig.getAuthType());

        // The map keys are the column-name constants, which is how SimpleJdbcInsert matches each
        // value to its column. The same object is returned unchanged, and nothing is read back
        // from the database.
        getSimpleJdbcInsert().execute(msp);
        return ndmpConfig;
    }

    @Override
    public synchronized NDMPConfig update(NDMPConfig ndmpConfig) {

        // There is no WHERE clause, so the statement sets these five columns on every row in the
        // table.
        String sql = "UPDATE " + TABLE + " SET " +
                IS_ENABLED + " = ? , " +
                USERNAME + "  = ? , " +
                PASSWORD + "  = ? , " +
                PORT + "  = ? , " +
                AUTH_TYPE + "  = ? "
        ;

        // The array order must follow the placeholder order: is_enabled, username, password, port,
        // auth_type.
        Object[] args = {ndmpConfig.isEnabled(), ndmpConfig.getServerUsername(), ndmpConfig.getServerPassword(),
                ndmpConfig.getServerPort(), ndmpConfig.getAuthType()};

        getSimpleJdbcTemplate().update(sql, args);

        return ndmpConfig;
    }

    @Override
    public List<NDMPConfig> loadAll() {

        // Because the mapper reads columns by name, any extra columns returned by SELECT * are
        // ignored.
        String sql = "SELECT * FROM " + TABLE ;

        return getSimpleJdbcTemplate().query(sql, rowMapper);
    }

}
