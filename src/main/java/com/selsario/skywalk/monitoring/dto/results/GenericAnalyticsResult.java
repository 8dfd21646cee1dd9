/*
 * Carries one analytics time series result: a timestamp array, a map from each requested data
 * point to a value array, and the time range type. The fields start null and are filled through
 * setters. roundDecimals then rewrites the stored values in place through
 * DataCollector.roundDecimal.
 */
package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;

import java.io.Serializable;
import java.util.HashMap;

public class GenericAnalyticsResult implements Serializable {

    private long[] timestamps;

    /**
     * Key: The requested data point
     * Value: The data values for the specified data point, aligned with the timestamps array
     */
    private HashMap<String, double[]> data;

    private TimeRangeType timeRangeType;

    public GenericAnalyticsResult() {
    }

    public long[] getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(long[] timestamps) {
        this.timestamps = timestamps;
    }

    public HashMap<String, double[]> getData() {
        return data;
    }

    public void setData(HashMap<String, double[]> data) {
        this.data = data;
    }

    public TimeRangeType getTimeRangeType() {
        return timeRangeType;
    }

    public void setTimeRangeType(TimeRangeType timeRangeType) {
        this.timeRangeType = timeRangeType;
    }

    // Rounds every data value in place.
    public void roundDecimals() {
        // When the data map was never set, there is nothing to round, so the method returns
        // instead of throwing.
        if (this.data == null) {
            return;
        }
        for (String key: this.data.keySet()) {
            double[] dArray = this.data.get(key);
            // Null series are skipped. The arrays are changed in place, so any other holder of the
            // same array sees the rounded values.
            if (dArray != null) {
                for (int i = 0; i < dArray.length; i++) {
                    dArray[i] = DataCollector.roundDecimal(dArray[i]);
                }
            }
        }
    }
}
