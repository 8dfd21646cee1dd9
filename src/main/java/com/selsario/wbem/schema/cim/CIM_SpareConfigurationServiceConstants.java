package com.selsario.wbem.schema.cim;

/**
 * CIM_SpareConfigurationServiceConstants represents the set of all classes, 
 * and property names that are part of the CIM_SpareConfigurationService class in the CIM Schema. 
 *
 */

public class CIM_SpareConfigurationServiceConstants extends CIM_ServiceConstants {

    /**
     * The Name for CIM_SpareConfigurationService class.
     */
    public final static String CCN_NAME = "CIM_SpareConfigurationService";

    /**
     * The Name for method AssignSpares.
     */
    public final static String CMN_ASSIGNSPARES = "AssignSpares";

    /**
     * The Parameter Name for Job, method AssignSpares.
     */
    public final static String CAN_ASSIGNSPARES_JOB = "Job";

    /**
     * The Parameter Name for InPool, method AssignSpares.
     */
    public final static String CAN_ASSIGNSPARES_INPOOL = "InPool";

    /**
     * The Parameter Name for InExtents, method AssignSpares.
     */
    public final static String CAN_ASSIGNSPARES_INEXTENTS = "InExtents";

    /**
     * The Parameter Name for RedundancySet, method AssignSpares.
     */
    public final static String CAN_ASSIGNSPARES_REDUNDANCYSET = "RedundancySet";

    /**
     * The Name for method UnassignSpares.
     */
    public final static String CMN_UNASSIGNSPARES = "UnassignSpares";

    /**
     * The Parameter Name for Job, method UnassignSpares.
     */
    public final static String CAN_UNASSIGNSPARES_JOB = "Job";

    /**
     * The Parameter Name for InPool, method UnassignSpares.
     */
    public final static String CAN_UNASSIGNSPARES_INPOOL = "InPool";

    /**
     * The Parameter Name for InExtents, method UnassignSpares.
     */
    public final static String CAN_UNASSIGNSPARES_INEXTENTS = "InExtents";

    /**
     * The Name for method RebuildStorageExtent.
     */
    public final static String CMN_REBUILDSTORAGEEXTENT = "RebuildStorageExtent";

    /**
     * The Parameter Name for Job, method RebuildStorageExtent.
     */
    public final static String CAN_REBUILDSTORAGEEXTENT_JOB = "Job";

    /**
     * The Parameter Name for Target, method RebuildStorageExtent.
     */
    public final static String CAN_REBUILDSTORAGEEXTENT_TARGET = "Target";

    /**
     * The Name for method CheckParityConsistency.
     */
    public final static String CMN_CHECKPARITYCONSISTENCY = "CheckParityConsistency";

    /**
     * The Parameter Name for Job, method CheckParityConsistency.
     */
    public final static String CAN_CHECKPARITYCONSISTENCY_JOB = "Job";

    /**
     * The Parameter Name for Target, method CheckParityConsistency.
     */
    public final static String CAN_CHECKPARITYCONSISTENCY_TARGET = "Target";

    /**
     * The Name for method RepairParity.
     */
    public final static String CMN_REPAIRPARITY = "RepairParity";

    /**
     * The Parameter Name for Job, method RepairParity.
     */
    public final static String CAN_REPAIRPARITY_JOB = "Job";

    /**
     * The Parameter Name for Target, method RepairParity.
     */
    public final static String CAN_REPAIRPARITY_TARGET = "Target";

    /**
     * The Name for method GetAvailableSpareExtents.
     */
    public final static String CMN_GETAVAILABLESPAREEXTENTS = "GetAvailableSpareExtents";

    /**
     * The Parameter Name for InPool, method GetAvailableSpareExtents.
     */
    public final static String CAN_GETAVAILABLESPAREEXTENTS_INPOOL = "InPool";

    /**
     * The Parameter Name for RedundancySet, method GetAvailableSpareExtents.
     */
    public final static String CAN_GETAVAILABLESPAREEXTENTS_REDUNDANCYSET = "RedundancySet";

    /**
     * The Parameter Name for AvailableExtents, method GetAvailableSpareExtents.
     */
    public final static String CAN_GETAVAILABLESPAREEXTENTS_AVAILABLEEXTENTS = "AvailableExtents";

    /**
     * The Name for method CheckStorageElement.
     */
    public final static String CMN_CHECKSTORAGEELEMENT = "CheckStorageElement";

    /**
     * The Parameter Name for CheckType, method CheckStorageElement.
     */
    public final static String CAN_CHECKSTORAGEELEMENT_CHECKTYPE = "CheckType";

    /**
     * The Parameter Name for CheckMode, method CheckStorageElement.
     */
    public final static String CAN_CHECKSTORAGEELEMENT_CHECKMODE = "CheckMode";

    /**
     * The Parameter Name for TargetElement, method CheckStorageElement.
     */
    public final static String CAN_CHECKSTORAGEELEMENT_TARGETELEMENT = "TargetElement";

    /**
     * The Parameter Name for Job, method CheckStorageElement.
     */
    public final static String CAN_CHECKSTORAGEELEMENT_JOB = "Job";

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
