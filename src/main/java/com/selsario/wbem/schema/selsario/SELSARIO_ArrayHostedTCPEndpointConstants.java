/*
 * Names the association in which SELSARIO_Array hosts SELSARIO_TCPProtocolEndpoint.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

public class SELSARIO_ArrayHostedTCPEndpointConstants extends CIM_HostedAccessPointConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayHostedTCPEndpoint";
    
    public static final String CCN_DEPENDENT = "SELSARIO_TCPProtocolEndpoint";
    public static final String CCN_ANTECEDENT = "SELSARIO_Array";
    
    /**
     * Antecedent refers to the array and Dependent refers to the TCP endpoint, as set by the two
     * class-name constants above.
     */
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
            
}
