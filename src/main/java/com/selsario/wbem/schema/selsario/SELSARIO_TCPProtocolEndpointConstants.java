/*
 * Names the SELSARIO_TCPProtocolEndpoint class, its BindToAddress property, and the BindTo,
 * BroadcastReset and RequestStateChange methods with their arguments.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_TCPProtocolEndpointConstants;

/**
 * Property, method and argument names for SELSARIO_TCPProtocolEndpoint.
 */
public class SELSARIO_TCPProtocolEndpointConstants extends CIM_TCPProtocolEndpointConstants {

    public final static String CCN_NAME = "SELSARIO_TCPProtocolEndpoint";
    
    /**
     * CPN_ marks a property name, unlike the CMN_ method names and CAN_ argument names below it.
     */
    public final static String CPN_BINDTOADDRESS = "BindToAddress";
    public final static String CMN_BINDTO = "BindTo";
    public final static String CAN_BINDTO_IPENDPOINT = "IPEndpoint";
    /**
     * Job is the value of both BindTo's and RequestStateChange's job argument, but each method
     * keeps its own constant.
     */
    public final static String CAN_BINDTO_JOB = "Job";
    /**
     * BroadcastReset has no argument constants.
     */
    public final static String CMN_BROADCASTRESET = "BroadcastReset";
    public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";
    public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";
    public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
    
}
