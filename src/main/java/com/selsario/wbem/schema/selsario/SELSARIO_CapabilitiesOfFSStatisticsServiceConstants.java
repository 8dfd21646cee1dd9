/*
 * Names the association from SELSARIO_FSStatisticsService to
 * SELSARIO_FSStatisticsServiceConfigCapabilities through ManagedElement and Capabilities.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

public class SELSARIO_CapabilitiesOfFSStatisticsServiceConstants extends CIM_ElementCapabilitiesConstants{
    public static final String CCN_NAME = "SELSARIO_CapabilitiesOfFSStatisticsService";
    
    /**
     * The capabilities class carries Config in its name, unlike the service class, and this string
     * must match that name exactly.
     */
    public static final String CCN_CAPABILITIES = "SELSARIO_FSStatisticsServiceConfigCapabilities";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_FSStatisticsService";
    
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_CAPABILITIES= "Capabilities";
    
}
