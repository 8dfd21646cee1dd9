/*
 * Adds the name, install date and status-related property names to CIM_ManagedElementConstants,
 * and is the base that CIM_LogicalElementConstants extends.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ManagedSystemElementConstants extends CIM_ManagedElementConstants
{

  /**
   * Hides the parent's CCN_NAME; the value a reference such as
   * CIM_ManagedSystemElementConstants.CCN_NAME yields depends only on the class written, since
   * static fields are not overridden.
   */
  public static final String CCN_NAME = "CIM_ManagedSystemElement";
  public static final String CPN_INSTALLDATE = "InstallDate";
  public static final String CPN_NAME = "Name";
  public static final String CPN_OPERATIONALSTATUS = "OperationalStatus";
  public static final String CPN_STATUSDESCRIPTIONS = "StatusDescriptions";
  public static final String CPN_STATUS = "Status";
  public static final String CPN_HEALTHSTATE = "HealthState";
  public static final String CPN_COMMUNICATIONSTATUS = "CommunicationStatus";
  public static final String CPN_DETAILEDSTATUS = "DetailedStatus";
  public static final String CPN_OPERATINGSTATUS = "OperatingStatus";
  public static final String CPN_PRIMARYSTATUS = "PrimaryStatus";
}
