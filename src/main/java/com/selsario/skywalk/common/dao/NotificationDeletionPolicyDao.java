/*
 * Reads and writes the notification deletion policy stored in the notification_deletion_policy
 * table. The inner row mapper turns a row into a policy DTO. update rewrites the table's policy
 * columns, and getRecord reads the first row back.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.db.NotificationDeletionPolicyTableColumns;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationDeletionPolicyDto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class NotificationDeletionPolicyDao extends
		JdbcBaseDao<NotificationDeletionPolicyDto> {

	public static final String TABLE = "notification_deletion_policy";

	public NotificationDeletionPolicyDao() {
		super(NotificationDeletionPolicyDto.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	/**
	 * ResultSet getInt gives 0 and getBoolean gives false for SQL NULL, so empty columns map to
	 * those values.
	 */
	class MyRowMapper implements RowMapper<NotificationDeletionPolicyDto> {
		@Override
		public NotificationDeletionPolicyDto mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			NotificationDeletionPolicyDto policy = new NotificationDeletionPolicyDto();

			policy.setAlertScheduleConstraint(rs
					.getInt(NotificationDeletionPolicyTableColumns.DELETION_SCHEDULE_CONSTRAINT));
			policy.setAlertScheduleValue(rs
					.getInt(NotificationDeletionPolicyTableColumns.DELETION_SCHEDULE_VALUE));
			policy.setDeleteNotifications(rs
					.getBoolean(NotificationDeletionPolicyTableColumns.IS_DELETE_NOTIFICATION));
			policy.setNotificationPriority(rs
					.getString(NotificationDeletionPolicyTableColumns.NOTIFICATION_PRIORITY));

			return policy;
		}
	}

	@Override
	public NotificationDeletionPolicyDto insert(
			NotificationDeletionPolicyDto policy) {
		return policy;
	}

	@Override
	public NotificationDeletionPolicyDto update(
			NotificationDeletionPolicyDto policy) {

		// There is no WHERE clause, so every row in the table receives these values; with
		// getRecord reading one row, the table is used as a single policy record.
		String sql = "UPDATE " + TABLE + " SET "
				+ NotificationDeletionPolicyTableColumns.IS_DELETE_NOTIFICATION
				+ "  = ? , "
				+ NotificationDeletionPolicyTableColumns.NOTIFICATION_PRIORITY
				+ "  = ? , "
				+ NotificationDeletionPolicyTableColumns.DELETION_SCHEDULE_CONSTRAINT
				+ "  = ? , "
				+ NotificationDeletionPolicyTableColumns.DELETION_SCHEDULE_VALUE
				+ "  = ?  ";

		// Order must match the SET list: delete flag, priority, schedule constraint, schedule
		// value.
		Object[] args = new Object[] { policy.getDeleteNotifications(),
				policy.getNotificationPriority(),
				policy.getAlertScheduleConstraint(),
				policy.getAlertScheduleValue() };
		getSimpleJdbcTemplate().update(sql, args);

		return policy;
	}

	public NotificationDeletionPolicyDto getRecord() {

		// No ORDER BY, so if several rows exist, the database decides which one comes first.
		String sql = "SELECT * FROM " + TABLE;
		List<NotificationDeletionPolicyDto> list = getJdbcTemplate().query(sql,
				rowMapper);
		// An empty table returns null.
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

}
