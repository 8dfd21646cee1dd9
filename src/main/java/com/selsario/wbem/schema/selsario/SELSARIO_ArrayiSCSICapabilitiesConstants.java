/*
 * Names the association that gives SELSARIO_Array its SELSARIO_iSCSICapabilities through the
 * ManagedElement and Capabilities references.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

public class SELSARIO_ArrayiSCSICapabilitiesConstants extends CIM_ElementCapabilitiesConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayiSCSICapabilities";
    
    /**
     * SELSARIO_ArrayiSCSIConfigurationCapabilities links the same array to a different
     * capabilities class.
     */
    public static final String CCN_CAPABILITIES = "SELSARIO_iSCSICapabilities";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_Array";
    
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_CAPABILITIES= "Capabilities";
}
