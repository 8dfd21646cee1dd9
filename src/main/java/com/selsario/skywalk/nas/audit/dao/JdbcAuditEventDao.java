package com.selsario.skywalk.nas.audit.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.nas.audit.dto.AuditEvent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/** provides methods to read {@code AuditEvent} entries. */
@Repository
public class JdbcAuditEventDao extends JdbcBaseDao<AuditEvent> {

	
	/**
	 * Column names are read by name, so a renamed column fails in mapRow with SQLException.
	 */
	private static final String TABLE = "nas_audit_event";
	
	// column names
	private static final String EVENT_ID_UI = "event_id_ui";
	private static final String EVENT_CODE = "event_code";
	private static final String EVENT_DESC = "event_desc";
	private static final String CATEGORY = "category";
	private static final String IS_DEFAULT_EVENT = "default_event";
	private static final String PROTOCOL = "protocol";
	
	/** Initializes {@code JdbcBaseDao} with  {@code AuditEvent.class} and the {@code nas_audit_event} table name 
	 * and {@code AuditEventRowMapper} as row mapper. */
	public JdbcAuditEventDao() {
		super(AuditEvent.class, "nas_audit_event");
		rowMapper = new AuditEventRowMapper();
		
	}

	/** uses to extract data from the given result set object to an AuditEvent object. */
	class AuditEventRowMapper implements RowMapper<AuditEvent> {

		@Override
		public AuditEvent mapRow(ResultSet rs, int rowNum) throws SQLException {
			AuditEvent event = new AuditEvent();
			event.setEventIdUI(rs.getString(EVENT_ID_UI));
			event.setEventCode(rs.getString(EVENT_CODE));
			event.setCategoryDesc(rs.getString(CATEGORY));
			event.setEventDesc(rs.getString(EVENT_DESC));
			event.setDefaultEvent(rs.getBoolean(IS_DEFAULT_EVENT));
			// A default event is always reported as configured. A non-default event stays
			// unconfigured here.
			if(event.isDefaultEvent()){
				event.setConfigured(true);
			}
			event.setProtocol(rs.getString(PROTOCOL));
			return event;
		}
	}

	/** always throws, updates are not allowed on this table */
	@Override
	public AuditEvent update(AuditEvent entity) {
		// This table is read-only through this DAO, so both update and insert always throw.
		throw new ZebiException("Update is not allowed in this table : "+tableName);
	}
	
	/** always throws, insertions are not allowed on this table */
	@Override
	public AuditEvent insert(AuditEvent entity) {
		throw new ZebiException("Insertion is not allowed in this table : "+tableName);
	}

	/** fetch all {@code AuditEvent} according to given protocol. */
	public List<AuditEvent> getAuditEventsForGivenProtocol(String protocol) {
		// The protocol is bound as a query parameter. Rows come back sorted by category.
		String sql = "SELECT * FROM "+ tableName + " where " + PROTOCOL + "=? ORDER BY " + CATEGORY;
		List<AuditEvent> entities = new ArrayList<AuditEvent>();
		try	{
			entities= getSimpleJdbcTemplate().query(sql, rowMapper, protocol);
		}
		catch (EmptyResultDataAccessException erdae)
		{
			logger.error(erdae.getMessage());
		} 
		return entities;
	}
	
}
