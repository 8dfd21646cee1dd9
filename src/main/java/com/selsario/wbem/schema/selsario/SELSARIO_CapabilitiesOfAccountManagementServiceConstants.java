/*
 * Names the association from SELSARIO_AccountManagementService, the ManagedElement, to
 * SELSARIO_AccountManagementCapabilities, the Capabilities end.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

public class SELSARIO_CapabilitiesOfAccountManagementServiceConstants extends CIM_ElementCapabilitiesConstants{
    public static final String CCN_NAME = "SELSARIO_CapabilitiesOfAccountManagementService";
    
    /**
     * The capabilities class name is not built from the association name, so each string must be
     * edited on its own.
     */
    public static final String CCN_CAPABILITIES = "SELSARIO_AccountManagementCapabilities";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_AccountManagementService";
    
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_CAPABILITIES= "Capabilities";
    
}
