/*
 * Names the association in which SELSARIO_Array hosts SELSARIO_iSCSIProtocolEndpoint.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

public class SELSARIO_ArrayHostediSCSIEndpointConstants extends CIM_HostedAccessPointConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayHostediSCSIEndpoint";
    
    /**
     * This association differs from SELSARIO_ArrayHostediSCSIPortalGroup, which hosts a collection
     * rather than an endpoint.
     */
    public static final String CCN_DEPENDENT = "SELSARIO_iSCSIProtocolEndpoint";
    public static final String CCN_ANTECEDENT = "SELSARIO_Array";
    
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
            
}
