/*
 * Records one backup run: the config it belongs to by id, start and end times, a status string,
 * bandwidth, the amount of data sent, the number of sub-projects, full and manual flags, and
 * percent complete. The class only stores and returns these values; it checks no units or ranges.
 */
package com.selsario.skywalk.s3.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class S3BackupHistory extends BaseDomain {

	/**
	 * If instances are Java-serialized, this value is compared when a stored object is read back,
	 * so changing it makes earlier serialized forms fail to load.
	 */
	private static final long serialVersionUID = 1L;

	private String configId;
	private long startTime;
	private long endTime;
	/**
	 * Free text; nothing here limits it to fixed values.
	 */
	private String status;
	private long bandwidth;
	private long numberOfSubProjects;
	private long sentData;
	private boolean fullBackup;
	private boolean manual;
	/**
	 * Stored as given, with no clamping to the 0 to 100 range.
	 */
	private float percentComplete;

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getBandwidth() {
		return bandwidth;
	}

	public void setBandwidth(long bandwidth) {
		this.bandwidth = bandwidth;
	}

	public long getNumberOfSubProjects() {
		return numberOfSubProjects;
	}

	public void setNumberOfSubProjects(long numberOfSubProjects) {
		this.numberOfSubProjects = numberOfSubProjects;
	}

	public long getSentData() {
		return sentData;
	}

	public void setSentData(long sentData) {
		this.sentData = sentData;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public float getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(float percent) {
		this.percentComplete = percent;
	}

}
