/*
 * Names the association between a Fibre Channel target port and its protocol endpoint, taking both
 * end classes from their own constants classes.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_DeviceSAPImplementationConstants;

/**
 * The class represents the relationship between the FCPort and its Protocol Endpoint.
 * 
 */
public class SELSARIO_FCPortSAPImplementationConstants extends CIM_DeviceSAPImplementationConstants {

    public static final String CCN_NAME = "SELSARIO_FCPortSAPImplementation";
    public static final String CCN_DEPENDENT = SELSARIO_FCProtocolEndpointConstants.CCN_NAME;
    public static final String CCN_ANTECEDENT = SELSARIO_FCTargetPortConstants.CCN_NAME;

    /**
     * Antecedent holds the port and Dependent holds the endpoint, matching the CCN_ ends above.
     */
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";

}
