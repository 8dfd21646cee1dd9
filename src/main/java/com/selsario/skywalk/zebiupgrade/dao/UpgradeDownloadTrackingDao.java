/*
 * Declares the upgrade-download queries layered on BaseDao's generic operations for
 * UpgradeDownloadTracking; each of the four takes a type string and returns a list of records.
 */
package com.selsario.skywalk.zebiupgrade.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.zebiupgrade.dto.UpgradeDownloadTracking;

import java.util.List;

public interface UpgradeDownloadTrackingDao extends BaseDao<UpgradeDownloadTracking>{
	List<UpgradeDownloadTracking> getIncompleteDownloads(String type);
	List<UpgradeDownloadTracking> getCompletedDownload(String version, String upgradableFrom, String type);
	List<UpgradeDownloadTracking>  loadAllOrderById(String type);
	List<UpgradeDownloadTracking>  getAutoDownloads(String type);
}
