/*
 * Carries aggregate replication-history figures for one config, identified by its id and its pool
 * and project names. It holds counts of runs, passes, failures, switch-overs and conflicts, a
 * total and an average transfer, average snapshots, average bandwidth, and an includeAll flag. It
 * has no logic: every method reads or writes one field, and nothing here derives the averages from
 * the totals or checks the counts against each other.
 */
package com.selsario.skywalk.replication.dto;

import java.io.Serializable;

/**
 * Replication history summary
 */
public class ReplicationHistorySummary implements Serializable {

    /**
     * Keeping this value fixed lets Java serialization read instances written earlier.
     */
    private static final long serialVersionUID = 1L;
    private long configId;
    private String poolName;
    /**
     * Spelled with a lowercase n, so the accessors are getProjectname and setProjectname, unlike
     * getProjectName in ReplicationConfig.
     */
    private String projectname;
    /**
     * Stored exactly as set, so a negative count, or passed plus failed not equal to the total, is
     * accepted.
     */
    private int totalReplications;
    private int totalPassed;
    private int totalFailed;
    private int totalSwitchOvers;
    private int totalConflicts;
    /**
     * A long, unlike the int counts, so totals above the int range still fit.
     */
    private long totalDataTransfer;
    private long avgDataTransfer;
    private long avgSnapshots;
    private long avgBandwidth;
    /**
     * Stored only; no method here lets it affect the other fields.
     */
    private boolean includeAll;

    public long getConfigId() {
        return configId;
    }

    public void setConfigId(long confid) {
        this.configId = confid;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getProjectname() {
        return projectname;
    }

    public void setProjectname(String projectname) {
        this.projectname = projectname;
    }

    public int getTotalReplications() {
        return totalReplications;
    }

    public void setTotalReplications(int totalReplications) {
        this.totalReplications = totalReplications;
    }

    public int getTotalPassed() {
        return totalPassed;
    }

    public void setTotalPassed(int totalPassed) {
        this.totalPassed = totalPassed;
    }

    public int getTotalFailed() {
        return totalFailed;
    }

    public void setTotalFailed(int totalFailed) {
        this.totalFailed = totalFailed;
    }

    public int getTotalSwitchOvers() {
        return totalSwitchOvers;
    }

    public void setTotalSwitchOvers(int totalSwitchOvers) {
        this.totalSwitchOvers = totalSwitchOvers;
    }

    public int getTotalConflicts() {
        return totalConflicts;
    }

    public void setTotalConflicts(int totalConflicts) {
        this.totalConflicts = totalConflicts;
    }

    public long getTotalDataTransfer() {
        return totalDataTransfer;
    }

    public void setTotalDataTransfer(long totalDataTransfer) {
        this.totalDataTransfer = totalDataTransfer;
    }

    public long getAvgDataTransfer() {
        return avgDataTransfer;
    }

    public void setAvgDataTransfer(long avgDataTranfer) {
        this.avgDataTransfer = avgDataTranfer;
    }

    public long getAvgSnapshots() {
        return avgSnapshots;
    }

    public void setAvgSnapshots(long avgSnapshots) {
        this.avgSnapshots = avgSnapshots;
    }

    public long getAvgBandwidth() {
        return avgBandwidth;
    }

    public void setAvgBandwidth(long avgBandwidth) {
        this.avgBandwidth = avgBandwidth;
    }

    public boolean isIncludeAll() {
        return includeAll;
    }

    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
    }
}
