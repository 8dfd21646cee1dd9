/*
 * Holds one row of the analytics metadata table: an analytics id, pool name and entity key that
 * the DAO uses as lookup keys, the time the row was last touched, an RRD file name and an optional
 * extra string. The numeric id comes from BaseDomain and is filled in by the DAO when a row is
 * inserted or read.
 */
package com.selsario.skywalk.monitoring.collectors.metainfo;

import com.selsario.skywalk.common.dto.BaseDomain;

public class AnalyticsMetaInfo extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private String analyticsId;
    private String poolName;
    private String entityKey;
    /**
     * Epoch milliseconds; the DAO stamps System.currentTimeMillis() here when access time is
     * refreshed and compares it against caller cutoffs.
     */
    private long lastUpdate;
    private String rrdFileName;
    /**
     * May be null; the DAO uses it as an optional extra lookup key and as the classifier filter.
     */
    private String extraInfo;

    public AnalyticsMetaInfo(String analyticsId, String poolName, String entityKey, long lastUpdate, String rrdFileName, String extraInfo) {
        super();
        this.analyticsId = analyticsId;
        this.poolName = poolName;
        this.entityKey = entityKey;
        this.lastUpdate = lastUpdate;
        this.rrdFileName = rrdFileName;
        this.extraInfo = extraInfo;
    }

    public AnalyticsMetaInfo() {
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getRrdFileName() {
        return rrdFileName;
    }

    public void setRrdFileName(String rrdFileName) {
        this.rrdFileName = rrdFileName;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
