package com.selsario.wbem.schema.cim;

/**
 * CIM_SharedElementConstants represents the set of all classes, 
 * and property names that are part of the CIM_SharedElement class in the CIM Schema. 
 *
 */

public class CIM_SharedElementConstants extends CIM_LogicalIdentityConstants {

    /**
     * The Name for CIM_SharedElement class.
     */
    public final static String CCN_NAME = "CIM_SharedElement";

    /**
     * The Name for CIM_Share class.
     */
    public final static String CCN_SAMEELEMENT = "CIM_Share";

    /**
     * The Name for CIM_LogicalElement class.
     */
    public final static String CCN_SYSTEMELEMENT = "CIM_LogicalElement";

    /**
     * The Name for usage of SystemElement.
     */
    public final static String CPN_SYSTEMELEMENT = "SystemElement";

    /**
     * The Name for usage of SameElement.
     */
    public final static String CPN_SAMEELEMENT = "SameElement";

}
