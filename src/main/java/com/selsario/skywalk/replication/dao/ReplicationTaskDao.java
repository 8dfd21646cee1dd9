/*
 * Declares storage for replication tasks that belong to a config id, with batch insert, update and
 * delete of task lists and lookups of in-progress tasks by source dataset, optionally narrowed to
 * a single snapshot.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.dto.ReplicationTask;

import java.util.List;

public interface ReplicationTaskDao extends BaseDao<ReplicationTask> {
    List<ReplicationTask> findByConfigId(Long id);
    List<ReplicationTask> findInProgressReplicaSnapshots(String srcDs);
    void insert(List<ReplicationTask> entities);
    void deleteByConfigId(Long id);
    List<ReplicationTask> findInProgressTasksBySnapshot(String srcDs, String snap);
    void updateTasks(List<ReplicationTask> tasks);
    void deleteTasks(List<ReplicationTask> tasks);
}
