package com.selsario.skywalk.system.dao;

import com.selsario.skywalk.common.spring.Logging;

import java.sql.Timestamp;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;
import org.springframework.stereotype.Repository;

/**
 * Data access object for system_event_time table, which stores the times of system events.
 */
@Repository
public class SystemEventTimeDao {

	public SystemEventTimeDao() {

	}

	public static final String PEER_NODE_LAST_DOWNTIME_ALERT = "peer_node_last_downtime_alert";
	public static final String PEER_ZEBI_LAST_DOWNTIME_ALERT = "peer_zebi_last_downtime_alert";

	private static final String T_SYSTEM_EVENT_TIME = "system_event_time";

	@Logging
	private Logger logger;

	private SimpleJdbcDaoSupport jdbcSupport;

	@Required
	@Autowired
	public void setDataSource(DataSource dataSource) {
		jdbcSupport = new SimpleJdbcDaoSupport();
		jdbcSupport.setDataSource(dataSource);
	}

	/**
	 * Get the event time from the system_event_time table.
	 *
	 * @param name the name of the event
	 *
	 * @return the time of the event
	 */
	private Timestamp getEventTime(String name) {
		String sql = "SELECT event_time FROM system_event_time WHERE event_name = ?";
		JdbcTemplate template = jdbcSupport.getJdbcTemplate();
		return template.queryForObject(sql, new Object[] { name }, Timestamp.class);
	}

	/**
	 * Set the event time in the system_event_time table.
	 *
	 * @param name the name of the event
	 * @param t the new time for the event
	 * @param desc the description of the event
	 */
	private void setEventTime(String name, Timestamp t, String desc) {

		JdbcTemplate template = jdbcSupport.getJdbcTemplate();

		try {
			String sql = "SELECT event_time FROM system_event_time WHERE event_name=?";
			template.queryForObject(sql, new Object[] { name }, Timestamp.class); // Just see if the value exists, if not, exception
			sql = "UPDATE system_event_time SET event_time=?, event_desc=? WHERE event_name=?";
			template.update(sql, new Object[] { t, desc, name });
		} catch (EmptyResultDataAccessException erdae) {
			String sql = "INSERT INTO system_event_time (event_name, event_time, event_desc) VALUES (?,?,?)";
			template.update(sql, new Object[] { name, t, desc });
		}
	}

	/**
	 * Get the event time from the table with exception encapsulated.
	 *
	 * @param name
	 * @return the time of the event, and null if exception happens
	 */
	public Timestamp getSystemEventTime(String name) {
		Timestamp value = null;
		try {
			value = getEventTime(name);
		} catch (Exception e) {
			logger.debug("Unable to get property {} from system info table: {}", name, e.getMessage());
		}
		return value;
	}

	/**
	 * Set the event time into the table with exception encapsulated.
	 *
	 * @param name
	 * @param value
	 */
	public void setSystemEventTime(String name, Timestamp value) {
		try {
			setEventTime(name, value, null);
		} catch (Exception e) {
			logger.debug("Unable to set property {} in system info table: {}", name, e.getMessage());
		}
	}

	/**
	 * Set the event time and add some information about the event
	 * @param name
	 * @param value
	 * @param desc
	 */
	public void setSystemEventTime(String name, Timestamp value, String desc) {
		try {
			setEventTime(name, value, desc);
		} catch (Exception e) {
			logger.debug("Unable to set property {} in system info table: {}", name, e.getMessage());
		}
	}
}
