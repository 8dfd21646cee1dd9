/*
 * Stores event thresholds keyed by the pair of event code and target, mapping them to
 * NotificationThresholdConfigurationDto through the base DAO's template. Reads, updates and single
 * deletes all match both key columns. deleteRecord matches only the target, so all of one target's
 * rows go together. The threshold value and scope are strings passed through unchanged.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.db.NotificationThresholdConfigTableColumns;
import com.selsario.skywalk.common.dto.NotificationThresholdConfigurationDto;
import com.selsario.skywalk.notificationSystem.events.common.NotificationThresholdKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Event thresholds, one row per event code and target. Each pool's embedded database has its own
 * table; PoolResource.getDao builds the DAO on that pool's data source.
 */
@Repository
public class NotificationThresholdConfigurationDao extends
		JdbcBaseDao<NotificationThresholdConfigurationDto> implements NotificationThresholdConfigTableColumns {

	public static final String TABLE = "notification_threshold_config";

	public NotificationThresholdConfigurationDao() {
		super(NotificationThresholdConfigurationDto.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	class MyRowMapper implements RowMapper<NotificationThresholdConfigurationDto> {
		@Override
		public NotificationThresholdConfigurationDto mapRow(ResultSet rs, int rowNum) throws SQLException {
			NotificationThresholdConfigurationDto dto = new NotificationThresholdConfigurationDto();
			dto.setEventCode(rs.getString(EVENT_CODE));
			dto.setEventTarget(rs.getString(EVENT_TARGET));
			// The EVENT_THRESHOLD column fills thresholdProperty; the names differ, and this
			// pairing has to match in insert and update too.
			dto.setThresholdProperty(rs.getString(EVENT_THRESHOLD));
			dto.setEventScope(rs.getString(EVENT_SCOPE));
			return dto;
		}
	}

	@Override
	public NotificationThresholdConfigurationDto insert(NotificationThresholdConfigurationDto dto) {
		String sql = "INSERT INTO " + TABLE + " (" + EVENT_CODE + ", " + EVENT_TARGET + ", " + EVENT_THRESHOLD + ", "
				+ EVENT_SCOPE + ") VALUES (?, ?, ?, ?)";
		// The arguments follow the column list: code, target, threshold, scope.
		getSimpleJdbcTemplate().update(sql, dto.getEventCode(), dto.getEventTarget(), dto.getThresholdProperty(),
				dto.getEventScope());
		return dto;
	}

	@Override
	public NotificationThresholdConfigurationDto update(NotificationThresholdConfigurationDto dto) {
		String sql = "UPDATE " + TABLE + " SET " + EVENT_THRESHOLD + " = ?, " + EVENT_SCOPE + " = ? WHERE "
				+ EVENT_CODE + " = ? AND " + EVENT_TARGET + " = ?";
		// The two key values go last, in WHERE order: code, then target. The update never changes
		// code or target, so re-keying a threshold takes a delete and an insert. A pair with no
		// row changes nothing.
		getSimpleJdbcTemplate().update(sql, dto.getThresholdProperty(), dto.getEventScope(), dto.getEventCode(),
				dto.getEventTarget());
		return dto;
	}

	/**
	 * Throws EmptyResultDataAccessException when there is no such row.
	 */
	public NotificationThresholdConfigurationDto getRecord(String eventCode, String eventTarget) {
		String sql = "SELECT * FROM " + TABLE + " WHERE " + EVENT_CODE + " = ? AND " + EVENT_TARGET + " = ?";
		// Spring's queryForObject also fails when the pair matches more than one row, so this
		// relies on each code and target pair being unique.
		return getSimpleJdbcTemplate().queryForObject(sql, rowMapper, eventCode, eventTarget);
	}

	public List<NotificationThresholdConfigurationDto> getRecordList() {
		return loadAll();
	}

	public void delete(NotificationThresholdKey key) {
		String sql = "DELETE FROM " + TABLE + " WHERE " + EVENT_CODE + " = ? AND " + EVENT_TARGET + " = ?";
		// The key's event key fills the code placeholder and its target entity fills the target
		// placeholder; a pair with no row deletes nothing and raises no error.
		getSimpleJdbcTemplate().update(sql, key.getEventKey(), key.getTargetEntity());
	}

	/**
	 * Removes every threshold of the target.
	 */
	public void deleteRecord(String eventTarget) {
		getSimpleJdbcTemplate().update("DELETE FROM " + TABLE + " WHERE " + EVENT_TARGET + " = ?", eventTarget);
	}
}
