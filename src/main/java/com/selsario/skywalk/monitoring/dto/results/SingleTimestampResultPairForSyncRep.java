package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;

/**
 * Sync-replication counterpart of SingleTimestampResultPair. It pairs the same query type with a
 * SingleTimestampResultContainerForSyncRep, and both fields are null until their setters run.
 */
public class SingleTimestampResultPairForSyncRep {

  private UserDataAnalyticsQueryForGraph query;
  private SingleTimestampResultContainerForSyncRep result;

  /**
   * Returns the result of the single-time interval query.
   *
   * @return SingleTimestampResultContainerForSyncRep
   */
  public SingleTimestampResultContainerForSyncRep getResult() {
    return result;
  }

  /**
   * Sets the result of the single-time interval query.
   *
   * @param result - SingleTimestampResultContainerForSyncRep
   */
  public void setResult(SingleTimestampResultContainerForSyncRep result) {
    this.result = result;
  }

  /**
   * Returns the query used to retrieve single-time interval data.
   *
   * @return UserDataAnalyticsQueryForGraph
   */
  public UserDataAnalyticsQueryForGraph getQuery() {
    return query;
  }

  /**
   * Sets the query used to retrieve single-time interval data.
   *
   * @param query - UserDataAnalyticsQueryForGraph
   */
  public void setQuery(UserDataAnalyticsQueryForGraph query) {
    this.query = query;
  }
}
