/*
 * Names for the SELSARIO_GeneratedNFSSettingFromCapabilities association, which links file server
 * capabilities to an NFS setting part and carries a PropertyPolicy property of its own.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SettingsDefineCapabilitiesConstants;

public class SELSARIO_GeneratedNFSSettingFromCapabilitiesConstants extends CIM_SettingsDefineCapabilitiesConstants
{
    public static final String CCN_NAME               = "SELSARIO_GeneratedNFSSettingFromCapabilities";
    
    /**
     * The part is a literal shared with SELSARIO_FileServerSettingsToNFSSettingConstants. The group
     * resolves to SELSARIO_FileServerCapabilities.
     */
    public static final String CCN_PARTCOMPONENT      = "SELSARIO_NFSSetting";
    /**
     * Because this reads another class's constant, the compiler copies its value in here, and a
     * rename of SELSARIO_FileServerCapabilities reaches this field only after this class is
     * recompiled.
     */
    public static final String CCN_GROUPCOMPONENT     = SELSARIO_FileServerCapabilitiesConstants.CCN_NAME;
    
    public static final String CPN_GROUPCOMPONENT               = "GroupComponent";
    public static final String CPN_PARTCOMPONENT                = "PartComponent";
    public static final String CPN_PROPERTYPOLICY               = "PropertyPolicy";
}
