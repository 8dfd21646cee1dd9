package com.selsario.wbem.schema.cim;

/**
 * CIM_SettingAssociatedToCapabilitiesConstants represents the set of all classes, 
 * and property names that are part of the CIM_SettingAssociatedToCapabilities class in the CIM Schema. 
 *
 */

public class CIM_SettingAssociatedToCapabilitiesConstants extends CIM_DependencyConstants {

    /**
     * The Name for CIM_SettingAssociatedToCapabilities class.
     */
    public final static String CCN_NAME = "CIM_SettingAssociatedToCapabilities";

    /**
     * The Name for CIM_SettingData class.
     */
    public final static String CCN_DEPENDENT = "CIM_SettingData";

    /**
     * The Name for CIM_Capabilities class.
     */
    public final static String CCN_ANTECEDENT = "CIM_Capabilities";

    /**
     * The Name for usage of Antecedent.
     */
    public final static String CPN_ANTECEDENT = "Antecedent";

    /**
     * The Name for usage of Dependent.
     */
    public final static String CPN_DEPENDENT = "Dependent";

    /**
     * The Name for usage of DefaultSetting.
     */
    public final static String CPN_DEFAULTSETTING = "DefaultSetting";

}
