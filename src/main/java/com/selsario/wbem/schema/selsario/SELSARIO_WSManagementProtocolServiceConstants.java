/*
 * Holds string constants naming a WBEM class, its methods and each method's arguments, for code
 * that builds or reads calls by name. Each argument constant follows its method constant, so text
 * such as "PortNumber" or "Job" repeats under separate names, one per method.
 */
package com.selsario.wbem.schema.selsario;

public class SELSARIO_WSManagementProtocolServiceConstants extends SELSARIO_ProtocolServiceConstants {

	/**
	 * Holds no state; all members are static constants reached through the class name.
	 */
	public SELSARIO_WSManagementProtocolServiceConstants()
	{
	}

	/**
	 * Several association classes in this package repeat this exact text as an end class, so a
	 * rename here must be copied there.
	 */
	public static final String	CCN_NAME = "SELSARIO_WSManagementProtocolService";

	public static final String	CMN_LISTENONPORT = "ListenOnPort";
	public static final String	CAN_LISTENONPORT_PORTNUMBER = "PortNumber";
	public static final String	CAN_LISTENONPORT_IPENDPOINT = "IPEndpoint";
	public static final String	CAN_LISTENONPORT_TCPENDPOINT = "TCPEndpoint";
	public static final String	CMN_LISTENONPORTIF = "ListenOnPortIF";
	public static final String	CAN_LISTENONPORTIF_PORTNUMBER = "PortNumber";
	public static final String	CAN_LISTENONPORTIF_IPENDPOINT = "IPEndpoint";
	public static final String	CAN_LISTENONPORTIF_TCPENDPOINT = "TCPEndpoint";
	public static final String	CAN_LISTENONPORTIF_PROTOCOLIFTYPE = "ProtocolIFType";
	public static final String	CMN_STARTSERVICE = "StartService";
	public static final String	CMN_STOPSERVICE = "StopService";
	public static final String	CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
	public static final String	CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
	public static final String	CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
	public static final String	CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";
	public static final String	CMN_REQUESTSTATECHANGE = "RequestStateChange";
	public static final String	CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
	public static final String	CAN_REQUESTSTATECHANGE_JOB = "Job";
	public static final String	CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
