/*
 * Tracks one restore job: its source and target ids, its task list and state, and a running view
 * of progress and download speed. Callers run beginDownloading, then pass each received byte count
 * to addDataDownloaded. That call updates both the percent complete and the speed sample, and
 * getStatusString and getSendSpeedFormated turn these into text. The path helpers join the target
 * pool, project and dataset names.
 */
package com.selsario.skywalk.s3.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.s3.util.S3BucketFacade;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class S3RestoreProcess extends S3Process {

	public enum S3RestoreProcessState {
		RESTARTING, READY, START, RESTORING, COMPLETING, COMPLETED, PAUSING, ABORTING, FAILED, ABANDONING
	}

	private String processGuid;
	private String datasetGuid;
	private String projectGuid;
	private String configGuid;
	private String datasetName;
	private String targetProjectName;
	private String targetPoolName;
	private String projectMountPoint;
	private long estimatedBytes;

	private String targetGuid;
	private String snapshotGuid;
	private String snapshotName;

	private boolean completed;
	private boolean paused;
	private String errorMessage;

	private boolean retainIncrementals;

	private List<S3RestoreTask> tasks;

	/**
	 * Excluded from Jackson serialization, so JSON output of a process does not include the bucket
	 * object.
	 */
	@JsonIgnore
	private S3BucketFacade s3BucketFacade;

	private S3RestoreProcessState state;

	private S3RestoreTask currentTask;

	private S3Target target;
	private Date startTimestamp;

	public List<S3RestoreTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<S3RestoreTask> tasks) {
		this.tasks = tasks;
	}

	public S3BucketFacade getS3BucketFacade() {
		return s3BucketFacade;
	}

	public void setS3BucketFacade(S3BucketFacade s3BucketFacade) {
		this.s3BucketFacade = s3BucketFacade;
	}

	public S3RestoreProcessState getState() {
		return state;
	}

	public void setState(S3RestoreProcessState state) {
		this.state = state;
	}

	public S3RestoreTask getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(S3RestoreTask currentTask) {
		this.currentTask = currentTask;
	}

	public double getPercentComplete() {
		return percentComplete;
	}

	public double getDownloadSpeed() {
		return downloadSpeed;
	}

	/**
	 * dataDownloaded counts the bytes added in this run. previouslyDownloaded counts bytes from
	 * before it and is added to both sides of the percent ratio. updatedTimestamp and
	 * updatedDataDownloaded hold the last speed sample.
	 */
	private long dataDownloaded = 0;
	private long previouslyDownloaded = 0;
	private Date updatedTimestamp;
	private long updatedDataDownloaded = 0;

	private double percentComplete = 0;
	private double downloadSpeed = 0;

	/**
	 * A new speed is computed only after more than 60000 ms or more than 104857600 bytes since the
	 * last sample.
	 */
	private static final long minCalculateInterval = 60000; // 1 minute
	private static final long minCalculateBytes = 104857600; // 100MB

	/**
	 * Must run before the first addDataDownloaded unless startTimestamp was set another way. The
	 * first speed interval is measured from startTimestamp, and a null value there throws
	 * NullPointerException.
	 */
	public void beginDownloading() {
		this.startTimestamp = new Date();
	}

	/**
	 * Percent and speed are recomputed only here, so a state change alone leaves percentComplete
	 * unchanged until the next call.
	 */
	public void addDataDownloaded(long amount) {
		this.dataDownloaded += amount;

		this.calculatePercentageComplete();

		this.calculateSpeed();
	}

	/*
	 * Called every time dataDownloaded grows. Progress is capped at 98 percent until the restore is completed.
	 */
	private void calculatePercentageComplete() {
		// Example: estimatedBytes 800, previouslyDownloaded 200 and dataDownloaded 400 give 600 of
		// 1000, or 60 percent. A total of zero leaves the value at 0 instead of dividing by zero.
		double percentComplete = 0;

		if (this.getState() == S3RestoreProcessState.COMPLETED) {
			percentComplete = 100.0;
		} else {
			long totalSize = this.estimatedBytes + this.previouslyDownloaded;
			long totalDownloaded = this.previouslyDownloaded + this.dataDownloaded;

			if (totalSize > 0) {
				percentComplete = (double) totalDownloaded / (double) totalSize * 100.0;
			}
		}

		// While the state is COMPLETING, the value is pinned at 98 even when the ratio is lower,
		// and only the COMPLETED state can show 100.
		if (this.getState() != S3RestoreProcessState.COMPLETED
				&& (percentComplete > 98.0 || this.getState() == S3RestoreProcessState.COMPLETING)) {
			percentComplete = 98.0;
		}

		this.percentComplete = percentComplete;
	}

	private void calculateSpeed() {
		Date now = new Date();
		// Before the first sample, the byte baseline is 0 and the interval runs from
		// startTimestamp.
		long diffBytes = this.dataDownloaded - this.updatedDataDownloaded;
		long diffMs;
		if (this.updatedTimestamp == null) {
			diffMs = now.getTime() - this.startTimestamp.getTime();
		} else {
			diffMs = now.getTime() - this.updatedTimestamp.getTime();
		}

		// diffMs > 0 prevents division by zero when two calls land in the same millisecond.
		// Example: 209715200 bytes over 20000 ms give 10485760 bytes per second, and the baseline
		// then moves to now and to the current count.
		if ((diffBytes > minCalculateBytes || diffMs > minCalculateInterval) && diffMs > 0) {
			this.downloadSpeed = diffBytes / (diffMs / 1000.0);

			this.updatedDataDownloaded = this.dataDownloaded;
			this.updatedTimestamp = now;
		}
	}

	public String getStatusString() {
		DecimalFormat df = new DecimalFormat(".##");
		// Joins the percent, with at most two fraction digits, to the formatted speed.
		return df.format(this.percentComplete) + "% Complete - " + this.getSendSpeedFormated();
	}

	@JsonIgnore
	public synchronized String getSendSpeedFormated() {
		DecimalFormat df = new DecimalFormat(".##");

		// A zero speed, as before the first sample, returns this fixed string.
		if (this.downloadSpeed == 0) {
			return "0.0 KB/s";
		}

		// downloadSpeed is in bytes per second, so dividing by 1024 gives KB, and each loop step
		// moves up one unit. Example: 10485760 bytes per second is 10240 KB, and one step makes it
		// 10 at idx 1, shown as MBps.
		double speed = this.downloadSpeed / 1024;
		int idx = 0;
		while (idx < 6 && speed >= 1024) {
			idx++;
			speed = speed / 1024;
		}

		String unit = "KB";

		switch (idx) {
		case 0:
			unit = "KBps";
			break;
		case 1:
			unit = "MBps";
			break;
		case 2:
			unit = "GBps";
			break;
		case 3:
			unit = "TBps";
			break;
		case 4:
			unit = "PBps";
			break;
		case 5:
			unit = "EBps";
			break;
		// The loop can stop at idx 6, which lands here and is labelled EBps like idx 5.
		default:
			unit = "EBps";
			break;

		}

		return df.format(speed) + " " + unit;
	}

	public String getProcessGuid() {
		return processGuid;
	}

	public void setProcessGuid(String processGuid) {
		this.processGuid = processGuid;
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

	public long getEstimatedBytes() {
		return estimatedBytes;
	}

	public void setEstimatedBytes(long estimatedBytes) {
		this.estimatedBytes = estimatedBytes;
	}

	public long getPreviouslyDownloaded() {
		return previouslyDownloaded;
	}

	public void setPreviouslyDownloaded(long previouslyDownloaded) {
		this.previouslyDownloaded = previouslyDownloaded;
	}

	public String getDatasetName() {
		return datasetName;
	}

	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	public String getSnapshotGuid() {
		return snapshotGuid;
	}

	public void setSnapshotGuid(String snapshotGuid) {
		this.snapshotGuid = snapshotGuid;
	}

	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	public String getTargetGuid() {
		return targetGuid;
	}

	public void setTargetGuid(String targetGuid) {
		this.targetGuid = targetGuid;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public S3Target getTarget() {
		return target;
	}

	public void setTarget(S3Target target) {
		this.target = target;
	}

	public Date getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Date startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public String getProjectGuid() {
		return projectGuid;
	}

	public void setProjectGuid(String projectGuid) {
		this.projectGuid = projectGuid;
	}

	public String getTargetProjectName() {
		return targetProjectName;
	}

	public void setTargetProjectName(String targetProjectName) {
		this.targetProjectName = targetProjectName;
	}

	public String getTargetPoolName() {
		return targetPoolName;
	}

	public void setTargetPoolName(String targetPoolName) {
		this.targetPoolName = targetPoolName;
	}

	public String getProjectMountPoint() {
		return projectMountPoint;
	}

	public void setProjectMountPoint(String projectMountPoint) {
		this.projectMountPoint = projectMountPoint;
	}

	/**
	 * Example: pool tank, project p1 and dataset d1 give tank/Local/p1/d1. With a null dataset
	 * name, the result equals getTargetProjectPath.
	 */
	public String getFullTargetPath() {
		String path = this.getTargetPoolName() + "/Local/" + this.getTargetProjectName();
		if (this.getDatasetName() != null) {
			path += "/" + this.getDatasetName();
		}

		return path;
	}

	public String getTargetProjectPath() {
		return this.getTargetPoolName() + "/Local/" + this.getTargetProjectName();
	}

	public boolean isRetainIncrementals() {
		return retainIncrementals;
	}

	public void setRetainIncrementals(boolean retainIncrementals) {
		this.retainIncrementals = retainIncrementals;
	}
}
