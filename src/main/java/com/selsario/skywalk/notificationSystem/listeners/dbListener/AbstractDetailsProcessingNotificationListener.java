/*
 * Listener base that, after processing, records per-listener event details through a subclass
 * hook. eventDispatched queues the event and, for events that demand it, blocks until the task
 * finishes. postDispatchEvent looks up the occurrence policy configured for the event and this
 * listener and hands it to updateDB.
 */
package com.selsario.skywalk.notificationSystem.listeners.dbListener;

import com.selsario.skywalk.notificationSystem.common.NotificationOccurrencePolicy;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrenceProperty;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.listeners.common.NotificationListenersHelper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class AbstractDetailsProcessingNotificationListener extends AbstractNotificationListener {

    public void eventDispatched(IEventIF notificationEvent) {
        Future<String> submit = executorService.submit(new NotificationTask(notificationEvent));
        if(NotificationListenersHelper.waitForNotificationProcessingCompletion(notificationEvent)) {
            // Waiting only logs failures. An interrupt restores the thread's interrupt flag so the
            // caller can still see it, and a task cancelled on rejection ends the wait with
            // CancellationException.
            try {
                String s = submit.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info("");
            } catch (ExecutionException | CancellationException e) {
                String errorMessage = "Email/Callhome notification record operation has failed or interrupted";
                logger.info(errorMessage);
                logger.debug(errorMessage, e);
            }
        }
    }
    public void postDispatchEvent(IEventIF eventIF) {
        try {
            NotificationOccurrenceProperty notificationOccurrenceProperty = notificationConfigurationService
                    .getNotificationOccurrenceProperty(eventIF, getListenerID());
            updateDB(eventIF, notificationOccurrenceProperty.getNotificationOccurrencePolicy());
        } catch (Exception e) {
            // Any failure, including one inside updateDB, is logged with the event code and
            // listener name and is not rethrown.
            logger.error("Error while saving the event processed details for event: {} and listener: {}",
                    eventIF.getCode(), getListenerID().getListenerName());
        }
    }
    protected abstract void updateDB(IEventIF eventIF, NotificationOccurrencePolicy notificationOccurrencePolicy);


}
