package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSettingDataConstants;

/**
 * Attaches storage client setting data to SELSARIO_Array. ManagedElement holds the array and
 * SettingData holds the settings class.
 */
public class SELSARIO_ArrayStorageClientSettingDataConstants extends CIM_ElementSettingDataConstants {

    public static final String CCN_NAME = "SELSARIO_ArrayStorageClientSettingData";

    public static final String CCN_SETTINGDATA = "SELSARIO_StorageClientSettingData";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_Array";
    
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_SETTINGDATA = "SettingData";
    
}
