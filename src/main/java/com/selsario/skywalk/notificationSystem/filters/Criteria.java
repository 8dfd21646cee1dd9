/*
 * Abstract per-listener store of (threshold key, occurrence property) pairs. Subclasses decide how
 * pairs are added and which pair a threshold string selects.
 */
package com.selsario.skywalk.notificationSystem.filters;

import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.notificationSystem.common.NotificationOccurrenceProperty;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Criteria<T> {

    /**
     * Package-private, so same-package subclasses fill and read it; keyed by listener ID.
     */
    Map<ListenerID, List<Pair<T, NotificationOccurrenceProperty>>> thresholdKeyToOccurrenceMap;

    public Criteria() {
        thresholdKeyToOccurrenceMap = new HashMap<>();
    }

    public abstract NotificationOccurrenceProperty getNotificationOccurrenceProperty(ListenerID listenerID, String threshold);

    public abstract void addCriteria(ListenerID listenerID, T thresholdKey, NotificationOccurrenceProperty notificationOccurrenceProperty);
}
