package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SCSIProtocolEndpointConstants;

/**
 * 
 * Represents a Fibre Channel Port endpoint.
 * 
 */
public class SELSARIO_FCProtocolEndpointConstants extends CIM_SCSIProtocolEndpointConstants {

    public static final String CCN_NAME = "SELSARIO_FCProtocolEndpoint";

    public static final String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
    public static final String CPN_SYSTEMNAME = "SystemName";
    public static final String CPN_CREATIONCLASSNAME = "CreationClassName";
    public static final String CPN_NAME = "Name";
    public static final String CPN_CONNECTIONTYPE = "ConnectionType";
    public static final String CPN_PROTOCOLIFTYPE = "ProtocolIFType";
    public static final String CPN_OTHERTYPEDESCRIPTION = "OtherTypeDescription";
    public static final String CPN_ROLE = "Role";
    public static final String CPN_HEALTHSTATE = "HealthState";

    /**
     * BroadcastReset has no argument constants, unlike RequestStateChange below.
     */
    public static final String CMN_BROADCASTRESET = "BroadcastReset";
    
    /**
     * These argument names match the RequestStateChange arguments in SELSARIO_FCTargetPortConstants.
     * Each class keeps its own copy, so a change to one leaves the other as it was.
     */
    public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
    public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
    public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";

}
