/*
 * Auditing listener registered as a Spring component. It inherits the base dispatch, so each event
 * is queued to its own single daemon thread and processed there without the caller waiting.
 */
package com.selsario.skywalk.notificationSystem.listeners.auditingNotificationListener;

import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;
import com.selsario.skywalk.notificationSystem.listeners.dbListener.AbstractNotificationListener;

import org.springframework.stereotype.Component;

@Component
public class AuditingNotificationListener   extends AbstractNotificationListener {

    public final ListenerID listenerID = ListenerID.AUDITING_NOTIFICATION_LISTENER;


    public  AuditingNotificationListener(){
        createThreadExecutor();
    }
    public ListenerID getListenerID() {
        return listenerID;
    }
}
