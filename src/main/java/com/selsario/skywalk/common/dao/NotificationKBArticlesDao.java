/*
 * Keeps each event code's knowledge base article count in a two-column table, mapping rows to
 * NotificationKBArticlesDto and writing them back through the base DAO's template.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.dto.NotificationKBArticlesDto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * How many knowledge base articles each event code has (seeded by the schema steps).
 */
@Repository
public class NotificationKBArticlesDao extends JdbcBaseDao<NotificationKBArticlesDto> {

	public static final String TABLE = "notification_kb_article_count";

	public NotificationKBArticlesDao() {
		super(NotificationKBArticlesDto.class, TABLE);
		rowMapper = new MyRowMapper();
	}

	class MyRowMapper implements RowMapper<NotificationKBArticlesDto> {
		@Override
		public NotificationKBArticlesDto mapRow(ResultSet rs, int rowNum) throws SQLException {
			NotificationKBArticlesDto dto = new NotificationKBArticlesDto();
			// The column names are written as literals here and in insert and update, so renaming
			// a column means changing all three places. A NULL count reads as 0.
			dto.setEventCode(rs.getString("event_code"));
			dto.setArticleCount(rs.getInt("count"));
			return dto;
		}
	}

	@Override
	public NotificationKBArticlesDto insert(NotificationKBArticlesDto dto) {
		getSimpleJdbcTemplate().update("INSERT INTO " + TABLE + " (event_code, count) VALUES (?, ?)",
				dto.getEventCode(), dto.getArticleCount());
		return dto;
	}

	@Override
	public NotificationKBArticlesDto update(NotificationKBArticlesDto dto) {
		// Only the count changes; an event code with no row is left untouched and raises no error.
		getSimpleJdbcTemplate().update("UPDATE " + TABLE + " SET count = ? WHERE event_code = ?",
				dto.getArticleCount(), dto.getEventCode());
		return dto;
	}

	public List<NotificationKBArticlesDto> getEventArticleCounts() {
		// All rows, as loaded by the base class.
		return loadAll();
	}
}
