/*
 * Names the privilege class and five of its properties on top of CIM_ManagedElementConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_PrivilegeConstants extends CIM_ManagedElementConstants
{

  public static final String CCN_NAME = "CIM_Privilege";
  /**
   * Redeclares the inherited CPN_INSTANCEID with the same value, so reading it through either
   * class gives "InstanceID".
   */
  public static final String CPN_INSTANCEID = "InstanceID";
  public static final String CPN_PRIVILEGEGRANTED = "PrivilegeGranted";
  public static final String CPN_ACTIVITIES = "Activities";
  public static final String CPN_ACTIVITYQUALIFIERS = "ActivityQualifiers";
  public static final String CPN_QUALIFIERFORMATS = "QualifierFormats";
  public static final String CPN_REPRESENTSAUTHORIZATIONRIGHTS = "RepresentsAuthorizationRights";
}
