/*
 * Lists the modes a process may be launched in; each constant carries a display name, which the
 * getter returns and toString wraps in a debug form.
 */
package com.selsario.skywalk.notificationSystem.events.common;

/**
 * This enum represents different modes processes can be launched with.
 */
public enum EventSourceProcessMode {
    MANUAL("Manual"),
    AUTOMATIC("Automatic"),
    SCHEDULED("Scheduled"),;
    
    String parentProcessModeName;
    
    private EventSourceProcessMode(String parentProcessModeName) {
        this.parentProcessModeName = parentProcessModeName;
    }

    public String getParentProcessModeName() {
        return parentProcessModeName;
    }

    @Override
    public String toString() {
        // MANUAL prints as EventSourceProcessMode{parentProcessModeName='Manual'}.
        return "EventSourceProcessMode{" + "parentProcessModeName='" + parentProcessModeName + '\'' + '}';
    }
}
