/*
 * Names the CIM class SELSARIO_EMailIndicationHandlerAdapter and the four methods listed here,
 * with each argument name prefixed by its method. These are compile-time constant strings, so they
 * are copied into calling classes, and a changed value reaches callers only once those are
 * recompiled.
 */
package com.selsario.wbem.schema.selsario;

/**
 * Constant names for SELSARIO_EMailIndicationHandlerAdapter. StartService and StopService list no
 * argument names.
 */
public class SELSARIO_EMailIndicationHandlerAdapterConstants extends SELSARIO_ObjectManagerAdapterConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_EMailIndicationHandlerAdapter";
	// CIMMethodName
	public final static String CMN_STARTSERVICE = "StartService";
	// CIMMethodName
	public final static String CMN_STOPSERVICE = "StopService";
	// CIMMethodName
	public final static String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
	// CIMArgumentNames of method "ChangeAffectedElementsAssignedSequence"
	public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
	public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
	/**
	 * Job is an argument of both ChangeAffectedElementsAssignedSequence and RequestStateChange,
	 * and each method keeps its own constant holding that value.
	 */
	public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";
	// CIMMethodName
	public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";
	// CIMArgumentNames of method "RequestStateChange"
	public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
	public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";
	public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
