/*
 * Holds the user-data pairs, each joining a graph query to its single-interval result, together
 * with a separate list of generic system result pairs. Both lists are null until set.
 */
package com.selsario.skywalk.monitoring.dto.results;

import java.util.ArrayList;

public class SingleTimestampResultSet {
  private ArrayList<SingleTimestampResultPair> userDataPairs;
  private ArrayList<GenericAnalyticsResultPair> systemPairs;

  /**
   * Returns the stored list itself, so callers that add to it change this set.
   */
  public ArrayList<SingleTimestampResultPair> getUserDataPairs() {
    return userDataPairs;
  }

  public void setUserDataPairs(ArrayList<SingleTimestampResultPair> userDataPairs) {
    this.userDataPairs = userDataPairs;
  }

  public ArrayList<GenericAnalyticsResultPair> getSystemPairs() {
    return systemPairs;
  }

  public void setSystemPairs(ArrayList<GenericAnalyticsResultPair> systemPairs) {
    this.systemPairs = systemPairs;
  }
}
