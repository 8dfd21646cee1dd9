/*
 * Maps each listener to an ordered list of threshold ranges, each paired with an occurrence
 * property, and finds the property for a numeric threshold. addCriteria appends ranges per
 * listener into the inherited thresholdKeyToOccurrenceMap. getNotificationOccurrenceProperty
 * parses the threshold and scans that listener's list in insertion order. It returns the first
 * matching range's property, or an ALWAYS policy with 0.0.
 */
package com.selsario.skywalk.notificationSystem.filters;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrencePolicy;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrenceProperty;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;

import java.util.ArrayList;
import java.util.List;

public class ThresholdCriteria extends Criteria<ThresholdRangeKey> {

    @Override
    public NotificationOccurrenceProperty getNotificationOccurrenceProperty(ListenerID listenerID, String threshold) {
        // Double.valueOf throws NumberFormatException for non-numeric text, so the threshold must
        // be a decimal number string such as "85.5".
        Double thresholdValue = Double.valueOf(threshold);
        List<Pair<ThresholdRangeKey, NotificationOccurrenceProperty>> rangeToFrequencyList = thresholdKeyToOccurrenceMap.get(listenerID);
        for (Pair<ThresholdRangeKey, NotificationOccurrenceProperty> rangeToFrequency : rangeToFrequencyList) {
            ThresholdRangeKey range = rangeToFrequency.getFirst();
            // Ranges are half-open, minimum inclusive and maximum exclusive. With [0,80) and
            // [80,100), the value 80 matches only the second. Where ranges overlap, the one added
            // first wins.
            if (range.getMinimum() <= thresholdValue && range.getMaximum() > thresholdValue) {
                return rangeToFrequency.getSecond();
            }
        }
        // A value outside every range still notifies, with the ALWAYS policy and 0.0.
        return new NotificationOccurrenceProperty(NotificationOccurrencePolicy.ALWAYS, 0.0);
    }

    @Override
    public void addCriteria(ListenerID listenerID, ThresholdRangeKey thresholdKey, NotificationOccurrenceProperty notificationOccurrenceProperty) {
        // Duplicates are appended rather than replaced, so an earlier overlapping range keeps
        // priority in the lookup.
        if (thresholdKeyToOccurrenceMap.containsKey(listenerID)) {
            List<Pair<ThresholdRangeKey, NotificationOccurrenceProperty>> rangeToFrequencyList = thresholdKeyToOccurrenceMap.get(listenerID);
            rangeToFrequencyList.add(new Pair<>(thresholdKey, notificationOccurrenceProperty));
        } else {
            List<Pair<ThresholdRangeKey, NotificationOccurrenceProperty>> rangeToFrequencyList = new ArrayList<>();
            rangeToFrequencyList.add(new Pair<>(thresholdKey, notificationOccurrenceProperty));
            thresholdKeyToOccurrenceMap.put(listenerID, rangeToFrequencyList);
        }
    }
}
