/*
 * Holds a space-usage threshold as two warning-and-critical pairs, one inherited and one
 * configured, plus a boolean flag and the current SpaceUsageThresholdStatus. All four thresholds
 * start at 0 and the status starts at NORMAL. The class only stores these values; it never
 * compares usage against them.
 */
package com.selsario.skywalk.project.dto;

import java.io.Serializable;

public class SpaceUsageThreshold implements Serializable {

    private static final long serialVersionUID = 1L;
    // is inherited or not ?
    private boolean isConfigured = false;

    /**
     * The thresholds are Integer objects, so the setters accept null and replace the 0 default.
     */
    private Integer inheritedWarningThreshold = 0;
    private Integer inheritedCriticalThreshold = 0;
    private Integer configuredWarningThreshold = 0;
    private Integer configuredCriticalThreshold = 0;

    // Threshold status
    private SpaceUsageThresholdStatus spaceUsageThresholdStatus = SpaceUsageThresholdStatus.NORMAL;

    public boolean isConfigured() {
        return isConfigured;
    }

    /**
     * Sets the same field that toString prints under the label isInherited.
     */
    public void setConfigured(boolean isConfigured) {
        this.isConfigured = isConfigured;
    }

    public Integer getInheritedWarningThreshold() {
        return inheritedWarningThreshold;
    }

    public void setInheritedWarningThreshold(Integer warningThreshold) {
        this.inheritedWarningThreshold = warningThreshold;
    }

    public Integer getInheritedCriticalThreshold() {
        return inheritedCriticalThreshold;
    }

    public void setInheritedCriticalThreshold(Integer criticalThreshold) {
        this.inheritedCriticalThreshold = criticalThreshold;
    }

    public Integer getConfiguredWarningThreshold() {
        return configuredWarningThreshold;
    }

    public void setConfiguredWarningThreshold(Integer warningThreshold) {
        this.configuredWarningThreshold = warningThreshold;
    }

    public Integer getConfiguredCriticalThreshold() {
        return configuredCriticalThreshold;
    }

    public void setConfiguredCriticalThreshold(Integer criticalThreshold) {
        this.configuredCriticalThreshold = criticalThreshold;
    }

    public SpaceUsageThresholdStatus getSpaceUsageThresholdStatus() {
        return spaceUsageThresholdStatus;
    }

    public void setSpaceUsageThresholdStatus(SpaceUsageThresholdStatus usageThresholdStatus) {
        this.spaceUsageThresholdStatus = usageThresholdStatus;
    }

    @Override
    public String toString() {
        // For a new object this prints "SpaceUsageThreshold [isInherited=false,
        // inheritedWarningThreshold=0, ..., spaceUsageThresholdStatus=NORMAL]", with the enum
        // shown by its constant name.
        return "SpaceUsageThreshold [isInherited=" + isConfigured
                + ", inheritedWarningThreshold=" + inheritedWarningThreshold
                + ", inheritedCriticalThreshold=" + inheritedCriticalThreshold
                + ", configuredWarningThreshold=" + configuredWarningThreshold
                + ", configuredCriticalThreshold=" + configuredCriticalThreshold
                + ", spaceUsageThresholdStatus=" + spaceUsageThresholdStatus + "]";
    }
}
