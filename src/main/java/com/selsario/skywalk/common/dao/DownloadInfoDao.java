/*
 * Extends the generic CRUD contract with token-to-path and path-to-token lookups for downloads,
 * plus deletion by token.
 */
package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.dto.DownloadInfo;

/**
 * Interface for download info dao.
 *
 */
public interface DownloadInfoDao extends BaseDao<DownloadInfo> {
	public String getDownloadPathFromToken(String tokenId);
	public String getDownloadTokenFromPath(String downloadPath);
	public void deleteByToken(String tokenId);
}
