package com.selsario.wbem.schema.cim;

/*
 Shows the I/O service points implemented by a device.
 */

public class CIM_DeviceSAPImplementationConstants extends CIM_DependencyConstants {

    /**
     * The four names after this one share a single comma-separated declaration, so each of them is
     * also a public static final String.
     */
    public static final String CCN_NAME = "CIM_DeviceSAPImplementation";

    /*
     The &#x2018;Dependent&#x2019; object.
     */
    public static final String CCN_DEPENDENT = "CIM_ServiceAccessPoint",

    /*
     The &#x2018;Antecedent&#x2019; object.
     */
    CCN_ANTECEDENT = "CIM_LogicalDevice",

    /*
     The &#x2018;Antecedent&#x2019; object.
     */
    CPN_ANTECEDENT = "Antecedent",

    /*
     The &#x2018;Dependent&#x2019; object.
     */
    CPN_DEPENDENT = "Dependent";
}
