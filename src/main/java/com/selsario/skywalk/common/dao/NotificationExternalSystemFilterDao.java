/*
 * Maps the rows that decide SNMP and SMI-S forwarding per event between the table and
 * NotificationExternalSystemFilterDto, using the base DAO's template and loadAll. The row mapper
 * builds each DTO through its three-argument constructor, and getRecordMap regroups the full row
 * list by event code for lookups.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.db.NotificationExternalSystemFilterTableColumns;
import com.selsario.skywalk.common.dto.NotificationExternalSystemFilterDto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Which events go out to SNMP and SMI-S, one row per event code (seeded by the schema steps).
 */
@Repository
public class NotificationExternalSystemFilterDao extends
		JdbcBaseDao<NotificationExternalSystemFilterDto> implements NotificationExternalSystemFilterTableColumns {

	public static final String TABLE = "notification_external_system_filter";

	public NotificationExternalSystemFilterDao() {
		super(NotificationExternalSystemFilterDto.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	class MyRowMapper implements RowMapper<NotificationExternalSystemFilterDto> {
		@Override
		public NotificationExternalSystemFilterDto mapRow(ResultSet rs, int rowNum) throws SQLException {
			// Constructor arguments go event code, SNMP flag, SMI-S flag; a NULL flag column reads
			// as false.
			return new NotificationExternalSystemFilterDto(rs.getString(EVENT_CODE), rs.getBoolean(SNMP_ENABLED),
					rs.getBoolean(SMIS_ENABLED));
		}
	}

	@Override
	public NotificationExternalSystemFilterDto insert(NotificationExternalSystemFilterDto dto) {
		String sql = "INSERT INTO " + TABLE + " (" + EVENT_CODE + ", " + SNMP_ENABLED + ", " + SMIS_ENABLED + ") VALUES (?, ?, ?)";
		getSimpleJdbcTemplate().update(sql, dto.getEventCode(), dto.getSnmpEnabled(), dto.getSmisEnabled());
		return dto;
	}

	@Override
	public NotificationExternalSystemFilterDto update(NotificationExternalSystemFilterDto dto) {
		String sql = "UPDATE " + TABLE + " SET " + SNMP_ENABLED + " = ?, " + SMIS_ENABLED + " = ? WHERE " + EVENT_CODE + " = ?";
		// Only the two flags change, and the event code is the key, bound last for the WHERE. A
		// code with no row leaves the table as it is and raises no error.
		getSimpleJdbcTemplate().update(sql, dto.getSnmpEnabled(), dto.getSmisEnabled(), dto.getEventCode());
		return dto;
	}

	/**
	 * Throws EmptyResultDataAccessException when the event code has no row.
	 */
	public NotificationExternalSystemFilterDto getRecord(String eventCode) {
		String sql = "SELECT * FROM " + TABLE + " WHERE " + EVENT_CODE + " = ?";
		return getSimpleJdbcTemplate().queryForObject(sql, rowMapper, eventCode);
	}

	/**
	 * Every row, keyed by event code.
	 */
	public Map<String, NotificationExternalSystemFilterDto> getRecordMap() {
		// LinkedHashMap keeps the order loadAll returned. If two rows shared an event code, the
		// later one would replace the earlier, and an empty table gives an empty map.
		Map<String, NotificationExternalSystemFilterDto> map = new LinkedHashMap<String, NotificationExternalSystemFilterDto>();
		for (NotificationExternalSystemFilterDto dto : loadAll()) {
			map.put(dto.getEventCode(), dto);
		}
		return map;
	}
}
