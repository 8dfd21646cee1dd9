/*
 * Tracks one replication task's lifecycle state and transfer progress, with volatile fields for
 * lock-free reads and synchronized methods for the calculations. Callers move the task through
 * State values with setCurrentStatus, which also records the start and completion times. Callers
 * report bytes with incReceivedDataSize or setReceivedDataSize. incReceivedDataSize refreshes the
 * update time and then recomputes receive speed, percent complete and remaining time, in that
 * order, because the remaining-time estimate divides by the percentage. The project counters set
 * from outside (data already sent, estimated size) are read by the percentage calculation whenever
 * bytes are added.
 */
package com.selsario.skywalk.replication.dto;

import java.io.Serializable;
import java.util.Date;

public class ReplicationTaskStatus implements Serializable{
	private static final long serialVersionUID = -2603139770033589312L;

	public enum State {
		UNKNOWN, 
		START, 
		WAITING, 
		CONNECTED, 
		RECEIVING, 
		ABORTED, 
		COMPLETING, 
		COMPLETED, 
		ERROR,
        PAUSED
	}

	private volatile State currentStatus;
	private volatile State previousStatus;
	private volatile Date updateTimestamp;
	private volatile Date startTimestamp;
	private volatile Date completeTimestamp;
	private volatile String errMsg;
	private volatile long receivedDataSize;
	private volatile int errorCode;

	private int projectTaskSize;
	private int projectCompletedTasks;
	private long projectDataSent;
	private long projectEstimatedSize;

	private double timeRemain;
	/**
	 * Shortest gap between speed samples in milliseconds; calculateSpeed ignores updates that
	 * arrive sooner than this after the last sample.
	 */
	private final long minCalulateInterval = 100; //ms
	/**
	 * Time and byte total of the last speed sample; the next sample measures its rate against
	 * these.
	 */
	private Date speedUpdateTimestamp;
	private long speedDataReceived;
	private long receiveSpeed;
	
	private double percentComplete;

	public ReplicationTaskStatus() {
		// Both states start as UNKNOWN, and the speed window opens at construction time.
		previousStatus = currentStatus = State.UNKNOWN;
		updateTimestamp = new Date();
		receivedDataSize = 0L;

		speedUpdateTimestamp = updateTimestamp;
		speedDataReceived = 0L;
		receiveSpeed = 0L;

		timeRemain = 0;
		percentComplete = 0;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public long getReceivedDataSize() {
		return receivedDataSize;
	}

	/**
	 * Adds a delta rather than replacing the total. Speed and percentage must run before the
	 * estimate, because the estimate reads percentComplete.
	 */
	public void incReceivedDataSize(long receivedDataSize) {
		this.updateTimestamp = new Date();
		this.receivedDataSize += receivedDataSize;

		calculateSpeed();
		calcuatePercentCompleted();
		calculateEstimatedCompletionTime();
	}
	
	/**
	 * Replaces the total but does not recompute percentComplete, so the remaining-time estimate
	 * uses whatever percentage was last computed or set.
	 */
	public void setReceivedDataSize(long receivedDataSize) {
		this.updateTimestamp = new Date();
		this.receivedDataSize = receivedDataSize;
		
		calculateSpeed();
		calculateEstimatedCompletionTime();
	}	

	public Date getStartTimestamp() {
		return startTimestamp;
	}

	public Date getCompleteTimestamp() {
		return completeTimestamp;
	}

	public State getCurrentStatus() {
		return currentStatus;
	}
	
    /**
     * Only START, CONNECTED, WAITING, RECEIVING and COMPLETING count as running. The percentage
     * cap to 98 applies only in these states.
     */
    public boolean isRunningState() {
        return (currentStatus == State.START || 
                currentStatus == State.CONNECTED|| 
                currentStatus == State.WAITING || 
                currentStatus == State.RECEIVING|| 
                currentStatus == State.COMPLETING);
    }	

	public boolean isCompleted() {
		return currentStatus == State.COMPLETED;
	}

	public boolean isPaused() {
		return currentStatus == State.PAUSED;
	}

	public boolean isError() {
		return currentStatus == State.ERROR;
	}

	public boolean isAborted() {
		return currentStatus == State.ABORTED;
	}

	/**
	 * Synchronized so the previous/current pair changes together. Entering START stamps a new
	 * start time every time, entering COMPLETED stamps the completion time, and other states leave
	 * both timestamps alone.
	 */
	public synchronized void setCurrentStatus(State currentStatus) {
		this.previousStatus = this.currentStatus;
		this.currentStatus = currentStatus;
		switch (currentStatus) {
		case START:
			this.startTimestamp = new Date();
			break;
		case COMPLETED:
			this.completeTimestamp = new Date();
			break;
        default:
            break;

		}
	}

	public State getPreviousStatus() {
		return previousStatus;
	}

	public Date getUpdateTimestamp() {
		return updateTimestamp;
	}


	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public int getProjectTaskSize() {
		return projectTaskSize;
	}

	public void setProjectTaskSize(int projectTasks) {
		this.projectTaskSize = projectTasks;
	}

	public int getProjectCompletedTasks() {
		return projectCompletedTasks;
	}
	public void setProjectCompletedTasks(int projectCompletedTasks) {
		this.projectCompletedTasks = projectCompletedTasks;
	}
	
	public long getProjectDataSent() {
		return projectDataSent;
	}

	public void setProjectDataSent(long projectDataSent) {
		this.projectDataSent = projectDataSent;
	}	
	
	public long getProjectEstimatedSize() {
		return projectEstimatedSize;
	}

	public void setProjectEstimatedSize(long projectEstimatedSize) {
		this.projectEstimatedSize = projectEstimatedSize;
	}
	public double getTimeRemain() {
		return timeRemain;
	}

	public long getReceiveSpeed() {
		return receiveSpeed;
	}

	/**
	 * Example: last sample at 0 ms with 0 bytes, update at 250 ms with 5000 bytes gives 5000 *
	 * 1000 / 250 = 20000 bytes per second. Below 100 ms it returns without moving the sample
	 * point, so the window keeps growing until it passes the threshold. A shrinking total gives
	 * speed 0.
	 */
	private synchronized void calculateSpeed() {
		if(receivedDataSize < 1) {
			return;
		}

		long timeDiff = updateTimestamp.getTime() - speedUpdateTimestamp.getTime();
		if(timeDiff < minCalulateInterval) {
			return;
		}

		speedUpdateTimestamp = updateTimestamp;
		long dataDiff = receivedDataSize - speedDataReceived;
		speedDataReceived = receivedDataSize;

		receiveSpeed = (dataDiff <= 0) ? 0 : dataDiff * 1000 / timeDiff;
	}

	/**
	 * Extrapolates total duration from elapsed time and percentage. Example: 30000 ms elapsed at
	 * 25 percent gives 30000 * 100 / 25 = 120000 ms expected, so 90000 ms or 90 seconds remain.
	 * Nothing happens before START. Only a positive whole number of seconds is stored, so the last
	 * value stays once less than a second remains.
	 */
	public synchronized void calculateEstimatedCompletionTime() {
		if(startTimestamp == null) {
			return;
		}
		long timeDiff = updateTimestamp.getTime() - startTimestamp.getTime();
		long expectedTotalTime = (long)(timeDiff * 100/ percentComplete);
		long estimatedTimeRemaining = expectedTotalTime - timeDiff;

		long seconds = estimatedTimeRemaining / 1000;

		if(seconds > 0) {
			timeRemain = seconds;
		}
	}
	
	/**
	 * Example: 300 bytes received plus 700 already sent for the project, over an estimated 2000,
	 * gives 50 percent. Once the state is COMPLETED it is fixed at 100.
	 */
	private synchronized void calcuatePercentCompleted() {
		double state100 = 100;
		double state98 = 98;
		
		if(receivedDataSize < 1) {
			return;
		}

		if (isCompleted()) {
			percentComplete = state100;
			return;
		}
		
		long projectDataReceived = receivedDataSize + projectDataSent;		
		percentComplete = ((double)projectDataReceived/projectEstimatedSize); 
		percentComplete *= 100;
		
		// Reaching or passing 100 while still running is held at 98, so 100 is shown only through
		// the COMPLETED branch. Outside running states the value is not capped.
		if(percentComplete >= state100 && isRunningState()) {
			percentComplete = state98;
		}
	}
	
	/**
	 * Same numerator the percentage calculation uses: this task's bytes plus the project's bytes
	 * sent before it.
	 */
	public long getTotalDataReceived(){
		return receivedDataSize+projectDataSent;
	}
	
	public double getPercentComplete() {
	    return percentComplete;
	}
	
	/**
	 * Overwrites the computed value; the next incReceivedDataSize with data recomputes it.
	 */
	public void setPercentComplete(double percentComplete) {
        this.percentComplete = percentComplete;
    }
	
	// The remaining time is calculated internally; external values are ignored.
	public void setTimeRemain(double timeRemain) {
	}

	// The receive speed is calculated internally; external values are ignored.
	public void setReceiveSpeed(long receiveSpeed) {
	}

	/**
	 * Builds a one-line summary of state, speed, error message, remaining time and percentage.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ReplicationTaskStatus ");
		sb.append("state(").append(getCurrentStatus()).append(") ");
		sb.append("speed(").append(getReceiveSpeed()).append(") ");
		sb.append("err(").append(getErrMsg()).append(")]");
		sb.append("time remain(").append(getTimeRemain()).append(") ");
		sb.append("percentComplete(").append(getPercentComplete()).append(") ");
		return sb.toString();
	}
}
