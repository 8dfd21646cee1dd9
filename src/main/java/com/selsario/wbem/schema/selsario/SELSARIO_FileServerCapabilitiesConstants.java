package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.snia.SNIA_FileServerCapabilitiesConstants;

/**
 * Names for SELSARIO_FileServerCapabilities. Where the SNIA parent declares a field with the same
 * name, the field here hides it and does not override it, so the value a caller gets depends on
 * the class named in the reference.
 */
public class SELSARIO_FileServerCapabilitiesConstants extends SNIA_FileServerCapabilitiesConstants
{
    public static final String CCN_NAME                                 = "SELSARIO_FileServerCapabilities";
    
    public static final String CPN_INSTANCEID                           = "InstanceID";
    public static final String CPN_ELEMENTNAME                          = "ElementName";
    public static final String CPN_FILESERVERSETTINGSSUPPORTED          = "FileServerSettingsSupported";
    public static final String CPN_CIFSSUPPORTED                        = "CIFSSupported";
    public static final String CPN_NFSSUPPORTED                         = "NFSSupported";
    public static final String CPN_NISSUPPORTED                         = "NISSupported";
    public static final String CPN_DNSSUPPORTED                         = "DNSSupported";
    public static final String CPN_NETWORKVLANSUPPORTED                 = "NetworkVLANSupported";
    
    /**
     * CreateGoalSettings and its two argument names have to match the schema text exactly, because
     * lookups are made by these strings.
     */
    public static final String CMN_CREATEGOALSETTINGS                   = "CreateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS=
                                                                         "TemplateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS =
                                                                          "SupportedGoalSettings";
}
