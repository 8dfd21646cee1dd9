/*
 * Checks whether tables, columns, indexes and constraints exist in the connection's current schema
 * using count queries through JdbcOperations, and moves whole tables as text. exportTables reads
 * every row of each table with plain JDBC and builds one encoded dump per table. importTables
 * reverses that, deleting and re-inserting rows inside a single transaction. Both dump methods
 * rely on the NULL marker and the encode helper, so a change to the format on one side must be
 * made on the other too.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.dto.Table;
import com.selsario.skywalk.common.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcOperations;

/**
 *
 * PgJdbcUtil class: the schema lookups for PostgreSQL, and the table dumps the CCR copies
 * between the controllers. A dump is Base64 text (so it holds no ':'); inside it, the first line
 * names the columns and every other line is a row, values tab-separated, each value Base64 of
 * its text, null as "\N" and byte arrays as the given marker (in brackets, e.g. "[B]") followed
 * by Base64 of the bytes.
 *
 */
public class PgJdbcUtil implements JdbcUtil {

	private static final Logger logger = LoggerFactory.getLogger(PgJdbcUtil.class);
	/**
	 * A backslash is not in the Base64 alphabet, so this marker can never equal an encoded value.
	 */
	private static final String NULL = "\\N";

	public boolean tableExists(JdbcOperations op, String table) {
		// An empty name throws here; a null name fails with NullPointerException on the length
		// call.
		if (table.length() == 0) {
			throw new IllegalArgumentException("Table name must be a valid string.");
		}
		String sql = "select count(*) from information_schema.tables where table_schema = current_schema() and table_name = ?";
		// Names are lowercased because PostgreSQL stores unquoted identifiers in lowercase in
		// information_schema, so "Users" matches users.
		return op.queryForInt(sql, table.toLowerCase()) != 0;
	}

	public boolean columnExists(JdbcOperations op, String table, String column) {
		if (StringUtil.isEmpty(table)) {
			throw new IllegalArgumentException("Table name must be a valid string.");
		}
		if (StringUtil.isEmpty(column)) {
			throw new IllegalArgumentException("Column name must be a valid string.");
		}
		String sql = "select count(*) from information_schema.columns where table_schema = current_schema() and table_name = ? and column_name = ?";
		return op.queryForInt(sql, table.toLowerCase(), column.toLowerCase()) != 0;
	}

	public boolean indexExists(JdbcOperations op, String table_name, String index_name) {
		if (index_name == null || index_name.length() == 0) {
			throw new IllegalArgumentException("Index name must be a valid string.");
		}
		String sql = "select count(*) from pg_indexes where schemaname = current_schema() and indexname = ?";
		return op.queryForInt(sql, index_name.toLowerCase()) != 0;
	}

	@SuppressWarnings("rawtypes")
	public Iterator findTables(JdbcOperations op, String like) {
		String sql = "select table_name from information_schema.tables where table_schema = current_schema() and table_name like ?";
		// like is a SQL LIKE pattern and is lowercased before binding, so "USR%" finds
		// usr_account.
		return op.queryForList(sql, String.class, like.toLowerCase()).iterator();
	}

	public boolean doConstraintExist(JdbcOperations op, String table_name, String constraintName) {
		if (constraintName == null || constraintName.length() == 0) {
			throw new IllegalArgumentException("Index name must be a valid string.");
		}
		String sql = "select count(*) from information_schema.table_constraints "
				+ "where table_schema = current_schema() and table_name = ? and constraint_name = ?";
		return op.queryForInt(sql, table_name.toLowerCase(), constraintName.toLowerCase()) > 0;
	}

	/**
	 * Dumps each named table, in order; binaryMarker prefixes byte array values. An empty name
	 * gives an empty dump.
	 */
	public List<String> exportTables(DataSource dataSource, String[] tables, String binaryMarker) throws Exception {
		List<String> result = new ArrayList<String>();
		Connection con = dataSource.getConnection();
		try {
			for (String table : tables) {
				// The empty entry keeps the result aligned with the tables array, with one dump
				// per index.
				if (table.length() == 0) {
					result.add("");
					continue;
				}
				StringBuilder sb = new StringBuilder();
				Statement st = con.createStatement();
				try {
					ResultSet rs = st.executeQuery("select * from " + table);
					ResultSetMetaData md = rs.getMetaData();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						sb.append(i > 1 ? "\t" : "").append(md.getColumnName(i));
					}
					while (rs.next()) {
						// The newline goes before each row, so a dump never ends in one, and a
						// table with no rows is just the header.
						sb.append('\n');
						for (int i = 1; i <= md.getColumnCount(); i++) {
							Object value = rs.getObject(i);
							String text;
							if (value == null) {
								text = NULL;
							} else if (value instanceof byte[]) {
								text = binaryMarker + encode((byte[]) value);
							} else {
								// Other values go through getString, so they travel in the
								// driver's text form and the server parses them back on import.
								text = encode(rs.getString(i).getBytes(StandardCharsets.UTF_8));
							}
							sb.append(i > 1 ? "\t" : "").append(text);
						}
					}
				} finally {
					st.close();
				}
				result.add(encode(sb.toString().getBytes(StandardCharsets.UTF_8)));
			}
		} finally {
			con.close();
		}
		return result;
	}

	/**
	 * Replaces the rows of each table by the rows of its dump, all tables in one transaction.
	 * Returns 0 on success, 1 on failure (nothing is changed then).
	 */
	public int importTables(DataSource dataSource, List<Table> tables) {
		Connection con = null;
		try {
			con = dataSource.getConnection();
			// With auto-commit off, every delete and insert waits for the commit at the end, and
			// the catch rolls them all back.
			con.setAutoCommit(false);
			for (Table table : tables) {
				// Tables with no name or no data are skipped, so the empty dumps that exportTables
				// makes for empty names leave those tables untouched.
				if (StringUtil.isEmpty(table.getTableName()) || StringUtil.isEmpty(table.getTableData())) {
					continue;
				}
				String[] lines = new String(Base64.getDecoder().decode(table.getTableData()), StandardCharsets.UTF_8).split("\n", -1);
				String[] columns = lines[0].split("\t", -1);
				Statement st = con.createStatement();
				try {
					st.executeUpdate("delete from " + table.getTableName());
				} finally {
					st.close();
				}
				// Columns are listed in header order, so placeholder i + 1 matches the i-th value
				// of each row.
				StringBuilder sql = new StringBuilder("insert into ").append(table.getTableName()).append(" (");
				StringBuilder marks = new StringBuilder();
				for (int i = 0; i < columns.length; i++) {
					sql.append(i > 0 ? ", " : "").append(columns[i]);
					marks.append(i > 0 ? ", ?" : "?");
				}
				sql.append(") values (").append(marks).append(")");
				PreparedStatement ps = con.prepareStatement(sql.toString());
				try {
					for (int l = 1; l < lines.length; l++) {
						// The limit -1 keeps empty trailing fields, so "a\t" splits into ["a", ""]
						// and an empty value is not lost.
						String[] values = lines[l].split("\t", -1);
						for (int i = 0; i < values.length; i++) {
							if (NULL.equals(values[i])) {
								ps.setNull(i + 1, Types.NULL);
							} else if (values[i].startsWith("[")) {
								ps.setBytes(i + 1, Base64.getDecoder().decode(values[i].substring(values[i].indexOf(']') + 1)));
							} else {
								// sent untyped, so the server converts the text to the column's type
								ps.setObject(i + 1, new String(Base64.getDecoder().decode(values[i]), StandardCharsets.UTF_8), Types.OTHER);
							}
						}
						// A row whose value count differs from the column count fails here and
						// rolls back the whole import.
						ps.executeUpdate();
					}
				} finally {
					ps.close();
				}
				// Only a column named exactly "id" counts. With false, the next nextval returns
				// MAX(id) + 1 itself: a highest imported id of 41 gives 42, and an empty table
				// gives 1.
				if (Arrays.asList(columns).contains("id")) {
					// the id sequence continues after the imported ids
					ps = con.prepareStatement("SELECT setval(pg_get_serial_sequence(?, 'id'), "
							+ "(SELECT COALESCE(MAX(id), 0) + 1 FROM " + table.getTableName() + "), false)");
					try {
						ps.setString(1, table.getTableName());
						ps.executeQuery().close();
					} finally {
						ps.close();
					}
				}
			}
			con.commit();
			return 0;
		} catch (Exception e) {
			logger.error("Failed to import tables: " + e.getMessage());
			if (con != null) {
				try {
					con.rollback();
				} catch (Exception re) {}
			}
			return 1;
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (Exception ce) {}
			}
		}
	}

	/**
	 * The basic encoder adds no line breaks, which leaves newline and tab free to separate rows
	 * and values.
	 */
	private static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
