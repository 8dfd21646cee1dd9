/*
 * Wraps one list of SyncRep query/result pairs for single-interval queries, with no system pairs
 * list; the list is null until setUserDataPairs is called.
 */
package com.selsario.skywalk.monitoring.dto.results;

import java.util.ArrayList;

public class SingleTimestampResultSetForSyncRep {
  private ArrayList<SingleTimestampResultPairForSyncRep> userDataPairs;

  public ArrayList<SingleTimestampResultPairForSyncRep> getUserDataPairs() {
    return userDataPairs;
  }

  public void setUserDataPairs(ArrayList<SingleTimestampResultPairForSyncRep> userDataPairs) {
    this.userDataPairs = userDataPairs;
  }
}
