package com.selsario.wbem.schema.cim;

/**
 * CIM_ResourcePoolConstants represents the set of all classes, 
 * and property names that are part of the CIM_ResourcePool class in the CIM Schema. 
 *
 */
public class CIM_ResourcePoolConstants extends CIM_LogicalElementConstants {

    /**
     * The Name for CIM_ResourcePool class.
     */
    public final static String CCN_NAME = "CIM_ResourcePool";

    /**
     * The Name for usage of InstanceID.
     */
    public final static String CPN_INSTANCEID = "InstanceID";

    /**
     * The Name for usage of PoolID.
     */
    public final static String CPN_POOLID = "PoolID";

    /**
     * The Name for usage of Primordial.
     */
    public final static String CPN_PRIMORDIAL = "Primordial";

    /**
     * The Name for usage of Capacity.
     */
    public final static String CPN_CAPACITY = "Capacity";

    /**
     * The Name for usage of Reserved.
     */
    public final static String CPN_RESERVED = "Reserved";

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
     * The Name for usage of AllocationUnits.
     */
    public final static String CPN_ALLOCATIONUNITS = "AllocationUnits";

    /**
     * The Name for usage of ConsumedResourceUnits.
     */
    public final static String CPN_CONSUMEDRESOURCEUNITS = "ConsumedResourceUnits";

    /**
     * The Name for usage of CurrentlyConsumedResource.
     */
    public final static String CPN_CURRENTLYCONSUMEDRESOURCE = "CurrentlyConsumedResource";

    /**
     * The Name for usage of MaxConsumableResource.
     */
    public final static String CPN_MAXCONSUMABLERESOURCE = "MaxConsumableResource";

}
