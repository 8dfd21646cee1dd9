/*
 * Names the association from SELSARIO_Array, the Antecedent, to SELSARIO_SASProtocolEndpoint, the
 * Dependent.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

public class SELSARIO_ArrayHostedSASEndpointConstants extends CIM_HostedAccessPointConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayHostedSASEndpoint";
    
    /**
     * Only this endpoint class and the association name differ from the IP, TCP and iSCSI
     * hosted-endpoint constants.
     */
    public static final String CCN_DEPENDENT = "SELSARIO_SASProtocolEndpoint";
    public static final String CCN_ANTECEDENT = "SELSARIO_Array";
    
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
            
}
