/*
 * Answers the same schema questions for HSQLDB by counting rows in its information_schema views
 * through the supplied JdbcOperations. Names are bound as given, except the column name in
 * columnExists, so callers must supply them in the stored case, which HSQLDB makes upper case for
 * unquoted identifiers. An empty required name is rejected with IllegalArgumentException, and a
 * non-zero count means the object exists.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.util.StringUtil;

import java.util.Iterator;

import org.springframework.jdbc.core.JdbcOperations;

/**
 *
 * HsqlJdbcUtil class
 *
 */
public class HsqlJdbcUtil implements JdbcUtil {

	/**
	 * A null table throws NullPointerException at the length check instead of
	 * IllegalArgumentException.
	 */
	public boolean tableExists(JdbcOperations op, String table) {
		if (table.length() == 0) {
			throw new IllegalArgumentException("Table name must be a valid string.");
		}
		
		String sql = "select count(*) from information_schema.system_tables where table_name = ?";
		return op.queryForInt(sql, table) != 0;
	}

	public boolean columnExists(JdbcOperations op, String table, String column) {
		if (StringUtil.isEmpty(table)) {
			throw new IllegalArgumentException("Table name must be a valid string.");
		}
		
		if (StringUtil.isEmpty(column)) {
			throw new IllegalArgumentException("Column name must be a valid string.");
		}
		
		String sql = "select count(*) from information_schema.columns where table_name=? and column_name=?";
		// Only the column name is upper-cased. The table name must match the stored case.
		return op.queryForInt(sql, table, column.toUpperCase()) != 0;
	}

	/**
	 * Searches system_indexes by index name alone and without upper-casing, so "idx_a" does not
	 * find an index stored as IDX_A.
	 */
	public boolean indexExists(JdbcOperations op, String table_name, String index_name) {
		if (index_name == null || index_name.length() == 0) {
			throw new IllegalArgumentException("Index name must be a valid string.");
		}

		String sql = "select count(*) from information_schema.system_indexes " +
			     "where index_name = ?";
		return op.queryForInt(sql, index_name) != 0;
	}

	/**
	 * The LIKE pattern is bound unchanged, wildcards included, and the matching table names come
	 * back as strings in an iterator.
	 */
	@SuppressWarnings("unchecked")
	public Iterator findTables(JdbcOperations op, String like) {
		String sql = "select table_name from information_schema.system_tables where table_name like ?";
	    return op.queryForList(sql, String.class, like).iterator();
	}
	
	/**
	 * Constraint existence is answered from system_indexes, so a constraint is found only when an
	 * index carries the same name.
	 */
	@SuppressWarnings("rawtypes")
	public boolean doConstraintExist(JdbcOperations op, String table_name,
			String constraintName) {
		if (constraintName == null || constraintName.length() == 0) {
			throw new IllegalArgumentException(
					"Index name must be a valid string.");
		}

		String sql = "select count(*) from information_schema.system_indexes " +
			     	"where index_name = ?";
		return op.queryForInt(sql, constraintName) > 0;
	}

}
