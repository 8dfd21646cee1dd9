package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ConcreteComponentConstants;

public class SELSARIO_FileServerSettingsToIPSettingConstants extends CIM_ConcreteComponentConstants
{
    public static final String CCN_NAME                               = "SELSARIO_FileServerSettingsToIPSetting";
    /**
     * The same literal is written in SELSARIO_GeneratedIPInterfaceSettingFromCapabilitiesConstants.
     * Both must name the same class, so change them together.
     */
    public static final String CCN_PARTCOMPONENT                      = "SELSARIO_NASIPInterfaceSetting";
    public static final String CCN_GROUPCOMPONENT                     = SELSARIO_FileServerSettingsConstants.CCN_NAME;
     
    public static final String CPN_GROUPCOMPONENT               = "GroupComponent";
    public static final String CPN_PARTCOMPONENT                = "PartComponent";
}
