/*
 * Extends Spring's SimpleDriverDataSource with an open/closed switch; while closed, getConnection
 * refuses new connections.
 */
package com.selsario.skywalk.common.dao;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jdbc.datasource.SimpleDriverDataSource;

public class SimpleDataSource extends SimpleDriverDataSource {
	
	public boolean closed = false;
	
	
	public void close() {
		closed = true;
	}
	
	public void open() {
		closed = false;
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		if (!closed){
			return super.getConnection();
		}
		// Connections already handed out are not affected; only new requests fail, with the URL in
		// the message.
		throw new SQLException("DataSource for " + getUrl() + " is closed");
	}
}
