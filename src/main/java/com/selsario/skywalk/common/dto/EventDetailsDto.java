package com.selsario.skywalk.common.dto;

/**
 * DTO Object for capturing the event details.
 */
public class EventDetailsDto {

    /**
     * All five fields are plain strings; none is typed or checked here.
     */
    private String eventCode;
    private String eventClass;
    private String eventDescription;
    private String eventPriority;
    private String eventDetails;

}
