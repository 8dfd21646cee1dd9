/*
 * Defines the fixed set of SAS event categories, each pairing a display name with a numeric code
 * from 8300 to 8304. The two getters expose these pairs through IEventCategoryIF, so
 * SasEventTypeIF entries can point at a category.
 */
package com.selsario.skywalk.notificationSystem.events.sas;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * SAS event category types including Unknown events.
 */
public enum SasEventCategoryIF implements IEventCategoryIF
{
    SAS_UNKNOWN_EVENT("SAS Unknown event", 8300),
    SAS_FAILURE("SAS failure", 8301),
    SAS_OFFLINE("SAS offline", 8302),
    SAS_ONLINE("SAS online", 8303),
    SAS_WARNING("SAS warning", 8304);

    private String eventTypeName;
    private Integer eventCode;

    SasEventCategoryIF(String eventTypeName, Integer eventCode)
    {
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }

    @Override
    public int getEventCode()
    {
        // Unboxes the stored Integer; only literals reach the constructor, so this never meets a
        // null.
        return this.eventCode;
    }

    @Override
    public String getEventCategoryName()
    {
        return this.eventTypeName;
    }
}
