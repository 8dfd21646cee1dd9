/*
 * Tracks one migration run: its State, error text and code, phase timestamps and maps, task
 * counts, the byte count, and the speed, percentage and remaining-time figures derived from them.
 * Progress enters through addDataSent, which stamps the current time, adds bytes, then recomputes
 * speed, percent and remaining seconds in that order, because the estimate divides by the percent
 * just written. setCurrentStatus sets startTimestamp on PREPARING or RESTART, and the estimate
 * measures elapsed time from that point. On COMPLETED it fixes the percentage at 100. The state
 * and progress methods lock the instance; the plain getters and setters do not.
 */
package com.selsario.skywalk.replication.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.replication.service.MigrationException;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MigrationStatus extends BaseDomain implements Serializable {
	private static final long serialVersionUID = -2603139776633589312L;

	/**
	 * Each state carries a display message returned by getMessage; the isXxx predicates below list
	 * states explicitly, so a new constant falls outside all of them until it is added.
	 */
	public enum State {
		NOT_STARTED("Waiting to start migration"), PREPARING("Preparing for migration"), PREPARED("Migration prepared"), MIGRATING("Migrating"), INSYNC(
				"In sync"), CONNECTED("Ready to cutover"), NOT_CONNECTED("Not connected"), COMPLETING(
						"Completing"), COMPLETED("Completed"), RESTART("Restart"), ERROR("Error"), ABORTING(
								"Aborting"), ABORTED("Aborted"), ABANDONED("Abandoned"), PAUSING("Pausing"), PAUSED("Paused"), RESUMING("Waiting to resume migration"), UNKNOWN(
										"Unknown");

		private final String message;

		private State(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	};

	private long migrationConfigId;
	/**
	 * Starts as UNKNOWN, which isProgressState counts but isRunningState does not.
	 */
	private State currentStatus = State.UNKNOWN;
	private String errMsg;
	private String errMessageForUser;
	private MigrationException.MigrationErrorCode errCode;
	/**
	 * Set to the current time on construction and on each addDataSent or setDataSent;
	 * calculateSpeed and calculateEstimatedCompletionTime treat it as now.
	 */
	private Date updateTimestamp = new Date();
	private long transferredData = 0;
	private long averageSpeed = 0;
	/**
	 * Starts as the same Date as updateTimestamp, so the first speed sample measures from
	 * construction.
	 */
	private Date speedUpdateTimestamp = updateTimestamp;
	/**
	 * Byte count at the last speed sample; the next sample subtracts it to get the bytes sent
	 * since then.
	 */
	private long speedDataSent = 0;
	/**
	 * Milliseconds, since it is compared with a difference of getTime values; samples closer than
	 * 300 ms apart are skipped and leave averageSpeed unchanged.
	 */
	private static final long minCalculateInterval = 300;
	private int taskSize = 0;
	private int completedTask = 0;
	private MigrationTask currentTask;
	/**
	 * Divisor for the percentage, in the same unit as transferredData.
	 */
	private double totalEstimatedSize = 0;
	private double percentComplete = 0;
	/**
	 * Remaining time in whole seconds, written by calculateEstimatedCompletionTime and zeroed on
	 * COMPLETED.
	 */
	private double timeRemain = 0;
	/**
	 * Transient, so Java serialization skips it and a deserialized status returns null from
	 * getProcess.
	 */
	private transient MigrationProcess process;
	private String guid;
	private long startTimestamp;
	private long setupEndTimestamp;
	private long inSyncStartTime;
	private long connectionEstablishedTime;
	private long endTimestamp;
	private long parentId;
	private String baseDataSetName;
	private Map<String, String> migrationPreparation;
	private Map<String, String> migrationStarted;
	private Map<String, String> migrationDataTransferCompleted;
	private Map<String, String> migrationConnected;
	private Map<String, String> migrationFinished;
	private Map<String,String> migrationConfigured;
	
	/**
	 * Only errMessageForUser gets a default, the empty text; errMsg and errCode stay null until
	 * set.
	 */
	public MigrationStatus() {
		errMessageForUser = "";
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getErrMessageForUser() {
		return errMessageForUser;
	}

	public void setErrMessageForUser(String errMessageForUser) {
		this.errMessageForUser = errMessageForUser;
	}

	public MigrationException.MigrationErrorCode getErrCode() {
		return errCode;
	}

	public void setErrCode(MigrationException.MigrationErrorCode errCode) {
		this.errCode = errCode;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public synchronized State getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * Calculated from the current status, so it is not serialized.
	 * 
	 * @return isRunningState
	 */
	@JsonIgnore
	public boolean isRunningState() {
		// PAUSED counts as running while PAUSING does not; calcuatePercentCompleted uses this set
		// to decide whether a percentage over 100 is capped at 98.
		return currentStatus == State.MIGRATING || currentStatus == State.CONNECTED || currentStatus == State.INSYNC
				|| currentStatus == State.NOT_CONNECTED || currentStatus == State.PREPARED || currentStatus == State.NOT_STARTED
				|| currentStatus == State.RESUMING || currentStatus == State.PAUSED;
	}
	
	/**
	 * Running states that allow pausing the migration.
	 * 
	 * @return isRunningStateForPause
	 */
	@JsonIgnore
	public boolean isRunningStateForPause() {
		// Narrower than isRunningState: CONNECTED, INSYNC, NOT_CONNECTED and PAUSED are running
		// but cannot be paused.
		return currentStatus == State.MIGRATING || currentStatus == State.PREPARED || currentStatus == State.NOT_STARTED
				|| currentStatus == State.RESUMING;
	}

	/**
	 * Calculated from the current status, so it is not serialized.
	 * 
	 * @return IsProgressState
	 */
	@JsonIgnore
	public boolean isProgressState() {
		// Unlike isRunningState this includes RESTART, PAUSING and UNKNOWN but leaves out
		// NOT_STARTED and PREPARED.
		return currentStatus == State.MIGRATING || currentStatus == State.CONNECTED || currentStatus == State.INSYNC
				|| currentStatus == State.NOT_CONNECTED || currentStatus == State.RESTART || currentStatus == State.PAUSING
				|| currentStatus == State.PAUSED	|| currentStatus == State.RESUMING|| currentStatus == State.UNKNOWN;
	}

	/**
	 * Calculated from the current status, so it is not serialized.
	 * 
	 * @return isPreparedState
	 */
	@JsonIgnore
	public boolean isPreparedState() {
		return currentStatus == State.PREPARED;
	}
	
	/**
	 * Calculated from the current status, so it is not serialized.
	 * 
	 * @return isPreparingState
	 */
	@JsonIgnore
	public boolean isPreparingState() {
		return currentStatus == State.PREPARING;
	}
	
	/**
	 * Calculated from the current status, so it is not serialized.
	 * 
	 * @return isCompletingState
	 */
	@JsonIgnore
	public boolean isCompletingState() {
		return currentStatus == State.COMPLETING;
	}

	/**
	 * Only ERROR, ABORTED and COMPLETED allow deleting the configuration; ABANDONED and every
	 * other state return false.
	 */
	@JsonIgnore
	public boolean isDeleteConfigAllowed() {
		return currentStatus == State.ERROR || currentStatus == State.ABORTED || currentStatus == State.COMPLETED;
	}

	public synchronized void setCurrentStatus(State currentStatus) {
		this.currentStatus = currentStatus;
		// The field is set before the switch, so a null argument is stored and then throws
		// NullPointerException here.
		switch (currentStatus) {
		// PREPARING and RESTART both reset the elapsed-time clock in milliseconds, so after a
		// restart the remaining time is estimated from the restart, not the first start.
		case PREPARING: 
			this.startTimestamp = new Date().getTime();
			break;
			
		case RESTART:
			this.startTimestamp = new Date().getTime();
			break;
		// Fixes the end time and forces 100 percent and zero remaining time; no other state resets
		// percentComplete or timeRemain.
		case COMPLETED:
			this.endTimestamp = new Date().getTime();
			this.percentComplete = 100;
			this.timeRemain =   0;
			break;
		default:
			break;

		}

	}

	public synchronized Date getUpdateTimestamp() {
		return updateTimestamp;
	}

	public int getTaskSize() {
		return taskSize;
	}

	public void setTaskSize(int taskSize) {
		this.taskSize = taskSize;
	}

	public int getCompletedTask() {
		return completedTask;
	}

	public void setCompletedTask(int completedTask) {
		this.completedTask = completedTask;
	}

	/**
	 * Synchronized, unlike setCompletedTask, so concurrent callers each count once.
	 */
	public synchronized void incCompleteTask() {
		completedTask++;
	}

	/**
	 * Gives bytes per second over the interval since the last sample, since bytes times 1000 are
	 * divided by elapsed milliseconds. Example: 5,000,000 bytes over 2,000 ms gives 5,000,000 *
	 * 1000 / 2000 = 2,500,000.
	 */
	private synchronized void calculateSpeed() {
		long timeDiff = updateTimestamp.getTime() - speedUpdateTimestamp.getTime();
		if (timeDiff < minCalculateInterval)
			return;
		// The sample point moves only after the interval check passes, so short gaps add up into
		// the next sample.
		speedUpdateTimestamp = updateTimestamp;
		long dataDiff = transferredData - speedDataSent;
		speedDataSent = transferredData;
		// A count that did not grow, or shrank after setDataSent lowered it, reports 0 instead of
		// a negative speed.
		averageSpeed = (dataDiff <= 0) ? 0 : dataDiff * 1000 / timeDiff;
	}

	/*
	 * The updateTimestamp is always the current timestamp. All average and estimate
	 * calculation is based on the current timestamp.
	 */
	public synchronized void addDataSent(long amount) {
		// The time is stamped first because calculateSpeed and the estimate read updateTimestamp,
		// and the percent comes before the estimate because the estimate divides by
		// percentComplete.
		updateTimestamp = new Date();
		transferredData += amount;
		calculateSpeed();
		calcuatePercentCompleted();
		calculateEstimatedCompletionTime();
	}
	
	/**
	 * Replaces the byte count and stamps the time without recomputing speed, percent or estimate;
	 * the jump appears in the next speed sample, since speedDataSent is left as it was.
	 */
	public synchronized void setDataSent(long dataSent) {
		updateTimestamp = new Date();
		transferredData =  dataSent;
	}

	public double getTotalEstimatedSize() {
		return totalEstimatedSize;
	}

	public void setTotalEstimatedSize(double size) {
		totalEstimatedSize = size;
	}

	/**
	 * Scales averageSpeed, in bytes per second, by 1024 up to six times and labels it from Bps to
	 * EBps, printing the float in Java's default text. Zero returns '0.0 KB/s', a label no other
	 * speed uses. Example: 3,145,728 becomes 3072.0, then 3.0, printed as '3.0 MBps'.
	 */
	@JsonIgnore
	public synchronized String getSendSpeedFormated() {
		float speed = averageSpeed;
		if (speed == 0) {
			return "0.0 KB/s";
		}

		float tmp = speed;
		int idx = 0;
		// Each pass divides by 1024 and moves up one unit label. For example, 2048 becomes "2.0
		// KBps". An index of 6 prints EBps.
		while ((idx < 6) && tmp >= 1024) {
			tmp = tmp / 1024;
			speed = tmp;
			idx++;
		}

		switch (idx) {
		case 0:
			return speed + " Bps";

		case 1:
			return speed + " KBps";

		case 2:
			return speed + " MBps";

		case 3:
			return speed + " GBps";

		case 4:
			return speed + " TBps";

		case 5:
			return speed + " PBps";
		default:
			return speed + " EBps";
		}

	}

	public double getPercentComplete() {
		return percentComplete;
	}

	/**
	 * Writes transferredData as a percentage of totalEstimatedSize. Example: 250 of 1000 gives
	 * 25.0. With no bytes yet it returns early and keeps the old value, and a COMPLETED status
	 * stays at 100.
	 */
	private synchronized void calcuatePercentCompleted() {
		final double completed100 = 100;
		final double completed98 = 98;
		if (transferredData < 1){
			return;
		}
		
		if (currentStatus == State.COMPLETED) {
			percentComplete = completed100;
			return;
		}

	
		// A long divided by a double is floating-point division, so no truncation occurs; an
		// estimate of 0 gives Infinity.
		double percentage = transferredData / totalEstimatedSize;
		percentage = percentage * 100;
		percentComplete = percentage;
	
		// Have to end with 98 if status is still running
		if (percentage >= completed100 && isRunningState()) {
			// Example: 1100 bytes of an estimated 1000 gives 110, reported as 98 while running;
			// outside the running states the raw 110 stays.
			percentComplete = completed98;
		}
	}

	// Have to calculate the expected Time in seconds
	public synchronized void calculateEstimatedCompletionTime() {
		
		// Scales elapsed time by 100 over the percent done to project the total. Example: 60,000
		// ms elapsed at 25 percent gives a 240,000 ms total and 180,000 ms left, stored as 180
		// seconds.
		long elapsedMillis = updateTimestamp.getTime()-startTimestamp;
		long totalMillis = (long) (elapsedMillis*100/percentComplete);
		
		long remainingMillis = totalMillis - elapsedMillis;
		long remainingSeconds = remainingMillis/1000;
		// A result of zero or less keeps the previous timeRemain; only COMPLETED or setTimeRemain
		// set it to 0.
		if (remainingSeconds>0)
		    timeRemain = remainingSeconds;
	}

	/** This function will convert from seconds to days,hours,minutes,Seconds
	 * @return the estimated completion time elapsed most close seconds, will not have millicseconds 
	 */
	@JsonIgnore
	public String getEstimatedCompletionTime() {
		
		// Splits the whole seconds into days, hours, minutes and seconds and appends only the
		// nonzero parts. Example: 90,061 s gives 'Days:1 Hours:1 Minutes:1 Seconds:1'. With no
		// days the text starts with a space, and 0 gives an empty string.
		long remainseconds = (long)timeRemain;
		long days = TimeUnit.SECONDS.toDays(remainseconds);
        long hours = TimeUnit.SECONDS.toHours(remainseconds) % TimeUnit.DAYS.toHours(1);
        long minutes = TimeUnit.SECONDS.toMinutes(remainseconds) % TimeUnit.HOURS.toMinutes(1);
        long seconds = remainseconds % TimeUnit.MINUTES.toSeconds(1);

        StringBuffer sb=new StringBuffer();
        if(days>0) {
        	sb.append("Days:"+days);
        }
        if(hours>0) {
	        sb.append(" Hours:"+hours );
        }
        if(minutes>0) {
            sb.append(" Minutes:"+minutes);	
        }
        if(seconds>0) {
           sb.append(" Seconds:"+seconds);
        }
        return sb.toString();
		
	}

	@JsonIgnore
	public String getPercentCompleted() {
		// The pattern comes from SizeUtil, so rounding and the number of decimals follow it.
		final DecimalFormat decimalFormat = SizeUtil.getDecimalFormat();
		return decimalFormat.format(percentComplete);
	}

	public double getTimeRemain() {
		return timeRemain;
	}

	public void setTimeRemain(double timeRemain) {
		this.timeRemain = timeRemain;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public long getTransferedData() {
		return transferredData;
	}

	/**
	 * Unlike setDataSent, this neither stamps the time nor locks the instance.
	 */
	public void setTransferedData(long transferredData) {
		this.transferredData = transferredData;
		
	}

	/**
	 * The next speed sample and estimate measure against this value.
	 */
	public void setUpdateTimestamp(Date updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public long getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(long averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	/**
	 * The estimate divides by this value, so it feeds the next calculateEstimatedCompletionTime.
	 */
	public final void setPercentComplete(double percentComplete) {
		this.percentComplete = percentComplete;
	}

	@Override
	public String toString() {
		// Shows only the state, speed, remaining seconds and error text.
		StringBuilder sb = new StringBuilder();
		sb.append("[MigrationStatus ");
		sb.append("state(").append(getCurrentStatus()).append(") ");
		sb.append("speed(").append(getAverageSpeed()).append(") ");
		sb.append("time remain(").append(getTimeRemain()).append(") ");
		sb.append("err(").append(getErrMsg()).append(")]");
		return sb.toString();
	}

	public long getMigrationConfigId() {
		return migrationConfigId;
	}

	public void setMigrationConfigId(long migrationConfigId) {
		this.migrationConfigId = migrationConfigId;
	}

	public MigrationTask getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(MigrationTask currentTask) {
		this.currentTask = currentTask;
	}

	public MigrationProcess getProcess() {
		return process;
	}

	public void setProcess(MigrationProcess process) {
		this.process = process;
	}

	public Map<String, String> getMigrationPreparation() {
		return migrationPreparation;
	}

	/**
	 * Each phase map is kept as the reference passed in, so later changes made by the caller show
	 * through.
	 */
	public void setMigrationPreparation(Map<String, String> migrationPreparation) {
		this.migrationPreparation = migrationPreparation;
	}

	public Map<String, String> getMigrationStarted() {
		return migrationStarted;
	}
	
	public Map<String, String> getMigrationDataTransferCompleted() {
		return migrationDataTransferCompleted;
	}
	
	
	public void setMigrationDataTransferCompleted (Map<String, String> migrationDataTransferCompleted) {
		this.migrationDataTransferCompleted = migrationDataTransferCompleted;
	}

	public void setMigrationStarted(Map<String, String> migrationStarted) {
		this.migrationStarted = migrationStarted;
	}

	public Map<String, String> getMigrationConnected() {
		return migrationConnected;
	}

	public void setMigrationConnected(Map<String, String> migrationConnected) {
		this.migrationConnected = migrationConnected;
	}

	public Map<String, String> getMigrationFinished() {
		return migrationFinished;
	}

	public void setMigrationFinished(Map<String, String> migrationFinished) {
		this.migrationFinished = migrationFinished;
	}

	public long getSetupEndTimestamp() {
		return setupEndTimestamp;
	}

	public void setSetupEndTimestamp(long setupEndTimestamp) {
		this.setupEndTimestamp = setupEndTimestamp;
	}

	public long getInSyncStartTime() {
		return inSyncStartTime;
	}

	public void setInSyncStartTime(long inSyncStartTime) {
		this.inSyncStartTime = inSyncStartTime;
	}

	public long getConnectionEstablishedTime() {
		return connectionEstablishedTime;
	}

	public void setConnectionEstablishedTime(long connectionEstablishedTime) {
		this.connectionEstablishedTime = connectionEstablishedTime;
	}

	public String getBaseDataSetName() {
		return baseDataSetName;
	}

	public void setBaseDataSetName(String baseDataSetName) {
		this.baseDataSetName = baseDataSetName;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public Map<String, String> getMigrationConfigured() {
		return migrationConfigured;
	}

	public void setMigrationConfigured(Map<String, String> migrationConfigured) {
		this.migrationConfigured = migrationConfigured;
	}

}
