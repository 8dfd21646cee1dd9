/*
 * Decides for each listener whether an event goes out, using the event's type and the stored
 * external-system filter row for the event's code. The row is read once, before the loop, and
 * drives only the SMIS and SNMP listeners. Email and call-home listeners are blocked only for
 * email-send outcome events, and every other listener is allowed.
 */
package com.selsario.skywalk.notificationSystem.filters;

import com.selsario.skywalk.common.dao.NotificationExternalSystemFilterDao;
import com.selsario.skywalk.common.dto.NotificationExternalSystemFilterDto;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.listeners.common.INotificationListener;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;

@Component
public class DefaultFilter implements IEventFilter {

    @Autowired
    private NotificationExternalSystemFilterDao notificationExternalSystemFilterDao;

    @Override
    public Map<ListenerID, Boolean> shouldProcessEvent(IEventIF eventIF,
            List<INotificationListener> notificationListener) throws Exception {
        Map<ListenerID, Boolean> listenerToSendEvent = new HashMap<>();
        NotificationExternalSystemFilterDto record = null;
        // A missing row surfaces as EmptyResultDataAccessException and is swallowed, so record
        // stays null and SMIS and SNMP below default to false; other exceptions propagate to the
        // caller.
        try {
            record = notificationExternalSystemFilterDao.getRecord(eventIF.getCode());
        } catch (EmptyResultDataAccessException e) {
        }
        // Each listener gets one entry keyed by its ID; if two listeners share an ID, the later
        // one's decision overwrites the earlier.
        for (INotificationListener listener: notificationListener) {
            if (listener.getListenerID().equals(ListenerID.EMAIL_EVENT_LISTENER_ID) ||
                    listener.getListenerID().equals(ListenerID.CALL_HOME_EVENT_LISTENER_ID)) {
                // Email-send failed, partially failed and successful events are not handed to
                // email or call-home listeners, so mail-delivery outcome events are not themselves
                // mailed or sent home.
                if (skipRecursiveMail(eventIF)){
                    listenerToSendEvent.put(listener.getListenerID(),false);
                    continue;
                }
                listenerToSendEvent.put(listener.getListenerID(),true);
            } else if (listener.getListenerID().equals(ListenerID.SMIS_EVENT_LISTENER_ID)) {
                // Without a row SMIS is off; with one, the row's flag decides.
                if (record != null) {
                    listenerToSendEvent.put(listener.getListenerID(), record.getSmisEnabled());
                } else {
                    listenerToSendEvent.put(listener.getListenerID(), false);
                }
            } else if (listener.getListenerID().equals(ListenerID.SNMP_EVENT_LISTENER_ID)) {
                // Same rule as SMIS, using the row's SNMP flag.
                if (record != null) {
                    listenerToSendEvent.put(listener.getListenerID(), record.getSnmpEnabled());
                } else {
                    listenerToSendEvent.put(listener.getListenerID(), false);
                }
            } else {
                // Listeners with no rule here are allowed by default.
                listenerToSendEvent.put(listener.getListenerID(), true);
            }
        }
        return listenerToSendEvent;
    }

    /**
     * Returns true if the event is EMAIL SEND FAILED, FAILED PARTIALLY or SUCCESSFUL,
     * else returns false.
     *
     * @param notificationEvent the event to check
     * @return whether mail notification should be skipped for this event
     */
    private boolean skipRecursiveMail(IEventIF notificationEvent) {
        return notificationEvent.getEventType().equals(IntelliFlashEventTypeIF.EMAIL_SEND_FAILED) ||
                notificationEvent.getEventType().equals(IntelliFlashEventTypeIF.EMAIL_SEND_FAILED_PARTIALLY) ||
                notificationEvent.getEventType().equals(IntelliFlashEventTypeIF.EMAIL_SEND_SUCCESSFUL);
    }

    @Override
    public String getFilterName() {
        return "Default Filter";
    }
}
