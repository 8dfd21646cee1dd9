package com.selsario.wbem.schema.cim;

/**
 * CIM_SAPAvailableForElementConstants represents the set of all classes, 
 * and property names that are part of the CIM_SAPAvailableForElement class in the CIM Schema. 
 *
 */
public class CIM_SAPAvailableForElementConstants {

    /**
     * The Name for CIM_SAPAvailableForElement class.
     */
    public final static String CCN_NAME = "CIM_SAPAvailableForElement";

    /**
     * The Name for CIM_ManagedElement class.
     */
    public final static String CCN_MANAGEDELEMENT = "CIM_ManagedElement";

    /**
     * The Name for CIM_ServiceAccessPoint class.
     */
    public final static String CCN_AVAILABLESAP = "CIM_ServiceAccessPoint";

    /**
     * The Name for usage of AvailableSAP.
     */
    public final static String CPN_AVAILABLESAP = "AvailableSAP";

    /**
     * The Name for usage of ManagedElement.
     */
    public final static String CPN_MANAGEDELEMENT = "ManagedElement";

}
