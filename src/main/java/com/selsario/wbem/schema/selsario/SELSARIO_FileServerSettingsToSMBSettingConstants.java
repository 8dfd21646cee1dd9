package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ConcreteComponentConstants;

public class SELSARIO_FileServerSettingsToSMBSettingConstants extends CIM_ConcreteComponentConstants
{
    public static final String CCN_NAME                   = "SELSARIO_FileServerSettingsToSMBSetting";
    /**
     * The same literal is written in SELSARIO_GeneratedSMBSettingFromCapabilitiesConstants. A rename
     * must be made in both places.
     */
    public static final String CCN_PARTCOMPONENT          = "SELSARIO_SMBSetting";
    public static final String CCN_GROUPCOMPONENT         = SELSARIO_FileServerSettingsConstants.CCN_NAME;
    
    public static final String CPN_GROUPCOMPONENT         = "GroupComponent";
    public static final String CPN_PARTCOMPONENT          = "PartComponent";
}
