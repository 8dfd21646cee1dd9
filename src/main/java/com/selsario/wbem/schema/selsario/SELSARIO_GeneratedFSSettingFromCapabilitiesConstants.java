/*
 * Names for the SELSARIO_GeneratedFSSettingFromCapabilities association between a local-access
 * capabilities group and a local-access setting part. Unlike the other generated-setting constants
 * classes, both ends here are literals, so renaming either class means editing this file by hand.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SettingsDefineCapabilitiesConstants;

public class SELSARIO_GeneratedFSSettingFromCapabilitiesConstants extends CIM_SettingsDefineCapabilitiesConstants
{
    public static final String CCN_NAME               = "SELSARIO_GeneratedFSSettingFromCapabilities";

    public static final String CCN_PARTCOMPONENT      = "SELSARIO_FSConfigServiceLocalAccessSetting";
    public static final String CCN_GROUPCOMPONENT     = "SELSARIO_FSConfigServiceLocalAccessCapabilities";
    
    public static final String CPN_GROUPCOMPONENT               = "GroupComponent";
    public static final String CPN_PARTCOMPONENT                = "PartComponent";
    public static final String CPN_PROPERTYPOLICY               = "PropertyPolicy";
}
