package com.selsario.skywalk.system.dao;

import com.selsario.skywalk.common.spring.Logging;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;
import org.springframework.stereotype.Repository;

/**
 * Data access object for skywalk_system_info table, which stores system properties.
 */
@Repository
public class SystemPropertyDao {

	public SystemPropertyDao() {

	}

	public static final String HA_PEER_HOST = "ha_peer_host";
	public static final String HA_PEER_NODE = "ha_peer_node";
	public static final String HA_LOCAL_NODE = "ha_local_node";

	public static final String HA_PEER_KVMIP = "ha_peer_kvmip";
	public static final String HA_CREATION_STATE = "ha_creation_state";

	public static final String HA_PEER_GUID = "peer.zebi.guid";

	public static final String MAINTENANCE_MODE = "maintenance_mode";
	public static final String MAINTENANCE_MODE_SET_TIME = "maintenance_mode_set_time";

	public static final String SUBSHARES_FEATURE = "subshares_feature";

	public static final String CONTROLLER_UUID = "controller_uuid";

	public static final String UPGRADE_DOWNLOAD_ENABLED = "upgrade_download_enabled";

	private static final String T_SYSTEM_INFO = "skywalk_system_info";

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
	 * Get value from the skywalk_system_info table.
	 *
	 * @param name the name of the property
	 *
	 * @return the value of the property
	 */
	private String getValue(String name) {
		String sql = "SELECT value FROM skywalk_system_info WHERE name = ?";
		JdbcTemplate template = jdbcSupport.getJdbcTemplate();
		return template.queryForObject(sql, new Object[] { name }, String.class);
	}

	/**
	 * Set value in the skywalk_system_info table.
	 *
	 * @param name the name of the property
	 * @param value the new value for the property
	 */
	private void setValue(String name, String value) {

		JdbcTemplate template = jdbcSupport.getJdbcTemplate();

		try {
			String sql = "SELECT value FROM skywalk_system_info WHERE name=?";
			template.queryForObject(sql, new Object[] { name }, String.class); // Just see if the value exists, if not, exception
			sql = "UPDATE skywalk_system_info SET value=? WHERE name=?";
			template.update(sql, new Object[] { value, name });
		} catch (EmptyResultDataAccessException erdae) {
			String sql = "INSERT INTO skywalk_system_info (name, value) VALUES (?,?)";
			template.update(sql, new Object[] { name, value });
		}
	}

	/**
	 * Get the property value from the table with exception encapsulated.
	 *
	 * @param name
	 * @return the value of the property, and empty value if exception happens
	 */
	public String getSystemProperty(String name) {
		String value = "";
		try {
			value = getValue(name);
		} catch (Exception e) {
			logger.debug("Unable to get property {} from system info table: {}", name, e.getMessage());
		}
		return value;
	}

	/**
	 * Set the property value into the table with exception encapsulated.
	 *
	 * @param name
	 * @param value
	 */
	public void setSystemProperty(String name, String value) {
		try {
			setValue(name, value);
		} catch (Exception e) {
			logger.debug("Unable to set property {} in system info table: {}", name, e.getMessage());
		}
	}

}
