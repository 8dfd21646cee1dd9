/*
 * Wraps one list of SyncRep query/result pairs and has no system pairs list; the list stays null
 * until setUserDataPairs is called.
 */
package com.selsario.skywalk.monitoring.dto.results;

import java.util.ArrayList;

public class MultiTimestampResultSetForSyncRep {
  private ArrayList<MultiTimestampResultPairForSyncRep> userDataPairs;

  public ArrayList<MultiTimestampResultPairForSyncRep> getUserDataPairs() {
    return userDataPairs;
  }

  public void setUserDataPairs(ArrayList<MultiTimestampResultPairForSyncRep> userDataPairs) {
    this.userDataPairs = userDataPairs;
  }
}
