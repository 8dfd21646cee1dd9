/*
 * Stores the notification profiles keyed by profile name and picks the active one, mapping rows to
 * NotificationGlobalConfigurationDto through the base DAO's template. Each profile carries
 * separate email and call-home switches, priorities, occurrence policies and constraints. insert
 * and update bind ten values each, with IS_ENABLED handled like any other column, so switching the
 * active profile means updating the enabled flag on the profiles involved.
 * getActiveGlobalConfiguration then reads whichever row has the flag set.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.db.NotificationGlobalConfigTableColumns;
import com.selsario.skywalk.common.dto.NotificationGlobalConfigurationDto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * The notification profiles ("Default", "Custom"), one row per profile name; the enabled one is
 * the active profile.
 */
@Repository
public class NotificationGlobalConfigurationDao extends
		JdbcBaseDao<NotificationGlobalConfigurationDto> implements NotificationGlobalConfigTableColumns {

	public static final String TABLE = "notification_global_config";

	public NotificationGlobalConfigurationDao() {
		super(NotificationGlobalConfigurationDto.class, TABLE);
		// getRecord and getActiveGlobalConfiguration both pass this mapper to the template, so it
		// must be set here.
		rowMapper = new MyRowMapper();
	}

	class MyRowMapper implements RowMapper<NotificationGlobalConfigurationDto> {
		@Override
		public NotificationGlobalConfigurationDto mapRow(ResultSet rs, int rowNum) throws SQLException {
			NotificationGlobalConfigurationDto dto = new NotificationGlobalConfigurationDto();
			dto.setProfileName(rs.getString(PROFILE_NAME));
			// IS_ENABLED becomes profileEnabled, the flag that marks the active profile; this and
			// the two channel switches read false when the column is NULL, and the constraints
			// read 0.0.
			dto.setProfileEnabled(rs.getBoolean(IS_ENABLED));
			dto.setEmailEnabled(rs.getBoolean(EMAIL_ENABLED));
			dto.setCallHomeEnabled(rs.getBoolean(CALL_HOME_ENABLED));
			dto.setEmailSendPriority(rs.getString(EMAIL_SEND_PRIORITY));
			dto.setEmailOccurrencePolicy(rs.getString(EMAIL_OCCURRENCE_POLICY));
			dto.setEmailOccurrenceConstraint(rs.getDouble(EMAIL_OCCURRENCE_CONSTRAINT));
			dto.setCallHomePriority(rs.getString(CALL_HOME_HANDLING_PRIORITY));
			dto.setCallHomeOccurrencePolicy(rs.getString(CALL_HOME_OCCURRENCE_POLICY));
			dto.setCallHomeOccurrenceConstraint(rs.getDouble(CALL_HOME_OCCURRENCE_CONSTRAINT));
			return dto;
		}
	}

	@Override
	public NotificationGlobalConfigurationDto insert(NotificationGlobalConfigurationDto dto) {
		String sql = "INSERT INTO " + TABLE + " (" + PROFILE_NAME + ", " + EMAIL_ENABLED + ", " + CALL_HOME_ENABLED + ", "
				+ EMAIL_SEND_PRIORITY + ", " + EMAIL_OCCURRENCE_POLICY + ", " + EMAIL_OCCURRENCE_CONSTRAINT + ", "
				+ CALL_HOME_HANDLING_PRIORITY + ", " + CALL_HOME_OCCURRENCE_POLICY + ", " + CALL_HOME_OCCURRENCE_CONSTRAINT + ", "
				+ IS_ENABLED + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// IS_ENABLED is the last column and getProfileEnabled the last argument; the other nine
		// arguments follow the column list in order.
		getSimpleJdbcTemplate().update(sql, dto.getProfileName(), dto.getEmailEnabled(), dto.getCallHomeEnabled(),
				dto.getEmailSendPriority(), dto.getEmailOccurrencePolicy(), dto.getEmailOccurrenceConstraint(),
				dto.getCallHomePriority(), dto.getCallHomeOccurrencePolicy(), dto.getCallHomeOccurrenceConstraint(),
				dto.getProfileEnabled());
		return dto;
	}

	@Override
	public NotificationGlobalConfigurationDto update(NotificationGlobalConfigurationDto dto) {
		String sql = "UPDATE " + TABLE + " SET " + EMAIL_ENABLED + " = ?, " + CALL_HOME_ENABLED + " = ?, "
				+ EMAIL_SEND_PRIORITY + " = ?, " + EMAIL_OCCURRENCE_POLICY + " = ?, " + EMAIL_OCCURRENCE_CONSTRAINT + " = ?, "
				+ CALL_HOME_HANDLING_PRIORITY + " = ?, " + CALL_HOME_OCCURRENCE_POLICY + " = ?, " + CALL_HOME_OCCURRENCE_CONSTRAINT + " = ?, "
				+ IS_ENABLED + " = ? WHERE " + PROFILE_NAME + " = ?";
		// The profile name is the key and is bound last; the nine values before it match the SET
		// columns in order. A name with no row changes nothing and raises no error.
		getSimpleJdbcTemplate().update(sql, dto.getEmailEnabled(), dto.getCallHomeEnabled(), dto.getEmailSendPriority(),
				dto.getEmailOccurrencePolicy(), dto.getEmailOccurrenceConstraint(), dto.getCallHomePriority(),
				dto.getCallHomeOccurrencePolicy(), dto.getCallHomeOccurrenceConstraint(), dto.getProfileEnabled(),
				dto.getProfileName());
		return dto;
	}

	/**
	 * Throws EmptyResultDataAccessException when the profile has no row.
	 */
	public NotificationGlobalConfigurationDto getRecord(String profileName) {
		String sql = "SELECT * FROM " + TABLE + " WHERE " + PROFILE_NAME + " = ?";
		return getSimpleJdbcTemplate().queryForObject(sql, rowMapper, profileName);
	}

	public List<NotificationGlobalConfigurationDto> getRecordList() {
		// Every profile row, as loaded by the base class.
		return loadAll();
	}

	/**
	 * The enabled profile; the first by name if several are, null if none is.
	 */
	public NotificationGlobalConfigurationDto getActiveGlobalConfiguration() {
		String sql = "SELECT * FROM " + TABLE + " WHERE " + IS_ENABLED + " = ? ORDER BY " + PROFILE_NAME;
		// Binds true to the IS_ENABLED placeholder. Example: with both "Custom" and "Default"
		// enabled, ordinary alphabetical ordering puts "Custom" first, so it is returned. With
		// neither enabled the list is empty and the method returns null, which callers have to
		// handle.
		List<NotificationGlobalConfigurationDto> list = getSimpleJdbcTemplate().query(sql, rowMapper, true);
		return list.isEmpty() ? null : list.get(0);
	}
}
