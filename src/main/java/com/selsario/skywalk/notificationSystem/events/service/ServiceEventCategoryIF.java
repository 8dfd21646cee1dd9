/*
 * Enumerates the service event categories, pairing each service's display name with a code in the
 * 6000 to 6002 range. It returns both through the shared category interface for use by the service
 * event types.
 */
package com.selsario.skywalk.notificationSystem.events.service;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * Defines the different type of category applicable to different services.
 */
public enum ServiceEventCategoryIF implements IEventCategoryIF {
    
    UI_SERVICE("UI Service", 6000),
    SNMP_SERVICE("SNMP Service", 6001),
    SMIS_SERVICE("SMIS Service", 6002);
    
    private String eventTypeName;
    private Integer eventCode;
    
    ServiceEventCategoryIF(String eventTypeName, Integer eventCode) {
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }
    
    @Override
    public int getEventCode() {
        return eventCode;
    }
    
    @Override
    public String getEventCategoryName() {
        return eventTypeName;
    }  
}
