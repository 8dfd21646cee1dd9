package com.selsario.wbem.schema.cim;

/**
 * CIM_SCSIInitiatorTargetLogicalUnitPathConstants represents the set of all classes, 
 * and property names that are part of the CIM_SCSIInitiatorTargetLogicalUnitPath class in the CIM Schema. 
 *
 */
public class CIM_SCSIInitiatorTargetLogicalUnitPathConstants extends CIM_InitiatorTargetLogicalUnitPathConstants {

    /**
     * The Name for CIM_SCSIInitiatorTargetLogicalUnitPath class.
     */
    public final static String CCN_NAME = "CIM_SCSIInitiatorTargetLogicalUnitPath";

    /**
     * The Name for usage of OSDeviceName.
     */
    public final static String CPN_OSDEVICENAME = "OSDeviceName";

    /**
     * The Name for usage of AdministrativeWeight.
     */
    public final static String CPN_ADMINISTRATIVEWEIGHT = "AdministrativeWeight";

    /**
     * The Name for usage of AdministrativeOverride.
     */
    public final static String CPN_ADMINISTRATIVEOVERRIDE = "AdministrativeOverride";

    /**
     * The Name for usage of LogicalUnitNumber.
     */
    public final static String CPN_LOGICALUNITNUMBER = "LogicalUnitNumber";

}
