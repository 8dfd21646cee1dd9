/*
 * Maps SNMP object names to integer indexes, one row per name, in a table whose name each subclass
 * passes in. insert and findNextIndex both depend on findIndexByObjectName returning -1 for an
 * unknown name. All methods are synchronized on the instance, so the existence check and the
 * insert or MAX query that follow it are not interleaved with other calls on the same DAO.
 */
package com.selsario.skywalk.snmp.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.snmp.dto.SnmpObjectMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public abstract class JdbcSnmpObjectMapDao extends JdbcBaseDao<SnmpObjectMap> implements SnmpObjectMapDao {

	private static final String OBJECT_NAME = "object_name";
	private static final String OBJECT_INDEX = "object_index";
	/**
	 * Table name used to build SQL; the same value is handed to JdbcBaseDao.
	 */
	private String table = "";

	public JdbcSnmpObjectMapDao(final String table) {
		super(SnmpObjectMap.class, table);
		this.table = table;
		this.rowMapper = new MyRowMapper();
	}

	class MyRowMapper implements RowMapper<SnmpObjectMap> {

		@Override
		public SnmpObjectMap mapRow(final ResultSet rs, final int rowNum) throws SQLException {
			final SnmpObjectMap objMap = new SnmpObjectMap();
			objMap.setObjectName(rs.getString(OBJECT_NAME));
			// getInt reads SQL NULL as 0.
			objMap.setObjectIndex(rs.getInt(OBJECT_INDEX));
			return objMap;
		}
	}

	@Override
	public synchronized SnmpObjectMap insert(SnmpObjectMap objMap) {
		// check for same object
		if (this.findIndexByObjectName(objMap.getObjectName()) < 0) {
			// Reached only when the name has no row, that is index -1; otherwise nothing is
			// written and objMap is returned unchanged.
			final MapSqlParameterSource msp = new MapSqlParameterSource();
			msp.addValue(OBJECT_NAME, objMap.getObjectName());
			msp.addValue(OBJECT_INDEX, objMap.getObjectIndex());
			this.getSimpleJdbcInsert().execute(msp);
			this.logger.debug("Inserted {} : {}", this.table, objMap.toString());
		} else {
			this.logger.debug("object:{} already exists: no insert were made", objMap.toString());
		}
		return objMap;
	}

	@Override
	public synchronized SnmpObjectMap update(SnmpObjectMap objMap) {
		// The WHERE matches on the new index, so this renames whichever row already holds objMap's
		// index, and rewriting object_index to the same value changes nothing else.
		final String sql = "UPDATE " + this.table + " SET " + OBJECT_NAME + "  = ? , " + OBJECT_INDEX + "  = ? "
				+ " WHERE " + OBJECT_INDEX + " = ?";
		final Object[] args = { objMap.getObjectName(), objMap.getObjectIndex(), objMap.getObjectIndex() };
		this.getSimpleJdbcTemplate().update(sql, args);
		return objMap;
	}

	@Override
	public synchronized List<SnmpObjectMap> loadAll() {
		final String sql = "SELECT * FROM " + this.table;
		return this.getSimpleJdbcTemplate().query(sql, this.rowMapper, new Object[] {});
	}

	@Override
	public synchronized int deleteAll() {
		final String sql = "DELETE FROM " + this.table;
		final Object[] args = {};
		return this.getSimpleJdbcTemplate().update(sql, args);
	}

	@Override
	public synchronized void deleteByIndex(int objectIndex) {
		final String sql = "DELETE FROM " + this.table + " WHERE " + OBJECT_INDEX + " = ?";
		this.getSimpleJdbcTemplate().update(sql, objectIndex);
	}

	@Override
	public synchronized int findIndexByObjectName(String objectName) {
		final String sql = "SELECT " + OBJECT_INDEX + " FROM " + this.table + " WHERE " + OBJECT_NAME + " = ?";
		// -1 is the not-found marker callers test for; queryForInt throws on zero or several rows,
		// and the catch keeps -1.
		int objectIndex = -1;
		try {
			objectIndex = this.getSimpleJdbcTemplate().queryForInt(sql, objectName);
		} catch (Exception e) {
			this.logger.debug("Unable to get index for object: {}, {}", objectName, e.getMessage());
		}
		return objectIndex;
	}

	@Override
	public synchronized String findObjectNameByIndex(int objectIndex) {
		final String sql = "SELECT " + OBJECT_NAME + " FROM " + this.table + " WHERE " + OBJECT_INDEX + " = ?";
		// Stays the empty string when no row matches or the query fails.
		String objectName = "";
		try {
			objectName = this.getSimpleJdbcTemplate().queryForObject(sql, String.class, objectIndex);
		} catch (Exception e) {
			this.logger.error("Unable to get object name for index: {} {}", objectIndex, e.getMessage());
		}
		return objectName;
	}

	@Override
	public synchronized int findNextIndex(String objectName) {
		// A name that already has a row gets its existing index back rather than a new one.
		int nextIndex = this.findIndexByObjectName(objectName);
		this.logger.debug("found index :{} for {}", nextIndex, objectName);
		if (-1 == nextIndex) {
			// object doesn't exist in db - find new index
			final String sql = "SELECT MAX(" + OBJECT_INDEX + ") FROM " + this.table;
			try {
				// Example: stored indexes 1, 2 and 5 give MAX 5, so the new index is 6; if the
				// query throws, the result stays -1.
				nextIndex = this.getSimpleJdbcTemplate().queryForInt(sql);
				nextIndex++;
			} catch (Exception e) {
				this.logger.error("Unable to get index for object: {}", e.getMessage());
			}
		}
		return nextIndex;
	}
}
