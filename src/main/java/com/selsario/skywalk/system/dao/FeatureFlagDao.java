package com.selsario.skywalk.system.dao;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.system.FeatureFlag;

import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;
import org.springframework.stereotype.Repository;

/**
 * Data access object for feature_flag table, which stores feature state.
 */
@Repository
public class FeatureFlagDao {

	public FeatureFlagDao() {

	}

	private static final String TFEATURE_FLAG = "feature_flag";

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
	 * Get all feature flags
	 * @return A list of feature flags.
	 */
	public List<FeatureFlag> listFeatureFlags() {
		String sql = "SELECT id, name, enabled FROM feature_flag";
		JdbcTemplate template = jdbcSupport.getJdbcTemplate();
		return template.query(sql, (rs, i) -> {
			FeatureFlag flag = new FeatureFlag();
			flag.name = rs.getString("name");
			flag.enabled = rs.getBoolean("enabled");
			return flag;
		});
	}

	/**
	 * Check whether a feature flag is enabled in the feature_flag table.
	 *
	 * @param name the name of the feature
	 *
	 * @return the enabled state of the feature
	 */
	public Boolean isEnabled(String name) {
		String sql = "SELECT enabled FROM feature_flag WHERE name = ?";
		JdbcTemplate template = jdbcSupport.getJdbcTemplate();
		return template.queryForObject(sql, new Object[] { name }, Boolean.class);
	}

	/**
	 * Delete a feature flag by name
	 * @param name
	 */
	public void removeFeatureFlag(String name) {
		String sql = "DELETE FROM feature_flag WHERE name = ?";
		JdbcTemplate template = jdbcSupport.getJdbcTemplate();
		template.update(sql, new Object[] { name });
	}

	/**
	 * Enable a feature flag
	 *
	 * @param name the name of the feature
	 */
	public void enableFeature(String name) {
		modifyFeature(name, true);
	}

	/**
	 * disable a feature flag
	 *
	 * @param name the name of the feature
	 */
	public void disableFeature(String name) {
		modifyFeature(name, false);
	}

	/**
	 * inner method to enable or disable a feature flag
	 *
	 * @param name the name of the feature
	 * @param enable
	 */
	private void modifyFeature(String name, boolean enable) {

		JdbcTemplate template = jdbcSupport.getJdbcTemplate();

		try {
			String sql = "SELECT enabled FROM feature_flag WHERE name=?";
			template.queryForObject(sql, new Object[] { name }, Boolean.class); // Just see if the value exists, if not, exception
			sql = "UPDATE feature_flag SET enabled=? WHERE name=?";
			template.update(sql, new Object[] { enable, name });
		} catch (EmptyResultDataAccessException erdae) {
			String sql = "INSERT INTO feature_flag (name, enabled) VALUES (?,?)";
			template.update(sql, new Object[] { name, enable });
		}
	}
}
