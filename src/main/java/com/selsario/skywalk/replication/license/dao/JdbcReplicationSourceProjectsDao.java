/*
 * Keeps a per-machine list of replicated data sets in one table, each with start and end times,
 * size, speed and status text. update is an upsert keyed on the data set name, and
 * addDatasetToList goes through it. Reads return rows by machine id or data set name, and
 * getLastReplicationTime asks the database for the latest end time. Deletes go by machine id or by
 * data set name prefix.
 */
package com.selsario.skywalk.replication.license.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.license.dto.ReplicationSourceProjectsInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcReplicationSourceProjectsDao extends
		JdbcBaseDao<ReplicationSourceProjectsInfo> implements
		ReplicationSourceProjectsDao {

	private static final String TABLE = "replication_source_project_list";

	public JdbcReplicationSourceProjectsDao() {
		super(ReplicationSourceProjectsInfo.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	private class MyRowMapper implements RowMapper<ReplicationSourceProjectsInfo> {

		@Override
		public ReplicationSourceProjectsInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
			ReplicationSourceProjectsInfo pinfo = new ReplicationSourceProjectsInfo();
			pinfo.setId(rs.getLong("id"));
			pinfo.setMachineId(rs.getString("machine_id"));
			pinfo.setDataSet(rs.getString("data_set"));
			pinfo.setStartTime(rs.getTime("start_time"));
			pinfo.setEndTime(rs.getTime("end_time"));
			pinfo.setSize(rs.getLong("size"));
			pinfo.setSpeed(rs.getString("speed"));
			// The status column is read as plain text into replicationStatus.
			pinfo.setReplicationStatus(rs.getString("status"));
			return pinfo;
		}
	}

	/**
	 * Returns null rather than an empty list when the machine has no rows.
	 */
	@Override
	public List<ReplicationSourceProjectsInfo> getProjectsList(String zebiId) {
		String sql = "SELECT * FROM " + TABLE + " WHERE machine_id = ? ";
		Object[] args = new Object[]{zebiId};
		 List<ReplicationSourceProjectsInfo> srcProjInfo = null;
		try {
			 srcProjInfo = getSimpleJdbcTemplate().query(
						sql, rowMapper, args);
		} catch (Exception e) {
		}

		if (srcProjInfo!=null && srcProjInfo.isEmpty()) {
			return null;
		} else {
			return srcProjInfo;
		}
	}

	/**
	 * Keyed on the data set name, not the id. An existing row gets its machine, times, size, speed
	 * and status replaced; otherwise the record is inserted.
	 */
	@Override
	public ReplicationSourceProjectsInfo update(ReplicationSourceProjectsInfo rspi) {
		String sql = "SELECT * FROM " + TABLE + " WHERE data_set = ? ";
		Object[] args = new Object[]{rspi.getDataSet()};
		List<ReplicationSourceProjectsInfo> repSrcProjInfLst = null;
		try {
			 repSrcProjInfLst = getSimpleJdbcTemplate().query(
					sql, rowMapper, args);
		} catch (Exception e) {
		}

		if (repSrcProjInfLst!=null && repSrcProjInfLst.isEmpty()) {
			return insert(rspi);
		} else {
			sql = "UPDATE " + TABLE + " SET "
					+ "machine_id = ?, start_time = ?, end_time = ?, size = ?, speed = ?, status = ? WHERE data_set = ?";
			args = new Object[] { rspi.getMachineId(), rspi.getStartTime(), rspi.getEndTime(),
					rspi.getSize(), rspi.getSpeed(), rspi.getReplicationStatus(), rspi.getDataSet() };
			getSimpleJdbcTemplate().update(sql, args);
		}
		return rspi;
	}

	/**
	 * The status column is not written here, and the generated key is copied into the record's id.
	 */
	@Override
	public ReplicationSourceProjectsInfo insert(ReplicationSourceProjectsInfo rspi) {
		Number key = getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource().addValue("data_set", rspi.getDataSet())
						.addValue("machine_id", rspi.getMachineId())
						.addValue("start_time", rspi.getStartTime())
						.addValue("end_time", rspi.getEndTime())
						.addValue("size", rspi.getSize())
						.addValue("speed", rspi.getSpeed()));
		rspi.setId(key.longValue());
		return rspi;
	}

	@Override
	public void deleteSrcProjList(String macId) {
		String sql = "DELETE FROM " + TABLE + " WHERE machine_id = ? ";
		Object[] args = new Object[]{macId};
		getSimpleJdbcTemplate().update(sql, args); 		
	}

	/**
	 * MAX over no rows yields a single NULL, so a machine with no entries returns null.
	 */
	@Override
	public Date getLastReplicationTime(String macId) {
		String sql = "SELECT max(end_time) FROM " + TABLE + " WHERE machine_id = ? ";
		Object[] args = new Object[]{macId};
		return getSimpleJdbcTemplate().queryForObject(sql, Date.class, args);
	}

	/**
	 * Delegates to the upsert, so adding a data set name that is already stored overwrites that
	 * row.
	 */
	@Override
	public void addDatasetToList(ReplicationSourceProjectsInfo rspi) {
		update(rspi);
	}

	/**
	 * Matches by prefix, so deleting "sales" also removes "sales_2". Any % or _ inside the name
	 * also act as LIKE wildcards.
	 */
	@Override
	public void deleteDataSet(String dataSet) {
		String sql = "DELETE FROM " + TABLE + " WHERE data_set like ?";
		getSimpleJdbcTemplate().update(sql, dataSet + "%");
	}

	/**
	 * Returns the first row with this exact name, or null when there is none.
	 */
	@Override
	public ReplicationSourceProjectsInfo getSourceProjectInfo(String dataSet) {
		String sql = "SELECT * FROM " + TABLE + " WHERE data_set = ?";
		Object[] args = new Object[] { dataSet };
		List<ReplicationSourceProjectsInfo> list = getSimpleJdbcTemplate().query(sql, rowMapper, args);
		return (list == null || list.isEmpty()) ? null : list.get(0);
	}	
}
