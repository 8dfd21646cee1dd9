/*
 * Answers remotely callable, read-only replication history queries for a named pool, each one
 * fetching that pool's history DAO from the pool resource service. The list queries hand off to a
 * single DAO call and return its rows unchanged. The four summary queries all go through
 * findReplicationHistorySummaryBy, passing 0 for whichever of config id and timestamp they don't
 * filter by. The summary combines per-status counts, data and snapshot totals, and an average
 * bandwidth derived from individual history rows.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.replication.dao.JdbcReplicationHistoryDao;
import com.selsario.skywalk.replication.dto.ReplicationHistory;
import com.selsario.skywalk.replication.dto.ReplicationHistorySummary;
import com.selsario.skywalk.replication.dto.ReplicationStatus;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("replicationHistoryService")
@RemotingDestination
public class ReplicationHistoryService implements IReplicationHistoryService {

  @Autowired
  private PoolResourceService poolResourceService;

  @Logging
  private Logger logger;

  /**
   * Every public query here carries the same two read attributes and names parameter index 0, the
   * pool name, as its forwarding parameter; new queries should keep that first-parameter position.
   */
  @Override
  @RemotingInclude
  @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
  @Secured({"method#data#read", "method#replication#read"})
  public List<ReplicationHistory> getReplicationHistory(String poolName) {
    JdbcReplicationHistoryDao rhd = getJdbcReplicationHistoryDaoInstance(poolName);
    return rhd.getReplicationHistory();
  }

  @Override
  @RemotingInclude
  @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
  @Secured({"method#data#read", "method#replication#read"})
  public List<ReplicationHistory> getReplicationHistoryForGivenConfigId(String poolName, long id) {
    JdbcReplicationHistoryDao rhd = getJdbcReplicationHistoryDaoInstance(poolName);
    return rhd.getReplicationHistory(id);
  }

  @Override
  @RemotingInclude
  @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
  @Secured({"method#data#read", "method#replication#read"})
  public List<ReplicationHistory> getRecentReplicationHistory(String poolName, final int noOfRows) {
    JdbcReplicationHistoryDao rhd = getJdbcReplicationHistoryDaoInstance(poolName);
    return rhd.getRecentReplicationHistoryRows(noOfRows);
  }

  @Override
  @RemotingInclude
  @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
  @Secured({"method#data#read", "method#replication#read"})
  public List<ReplicationHistory> getReplicationHistoryFromGivenTimeStamp(String poolName, Long timeStamp) {
    JdbcReplicationHistoryDao rhd = getJdbcReplicationHistoryDaoInstance(poolName);
    return rhd.getReplicationHistoryFromGivenTime(timeStamp);
  }

  @Override
  @RemotingInclude
  @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
  @Secured({"method#data#read", "method#replication#read"})
  public List<ReplicationHistory> getReplicationHistoryBetweenGivenTimeStamps(
      String poolName, Long statTimeStamp, Long endTimeStamp) {
    JdbcReplicationHistoryDao rhd = getJdbcReplicationHistoryDaoInstance(poolName);
    final List<ReplicationHistory> returnList = rhd.getReplicationHistoryBetweenTimestamps(statTimeStamp,
        endTimeStamp);

    return returnList;
  }

  @Override
  @RemotingInclude
  @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
  @Secured({"method#data#read", "method#replication#read"})
  public ReplicationHistorySummary getReplicationHistorySummary(String poolName) {
    // Passes 0 for both config id and timestamp, so the project name lookup below is skipped and
    // the DAO gets 0 for both filters.
    return findReplicationHistorySummaryBy(poolName, 0L, 0L);
  }

  @Override
  @RemotingInclude
  @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
  @Secured({"method#data#read", "method#replication#read"})
  public ReplicationHistorySummary getReplicationHistorySummaryFromTime(String poolName, Long timeStamp) {
    return findReplicationHistorySummaryBy(poolName, 0L, timeStamp);
  }

  @Override
  @RemotingInclude
  @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
  @Secured({"method#data#read", "method#replication#read"})
  public ReplicationHistorySummary getReplicationHistorySummaryByConfigId(String poolName, long configId) {
    return findReplicationHistorySummaryBy(poolName, configId, 0L);
  }

  @Override
  @RemotingInclude
  @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
  @Secured({"method#data#read", "method#replication#read"})
  public ReplicationHistorySummary getReplicationHistorySummaryByConfigIdFromTime(String poolName, long configId, Long timeStamp) {
    return findReplicationHistorySummaryBy(poolName, configId, timeStamp);
  }

  /**
   * Builds a summary in three passes over the pool's history (status counts, data and snapshot
   * totals, then per-row bandwidth), all filtered by the same configId and timeStamp.
   */
  private ReplicationHistorySummary findReplicationHistorySummaryBy(String poolName, long configId, Long timeStamp) {
    ReplicationHistorySummary summary = new ReplicationHistorySummary();
    int totalPassFail = 0;
    JdbcReplicationHistoryDao rhd = getJdbcReplicationHistoryDaoInstance(poolName);
    summary.setPoolName(poolName);

    // Only a positive config id is recorded and used to fetch the latest run's project name; if
    // that run is missing the project name stays unset.
    if (configId > 0) {
      summary.setConfigId(configId);
      final ReplicationHistory rh = rhd.getRecentReplicationHistoryByConfigId(configId);
      if (rh != null) {
        summary.setProjectname(rh.getProjectname());
      }
    }

    List<Map<String, Object>> maps =
        rhd.getReplicationHistorySummaryCount(configId, timeStamp);

    // Each row carries a STATUS string and a COUNT integer; statuses are matched ignoring case,
    // and any status other than the four below is dropped.
    for (Map<String, Object> map : maps) {
      String status = (String) map.get("STATUS");
      Integer count = (Integer) map.get("COUNT");
      if (status.equalsIgnoreCase(ReplicationStatus.State.COMPLETED.name())) {
        summary.setTotalPassed(count);
        totalPassFail = totalPassFail + count;
      } else if (status.equalsIgnoreCase(ReplicationStatus.State.ERROR.name())) {
        summary.setTotalFailed(count);
        totalPassFail = totalPassFail + count;
      } else if (status.equalsIgnoreCase(ReplicationStatus.State.CONFLICT.name())) {
        summary.setTotalConflicts(count);
      } else if (status.equalsIgnoreCase(ReplicationStatus.State.SWITCHED.name())) {
        summary.setTotalSwitchOvers(count);
      }
    }
    // Only COMPLETED and ERROR rows count as replications; conflicts and switchovers are reported
    // but excluded, so COMPLETED 8, ERROR 2, CONFLICT 1 gives 10.
    summary.setTotalReplications(totalPassFail);

    Long totalDataSent = rhd.getReplicationDataTotal(configId, timeStamp);
    Long totalSnapshots = rhd.getReplicationSnapshotsTotal(configId, timeStamp);

    summary.setTotalDataTransfer(totalDataSent);
    // averages only make sense when at least one replication finished
    if (totalPassFail > 0) {
      // Long division truncates: 5000 units over 10 runs gives 500, and 5005 would still give 500.
      summary.setAvgDataTransfer(totalDataSent / totalPassFail);
      summary.setAvgSnapshots(totalSnapshots / totalPassFail);
    }

    // A failure here only leaves avgBandwidth unset; it is logged and the counts and totals above
    // are still returned.
    try {
      Long totalSentData = 0L ;
      Long totalTime = 0L ;

      Long sentData = 0L ;
      Long bandWidth = 0L ;
      Long timeTaken = 0L ;
      List<ReplicationHistory> historyList = rhd.getReplicationHistoryFor(configId, timeStamp);
      for (ReplicationHistory rh : historyList) {
        bandWidth     = rh.getBandWidth() ;
        sentData      = rh.getReplicatedData() ;
        // Rows with no bandwidth or no data are skipped, since each row's time is data divided by
        // bandwidth.
        if ((bandWidth > 0) && (sentData > 0)) {
          // Integer division can give 0: 50 units at bandwidth 100 adds its data but no time,
          // which raises the final average.
          timeTaken = sentData / bandWidth ;
          totalTime = totalTime + timeTaken ;
          totalSentData = totalSentData + sentData ;
        }
      }
      // The result is total data over total time, not the mean of row bandwidths: 1000 at 100
      // (time 10) plus 3000 at 300 (time 10) gives 4000 / 20 = 200.
      if ((totalSentData > 0) && (totalTime > 0)) {
        summary.setAvgBandwidth((totalSentData / totalTime));
      }
    } catch (Exception e) {
      logger.error("Error in calcuating replication bandwidth from history data. ", e);
    }
    return summary;
  }

  /**
   * The DAO comes from the pool's own resource rather than an injected bean, so every query reads
   * the history of the pool it names, looked up again on each call.
   */
  private JdbcReplicationHistoryDao getJdbcReplicationHistoryDaoInstance(String poolName) {
    PoolResource poolResource = poolResourceService.getPoolResource(poolName);
    final JdbcReplicationHistoryDao dao =
        poolResource.getDao(JdbcReplicationHistoryDao.class);

    return dao;
  }

}
