/*
 * Stores per-account key/value preferences in the userpreference table, each row also carrying an
 * integer format code. Reads and updates find rows by the pair of key and account id rather than
 * by the row id. Insert obtains the generated id and sets it on the entity.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.security.dto.UserPreference;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcUserPreferenceDao extends JdbcBaseDao<UserPreference> implements UserPreferenceDao {

    public JdbcUserPreferenceDao() {
        super(UserPreference.class, "userpreference");
        // The mapper is set here so that getByKey and the inherited finders share the column
        // mapping.
        this.rowMapper = new UserPreferenceRowMapper();
    }

    class UserPreferenceRowMapper implements RowMapper<UserPreference> {
        @Override
        public UserPreference mapRow(ResultSet rs, int rowNum)
                throws SQLException {
            UserPreference userPreference = new UserPreference();
            userPreference.setId(rs.getLong("id"));
            userPreference.setKey(rs.getString("key"));
            userPreference.setValue(rs.getString("value"));
            // The owning account comes from the useraccount_id column.
            userPreference.setUserId(rs.getLong("useraccount_id"));
            userPreference.setFormat(rs.getInt("format"));
            return userPreference;
        }
    }

    @Override
    public UserPreference getByKey(String key, long userId) {
        String sql = "SELECT * FROM userpreference WHERE key = ? and useraccount_id = ?";
        // When several rows share the same key and account, the first one returned is used. When
        // none match, null is returned.
        List<UserPreference> list = getSimpleJdbcTemplate().query(sql,
                rowMapper, key, userId);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public UserPreference update(UserPreference entity) {
        // Matches on key and account, so the entity's id is not used. Only value and format are
        // changed.
        String sql = "UPDATE userpreference set value = ?, format = ? where key = ? and useraccount_id = ?";
        getSimpleJdbcTemplate().update(sql, entity.getValue(),
                entity.getFormat(), entity.getKey(), entity.getUserId());

        return entity;
    }

    @Override
    public UserPreference insert(UserPreference entity) {
        // The id is omitted so the database generates it, and the returned key is written back
        // onto the entity.
        Number key = getSimpleJdbcInsert().executeAndReturnKey(
                new MapSqlParameterSource().addValue("key", entity.getKey())
                        .addValue("value", entity.getValue())
                        .addValue("useraccount_id", entity.getUserId())
                        .addValue("format", entity.getFormat()));
        entity.setId(key.longValue());
        return entity;
    }
}
