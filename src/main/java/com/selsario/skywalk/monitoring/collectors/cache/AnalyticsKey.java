package com.selsario.skywalk.monitoring.collectors.cache;

import java.io.Serializable;

/**
 * Key of one analytics data source: the entity key (the path of the RRD data source, e.g.
 * "pool/project/share/Read_MBps") and, for user data, its classifier (the aggregation level such as
 * POOL, PROJECT or DATASET). Keys are equal when their entity keys are equal; the classifier rides
 * along.
 */
public class AnalyticsKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private String classifier;

    public AnalyticsKey(String key) {
        this(key, null);
    }

    public AnalyticsKey(String key, String classifier) {
        this.key = key;
        this.classifier = classifier;
    }

    public String getKey() {
        return key;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnalyticsKey)) {
            return false;
        }
        String other = ((AnalyticsKey) o).key;
        return key == null ? other == null : key.equals(other);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
