/*
 * Declares license lookup and removal by machine identifier, on top of the operations inherited
 * from BaseDao.
 */
package com.selsario.skywalk.replication.license.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.license.dto.ReplicationLicenseConfig;

public interface ReplicationLicenseConfigDao extends BaseDao<ReplicationLicenseConfig> {

	public ReplicationLicenseConfig getReplicationLicenseForZebi(String zebiId);

	public void deleteReplicationLicenseForZebi(String zebiId);

}
