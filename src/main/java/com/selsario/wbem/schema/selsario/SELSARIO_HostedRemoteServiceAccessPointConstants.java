package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

public class SELSARIO_HostedRemoteServiceAccessPointConstants extends
                                                CIM_HostedAccessPointConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedRemoteServiceAccessPoint";

	/**
	 * Shares both end classes with SELSARIO_HostedRemoteProtocolEndpoint. Tell the two apart by
	 * CCN_NAME, not by end class.
	 */
	public final static String CCN_DEPENDENT = "SELSARIO_RemoteServiceAccessPoint";
	public final static String CCN_ANTECEDENT = "SELSARIO_Array";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
