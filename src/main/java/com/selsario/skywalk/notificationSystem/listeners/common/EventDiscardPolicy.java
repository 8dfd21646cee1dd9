package com.selsario.skywalk.notificationSystem.listeners.common;

import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;

/**
 * The inherited discard silently drops the task. This subclass cancels the dropped task's future, so
 * no caller waits on it forever, and adds a warning naming the listener.
 */
public class EventDiscardPolicy extends ThreadPoolExecutor.DiscardPolicy {

	protected Logger logger;
	private ListenerID listenerID;
	

	public EventDiscardPolicy(Logger logger, ListenerID listenerID) {
		super();
		this.logger = logger;
		this.listenerID = listenerID;
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
		// Dropping happens here. The warning below covers both a full queue and a shut-down
		// executor.
		super.rejectedExecution(r, e);
		if (r instanceof Future) {
			((Future<?>) r).cancel(false);
		}
		logger.warn("Rejecting the Events as events are not being processed because event queue is full for " + 
				listenerID.getListenerName() + " or listener is stopped");
	}
}
