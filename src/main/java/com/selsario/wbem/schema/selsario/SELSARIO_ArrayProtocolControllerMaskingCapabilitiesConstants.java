package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

/**
 * Binds masking capabilities to SELSARIO_Array. ManagedElement holds the array and Capabilities
 * holds the capabilities class, as in the other capability associations.
 */
public class SELSARIO_ArrayProtocolControllerMaskingCapabilitiesConstants extends CIM_ElementCapabilitiesConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayProtocolControllerMaskingCapabilities";
    
    public static final String CCN_CAPABILITIES = "SELSARIO_ProtocolControllerMaskingCapabilities";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_Array";
    
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_CAPABILITIES= "Capabilities";
}
