/*
 * Names an association in which SELSARIO_Array hosts SELSARIO_IPProtocolEndpoint.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

public class SELSARIO_ArrayHostedIPEndpointConstants extends CIM_HostedAccessPointConstants {
    /**
     * Compile-time string constants are inlined into classes that use them, so any class using one
     * must be recompiled after its value changes.
     */
    public static final String CCN_NAME = "SELSARIO_ArrayHostedIPEndpoint";
    
    public static final String CCN_DEPENDENT = "SELSARIO_IPProtocolEndpoint";
    public static final String CCN_ANTECEDENT = "SELSARIO_Array";
    
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
            
}
