/*
 * Groups the SyncRep per-entity results taken at one timestamp with their time range type, and
 * rounds every result's write and rsync figures in one call.
 */
package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;

import java.io.Serializable;
import java.util.List;

public class SingleTimestampResultContainerForSyncRep implements Serializable {
  /**
   * A fixed serialVersionUID keeps the serialized form tied to this value rather than to one
   * computed from the class shape.
   */
  private static final long                             serialVersionUID = 1L;
  private long                                          timestamp;
  private List<SingleTimestampResultForSyncRep>         result;
  private TimeRangeType timeRangeType;

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public List<SingleTimestampResultForSyncRep> getResult() {
    return result;
  }

  public void setResult(List<SingleTimestampResultForSyncRep> result) {
    this.result = result;
  }

  public TimeRangeType getTimeRangeType() {
    return timeRangeType;
  }

  public void setTimeRangeType(TimeRangeType timeRangeType) {
    this.timeRangeType = timeRangeType;
  }

  /**
   * Rounds each result in place through its own roundDecimals; a null list or null entries are
   * passed over, so an empty or partly filled container is allowed.
   */
  public void roundDecimals() {
    if (this.result != null) {
      for (SingleTimestampResultForSyncRep singleResult:this.result) {
        if (singleResult != null) {
          singleResult.roundDecimals();
        }
      }
    }
  }
}
