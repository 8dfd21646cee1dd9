package com.selsario.skywalk.notification.service;

import com.selsario.skywalk.notification.NotificationEvent;
import com.selsario.skywalk.quickWizard.dto.PostLoginMessage;

import java.util.List;
import java.util.Map;

/**
 *
 * Notification service used to send notifications to UI
 *
 */
public interface INotificationService {

    /**
     * Returns all in progress events
     * @return in progress events
     */
    Map<String, NotificationEvent> getInProgressEvents();
    
    /**
     * 
     * @return  completed events
     */
    Map<String, NotificationEvent> getCompletedEvents();
    
    /**
     * Returns one message per file in the configured post-login folder.
     */
    List<PostLoginMessage> getPostLoginMessages();
    
    /**
     * Deletes the acknowledged message's file and raises an acknowledgement event.
     */
    void ackPostLoginMessages(PostLoginMessage plm);
}
