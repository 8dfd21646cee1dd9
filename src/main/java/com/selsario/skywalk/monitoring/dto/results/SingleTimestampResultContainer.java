/*
 * Groups the per-entity results taken at one timestamp with the time range type they belong to,
 * and rounds all of their figures in one call.
 */
package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;

import java.io.Serializable;
import java.util.List;

public class SingleTimestampResultContainer implements Serializable {
  private long                             timestamp;
  private List<SingleTimestampResult>      result;
  private TimeRangeType timeRangeType;

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public List<SingleTimestampResult> getResult() {
    return result;
  }

  public void setResult(List<SingleTimestampResult> result) {
    this.result = result;
  }

  public TimeRangeType getTimeRangeType() {
    return timeRangeType;
  }

  public void setTimeRangeType(TimeRangeType timeRangeType) {
    this.timeRangeType = timeRangeType;
  }

  /**
   * Calls roundDecimals on each result in place; a null list or a null element is skipped rather
   * than failing, and the list itself is left unchanged.
   */
  public void roundDecimals() {
    if (this.result != null) {
      for (SingleTimestampResult singleResult: this.result) {
        if (singleResult != null) {
          singleResult.roundDecimals();
        }
      }
    }
  }
}
