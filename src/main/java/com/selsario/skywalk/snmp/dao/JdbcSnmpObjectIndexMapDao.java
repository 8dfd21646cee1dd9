/*
 * Maps SNMP objects, keyed by a type and name pair, to string indexes that may be dotted paths
 * such as 3.1, in a table whose name each subclass passes in. Every method is synchronized on the
 * DAO instance, so a lookup and the write that depends on it, as in insert, run without another
 * call on the same instance between them; this does not coordinate with other instances or
 * processes. Lookup failures are caught and turned into empty results rather than thrown.
 * findNextIndex builds on findAllIndexLike to pick the next free last segment under a parent
 * index.
 */
package com.selsario.skywalk.snmp.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.snmp.dto.SnmpObjectIndexMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public abstract class JdbcSnmpObjectIndexMapDao extends JdbcBaseDao<SnmpObjectIndexMap>
		implements SnmpObjectIndexMapDao {

	private static final String OBJECT_TYPE = "object_type";
	private static final String OBJECT_NAME = "object_name";
	private static final String OBJECT_INDEX = "object_index";
	/**
	 * Table name used to build SQL; the same value is handed to JdbcBaseDao in the constructor.
	 */
	private String TABLE = "";

	public JdbcSnmpObjectIndexMapDao(final String table) {
		super(SnmpObjectIndexMap.class, table);
		this.TABLE = table;
		this.rowMapper = new MyRowMapper();
	}

	class MyRowMapper implements RowMapper<SnmpObjectIndexMap> {

		@Override
		public SnmpObjectIndexMap mapRow(final ResultSet rs, final int rowNum) throws SQLException {
			final SnmpObjectIndexMap objMap = new SnmpObjectIndexMap();
			objMap.setObjectType(rs.getString(OBJECT_TYPE));
			objMap.setObjectName(rs.getString(OBJECT_NAME));
			objMap.setObjectIndex(rs.getString(OBJECT_INDEX));
			return objMap;
		}
	}

	@Override
	public synchronized SnmpObjectIndexMap insert(SnmpObjectIndexMap objMap) {
		// check for same object
		final String index = this.findIndexByObjectName(objMap.getObjectType(), objMap.getObjectName());
		// A type and name pair with no row yields the empty string from findIndexByObjectName,
		// which leads to the insert; an existing pair leaves the table untouched and objMap is
		// returned as given, even if its index differs from the stored one.
		if (StringUtil.isWhite(index)) {
			final MapSqlParameterSource msp = new MapSqlParameterSource();
			msp.addValue(OBJECT_TYPE, objMap.getObjectType());
			msp.addValue(OBJECT_NAME, objMap.getObjectName());
			msp.addValue(OBJECT_INDEX, objMap.getObjectIndex());
			this.getSimpleJdbcInsert().execute(msp);
			this.logger.debug("Inserted {} : {}", TABLE, objMap.toString());
		} else {
			this.logger.debug("object:{} already exists: no insert were made", objMap.toString());
		}
		return objMap;
	}

	@Override
	public synchronized SnmpObjectIndexMap update(SnmpObjectIndexMap objMap) {
		// Name and type are bound to the same values as the WHERE clause, so for the matching row
		// only object_index changes; if no row matches, nothing is updated.
		final String sql = "UPDATE " + TABLE + " SET " + OBJECT_NAME + "  = ? , " + OBJECT_TYPE + " = ? , "
				+ OBJECT_INDEX + "  = ? WHERE " + OBJECT_TYPE + " = ? and " + OBJECT_NAME + " = ?";
		final Object[] args = { objMap.getObjectName(), objMap.getObjectType(), objMap.getObjectIndex(),
				objMap.getObjectType(), objMap.getObjectName() };
		this.getSimpleJdbcTemplate().update(sql, args);
		return objMap;
	}

	@Override
	public synchronized List<SnmpObjectIndexMap> loadAll() {
		final String sql = "SELECT * FROM " + TABLE;
		return this.getSimpleJdbcTemplate().query(sql, this.rowMapper, new Object[] {});
	}

	@Override
	public synchronized int deleteAll() {
		final String sql = "DELETE FROM " + TABLE;
		final Object[] args = {};
		// Returns the number of rows removed.
		return this.getSimpleJdbcTemplate().update(sql, args);
	}

	@Override
	public synchronized void deleteByIndex(String objectType, String objectIndex) {
		final String sql = "DELETE FROM " + TABLE + " WHERE " + OBJECT_TYPE + " = ? and " + OBJECT_INDEX + " = ?";
		this.getSimpleJdbcTemplate().update(sql, objectType, objectIndex);
	}

	@Override
	public synchronized String findIndexByObjectName(String objectType, String objectName) {
		final String sql = "SELECT " + OBJECT_INDEX + " FROM " + TABLE + " WHERE " + OBJECT_TYPE + " = ? and "
				+ OBJECT_NAME + " = ?";
		String objectIndex = "";
		try {
			// queryForObject throws when no row or more than one row matches; both cases land in
			// the catch and the method returns the empty string.
			objectIndex = this.getSimpleJdbcTemplate().queryForObject(sql, String.class, objectType, objectName);
		} catch (Exception e) {
			this.logger.debug("Unable to get index for object: {}, {}", objectName, e.getMessage());
		}
		return objectIndex;
	}

	@Override
	public synchronized List<SnmpObjectIndexMap> findAllIndexLike(String objectType, String objectIndex) {
		// The index argument is used as a LIKE pattern, so % and _ inside it act as wildcards.
		final String sql = "SELECT * FROM " + TABLE + " WHERE " + OBJECT_TYPE + " = ? and " + OBJECT_INDEX + " like ?";
		List<SnmpObjectIndexMap> objList = new ArrayList<>();
		try {
			objList = this.getSimpleJdbcTemplate().query(sql, this.rowMapper, objectType, objectIndex);
		} catch (Exception e) {
			// Failures are logged and the empty list is returned instead of throwing.
			this.logger.error("Unable to get objects: {} {}", objectType, objectIndex, e);
		}
		return objList;
	}

	@Override
	public synchronized String findObjectNameByIndex(String objectType, String objectIndex) {
		final String sql = "SELECT " + OBJECT_NAME + " FROM " + TABLE + " WHERE " + OBJECT_TYPE + " = ? and "
				+ OBJECT_INDEX + " = ?";
		String objectName = "";
		try {
			// Zero or several matching rows throw and leave the empty string as the result.
			objectName = this.getSimpleJdbcTemplate().queryForObject(sql, String.class, objectType, objectIndex);
		} catch (Exception e) {
			this.logger.error("Unable to get object name for index: {} {}", objectIndex, e.getMessage());
		}
		return objectName;
	}

	@Override
	public synchronized int findNextIndex(String objectType, String parentIndex) {
		List<SnmpObjectIndexMap> objMap = new ArrayList<>();
		// A blank parent scans every index of the type; otherwise the pattern parent.% matches
		// rows below that parent, including deeper levels such as 3.1.4 under 3.
		if (StringUtil.isWhite(parentIndex)) {
			objMap = this.findAllIndexLike(objectType, "%");
		} else {
			objMap = this.findAllIndexLike(objectType, parentIndex + ".%");
		}
		final List<String> idxList = objMap.stream().map(SnmpObjectIndexMap::getObjectIndex)
				.collect(Collectors.toList());
		if (0 != idxList.size()) {
			// Sorting by the numeric last segment avoids string order, where 3.10 would sort
			// before 3.2; a last segment that is not an integer throws NumberFormatException out
			// of the sort.
			Collections.sort(idxList, new Comparator<String>() {
				@Override
				public int compare(String index1, String index2) {
					final int intValue1 = Integer.parseInt(index1.substring(index1.lastIndexOf(".") + 1));
					final int intValue2 = Integer.parseInt(index2.substring(index2.lastIndexOf(".") + 1));
					return Integer.compare(intValue1, intValue2);
				}
			});
			// Example: parent 3 with rows 3.1, 3.2 and 3.10 gives last segments 1, 2 and 10, so
			// the largest is 10 and the result is 11.
			String subIndex = idxList.get(idxList.size() - 1);
			subIndex = subIndex.substring(subIndex.lastIndexOf(".") + 1);
			return Integer.valueOf(subIndex) + 1;
		} else {
			// No rows under the parent, so numbering starts at 1.
			return 1;
		}
	}
}
