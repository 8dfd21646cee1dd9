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
 * Data access object for skywalk_common_info table, which stores common system properties.
 */
@Repository
public class CommonPropertyDao {

	public CommonPropertyDao() {	}

	private static final String T_SYSTEM_INFO = "skywalk_common_info";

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
	 * Get the value from the skywalk_common_info table.
	 *
	 * @param name the name of the property
	 *
	 * @return the value of the property
	 */
	private String getValue(String name) {
		String sql = "SELECT value FROM skywalk_common_info WHERE name = ?";
		JdbcTemplate template = jdbcSupport.getJdbcTemplate();
		return template.queryForObject(sql, new Object[] { name }, String.class);
	}

	/**
	 * Set the value in the skywalk_common_info table.
	 *
	 * @param name the name of the property
	 * @param value the new value for the property
	 */
	private void setValue(String name, String value) {

		JdbcTemplate template = jdbcSupport.getJdbcTemplate();

		try {
			String sql = "SELECT value FROM skywalk_common_info WHERE name=?";
			template.queryForObject(sql, new Object[] { name }, String.class); // Just see if the value exists, if not, exception
			sql = "UPDATE skywalk_common_info SET value=? WHERE name=?";
			template.update(sql, new Object[] { value, name });
		} catch (EmptyResultDataAccessException erdae) {
			String sql = "INSERT INTO skywalk_common_info (name, value) VALUES (?,?)";
			template.update(sql, new Object[] { name, value });
		}
	}

	/**
	 * Get the property value from the table with exception encapsulated.
	 *
	 * @param name the name of the property
	 *
	 * @return the value of the property, and empty value if exception happens
	 */
	public String getSystemProperty(String name) {
		String value = "";
		try {
			value = getValue(name);
		} catch (Exception e) {
			logger.debug("Unable to get property {} from {} table: {}", new Object[] {name, T_SYSTEM_INFO ,e.getMessage()});
		}
		return value;
	}

	/**
	 * Set the property value into the table with exception encapsulated.
	 *
	 * @param name the name of the property
	 * @param value the new value of the property
	 */
	public void setSystemProperty(String name, String value) {
		try {
			setValue(name, value);
		} catch (Exception e) {
			logger.debug("Unable to set property {} in {} table: {}", new Object[] {name, T_SYSTEM_INFO, e.getMessage()});
		}
	}

	/**
	 * Delete the property from the table.
	 *
	 * @param name the name of the property
	 */
	public void deleteSystemProperty(String name) {
		String sql = "DELETE FROM skywalk_common_info WHERE name = ?";
		JdbcTemplate template = jdbcSupport.getJdbcTemplate();
		template.update(sql, new Object[] { name });
	}

}
