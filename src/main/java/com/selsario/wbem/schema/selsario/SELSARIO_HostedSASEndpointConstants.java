package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

public class SELSARIO_HostedSASEndpointConstants extends CIM_HostedAccessPointConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedSASEndpoint";

	public final static String CCN_DEPENDENT = "SELSARIO_SASProtocolEndpoint";
	/**
	 * Like the FC, IP, TCP and iSCSI endpoint associations, this one hangs off SELSARIO_Controller.
	 */
	public final static String CCN_ANTECEDENT = "SELSARIO_Controller";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
