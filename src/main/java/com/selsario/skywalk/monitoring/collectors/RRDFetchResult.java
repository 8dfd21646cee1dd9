package com.selsario.skywalk.monitoring.collectors;

import java.util.HashMap;
import java.util.List;

/**
 * What one RRD read worker got from one RRD file: the entity key of the file, the data source
 * names read (leafKeys), the full keys "entityKey/dsName" (entities), the timestamps in
 * milliseconds and one series per full key. A file that was missing or skipped gives a result
 * marked noDataFound with no series.
 */
public class RRDFetchResult {
    private String entityKey;
    private List<String> leafKeys;
    private String[] entities;
    private long[] timestamps;
    private HashMap<String, double[]> data = new HashMap<String, double[]>();
    private boolean noDataFound;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public List<String> getLeafKeys() {
        return leafKeys;
    }

    public void setLeafKeys(List<String> leafKeys) {
        this.leafKeys = leafKeys;
    }

    public String[] getEntities() {
        return entities;
    }

    public void setEntities(String[] entities) {
        this.entities = entities;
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

    public boolean isNoDataFound() {
        return noDataFound;
    }

    public void setNoDataFound(boolean noDataFound) {
        this.noDataFound = noDataFound;
    }
}
