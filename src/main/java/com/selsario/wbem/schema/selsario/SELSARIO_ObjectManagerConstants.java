/*
 * Gathers the class name, two property names, four method names and each method's parameter names
 * for SELSARIO_ObjectManager, so code can refer to these CIM names by constant instead of by
 * literal string.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ObjectManagerConstants;

/**
 * Names for SELSARIO_ObjectManager properties (CPN_), methods (CMN_) and method parameters (CAN_,
 * prefixed with the method's name).
 */
public class SELSARIO_ObjectManagerConstants extends CIM_ObjectManagerConstants {
    public static final String CCN_NAME = "SELSARIO_ObjectManager";
    public static final String CPN_VERSION = "Version";
    public static final String CPN_BUILD = "Build";
    /**
     * StartService and StopService have CMN_ names, but no CAN_ constants are defined for them.
     */
    public static final String CMN_STARTSERVICE = "StartService";
    public static final String CMN_STOPSERVICE = "StopService";
    public static final String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
    /**
     * CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB and CAN_REQUESTSTATECHANGE_JOB hold the same
     * string "Job"; the method prefix keeps them apart, so use the one whose method is being
     * called.
     */
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";
    public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
    public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
    public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
    /**
     * Every member is static, so the class needs no instance, and the empty constructor does
     * nothing.
     */
    public SELSARIO_ObjectManagerConstants() {
    }
}
