package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

public class SELSARIO_HostedRemoteProtocolEndpointConstants extends
		CIM_HostedAccessPointConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedRemoteProtocolEndpoint";

	/**
	 * Has the same dependent and antecedent as SELSARIO_HostedRemoteServiceAccessPoint, so only
	 * CCN_NAME separates the two associations.
	 */
	public final static String CCN_DEPENDENT = "SELSARIO_RemoteServiceAccessPoint";
	public final static String CCN_ANTECEDENT = "SELSARIO_Array";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
