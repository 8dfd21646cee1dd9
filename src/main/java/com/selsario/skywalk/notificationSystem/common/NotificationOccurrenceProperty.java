/*
 * Holds a mutable pair: an occurrence policy and the number that goes with it. The constructor
 * sets both, and the setters can replace either later without any check that the two agree.
 */
package com.selsario.skywalk.notificationSystem.common;

public class NotificationOccurrenceProperty {
    private NotificationOccurrencePolicy notificationOccurrencePolicy;

    /**
     * A boxed Double, so it may be null. Nothing in this class validates its range or ties it to
     * the policy.
     */
    private Double notificationConstraintValue;

    public NotificationOccurrenceProperty(NotificationOccurrencePolicy notificationOccurrencePolicy, Double notificationConstraintValue) {
        this.notificationOccurrencePolicy = notificationOccurrencePolicy;
        this.notificationConstraintValue = notificationConstraintValue;
    }

    public NotificationOccurrencePolicy getNotificationOccurrencePolicy() {
        return notificationOccurrencePolicy;
    }

    public void setNotificationOccurrencePolicy(NotificationOccurrencePolicy notificationOccurrencePolicy) {
        this.notificationOccurrencePolicy = notificationOccurrencePolicy;
    }

    public Double getNotificationConstraintValue() {
        return notificationConstraintValue;
    }

    public void setNotificationConstraintValue(Double notificationConstraintValue) {
        this.notificationConstraintValue = notificationConstraintValue;
    }
}
