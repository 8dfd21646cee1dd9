/*
 * Buffers analytics for writing as a list of timestamps plus, for each AnalyticsKey, a list of
 * double values. deepClone gives a snapshot whose lists can change without affecting this cache.
 */
package com.selsario.skywalk.monitoring.collectors.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Write Cache for Analytics Values.
 *
 */
public class AnalyticsWriteCache {
    
    private final List<Long> timeStampList = new ArrayList<Long>();
    
    private Map<AnalyticsKey, List<Double>> dataMap = new HashMap<AnalyticsKey, List<Double>>();

    public List<Long> getTimeStampList() {
        return timeStampList;
    }

    public Map<AnalyticsKey, List<Double>> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<AnalyticsKey, List<Double>> dataMap) {
        this.dataMap = dataMap;
    }

    /**
     * Copies the timestamp list and gives each key a new list holding the same values, so later
     * adds to either cache do not show in the other; the key objects themselves are reused, not
     * copied.
     */
    public AnalyticsWriteCache deepClone() {
        AnalyticsWriteCache clone = new AnalyticsWriteCache();
        timeStampList.forEach(l -> clone.getTimeStampList().add(l));
        dataMap.keySet().forEach(key->{
            List<Double> clonedList = new ArrayList<Double>();
            List<Double> originalList = dataMap.get(key);
            clonedList.addAll(originalList);
            clone.getDataMap().put(key, clonedList);
        });
        return clone;
    }
}
