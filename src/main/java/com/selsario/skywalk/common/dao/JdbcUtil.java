/*
 * Declares schema checks run through a supplied JdbcOperations: whether a table, index, column or
 * constraint exists, and which tables match a wildcard.
 */
package com.selsario.skywalk.common.dao;

import java.util.Iterator;

import org.springframework.jdbc.core.JdbcOperations;

public interface JdbcUtil {
	boolean tableExists(JdbcOperations jdbcOperations, String tableSqlToCheck);

	boolean indexExists(JdbcOperations jdbcOperations, String tableSqlToCheck,
			String indexNameToCheck);

	boolean columnExists(JdbcOperations jdbcOperations, String tableSqlToCheck,
			String columnNameToCheck);

	/**
	 * Returns a raw Iterator, so the element type is not fixed here.
	 */
	Iterator findTables(JdbcOperations jdbcOperations, String wildcard);

	boolean doConstraintExist(JdbcOperations jdbcOperations, String tableName,
			String constraintName);
}
