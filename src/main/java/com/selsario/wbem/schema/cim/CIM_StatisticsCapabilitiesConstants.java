package com.selsario.wbem.schema.cim;

/**
 * CIM_StatisticsCapabilitiesConstants represents the set of all classes, 
 * and property names that are part of the CIM_StatisticsCapabilities class in the CIM Schema. 
 *
 */
public class CIM_StatisticsCapabilitiesConstants extends CIM_CapabilitiesConstants {

    /**
     * The Name for CIM_StatisticsCapabilities class.
     */
    public final static String CCN_NAME = "CIM_StatisticsCapabilities";

    /**
     * The Name for usage of ElementTypesSupported.
     */
    public final static String CPN_ELEMENTTYPESSUPPORTED = "ElementTypesSupported";

    /**
     * The Name for usage of SynchronousMethodsSupported.
     */
    public final static String CPN_SYNCHRONOUSMETHODSSUPPORTED = "SynchronousMethodsSupported";

    /**
     * The Name for usage of AsynchronousMethodsSupported.
     */
    public final static String CPN_ASYNCHRONOUSMETHODSSUPPORTED = "AsynchronousMethodsSupported";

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
