/*
 * Holds exact names for SELSARIO_iSCSIProtocolEndpoint: the same four identifying properties as
 * the configuration service, the protocol and role properties, HealthState, and the BroadcastReset
 * and RequestStateChange methods.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_iSCSIProtocolEndpointConstants;

public class SELSARIO_iSCSIProtocolEndpointConstants extends CIM_iSCSIProtocolEndpointConstants
{
	public final static String CCN_NAME = "SELSARIO_iSCSIProtocolEndpoint";

	public final static String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
	public final static String CPN_SYSTEMNAME = "SystemName";
	public final static String CPN_CREATIONCLASSNAME = "CreationClassName";
	public final static String CPN_NAME = "Name";

	public final static String CPN_CONNECTIONTYPE = "ConnectionType";
	/**
	 * Identifier and Role match argument names of CreateiSCSIProtocolEndpoint in the configuration
	 * service constants, but they are declared separately there.
	 */
	public final static String CPN_IDENTIFIER = "Identifier";

	public final static String CPN_PROTOCOLIFTYPE = "ProtocolIFType";
	public final static String CPN_OTHERTYPEDESCRIPTION = "OtherTypeDescription";

	public static final String CPN_ROLE = "Role";

	public final static String CPN_HEALTHSTATE = "HealthState";

	/**
	 * BroadcastReset has no argument constants here.
	 */
	public static final String CMN_BROADCASTRESET = "BroadcastReset";

	public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";
	public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
	public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";
	public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
