/*
 * Names the association linking the file system configuration service to its capabilities, and the
 * two role properties for its ends.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

/**
 * Association between the configuration service and its capabilities.
 *
 */
public class SELSARIO_FSConfigServiceConfigurationCapabilitiesConstants extends CIM_ElementCapabilitiesConstants {

    public static final String CCN_NAME = "SELSARIO_FSConfigServiceConfigurationCapabilities";
    /**
     * The managed element end below is a literal, so only this end follows a rename of the
     * capabilities class once this class is rebuilt.
     */
    public static final String CCN_CAPABILITIES = SELSARIO_FSConfigServiceCapabilitiesConstants.CCN_NAME;
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_FSConfigService";

    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_CAPABILITIES = "Capabilities";

}
