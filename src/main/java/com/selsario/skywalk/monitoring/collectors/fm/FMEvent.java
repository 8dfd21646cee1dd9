/*
 * Wraps the code, extra info and target of an IEventIF event as one value. Equality and hash code
 * depend on exactly those three strings, and two nulls count as equal. Two instances built from
 * events with the same three values therefore match as keys in hash-based sets or maps. The
 * setters change fields that hashCode reads, so an instance changed after being stored in a hash
 * collection may no longer be found there.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;

/**
 * Class provides a wrapper of important info of the IEventIF object (code,
 * extra info and target). Equality is based on these fields, so it can be used
 * to check if a received collector event is a duplicate or not.
 */
public class FMEvent {
    private String eventCode;
    private String eventExtraInfo;
    private String eventTarget;

    @Override
    public int hashCode() {
        // A null field adds 0, so an instance whose three fields are all null hashes to 29791 (1 →
        // 31 → 961 → 29791).
        final int prime = 31;
        int result = 1;
        result = prime * result + ((eventCode == null) ? 0 : eventCode.hashCode());
        result = prime * result + ((eventExtraInfo == null) ? 0 : eventExtraInfo.hashCode());
        result = prime * result + ((eventTarget == null) ? 0 : eventTarget.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a plain FMEvent, even with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        FMEvent other = (FMEvent) obj;
        // Each field is compared null-safely and in the same order as hashCode, which keeps equal
        // objects giving equal hashes.
        if (eventCode == null) {
            if (other.eventCode != null) {
                return false;
            }
        } else if (!eventCode.equals(other.eventCode)) {
            return false;
        }
        if (eventExtraInfo == null) {
            if (other.eventExtraInfo != null) {
                return false;
            }
        }
        else if (!eventExtraInfo.equals(other.eventExtraInfo)) {
            return false;
        }
        if (eventTarget == null) {
            if (other.eventTarget != null) {
                return false;
            }
        } else if (!eventTarget.equals(other.eventTarget)) {
            return false;
        }
        return true;
    }

    /**
     * The event must be non-null. Its three values are read once here, so later changes to the
     * event do not reach this object.
     */
    public FMEvent(IEventIF event) {
        this.eventCode = event.getCode();
        this.eventExtraInfo = event.getExtraInfo();
        this.eventTarget = event.getEventTarget();
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getEventExtraInfo() {
        return eventExtraInfo;
    }

    public void setEventExtraInfo(String eventExtraInfo) {
        this.eventExtraInfo = eventExtraInfo;
    }

    public String getEventTarget() {
        return eventTarget;
    }

    public void setEventTarget(String eventTarget) {
        this.eventTarget = eventTarget;
    }
}
