/*
 * Names the object manager class, its properties and four methods with their argument names,
 * extending CIM_WBEMServiceConstants; CIM_NamespaceInManagerConstants.CCN_ANTECEDENT holds the
 * same class name.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ObjectManagerConstants extends CIM_WBEMServiceConstants
{

  public static final String CCN_NAME = "CIM_ObjectManager";
  public static final String CPN_GATHERSTATISTICALDATA = "GatherStatisticalData";
  public static final String CPN_NAME = "Name";
  public static final String CPN_ELEMENTNAME = "ElementName";
  public static final String CPN_DESCRIPTION = "Description";
  public static final String CMN_STARTSERVICE = "StartService";
  public static final String CMN_STOPSERVICE = "StopService";
  public static final String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
  public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
  public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
  /**
   * Shares the value "Job" with CAN_REQUESTSTATECHANGE_JOB; they are separate fields, so changing
   * one leaves the other as it was.
   */
  public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";
  public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
  public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
  public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
  public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";

  /**
   * Public no-argument constructor identical to the implicit default; it sets nothing because the
   * class has only static fields.
   */
  public CIM_ObjectManagerConstants()
  {
  }
}
