/*
 * Names the SELSARIO_IPProtocolEndpoint class, its identifying and address properties, its two
 * methods and the parameter names of RequestStateChange. The class holds constant fields only, and
 * nothing is computed.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_IPProtocolEndpointConstants;

public class SELSARIO_IPProtocolEndpointConstants extends
		CIM_IPProtocolEndpointConstants
{
	/**
	 * SELSARIO_HostedIPEndpointConstants uses this same string as CCN_DEPENDENT, and both
	 * interface-setting associations use it as the managed element class, so a rename must reach
	 * all of them.
	 */
	public final static String CCN_NAME = "SELSARIO_IPProtocolEndpoint";

	public final static String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
	public final static String CPN_SYSTEMNAME = "SystemName";
	public final static String CPN_CREATIONCLASSNAME = "CreationClassName";
	public final static String CPN_NAME = "Name";
	public final static String CPN_IPV4ADDRESS = "IPv4Address";
	public final static String CPN_IPV6ADDRESS = "IPv6Address";
	public final static String CPN_PROTOCOLIFTYPE = "ProtocolIFType";
	public final static String CPN_HEALTHSTATE = "HealthState";
	public final static String CPN_OPERATIONALSTATUS = "OperationalStatus";
	public final static String CPN_SUBNETMASK = "SubnetMask";

	public final static String CMN_BROADCASTRESET = "BroadcastReset";
	public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";

	/**
	 * These three parameter names belong to RequestStateChange only, and no parameters are listed
	 * for BroadcastReset.
	 */
	public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
	public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";
	public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
