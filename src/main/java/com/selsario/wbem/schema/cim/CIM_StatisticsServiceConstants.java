package com.selsario.wbem.schema.cim;

/**
 * CIM_StatisticsServiceConstants represents the set of all classes, 
 * and property names that are part of the CIM_StatisticsService class in the CIM Schema. 
 *
 */

public class CIM_StatisticsServiceConstants extends CIM_ServiceConstants {

    /**
     * The Name for CIM_StatisticsService class.
     */
    public final static String CCN_NAME = "CIM_StatisticsService";

    /**
     * The Name for method StartService.
     */
    public final static String CMN_STARTSERVICE = "StartService";

    /**
     * The Name for method StopService.
     */
    public final static String CMN_STOPSERVICE = "StopService";

    /**
     * The Name for method ChangeAffectedElementsAssignedSequence.
     */
    public final static String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";

    /**
     * The Parameter Name for ManagedElements, method ChangeAffectedElementsAssignedSequence.
     */
    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";

    /**
     * The Parameter Name for AssignedSequence, method ChangeAffectedElementsAssignedSequence.
     */
    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";

    /**
     * The Parameter Name for Job, method ChangeAffectedElementsAssignedSequence.
     */
    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";

    /**
     * The Name for method RequestStateChange.
     */
    public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";

    /**
     * The Parameter Name for RequestedState, method RequestStateChange.
     */
    public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";

    /**
     * The Parameter Name for Job, method RequestStateChange.
     */
    public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";

    /**
     * The Parameter Name for TimeoutPeriod, method RequestStateChange.
     */
    public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";

}
