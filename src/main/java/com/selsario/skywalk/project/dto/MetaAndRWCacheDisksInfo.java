/*
 * Extends the meta disk info with a read/write cache disk count and the cache capacity that can
 * still be added. The parent's meta count and capacity come along, so one object describes both
 * disk roles.
 */
package com.selsario.skywalk.project.dto;

public class MetaAndRWCacheDisksInfo extends MetaDisksInfo {

    /**
     * Zero until set, as is the expandable cache capacity; neither is tied by code to the meta
     * values in the parent.
     */
    private int rwCacheDisksCount;
    private double expandableRWCacheUsableCapacity;

    /**
     * @return the rwCacheDisksCount
     */
    public int getRwCacheDisksCount() {
        return rwCacheDisksCount;
    }

    /**
     * @param rwCacheDisksCount
     *            the rwCacheDisksCount to set
     */
    public void setRwCacheDisksCount(int rwCacheDisksCount) {
        this.rwCacheDisksCount = rwCacheDisksCount;
    }

    /**
     * @return the expandableRWCacheUsableCapacity
     */
    public double getExpandableRWCacheUsableCapacity() {
        return expandableRWCacheUsableCapacity;
    }

    /**
     * @param expandableRWCacheUsableCapacity
     *            the expandableRWCacheUsableCapacity to set
     */
    public void setExpandableRWCacheUsableCapacity(double expandableRWCacheUsableCapacity) {
        this.expandableRWCacheUsableCapacity = expandableRWCacheUsableCapacity;
    }

}
