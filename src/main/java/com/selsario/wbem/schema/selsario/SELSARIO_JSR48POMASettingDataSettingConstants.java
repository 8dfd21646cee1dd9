package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSettingDataConstants;

/**
 * Links SELSARIO_ObjectManagerAdapter as ManagedElement to SELSARIO_JSR48POMASettingData as
 * SettingData. The latter must equal that class's CCN_NAME.
 */
public class SELSARIO_JSR48POMASettingDataSettingConstants extends CIM_ElementSettingDataConstants
{
    // CCN_NAME
    public static final String CCN_NAME = "SELSARIO_JSR48POMASettingDataSetting";
    
    // SettingData Reference name
    public static final String CCN_SETTINGDATA = "SELSARIO_JSR48POMASettingData";
    
    // ManagedElement Reference name
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_ObjectManagerAdapter";
    
    // ManagedElement property name
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    
    // SettingData property name
    public static final String CPN_SETTINGDATA = "SettingData";
}
