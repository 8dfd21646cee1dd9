/*
 * Reads and writes the per-event exception rows, keyed by event code, through the JdbcBaseDao base
 * and its SimpleJdbcTemplate. MyRowMapper turns each result row into a DTO and is the mapper
 * getRecord hands to the template, so the constructor has to install it before any query runs.
 * insert and update bind the DTO's eight fields as positional parameters, and delete and
 * clearTable remove one row or all of them.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.db.NotificationExceptionsConfigurationTableColumns;
import com.selsario.skywalk.common.dto.NotificationExceptionsConfigurationDto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * The per-event exceptions to the global notification profile, one row per event code.
 */
@Repository
public class NotificationExceptionsConfigurationDao extends
		JdbcBaseDao<NotificationExceptionsConfigurationDto> implements NotificationExceptionsConfigurationTableColumns {

	public static final String TABLE = "notification_exceptions_config";

	public NotificationExceptionsConfigurationDao() {
		super(NotificationExceptionsConfigurationDto.class, TABLE);
		// Assigned here so that getRecord, which passes rowMapper to the template, has a mapper
		// that knows this table's columns.
		rowMapper = new MyRowMapper();
	}

	class MyRowMapper implements RowMapper<NotificationExceptionsConfigurationDto> {
		@Override
		public NotificationExceptionsConfigurationDto mapRow(ResultSet rs, int rowNum) throws SQLException {
			NotificationExceptionsConfigurationDto dto = new NotificationExceptionsConfigurationDto();
			dto.setEventCode(rs.getString(EVENT_CODE));
			// JDBC getBoolean yields false for a SQL NULL flag and the getDouble calls below yield
			// 0.0 for a NULL constraint, so missing values read back as off and zero rather than
			// null.
			dto.setSendEmail(rs.getBoolean(SEND_EMAIL));
			dto.setSendCallHome(rs.getBoolean(SEND_CALL_HOME));
			dto.setNeedAcknowledgement(rs.getBoolean(NEED_ACKNOWLEDGEMENT));
			dto.setEmailOccurrencePolicy(rs.getString(EMAIL_OCCURRENCE_POLICY));
			dto.setEmailOccurrenceConstraint(rs.getDouble(EMAIL_OCCURRENCE_CONSTRAINT));
			dto.setCallHomeOccurrencePolicy(rs.getString(CALL_HOME_OCCURRENCE_POLICY));
			dto.setCallHomeOccurrenceConstraint(rs.getDouble(CALL_HOME_OCCURRENCE_CONSTRAINT));
			return dto;
		}
	}

	@Override
	public NotificationExceptionsConfigurationDto insert(NotificationExceptionsConfigurationDto dto) {
		String sql = "INSERT INTO " + TABLE + " (" + EVENT_CODE + ", " + SEND_EMAIL + ", " + SEND_CALL_HOME + ", "
				+ NEED_ACKNOWLEDGEMENT + ", " + EMAIL_OCCURRENCE_POLICY + ", " + EMAIL_OCCURRENCE_CONSTRAINT + ", "
				+ CALL_HOME_OCCURRENCE_POLICY + ", " + CALL_HOME_OCCURRENCE_CONSTRAINT + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		// The arguments follow the column list in the same order; adding a column means changing
		// the list, this argument list and the count of placeholders together.
		getSimpleJdbcTemplate().update(sql, dto.getEventCode(), dto.getSendEmail(), dto.getSendCallHome(),
				dto.getNeedAcknowledgement(), dto.getEmailOccurrencePolicy(), dto.getEmailOccurrenceConstraint(),
				dto.getCallHomeOccurrencePolicy(), dto.getCallHomeOccurrenceConstraint());
		return dto;
	}

	@Override
	public NotificationExceptionsConfigurationDto update(NotificationExceptionsConfigurationDto dto) {
		String sql = "UPDATE " + TABLE + " SET " + SEND_EMAIL + " = ?, " + SEND_CALL_HOME + " = ?, "
				+ NEED_ACKNOWLEDGEMENT + " = ?, " + EMAIL_OCCURRENCE_POLICY + " = ?, " + EMAIL_OCCURRENCE_CONSTRAINT + " = ?, "
				+ CALL_HOME_OCCURRENCE_POLICY + " = ?, " + CALL_HOME_OCCURRENCE_CONSTRAINT + " = ? WHERE " + EVENT_CODE + " = ?";
		// The event code is bound last to match the WHERE placeholder. The affected-row count is
		// not checked, so a code with no row changes nothing and raises no error, and the DTO
		// comes back either way.
		getSimpleJdbcTemplate().update(sql, dto.getSendEmail(), dto.getSendCallHome(), dto.getNeedAcknowledgement(),
				dto.getEmailOccurrencePolicy(), dto.getEmailOccurrenceConstraint(), dto.getCallHomeOccurrencePolicy(),
				dto.getCallHomeOccurrenceConstraint(), dto.getEventCode());
		return dto;
	}

	/**
	 * Throws EmptyResultDataAccessException when the event code has no row.
	 */
	public NotificationExceptionsConfigurationDto getRecord(String eventCode) {
		String sql = "SELECT * FROM " + TABLE + " WHERE " + EVENT_CODE + " = ?";
		return getSimpleJdbcTemplate().queryForObject(sql, rowMapper, eventCode);
	}

	public List<NotificationExceptionsConfigurationDto> getRecordList() {
		return loadAll();
	}

	public void delete(String eventCode) {
		getSimpleJdbcTemplate().update("DELETE FROM " + TABLE + " WHERE " + EVENT_CODE + " = ?", eventCode);
	}

	public void clearTable() {
		// Deletes every row, leaving no event with an exception.
		getSimpleJdbcTemplate().update("DELETE FROM " + TABLE);
	}
}
