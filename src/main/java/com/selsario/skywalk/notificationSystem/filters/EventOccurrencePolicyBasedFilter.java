/*
 * Throttles notifications per listener by its configured occurrence policy, comparing the policy's
 * constraint with the last recorded email and call-home activity for the event's code and target.
 * The processing-details record comes from a DAO chosen by the event's pool, and the per-listener
 * policies come from the configuration service. If no record can be read, every listener is
 * allowed. ALWAYS passes, PER_INSTANCE_COUNT passes once the stored skip count reaches the
 * constraint, and PER_FREQUENCY passes once the last send is older than the constraint in hours.
 */
package com.selsario.skywalk.notificationSystem.filters;

import com.selsario.skywalk.common.dao.EventProcessedDetailsRecordsDao;
import com.selsario.skywalk.common.dto.EventProcessingDetailsDto;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrencePolicy;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrenceProperty;
import com.selsario.skywalk.notificationSystem.events.common.EventThresholdData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.PoolResourceEventDBHelper;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;
import com.selsario.skywalk.notificationSystem.listeners.common.INotificationListener;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;
import com.selsario.skywalk.project.service.PoolResourceService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventOccurrencePolicyBasedFilter implements IEventFilter {

    public static final String NAME ="Event Frequency";
    @Logging
    private Logger logger;

    @Autowired
    protected NotificationConfigurationService notificationConfigurationService;

    @Autowired
    protected PoolResourceService poolResourceService;

    @Override
    public Map<ListenerID, Boolean> shouldProcessEvent(IEventIF eventIF, List<INotificationListener> listeners) throws Exception {

        EventProcessingDetailsDto processingDetailsDto = null;
        String eventCode = eventIF.getCode();

        EventProcessedDetailsRecordsDao daoInstance = getEventProcessedDetailsRecordsDao(eventIF);
        try {
            // Any read failure is logged and leaves processingDetailsDto null, which lets every
            // listener through below instead of failing the filter.
            processingDetailsDto = daoInstance.getEventProcessingDetails(eventCode, eventIF.getEventTarget());
        } catch (Exception e) {
            logger.error("Error in reading the threshold configuration.");
        }
        Map<ListenerID, Boolean> listenerToSendEvent = new HashMap<>();
        // Fetched once for all listeners, before the loop, even when no history was read.
        Map<ListenerID, NotificationOccurrenceProperty> notificationOccurrencePropertyMap = notificationConfigurationService.getNotificationOccurrencePropertyMap(eventIF, listeners);
        for (INotificationListener listener: listeners) {
            if (processingDetailsDto == null) {
                listenerToSendEvent.put(listener.getListenerID(),true);
                continue;
            }
            NotificationOccurrenceProperty notificationOccurrenceProperty = notificationOccurrencePropertyMap.get(listener.getListenerID());
            // Get the occurrence policy and threshold Value.
            NotificationOccurrencePolicy notificationOccurrencePolicy = notificationOccurrenceProperty.getNotificationOccurrencePolicy();
            Double notificationConstraintValue = notificationOccurrenceProperty.getNotificationConstraintValue();
            // The constraint is truncated to a whole number; for example, 2.7 becomes 2.
            long configuredConstraint = notificationConstraintValue.longValue();
            Integer lastCount;
            long queryTime;
            Calendar instance;
            Timestamp ts;
            // A policy matched by no case adds no entry for this listener.
            switch (notificationOccurrencePolicy) {
                case ALWAYS:
                    listenerToSendEvent.put(listener.getListenerID(), true);
                    break;
                // Only email and call-home listeners carry a skip count; any other listener, or a
                // missing count, is allowed.
                case PER_INSTANCE_COUNT:
                    if (listener.getListenerID().equals(ListenerID.EMAIL_EVENT_LISTENER_ID)) {
                        lastCount = processingDetailsDto.getEmailSkipCount();
                    } else if (listener.getListenerID().equals(ListenerID.CALL_HOME_EVENT_LISTENER_ID)) {
                        lastCount = processingDetailsDto.getCallHomeSkipCount();
                    } else {
                        lastCount = null;
                    }
                    if (lastCount != null) {
                        // Equivalent to lastCount >= constraint: with a constraint of 3, a count
                        // of 2 gives 2 > 2, which is false (skip), and a count of 3 gives true
                        // (send).
                        boolean skipCountReached = lastCount.intValue() > configuredConstraint - 1;
                        listenerToSendEvent.put(listener.getListenerID(), skipCountReached);
                    } else {
                        listenerToSendEvent.put(listener.getListenerID(), true);
                    }
                    break;
                case PER_FREQUENCY:
                    // The cutoff is now minus the constraint in hours, cast to int for
                    // Calendar.add; with a constraint of 24 the cutoff is 24 hours ago.
                    instance = Calendar.getInstance();
                    instance.add(Calendar.HOUR, (int) ( -1 * configuredConstraint));
                    queryTime = instance.getTimeInMillis();
                    ts = new Timestamp(queryTime);
                    Timestamp lastTimestamp;
                    // As with counts, only email and call-home listeners have a last-send time;
                    // other listeners and a null time are allowed.
                    if (listener.getListenerID().equals(ListenerID.EMAIL_EVENT_LISTENER_ID)) {
                        lastTimestamp = processingDetailsDto.getEmailTime();
                    } else if (listener.getListenerID().equals(ListenerID.CALL_HOME_EVENT_LISTENER_ID)) {
                        lastTimestamp = processingDetailsDto.getCallHomeTime();
                    } else {
                        lastTimestamp = null;
                    }
                    if (lastTimestamp != null) {
                        // Sends only when the last send is strictly before the cutoff, that is,
                        // older than the configured number of hours; a send exactly at the cutoff
                        // is still skipped.
                        boolean before = lastTimestamp.before(ts);
                        listenerToSendEvent.put(listener.getListenerID(), before);
                    } else {
                        listenerToSendEvent.put(listener.getListenerID(), true);
                    }
                    break;
                }
            }

        return listenerToSendEvent;
    }


    /**
     * Retrieves the relevant DAO instance depending on eventIF.
     * @param eventIF - event as per which the DAO instance should be retrieved.
     * @return the event processing DAO for the event's pool.
     */
    protected EventProcessedDetailsRecordsDao getEventProcessedDetailsRecordsDao(IEventIF eventIF) {
        // When the event carries no threshold data, a null pool name is passed through to the
        // helper unchanged.
        EventThresholdData eventThresholdData = eventIF.getEventThresholdData();

        String poolName = null;
        if ( eventThresholdData != null) {
            poolName = eventThresholdData.getPoolName();
        }

        return PoolResourceEventDBHelper.getEventProcessedDetailsDaoInstance(poolResourceService, poolName);
    }

    @Override
    public String getFilterName() {
        return NAME;
    }

}
