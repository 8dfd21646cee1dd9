/*
 * Enumerates the four host group event types, binding each mnemonic from 30000 to 30003 to fixed
 * EventTypeData and EventListenerData. EventTypeData ties an originator, a
 * HostGroupEventCategoryIF category, a result, a priority, a state and a message template
 * together. The three getters hand these values to IEventTypeIF callers unchanged. Every entry is
 * a LOW-priority SUCCESS in the COMPLETED state and requests the same listeners.
 */
package com.selsario.skywalk.notificationSystem.events.san.host_group;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum HostGroupEventTypeIF implements IEventTypeIF
{
    /**
     * The listener flags LOG_IN_DB and LOG_AUDIT are combined with bitwise OR into one int mask,
     * so one entry can request several listener behaviours at once.
     */
    HOST_GROUP_CREATE_COMPLETED(30000,
        new EventTypeData(EventOriginatorIF.HOST_GROUP, HostGroupEventCategoryIF.HOST_GROUP_CREATE,
            EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED,
            "Initiator group <host_group_name> created successfully."),
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
    
    HOST_GROUP_MEMBER_ADDED (30001,
        new EventTypeData(EventOriginatorIF.HOST_GROUP, HostGroupEventCategoryIF.HOST_GROUP_MEMBER_ADDED,
            EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED,
        "Initiator <initiator_name> added successfully to initiator group <host_group_name>."),
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
    
    HOST_GROUP_MEMBER_REMOVED(30002,
        new EventTypeData(EventOriginatorIF.HOST_GROUP, HostGroupEventCategoryIF.HOST_GROUP_MEMBER_REMOVED,
            EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED,
            "Initiator <initiator_name> removed successfully from initiator group <host_group_name>."),
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
    
    /**
     * The constant is named HOST_GROUP_DELETED while its category is HOST_GROUP_DELETE, so lookups
     * by name must use the spelling each enum declares.
     */
    HOST_GROUP_DELETED(30003,
        new EventTypeData(EventOriginatorIF.HOST_GROUP,HostGroupEventCategoryIF.HOST_GROUP_DELETE, 
            EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED,
            "Initiator group <host_group_name> deleted successfully."),
        new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT));

    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerData;

    /**
     * The Integer mnemonic is auto-unboxed into the int field.
     */
    private HostGroupEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData)
    {
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;
    }

    /**
     * The mnemonic is a separate number from the category code: HOST_GROUP_MEMBER_ADDED reports
     * 30001 here, while its category gives 3001.
     */
    @Override
    public int getEventTypeMnemonic()
    {
        return this.eventMnemonic;
    }

    @Override
    public EventTypeData getEventTypeData() {
        return this.eventTypeData;
    }

    @Override
    public EventListenerData getEventTypeListenerData()
    {
        return this.eventListenerData;
    }
}
