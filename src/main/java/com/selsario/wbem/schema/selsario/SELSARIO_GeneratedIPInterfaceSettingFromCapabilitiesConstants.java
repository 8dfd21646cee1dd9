/*
 * Names for the SELSARIO_GeneratedIPInterfaceSettingFromCapabilities association, which has the
 * same shape as the NFS and SMB variants: a literal part, a group taken from another constants
 * class, and a PropertyPolicy property.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SettingsDefineCapabilitiesConstants;

public class SELSARIO_GeneratedIPInterfaceSettingFromCapabilitiesConstants extends CIM_SettingsDefineCapabilitiesConstants
{
    public static final String CCN_NAME               = "SELSARIO_GeneratedIPInterfaceSettingFromCapabilities";
    
    /**
     * The part is a literal shared with SELSARIO_FileServerSettingsToIPSettingConstants. The group
     * resolves to SELSARIO_FileServerCapabilities through its constants class.
     */
    public static final String CCN_PARTCOMPONENT      = "SELSARIO_NASIPInterfaceSetting";
    /**
     * This is a compile-time constant expression, so the resolved text is fixed into this class
     * when it is compiled. A change to the source value needs this class rebuilt as well.
     */
    public static final String CCN_GROUPCOMPONENT     = SELSARIO_FileServerCapabilitiesConstants.CCN_NAME;
    
    public static final String CPN_GROUPCOMPONENT               = "GroupComponent";
    public static final String CPN_PARTCOMPONENT                = "PartComponent";
    public static final String CPN_PROPERTYPOLICY               = "PropertyPolicy";
}
