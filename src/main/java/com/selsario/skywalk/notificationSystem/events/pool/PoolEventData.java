/*
 * Holds a pool's name and its space figures as an immutable value: every figure is already
 * formatted as a String, set once by the constructor and read back through getters. There are no
 * setters, so each field keeps the constructor's value for the object's lifetime. No parsing or
 * validation happens here, so null or malformed text passed in is returned unchanged by the
 * matching getter.
 */
package com.selsario.skywalk.notificationSystem.events.pool;

public class PoolEventData {
    private String poolName;
    private String totalPoolSizeString;
    private String originalDataAndSnapSizeString;
    private String afterCompressionSizeString;
    private String afterDedupSizeString;
    private String allocatedSizeString;
    private String unusedReservationSizeString;
    private String snapshotSizeString;
    private String totalUsedSizeString;
    private String percentSaving;
    private String availableSizeString;
    private String usedMetaSpaceString;
    private String freeMetaSpaceString;
    private String totalMetaSpaceString;

    /**
     * All fourteen parameters are Strings, so the compiler cannot catch arguments passed in the
     * wrong order, and a swap silently puts one figure under another figure's getter. Callers must
     * follow this exact sequence, which is the same as the size-argument order of the larger
     * PoolEventDataIF constructor.
     */
    public PoolEventData(String poolName, String totalPoolSizeString, String originalDataAndSnapSizeString,
            String afterCompressionSizeString, String afterDedupSizeString, String allocatedSizeString,
            String unusedReservationSizeString, String snapshotSizeString, String totalUsedSizeString,
            String percentSaving, String availableSizeString, String usedMetaSpaceString, String freeMetaSpaceString,
            String totalMetaSpaceString) {
        // This explicitly calls the Object constructor, which does nothing more than the implicit
        // call would.
        super();
        this.poolName = poolName;

        this.totalPoolSizeString = totalPoolSizeString;
        this.originalDataAndSnapSizeString = originalDataAndSnapSizeString;
        this.afterCompressionSizeString = afterCompressionSizeString;
        this.afterDedupSizeString = afterDedupSizeString;
        this.allocatedSizeString = allocatedSizeString;
        this.unusedReservationSizeString = unusedReservationSizeString;
        this.snapshotSizeString = snapshotSizeString;
        this.totalUsedSizeString = totalUsedSizeString;
        this.percentSaving = percentSaving;
        this.availableSizeString = availableSizeString;
        this.usedMetaSpaceString = usedMetaSpaceString;
        this.freeMetaSpaceString = freeMetaSpaceString;
        this.totalMetaSpaceString = totalMetaSpaceString;
    }

    public String getPoolName() {
        return poolName;
    }

    public String getTotalPoolSizeString() {
        return totalPoolSizeString;
    }

    public String getOriginalDataAndSnapSizeString() {
        return originalDataAndSnapSizeString;
    }

    public String getAfterCompressionSizeString() {
        return afterCompressionSizeString;
    }

    public String getAfterDedupSizeString() {
        return afterDedupSizeString;
    }

    public String getAllocatedSizeString() {
        return allocatedSizeString;
    }

    public String getUnusedReservationSizeString() {
        return unusedReservationSizeString;
    }

    public String getSnapshotSizeString() {
        return snapshotSizeString;
    }

    public String getTotalUsedSizeString() {
        return totalUsedSizeString;
    }

    /**
     * Unlike the other fields, this one has no String suffix in its name, but it is still
     * preformatted text rather than a number.
     */
    public String getPercentSaving() {
        return percentSaving;
    }

    public String getAvailableSizeString() {
        return availableSizeString;
    }

    public String getUsedMetaSpaceString() {
        return usedMetaSpaceString;
    }

    public String getFreeMetaSpaceString() {
        return freeMetaSpaceString;
    }

    public String getTotalMetaSpaceString() {
        return totalMetaSpaceString;
    }

}
