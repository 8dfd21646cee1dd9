package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.replication.dto.ReplicationHistory;
import com.selsario.skywalk.replication.dto.ReplicationHistorySummary;

import java.util.List;

/**
 * configId is a primitive long, so it can never be null. The time bounds are boxed Long and accept
 * null. getRecentReplicationHistory takes an int count, which bounds n to the int range.
 */
public interface IReplicationHistoryService {

  /**
   * Lists all replication history records on the system
   * 
   * @param guid
   * @return
   */
  public List<ReplicationHistory> getReplicationHistory(String guid);

  /**
   * Lists all replication history for a given replication configuration
   * 
   * @param guid
   * @param configId
   * @return
   */
  public List<ReplicationHistory> getReplicationHistoryForGivenConfigId(
      String guid, long configId);

  /**
   * Returns first most recent 'n' elements
   * 
   * @param guid
   * @param n
   * @return
   */
  public List<ReplicationHistory> getRecentReplicationHistory(String guid, int n);

  /**
   * 
   * @param guid
   * @param startTime
   * @return
   */
  public List<ReplicationHistory> getReplicationHistoryFromGivenTimeStamp(
      String guid, Long startTime);

  /**
   * Returns replication history records between start and end time
   * 
   * @param guid
   * @param sTime
   * @param eTime
   * @return
   */
  public List<ReplicationHistory> getReplicationHistoryBetweenGivenTimeStamps(
      String guid, Long sTime, Long eTime);

  /**
   * Returns a summary of replication between a source and target
   * 
   * @param guid
   * @return
   */
  public ReplicationHistorySummary getReplicationHistorySummary(String guid);

  /**
   * @param guid
   * @param sTime
   * @return
   */
  public ReplicationHistorySummary getReplicationHistorySummaryFromTime(
      String guid, Long sTime);

  /**
   * Returns collection summary for a given config
   * 
   * @param guid
   * @param configId
   * @return
   */
  public ReplicationHistorySummary getReplicationHistorySummaryByConfigId(
      String guid, long configId);

  /**
   * Returns replication summary between start and end time for a given config
   * id
   * 
   * @param guid
   * @param configId
   * @param sTime
   * @return
   */
  public ReplicationHistorySummary getReplicationHistorySummaryByConfigIdFromTime(
      String guid, long configId, Long sTime);

}
