/*
 * Defines the catalogue of network event types, each binding a mnemonic, an EventTypeData and
 * listener data. The type data pairs a NetworkEventCategoryIF constant with a result, priority,
 * state and message template; every constant uses the NETWORK originator and LOG_IN_DB listener
 * data. Mnemonics run from 58000 to 58016 and line up with category codes by offset, so mnemonic
 * 58000 + n goes with category 5800 + n, e.g. 58013 with 5813. The getters return the values fixed
 * at enum initialisation.
 */
package com.selsario.skywalk.notificationSystem.events.network;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum NetworkEventTypeIF implements IEventTypeIF {
    
    /**
     * Message templates keep angle-bracket tokens such as <IFName> and <NodeName> as literal text;
     * nothing in this enum replaces them.
     */
    NETWORK_LINK_UP (58000,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_LINK_UP,
                    EventResultTypeIF.SUCCESS, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
                    "Network interface <IFName> is up on <NodeName>."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    
    /**
     * The three down events (link, interface group, cluster interconnect) are the only constants
     * with FAILED state, each paired with an ERROR result.
     */
    NETWORK_LINK_DOWN (58001,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_LINK_DOWN,
                    EventResultTypeIF.ERROR, EventPriorityIF.HIGH, EventStateIF.FAILED,
                    "Network interface <IFName> is down on <NodeName>."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    
    /**
     * Interface-group up/down and member interface add/remove use MEDIUM priority, while
     * single-link up/down use HIGH.
     */
    NETWORK_IPMP_GROUP_UP (58002,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_IPMP_GROUP_UP,
                    EventResultTypeIF.SUCCESS, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
                    "Interface group <IPMPName> is up on <NodeName>."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    
    NETWORK_IPMP_GROUP_DOWN (58003,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_IPMP_GROUP_DOWN,
                    EventResultTypeIF.ERROR, EventPriorityIF.MEDIUM, EventStateIF.FAILED,
                    "Interface group <IPMPName> is down on <NodeName>."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    
    /**
     * The constant name spells INTERFACE where the category says IF, so calling valueOf on the
     * category enum with this name throws IllegalArgumentException; pair the two through the
     * embedded category.
     */
    NETWORK_IPMP_MEMBER_INTERFACE_ADD (58004, 
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_IPMP_MEMBER_IF_ADD,
                    EventResultTypeIF.SUCCESS, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
                    "Network interface <IFName> added to the Interface group <IPMPName> on <NodeName>."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    
    NETWORK_IPMP_MEMBER_INTERFACE_REMOVE (58005, 
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_IPMP_MEMBER_IF_REMOVE,
                    EventResultTypeIF.ERROR, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
                    "Network interface removed from the Interface group <IPMPName> on <NodeName>."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    
    /**
     * Maps to the NETWORK_GENERIC category with an INFORMATION result and a fixed message that
     * holds no tokens; its name also differs from its category's.
     */
    UNKNOWN_NETWORK_EVENT (58006, 
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_GENERIC,
                    EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
                    "Unknown Network event."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * Link-aggregate membership add and remove both report SUCCESS at HIGH priority, and their
     * messages need <LinkAggrName>, <IPMPName> and <NodeName>.
     */
    NETWORK_IPMP_MEMBER_LINK_AGGR_ADD (58007,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_IPMP_MEMBER_LINK_AGGR_ADD,
                    EventResultTypeIF.SUCCESS, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
                    "Link Aggregate <LinkAggrName> added to the Interface group <IPMPName> on <NodeName>."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    NETWORK_IPMP_MEMBER_LINK_AGGR_REMOVE (58008,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_IPMP_MEMBER_LINK_AGGR_REMOVE,
                    EventResultTypeIF.SUCCESS, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
                    "Link Aggregate <LinkAggrName> was removed from the Interface group <IPMPName> on <NodeName>."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * Aggregate create, delete and modify messages wrap the name in single quotes and carry no
     * <NodeName> token.
     */
    NETWORK_LINK_AGGREGATE_CREATED (58009,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_LINK_AGGR_CREATED,
                    EventResultTypeIF.SUCCESS, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
                    "Link Aggregate '<LinkAggrName>' has been created successfully."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    NETWORK_LINK_AGGREGATE_DELETED (58010,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_LINK_AGGR_DELETED,
                    EventResultTypeIF.SUCCESS, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
                    "Link Aggregate '<LinkAggrName>' has been deleted successfully."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * Interconnect messages name only <IFName>, with no node token.
     */
    CLUSTER_INTERCONNECT_UP (58011,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.CLUSTER_INTERCONNECT_UP,
                    EventResultTypeIF.SUCCESS, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
                    "Cluster interconnect <IFName> is now up."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    CLUSTER_INTERCONNECT_DOWN (58012,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.CLUSTER_INTERCONNECT_DOWN,
                    EventResultTypeIF.ERROR, EventPriorityIF.HIGH, EventStateIF.FAILED,
                    "Cluster interconnect <IFName> is down."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * INFORMATION results go to the two modify events and to interface-group create and delete,
     * while aggregate create and delete report SUCCESS.
     */
    NETWORK_LINK_AGGREGATE_MODIFIED (58013,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_LINK_AGGR_MODIFIED,
                    EventResultTypeIF.INFORMATION, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
                    "Link Aggregate '<LinkAggrName>' has been modified."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    NETWORK_IPMP_GROUP_MODIFIED (58014,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_IPMP_GROUP_MODIFIED,
                    EventResultTypeIF.INFORMATION, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
                    "Interface group '<IPMPName>' has been modified on <NodeName>."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * The only interface-group lifecycle event at MEDIUM priority; modify and delete are HIGH.
     */
    NETWORK_IPMP_GROUP_CREATED (58015,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_IPMP_GROUP_CREATED,
                    EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
                    "Interface group '<IPMPName>' has been created successfully on <NodeName>."),
                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    NETWORK_IPMP_GROUP_DELETED (58016,
            new EventTypeData(EventOriginatorIF.NETWORK, NetworkEventCategoryIF.NETWORK_IPMP_GROUP_DELETED,
                    EventResultTypeIF.INFORMATION, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
                    "Interface group '<IPMPName>' has been deleted successfully on <NodeName>."),
                    new EventListenerData(EventListenerData.LOG_IN_DB));

    
    /**
     * Held as int; the constructor unboxes its Integer argument, which every constant supplies as
     * a literal, so no null reaches it.
     */
    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerData;
    
    /**
     * Each constant's EventTypeData and EventListenerData are built once at class initialisation
     * and handed out by the getters without copying.
     */
    NetworkEventTypeIF(Integer eventMnemonicPrm, EventTypeData eventTypeDataPrm,
            EventListenerData eventListenerDataPrm) {
        eventMnemonic = eventMnemonicPrm;
        eventTypeData = eventTypeDataPrm;
        eventListenerData = eventListenerDataPrm;
    }
    
    public int getEventTypeMnemonic() {
        return eventMnemonic;
    }

    public EventTypeData getEventTypeData() {
        return eventTypeData;
    }
    
    /**
     * Every constant returns listener data built from LOG_IN_DB alone.
     */
    @Override
    public EventListenerData getEventTypeListenerData() {
        return eventListenerData;
    }
}
