/*
 * Base for long-running S3 jobs: it records why a job was stopped and wakes the thread that runs
 * it.
 */
package com.selsario.skywalk.s3.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class S3Process extends BaseDomain {

	public static enum S3ProcessInterrupt {
		ABORT, ABANDON, PAUSE;
	}

	protected S3ProcessInterrupt interrupt;

	protected Thread activeThread;

	/**
	 * The reason is stored before the thread is interrupted, so the thread sees it once it detects
	 * the interrupt. With no active thread, only the reason is recorded.
	 */
	public void interrupt(S3ProcessInterrupt interrupt) {
		this.setInterrupt(interrupt);
		if (this.activeThread != null) {
			this.activeThread.interrupt();
		}
	}

	public S3ProcessInterrupt getInterrupt() {
		return this.interrupt;
	}

	public void setInterrupt(S3ProcessInterrupt interrupt) {
		this.interrupt = interrupt;
	}

	public Thread getActiveThread() {
		return activeThread;
	}

	public void setActiveThread(Thread activeThread) {
		this.activeThread = activeThread;
	}
}
