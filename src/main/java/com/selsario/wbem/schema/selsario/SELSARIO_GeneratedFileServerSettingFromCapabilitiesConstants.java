package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SettingsDefineCapabilitiesConstants;

public class SELSARIO_GeneratedFileServerSettingFromCapabilitiesConstants extends CIM_SettingsDefineCapabilitiesConstants
{
    public static final String CCN_NAME               = "SELSARIO_GeneratedFileServerSettingFromCapabilities";
    
    /**
     * Both ends come from constants classes: the part resolves to SELSARIO_FileServerSettings and
     * the group to SELSARIO_FileServerCapabilities. PropertyPolicy is a property of this
     * association.
     */
    public static final String CCN_PARTCOMPONENT      = SELSARIO_FileServerSettingsConstants.CCN_NAME;
    public static final String CCN_GROUPCOMPONENT     = SELSARIO_FileServerCapabilitiesConstants.CCN_NAME;
    
    public static final String CPN_GROUPCOMPONENT               = "GroupComponent";
    public static final String CPN_PARTCOMPONENT                = "PartComponent";
    public static final String CPN_PROPERTYPOLICY               = "PropertyPolicy";
}
