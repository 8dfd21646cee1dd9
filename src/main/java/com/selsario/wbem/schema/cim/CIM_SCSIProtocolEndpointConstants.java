package com.selsario.wbem.schema.cim;

/**
 * CIM_SCSIProtocolEndpointConstants represents the set of all classes, 
 * and property names that are part of the CIM_SCSIProtocolEndpoint class in the CIM Schema. 
 *
 */
public class CIM_SCSIProtocolEndpointConstants extends CIM_ProtocolEndpointConstants {

    /**
     * The Name for CIM_SCSIProtocolEndpoint class.
     */
    public final static String CCN_NAME = "CIM_SCSIProtocolEndpoint";

    /**
     * The Name for usage of Name.
     */
    public final static String CPN_NAME = "Name";

    /**
     * The Name for usage of ConnectionType.
     */
    public final static String CPN_CONNECTIONTYPE = "ConnectionType";

    /**
     * The Name for usage of Role.
     */
    public final static String CPN_ROLE = "Role";

    /**
     * The Name for usage of TargetRelativePortNumber.
     */
    public final static String CPN_TARGETRELATIVEPORTNUMBER = "TargetRelativePortNumber";

    /**
     * The Name for usage of OtherConnectionType.
     */
    public final static String CPN_OTHERCONNECTIONTYPE = "OtherConnectionType";

    /**
     * The Name for method BroadcastReset.
     */
    public final static String CMN_BROADCASTRESET = "BroadcastReset";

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
