/*
 * Groups MultiTimestampResultForSyncRep entries under one shared timestamp array and time range
 * type. roundDecimals walks the list and lets each entry round its own write and rsync write
 * arrays in place.
 */
package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;

import java.util.List;

public class MultiTimestampResultContainerForSyncRep {

    private long[] timestamps;
    private List<MultiTimestampResultForSyncRep> resultList;

    private TimeRangeType timeRangeType;

    public long[] getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(long[] timestamps) {
        this.timestamps = timestamps;
    }

    public List<MultiTimestampResultForSyncRep> getResultList() {
        return resultList;
    }

    public void setResultList(List<MultiTimestampResultForSyncRep> resultList) {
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
        // An unset list means there is nothing to round. Null entries are passed over, so the
        // remaining results are still rounded.
        if (this.resultList == null) {
            return;
        }
        for (MultiTimestampResultForSyncRep mtr: this.resultList) {
            if (mtr != null) {
                mtr.roundDecimals();
            }
        }
    }
}
