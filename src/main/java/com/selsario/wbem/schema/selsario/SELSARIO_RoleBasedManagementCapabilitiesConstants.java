package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RoleBasedManagementCapabilitiesConstants;

/**
 * <p>
 * Description: SELSARIO_RoleBasedManagementCapabilities represents the capabilities
 * supported by the RoleBasedAuthorizationService.
 * </p>
 * SELSARIO_RoleBasedManagementCapabilities
 */

public class SELSARIO_RoleBasedManagementCapabilitiesConstants extends CIM_RoleBasedManagementCapabilitiesConstants {

    /**
     * CCN_CAPABILITIES in SELSARIO_RoleBasedAuthorizationServiceCapabilitiesConstants repeats this
     * literal, so the two must change together.
     */
    public static final String CCN_NAME = "SELSARIO_RoleBasedManagementCapabilities";

    /**
     * CreateGoalSettings
     * <p>
     * Method name and argument names of CreateGoalSettings.
     * </p>
     */
    public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
}
