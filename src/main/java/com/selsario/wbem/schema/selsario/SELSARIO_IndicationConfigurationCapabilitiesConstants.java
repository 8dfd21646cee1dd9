/*
 * Holds the CIM class name and the CreateGoalSettings method and argument names as string
 * constants, on top of the inherited SNIA capabilities constants.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.snia.SNIA_IndicationConfigurationCapabilitiesConstants;

public class SELSARIO_IndicationConfigurationCapabilitiesConstants extends SNIA_IndicationConfigurationCapabilitiesConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_IndicationConfigurationCapabilities";
    
    /**
     * CreateGoalSettings() method constants that match .mof definition.
     */
    public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
    /**
     * The same three CreateGoalSettings names are declared separately in the other capabilities
     * constant classes, so an edit here does not reach them.
     */
    public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
}
