package com.selsario.wbem.schema.cim;

/**
 * CIM_SettingsDefineStateConstants represents the set of all classes, 
 * and property names that are part of the CIM_SettingsDefineState class in the CIM Schema. 
 *
 */

public class CIM_SettingsDefineStateConstants {

    /**
     * The Name for CIM_SettingsDefineState class.
     */
    public final static String CCN_NAME = "CIM_SettingsDefineState";

    /**
     * The Name for CIM_SettingData class.
     */
    public final static String CCN_SETTINGDATA = "CIM_SettingData";

    /**
     * The Name for CIM_ManagedElement class.
     */
    public final static String CCN_MANAGEDELEMENT = "CIM_ManagedElement";

    /**
     * The Name for usage of ManagedElement.
     */
    public final static String CPN_MANAGEDELEMENT = "ManagedElement";

    /**
     * The Name for usage of SettingData.
     */
    public final static String CPN_SETTINGDATA = "SettingData";

}
