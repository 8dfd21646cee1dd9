/*
 * Names the adapter class, its properties and four methods with their argument names, extending
 * CIM_WBEMServiceConstants. Several argument constants share a value: both fields ending in _JOB
 * hold "Job", so a caller can pick either and get the same string, but each is a separate field.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ObjectManagerAdapterConstants extends CIM_WBEMServiceConstants
{

  public static final String CCN_NAME = "CIM_ObjectManagerAdapter";
  public static final String CPN_NAME = "Name";
  public static final String CPN_ELEMENTNAME = "ElementName";
  public static final String CPN_HANDLE = "Handle";
  public static final String CPN_ADAPTERTYPE = "AdapterType";
  public static final String CPN_OTHERADAPTERTYPEDESCRIPTION = "OtherAdapterTypeDescription";
  /**
   * No argument constants follow these two method names, unlike the two methods below.
   */
  public static final String CMN_STARTSERVICE = "StartService";
  public static final String CMN_STOPSERVICE = "StopService";
  public static final String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
  public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
  public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
  public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";
  public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
  public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
  public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
  public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
