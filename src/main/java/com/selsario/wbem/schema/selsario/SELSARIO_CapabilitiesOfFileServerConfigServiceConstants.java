/*
 * Holds the string names for the capabilities association of the file server configuration
 * service.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

/**
 * Ties the file server configuration service to SELSARIO_FileServerConfigCapabilities through the
 * ManagedElement and Capabilities references.
 */
public class SELSARIO_CapabilitiesOfFileServerConfigServiceConstants extends CIM_ElementCapabilitiesConstants{
    public static final String CCN_NAME = "SELSARIO_CapabilitiesOfFileServerConfigService";
    
    /**
     * The capabilities and service class names share the FileServerConfig stem, but each is a
     * separate literal, so a rename must change both.
     */
    public static final String CCN_CAPABILITIES = "SELSARIO_FileServerConfigCapabilities";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_FileServerConfigService";
    
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_CAPABILITIES= "Capabilities";
    
}
