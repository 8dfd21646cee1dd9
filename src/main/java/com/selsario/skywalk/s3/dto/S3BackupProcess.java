/*
 * Tracks one run of a backup config: its state, task list, current task, a random process guid and
 * its progress figures. beginSending records the start time and must come before the first
 * addDataSent, because the first speed calculation measures from that start time. Each addDataSent
 * updates the running total and the percentage. It also updates the send speed, but only once more
 * than 100 MB or more than a minute has passed since the last update. generateStatus turns these
 * figures into an S3BackupStatus for reporting.
 */
package com.selsario.skywalk.s3.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.s3.util.S3BucketFacade;
import com.selsario.skywalk.s3.util.S3RetryableException;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class S3BackupProcess extends S3Process 
{

	private S3BackupConfig config;
	private List<S3BackupTask> tasks;
	
	private S3BucketFacade s3BucketFacade;
	
	private S3BackupProcessState state;
	private S3BackupTask currentTask;
	private String processGuid;
	
	private boolean fullBackup; // if false, it is an incremental
	private boolean manualBackup; // if false, it is a scheduled  backup

	private S3RetryableException retryReason; // reason the process failed that generates a retry
	
	public enum S3BackupProcessState {
		READY,
		RESTARTING,
		START,
		SENDING,
		COMPLETING,
		COMPLETED,
		PAUSED,
		ABANDONED,
		ABORTED,
		FAILED
	};
	
	private long memoryUsage;
	
	/**
	 * State stays null until setState is called; isActiveState and getStatusString switch on it
	 * and throw NullPointerException while it is null.
	 */
	public S3BackupProcess(S3BackupConfig config, S3BucketFacade sbf) {
		this.config = config;
		this.setS3BucketFacade(sbf);
		this.setProcessGuid(UUID.randomUUID().toString());
	}
	
	/**
	 * Only ABORTED, FAILED and COMPLETED count as inactive, so PAUSED and ABANDONED runs still
	 * report true.
	 */
	public boolean isActiveState() {
		switch(state) {
			case ABORTED :
			case FAILED :
			case COMPLETED :
				return false;
			default :
				return true;
		}
	}
	
	public S3BackupConfig getConfig() {
		return config;
	}

	public void setConfig(S3BackupConfig config) {
		this.config = config;
	}

	public List<S3BackupTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<S3BackupTask> tasks) {
		this.tasks = tasks;
	}

	public S3BucketFacade getS3BucketFacade() {
		return s3BucketFacade;
	}

	public void setS3BucketFacade(S3BucketFacade s3BucketFacade) {
		this.s3BucketFacade = s3BucketFacade;
	}

	public S3BackupProcessState getState() {
		return state;
	}

	public void setState(S3BackupProcessState state) {
		this.state = state;
	}

	public S3BackupTask getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(S3BackupTask currentTask) {
		this.currentTask = currentTask;
	}

	public float getPercentComplete() {
    		return percentComplete;
    	}
    	
    	public double getSendSpeed() {
    		return sendSpeed;
    	}
    	
	private long estimatedSize = 0; 
	private long dataSent = 0;
	private long previouslySent = 0;
	
	private Date startTimestamp;
	private Date updatedTimestamp;
	private long updatedDataSent = 0;
	
	private float percentComplete = 0;
	private double sendSpeed = 0;
	
	private Date endTimestamp;
	
	// Minimum millisecond between calculating speed
	private static final long minCalculateInterval = 60 * 1000;
	// Minimum bytes (100 MB) to send in interval before calculating
	private static final long minCalculateBytes = 100 * 1024 * 1024;
	
	
	public void beginSending() {
		startTimestamp = new Date();
	}
	
	public void addDataSent(long amount) {
		dataSent += amount;
		calculatePercentageComplete();
		calculateSpeed();
	}
	
	public void calculatePercentageComplete() {
		float percentComplete = 0;
		if( getState() == S3BackupProcessState.COMPLETED) {
			this.percentComplete = 100;
			return;
		}
		// Bytes sent before a restart count in both totals. For example, estimatedSize 800,
		// previouslySent 200 and dataSent 300 give 500 of 1000, which is 50%. A zero total leaves
		// the result at 0.
		long totalSize = estimatedSize + previouslySent;
		long totalSent = previouslySent + dataSent;
		if( totalSize > 0 ) {
			percentComplete = (float) ((double)totalSent / totalSize) * 100;
		}
		// The value is held at 98 until the state becomes COMPLETED, so neither an underestimated
		// size nor the COMPLETING phase shows a finished run.
		if( percentComplete > 98 || getState() == S3BackupProcessState.COMPLETING) {
			percentComplete = 98;
		}
		this.percentComplete = percentComplete;
	}
	
	/**
	 * Measures from the last update, or from beginSending on the first call. It recomputes only
	 * after more than 100 MB or more than a minute has passed, or once the state is COMPLETED. For
	 * example, 150 MB over 30 seconds gives 5,242,880 bytes per second.
	 */
	private void calculateSpeed() {
		Date now = new Date();
		
		long diffBytes = dataSent - updatedDataSent;
		long diffMs;
		
		if( updatedTimestamp == null ) {
			diffMs = now.getTime() - startTimestamp.getTime();
		} else {
			diffMs = now.getTime() - updatedTimestamp.getTime();
		}
		if( getState() == S3BackupProcessState.COMPLETED || diffBytes > minCalculateBytes || diffMs > minCalculateInterval ) {
			// A zero interval would divide by zero, so the speed and the reference point stay
			// unchanged until time has passed.
			if( diffMs > 0 ) {
				sendSpeed = diffBytes / (diffMs / 1000.0);
				updatedDataSent = dataSent;
				updatedTimestamp = now;
			}
		}
	}
	
	public String getProgressString() {
		
		DecimalFormat df = new DecimalFormat(".##");
		return df.format(percentComplete) + "% Complete - " + getSendSpeedFormated();
	}
	
	@JsonIgnore
	public synchronized String getSendSpeedFormated() {
		String[] suffix = { "KBps","MBps","GBps","TBps","PBps","EBps" };
		
		DecimalFormat df = new DecimalFormat(".##");
		if( sendSpeed == 0 ) {
			return "0.0 KB/s";
		}
		
		double speed = sendSpeed / 1024;
		int idx = 0;
		while (idx < 6 && speed >= 1024) {
			speed /= 1024;
			idx++;
		}
		switch (idx) {
		case 0:
			return df.format(speed) + " " + suffix[0];
		case 1:
			return df.format(speed) + " " + suffix[1];
		case 2:
			return df.format(speed) + " " + suffix[2];
		case 3:
			return df.format(speed) + " " + suffix[3];
		case 4:
			return df.format(speed) + " " + suffix[4];
		case 5:
			return df.format(speed) + " " + suffix[5];
		default:
			return df.format(speed) + " " + suffix[5];
		}
	}

	public long getEstimatedSize() {
		return estimatedSize;
	}


	public void setEstimatedSize(long estimatedSize) {
		this.estimatedSize = estimatedSize;
	}


	public long getPreviouslySent() {
		return previouslySent;
	}


	public void setPreviouslySent(long previouslySent) {
		this.previouslySent = previouslySent;
	}

	@JsonIgnore
	public long getDataSent() {
		return dataSent;
	}
	
	@JsonIgnore
	public Date getStartTime() {
		return startTimestamp;
	}
	
	public String getProcessGuid() {
		return processGuid;
	}


	public void setProcessGuid(String processGuid) {
		this.processGuid = processGuid;
	}


	public boolean isFullBackup() {
		return fullBackup;
	}


	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}
	
	/**
	 * ABORTED and ABANDONED share the "Stopped" text; the setup, sending and completing states all
	 * read as "In Progress".
	 */
	public String getStatusString() {
		switch(state) {
		case COMPLETED :
			return "Complete";
		case FAILED :
			return "Failed";
		case ABORTED :
		case ABANDONED :
			return "Stopped";
		case READY :
		case START :
		case SENDING :
		case COMPLETING :
		case RESTARTING :
			return "In Progress";
		case PAUSED :
			return "Paused";
		default :
			return "Unknown";
		}
	}
	
	/**
	 * Running time spans from beginSending to the end timestamp if one was set, otherwise to now,
	 * and is 0 if sending never began. Time left scales it by the remaining share: at 25% after 60
	 * seconds it is 240 minus 60, or 180 seconds. With no progress it is -1.
	 */
	public S3BackupStatus generateStatus() {
		calculatePercentageComplete();
		S3BackupStatus status = new S3BackupStatus();
		status.setStatusString(getStatusString());
		status.setAvgBytesPerSecond(new Double(sendSpeed).longValue());
		status.setIncremental(!isFullBackup());
		status.setPercentComplete(percentComplete);
		status.setManualBackup(isManualBackup());
				
		Double timeRunningSeconds = 0.0;
		if( startTimestamp != null ) {
			if( endTimestamp != null ) {
				timeRunningSeconds = ((double) endTimestamp.getTime() - startTimestamp.getTime()) / 1000.0;
			} else {
				timeRunningSeconds = ((double) System.currentTimeMillis() - startTimestamp.getTime()) / 1000.0;
			}
		}
		
		if( percentComplete > 0 ) {
			Double timeLeftSeconds = ((100.0 / percentComplete) * timeRunningSeconds) - timeRunningSeconds;
			status.setTimeLeftSeconds(timeLeftSeconds.longValue());
		} else {
			status.setTimeLeftSeconds(-1l);
		}
		// Once COMPLETED, the average replaces the last interval speed with dataSent over the
		// whole running time, which leaves out bytes counted in previouslySent.
		if( state == S3BackupProcessState.COMPLETED && timeRunningSeconds > 0 ) {
			long bps = (long) (dataSent / timeRunningSeconds);
			status.setAvgBytesPerSecond(bps);
		}
		status.setRunningTimeSeconds(timeRunningSeconds.longValue());
		return status;
	}

	public boolean isManualBackup() {
		return manualBackup;
	}

	public void setManualBackup(boolean manualBackup) {
		this.manualBackup = manualBackup;
	}

	public void setEndTimestamp(Date endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public S3RetryableException getRetryReason() {
		return retryReason;
	}

	public void setRetryReason(S3RetryableException retryReason) {
		this.retryReason = retryReason;
	}

	public long getMemoryUsage() {
		return memoryUsage;
	}

	public void setMemoryUsage(long memoryUsage) {
		this.memoryUsage = memoryUsage;
	}
	
	
}
