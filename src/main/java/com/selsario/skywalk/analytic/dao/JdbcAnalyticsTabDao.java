/*
 * Stores analytics tab settings in one table and keeps each tab's graph states in the graph state
 * DAO. Reading a tab maps its row and then loads that tab's graph states into a map keyed by graph
 * id, so every row read also costs one extra query. Insert and update write the tab row first and
 * then write its graph states under the tab id. Update replaces the states only when the tab row
 * exists, and deletes remove both the tab row and its states. The data-source array is stored as a
 * single comma-joined string and split again when read.
 */
package com.selsario.skywalk.analytic.dao;

import com.selsario.skywalk.analytic.dto.AnalyticsGraphState;
import com.selsario.skywalk.analytic.dto.AnalyticsTab;
import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.common.spring.Logging;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcAnalyticsTabDao extends JdbcBaseDao<AnalyticsTab> implements AnalyticsTabDao {

	private static final String TABLE = "analytics_tab";

	/* Database column name */
	private static final String USER_NAME = "user_name";
	private static final String NAME = "name";
	private static final String LIVE = "live";
	private static final String HIDE_LEGENDS = "hide_legends";
	private static final String HIDE_CONTROLS = "hide_controls";
	private static final String DURATION_SECONDS = "duration_seconds";
	private static final String DATA_RW_FILTER = "data_rw_filter";
	private static final String POOL_RW_FILTER = "pool_rw_filter";
	private static final String NETWORK_IO_FILTER = "network_io_filter";
	private static final String START_TIMESTAMP = "start_timestamp";
	private static final String END_TIMESTAMP = "end_timestamp";
	private static final String CACHE_CONTROLLER = "cache_controller";
	private static final String CPU_CONTROLLER = "cpu_controller";
	private static final String NETWORK_CONTROLLER = "network_controller";
	private static final String NETWORK_VIEW = "network_view";
	private static final String DATA_DATASOURCES = "data_datasources";
	private static final String POOL_PERF_POOL = "pool_perf_pool";

	/**
	 * Joins and splits the data-source list, so an entry containing a comma comes back as two
	 * entries.
	 */
	private static final String SOURCE_SEPARATOR = ",";

	@Logging
	private Logger logger;

	/**
	 * Used both to load graph states inside the row mapper and to write or remove them in the tab
	 * operations.
	 */
	@Autowired
	private AnalyticsGraphStateDao analyticsGraphStateDao;

	public JdbcAnalyticsTabDao() {
		super(AnalyticsTab.class, TABLE);
		rowMapper = new AnalyticsTabRowMapper();
	}

	/**
	 * Declared as an inner class rather than a static one because it calls the outer DAO's graph
	 * state DAO and its deserializer.
	 */
	class AnalyticsTabRowMapper implements RowMapper<AnalyticsTab> {

		@Override
		public AnalyticsTab mapRow(ResultSet rs, int rowNum) throws SQLException {
			AnalyticsTab at = new AnalyticsTab();
			at.setId(rs.getLong("ID"));
			at.setUserName(rs.getString(USER_NAME));
			at.setName(rs.getString(NAME));
			at.setLive(rs.getBoolean(LIVE));
			at.setHideLegends(rs.getBoolean(HIDE_LEGENDS));
			at.setHideControls(rs.getBoolean(HIDE_CONTROLS));
			at.setDurationSeconds(rs.getInt(DURATION_SECONDS));
			at.setDataRwFilter(rs.getString(DATA_RW_FILTER));
			at.setPoolRwFilter(rs.getString(POOL_RW_FILTER));
			at.setNetworkIoFilter(rs.getString(NETWORK_IO_FILTER));
			at.setStartTimestamp(rs.getLong(START_TIMESTAMP));
			at.setEndTimestamp(rs.getLong(END_TIMESTAMP));
			at.setCacheController(rs.getString(CACHE_CONTROLLER));
			at.setCpuController(rs.getString(CPU_CONTROLLER));
			at.setNetworkController(rs.getString(NETWORK_CONTROLLER));
			at.setDataDatasources(deserializeDataSources(rs.getString(DATA_DATASOURCES)));
			at.setPoolPerfPool(rs.getString(POOL_PERF_POOL));
			at.setNetworkView(rs.getString(NETWORK_VIEW));

			// This lookup needs the id set on the line above; it issues one query for every tab
			// row mapped.
			List<AnalyticsGraphState> graphs = analyticsGraphStateDao.getGraphStatesByTabId(at
					.getId());

			// If two states share a graph id, the one that comes later in the list replaces the
			// earlier one.
			Map<String, AnalyticsGraphState> graphStates = new HashMap<String, AnalyticsGraphState>();

			for (AnalyticsGraphState graph : graphs) {
				graphStates.put(graph.getGraphId(), graph);
			}

			at.setGraphStates(graphStates);

			return at;
		}

	}

	/**
	 * Null stays null; "a,b" becomes ["a", "b"], and trailing empty pieces are dropped by split,
	 * so "a,b," also becomes two entries.
	 */
	private String[] deserializeDataSources(String serialized) {
		return serialized == null ? null : serialized.split(SOURCE_SEPARATOR);
	}

	private String serializeDataSources(String[] unserialized) {
		return unserialized == null ? null : String.join(SOURCE_SEPARATOR, unserialized);
	}

	@Override
	public AnalyticsTab update(AnalyticsTab t) {
		// The placeholders must stay in the same order as the args array below, with ID last for
		// the WHERE clause.
		String sql = "UPDATE "
				+ TABLE
				+ " SET "
				+ USER_NAME
				+ " = ? , name = ? , "
				+ LIVE
				+ " = ? , "
				+ HIDE_LEGENDS
				+ " = ? , "
				+ HIDE_CONTROLS
				+ " = ? , "
				+ DURATION_SECONDS
				+ " = ? , "
				+ DATA_RW_FILTER
				+ " = ? , "
				+ POOL_RW_FILTER
				+ " = ? , "
				+ NETWORK_IO_FILTER
				+ " = ? , "
				+ START_TIMESTAMP
				+ " = ? , "
				+ END_TIMESTAMP
				+ " = ? , "
				+ CACHE_CONTROLLER
				+ " = ? , "
				+ CPU_CONTROLLER
				+ " = ? , "
				+ NETWORK_CONTROLLER
				+ " = ? , "
				+ NETWORK_VIEW
				+ " = ? , "
				+ POOL_PERF_POOL
				+ " = ? , "
				+ DATA_DATASOURCES + " = ? " + "WHERE ID = ?";

		Object[] args = { t.getUserName(), t.getName(), t.isLive(), t.isHideLegends(),
				t.isHideControls(), t.getDurationSeconds(), t.getDataRwFilter(),
				t.getPoolRwFilter(), t.getNetworkIoFilter(), t.getStartTimestamp(),
				t.getEndTimestamp(), t.getCacheController(), t.getCpuController(),
				t.getNetworkController(), t.getNetworkView(), t.getPoolPerfPool(),
				serializeDataSources(t.getDataDatasources()), t.getId() };

		int rowsAffected = getSimpleJdbcTemplate().update(sql, args);

		// When no row matched the id, the graph states are left untouched and the tab is returned
		// without changes.
		if (rowsAffected > 0) {

			// Old states are deleted before the current map is inserted, so graphs missing from
			// the map disappear from storage.
			analyticsGraphStateDao.deleteGraphStatesByTabId(t.getId());

			if (t.getGraphStates() != null) {
				for (AnalyticsGraphState ags : t.getGraphStates().values()) {
					ags.setTabId(t.getId().intValue());
					analyticsGraphStateDao.insert(ags);
				}
			}
		}
		return t;
	}

	@Override
	public AnalyticsTab insert(AnalyticsTab t) {

		// The generated key becomes the tab's id before the graph states are written, because each
		// state needs that id as its tab id.
		Number key = jdbcInsert.executeAndReturnKey(new MapSqlParameterSource()
				.addValue(USER_NAME, t.getUserName()).addValue(NAME, t.getName())
				.addValue(LIVE, t.isLive()).addValue(HIDE_LEGENDS, t.isHideLegends())
				.addValue(HIDE_CONTROLS, t.isHideControls())
				.addValue(DURATION_SECONDS, t.getDurationSeconds())
				.addValue(DATA_RW_FILTER, t.getDataRwFilter())
				.addValue(POOL_RW_FILTER, t.getPoolRwFilter())
				.addValue(NETWORK_IO_FILTER, t.getNetworkIoFilter())
				.addValue(START_TIMESTAMP, t.getStartTimestamp())
				.addValue(END_TIMESTAMP, t.getEndTimestamp())
				.addValue(CACHE_CONTROLLER, t.getCacheController())
				.addValue(CPU_CONTROLLER, t.getCpuController())
				.addValue(NETWORK_CONTROLLER, t.getNetworkController())
				.addValue(NETWORK_VIEW, t.getNetworkView())
				.addValue(POOL_PERF_POOL, t.getPoolPerfPool())
				.addValue(DATA_DATASOURCES, serializeDataSources(t.getDataDatasources())));

		t.setId(key.longValue());

		if (t.getGraphStates() != null) {
			for (AnalyticsGraphState ags : t.getGraphStates().values()) {
				ags.setTabId(t.getId().intValue());
				analyticsGraphStateDao.insert(ags);
			}
		}

		return t;
	}

	@Override
	public void delete(AnalyticsTab t) {
		// The tab row is removed before its graph states; both steps use the id of the given tab.
		String sql = "DELETE FROM " + TABLE + " WHERE ID = ? ";
		Object[] args = { t.getId() };
		getSimpleJdbcTemplate().update(sql, args);

		analyticsGraphStateDao.deleteGraphStatesByTabId(t.getId());

	}

	@Override
	public List<AnalyticsTab> getTabsByUserName(String user) {

		// Tabs come back ordered by their ID, and each row also loads its graph states through the
		// row mapper.
		String sql = "SELECT * FROM " + TABLE + " WHERE " + USER_NAME + "= ? ORDER BY ID";

		List<AnalyticsTab> entities = new ArrayList<AnalyticsTab>();
		try {
			Object[] args = { user };
			entities = getSimpleJdbcTemplate().query(sql, rowMapper, args);

		} catch (EmptyResultDataAccessException erdae) {
			logger.error(erdae.getMessage());
		}
		return entities;
	}

	@Override
	public void deleteTabById(long id) {
		// Does the same removal as delete, but takes the id directly instead of a tab object.
		String sql = "DELETE FROM " + TABLE + " WHERE ID = ?";
		Object[] args = { id };
		getSimpleJdbcTemplate().update(sql, args);
		analyticsGraphStateDao.deleteGraphStatesByTabId(id);
	}

}
