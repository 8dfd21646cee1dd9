/*
 * Declares storage of replication tasks grouped by numeric config id, with deletion of all tasks
 * of a config or only those of one dataset.
 */
package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationTask;

import java.util.List;

public interface SyncReplicationTaskDao extends BaseDao<SyncReplicationTask> {
	List<SyncReplicationTask> findByConfigId(long configId);

	void deleteSyncReplicationTasks(long configId);

	void deleteSyncReplicationTasksForDataset(long configId, String datasetName);

	void insertAll(List<SyncReplicationTask> tasks) ; 
}
