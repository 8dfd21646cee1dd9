/*
 * Answers schema questions against an Apache Derby database by counting matching rows in its SYS
 * catalog tables through the supplied JdbcOperations. Each existence check rejects an empty
 * required name, upper-cases the names to match how Derby stores unquoted identifiers, and treats
 * a non-zero count as true; findTables instead returns the matching table names.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.util.StringUtil;

import java.util.Iterator;

import org.springframework.jdbc.core.JdbcOperations;

/**
 *
 * DerbyJdbcUtil class
 *
 */
public class DerbyJdbcUtil implements JdbcUtil {

	/**
	 * A null table throws NullPointerException at the length check, while an empty one gets
	 * IllegalArgumentException; upper-casing lets "users" find a table created unquoted as users.
	 */
	public boolean tableExists(JdbcOperations op, String table) {
		if (table.length() == 0) {
			throw new IllegalArgumentException("Table name must be a valid string.");
		}
		
		String sql = "select count(*) from SYS.SYSTABLES where TABLENAME = ?";
		return (op.queryForInt(sql, table.toUpperCase()) != 0);
	}
	
	public boolean columnExists(JdbcOperations op, String table, String column) {
		if (StringUtil.isEmpty(table)) {
			throw new IllegalArgumentException("Table name must be a valid string.");
		}
		
		if (StringUtil.isEmpty(column)) {
			throw new IllegalArgumentException("Column name must be a valid string.");
		}
		// The join on TABLEID = REFERENCEID counts the column only when it belongs to the named
		// table, not merely any table.
		String sql = "select count(*) from SYS.SYSTABLES t,SYS.SYSCOLUMNS c where t.TABLENAME = ? and c.COLUMNNAME = ? and t.TABLEID = c.REFERENCEID";
		return (op.queryForInt(sql, table.toUpperCase(), column.toUpperCase()) != 0);
	}
	
	public boolean indexExists(JdbcOperations op, String table_name, String index_name) {
		if (index_name == null || index_name.length() == 0) {
			throw new IllegalArgumentException("Index name must be a valid string.");
		}

		// Counts conglomerates flagged as indexes whose name equals the upper-cased index name.
		String sql = "select count(*) from SYS.SYSCONGLOMERATES " +
			     "where ISINDEX=true and CONGLOMERATENAME = ?";
		return op.queryForInt(sql, index_name.toUpperCase()) != 0;
	}

	/**
	 * Upper-casing leaves the wildcards % and _ intact, so "usr%" lists every table whose name
	 * starts with USR.
	 */
	@SuppressWarnings("unchecked")
	public Iterator findTables(JdbcOperations op, String like) {
		String sql = "select TABLENAME from SYS.SYSTABLES where TABLENAME like ?";
	    return op.queryForList(sql, String.class, like.toUpperCase()).iterator();
	}
	
	/**
	 * A count above zero means a constraint of that name is recorded for the named table;
	 * table_name must be non-null because it is upper-cased.
	 */
	@SuppressWarnings("rawtypes")
	public boolean doConstraintExist(JdbcOperations op, String table_name,
			String constraintName) {
		if (constraintName == null || constraintName.length() == 0) {
			throw new IllegalArgumentException(
					"Index name must be a valid string.");
		}

		String sql = "select count(*) from SYS.SYSTABLES t, SYS.sysconstraints c "
					+ "where t.TABLENAME = ? and c.CONSTRAINTNAME = ? and t.TABLEID = c.TABLEID";
		return op.queryForObject(sql, Integer.class, table_name.toUpperCase(), constraintName.toUpperCase()) > 0;
	}

}
