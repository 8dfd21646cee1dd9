/*
 * Declares access to replication status rows at two levels, one project-level row per config guid
 * and dataset-level rows found by a parent id, plus list forms that insert or update several rows
 * in one call.
 */
package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;

import java.util.List;

public interface SyncReplicationStatusDao extends BaseDao<SyncReplicationStatus> {

	SyncReplicationStatus findByGuid(String guid);

	List<SyncReplicationStatus> findAllDatasetLevelStatusByParentId(long id);
	
	SyncReplicationStatus findDatasetLevelStatusByParentId(long id, String datasetName);

	SyncReplicationStatus updateDatasetLevelStatus(SyncReplicationStatus status);
	
	SyncReplicationStatus updateProjectLevelStatus(SyncReplicationStatus status);
	
	List<SyncReplicationStatus> insertAll(List<SyncReplicationStatus> statusList);
	
	List<SyncReplicationStatus> updateAllDatasetLevelStatus(List<SyncReplicationStatus> statusList);
	
	void deleteSyncReplicationStatusByGuid(String guid);
	
}
