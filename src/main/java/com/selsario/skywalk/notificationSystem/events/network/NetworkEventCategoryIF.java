/*
 * Enumerates the network event categories, each pairing a display name with a numeric code from
 * 5800 to 5816, assigned in declaration order. The network event types embed one of these
 * constants in their type data, and the two getters expose the name and code through the shared
 * category interface.
 */
package com.selsario.skywalk.notificationSystem.events.network;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum NetworkEventCategoryIF implements IEventCategoryIF{
    NETWORK_LINK_UP ("Network link up", 5800),
    NETWORK_LINK_DOWN ("Network link down", 5801),
    NETWORK_IPMP_GROUP_UP ("Network IPMP group up", 5802),
    NETWORK_IPMP_GROUP_DOWN ("Network IPMP group down", 5803),
    NETWORK_IPMP_MEMBER_IF_ADD ("Network IPMP member interface added", 5804), 
    NETWORK_IPMP_MEMBER_IF_REMOVE ("Network IPMP member interface removed", 5805), 
    /**
     * Category that the unknown-event type points to; its code 5806 sits between the specific
     * categories rather than at either end of the range.
     */
    NETWORK_GENERIC("Network generic", 5806), 
    NETWORK_IPMP_MEMBER_LINK_AGGR_ADD ("Network IPMP member link aggregate added", 5807),
    NETWORK_IPMP_MEMBER_LINK_AGGR_REMOVE ("Network IPMP member link aggregate removed", 5808),
    NETWORK_LINK_AGGR_CREATED ("Network Link Aggregate created", 5809),
    NETWORK_LINK_AGGR_DELETED ("Network Link Aggregate deleted", 5810),
    CLUSTER_INTERCONNECT_UP ("Cluster interconnect up", 5811),
    CLUSTER_INTERCONNECT_DOWN ("Cluster interconnect down", 5812),
    NETWORK_LINK_AGGR_MODIFIED ("Network Link Aggregate modified", 5813),
    NETWORK_IPMP_GROUP_MODIFIED ("Network IPMP Group modified", 5814),
    NETWORK_IPMP_GROUP_CREATED ("Network IPMP Group created", 5815),
    NETWORK_IPMP_GROUP_DELETED ("Network IPMP Group deleted", 5816);
    
    private String eventTypeName;
    /**
     * Boxed, but every constant sets it from an int literal, so the unboxing in getEventCode never
     * meets null.
     */
    private Integer eventCode;
    
    NetworkEventCategoryIF(String eventTypeNamePrm, Integer eventCodePrm) {
        eventTypeName = eventTypeNamePrm;
        eventCode = eventCodePrm;
    }
    
    public int getEventCode() {
        return eventCode;
    }

    public String getEventCategoryName() {
        return eventTypeName;
    }
}
