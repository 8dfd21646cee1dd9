/*
 * Database listener that queues each event on the inherited single-thread executor. Unlike the
 * base dispatch, it blocks until processing ends when NotificationListenersHelper says the event
 * requires it.
 */
package com.selsario.skywalk.notificationSystem.listeners.dbListener;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;
import com.selsario.skywalk.notificationSystem.listeners.common.NotificationListenersHelper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.stereotype.Component;

@Component
public class DBNotificationListener extends AbstractNotificationListener {
	
	public final ListenerID listenerID = ListenerID.DB_EVENT_LISTENER_ID;
	
	/**
	 * Field initializers have run before this body, so the executor can name its thread from
	 * listenerID.
	 */
	public DBNotificationListener() {
		createThreadExecutor();
	}

    public void eventDispatched(IEventIF notificationEvent) {
        Future<String> submit = executorService.submit(new NotificationTask(notificationEvent));
        if(NotificationListenersHelper.waitForNotificationProcessingCompletion(notificationEvent)) {
            try {
                // get() blocks this caller until the task ends. Failures, and the cancellation
                // that a full queue or a stop causes, are logged instead of thrown.
                String s = submit.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info("");
            } catch (ExecutionException | CancellationException e) {
                String errorMessage = "DB notification record operation has failed or interrupted";
                logger.info(errorMessage);
                logger.debug(errorMessage, e);
            }
        }
    }
	
	public ListenerID getListenerID() {
		return listenerID;
	}
	
}
