/*
 * Handles each GUI event by running it as a NotificationTask on the inherited executor and waiting
 * for the task to finish. Any failure is logged and not rethrown, so the caller never sees an
 * exception from dispatch.
 */
package com.selsario.skywalk.notificationSystem.listeners.guiNotificationListener;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;
import com.selsario.skywalk.notificationSystem.listeners.dbListener.AbstractNotificationListener;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.stereotype.Component;

@Component
public class GUINotificationListener extends AbstractNotificationListener {

	public final ListenerID listenerID = ListenerID.GUI_EVENT_LISTENER_ID;

	public GUINotificationListener() {
		createThreadExecutor();
	}

	@Override
	public void eventDispatched(IEventIF notificationEvent) {
		Future<String> submit = executorService.submit(new NotificationTask(
				notificationEvent));
		try {
			// Blocking on get makes dispatch synchronous: the method returns only once the task
			// has ended, failed or been cancelled.
			submit.get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			if (e instanceof InterruptedException) {
				// Restores the interrupt flag so that callers higher up the thread still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
			logger.error("Couldn't save event in GUI cache. ");
			logger.debug(e.getMessage());
		}
	}

	@Override
	public ListenerID getListenerID() {
		return listenerID;
	}
}
