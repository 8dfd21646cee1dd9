/*
 * Spring JDBC implementation over the analytics_meta_info table. Every read goes through the inner
 * row mapper installed by the constructor. Access-time updates stamp rows with the current epoch
 * milliseconds, which the time-based queries compare against a caller's cutoff. A null extraInfo
 * or filter argument drops that condition from the SQL rather than matching NULL.
 */
package com.selsario.skywalk.monitoring.collectors.metainfo;

import com.selsario.skywalk.common.dao.JdbcBaseDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcAnalyticsMetaInfoDao extends JdbcBaseDao<AnalyticsMetaInfo> implements AnalyticsMetaInfoDao {
    private static final String TABLE = "analytics_meta_info";

    public JdbcAnalyticsMetaInfoDao() {
        super(AnalyticsMetaInfo.class, TABLE);

        // Sets the inherited rowMapper that every query in this class uses.
        rowMapper = new MyRowMapper();
    }

    /**
     * Stamps the current time on rows of one analytics id whose ids appear in the comma-separated
     * list. Each id gets its own bound placeholder, so for "3, 7,,9" the SQL gets "?, ?, ?" and
     * args become [now, analyticsId, 3, 7, 9]; blank entries are dropped, and a non-numeric entry
     * throws NumberFormatException from Long.valueOf before any SQL runs.
     */
    @Override
    public void updateAccessTimeByIds(String analyticsId, String inCSV) {
        List<Object> args = new ArrayList<>();
        args.add(System.currentTimeMillis());
        args.add(analyticsId);
        // Bind each id from the comma separated list as its own parameter.
        StringBuilder placeholders = new StringBuilder();
        if (inCSV != null) {
            for (String id : inCSV.split(",")) {
                String trimmed = id.trim();
                if (!trimmed.isEmpty()) {
                    if (placeholders.length() > 0) {
                        placeholders.append(", ");
                    }
                    placeholders.append("?");
                    args.add(Long.valueOf(trimmed));
                }
            }
        }
        // With no ids there is nothing to bind, so the update is skipped rather than sending an
        // empty IN list.
        if (placeholders.length() == 0) {
            return;
        }
        String sql = "UPDATE analytics_meta_info SET last_update = ? WHERE analytics_id = ? and ID in (" + placeholders + ")";
        getJdbcTemplate().update(sql, args.toArray());
    }

    /**
     * Sets last_update to now on rows matching analytics id, pool and entity key; when extraInfo
     * is null the extra_info column is not tested, so rows with any extra_info value match.
     */
    @Override
    public void updateAccessTime(String poolName, String analyticsId, String entityKey, String extraInfo) {
        String sql;

        if (extraInfo != null) {
            sql = "UPDATE analytics_meta_info SET last_update = ? where analytics_id = ? and pool_name = ? and " +
                    "entity_key = ? and extra_info = ?";
        } else {
            sql = "UPDATE analytics_meta_info SET last_update = ? where analytics_id = ? and pool_name = ? and " +
                    "entity_key = ?";
        }

        // The argument list must match the chosen SQL's placeholder count, hence the same branch
        // again.
        if (extraInfo != null) {
            getJdbcTemplate().update(sql, System.currentTimeMillis(), analyticsId, poolName, entityKey, extraInfo);
        } else {
            getJdbcTemplate().update(sql, System.currentTimeMillis(), analyticsId, poolName, entityKey);
        }
    }

    @Override
    public List<AnalyticsMetaInfo> getOlderThanLastUpdateTime(long timeInMillis) {
        // Strictly earlier: a row stamped exactly at timeInMillis is not returned.
        String sql = "SELECT * FROM " + TABLE + " WHERE LAST_UPDATE < ?";
        return getJdbcTemplate().query(sql, rowMapper, timeInMillis);
    }

    @Override
    public Map<String, AnalyticsMetaInfo> getKeyMapByAnalyticsId(String analyticsId) {
        String sql = "SELECT * FROM " + TABLE + " WHERE analytics_id = ?";
        List<AnalyticsMetaInfo> dataList = getJdbcTemplate().query(sql, rowMapper, analyticsId);
        Map<String, AnalyticsMetaInfo> amMap = new HashMap<>();
        // If several rows share an entity key, the map keeps only the last one put.
        dataList.forEach(am -> amMap.put(am.getEntityKey(), am));

        return amMap;
    }

    /**
     * Maps one result row to a new AnalyticsMetaInfo; a NULL id or last_update reads as 0 through
     * ResultSet.getLong, while NULL string columns stay null.
     */
    class MyRowMapper implements RowMapper<AnalyticsMetaInfo> {
        @Override
        public AnalyticsMetaInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
            AnalyticsMetaInfo am = new AnalyticsMetaInfo();
            am.setId(rs.getLong("id"));
            am.setAnalyticsId(rs.getString("analytics_id"));
            am.setPoolName(rs.getString("pool_name"));
            am.setEntityKey(rs.getString("entity_key"));
            am.setLastUpdate(rs.getLong("last_update"));
            am.setRrdFileName(rs.getString("rrd_file_name"));
            am.setExtraInfo(rs.getString("extra_info"));

            return am;
        }
    }

    /**
     * Inserts using column-named parameters and lets the database generate the id; the generated
     * key is written back into the same object, which is then returned.
     */
    @Override
    public AnalyticsMetaInfo insert(AnalyticsMetaInfo am) {
        MapSqlParameterSource msp = new MapSqlParameterSource();
        msp.addValue("analytics_id", am.getAnalyticsId());
        msp.addValue("pool_name", am.getPoolName());
        msp.addValue("entity_key", am.getEntityKey());
        msp.addValue("last_update", am.getLastUpdate());
        msp.addValue("rrd_file_name", am.getRrdFileName());
        msp.addValue("extra_info", am.getExtraInfo());

        Number key = getSimpleJdbcInsert().executeAndReturnKey(msp);
        am.setId(key.longValue());

        return am;
    }

    @Override
    public AnalyticsMetaInfo update(AnalyticsMetaInfo e) {
        return e;
    }

    /**
     * Returns the first row matching the key fields, or null when none match; a null extraInfo
     * omits the extra_info condition, so several rows can match and the database decides which
     * comes first.
     */
    @Override
    public AnalyticsMetaInfo getByKey(String analyticsId, String poolName, String entityKey, String extraInfo) {

        String sql = null;

        if (extraInfo != null) {
            sql = "SELECT * FROM " + TABLE + " WHERE analytics_id = ? AND pool_name = ? AND entity_key = ? AND " +
                    "extra_info = ?";
        } else {
            sql = "SELECT * FROM " + TABLE + " WHERE analytics_id = ? AND pool_name = ? AND entity_key = ?";
        }

        List<AnalyticsMetaInfo> result;

        if (extraInfo != null) {
            result = getJdbcTemplate().query(sql, rowMapper, analyticsId, poolName, entityKey, extraInfo);
        } else {
            result = getJdbcTemplate().query(sql, rowMapper, analyticsId, poolName, entityKey);
        }

        if (result.isEmpty()) {
            return null;
        }

        return result.get(0);
    }

    /**
     * Returns rows updated strictly after timeInMillis, optionally narrowed by analytics id and by
     * classifier, which is compared with extra_info; each null filter is left out. For example
     * ("a1", 1000, null) runs "... WHERE LAST_UPDATE > ? AND analytics_id = ?" with args [1000,
     * "a1"].
     */
    @Override
    public List<AnalyticsMetaInfo> getByParams(String analyticsId, long timeInMillis, String classifier) {
        List<Object> args = new ArrayList<>();
        String sql = "SELECT * FROM " + TABLE + " WHERE LAST_UPDATE > ?";
        args.add(timeInMillis);
        if (analyticsId != null) {
            sql += " AND analytics_id = ?";
            args.add(analyticsId);
        }
        if (classifier != null) {
            sql += " AND extra_info = ?";
            args.add(classifier);
        }

        return getJdbcTemplate().query(sql, rowMapper, args.toArray());
    }
}
