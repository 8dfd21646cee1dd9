/*
 * Exposes database maintenance to remote clients: upgrading the main database and reading its
 * version through the upgrade manager, and running one raw SQL statement against a pool's data
 * source. executeSQL looks up the pool resource by name and returns either a rendered result table
 * or a fixed message, while executePSQL runs it locally or on the peer node depending on the
 * controller number.
 */
package com.selsario.skywalk.system.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.upgrade.DBUpgradeManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.derby.tools.JDBCDisplayUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("dbService")
@RemotingDestination
public class DBService extends BaseService implements IDBService {

	@Autowired
	private PoolResourceService poolResourceService;

	@Autowired
	private DBUpgradeManager dbUpgradeManager;

	@Autowired
	private ServiceManager serviceManager;

	/**
	 * Upgrade the main database.
	 * @return the new version of the database
	 * @throws Exception
	 */
	@Secured({ "method#db#update" })
	public String upgradeMainDatabase() throws Exception {
		// The upgrade runs before the version is read, so the returned version reflects the
		// completed upgrade.
		dbUpgradeManager.doUpgrade();
		return dbUpgradeManager.getDBVersion();
	}

	/**
	 * Get the version of the main database.
	 * @return the current version of the database
	 * @throws Exception
	 */
	@Secured({ "method#db#read" })
	public String getMainDatabaseVersion() throws Exception {
		return dbUpgradeManager.getDBVersion();
	}

	@AutoForward
	@Override
	@Secured({ "method#db#update" })
	public String executeSQL(Pool pool, String sql) {
		String poolName = pool.getPoolName();

		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		String output = "";
		Connection conn = null;
		Statement statement = null;
		try {
			DataSource source = poolResource.getDataSource();
			conn = source.getConnection();
			statement = conn.createStatement();
			// After trimming, one trailing semicolon is dropped, so " select 1; " becomes "select
			// 1".
			sql = sql.trim();
			if (sql.endsWith(";")) {
				sql = sql.substring(0, sql.length()-1);
			}
			// execute returns true only when the first result is a result set; that case is
			// rendered as a table, and any other statement yields the fixed message.
			boolean returnValue = statement.execute(sql);
			if (returnValue) {
				StringWriter result = new StringWriter();
				JDBCDisplayUtil.setMaxDisplayWidth(40);
				JDBCDisplayUtil.DisplayResults(new PrintWriter(result), statement, conn);
				output = result.toString();
			} else {
				output = "statement executed";
			}
		} catch (Exception e) {
			// Exception, throw ZebiException to front-end
			throw new ZebiException(e.getMessage());
		} finally {
			// Close the connection
			if (statement != null) {
				// Close failures are ignored so they cannot hide the returned output or an
				// exception already thrown; the statement closes before its connection.
				try {
					statement.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
		return output;
	}

	@Secured({ "method#db#update" })
	@Override
	public String executePSQL(String controllerNo, String sql) {
		if (getControllerNo().equals(controllerNo)) {
			// Both branches pass a fresh Pool, so the pool name is whatever a new Pool reports.
			return executeSQL(new Pool(), sql);
		}
		// A non-matching controller number sends the call to the peer's IDBService from the
		// service manager.
		return serviceManager.getPeerService(IDBService.class).executeSQL(new Pool(), sql);
	}
}
