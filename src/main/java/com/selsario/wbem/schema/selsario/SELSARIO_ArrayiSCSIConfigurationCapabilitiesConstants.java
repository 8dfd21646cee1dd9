package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

/**
 * Differs from SELSARIO_ArrayiSCSICapabilities only in its own name and the Capabilities class it
 * names.
 */
public class SELSARIO_ArrayiSCSIConfigurationCapabilitiesConstants extends CIM_ElementCapabilitiesConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayiSCSIConfigurationCapabilities";
    
    public static final String CCN_CAPABILITIES = "SELSARIO_iSCSIConfigurationCapabilities";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_Array";
    
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_CAPABILITIES = "Capabilities";
}
