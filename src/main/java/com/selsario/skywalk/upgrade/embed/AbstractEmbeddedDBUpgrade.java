/*
 * Base for embedded-database upgrade steps that adds, on top of the inherited upgrade logic,
 * handles to a global database and to a storage pool, each filled in through its own setter. The
 * global query helpers read both globalJdbc and globalJdbcUtil, so those two setters must run
 * before any helper is called; if either field is unset, the helper ends in a
 * NullPointerException.
 */
package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.common.dao.JdbcUtil;
import com.selsario.skywalk.upgrade.AbstractDBUpgrade;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public abstract class AbstractEmbeddedDBUpgrade extends AbstractDBUpgrade
		implements EmbeddedDBUpgrade {
	protected SimpleJdbcTemplate globalJdbc;
	protected JdbcUtil globalJdbcUtil;
	protected String poolName;
	protected DataSource poolDatasource;
	protected EmbeddedUpgradeService embeddedUpgradeService;
	
	public void setPoolName(String poolName) {
		this.poolName=poolName;
	}

	public void setGlobalSimpleJdbcTemplate(SimpleJdbcTemplate template) {
		globalJdbc=template;
	}

	public void setPoolDatasource(DataSource poolDatasource) {
		this.poolDatasource=poolDatasource;
	}
	
	public void setGlobalJdbcUtil(JdbcUtil util) {
		this.globalJdbcUtil=util;
	}
	
	public void setEmbeddedUpgradeService(EmbeddedUpgradeService svc){
		this.embeddedUpgradeService=svc;
	}

	public boolean globalTableExists(String tableName) {
		return globalJdbcUtil.tableExists(globalJdbc.getJdbcOperations(), tableName);
	}

	public boolean globalIndexExists(String tableName, String indexName) {
		return globalJdbcUtil.indexExists(globalJdbc.getJdbcOperations(),tableName,indexName);
	}

	/**
	 * A missing table counts as not empty, so true means the table exists and holds zero rows. The
	 * name is placed into the SQL text as is, so it must be a bare table identifier.
	 */
	public boolean globalTableEmpty(String tableName) {
		if (globalTableExists(tableName)) {
			String sql = "SELECT COUNT(*) FROM " + tableName; 
			int count = globalJdbc.queryForInt(sql, new Object []{} );
			return (0 == count);
		} else {
			return false;
		}
	}
}
