/*
 * Holds the user-data pairs, each joining a graph query to its multi-interval result, together
 * with a separate list of generic system result pairs. Both lists are null until their setters are
 * called.
 */
package com.selsario.skywalk.monitoring.dto.results;

import java.util.ArrayList;

public class MultiTimestampResultSet {
  private ArrayList<MultiTimestampResultPair> userDataPairs;
  private ArrayList<GenericAnalyticsResultPair> systemPairs;

  /**
   * Returns the stored list itself, so changes made through it are seen by this set.
   */
  public ArrayList<MultiTimestampResultPair> getUserDataPairs() {
    return userDataPairs;
  }

  public void setUserDataPairs(ArrayList<MultiTimestampResultPair> userDataPairs) {
    this.userDataPairs = userDataPairs;
  }

  public ArrayList<GenericAnalyticsResultPair> getSystemPairs() {
    return systemPairs;
  }

  public void setSystemPairs(ArrayList<GenericAnalyticsResultPair> systemPairs) {
    this.systemPairs = systemPairs;
  }
}
