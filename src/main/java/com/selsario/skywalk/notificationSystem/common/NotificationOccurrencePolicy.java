/*
 * Lists the limits on how often a notification may occur, each paired with a display label. The
 * lookup matches labels rather than constant names.
 */
package com.selsario.skywalk.notificationSystem.common;

public enum NotificationOccurrencePolicy {
    ALWAYS("No Limits"),
    PER_INSTANCE_COUNT("Limit by Instance"),
    PER_FREQUENCY("Limit by Time");

    private String name;

    private NotificationOccurrencePolicy(String name) {
        this.name = name;
    }

    /**
     * Matches the text against each label, such as "Limit by Time" giving PER_FREQUENCY. Unknown
     * text, a constant name like "PER_FREQUENCY", or null all fall back to ALWAYS.
     */
    public static NotificationOccurrencePolicy getName(final String occurrencePolicy) {
        for (NotificationOccurrencePolicy value : NotificationOccurrencePolicy.values()) {
            if (value.getName().equals(occurrencePolicy)) {
                return value;
            }
        }
        return ALWAYS;
    }

    public String getName() {
        return name;
    }
}
