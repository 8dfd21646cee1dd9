package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SettingsDefineStateConstants;

public class SELSARIO_FileServerSettingsForNASConstants extends CIM_SettingsDefineStateConstants
{
    public static final String CCN_NAME               = "SELSARIO_FileServerSettingsForNAS";
    /**
     * Resolves to SELSARIO_FileServerSettings. The other end, SELSARIO_Array, is a literal and does
     * not follow any constants class.
     */
    public static final String CCN_SETTINGDATA        = SELSARIO_FileServerSettingsConstants.CCN_NAME;
    public static final String CCN_MANAGEDELEMENT     = "SELSARIO_Array";
    
    public static final String CPN_MANAGEDELEMENT               = "ManagedElement";
    public static final String CPN_SETTINGDATA                  = "SettingData";
}
