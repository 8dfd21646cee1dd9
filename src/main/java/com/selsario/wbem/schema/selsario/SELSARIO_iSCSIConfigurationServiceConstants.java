/*
 * Gathers exact names for the SELSARIO_iSCSIConfigurationService class, the four properties that
 * identify an instance, and its methods with their argument names. A method invocation pairs one
 * CMN_ name with the CAN_ names whose middle part repeats that method's name.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_iSCSIConfigurationServiceConstants;

public class SELSARIO_iSCSIConfigurationServiceConstants extends CIM_iSCSIConfigurationServiceConstants
{
	public final static String CCN_NAME = "SELSARIO_iSCSIConfigurationService";

	public final static String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
	public final static String CPN_SYSTEMNAME = "SystemName";
	public final static String CPN_CREATIONCLASSNAME = "CreationClassName";
	public final static String CPN_NAME = "Name";


	/**
	 * Node creation and node deletion both name their node argument iSCSINode. Each method keeps
	 * its own constant, so either can change without touching the other.
	 */
	public final static String CMN_CREATEISCSINODE = "CreateiSCSINode";
	public final static String CAN_CREATEISCSINODE_ALIAS = "Alias";
	public final static String CAN_CREATEISCSINODE_ISCSINODE = "iSCSINode";

	/**
	 * CreateiSCSIProtocolEndpoint has five argument names here. Its iSCSIPort name is repeated by
	 * the delete and bind methods below as separate constants.
	 */
	public final static String CMN_CREATEISCSIPROTOCOLENDPOINT = "CreateiSCSIProtocolEndpoint";
	public final static String CAN_CREATEISCSIPROTOCOLENDPOINT_ISCSINODE = "iSCSINode";
	public final static String CAN_CREATEISCSIPROTOCOLENDPOINT_ROLE = "Role";
	public final static String CAN_CREATEISCSIPROTOCOLENDPOINT_IDENTIFIER = "Identifier";
	public final static String CAN_CREATEISCSIPROTOCOLENDPOINT_NETWORKPORTALS = "NetworkPortals";
	public final static String CAN_CREATEISCSIPROTOCOLENDPOINT_ISCSIPORT = "iSCSIPort";

	public final static String CMN_DELETEISCSIPROTOCOLENDPOINT = "DeleteiSCSIProtocolEndpoint";
	public final static String CAN_DELETEISCSIPROTOCOLENDPOINT_ISCSIPORT = "iSCSIPort";

	/**
	 * This value spells EndPoint with a capital P, while the create and delete method names above
	 * spell Endpoint. Each string stands on its own and is matched exactly.
	 */
	public final static String CMN_BINDISCSIPROTOCOLENDPOINT = "BindiSCSIProtocolEndPoint";
	public final static String CAN_BINDISCSIPROTOCOLENDPOINT_ISCSIPORT = "iSCSIPort";
	public final static String CAN_BINDISCSIPROTOCOLENDPOINT_NETWORKPORTAL = "NetworkPortal";

	public final static String CMN_DELETEISCSINODE = "DeleteiSCSINode";
	public final static String CAN_DELETEISCSINODE_ISCSINODE = "iSCSINode";

	public final static String CMN_STARTSERVICE = "StartService";

	public final static String CMN_STOPSERVICE = "StopService";

	/**
	 * Job also appears under RequestStateChange as its own constant with the same value.
	 */
	public final static String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";
	public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";
	public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";
	public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";

	public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";
	public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
	public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";
	public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
