package com.selsario.skywalk.system.service;

import com.selsario.skywalk.project.dto.Pool;

public interface IDBService {

	/**
	 * Execute a SQL statement which is remote called by a Service.
	 *
	 * @param pool
	 * @param sql
	 * @return
	 */
	String executeSQL(Pool pool, String sql);

	/**
	 * Execute SQL method for all nodes for the system.  Any node should be able to
	 * execute the command.
	 *
	 * @param controllerNo
	 * @param sql
	 * @return
	 */
	String executePSQL(String controllerNo, String sql);
}
