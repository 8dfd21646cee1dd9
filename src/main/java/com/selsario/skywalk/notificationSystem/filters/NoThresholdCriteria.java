/*
 * Occurrence criteria for events that have no threshold. Each listener keeps a list of properties,
 * but lookups ignore the threshold string and use only the first property added.
 */
package com.selsario.skywalk.notificationSystem.filters;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrencePolicy;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrenceProperty;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;

import java.util.ArrayList;
import java.util.List;

public class NoThresholdCriteria extends Criteria<NoThreshold> {

    public NoThresholdCriteria() {
        super();
    }
    /**
     * With nothing registered for the listener, falls back to ALWAYS with a constraint of 0, the
     * policy that the occurrence filter always sends for.
     */
    @Override
    public NotificationOccurrenceProperty getNotificationOccurrenceProperty(ListenerID listenerID, String threshold) {
        NotificationOccurrenceProperty notificationOccurrenceProperty;
        List<Pair<NoThreshold, NotificationOccurrenceProperty>> rangeToFrequencyList = thresholdKeyToOccurrenceMap.get(listenerID);
        if (rangeToFrequencyList == null || rangeToFrequencyList.isEmpty()) {
            notificationOccurrenceProperty = new NotificationOccurrenceProperty(NotificationOccurrencePolicy.ALWAYS, 0D);
        } else {
            // Only the first pair is read; later additions for the same listener are stored but
            // never returned.
            notificationOccurrenceProperty = rangeToFrequencyList.get(0).getSecond();
        }
        return notificationOccurrenceProperty;
    }

    /**
     * The thresholdKey argument is not stored: a fresh NoThreshold is paired with the property and
     * appended, so repeated calls grow the list instead of replacing its entry.
     */
    @Override
    public void addCriteria(ListenerID listenerID, NoThreshold thresholdKey, NotificationOccurrenceProperty notificationOccurrenceProperty) {
        if (thresholdKeyToOccurrenceMap.containsKey(listenerID)) {
            List<Pair<NoThreshold, NotificationOccurrenceProperty>> thresholdFrequencyPair = thresholdKeyToOccurrenceMap.get(listenerID);
            thresholdFrequencyPair.add(new Pair<>(new NoThreshold(), notificationOccurrenceProperty));
        } else {
            List<Pair<NoThreshold, NotificationOccurrenceProperty>> thresholdFrequencyPairList = new ArrayList<>();
            thresholdFrequencyPairList.add(new Pair<>(new NoThreshold(), notificationOccurrenceProperty));
            thresholdKeyToOccurrenceMap.put(listenerID, thresholdFrequencyPairList);
        }
    }
}
