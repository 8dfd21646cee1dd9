package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

public class SELSARIO_HostedTCPEndpointConstants extends CIM_HostedAccessPointConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedTCPEndpoint";

	public final static String CCN_DEPENDENT = "SELSARIO_TCPProtocolEndpoint";
	/**
	 * The antecedent is the controller class, whereas the service associations use SELSARIO_Array.
	 */
	public final static String CCN_ANTECEDENT = "SELSARIO_Controller";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
