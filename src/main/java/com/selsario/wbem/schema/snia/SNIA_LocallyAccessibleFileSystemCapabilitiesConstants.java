/*
 * Names SNIA_LocallyAccessibleFileSystemCapabilities, its two supported-item properties, and the
 * CreateGoalSettings method with its parameters, over CIM_CapabilitiesConstants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_CapabilitiesConstants;

public class SNIA_LocallyAccessibleFileSystemCapabilitiesConstants extends CIM_CapabilitiesConstants {

    public final static String CCN_NAME = "SNIA_LocallyAccessibleFileSystemCapabilities";

    // property names
    public final static String CPN_SUPPORTEDPROPERTIES = "SupportedProperties";
    public final static String CPN_SUPPORTEDOBJECTSFORATTRIBUTECACHING = "SupportedObjectsForAttributeCaching";

    // method names
    public final static String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";

    // parameter names
    public final static String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
    /**
     * CreateGoalSettings and its two parameter names have the same values as in
     * SNIA_FileSystemStatisticsCapabilitiesConstants.
     */
    public final static String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";

}
