package com.selsario.skywalk.notificationSystem.events.common;

import com.selsario.skywalk.common.IErrorCodeIF;

/**
 * This class represents the list of metadata for event type. This will represent all the
 * metadata that is common for all events of a given type.
 *
 */
public class EventTypeData {

    //Type for which this element is specified.
    private EventOriginatorIF eventOriginator;
    //This is category for which this information is recorded.
    private IEventCategoryIF eventCategory;
    //This describes the overall state of the task after its execution has been completed(i.e. success, failure...)
    private EventResultTypeIF eventResultType;
    //This represents the priority of the event.
    private EventPriorityIF eventPriority;
    //This represent the current state of the current task.
    private EventStateIF eventStateIF;
    //This is generic description for an event type. No specifics will be there in this.
    private String eventDescription;
    // Corresponding error code class
    private Class<? extends IErrorCodeIF> errorCodeIFClass;

    /**
     * This form leaves errorCodeIFClass null, so getErrorCodeIF returns null for types built with
     * it.
     */
    public EventTypeData(EventOriginatorIF eventOriginator, IEventCategoryIF eventCategory, EventResultTypeIF eventResultType,
                         EventPriorityIF eventPriority, EventStateIF eventStateIF, String eventDescription) {
        this.eventOriginator = eventOriginator;
        this.eventCategory = eventCategory;
        this.eventResultType = eventResultType;
        this.eventPriority = eventPriority;
        this.eventStateIF = eventStateIF;
        this.eventDescription = eventDescription;
    }

    /**
     * Same as the six-argument form, plus the error code class. The fields are assigned as given,
     * and none are checked for null.
     */
    public EventTypeData(EventOriginatorIF eventOriginator, IEventCategoryIF eventCategory, EventResultTypeIF eventResultType,
                         EventPriorityIF eventPriority, EventStateIF eventStateIF, String eventDescription, Class<? extends IErrorCodeIF> errorCodeIFClass) {
        this.eventOriginator = eventOriginator;
        this.eventCategory = eventCategory;
        this.eventResultType = eventResultType;
        this.eventPriority = eventPriority;
        this.eventStateIF = eventStateIF;
        this.eventDescription = eventDescription;
        this.errorCodeIFClass = errorCodeIFClass;
    }

    public EventOriginatorIF getEventOriginator() {
        return eventOriginator;
    }

    public IEventCategoryIF getEventCategory() {
        return eventCategory;
    }
    
    public EventResultTypeIF getEventResultType() {
        return eventResultType;
    }

    public EventPriorityIF getEventPriority() {
        return eventPriority;
    }

    /**
     * The getter keeps the IF suffix of the field name, unlike the other getters here.
     */
    public EventStateIF getEventStateIF() {
        return eventStateIF;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    /**
     * The getter name differs from the field: it returns the Class object, not an IErrorCodeIF
     * instance, and is null when the six-argument constructor was used.
     */
    public Class<? extends IErrorCodeIF> getErrorCodeIF() {
        return errorCodeIFClass;
    }
}
