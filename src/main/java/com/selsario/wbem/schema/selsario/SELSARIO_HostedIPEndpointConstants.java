/*
 * Names the SELSARIO_HostedIPEndpoint association from a SELSARIO_Controller antecedent to an IP
 * protocol endpoint dependent, with its two reference property names.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

public class SELSARIO_HostedIPEndpointConstants extends
		CIM_HostedAccessPointConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedIPEndpoint";

	/**
	 * Must match SELSARIO_IPProtocolEndpointConstants.CCN_NAME, so keep the two strings in step.
	 */
	public final static String CCN_DEPENDENT = "SELSARIO_IPProtocolEndpoint";
	/**
	 * The antecedent is the controller, as in the other protocol endpoint associations.
	 */
	public final static String CCN_ANTECEDENT = "SELSARIO_Controller";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
