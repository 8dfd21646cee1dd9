package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;

/**
 * Couples a graph query with the single-interval result container it produced. Both fields stay
 * null until set, and the setters store the given references as they are.
 */
public class SingleTimestampResultPair {

  private UserDataAnalyticsQueryForGraph query;
  private SingleTimestampResultContainer result;

  /**
   * Returns the result of the single-time interval query.
   *
   * @return SingleTimestampResultContainer
   */
  public SingleTimestampResultContainer getResult() {
    return result;
  }

  /**
   * Sets the result of the single-time interval query.
   *
   * @param result - SingleTimestampResultContainer
   */
  public void setResult(SingleTimestampResultContainer result) {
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
