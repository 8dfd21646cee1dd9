/*
 * Contract for embedded upgrade steps: the setters through which a caller supplies a step with its
 * global JDBC template and helper, its pool name and pool DataSource, and the upgrade service.
 */
package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.common.dao.JdbcUtil;
import com.selsario.skywalk.upgrade.DBUpgrade;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public interface EmbeddedDBUpgrade extends DBUpgrade {
	public void setGlobalSimpleJdbcTemplate(SimpleJdbcTemplate template);
	public void setGlobalJdbcUtil(JdbcUtil util);
	public void setPoolName(String poolName);
	public void setPoolDatasource(DataSource poolDatasource);
	public void setEmbeddedUpgradeService(EmbeddedUpgradeService svc);
}
