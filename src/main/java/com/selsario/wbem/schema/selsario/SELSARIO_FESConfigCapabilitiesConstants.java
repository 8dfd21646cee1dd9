/*
 * Names the file export service capabilities class, the properties read from its instances, and
 * the CreateGoalSettings method with its two argument names.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.snia.SNIA_FileExportCapabilitiesConstants;

/**
 * This class models the file export service configurations Capabilities.
 * The class is based on SNIA_FileExportCapabilities.
 */
public class SELSARIO_FESConfigCapabilitiesConstants extends SNIA_FileExportCapabilitiesConstants {

    public static final String CCN_NAME = "SELSARIO_FESConfigCapabilities";

    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_ELEMENTNAME = "ElementName";
    /**
     * The synchronous and asynchronous method lists are separate properties, and
     * SELSARIO_FSConfigServiceCapabilitiesConstants names the same pair.
     */
    public static final String CPN_SUPPORTEDSYNCHRONOUSMETHODS = "SupportedSynchronousMethods";
    public static final String CPN_SUPPORTEDASYNCHRONOUSMETHODS = "SupportedAsynchronousMethods";
    /**
     * FileSharingProtocol also appears in the exported share capabilities and setting classes.
     */
    public static final String CPN_FILESHARINGPROTOCOL = "FileSharingProtocol";

    public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";

}
