/*
 * Keeps pending dataset deletions in zfs_delete_list rows of id, path, integer status and job id.
 * Inserts take the generated key, the pending query reads status 0 rows through the nested mapper,
 * and deletes go by path or clear the table.
 */
package com.selsario.skywalk.delete.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.delete.dto.DeleteEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcDeleteListDao  extends JdbcBaseDao<DeleteEntity> implements DeleteListDao {

	private static final String TABLE = "zfs_delete_list";

	/**
	 * Column names shared by the mapper, the insert and the SQL strings.
	 */
	public static final String ZFS_DATASET_PATH = "zfs_dataset_path";
    public static final String STATUS= "status";
    public static final String JOBID = "job_id";

	public JdbcDeleteListDao() {
		super(DeleteEntity.class, TABLE);
		this.rowMapper = new DeleteListRowMapper();
	}
	
	class DeleteListRowMapper implements RowMapper<DeleteEntity>{
		@Override
		public DeleteEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
			DeleteEntity de = new DeleteEntity();
			de.setId(rs.getLong("id"));
			de.setZfsDatasetPath(rs.getString(ZFS_DATASET_PATH));
			// getInt reads a NULL status as 0, which the pending query counts as pending.
			de.setStatus(rs.getInt(STATUS));
			de.setJobId(rs.getString(JOBID));
			return de;
		}
	}
	
	@Override
	public DeleteEntity insert(DeleteEntity entity) {
		// The database generates the id; its returned key is written back onto the caller's
		// entity, which is then returned.
		Number key = getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource().addValue(ZFS_DATASET_PATH, entity.getZfsDatasetPath())
				.addValue(STATUS, entity.getStatus())
				.addValue(JOBID, entity.getJobId())
				);
		entity.setId(key.longValue());
		return entity;
	}

	@Override
	public DeleteEntity update(DeleteEntity entity) {
		return new DeleteEntity ();
	}

	@Override
	public List<DeleteEntity> getEntitiesToDelete() {
	
		// For example: SELECT * FROM zfs_delete_list WHERE status= 0.
		String sql = new StringBuilder().append("SELECT * FROM ")
				.append(tableName).append(" WHERE ")
				.append(STATUS).append("= 0").toString(); // delete just the entities pending processing
		
		List<DeleteEntity> entities = new ArrayList<DeleteEntity> ();
		
		try {
		Object[] args = new Object[] {};
		entities =  getSimpleJdbcTemplate().query(sql, this.rowMapper, args);
		} catch(EmptyResultDataAccessException erdae){
			// An empty-result error is only logged, leaving the empty list to return.
			logger.error(erdae.getMessage());
		}
		return entities;
		
	}

	public void deleteByPath(String zfsDatasetPath) {
		String sql = new StringBuilder().append("DELETE FROM ")
				.append(tableName).append(" WHERE ")
				.append(ZFS_DATASET_PATH).append(" = ? ").toString(); 
		
		// Every row with an equal path is removed, duplicates included.
		Object[] args = new Object[] { zfsDatasetPath	};
		getSimpleJdbcTemplate().update(sql, args);		
	}

	public void deleteAll() {
		// No WHERE clause, so every row goes.
		String sql = new StringBuilder().append("DELETE FROM ")
				.append(tableName).toString(); 
		
		Object[] args = new Object[] {};
		getSimpleJdbcTemplate().update(sql, args);		
	}

}
