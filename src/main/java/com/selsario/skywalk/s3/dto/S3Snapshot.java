/*
 * Describes one snapshot held in S3 as a mutable bean that also serves as an S3BackedObject. It
 * holds the snapshot's name and GUID, the dataset, project, config and target it belongs to, array
 * name and firmware version, creation timestamp and createTxg, several byte sizes, chunking and
 * encoding settings, and incremental lineage. Snapshots compare by createTxg, so sorting a list
 * orders them by that value. needsUpdating is a runtime-only marker that Jackson leaves out of the
 * JSON form.
 */
package com.selsario.skywalk.s3.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.s3.util.S3BackedObject;

import java.util.List;

public class S3Snapshot extends BaseDomain implements S3BackedObject {

    /**
     * Starts at 1 and is returned by the overriding getVersion; this class has no setter for it,
     * so nothing here changes it.
     */
    private int version = 1;

    private String snapshotName;
    private String snapshotGuid;

    private String configGuid;

    private String datasetPath;
    private String datasetGuid;
    private String projectGuid;
    private long creationTimestamp;

    private String description;

    /**
     * uploadedSizeBytes, logicalSizeBytes and totalRestoreBytes are separate values that the class
     * never relates to one another; each stays 0 until set.
     */
    private long uploadedSizeBytes;

    private long logicalSizeBytes;
    private long createTxg;

    /**
     * The flag and incrementalStartingGuid are set separately, and the class does not clear the
     * GUID when the flag is false.
     */
    private boolean incremental;
    private String incrementalStartingGuid;
    private int numChunks;
    private long chunkSize;
    private long partSize;
    private boolean compress;
    private boolean dedup;
    private long totalRestoreBytes;
    private String targetGuid;
    private String targetName;
    /**
     * Has no initializer, so it stays null until setMissingChildren runs. The getter and setter
     * hand over the list reference itself, so a caller's later changes to that list show up in the
     * snapshot.
     */
    private List<String> missingChildren;
    private boolean needsUpdating = false;
    private String arrayName;
    private String quiesceStatus;
    private String firmwareVersion;

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    public String getSnapshotGuid() {
        return snapshotGuid;
    }

    public void setSnapshotGuid(String snapshotGuid) {
        this.snapshotGuid = snapshotGuid;
    }

    public String getConfigGuid() {
        return configGuid;
    }

    public void setConfigGuid(String configGuid) {
        this.configGuid = configGuid;
    }

    public String getDatasetPath() {
        return datasetPath;
    }

    public void setDatasetPath(String datasetPath) {
        this.datasetPath = datasetPath;
    }

    public String getDatasetGuid() {
        return datasetGuid;
    }

    public void setDatasetGuid(String datasetGuid) {
        this.datasetGuid = datasetGuid;
    }

    public String getProjectGuid() {
        return projectGuid;
    }

    public void setProjectGuid(String projectGuid) {
        this.projectGuid = projectGuid;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getUploadedSizeBytes() {
        return uploadedSizeBytes;
    }

    public void setUploadedSizeBytes(long uploadedSizeBytes) {
        this.uploadedSizeBytes = uploadedSizeBytes;
    }

    public long getCreateTxg() {
        return createTxg;
    }

    public void setCreateTxg(long createTxg) {
        this.createTxg = createTxg;
    }

    /**
     * Orders by ascending createTxg through Long.compare. For example, 100 against 250 gives a
     * negative value, so the snapshot with 100 sorts first. Equal createTxg values compare as 0
     * even for different snapshots. The argument must be an S3Snapshot, or the cast throws
     * ClassCastException.
     */
    public int compareTo(Object that) {
        return Long.compare(getCreateTxg(), ((S3Snapshot) that).getCreateTxg());
    }

    public boolean isIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public String getIncrementalStartingGuid() {
        return incrementalStartingGuid;
    }

    public void setIncrementalStartingGuid(String incrementalStartingGuid) {
        this.incrementalStartingGuid = incrementalStartingGuid;
    }

    public int getNumChunks() {
        return numChunks;
    }

    public void setNumChunks(int numChunks) {
        this.numChunks = numChunks;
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

    public long getTotalRestoreBytes() {
        return totalRestoreBytes;
    }

    public void setTotalRestoreBytes(long totalRestoreBytes) {
        this.totalRestoreBytes = totalRestoreBytes;
    }

    public long getLogicalSizeBytes() {
        return logicalSizeBytes;
    }

    public void setLogicalSizeBytes(long logicalSizeBytes) {
        this.logicalSizeBytes = logicalSizeBytes;
    }

    public String getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(String targetGuid) {
        this.targetGuid = targetGuid;
    }

    @JsonIgnore
    public boolean isNeedsUpdating() {
        return needsUpdating;
    }

    @JsonIgnore
    public void setNeedsUpdating(boolean needsUpdating) {
        this.needsUpdating = needsUpdating;
    }

    public List<String> getMissingChildren() {
        return missingChildren;
    }

    public void setMissingChildren(List<String> missingChildren) {
        this.missingChildren = missingChildren;
    }

    public String getArrayName() {
        return arrayName;
    }

    public void setArrayName(String arrayName) {
        this.arrayName = arrayName;
    }

    public String getQuiesceStatus() {
        return quiesceStatus;
    }

    public void setQuiesceStatus(String quiesceStatus) {
        this.quiesceStatus = quiesceStatus;
    }

    /**
     * Reports the fixed version field to meet the S3BackedObject contract.
     */
    @Override
    public int getVersion() {
        return version;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
