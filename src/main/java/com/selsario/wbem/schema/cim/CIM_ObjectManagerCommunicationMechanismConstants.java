/*
 * Names the communication mechanism class, extending CIM_ServiceAccessPointConstants, with
 * properties covering functional profiles, multiple operations, authentication, version and
 * advertising.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ObjectManagerCommunicationMechanismConstants extends CIM_ServiceAccessPointConstants
{

  public static final String CCN_NAME = "CIM_ObjectManagerCommunicationMechanism";
  public static final String CPN_COMMUNICATIONMECHANISM = "CommunicationMechanism";
  public static final String CPN_OTHERCOMMUNICATIONMECHANISMDESCRIPTION = "OtherCommunicationMechanismDescription";
  public static final String CPN_FUNCTIONALPROFILESSUPPORTED = "FunctionalProfilesSupported";
  public static final String CPN_FUNCTIONALPROFILEDESCRIPTIONS = "FunctionalProfileDescriptions";
  public static final String CPN_MULTIPLEOPERATIONSSUPPORTED = "MultipleOperationsSupported";
  public static final String CPN_AUTHENTICATIONMECHANISMSSUPPORTED = "AuthenticationMechanismsSupported";
  public static final String CPN_AUTHENTICATIONMECHANISMDESCRIPTIONS = "AuthenticationMechanismDescriptions";
  public static final String CPN_VERSION = "Version";
  public static final String CPN_ADVERTISETYPES = "AdvertiseTypes";
  public static final String CPN_ADVERTISETYPEDESCRIPTIONS = "AdvertiseTypeDescriptions";
  /**
   * Declares the method name and, on the next three lines, its argument names; the same four
   * strings appear in CIM_LogConstants, CIM_ObjectManagerConstants and
   * CIM_ObjectManagerAdapterConstants as separate fields, so each copy must be edited on its own.
   */
  public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
  public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
  public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
  public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
