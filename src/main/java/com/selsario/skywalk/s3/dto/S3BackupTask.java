/*
 * Holds the state of one backup step that sends a dataset from a start snapshot to an end
 * snapshot, with its byte counters and the position where an interrupted upload can resume. Tasks
 * are ordered by execOrder through compareTo. The resume offset is computed from the chunk and
 * part counters rather than stored. The getters and setters add no checks, so any value, including
 * null or a negative number, is kept as given.
 */
package com.selsario.skywalk.s3.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class S3BackupTask extends BaseDomain {
	
	private String configGuid;
	private String datasetPath;
	private String datasetGuid;
	/**
	 * startSnapshot and endSnapshot each pair with a guid field below, and each setter updates one
	 * field alone, so callers must keep a snapshot's name and guid in step.
	 */
	private String startSnapshot;
	private String startSnapshotGuid;
	private String endSnapshot;
	private String endSnapshotGuid;
	private String projectGuid;
	private boolean compress;
	private boolean dedup;
	private int execOrder;
	private long estimatedBytes;
	private long sentBytes;
	/**
	 * chunkNumber, chunkSize, resumeablePart and partSize are the four inputs that
	 * getResumptionSentBytes combines into a byte offset.
	 */
	private int chunkNumber;
	private long chunkSize;
	private int resumeablePart;
	private int partSize;
	private boolean autoSnapshot;
	private boolean projectUploadSnapshot;
	private boolean completed;
	private String resumeUploadId;
	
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
	public String getStartSnapshot() {
		return startSnapshot;
	}
	public void setStartSnapshot(String startSnapshot) {
		this.startSnapshot = startSnapshot;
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
	public long getSentBytes() {
		return sentBytes;
	}
	public void setSentBytes(long sentBytes) {
		this.sentBytes = sentBytes;
	}
	
	public long getChunkSize() {
		return chunkSize;
	}
	public void setChunkSize(long chunkSize) {
		this.chunkSize = chunkSize;
	}
	public int getChunkNumber() {
		return chunkNumber;
	}
	public void setChunkNumber(int chunkNumber) {
		this.chunkNumber = chunkNumber;
	}
	public int getResumeablePart() {
		return resumeablePart;
	}
	public void setResumeablePart(int resumeablePart) {
		this.resumeablePart = resumeablePart;
	}
	public int getPartSize() {
		return partSize;
	}
	public void setPartSize(int partSize) {
		this.partSize = partSize;
	}
	
	public boolean isAutoSnapshot() {
		return autoSnapshot;
	}
	public void setAutoSnapshot(boolean autoSnapshot) {
		this.autoSnapshot = autoSnapshot;
	}
	
	public boolean isProjectUploadSnapshot() {
		return projectUploadSnapshot;
	}
	public void setProjectUploadSnapshot(boolean projectUploadSnapshot) {
		this.projectUploadSnapshot = projectUploadSnapshot;
	}
	public boolean isCompleted() {
		return completed;
	}
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
	/**
	 * Adds whole chunks to whole parts. chunkNumber is widened to long by chunkSize, and the cast
	 * widens the part product, so neither product is computed in int arithmetic. For example, 2
	 * chunks of 1,000,000,000 bytes plus 3 parts of 5,000,000 bytes give 2,015,000,000.
	 */
	public long getResumptionSentBytes()
	{
		return (chunkNumber * chunkSize) + ((long) resumeablePart * partSize);
	}
	public String getEndSnapshotGuid() {
		return endSnapshotGuid;
	}
	public void setEndSnapshotGuid(String endSnapshotGuid) {
		this.endSnapshotGuid = endSnapshotGuid;
	}
	public String getStartSnapshotGuid() {
		return startSnapshotGuid;
	}
	public void setStartSnapshotGuid(String startSnapshotGuid) {
		this.startSnapshotGuid = startSnapshotGuid;
	}
	public String getResumeUploadId() {
		return resumeUploadId;
	}
	public void setResumeUploadId(String resumeUploadId) {
		this.resumeUploadId = resumeUploadId;
	}
	public String getProjectGuid() {
		return projectGuid;
	}
	public void setProjectGuid(String projectGuid) {
		this.projectGuid = projectGuid;
	}
	
	
	/**
	 * Orders tasks ascending by execOrder, and Integer.compare avoids the overflow that
	 * subtracting two ints could cause. The argument is cast to S3BackupTask, so any other type
	 * throws ClassCastException and null throws NullPointerException.
	 */
	public int compareTo(Object that) {
		   return Integer.compare(this.getExecOrder(), ((S3BackupTask)that).getExecOrder());
	}
	
	
}
