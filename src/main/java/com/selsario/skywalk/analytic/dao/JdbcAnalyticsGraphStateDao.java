/*
 * Stores each graph's display state for an analytics tab as one row, keyed by tab id and graph id.
 * Rows are read and deleted only as a whole group for one tab, and they are written one at a time
 * through the inherited insert helper. Update does nothing, so changing a tab's graph states means
 * deleting that tab's group and inserting the states again.
 */
package com.selsario.skywalk.analytic.dao;

import com.selsario.skywalk.analytic.dto.AnalyticsGraphState;
import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.common.spring.Logging;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcAnalyticsGraphStateDao extends JdbcBaseDao<AnalyticsGraphState> implements
		AnalyticsGraphStateDao {

	private static final String TABLE = "analytics_graph_state";

	/* Database column name */
	private static final String TAB_ID = "tab_id";
	private static final String GRAPH_ID = "graph_id";
	private static final String ENABLED = "enabled";
	private static final String ZOOM_START = "zoom_start";
	private static final String ZOOM_END = "zoom_end";
	private static final String GRAPH_HEIGHT = "graph_height";
	private static final String KEY_ENABLED = "key_enabled";

	@Logging
	private Logger logger;

	/**
	 * The base class uses the row mapper assigned here for its own queries, so it must be set
	 * before any read.
	 */
	public JdbcAnalyticsGraphStateDao() {
		super(AnalyticsGraphState.class, TABLE);
		rowMapper = new AnalyticsGraphStateRowMapper();
	}

	/**
	 * Maps each column by name, so the SELECT * query in getGraphStatesByTabId needs no column
	 * order.
	 */
	static class AnalyticsGraphStateRowMapper implements RowMapper<AnalyticsGraphState> {

		@Override
		public AnalyticsGraphState mapRow(ResultSet rs, int rowNum) throws SQLException {
			AnalyticsGraphState ags = new AnalyticsGraphState();
			ags.setTabId(rs.getLong(TAB_ID));
			ags.setGraphId(rs.getString(GRAPH_ID));
			ags.setEnabled(rs.getBoolean(ENABLED));
			ags.setZoomStart(rs.getLong(ZOOM_START));
			ags.setZoomEnd(rs.getLong(ZOOM_END));
			ags.setGraphHeight(rs.getInt(GRAPH_HEIGHT));
			ags.setKeyEnabled(rs.getBoolean(KEY_ENABLED));
			return ags;
		}
	}

	@Override
	public AnalyticsGraphState update(AnalyticsGraphState ags) {

		// No-op: graph states are deleted and re-inserted by the tab DAO
		return ags;
	}

	@Override
	public AnalyticsGraphState insert(AnalyticsGraphState entity) {

		// Writes one row with the named columns; no generated key is read back, so the entity is
		// returned as it was passed in.
		jdbcInsert.execute(new MapSqlParameterSource().addValue(TAB_ID, entity.getTabId()).addValue(
				GRAPH_ID, entity.getGraphId()).addValue(ENABLED, entity.isEnabled()).addValue(
				ZOOM_START, entity.getZoomStart()).addValue(ZOOM_END, entity.getZoomEnd())
				.addValue(GRAPH_HEIGHT, entity.getGraphHeight()).addValue(KEY_ENABLED,
						entity.isKeyEnabled()));

		return entity;
	}

	@Override
	public List<AnalyticsGraphState> getGraphStatesByTabId(Long id) {

		String sql = "SELECT * FROM " + TABLE + " WHERE " + TAB_ID + "= ?";

		List<AnalyticsGraphState> entities = new ArrayList<AnalyticsGraphState>();
		// If the template throws EmptyResultDataAccessException, the error is logged and the empty
		// list created above is returned.
		try {
			Object[] args = { id };
			entities = getSimpleJdbcTemplate().query(sql, rowMapper, args);

		} catch (EmptyResultDataAccessException erdae) {
			logger.error(erdae.getMessage());
		}
		return entities;
	}

	@Override
	public void deleteGraphStatesByTabId(Long id) {

		// Removes every state of the tab in one statement; a tab with no states simply affects
		// zero rows.
		String sql = "DELETE FROM " + TABLE + " WHERE " + TAB_ID + " = ? ";

		Object[] args = { id };

		getSimpleJdbcTemplate().update(sql, args);
	}

}
