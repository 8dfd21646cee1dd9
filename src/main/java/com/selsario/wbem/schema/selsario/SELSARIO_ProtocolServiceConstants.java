/*
 * Lists the names of SELSARIO_ProtocolService, six method names and the parameters of each method
 * that has any. The listening methods take port and endpoint parameters, while the remaining four
 * names repeat the object manager's service-control names.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ProtocolServiceConstants;

/**
 * Names for SELSARIO_ProtocolService methods and their parameters. CAN_ constants are prefixed with
 * the method name, so repeated strings such as "Job" and "PortNumber" get one constant per method.
 */
public class SELSARIO_ProtocolServiceConstants extends CIM_ProtocolServiceConstants {
    public static final String CCN_NAME = "SELSARIO_ProtocolService";
    public static final String CMN_LISTENONPORT = "ListenOnPort";
    public static final String CAN_LISTENONPORT_PORTNUMBER = "PortNumber";
    public static final String CAN_LISTENONPORT_IPENDPOINT = "IPEndpoint";
    public static final String CAN_LISTENONPORT_TCPENDPOINT = "TCPEndpoint";
    /**
     * ListenOnPortIF repeats ListenOnPort's PortNumber, IPEndpoint and TCPEndpoint strings under
     * its own prefix and adds ProtocolIFType.
     */
    public static final String CMN_LISTENONPORTIF = "ListenOnPortIF";
    public static final String CAN_LISTENONPORTIF_PORTNUMBER = "PortNumber";
    public static final String CAN_LISTENONPORTIF_IPENDPOINT = "IPEndpoint";
    public static final String CAN_LISTENONPORTIF_TCPENDPOINT = "TCPEndpoint";
    public static final String CAN_LISTENONPORTIF_PROTOCOLIFTYPE = "ProtocolIFType";
    /**
     * From StartService on, every method and parameter string is identical to the matching one in
     * SELSARIO_ObjectManagerConstants, yet the two sets are separate constants, so a change to one
     * set leaves the other unchanged.
     */
    public static final String CMN_STARTSERVICE = "StartService";
    public static final String CMN_STOPSERVICE = "StopService";
    public static final String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";
    public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
    public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
    public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
    /**
     * Every member is static; the empty constructor does nothing.
     */
    public SELSARIO_ProtocolServiceConstants() {
    }
}
