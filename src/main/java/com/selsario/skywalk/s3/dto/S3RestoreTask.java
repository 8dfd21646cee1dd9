/*
 * Holds one step of an S3 restore as a mutable bean: IDs tying it to a process, config, dataset
 * and project, the snapshot range it covers, transfer settings, and byte counters. Tasks of one
 * restore request are ordered by execOrder through compareTo, and the completed flag and
 * downloadedBytes record how far a task got.
 */
package com.selsario.skywalk.s3.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class S3RestoreTask extends BaseDomain {

    private String processGuid;
    private String targetDatasetPath;
    private String configGuid;
    private String datasetGuid;
    private String projectGuid;
    /**
     * The start and end snapshots are each kept as a GUID plus a separate String value, and no
     * setter keeps a pair in step, so a caller must set both halves of each.
     */
    private String startSnapshotGuid;
    private String startSnapshot;
    private String endSnapshotGuid;
    private String endSnapshot;
    private String snapshotVersion;
    /**
     * These transfer flags are only carried with the task; this class stores them and acts on
     * neither.
     */
    private boolean compress;
    private boolean dedup;
    // Execution order - used for tasks of one S3 restore request
    private int execOrder;
    // Estimated bytes downloaded in this task
    private long estimatedBytes;
    // actual bytes downloaded in this task
    private long downloadedBytes;
    /**
     * numChunks, chunkSize and partSize are stored apart from one another and from the byte
     * counters; the class derives none of them from the others.
     */
    private int numChunks;
    private long chunkSize;
    private long partSize;

    /**
     * Starts false for a new instance and changes only through setCompleted.
     */
    private boolean completed;

    public String getTargetDatasetPath() {
        return targetDatasetPath;
    }

    public void setTargetDatasetPath(String targetDatasetPath) {
        this.targetDatasetPath = targetDatasetPath;
    }

    public String getConfigGuid() {
        return configGuid;
    }

    public void setConfigGuid(String configGuid) {
        this.configGuid = configGuid;
    }

    public String getDatasetGuid() {
        return datasetGuid;
    }

    public void setDatasetGuid(String datasetGuid) {
        this.datasetGuid = datasetGuid;
    }

    public String getStartSnapshotGuid() {
        return startSnapshotGuid;
    }

    public void setStartSnapshotGuid(String startSnapshotGuid) {
        this.startSnapshotGuid = startSnapshotGuid;
    }

    public String getEndSnapshotGuid() {
        return endSnapshotGuid;
    }

    public void setEndSnapshotGuid(String endSnapshotGuid) {
        this.endSnapshotGuid = endSnapshotGuid;
    }

    public String getEndSnapshot() {
        return endSnapshot;
    }

    public void setEndSnapshot(String endSnapshot) {
        this.endSnapshot = endSnapshot;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public boolean isDedup() {
        return dedup;
    }

    public void setDedup(boolean dedup) {
        this.dedup = dedup;
    }

    public int getExecOrder() {
        return execOrder;
    }

    public void setExecOrder(int execOrder) {
        this.execOrder = execOrder;
    }

    public long getEstimatedBytes() {
        return estimatedBytes;
    }

    public void setEstimatedBytes(long estimatedBytes) {
        this.estimatedBytes = estimatedBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public int getNumChunks() {
        return numChunks;
    }

    public void setNumChunks(int numChunks) {
        this.numChunks = numChunks;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getProcessGuid() {
        return processGuid;
    }

    public void setProcessGuid(String processGuid) {
        this.processGuid = processGuid;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
    }

    public long getPartSize() {
        return partSize;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public String getProjectGuid() {
        return projectGuid;
    }

    public void setProjectGuid(String projectGuid) {
        this.projectGuid = projectGuid;
    }

    /**
     * Orders tasks by ascending execOrder. For example, orders 2 and 5 give a negative result, so
     * the order-2 task sorts first. Integer.compare avoids the overflow that a subtraction could
     * hit with extreme values. The argument is cast unchecked, so anything other than an
     * S3RestoreTask throws ClassCastException and null throws NullPointerException.
     */
    public int compareTo(Object that) {
        return Integer.compare(getExecOrder(), ((S3RestoreTask) that).getExecOrder());
    }

    public String getSnapshotVersion() {
        return snapshotVersion;
    }

    public void setSnapshotVersion(String snapshotVersion) {
        this.snapshotVersion = snapshotVersion;
    }

    public String getStartSnapshot() {
        return startSnapshot;
    }

    public void setStartSnapshot(String startSnapshot) {
        this.startSnapshot = startSnapshot;
    }
}
