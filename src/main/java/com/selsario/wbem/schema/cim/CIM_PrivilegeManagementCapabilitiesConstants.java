/*
 * Names the privilege management capabilities class, extending CIM_CapabilitiesConstants, with
 * properties listing supported features and one method whose two argument names follow it.
 */
package com.selsario.wbem.schema.cim;

public class CIM_PrivilegeManagementCapabilitiesConstants extends CIM_CapabilitiesConstants
{

  public static final String CCN_NAME = "CIM_PrivilegeManagementCapabilities";
  public static final String CPN_SHAREDPRIVILEGESUPPORTED = "SharedPrivilegeSupported";
  public static final String CPN_ACTIVITIESSUPPORTED = "ActivitiesSupported";
  public static final String CPN_ACTIVITYQUALIFIERSSUPPORTED = "ActivityQualifiersSupported";
  public static final String CPN_QUALIFIERFORMATSSUPPORTED = "QualifierFormatsSupported";
  public static final String CPN_SUPPORTEDMETHODS = "SupportedMethods";
  /**
   * Each argument constant below starts with this method's name, which ties it to
   * CreateGoalSettings; the argument strings themselves carry no method name.
   */
  public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
  public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
  public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";

}
