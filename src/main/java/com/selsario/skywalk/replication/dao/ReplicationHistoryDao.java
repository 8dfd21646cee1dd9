/*
 * Declares read and status-update access to replication history without extending BaseDao, so only
 * the methods listed here are available. Rows can be selected by start time, time window, newest
 * row count, config id or history id. Per config since a given time, it can also return summary
 * counts, data totals and snapshot totals.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.replication.dto.ReplicationHistory;

import java.util.List;
import java.util.Map;

public interface ReplicationHistoryDao {
    
    public List<ReplicationHistory> getReplicationHistoryFromGivenTime(Long timestamp);
    
    /**
     * Both bounds are boxed Longs, so callers can pass null.
     */
    public List<ReplicationHistory> getReplicationHistoryBetweenTimestamps(Long timestamp1, Long timestamp2);
    
    public List<ReplicationHistory> getRecentReplicationHistoryRows(int rowNum);
    
    public List<ReplicationHistory> getReplicationHistory();
    
    public List<ReplicationHistory> getReplicationHistory(long configId);

    public ReplicationHistory updateStatus(ReplicationHistory replicationHistory);

    public ReplicationHistory getReplicationHistoryFromId(long replicationHistoryId);

    public ReplicationHistory getReplicationHistoryIdForConfIdWIthPartialStatus(long configId);

    /**
     * Each summary row comes back as a map of names to values rather than as a typed DTO.
     */
    public List<Map<String, Object>> getReplicationHistorySummaryCount(long configId, Long time);

    public List<ReplicationHistory> getReplicationHistoryFor(long configId, Long time);

    public Long getReplicationDataTotal(long configId, Long time);

    public Long getReplicationSnapshotsTotal(long configId, Long time);
    
    public ReplicationHistory getRecentReplicationHistoryByConfigId(long configId);

}
