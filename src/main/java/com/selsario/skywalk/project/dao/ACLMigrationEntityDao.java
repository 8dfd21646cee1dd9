/*
 * Data-access contract for ACL migration staging rows, adding a mount-point lookup to the generic
 * base DAO.
 */
package com.selsario.skywalk.project.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.project.dto.ACLMigrationEntity;

public interface ACLMigrationEntityDao extends BaseDao<ACLMigrationEntity> {
	public boolean findMountpointEntryInACLMigrationTable(String mountPoint);
}
