package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.snia.SNIA_FileSystemConfigurationCapabilitiesConstants;

/**
 * The file system configuration Capabilities.
 * Based on SNIA_FileSystemConfigurationCapabilities.
 */
public class SELSARIO_FSConfigServiceCapabilitiesConstants extends SNIA_FileSystemConfigurationCapabilitiesConstants {

    /**
     * Read by SELSARIO_FSConfigServiceConfigurationCapabilitiesConstants as its capabilities class
     * name. A change reaches that class only after it is recompiled.
     */
    public static final String CCN_NAME = "SELSARIO_FSConfigServiceCapabilities";

    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_ELEMENTNAME = "ElementName";
    public static final String CPN_SUPPORTEDACTUALFILESYSTEMTYPES = "SupportedActualFileSystemTypes";
    public static final String CPN_SUPPORTEDSYNCHRONOUSMETHODS = "SupportedSynchronousMethods";
    public static final String CPN_SUPPORTEDASYNCHRONOUSMETHODS = "SupportedAsynchronousMethods";
    public static final String CPN_INITIALAVAILABILITY = "InitialAvailability";

    /**
     * Only CreateGoalSettings is named here, not CreateGoal as in SELSARIO_FSCapabilitiesConstants.
     */
    public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";

}
