/*
 * Lists the SNIA_MediaMovementService class name, its five methods and each method's parameter
 * names, extending CIM_ServiceConstants. MoveMedia takes the most parameters. StartService and
 * StopService are marked as having none, so no CAN_ constants follow them.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_ServiceConstants;

public class SNIA_MediaMovementServiceConstants extends CIM_ServiceConstants {

    public final static String CCN_NAME = "SNIA_MediaMovementService";

    // method names
    public final static String CMN_MOVEMEDIA = "MoveMedia";

    // parameter names
    public final static String CAN_MOVEMEDIA_MOVEMEDIAJOB = "MoveMediaJob";
    public final static String CAN_MOVEMEDIA_MEDIATOMOVE = "MediaToMove";
    public final static String CAN_MOVEMEDIA_DESTINATION = "Destination";
    public final static String CAN_MOVEMEDIA_FORCEUNLOAD = "ForceUnload";
    /**
     * ForceUnload and Timeout are the last two MoveMedia parameters; like the others they are only
     * names, with no value range given here.
     */
    public final static String CAN_MOVEMEDIA_TIMEOUT = "Timeout";

    // method names
    public final static String CMN_STARTSERVICE = "StartService";

    // no parameters

    // method names
    public final static String CMN_STOPSERVICE = "StopService";

    // no parameters

    // method names
    public final static String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";

    // parameter names
    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";

    // method names
    public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";

    // parameter names
    public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";
    /**
     * Job appears under both ChangeAffectedElementsAssignedSequence and RequestStateChange with
     * the same string, while MoveMedia uses MoveMediaJob instead.
     */
    public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";

}
