package com.selsario.wbem.schema.cim;

/**
 * CIM_SpareConfigurationCapabilitiesConstants represents the set of all classes, 
 * and property names that are part of the CIM_SpareConfigurationCapabilities class in the CIM Schema. 
 *
 */

public class CIM_SpareConfigurationCapabilitiesConstants extends CIM_CapabilitiesConstants {

    /**
     * The Name for CIM_SpareConfigurationCapabilities class.
     */
    public final static String CCN_NAME = "CIM_SpareConfigurationCapabilities";

    /**
     * The Name for usage of SupportedAsynchronousActions.
     */
    public final static String CPN_SUPPORTEDASYNCHRONOUSACTIONS = "SupportedAsynchronousActions";

    /**
     * The Name for usage of SupportedSynchronousActions.
     */
    public final static String CPN_SUPPORTEDSYNCHRONOUSACTIONS = "SupportedSynchronousActions";

    /**
     * The Name for usage of SystemConfiguredSpares.
     */
    public final static String CPN_SYSTEMCONFIGUREDSPARES = "SystemConfiguredSpares";

    /**
     * The Name for usage of AutomaticFailOver.
     */
    public final static String CPN_AUTOMATICFAILOVER = "AutomaticFailOver";

    /**
     * The Name for usage of MaximumSpareStorageExtents.
     */
    public final static String CPN_MAXIMUMSPARESTORAGEEXTENTS = "MaximumSpareStorageExtents";

    /**
     * The Name for usage of SupportedStorageElementCheck.
     */
    public final static String CPN_SUPPORTEDSTORAGEELEMENTCHECK = "SupportedStorageElementCheck";

    /**
     * The Name for method CreateGoalSettings.
     */
    public final static String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";

    /**
     * The Parameter Name for TemplateGoalSettings, method CreateGoalSettings.
     */
    public final static String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";

    /**
     * The Parameter Name for SupportedGoalSettings, method CreateGoalSettings.
     */
    public final static String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";

}
