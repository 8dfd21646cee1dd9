package com.selsario.wbem.schema.cim;

/**
 * CIM_ResourceAllocationSettingDataConstants represents the set of all classes, 
 * and property names that are part of the CIM_ResourceAllocationSettingData class in the CIM Schema. 
 *
 */
public class CIM_ResourceAllocationSettingDataConstants extends CIM_SettingDataConstants {

    /**
     * The Name for CIM_ResourceAllocationSettingData class.
     */
    public final static String CCN_NAME = "CIM_ResourceAllocationSettingData";

    /**
     * The Name for usage of ResourceType.
     */
    public final static String CPN_RESOURCETYPE = "ResourceType";

    /**
     * The Name for usage of OtherResourceType.
     */
    public final static String CPN_OTHERRESOURCETYPE = "OtherResourceType";

    /**
     * The Name for usage of ResourceSubType.
     */
    public final static String CPN_RESOURCESUBTYPE = "ResourceSubType";

    /**
     * The Name for usage of PoolID.
     */
    public final static String CPN_POOLID = "PoolID";

    /**
     * The Name for usage of ConsumerVisibility.
     */
    public final static String CPN_CONSUMERVISIBILITY = "ConsumerVisibility";

    /**
     * The Name for usage of HostResource.
     */
    public final static String CPN_HOSTRESOURCE = "HostResource";

    /**
     * The Name for usage of AllocationUnits.
     */
    public final static String CPN_ALLOCATIONUNITS = "AllocationUnits";

    /**
     * The Name for usage of VirtualQuantity.
     */
    public final static String CPN_VIRTUALQUANTITY = "VirtualQuantity";

    /**
     * The Name for usage of Reservation.
     */
    public final static String CPN_RESERVATION = "Reservation";

    /**
     * The Name for usage of Limit.
     */
    public final static String CPN_LIMIT = "Limit";

    /**
     * The Name for usage of Weight.
     */
    public final static String CPN_WEIGHT = "Weight";

    /**
     * The Name for usage of AutomaticAllocation.
     */
    public final static String CPN_AUTOMATICALLOCATION = "AutomaticAllocation";

    /**
     * The Name for usage of AutomaticDeallocation.
     */
    public final static String CPN_AUTOMATICDEALLOCATION = "AutomaticDeallocation";

    /**
     * The Name for usage of Parent.
     */
    public final static String CPN_PARENT = "Parent";

    /**
     * The Name for usage of Connection.
     */
    public final static String CPN_CONNECTION = "Connection";

    /**
     * The Name for usage of Address.
     */
    public final static String CPN_ADDRESS = "Address";

    /**
     * The Name for usage of MappingBehavior.
     */
    public final static String CPN_MAPPINGBEHAVIOR = "MappingBehavior";

    /**
     * The Name for usage of AddressOnParent.
     */
    public final static String CPN_ADDRESSONPARENT = "AddressOnParent";

    /**
     * The Name for usage of VirtualQuantityUnits.
     */
    public final static String CPN_VIRTUALQUANTITYUNITS = "VirtualQuantityUnits";

}
