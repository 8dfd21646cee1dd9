/*
 * Ordered urgency levels attached to each notification event.
 */
package com.selsario.skywalk.notification;

public enum NotificationImportance {
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL;
}
