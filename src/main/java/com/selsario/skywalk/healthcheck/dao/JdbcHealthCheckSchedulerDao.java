/*
 * JDBC access to the health_check_scheduler table. A nested row mapper rebuilds HCScheduler
 * objects, and the HCType enum is resolved by constant name. Inserts mark new rows active and
 * write the generated id back. Updates change type, category and email by id. getScheduleInfo
 * returns a single schedule.
 */
package com.selsario.skywalk.healthcheck.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.healthcheck.dto.HCScheduler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcHealthCheckSchedulerDao extends JdbcBaseDao<HCScheduler> implements HealthCheckSchedulerDao {
    public static final String TABLE = "health_check_scheduler";

    public JdbcHealthCheckSchedulerDao() {
        super(HCScheduler.class, TABLE);
        this.rowMapper = new HealthCheckSchedulerRowMapper();
    }

    class HealthCheckSchedulerRowMapper implements RowMapper<HCScheduler> {
        @Override
        public HCScheduler mapRow(final ResultSet rs, int rowNum) throws SQLException {
            HCScheduler hc = new HCScheduler();
            hc.setId(rs.getLong("id"));
            // valueOf needs the stored text to match an HCType constant name exactly; any other
            // value throws IllegalArgumentException and fails the query.
            hc.setHealthCheckType(HCScheduler.HCType.valueOf(rs.getString("health_check_type")));
            hc.setCategory(rs.getString("category"));
            hc.setEmailid(rs.getString("emailid"));
            return hc;
        }
    }

    @Override
    public HCScheduler update(HCScheduler entity) {
        // is_active is not part of the update, so it keeps the value set at insert.
        String sql = "UPDATE health_check_scheduler SET health_check_type = ?, category =?, emailid=? WHERE id = ? ";
        try {
            Object[] args = new Object[]{
                    entity.getHealthCheckType().getType(), entity.getCategory(), entity.getEmailid(), entity.getId()
            };

            getSimpleJdbcTemplate().update(sql, args);

        } catch (Exception e) {
            // Failures are logged with the entity id and rethrown unchecked with the cause
            // attached.
            logger.error("Unable to update the status for HCScheduler {}. ", entity.getId(), e);
            throw new RuntimeException("Unable to update HCScheduler " + entity.getId(), e);
        }
        return entity;
    }

    @Override
    public HCScheduler insert(HCScheduler entity) {
        logger.info("inside :-> ");
        try {
            MapSqlParameterSource msp = new MapSqlParameterSource();
            msp.addValue("health_check_type", entity.getHealthCheckType().getType());
            msp.addValue("category", entity.getCategory());
            msp.addValue("emailid", entity.getEmailid());
            // Every inserted schedule starts active; the row mapper does not read this column
            // back.
            msp.addValue("is_active", true);

            Number key = getSimpleJdbcInsert().executeAndReturnKey(msp);
            entity.setId(key.longValue());
            logger.info("Execute :-> " + key);

        } catch (Throwable e) {
            logger.error("Error ", e);
            throw new RuntimeException("Unable to insert HCScheduler", e);
        }
        return entity;
    }

    @Override
    public HCScheduler getScheduleInfo() {
        // With no WHERE or ORDER BY, the first row the database returns becomes the result,
        // whatever its is_active value; an empty table gives null.
        String sql = "SELECT * FROM health_check_scheduler";
        Object[] args = new Object[]{};
        List<HCScheduler> list = getSimpleJdbcTemplate().query(sql, this.rowMapper, args);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }


}
