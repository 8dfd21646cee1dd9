/*
 * Bundles the MultiTimestampResult entries of one query under one shared timestamp array and time
 * range type. roundDecimals walks the list and has each entry round its own arrays in place.
 */
package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;

import java.io.Serializable;
import java.util.List;

public class MultiTimestampResultContainer implements Serializable {

    private long[] timestamps;
    private List<MultiTimestampResult> resultList;

    private TimeRangeType timeRangeType;

    public long[] getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(long[] timestamps) {
        this.timestamps = timestamps;
    }

    public List<MultiTimestampResult> getResultList() {
        return resultList;
    }

    public void setResultList(List<MultiTimestampResult> resultList) {
        this.resultList = resultList;
    }

    public TimeRangeType getTimeRangeType() {
        return timeRangeType;
    }

    public void setTimeRangeType(TimeRangeType timeRangeType) {
        this.timeRangeType = timeRangeType;
    }

    // Rounds the values of every contained result.
    public void roundDecimals() {
        // With no list there is nothing to round. Null entries are skipped, so one missing result
        // does not stop the rest.
        if (this.resultList == null) {
            return;
        }
        for (MultiTimestampResult mtr: this.resultList) {
            if (mtr != null) {
                mtr.roundDecimals();
            }
        }
    }
}
