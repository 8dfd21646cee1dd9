/*
 * Holds the string names for the WBEM class SNIA_FileSystemStatisticsCapabilities: its properties,
 * and the CreateGoalSettings method with its two parameters. These sit on top of the constants
 * inherited from CIM_StatisticsCapabilitiesConstants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_StatisticsCapabilitiesConstants;

public class SNIA_FileSystemStatisticsCapabilitiesConstants extends CIM_StatisticsCapabilitiesConstants {

    public final static String CCN_NAME = "SNIA_FileSystemStatisticsCapabilities";

    // property names
    public final static String CPN_ELEMENTTYPESSUPPORTED = "ElementTypesSupported";
    public final static String CPN_SYNCHRONOUSMETHODSSUPPORTED = "SynchronousMethodsSupported";
    public final static String CPN_ASYNCHRONOUSMETHODSSUPPORTED = "AsynchronousMethodsSupported";
    public final static String CPN_CLOCKTICKINTERVAL = "ClockTickInterval";

    // method names
    public final static String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";

    // parameter names
    public final static String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
    /**
     * Each CAN_ name joins a method name and a parameter name, so these two constants belong to
     * CreateGoalSettings.
     */
    public final static String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";

}
