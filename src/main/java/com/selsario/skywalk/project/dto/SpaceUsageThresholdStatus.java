/*
 * Lists the four space-usage states; each display string equals its constant name except
 * QUOTA_FINISHED, which is shown as "QUOTA FINISHED".
 */
package com.selsario.skywalk.project.dto;

public enum SpaceUsageThresholdStatus {
    NORMAL("NORMAL"),
    WARNING("WARNING"),
    CRITICAL("CRITICAL"),
    QUOTA_FINISHED("QUOTA FINISHED");

    public final String spaceUsageThreshold;

    private SpaceUsageThresholdStatus(String spaceUsageThreshold) {
        this.spaceUsageThreshold = spaceUsageThreshold;
    }
}
