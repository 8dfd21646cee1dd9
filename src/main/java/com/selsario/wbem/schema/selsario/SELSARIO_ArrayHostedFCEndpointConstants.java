package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

/**
 * Links SELSARIO_Array as Antecedent to SELSARIO_FCProtocolEndpoint as Dependent. These fields hide
 * same-named constants from the superclass.
 */
public class SELSARIO_ArrayHostedFCEndpointConstants extends CIM_HostedAccessPointConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayHostedFCEndpoint";
    
    public static final String CCN_DEPENDENT = "SELSARIO_FCProtocolEndpoint";
    public static final String CCN_ANTECEDENT = "SELSARIO_Array";
    
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
            
}
