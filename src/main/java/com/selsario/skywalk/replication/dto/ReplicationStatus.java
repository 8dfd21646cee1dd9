/*
 * Tracks the progress of one replication run: its lifecycle state, error details, bytes sent, send
 * rate, percent done and rough seconds remaining. setCurrentStatus stamps the start and completion
 * times. Each addDataSent call refreshes the update time, then recomputes speed, percentage and
 * remaining time in that order, since each step reads the value the one before it produced.
 * Formatting getters turn these numbers into display strings and are marked @JsonIgnore, as is the
 * attached process. That process is also transient, so Java serialization leaves it out.
 */
package com.selsario.skywalk.replication.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.replication.service.ReplicationProcess;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ReplicationStatus implements Serializable {
	private static final long serialVersionUID = -2603139770033589312L;
	public enum State{
		UNKNOWN,
		READY,
		START,
		RESTART,
		SENDING,
		COMPLETING,
		COMPLETED,
		ERROR,
		ABORTING,
		ABORTED,
		ABANDONING,
		PAUSING,
		PAUSED,
		SUSPENDED,
		SWITCHED, 
		CONFLICT
	}
	
	/**
	 * A new status starts as UNKNOWN and changes only through setCurrentStatus.
	 */
	private State currentStatus = State.UNKNOWN;
	private Date startTimestamp;
	private Date completeTimestamp;
	
	private String errMsg;
	private String errMessageForUser;
	private ReplicationException.ReplicationErrorCode errCode;
	
	private Date updateTimestamp = new Date();
	private long dataSent = 0;
	// send rate is recalculated once updateTimestamp is at least minCalulateInterval past the last speed timestamp
	private long sendSpeed = 0;
	/**
	 * Starts as the same Date as updateTimestamp, so the first speed window is measured from
	 * construction.
	 */
	private Date speedUpdateTimestamp = updateTimestamp;
	private long speedDataSent=0; // used to calculate send speed
	/**
	 * Milliseconds, since it is compared with differences of Date.getTime() values.
	 */
	private static final long minCalulateInterval = 300;
	
	
	private int taskSize=0;
	private int completedTask=0;
	
	private long totalEstimatedSize=0;
	// cached for UI. 
	private double percentComplete=0.0;
	// very rough, seconds to complete
	private double timeRemain=0.0;
	
	
	private String startSnapshotName;
	private transient ReplicationProcess process;
	
	public ReplicationStatus(){
	// Starts the user-facing message as empty text rather than null, while errMsg stays null until
	// set.
	errMessageForUser = "";}
	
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

	public ReplicationException.ReplicationErrorCode getErrCode() {
		return errCode;
	}

	public void setErrCode(ReplicationException.ReplicationErrorCode errCode) {
		this.errCode = errCode;
	}

	public Date getStartTimestamp() {
		return startTimestamp;
	}
	public Date getCompleteTimestamp() {
		return completeTimestamp;
	}

	public synchronized State getCurrentStatus() {
		return currentStatus;
	}

	public boolean isRunningState() {
		// The four states START, RESTART, SENDING and COMPLETING count as running;
		// calcuatePercentCompleted uses this to decide whether to cap the percentage.
		return (currentStatus == State.START || currentStatus == State.RESTART || currentStatus == State.SENDING || currentStatus == State.COMPLETING);
	}

	public void setRunningState(boolean running) {
		
	}

	public synchronized void setCurrentStatus(State currentStatus) {
		this.currentStatus = currentStatus;
		// START and RESTART reset the start time used by calculateEstimatedCompletionTime.
		// COMPLETED stamps the completion time and forces 100 percent with zero seconds left. All
		// other states change only the stored state.
		switch(currentStatus){
		case START: startTimestamp = new Date(); break;
		case RESTART: startTimestamp = new Date(); break;
		case COMPLETED: completeTimestamp = new Date(); percentComplete=100; timeRemain=0; break;
		default:
			break;
		}
	}

	public synchronized Date getUpdateTimestamp() {
		return updateTimestamp;
	}

	public long getDataSent() {
		return dataSent;
	}
	
	
	public long getSendSpeed() {
		return sendSpeed;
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
	
	public synchronized void incCompleteTask() {
		this.completedTask++;
	}

	private synchronized void calculateSpeed(){
		long timeDiff = updateTimestamp.getTime() - speedUpdateTimestamp.getTime();
		// Updates closer together than 300 ms keep the previous speed and baseline, so their bytes
		// count toward the next window. For example, 5,000,000 bytes over 1,000 ms gives 5,000,000
		// bytes per second.
		if( timeDiff < minCalulateInterval) return;
		speedUpdateTimestamp = updateTimestamp;
		long dataDiff = dataSent - speedDataSent;
		speedDataSent = dataSent;
		// A zero or negative byte difference, for example after setDataSent lowered the total,
		// reports speed 0 instead of a negative rate.
		sendSpeed = (dataDiff<=0)? 0L : dataDiff*1000/timeDiff;
	}
	
	/**
	 * Calculate interval data send speed.
	 * add dataSent, recalculate speed, percentage completion
	 */
	public synchronized void addDataSent(long amount) {
		// The timestamp must be refreshed before calculateSpeed and
		// calculateEstimatedCompletionTime run, because both measure elapsed time from it.
		updateTimestamp = new Date();
		dataSent += amount;
		
		calculateSpeed();
		calcuatePercentCompleted();
		// Divides elapsed time by percentComplete and reads startTimestamp, so it expects
		// setCurrentStatus(START or RESTART) to have run already.
		calculateEstimatedCompletionTime();
	}
	
	/**
	 * Overwrites dataSent without recalculating speed.
	 */
	public synchronized void setDataSent(long dataSent) {
		// Leaves speedDataSent, percentComplete and timeRemain untouched; the next addDataSent
		// measures its byte difference from the old speed baseline.
		updateTimestamp = new Date(); 
		this.dataSent = dataSent;
	}

	public long getTotalEstimatedSize() {
		return totalEstimatedSize;
	}

	public void setTotalEstimatedSize(long size) {
		totalEstimatedSize = size;
	}
	
	@JsonIgnore
	public ReplicationProcess getProcess() {
		return process;
	}

	public void setProcess(ReplicationProcess process) {
		this.process = process;
	}

	@JsonIgnore
	public synchronized String getSendSpeedFormated(){
		// Zero has its own string, which uses "KB/s" unlike the units below.
		if(sendSpeed==0) return "0.0 KB/s";
		
		float speed = sendSpeed;
		int idx=0;
		// Divides by 1024 up to six times. For example, 3,145,728 becomes 3072.0, then 3.0 after
		// two steps, which gives "3.0 MBps".
		for(; idx<6 && speed>=1024; idx++){
			speed /= 1024;
		}
		switch(idx){
		case 0: return speed+" Bps";
		case 1: return speed+" KBps";
		case 2: return speed+" MBps";
		case 3: return speed+" GBps";
		case 4: return speed+" TBps";
		case 5: return speed+" PBps";
		default: return speed+" EBps";
		}
		
	}
	
	public double getPercentComplete() {
		return percentComplete;
	}

	private synchronized void calcuatePercentCompleted(){
		final double completed100 =100.0;
		final double  completed98 = 98.0;
		// Before any byte is counted, the previous percentage is kept.
		if(dataSent < 1) return;
		
		if(currentStatus == State.COMPLETED) {
			this.percentComplete = completed100;
			return;
		}
		
		// For example, 50 sent of an estimated 200 gives 25.0 percent.
		double percentage = (double) dataSent / (double) totalEstimatedSize;
		percentage*=completed100;
		
		percentComplete =  percentage;
		// While the run is still active, a value at or above 100 is held at 98 until the state
		// becomes COMPLETED. Outside the running states the raw value is kept, even above 100.
		if (this.percentComplete>=completed100 && isRunningState()){
			percentComplete= completed98;
		}
	}
	
	public synchronized void calculateEstimatedCompletionTime() {

		long diff = (updateTimestamp.getTime() - startTimestamp.getTime());
		
		// For example, 60,000 ms elapsed at 25 percent gives a full time of 240,000 ms and 180,000
		// ms left, which is stored as 180 seconds.
		long fullTime = (long) (diff*100/percentComplete);
		
		long tleft =  fullTime-diff;
		
		// When less than one whole second is left, the previous estimate is kept instead of being
		// written as 0.
		if( (tleft/1000) > 0)
		this.timeRemain = tleft/1000;
	}
	
	@JsonIgnore
	public String getEstimatedCompletionTime(){
		
		long remainseconds = (long)this.timeRemain ;
		
		// For example, 93,784 seconds splits into 1 day, 2 hours, 3 minutes and 4 seconds, which
		// gives "Days:1 Hours:2 Minutes:3 Seconds:4".
		long days = TimeUnit.SECONDS.toDays(remainseconds);
		long hours = TimeUnit.SECONDS.toHours(remainseconds) % TimeUnit.DAYS.toHours(1);
		long minutes = TimeUnit.SECONDS.toMinutes(remainseconds) % TimeUnit.HOURS.toMinutes(1);
		long seconds = remainseconds % TimeUnit.MINUTES.toSeconds(1);
		
		StringBuffer sb = new StringBuffer();
		// Zero parts are left out. The result starts with a space when days is zero, and it is
		// empty when no time remains.
		if(days > 0)
		 sb.append("Days:").append(days);

		if(hours > 0)
			sb.append(" Hours:").append(hours);

		if(minutes > 0)
			sb.append(" Minutes:").append(minutes);

		if(seconds > 0)
			sb.append(" Seconds:").append(seconds);
		
		return sb.toString();
		
	}
	
	
	@JsonIgnore
	public String getPercentCompleted(){
		 // Formats the cached percentage as it stands; nothing is recalculated here.
		 DecimalFormat decimalFormat = SizeUtil.getDecimalFormat();
		 return  decimalFormat.format(percentComplete);  
		}
	
	
	public double getTimeRemain() {
		return timeRemain;
	}
	
	

	public void setStartSnapshotName(String startSnapshotName){
		this.startSnapshotName = startSnapshotName;
	}
	public String getStartSnapshotName(){
		return startSnapshotName;
	}
	
	
	public void setSendSpeed(long sendSpeed) {
		this.sendSpeed = sendSpeed;
	}	
	
	public void setTimeRemain(double timeRemain) {
		this.timeRemain = timeRemain;
	}
	
	/**
	 * Declared final, so subclasses cannot replace how the cached percentage is set.
	 */
	public final void setPercentComplete(double percentComplete) {
		this.percentComplete = percentComplete;
	}
	
	// intentionally a no-op
	public final void setStartTimestamp(Date startTimestamp) {
	}
	// intentionally a no-op
	public final void setCompleteTimestamp(Date completeTimestamp) {
	}
	
	
	// intentionally a no-op
	public final void setUpdateTimestamp(Date updateTimestamp) {
	}
	
	@Override
	public String toString(){
		final StringBuilder sb = new StringBuilder();
		sb.append("[ReplicationStatus ");
		// Reads state through the synchronized getter; the other values are read without locking.
		sb.append("starting snapshot(").append(getStartSnapshotName()).append(") ");	
		sb.append("state(").append(getCurrentStatus()).append(") ");
		sb.append("speed(").append(getSendSpeed()).append(") ");
		sb.append("time remain(").append(getTimeRemain()).append(") ");
		sb.append("err(").append(getErrMsg()).append(")]");
		return sb.toString();
		
	}
	
}
