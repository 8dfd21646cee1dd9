/*
 * Shared base for the database schema upgrade steps. It holds the injected SimpleJdbcTemplate, the
 * JdbcUtil and the version being upgraded from, so the setters must run before any helper here is
 * used. The existence checks pass the template's JdbcOperations to JdbcUtil. Subclasses supply the
 * version list, upgrade and restore. The download-token helpers store the MD5 hex digest of a
 * file's contents against its path in download_token_and_path_info.
 */
package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.common.dao.JdbcUtil;
import com.selsario.skywalk.common.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public abstract class AbstractDBUpgrade implements DBUpgrade {
	
	/**
	 * Starts as an empty string rather than null, so subclasses can call
	 * previousVersion.equals(...) before setPreviousVersion has been called.
	 */
	protected String previousVersion = "";
	protected SimpleJdbcTemplate jdbc;
	protected JdbcUtil jdbcUtil;
	private static final Logger logger = 
		LoggerFactory.getLogger(AbstractDBUpgrade.class);
	
	@Override
	public void setSimpleJdbcTemplate(SimpleJdbcTemplate jdbc) {
		this.jdbc = jdbc;
	}
	
	@Override
	public void setJdbcutil(JdbcUtil jdbcutil) {
		this.jdbcUtil = jdbcutil;
	}
	
	@Override
	public void setPreviousVersion(String version) {
		this.previousVersion = version;
	}
	
	public boolean tableExists(String tableName) {
		// Works only after both setSimpleJdbcTemplate and setJdbcutil have been called; a null
		// field here throws NullPointerException.
		return jdbcUtil.tableExists(jdbc.getJdbcOperations(), tableName);
	}
	
	public boolean columnExists(String tableName, String columnName) {
		return jdbcUtil.columnExists(jdbc.getJdbcOperations(), tableName, columnName);
	}
	
	public boolean indexExists(String tableName, String indexName) {
		return jdbcUtil.indexExists(jdbc.getJdbcOperations(), tableName, indexName);
	}
	
	public boolean constraintExist(String tableName, String constraintName) {
		return jdbcUtil.doConstraintExist(jdbc.getJdbcOperations(), tableName,
				constraintName);
	}
	
	public boolean tableEmpty(String tableName) {
		// A missing table reports false, not true, so callers that seed "if empty" skip tables
		// that do not exist. For example, a count of 0 gives true and a count of 3 gives false.
		if (tableExists(tableName)) {
			String sql = "SELECT COUNT(*) FROM " + tableName;
			int count = jdbc.queryForInt(sql);
			return (0 == count);
		} else {
			return false;
		}
	}
	
	@Override
	public abstract String[] getUpgradableVersions();
	@Override
	public abstract void restore();
	@Override
	public abstract void upgrade();
  
  /**
   * This function will remove the inserted entries with key oldFilePath and newFilePath.
   * After that, it will insert an entry for newFilePath with its checksum.
   * @param oldFilePath - Old File Path
   * @param newFilePath - Current File Path
   */

	public void upgradeDownloadTokenAndPathInfo(final String oldFilePath, final String newFilePath) {
    final String tableName = "download_token_and_path_info";
    String token = null;
    FileInputStream fis = null;
    String sql = "";

    // Rows for both paths are deleted first, so the single insert below leaves exactly one fresh
    // row for newFilePath.
    try {

      sql = "DELETE FROM " + tableName + " WHERE download_path = ?";
      jdbc.update(sql, oldFilePath);
      sql = "DELETE FROM " + tableName + " WHERE download_path = ?";
      jdbc.update(sql, newFilePath);
    } catch (Exception ex) {
      // Delete failures are only logged, and the checksum insert is still attempted.
      logger.error("Unexpected error removing old paths",ex);
    }
    try {
      fis = new FileInputStream(newFilePath);
      // Reads the whole file and returns its MD5 as a 32-character lowercase hex string.
      token = DigestUtils.md5Hex(fis);
      sql = "INSERT INTO " + tableName + " (download_token, download_path) values(?,?)";
      Object[] args = {token, newFilePath};
      jdbc.update(sql, args);
      logger.info("Table '{}' is updated with {}.", tableName, newFilePath);
    } catch (IOException e) {
      // Only IOException is caught here, for example when newFilePath does not exist. Because the
      // deletes have already run, neither path keeps a row in that case. Database errors from the
      // insert are not caught and propagate.
      logger.error("Error while updating table {} with {} details : {}",
                    new Object[] {tableName,newFilePath,e});
    } finally {
      // fis stays null if the constructor failed, so the close is skipped in that case.
      if(null != fis) {
        try {
            fis.close();
        } catch (Exception e) {
          logger.error("Error closing the file stream: {}", newFilePath);
        }
      }
    }
  }
  
  /**
   * Create a checksum for an existing file specified by path and 
   * add or update its entry in the download_token_and_path_info table 
   *
   * @param path - Path of the file for which we need to generate a checksum
   */
  public void updateDownloadTokenAndPathInfo(final String path) {
    final String tableName = "download_token_and_path_info";
    String token = null;
    // Try-with-resources closes the stream. If the file cannot be read, the method returns before
    // touching the table.
    try (FileInputStream fis = new FileInputStream(path);) {
        token = DigestUtils.md5Hex(fis);
    } catch (IOException e) {
        logger.error("Unable to generate checksum for {}.", path, e);
        return;
    }

    String sql = "SELECT * FROM " + tableName + " WHERE download_path= ?";
    List<Map<String, Object>> result = jdbc.queryForList(sql, new Object[] { path });
    // A matching row whose download_token is null or empty counts as absent, so the insert branch
    // runs for it.
    if (null != result && !result.isEmpty() && null != result.get(0) && !result.get(0).isEmpty() &&
                         !StringUtil.isEmpty((String)result.get(0).get("download_token"))) {
      // This updates every row with this path, not only the first one checked above.
      sql = "UPDATE " + tableName + " SET download_token=? where download_path=? ";
      Object[] args = {token, path};
      jdbc.update(sql, args);
      logger.info("Table '{}' updated  with {}.", tableName, path);
    } else {
      sql = "INSERT INTO " + tableName + " (download_token, download_path) values(?,?)";
      Object[] args = {token, path};
      jdbc.update(sql, args);
      logger.info("New row inserted in table '{}' with {}.", tableName, path);
    }
  }
}
