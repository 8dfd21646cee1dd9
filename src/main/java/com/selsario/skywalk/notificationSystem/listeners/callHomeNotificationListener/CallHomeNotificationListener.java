/*
 * Call-home listener that processes events through the inherited queue-and-optional-wait dispatch.
 * After dispatch, it records call-home details for the event's code and target, with the current
 * time, in the details store chosen for the event's pool.
 */
package com.selsario.skywalk.notificationSystem.listeners.callHomeNotificationListener;

import com.selsario.skywalk.common.dao.EventProcessedDetailsRecordsDao;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrencePolicy;
import com.selsario.skywalk.notificationSystem.events.common.EventThresholdData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.PoolResourceEventDBHelper;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;
import com.selsario.skywalk.notificationSystem.listeners.dbListener.AbstractDetailsProcessingNotificationListener;

import java.sql.Timestamp;

import org.springframework.stereotype.Component;

@Component
public class CallHomeNotificationListener extends AbstractDetailsProcessingNotificationListener {

    public final ListenerID listenerID = ListenerID.CALL_HOME_EVENT_LISTENER_ID;

    /**
     * Field initializers have run before this body, so listenerID is set when the executor reads
     * it.
     */
    public CallHomeNotificationListener() {
        createThreadExecutor();
    }

    public ListenerID getListenerID() {
        return listenerID;
    }

    protected void updateDB(IEventIF eventIF, NotificationOccurrencePolicy notificationOccurrencePolicy){
        String eventCode = eventIF.getCode();
        String eventTarget = eventIF.getEventTarget();
        EventThresholdData eventThresholdData = eventIF.getEventThresholdData();
        // Events without threshold data pass a null pool name, which leaves the DAO choice to
        // PoolResourceEventDBHelper.
        String poolName = null;
        if (eventThresholdData != null) {
            poolName = eventThresholdData.getPoolName();
        }

        EventProcessedDetailsRecordsDao eventProcessedDetailsRecordsDao = PoolResourceEventDBHelper
                .getEventProcessedDetailsDaoInstance(poolResourceService, poolName);
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        // The occurrence policy comes from postDispatchEvent, which looked it up for this event
        // and listener.
        eventProcessedDetailsRecordsDao.updateCallHomeData(eventCode, eventTarget, currentTime, 0, notificationOccurrencePolicy);

    }

}
