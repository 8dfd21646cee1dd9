/*
 * Stores email send records in the email_record table, with column names taken from
 * EmailRecordTableColumns. insert writes all five data columns and copies the generated key onto
 * the record. update rewrites time, sender and recipient on rows matched by event code and target
 * entity. getByEventCodeAndTarget returns the newest matching record after a given time, using the
 * inner row mapper.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.db.EmailRecordTableColumns;
import com.selsario.skywalk.common.dto.EmailRecordDto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcEmailRecordsDao extends
		JdbcBaseDao<EmailRecordDto> {
	
	private final Object MUTEX = new Object();
	
	public static final String TABLE = "email_record";

	
	public JdbcEmailRecordsDao() {
		super(EmailRecordDto.class, TABLE);
		rowMapper = new EmailRecordRowMapper();
	}

	class EmailRecordRowMapper implements RowMapper<EmailRecordDto> {
		@Override
		public EmailRecordDto mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			EmailRecordDto emailRecord = new EmailRecordDto();
			
			emailRecord.setId(rs.getLong("id"));
			emailRecord.setEmailTime(rs.getTimestamp("event_time"));
			emailRecord.setEventCode(rs.getString("event_code"));
			emailRecord.setTo(rs.getString("to_email"));
			emailRecord.setFrom(rs.getString("from_email"));
			
			return emailRecord;
		}
	}

	/**
	 * The match is on event code and target, so every row sharing that pair is updated and the id
	 * is ignored.
	 */
	@Override
	public EmailRecordDto update(EmailRecordDto emailRecord) {

		String sql = "UPDATE " + TABLE + " SET "
				+ EmailRecordTableColumns.EMAIL_TIME + "  = ? , "
				+ EmailRecordTableColumns.FROM + "  = ? , "
				+ EmailRecordTableColumns.TO + "  = ? WHERE "
				+ EmailRecordTableColumns.EVENT_CODE
				+ "  = ? AND "
				+ EmailRecordTableColumns.TARGET + "= ?";

		// Order must match the placeholders: time, from, to, then event code and target.
		Object[] args = new Object[] {
				emailRecord.getEmailTime(),				
				emailRecord.getFrom(), 
				emailRecord.getTo(),
				emailRecord.getEventCode(),
				emailRecord.getTargetEntity()};
		getSimpleJdbcTemplate().update(sql, args);

		return emailRecord;
	}

	@Override
	public EmailRecordDto insert(EmailRecordDto emailRecord) {

		MapSqlParameterSource msp = new MapSqlParameterSource();
		msp.addValue(EmailRecordTableColumns.EMAIL_TIME,
				emailRecord.getEmailTime());
		msp.addValue(EmailRecordTableColumns.EVENT_CODE,
				emailRecord.getEventCode());
		msp.addValue(EmailRecordTableColumns.FROM, emailRecord.getFrom());
		msp.addValue(EmailRecordTableColumns.TO, emailRecord.getTo());
		msp.addValue(EmailRecordTableColumns.TARGET,
				emailRecord.getTargetEntity());
		// The id column is left out and filled from the generated key.
		Number key = getSimpleJdbcInsert().executeAndReturnKey(msp);

		emailRecord.setId(key.longValue());

		return emailRecord;
	}

	/**
	 * Example: if rows with ids 3 and 7 both have a later event_time than ts and share the code
	 * and target, ORDER BY id desc LIMIT 1 returns id 7.
	 */
	public EmailRecordDto getByEventCodeAndTarget(Timestamp ts, String eventCode, String target) {
		String sql = "SELECT * FROM " + TABLE + " where "+EmailRecordTableColumns.EMAIL_TIME + " > ?" + " and " 
		+ EmailRecordTableColumns.EVENT_CODE + " = ? and "
		+ EmailRecordTableColumns.TARGET +" = ?"
				+" ORDER by ID desc LIMIT 1" ;
		Object[] args = new Object[] { ts, eventCode, target };
		List<EmailRecordDto> list = getJdbcTemplate().query(sql, rowMapper, args);
		// No match, including every record being at or before ts, returns null.
		if(list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

}
