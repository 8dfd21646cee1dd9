package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;

/**
 * Sync-replication counterpart of MultiTimestampResultPair. It pairs the same query type with a
 * MultiTimestampResultContainerForSyncRep. Both fields start null and are only set through the
 * setters.
 */
public class MultiTimestampResultPairForSyncRep {
  private UserDataAnalyticsQueryForGraph query;
  private MultiTimestampResultContainerForSyncRep  result;

  /**
   * Returns the result of the multi-time interval query.
   *
   * @return MultiTimestampResultContainerForSyncRep
   */
  public MultiTimestampResultContainerForSyncRep getResult() {
    return result;
  }

  /**
   * Sets the result of the multi-time interval query.
   *
   * @param result - MultiTimestampResultContainerForSyncRep
   */
  public void setResult(MultiTimestampResultContainerForSyncRep result) {
    this.result = result;
  }

  /**
   * Returns the query used to retrieve multi-time interval data.
   *
   * @return UserDataAnalyticsQueryForGraph
   */
  public UserDataAnalyticsQueryForGraph getQuery() {
    return query;
  }

  /**
   * Sets the query used to retrieve multi-time interval data.
   *
   * @param query - UserDataAnalyticsQueryForGraph
   */
  public void setQuery(UserDataAnalyticsQueryForGraph query) {
    this.query = query;
  }
}
