/*
 * Contract for one schema step: inject the JDBC template, JdbcUtil and the previous version, then
 * call upgrade(). getUpgradableVersions lists the accepted starting versions.
 */
package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.common.dao.JdbcUtil;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public interface DBUpgrade {
	public void upgrade();
	public void restore();
	public void setSimpleJdbcTemplate(SimpleJdbcTemplate jdbc);
	public void setJdbcutil(JdbcUtil jdbcUtil);
	public String [] getUpgradableVersions( );
	public void setPreviousVersion( String previousVersion );
}
