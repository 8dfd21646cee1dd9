/*
 * Holder, with no setters, of an error message, a numeric code, an optional event priority and
 * optional listener data, exposed through the IErrorDetails accessors.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorDetails;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;

public class ErrorDetails implements IErrorDetails {
    private String error;
    private int errorCode;
    private EventPriorityIF eventPriorityIF;
    private EventListenerData eventListenerData;

    /**
     * Priority and listener data stay null with this constructor.
     */
    public ErrorDetails(String error, int errorCode) {
        this.error = error;
        this.errorCode = errorCode;
    }

    /**
     * Listener data stays null here.
     */
    public ErrorDetails(String error, int errorCode, EventPriorityIF eventPriorityIF) {
        this.error = error;
        this.errorCode = errorCode;
        this.eventPriorityIF = eventPriorityIF;
    }
    
    public ErrorDetails(String error, int errorCode, EventPriorityIF eventPriorityIF, EventListenerData eventListenerData) {
        this.error = error;
        this.errorCode = errorCode;
        this.eventPriorityIF = eventPriorityIF;
        this.eventListenerData = eventListenerData;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return error;
    }

    @Override
    public EventPriorityIF getEventPriorityIF() {
        return eventPriorityIF;
    }

    /**
     * Not one of the overridden interface methods; returns null unless the four-argument
     * constructor was used.
     */
    public EventListenerData getEventListenerData() {
        return eventListenerData;
    }
}
