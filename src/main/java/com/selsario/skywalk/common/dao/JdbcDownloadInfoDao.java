/*
 * Reads and writes the download_token_and_path_info table, which pairs a download token with a
 * file path. The constructor passes the entity class and table name to JdbcBaseDao and sets the
 * inherited rowMapper to the inner mapper. insert stores both columns and writes the
 * database-generated key back onto the entity it was given. The two lookups run single-column
 * queries, token to path or path to token, and turn query failures into a logged default value
 * instead of an exception. deleteByToken removes rows by token.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.dto.DownloadInfo;
import com.selsario.skywalk.common.spring.Logging;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcDownloadInfoDao extends JdbcBaseDao<DownloadInfo> implements
		DownloadInfoDao {
	
	@Logging
	private Logger logger;

	private static final String TABLE = "download_token_and_path_info";

	public JdbcDownloadInfoDao() {
		super(DownloadInfo.class, TABLE);
		rowMapper = new DownloadInfoRowMapper();
	}

	/**
	 * Reads id, download_path and download_token; the path is stored through setReportPath.
	 */
	class DownloadInfoRowMapper implements RowMapper<DownloadInfo> {
		@Override
		public DownloadInfo mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			DownloadInfo downloadInfo = new DownloadInfo();
			downloadInfo.setId(rs.getLong("id"));			
			downloadInfo.setReportPath(rs.getString("download_path"));
			downloadInfo.setDownloadToken(rs.getString("download_token"));
			return downloadInfo;
		}
	}

	@Override
	public DownloadInfo update(DownloadInfo entity) {
		return null;
	}

	@Override
	public DownloadInfo insert(DownloadInfo entity) {
		// Only the path and token are supplied; the id comes from the database as the returned
		// key.
		Number key = getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource().addValue("download_path",
						entity.getDownloadPath()).addValue("download_token",
						entity.getDownloadToken()));

		// The same entity object is updated and returned, not a copy.
		entity.setId(key.longValue());

		return entity;
	}

	@Override
	public String getDownloadPathFromToken(String token) {
		String sql = "SELECT download_path FROM download_token_and_path_info WHERE download_token = ?";
		// Starts as the empty string, so any failure returns "" rather than null.
		String path = "";
		try {
			path = getSimpleJdbcTemplate().queryForObject(sql,
					String.class,
					new Object[] { token });
		} catch (Exception e) {
			// queryForObject throws when no row or more than one row matches, so both cases end
			// here at error level.
			logger.error("Unable to get download path for token: {}", token, e);
		}
		return path;
	}

	@Override
	public String getDownloadTokenFromPath(String path) {
		String sql = "SELECT download_token FROM download_token_and_path_info WHERE download_path = ?";
		// Unlike the path lookup, a failed token lookup returns null.
		String token = null;
		try {
			token = getSimpleJdbcTemplate().queryForObject(sql,
					String.class,
					new Object[] { path });
		} catch (Exception e) {
			// Logged only at debug level, so a path without a token stays quiet in normal logs.
			logger.debug("Unable to get download token for path: {}", path, e);
		}
		return token;
	}

	@Override
	public void deleteByToken(String token) {
		String sql = "DELETE FROM download_token_and_path_info WHERE download_token = ?";
		// Deletes every row carrying this token; no match is not an error.
		getSimpleJdbcTemplate().update(sql,
				token);
	}

}
