/*
 * Stores a last-query timestamp in the last_fm_query_time table through Spring JDBC. The
 * constructor installs a row mapper that reads only the last_query_time column. insert adds a row,
 * the generic update does nothing, and the Timestamp overload rewrites last_query_time on every
 * row.
 */
package com.selsario.skywalk.monitoring.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.monitoring.dto.LastFMQueryTime;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcLastFMQueryTimeDao extends JdbcBaseDao<LastFMQueryTime> implements LastFMQueryTimeDao {
    public static final String TABLE     = "last_fm_query_time";

    public JdbcLastFMQueryTimeDao() {
        super(LastFMQueryTime.class, JdbcLastFMQueryTimeDao.TABLE);
        // Replaces the inherited rowMapper field, so rows come back as LastFMQueryTime objects
        // carrying only the timestamp.
        rowMapper = new LastFMQueryTimeRowMapper();
    }
    class LastFMQueryTimeRowMapper implements RowMapper<LastFMQueryTime> {

        @Override
        public LastFMQueryTime mapRow(ResultSet rs, int rowNum) 
                throws SQLException {
            LastFMQueryTime lt = new LastFMQueryTime();
            lt.setLastQueryTime(rs.getTimestamp("last_query_time"));
            return lt;
        }
    }
    @Override
    @Transactional
    public LastFMQueryTime insert(LastFMQueryTime d) {
        String sql = "INSERT INTO last_fm_query_time(last_query_time) values(?)";
        Object[] args = new Object[]{
                d.getLastQueryTime()
        };
        getSimpleJdbcTemplate().update(sql, args);
        // Returns the same object as passed; no generated key is read back.
        return d;
    }
    /**
     * A no-op; the stored time changes only through update(Timestamp).
     */
    @Override
    public LastFMQueryTime update(LastFMQueryTime d) {
        //Nothing to update
        return d;
    }

    public void update(Timestamp lastRecordQueryTime) {
        // Has no WHERE clause, so every row in the table gets the new time.
        String sql = "UPDATE last_fm_query_time set last_query_time = ?";
        Object[] args = new Object[]{
                lastRecordQueryTime
        };
        getSimpleJdbcTemplate().update(sql, args);
    }
}
