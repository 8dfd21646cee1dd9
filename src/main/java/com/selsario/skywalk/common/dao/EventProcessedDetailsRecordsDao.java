/*
 * Persists per-event notification bookkeeping in the event_processed_details table through Spring
 * JDBC helpers inherited from JdbcBaseDao. Rows are keyed by event code plus target entity, and a
 * null target is stored as the string "NULL" so that the equality tests in each WHERE clause can
 * match it; reads translate it back to null. The update methods record either a send time or a
 * skip count for email and call-home notifications, depending on the occurrence policy. Every
 * insert and update sets update_time, which deleteRecordByTime later uses to purge old rows.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.dto.EventProcessingDetailsDto;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrencePolicy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class EventProcessedDetailsRecordsDao extends JdbcBaseDao<EventProcessingDetailsDto> {

    private final Object MUTEX = new Object();
    /**
     * Sentinel stored in target_entity in place of a null target; the SQL comparison target_entity
     * = NULL matches no row, so binding this string keeps lookups, updates and deletes able to
     * find those rows.
     */
    private static final String NULL = "NULL";
    public static final String TABLE = "event_processed_details";

    public EventProcessedDetailsRecordsDao() {
        // The row mapper assigned here is the one getEventProcessingDetails hands to its query.
        super(EventProcessingDetailsDto.class, TABLE);
        rowMapper = new EventPrecessingDetailsRowMapper();
    }


    /**
     * Maps one row by column label; a SQL NULL in either skip-count column becomes 0 because
     * ResultSet.getInt returns 0 for NULL, and the "NULL" target sentinel is left as read.
     */
    private static class EventPrecessingDetailsRowMapper implements RowMapper<EventProcessingDetailsDto> {

        @Override
        public EventProcessingDetailsDto mapRow(ResultSet rs, int rowNum) throws SQLException {
            EventProcessingDetailsDto d = new EventProcessingDetailsDto();
            d.setEventCode(rs.getString("event_code"));
            d.setTargetEntity(rs.getString("target_entity"));
            d.setUpdateTime(rs.getTimestamp("update_time"));
            d.setEmailTime(rs.getTimestamp("email_time"));
            d.setEmailSkipCount(rs.getInt("email_skip_count"));
            d.setCallHomeTime(rs.getTimestamp("call_home_time"));
            d.setCallHomeSkipCount(rs.getInt("call_home_skip_count"));
            return d;
        }
    }

    @Override
    public EventProcessingDetailsDto update(EventProcessingDetailsDto d) {

            // Overwrites the update time, both send times and both skip counts of the row matching
            // the event code and target with the DTO's values, nulls included. When no row matches
            // nothing changes, and the DTO is still returned as given.
            Timestamp emailTime = d.getEmailTime();
            Integer emailSkipCount = d.getEmailSkipCount();
            Timestamp callHomeTime = d.getCallHomeTime();
            Integer callHomeSkipCount = d.getCallHomeSkipCount();
            String targetEntity = d.getTargetEntity();
            String eventCode = d.getEventCode();

            if (targetEntity == null) {
                targetEntity = NULL;
            }
            String sql = "UPDATE " + TABLE + " SET " +
                    "update_time  = ? , " +
                    "email_time  = ? , " + "email_skip_count  = ? , " +
                    "call_home_time  = ? , " + "call_home_skip_count  = ? " +
                    " " +
                    " WHERE " +
                    "event_code  = ? AND " +
                    "target_entity= ?";

            // The order must follow the placeholders: the five SET values first, then event_code
            // and target_entity for the WHERE clause.
            Object args[] = new Object[]{
                    d.getUpdateTime(),
                    emailTime,
                    emailSkipCount,
                    callHomeTime,
                    callHomeSkipCount,
                    eventCode,
                    targetEntity

            };

            getSimpleJdbcTemplate().update(sql, args);
            return d;

    }


    /**
     * Writes only the two skip counters and stamps update_time with the current clock time,
     * leaving email_time and call_home_time as stored; a DTO with email skip 3 and call-home skip
     * 0 sets exactly those two values.
     */
    public void updateSkipCount (EventProcessingDetailsDto d) {

        Integer emailSkipCount = d.getEmailSkipCount();

        Integer callHomeSkipCount = d.getCallHomeSkipCount();
        String targetEntity = d.getTargetEntity();
        String eventCode = d.getEventCode();

        if (targetEntity == null) {
            targetEntity = NULL;
        }

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        String sql = "UPDATE " + TABLE + " SET " +
                    "update_time  = ? , " +
                    "email_skip_count  = ? , " +
                    "call_home_skip_count  = ? " +
                    " WHERE " +
                    "event_code  = ? AND " +
                    "target_entity= ?";


        Object args[] = new Object[]{

                    timestamp,
                    emailSkipCount,
                    callHomeSkipCount,
                    eventCode,
                    targetEntity

            };

        getSimpleJdbcTemplate().update(sql, args);

    }


    @Override
    public EventProcessingDetailsDto insert(EventProcessingDetailsDto d) {
        // SimpleJdbcInsert binds the map values by column name, so each key below must equal a
        // column of the table. The DTO is returned as passed in; nothing is read back.
        String targetEntity = d.getTargetEntity();
        if (targetEntity == null) {
            targetEntity = NULL;
        }
        MapSqlParameterSource msp = new MapSqlParameterSource();
        msp.addValue("event_code", d.getEventCode());
        msp.addValue("target_entity", targetEntity);
        msp.addValue("update_time", d.getUpdateTime());
        msp.addValue("email_time", d.getEmailTime());
        msp.addValue("email_skip_count", d.getEmailSkipCount());
        msp.addValue("call_home_time", d.getCallHomeTime());
        msp.addValue("call_home_skip_count", d.getCallHomeSkipCount());
        getSimpleJdbcInsert().execute(msp);

        return d;

    }

    /**
     * Returns the first matching row, or null when there is none. A row stored with the sentinel
     * comes back with a null target, so callers never see "NULL".
     */
    public EventProcessingDetailsDto getEventProcessingDetails(String eventCode, String target) {
        if (target == null) {
            target = NULL;
        }
        String sql = "SELECT * FROM " + TABLE + " where event_code  = ? AND target_entity= ? ";
        Object args[] = new Object[]{eventCode, target};
        List<EventProcessingDetailsDto> list = getJdbcTemplate().query(sql, rowMapper, args);
        if (list.size() > 0) {
            EventProcessingDetailsDto processingDetailsDto = list.get(0);
            if (processingDetailsDto.getTargetEntity().equals(NULL)) {
                processingDetailsDto.setTargetEntity(null);
            }

            return processingDetailsDto;
        }
        return null;
    }

    /**
     * A null eventTarget is bound as "NULL", so it reaches the row stored with a null target.
     */
    public void updateEmailData(String eventCode, String eventTarget, Timestamp emailTime, Integer emailCount, NotificationOccurrencePolicy notificationOccurrencePolicy) {
        if (eventTarget == null) {
            eventTarget = NULL;
        }
        // With PER_FREQUENCY the given time goes into both update_time and email_time and the skip
        // count is untouched; any other policy keeps email_time, stores emailCount as the skip
        // count and sets update_time to now. A null policy throws NullPointerException here.
        if (notificationOccurrencePolicy.equals(NotificationOccurrencePolicy.PER_FREQUENCY)) {
            String sql = "UPDATE " + TABLE + " SET " +
                    "update_time  = ? , " +
                    "email_time  = ? " +
                    " WHERE " +
                    "event_code  = ? AND " +
                    "target_entity= ?";


            Object args[] = new Object[]{
                    emailTime,
                    emailTime,
                    eventCode,
                    eventTarget

            };

            getSimpleJdbcTemplate().update(sql, args);
        } else {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            String sql = "UPDATE " + TABLE + " SET " +
                    "update_time  = ? , " +
                    "email_skip_count  = ? " +
                    " WHERE " +
                    "event_code  = ? AND " +
                    "target_entity= ?";


            Object args[] = new Object[]{
                    timestamp,
                    emailCount,
                    eventCode,
                    eventTarget

            };

            getSimpleJdbcTemplate().update(sql, args);
        }

    }

    /**
     * Mirrors updateEmailData for the call-home columns: PER_FREQUENCY writes callHomeTimeStamp
     * into update_time and call_home_time, while other policies store callHomeSkipCount and stamp
     * update_time with the current time.
     */
    public void updateCallHomeData(String eventCode, String eventTarget, Timestamp callHomeTimeStamp, Integer callHomeSkipCount, NotificationOccurrencePolicy notificationOccurrencePolicy) {
        if (eventTarget == null) {
            eventTarget = NULL;
        }
        if (notificationOccurrencePolicy.equals(NotificationOccurrencePolicy.PER_FREQUENCY)) {
            String sql = "UPDATE " + TABLE + " SET " +
                    "update_time  = ? , call_home_time  = ? " +
                    " WHERE " +
                    "event_code  = ? AND " +
                    "target_entity= ?";


            Object args[] = new Object[]{
                    callHomeTimeStamp,
                    callHomeTimeStamp,
                    eventCode,
                    eventTarget

            };

            getSimpleJdbcTemplate().update(sql, args);
        } else {

            Timestamp timestamp = new Timestamp(System.currentTimeMillis());

            String sql = "UPDATE " + TABLE + " SET " +
                    "update_time  = ? , call_home_skip_count  = ? " +
                    " WHERE " +
                    "event_code  = ? AND " +
                    "target_entity= ?";


            Object args[] = new Object[]{
                    timestamp,
                    callHomeSkipCount,
                    eventCode,
                    eventTarget

            };

            getSimpleJdbcTemplate().update(sql, args);
        }
    }

    /**
     * Removes the row for one event code and target, with a null target matched through the
     * sentinel; deleting a row that does not exist changes nothing.
     */
    public void deleteRecordByEventCodeAndTarget (String eventCode, String eventTarget) {

        if (eventTarget == null) {
            eventTarget = NULL;
        }

        String sql = "DELETE FROM " +tableName + " WHERE " + "event_code" + " = ? and " + "target_entity" + " = ? ";

        Object params[] = new Object[]{eventCode, eventTarget};
        getSimpleJdbcTemplate().update(sql, params);

    }

    /**
     * Purges rows whose update_time is strictly earlier than the given timestamp; a row stamped at
     * exactly that instant is kept, and a row with a NULL update_time is never matched because the
     * comparison is unknown.
     */
    public void deleteRecordByTime (Timestamp timestamp) {

        String sql = "DELETE FROM " + tableName + " WHERE " + "update_time" + " < ? ";
        Object params[] = new Object[]{timestamp};

        getSimpleJdbcTemplate().update(sql, params);
    }



    /**
     * Empties the whole table with TRUNCATE, whatever the event code or target, instead of
     * deleting rows one condition at a time.
     */
    public void delete () {

        String sql = "TRUNCATE TABLE " + TABLE;
        getSimpleJdbcTemplate().update(sql, new Object[]{});
    }


}
