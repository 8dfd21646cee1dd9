/*
 * Persists migration progress records in the migration_status table through Spring JDBC, using the
 * insert helper, template and logger inherited from JdbcBaseDao. Each record has six phase
 * columns, and each one holds a string map. composeDataSet flattens the map to key=value text
 * joined by "||" when writing, and parseDataSet rebuilds it when MyRowMapper reads a row. The
 * state and error code are stored as enum ordinals and restored by indexing values(). Lookups by
 * guid only consider rows with parent_id 0, while rows that share a parent_id are told apart by
 * base_dataset_name.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.DataRetrievalFailureException;
import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.service.MigrationException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcMigrationStatusDao extends JdbcBaseDao<MigrationStatus> implements MigrationStatusDao {
	public static final String DATASET_SEPARATOR = "||";
	/**
	 * String.split takes a regular expression, where a bare | means alternation, so each bar is
	 * escaped; this constant and DATASET_SEPARATOR must change together.
	 */
	public static final String DATASET_SEPARATOR_REG = "\\|\\|";

	/**
	 * Shared by every query in this class; it reads columns by name, so the column names here must
	 * match the names written by insert and update.
	 */
	private class MyRowMapper implements RowMapper<MigrationStatus> {
		@Override
		public MigrationStatus mapRow(ResultSet rs, int row) throws SQLException {
			MigrationStatus status = new MigrationStatus();
			status.setId(rs.getLong("id"));
			status.setGuid(rs.getString("guid"));
			status.setMigrationConfigId(rs.getLong("migration_config_id"));
			status.setStartTimestamp(rs.getLong("start_time"));

			status.setMigrationConfigured(parseDataSet(rs.getString("migration_configured")));
			status.setMigrationPreparation(parseDataSet(rs.getString("migration_preparation")));
			status.setMigrationStarted(parseDataSet(rs.getString("migration_started")));
			status.setMigrationDataTransferCompleted(parseDataSet(rs.getString("migration_transfer_completed")));
			status.setMigrationConnected(parseDataSet(rs.getString("migration_connection_established")));
			status.setMigrationFinished(parseDataSet(rs.getString("migration_finished")));

			// ResultSet.getLong yields 0 for a NULL column, so unset timestamps and counters read
			// back as 0.
			status.setEndTimestamp(rs.getLong("end_time"));
			status.setTransferedData(rs.getLong("transferred_data"));
			status.setAverageSpeed(rs.getLong("average_speed"));
			// The stored number is indexed straight into values(), so the order of the State
			// constants must stay as it was when rows were written; a number past the last
			// constant throws ArrayIndexOutOfBoundsException.
			status.setCurrentStatus(MigrationStatus.State.values()[rs.getInt("current_state")]);
			status.setErrMsg(rs.getString("err_msg"));
			status.setErrMessageForUser(rs.getString("err_message_for_user"));
			// Same ordinal rule as the state: reordering MigrationErrorCode constants changes the
			// meaning of every stored row.
			status.setErrCode(MigrationException.MigrationErrorCode.values()[rs.getInt("err_code")]);
			status.setParentId(rs.getLong("parent_id"));
			status.setBaseDataSetName(rs.getString("base_dataset_name"));
			return status;
		}
	}

	// Parses "key=value||key=value||..." into a map
	private Map<String, String> parseDataSet(String datasetString) {
		Map<String, String> datasets = new HashMap<String, String>();
		// A NULL column yields an empty map rather than null, so callers can iterate the result
		// directly.
		if (null != datasetString) {
			datasetString = datasetString.trim();
			// For "a=1||b=2||", split gives "a=1" and "b=2"; split drops trailing empty strings,
			// so the separator that composeDataSet leaves at the end does no harm.
			final String[] nameStrs = datasetString.split(JdbcMigrationStatusDao.DATASET_SEPARATOR_REG);
			for (String nameStr : nameStrs) {
				// Blank pieces, such as the one between two adjacent separators, are skipped.
				if (nameStr.trim().length() > 0) {
					// Splits at the first '=', so a value may itself contain '=': "k=x=y" becomes
					// key "k" and value "x=y".
					int sepIndex = nameStr.indexOf("=");
					datasets.put(nameStr.substring(0, sepIndex), nameStr.substring(sepIndex + 1));
				}
			}
		}
		return datasets;
	}

	/**
	 * Each entry is followed by the separator, so {a=1, b=2} becomes "a=1||b=2||" in the map's
	 * iteration order; a null or empty map gives "", which parseDataSet reads back as an empty
	 * map.
	 */
	private String composeDataSet(final Map<String, String> datasetMap) {
		final StringBuilder sb = new StringBuilder();
		if (null != datasetMap && datasetMap.size() > 0) {
			for (Map.Entry<String, String> dsetEntry : datasetMap.entrySet()) {
				sb.append(dsetEntry.getKey() + "=" + dsetEntry.getValue());
				sb.append(DATASET_SEPARATOR);
			}
		}
		return sb.toString();
	}

	/**
	 * TABLE is a static constant, so it can be used in the super call; the base class's rowMapper
	 * field is then replaced with this class's mapper.
	 */
	public JdbcMigrationStatusDao() {
		super(MigrationStatus.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	@Override
	public MigrationStatus save(MigrationStatus entity) {
		return null;
	}

	@Override
	public MigrationStatus insert(MigrationStatus entity) {
		// id is not supplied, so the database generates it and executeAndReturnKey returns it;
		// getCurrentStatus and getErrCode must be set, because ordinal() is called on both.
		final Number key = getSimpleJdbcInsert()
				.executeAndReturnKey(new MapSqlParameterSource()
						.addValue("guid", entity.getGuid())
						.addValue("migration_config_id", entity.getMigrationConfigId())
						.addValue("start_time", entity.getStartTimestamp())
						.addValue("migration_configured", composeDataSet(entity.getMigrationConfigured()))
						.addValue("migration_preparation", composeDataSet(entity.getMigrationPreparation()))
						.addValue("migration_started", composeDataSet(entity.getMigrationStarted()))
						.addValue("migration_transfer_completed",
								composeDataSet(entity.getMigrationDataTransferCompleted()))
						.addValue("migration_connection_established",
								composeDataSet(entity.getMigrationConnected()))
						.addValue("migration_finished", composeDataSet(entity.getMigrationFinished()))
						.addValue("end_time", entity.getEndTimestamp())
						.addValue("transferred_data", entity.getTransferedData())
						.addValue("average_speed", entity.getAverageSpeed())
						.addValue("current_state",entity.getCurrentStatus().ordinal())
						.addValue("err_msg", entity.getErrMsg())
						.addValue("err_message_for_user",entity.getErrMessageForUser())
						.addValue("err_code", entity.getErrCode().ordinal())
						.addValue("parent_id",entity.getParentId())
						.addValue("base_dataset_name",entity.getBaseDataSetName()));
		// The passed entity itself is given the new id and returned.
		entity.setId(key.longValue());
		return entity;

	}

	@Override
	public MigrationStatus update(MigrationStatus status) {
		// Rows are matched by guid and parent_id, not id, so guid, parent_id, migration_config_id,
		// start_time and base_dataset_name are never changed here.
		String sql = "UPDATE " + TABLE
				+ " SET migration_configured=?,migration_preparation=?,"
				+ "migration_started=?,migration_transfer_completed=?,migration_connection_established=?, "
				+ "migration_finished=?, end_time=?, transferred_data=?, average_speed=?, current_state=? "
				+ ", err_msg = ?, err_message_for_user = ?, err_code = ? "
				+ " WHERE guid=? and parent_id = ?";
		// Any failure is logged and rethrown. Otherwise the caller gets the same object back
		// whether or not a row changed.
		try {
			// The order of these values must match the order of the placeholders in the statement
			// above.
			Object[] args = { composeDataSet(status.getMigrationConfigured()),
					composeDataSet(status.getMigrationPreparation()), composeDataSet(status.getMigrationStarted()),
					composeDataSet(status.getMigrationDataTransferCompleted()),
					composeDataSet(status.getMigrationConnected()),composeDataSet(status.getMigrationFinished()),
					status.getEndTimestamp(), status.getTransferedData(), status.getAverageSpeed(),
					status.getCurrentStatus().ordinal(),
					status.getErrMsg(), status.getErrMessageForUser(), status.getErrCode().ordinal(),
					status.getGuid(), status.getParentId() };
			getSimpleJdbcTemplate().update(sql, args);
		} catch (Exception e) {
			logger.error("Unable to update the migration status. ", e);
			throw new IllegalStateException("Unable to update the migration status.", e);
		}
		return status;
	}

	@Override
	public MigrationStatus loadById(Long entityId) throws DataRetrievalFailureException {
		return null;
	}

	@Override
	public MigrationStatus findById(Long entityId) {
		// queryForObject throws EmptyResultDataAccessException when no row matches; it is caught,
		// so a missing id returns null.
		String sql = "SELECT * FROM " + TABLE + " WHERE id = ?";
		Object[] args = { entityId };
		MigrationStatus migrationStatus = null;
		try {
			migrationStatus = getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
		} catch (EmptyResultDataAccessException erdae) {
			logger.trace(erdae.getMessage());
		}
		return migrationStatus;
	}

	@Override
	public MigrationStatus findByMigrationConfigId(Long migrationConfigId) {
		// The id is written into the SQL text, and queryForObject is called without arguments; no
		// match returns null.
		String sql = "SELECT * FROM " + TABLE + " WHERE migration_config_id = " + migrationConfigId;
		Object[] args = { migrationConfigId };
		MigrationStatus migrationStatus = null;
		try {
			migrationStatus = getSimpleJdbcTemplate().queryForObject(sql, rowMapper);
		} catch (EmptyResultDataAccessException erdae) {
			logger.trace(erdae.getMessage());
		}
		return migrationStatus;
	}

	@Override
	public MigrationStatus findLunLevelStatusByParentId(long parentId,String datasetName) {
		// Finds the one row for a parent and base dataset name; no match returns null.
		String sql = "SELECT * FROM " + TABLE + " WHERE parent_id = ? and base_dataset_name = ?";
		Object[] args = { parentId,datasetName };
		MigrationStatus migrationStatus = null;
		try {
			migrationStatus = getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
		} catch (EmptyResultDataAccessException erdae) {
			logger.trace(erdae.getMessage());
		}
		return migrationStatus;
	}
	
	@Override
	public void addMigrationStatus(MigrationStatus status) {
		// Delegates to insert, so the caller's object receives the generated id.
		insert(status);
	}

	@Override
	public MigrationStatus findByGuid(String guid) {
		// Only rows with parent_id 0 match a guid.
		String sql = "SELECT * FROM " + TABLE + " WHERE guid = ? and parent_id = 0";
		Object[] args = { guid };
		// Unlike the other finders, no match returns this fresh, empty MigrationStatus rather than
		// null, so a null check cannot detect that the guid is absent.
		MigrationStatus status = new MigrationStatus();
		try{
			status = getSimpleJdbcTemplate().queryForObject(sql, rowMapper, args);
		} catch (EmptyResultDataAccessException erdae) {
			logger.trace(erdae.getMessage());
		}
		return status;
	}

	@Override
	public List<MigrationStatus> findAllLunLevelStatusByParentId(long parentId) {
		// Returns every row with this parent, or an empty list when there are none.
		String sql = "SELECT * FROM " + TABLE + " WHERE parent_id = ?";
		Object[] args = { parentId };
		return getSimpleJdbcTemplate().query(sql, rowMapper, args);
	}

	@Override
	public MigrationStatus updateLunLevelMigrationStatus(MigrationStatus status) {
		// Only current_state is written, on every row that matches both the parent and the dataset
		// name; the other fields of the passed object are ignored.
		String sql = "UPDATE " + TABLE + " SET current_state = ? "
				+ " WHERE parent_id = ? and base_dataset_name = ?";
		try {
			Object[] args = { status.getCurrentStatus().ordinal(), status.getParentId(),
					status.getBaseDataSetName() };
			getSimpleJdbcTemplate().update(sql, args);
		} catch (Exception e) {
			logger.error("Unable to update the migration status. ", e);
			throw new IllegalStateException("Unable to update the migration status.", e);
		}
		return status;
	}
	
	@Override
	public void deleteByMigrationConfigID(Long configID) {
		// Removes every row with this migration_config_id.
		String sql = "Delete from " + TABLE + " WHERE "+" migration_config_id = ?";
		Object[] args = { configID };
		getSimpleJdbcTemplate().update(sql, args);
	}
	
	private static final String TABLE = "migration_status";

}
