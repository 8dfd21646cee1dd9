/*
 * Stores and reads default space usage alerts in the space_usage_default_alerts table through
 * Spring JDBC helpers inherited from the base DAO. The constructor installs the nested row mapper,
 * which turns each row back into an object for both the inherited queries and the lookups here.
 * Alerts are found by pool name together with data type. The last email time can be rewritten in
 * place by id.
 */
package com.selsario.skywalk.usageReports.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.usageReports.dto.DefaultSpaceUsageAlert;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcDefaultSpaceUsageAlertDao extends JdbcBaseDao<DefaultSpaceUsageAlert> implements DefaultSpaceUsageAlertDao
{
    public static final String TABLE = "space_usage_default_alerts";

    public JdbcDefaultSpaceUsageAlertDao()
    {
        super(DefaultSpaceUsageAlert.class, TABLE);
        // The inherited queries and getByPoolNameAndType both read through this mapper, so it has
        // to be set before any query runs.
        rowMapper = new DefaultSpaceUsageAlertRowMapper();
    }

    class DefaultSpaceUsageAlertRowMapper implements RowMapper<DefaultSpaceUsageAlert>
    {
        @Override
        public DefaultSpaceUsageAlert mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            DefaultSpaceUsageAlert s = new DefaultSpaceUsageAlert();
            s.setId(rs.getLong("id"));
            // getTimestamp yields null when the column is SQL NULL, so an alert that has never
            // been emailed carries a null time.
            s.setLastEmailTime(rs.getTimestamp("last_email_time"));
            s.setPoolName(rs.getString("pool_name"));
            s.setDataType(rs.getString("data_type"));
            return s;
        }
    }

    @Override
    public DefaultSpaceUsageAlert insert(DefaultSpaceUsageAlert res)
    {
        // The id is left out so the database generates it. The returned key is then written back
        // onto the same object, which is returned, so callers can keep using their own instance.
        Number key = getSimpleJdbcInsert().executeAndReturnKey(
                new MapSqlParameterSource().
                addValue("pool_name", res.getPoolName()).
                addValue("last_email_time", res.getLastEmailTime()).
                addValue("data_type", res.getDataType()));
        res.setId(key.longValue());
        return res;
    }

    @Override
    public DefaultSpaceUsageAlert update(DefaultSpaceUsageAlert entity)
    {
        return null;
    }

    @Override
    public void delete(DefaultSpaceUsageAlert suar)
    {
       // Removal goes by id alone. None of the object's other fields are consulted.
       deleteById(suar.getId());
    }

    public List<DefaultSpaceUsageAlert> getByPoolNameAndType(String poolName, String dataType)
    {
        // Both values are bound as parameters. A null argument compares as unknown in SQL and so
        // matches no rows.
        String sql = "SELECT * from " + TABLE + " where pool_name = ? and data_type = ?";
        Object[] args = new Object[]{poolName, dataType};
        return getSimpleJdbcTemplate().query(sql, rowMapper, args);
    }


    public void updateLastEmailTime(DefaultSpaceUsageAlert sua, Timestamp ts)
    {
        // Only the timestamp column changes, keyed on the alert's id. The lastEmailTime field of
        // the passed object is left as it was.
        String sql = "update " + TABLE +" set last_email_time = ? where id = ?";
        Object[] args = new Object[]{ts, sua.getId()};
        getSimpleJdbcTemplate().update(sql, args);
    }
}
