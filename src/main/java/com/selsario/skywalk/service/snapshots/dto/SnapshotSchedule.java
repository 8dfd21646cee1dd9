/*
 * Extends the scheduler's Schedule with what a snapshot schedule needs: the dataset path to
 * snapshot, a name suffix with an optional serial, display and quiesce settings, and flags for
 * deletion, project-wide snapshots and local retention. The full suffix and the secure id are
 * derived on demand and kept out of JSON by @JsonIgnore.
 */
package com.selsario.skywalk.service.snapshots.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

public class SnapshotSchedule extends Schedule {

    private static final long serialVersionUID = 1L;

    private String datasetPath;
    private String snapshotSuffix;
    /**
     * This is a Long rather than a long, so null can mean no serial, which changes how the full
     * suffix is formed.
     */
    private Long suffixSerial;
    private boolean deleted;
    private boolean projectSnapshot = false;
    private String ruleDisplay;
    /**
     * Stored as free text; the default Off is the only value this class itself sets.
     */
    private String quiesce = "Off";
    private boolean localRetention = false;

    public String getDatasetPath() {
        return datasetPath;
    }

    public void setDatasetPath(String path) {
        this.datasetPath = path;
    }

    public String getSnapshotSuffix() {
        return snapshotSuffix;
    }

    public void setSnapshotSuffix(String snapshotSuffix) {
        this.snapshotSuffix = snapshotSuffix;
    }

    public boolean isProjectSnapshot() {
        return projectSnapshot;
    }

    public void setProjectSnapshot(boolean projectSnapshot) {
        this.projectSnapshot = projectSnapshot;
    }

    public String getRuleDisplay() {
        return ruleDisplay;
    }

    public void setRuleDisplay(String ruleDisplay) {
        this.ruleDisplay = ruleDisplay;
    }

    public String getQuiesce() {
        return quiesce;
    }

    public void setQuiesce(String quiesce) {
        this.quiesce = quiesce;
    }

    @Override
    @JsonIgnore
    public String getSecureId() {
        try {
            // Uses the same scheme as a snapshot: any exception while parsing datasetPath yields
            // an empty id instead of propagating.
            DatasetPath dp = new DatasetPath(datasetPath);
            return Module.DATA + Module.DIVIDER + dp.getPoolName() + Module.DIVIDER + dp.getProjectName()
                    + Module.DIVIDER + dp.getDatasetName();
        } catch (Exception e) {
            return "";
        }
    }

    public Long getSuffixSerial() {
        return suffixSerial;
    }

    public void setSuffixSerial(Long suffixSerial) {
        this.suffixSerial = suffixSerial;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @JsonIgnore
    public String getFullSnapshotSuffix() {
        // Without a serial, the bare suffix is returned, so hourly stays hourly; with serial 7 it
        // becomes hourly-7.
        if (suffixSerial == null)
            return snapshotSuffix;

        return snapshotSuffix + "-" + suffixSerial;
    }

    public boolean isLocalRetention() {
        return localRetention;
    }

    public void setLocalRetention(boolean localRetention) {
        this.localRetention = localRetention;
    }

}
