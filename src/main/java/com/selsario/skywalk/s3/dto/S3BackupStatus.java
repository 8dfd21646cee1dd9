/*
 * Carries a backup's progress for reporting: status text, percent complete, incremental and manual
 * flags, average bytes per second, running time and estimated seconds left. Every field is a
 * wrapper type, so each stays null until set, and the class implements Serializable.
 */
package com.selsario.skywalk.s3.dto;

import java.io.Serializable;

public class S3BackupStatus implements Serializable {

	private String statusString;
	private Float percentComplete;
	private Boolean isIncremental;
	private Long avgBytesPerSecond;
	private Boolean isManualBackup;
	private Long runningTimeSeconds;
	/**
	 * S3BackupProcess.generateStatus stores -1 here when no progress has been made, and a computed
	 * count of seconds otherwise.
	 */
	private Long timeLeftSeconds;
	
	public String getStatusString() {
		return statusString;
	}
	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}
	public Float getPercentComplete() {
		return percentComplete;
	}
	public void setPercentComplete(Float percentComplete) {
		this.percentComplete = percentComplete;
	}
	public Boolean getIncremental() {
		return isIncremental;
	}
	public void setIncremental(Boolean incremental) {
		isIncremental = incremental;
	}
	public Long getAvgBytesPerSecond() {
		return avgBytesPerSecond;
	}
	public void setAvgBytesPerSecond(Long avgBytesPerSecond) {
		this.avgBytesPerSecond = avgBytesPerSecond;
	}
	public Boolean getManualBackup() {
		return isManualBackup;
	}
	public void setManualBackup(Boolean manualBackup) {
		isManualBackup = manualBackup;
	}
	public Long getRunningTimeSeconds() {
		return runningTimeSeconds;
	}
	public void setRunningTimeSeconds(Long runningTimeSeconds) {
		this.runningTimeSeconds = runningTimeSeconds;
	}
	public Long getTimeLeftSeconds() {
		return timeLeftSeconds;
	}
	public void setTimeLeftSeconds(Long timeLeftSeconds) {
		this.timeLeftSeconds = timeLeftSeconds;
	}
}
