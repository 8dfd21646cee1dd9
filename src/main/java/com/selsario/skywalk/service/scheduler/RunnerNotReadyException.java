/*
 * Unchecked exception for a refused run request; the no-argument constructor supplies a
 * retry-later message, and the other takes a custom one.
 */
package com.selsario.skywalk.service.scheduler;

public class RunnerNotReadyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RunnerNotReadyException() {
		super("The current operation is already in progress. Please try again after some time.");
	}

	public RunnerNotReadyException(String msg) {
		super(msg);
	}
}
