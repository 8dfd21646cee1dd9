/*
 * Pairs two strings into a value key whose equality and hash depend on both fields, and either
 * field may be null. Both fields have setters, so a key must not change while it is stored in a
 * hash-based map or set, because its hash would then move.
 */
package com.selsario.skywalk.notificationSystem.events.common;

import java.io.Serializable;

/**
 * Key of a notification threshold: the event code (eventKey) and the entity it applies to
 * (targetEntity, "*" for the defaults). Equal keys have equal code and target.
 */
public class NotificationThresholdKey implements Serializable {

    private static final long serialVersionUID = 1L;
    private String eventKey;
    private String targetEntity;

    public NotificationThresholdKey(String eventKey, String targetEntity) {
        this.eventKey = eventKey;
        this.targetEntity = targetEntity;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument fails this test and returns false, while a subclass instance can pass
        // it.
        if (!(o instanceof NotificationThresholdKey)) {
            return false;
        }
        NotificationThresholdKey other = (NotificationThresholdKey) o;
        return (eventKey == null ? other.eventKey == null : eventKey.equals(other.eventKey))
                && (targetEntity == null ? other.targetEntity == null : targetEntity.equals(other.targetEntity));
    }

    @Override
    public int hashCode() {
        // Example: eventKey "a" (hash 97) with a null target gives 31 * 97 + 0 = 3007, and int
        // overflow wraps silently.
        return 31 * (eventKey == null ? 0 : eventKey.hashCode()) + (targetEntity == null ? 0 : targetEntity.hashCode());
    }

    @Override
    public String toString() {
        return "NotificationThresholdKey [eventKey=" + eventKey + ", targetEntity=" + targetEntity + "]";
    }
}
