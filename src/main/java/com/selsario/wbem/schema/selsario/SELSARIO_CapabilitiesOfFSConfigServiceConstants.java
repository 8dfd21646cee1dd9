package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

/**
 * Links the file system configuration service to SELSARIO_FSCapabilities, with the same reference
 * property names as the other capability associations.
 */
public class SELSARIO_CapabilitiesOfFSConfigServiceConstants extends CIM_ElementCapabilitiesConstants{
    public static final String CCN_NAME = "SELSARIO_CapabilitiesOfFSConfigService";
    
    public static final String CCN_CAPABILITIES = "SELSARIO_FSCapabilities";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_FSConfigService";
    
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_CAPABILITIES= "Capabilities";
    
}
