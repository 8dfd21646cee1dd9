package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ConcreteComponentConstants;

public class SELSARIO_FileServerSettingsToNFSSettingConstants extends CIM_ConcreteComponentConstants
{
    public static final String CCN_NAME                   = "SELSARIO_FileServerSettingsToNFSSetting";
    /**
     * The same literal is written in SELSARIO_GeneratedNFSSettingFromCapabilitiesConstants. A rename
     * must be made in both places.
     */
    public static final String CCN_PARTCOMPONENT          = "SELSARIO_NFSSetting";
    public static final String CCN_GROUPCOMPONENT         = SELSARIO_FileServerSettingsConstants.CCN_NAME;
    
    public static final String CPN_GROUPCOMPONENT         = "GroupComponent";
    public static final String CPN_PARTCOMPONENT          = "PartComponent";
}
