package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_IndicationServiceConstants;

/**
 * Method and argument names here duplicate those in
 * SELSARIO_IndicationConfigurationServiceConstants. The two classes extend different parents and
 * share no field, so an edit to one does not reach the other.
 */
public class SELSARIO_IndicationServiceConstants extends CIM_IndicationServiceConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_IndicationService";
        
    /**
     * StartService() method constants that match .mof definition.
     */
    public static final String CMN_STARTSERVICE = "StartService";
    
    /**
     * StopService() method constants that match .mof definition.
     */
    public static final String CMN_STOPSERVICE = "StopService";
    
    /**
     * ChangeAffectedElementsAssignedSequence() method constants that match .mof definition.
     */
    public static final String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";
    
    /**
     * RequestStateChange() method constants that match .mof definition.
     */
    public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
    /**
     * RequestedState, Job and TimeoutPeriod are the argument names of RequestStateChange. No
     * argument names are declared for StartService or StopService.
     */
    public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
    public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
