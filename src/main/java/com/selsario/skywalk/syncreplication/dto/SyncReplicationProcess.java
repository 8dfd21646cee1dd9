/*
 * Ties a replication config to its task list and status, and records one interrupt request (abort,
 * abandon or pause) that running code can poll. The methods that set and check interrupts are
 * synchronized on the instance, so a request made on one thread is seen by a check on another.
 */
package com.selsario.skywalk.syncreplication.dto;

import java.util.List;

public class SyncReplicationProcess {
	private SyncReplicationConfig config;
	private List<SyncReplicationTask> taskList;
	private SyncReplicationStatus status;
	
	private enum Interrupt {
		NONE,
		ABORT,
		ABANDON,
		PAUSED
	}
	
	private Interrupt interrupt;
	
	/**
	 * Creates a fresh status that points back at this process, and starts with no interrupt.
	 */
	public SyncReplicationProcess() {
		this.status = new SyncReplicationStatus();
		this.status.setProcess(this);
		this.interrupt = Interrupt.NONE;
	}
	
	public SyncReplicationProcess(SyncReplicationConfig config, SyncReplicationStatus status) {
		this.config = config;
		this.status = status;
	}
	
	public SyncReplicationConfig getConfig() {
		return config;
	}
	
	public void setConfig(SyncReplicationConfig config) {
		this.config = config;
	}
	
	public List<SyncReplicationTask> getTaskList() {
		return taskList;
	}
	
	public void setTaskList(List<SyncReplicationTask> taskList) {
		this.taskList = taskList;
	}

	public SyncReplicationStatus getStatus() {
		return status;
	}
	
	public void setStatus(SyncReplicationStatus status) {
		this.status = status;
	}

	/**
	 * Ignores NONE, so the public methods can replace one request with another but never clear it.
	 * For example, pause then abort leaves isAborted true and isPaused false.
	 */
	private void interruptMe(Interrupt type) {
		if (type == Interrupt.NONE)
			return;
		this.interrupt = type;
	}

	public synchronized void abort() {
		this.interruptMe(Interrupt.ABORT);
	}

	public synchronized boolean isAborted() {
		return this.interrupt == Interrupt.ABORT;
	}

	public synchronized void abandon() {
		this.interruptMe(Interrupt.ABANDON);
	}

	public synchronized boolean isAbandoned() {
		return this.interrupt == Interrupt.ABANDON;
	}

	public synchronized void pause() {
		this.interruptMe(Interrupt.PAUSED);
	}

	public synchronized boolean isPaused() {
		return this.interrupt == Interrupt.PAUSED;
	}

	/**
	 * With three tasks, this prints "[SyncReplicationProcess: with 3 tasks. Root task=...]",
	 * naming the first task. A null or empty list gives the 0-task text.
	 */
	@Override
	public String toString() {
		if (null != this.taskList && this.taskList.size() > 0)
			return "[SyncReplicationProcess: with "+this.taskList.size()+" tasks. Root task="+this.taskList.get(0)+"]";
		else
			return "[SyncReplicationProcess: with 0 task]";
	}
}
