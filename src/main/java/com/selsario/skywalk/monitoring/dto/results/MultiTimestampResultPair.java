package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;

/**
 * Couples a graph query with the multi-interval result it produced, so callers can tell which
 * query each result answers. Both fields stay null until their setters run.
 */
public class MultiTimestampResultPair {
  private UserDataAnalyticsQueryForGraph query;
  private MultiTimestampResultContainer  result;

  /**
   * Returns the result of the multi-time interval query.
   *
   * @return MultiTimestampResultContainer
   */
  public MultiTimestampResultContainer getResult() {
    return result;
  }

  /**
   * Sets the result of the multi-time interval query.
   *
   * @param result - MultiTimestampResultContainer
   */
  public void setResult(MultiTimestampResultContainer result) {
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
