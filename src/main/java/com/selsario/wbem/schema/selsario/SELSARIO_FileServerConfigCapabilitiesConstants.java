/*
 * Holds, as public static final strings, the names callers use for the
 * SELSARIO_FileServerConfigCapabilities class, its properties, its CreateGoalSettings method and
 * that method's two arguments. It has no state and no methods. Callers read the fields through the
 * class name, and a field here hides any parent field of the same name instead of overriding it.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.snia.SNIA_FileServerConfigurationCapabilitiesConstants;

/**
 * Names for SELSARIO_FileServerConfigCapabilities. The CanConfigure properties match the Supported
 * properties of SELSARIO_FileServerCapabilitiesConstants one for one: CIFS, NFS, NIS, DNS and
 * NetworkVLAN.
 */
public class SELSARIO_FileServerConfigCapabilitiesConstants extends SNIA_FileServerConfigurationCapabilitiesConstants
{
    public static final String CCN_NAME                                 = "SELSARIO_FileServerConfigCapabilities";
    
    public static final String CPN_INSTANCEID                           = "InstanceID";
    public static final String CPN_ELEMENTNAME                          = "ElementName";
    public static final String CPN_SYNCHRONOUSMETHODSSUPPORTED          = "SynchronousMethodsSupported";
    public static final String CPN_ASYNCHRONOUSMETHODSSUPPORTED         = "AsynchronousMethodsSupported";
    public static final String CPN_CANCONFIGURECIFS                     = "CanConfigureCIFS";
    public static final String CPN_CANCONFIGURENFS                      = "CanConfigureNFS";
    public static final String CPN_CANCONFIGURENIS                      = "CanConfigureNIS";
    public static final String CPN_CANCONFIGUREDNS                      = "CanConfigureDNS";
    public static final String CPN_CANCONFIGURENETWORKVLAN              = "CanConfigureNetworkVLAN";
    
    /**
     * CreateGoalSettings and its two argument names repeat the values in
     * SELSARIO_FileServerCapabilitiesConstants as separate fields, so a rename in one class has to
     * be copied by hand to the other.
     */
    public static final String CMN_CREATEGOALSETTINGS                   = "CreateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS=
                                                                         "TemplateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS =
                                                                          "SupportedGoalSettings";
}
