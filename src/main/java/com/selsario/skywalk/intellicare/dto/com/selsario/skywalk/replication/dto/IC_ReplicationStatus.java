/*
 * Flattens a ReplicationStatus into strings, dates and counters so it can be carried as an
 * IntellicareDataObject. IC_ReplicationConfig asks ConversionHelper for one of these for its
 * status field. copyContents turns the status and error code into name() strings and copies the
 * rest directly.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.replication.dto.ReplicationStatus;

import java.util.Date;

public class IC_ReplicationStatus implements IntellicareDataObject<ReplicationStatus>{
	
	/**
	 * Holds the name() string of the source's current status. It keeps its earlier value when the
	 * source status is null.
	 */
	private String currentStatus;
	private Date startTimestamp;
	private Date completeTimestamp;  
	private String errMsg;  
	/**
	 * Filled from the source's getErrCode, not a getter named after this field, and stored as that
	 * value's name() string.
	 */
	private String errorCode; 
	private Date updateTimestamp;
	private long dataSent;  
	private long sendSpeed; 
	/**
	 * taskSize and completedTask are copied separately; nothing here checks that completedTask
	 * stays within taskSize.
	 */
	private int taskSize;
   private int completedTask;

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	public Date getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Date startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public Date getCompleteTimestamp() {
		return completeTimestamp;
	}

	public void setCompleteTimestamp(Date completeTimestamp) {
		this.completeTimestamp = completeTimestamp;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public Date getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(Date updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public long getDataSent() {
		return dataSent;
	}

	public void setDataSent(long dataSent) {
		this.dataSent = dataSent;
	}

	public long getSendSpeed() {
		return sendSpeed;
	}

	public void setSendSpeed(long sendSpeed) {
		this.sendSpeed = sendSpeed;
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
	 * obj must not be null. currentStatus and errorCode are written only when their source values
	 * are non-null, so a reused instance can keep an earlier status or error code. Every other
	 * field is overwritten, null included.
	 */
	@Override
	public void copyContents(ReplicationStatus obj) {
		if(obj.getCurrentStatus()!=null){
			this.currentStatus=obj.getCurrentStatus().name();
		}
		this.startTimestamp = obj.getStartTimestamp();
		this.completeTimestamp = obj.getCompleteTimestamp();
		this.errMsg = obj.getErrMsg();
		if(obj.getErrCode()!=null){
			this.errorCode = obj.getErrCode().name();
		}
		this.updateTimestamp = obj.getUpdateTimestamp();
		this.dataSent = obj.getDataSent();
		this.sendSpeed = obj.getSendSpeed();
		this.taskSize = obj.getTaskSize();
		this.completedTask = obj.getCompletedTask();
	}


}
