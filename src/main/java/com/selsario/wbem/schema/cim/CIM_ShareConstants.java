package com.selsario.wbem.schema.cim;

/**
 * CIM_ShareConstants represents the set of all classes, 
 * and property names that are part of the CIM_Share class in the CIM Schema. 
 *
 */
public class CIM_ShareConstants extends CIM_EnabledLogicalElementConstants {

    /**
     * The Name for CIM_Share class.
     */
    public final static String CCN_NAME = "CIM_Share";

    /**
     * The Name for usage of InstanceID.
     */
    public final static String CPN_INSTANCEID = "InstanceID";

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
