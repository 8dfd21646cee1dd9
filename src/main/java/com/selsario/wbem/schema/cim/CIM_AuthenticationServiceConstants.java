package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AuthenticationService
 */
public class CIM_AuthenticationServiceConstants extends CIM_SecurityServiceConstants {
   /** Class CIM_AuthenticationService class name */
   public static final String CCN_NAME = "CIM_AuthenticationService";
   /** Method StartService name */
   public static final String CMN_STARTSERVICE = "StartService";
   /** Method StopService name */
   public static final String CMN_STOPSERVICE = "StopService";
   /** Method ChangeAffectedElementsAssignedSequence name */
   public static final String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
   /** Method ChangeAffectedElementsAssignedSequence ManagedElements parameter name */
   public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
   /** Method ChangeAffectedElementsAssignedSequence AssignedSequence parameter name */
   public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
   /** Method ChangeAffectedElementsAssignedSequence Job parameter name */
   public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";
   /** Method RequestStateChange name */
   public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
   /** Method RequestStateChange RequestedState parameter name */
   public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
   /** Method RequestStateChange Job parameter name */
   public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
   /** Method RequestStateChange TimeoutPeriod parameter name */
   public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";

}
