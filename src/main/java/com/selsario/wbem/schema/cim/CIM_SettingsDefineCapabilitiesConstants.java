package com.selsario.wbem.schema.cim;

/**
 * CIM_SettingsDefineCapabilitiesConstants represents the set of all classes, 
 * and property names that are part of the CIM_SettingsDefineCapabilities class in the CIM Schema. 
 *
 */

public class CIM_SettingsDefineCapabilitiesConstants extends CIM_ComponentConstants {

    /**
     * The Name for CIM_SettingsDefineCapabilities class.
     */
    public final static String CCN_NAME = "CIM_SettingsDefineCapabilities";

    /**
     * The Name for CIM_SettingData class.
     */
    public final static String CCN_PARTCOMPONENT = "CIM_SettingData";

    /**
     * The Name for CIM_Capabilities class.
     */
    public final static String CCN_GROUPCOMPONENT = "CIM_Capabilities";

    /**
     * The Name for usage of GroupComponent.
     */
    public final static String CPN_GROUPCOMPONENT = "GroupComponent";

    /**
     * The Name for usage of PartComponent.
     */
    public final static String CPN_PARTCOMPONENT = "PartComponent";

    /**
     * The Name for usage of PropertyPolicy.
     */
    public final static String CPN_PROPERTYPOLICY = "PropertyPolicy";

    /**
     * The Name for usage of ValueRole.
     */
    public final static String CPN_VALUEROLE = "ValueRole";

    /**
     * The Name for usage of ValueRange.
     */
    public final static String CPN_VALUERANGE = "ValueRange";

}
