/*
 * Names the SELSARIO indication service capabilities class, its CreateGoalSettings method and that
 * method's arguments as string constants.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_IndicationServiceCapabilitiesConstants;

public class SELSARIO_IndicationServiceCapabilitiesConstants extends CIM_IndicationServiceCapabilitiesConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_IndicationServiceCapabilities";
        
    /**
     * CreateGoalSettings() method constants that match .mof definition.
     */
    public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
    /**
     * These are the same strings as in the configuration capabilities constants, but this class
     * extends the CIM parent, so the two share no field.
     */
    public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
}
