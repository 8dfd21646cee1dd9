/*
 * Defines the start and stop outcomes of the SNMP and SMI-S services as event types. Each carries
 * a mnemonic, EventTypeData built from the SERVICE originator and a ServiceEventCategoryIF
 * category, and EventListenerData. There are four per service: started, start failed, stopped and
 * stop failed. Success entries are SUCCESS, MEDIUM and COMPLETED; failure entries are ERROR, HIGH
 * and FAILED. The getters simply return what each constant was built with.
 */
package com.selsario.skywalk.notificationSystem.events.service;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * Defines the Service event types.
 * 
 */
public enum ServiceEventTypeIF implements IEventTypeIF {
    
    /**
     * Mnemonics count up from 60001 across all eight constants, SNMP first, then SMIS. LOG_IN_DB
     * and LOG_AUDIT are combined with bitwise OR, so each entry's listener data carries both flags
     * rather than the single database flag that target-group events use.
     */
    SNMP_SERVICE_STARTED(60001,
        new EventTypeData(EventOriginatorIF.SERVICE,
            ServiceEventCategoryIF.SNMP_SERVICE, 
            EventResultTypeIF.SUCCESS,
            EventPriorityIF.MEDIUM,
            EventStateIF.COMPLETED,
            "SNMP Service started successfully."), 
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

    /**
     * A failed start raises priority to HIGH and records the FAILED state with an ERROR result;
     * the stop failure below follows the same pattern.
     */
    SNMP_SERVICE_START_FAILED(60002,
        new EventTypeData(EventOriginatorIF.SERVICE,
            ServiceEventCategoryIF.SNMP_SERVICE, 
            EventResultTypeIF.ERROR,
            EventPriorityIF.HIGH,
            EventStateIF.FAILED,
            "Failed to start the SNMP service."), 
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

    SNMP_SERVICE_STOPPED(60003,
        new EventTypeData(EventOriginatorIF.SERVICE,
            ServiceEventCategoryIF.SNMP_SERVICE, 
            EventResultTypeIF.SUCCESS,
            EventPriorityIF.MEDIUM,
            EventStateIF.COMPLETED,
            "SNMP Service stopped successfully."), 
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

    SNMP_SERVICE_STOP_FAILED(60004,
        new EventTypeData(EventOriginatorIF.SERVICE, 
            ServiceEventCategoryIF.SNMP_SERVICE, 
            EventResultTypeIF.ERROR,
            EventPriorityIF.HIGH,
            EventStateIF.FAILED,
            "Failed to stop the SNMP service. "), 
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

    /**
     * The SMIS entries repeat the SNMP set with mnemonics 60005 to 60008 and the SMIS_SERVICE
     * category.
     */
    SMIS_SERVICE_STARTED(60005,
        new EventTypeData(EventOriginatorIF.SERVICE, 
            ServiceEventCategoryIF.SMIS_SERVICE, 
            EventResultTypeIF.SUCCESS,
            EventPriorityIF.MEDIUM,
            EventStateIF.COMPLETED,
            "SMIS Service started successfully."), 
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

    SMIS_SERVICE_START_FAILED(60006,
        new EventTypeData(EventOriginatorIF.SERVICE,
            ServiceEventCategoryIF.SMIS_SERVICE, 
            EventResultTypeIF.ERROR,
            EventPriorityIF.HIGH,
            EventStateIF.FAILED,
            "Failed to start the SMI-S service."), 
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

    SMIS_SERVICE_STOPPED(60007,
        new EventTypeData(EventOriginatorIF.SERVICE, 
            ServiceEventCategoryIF.SMIS_SERVICE, 
            EventResultTypeIF.SUCCESS,
            EventPriorityIF.MEDIUM,
            EventStateIF.COMPLETED,
            "SMIS Service stopped successfully."), 
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),

    SMIS_SERVICE_STOP_FAILED(60008,
        new EventTypeData(EventOriginatorIF.SERVICE, 
            ServiceEventCategoryIF.SMIS_SERVICE, 
            EventResultTypeIF.ERROR,
            EventPriorityIF.HIGH,
            EventStateIF.FAILED,
            "Failed to stop  SMI-S service. "), 
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT));
    
    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerData;
    
    private ServiceEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData,
        EventListenerData eventListenerData) {
        // The Integer mnemonic is unboxed into the int field; each constant passes a literal, so
        // unboxing never meets null.
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;
    }
    
    @Override
    public int getEventTypeMnemonic() {
        // For example, this gives 60001 for SNMP_SERVICE_STARTED and 60008 for
        // SMIS_SERVICE_STOP_FAILED.
        return eventMnemonic;
    }
    
    @Override
    public EventTypeData getEventTypeData() {
        // Returns the same EventTypeData instance built once for the constant, not a copy, so
        // changes to it are seen by every later caller.
        return eventTypeData;
    }
    
    @Override
    public EventListenerData getEventTypeListenerData() {
        return eventListenerData;
    }     
}
