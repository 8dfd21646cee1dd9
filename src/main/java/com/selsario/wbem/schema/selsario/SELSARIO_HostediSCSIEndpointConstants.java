/*
 * Names the SELSARIO_HostediSCSIEndpoint association between a SELSARIO_Controller antecedent and
 * a SELSARIO_iSCSIProtocolEndpoint dependent, with the two reference property names.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

public class SELSARIO_HostediSCSIEndpointConstants extends
		CIM_HostedAccessPointConstants
{
	public final static String CCN_NAME = "SELSARIO_HostediSCSIEndpoint";

	public final static String CCN_DEPENDENT = "SELSARIO_iSCSIProtocolEndpoint";
	/**
	 * The antecedent is the controller, not the array, as for the other protocol endpoints.
	 */
	public final static String CCN_ANTECEDENT = "SELSARIO_Controller";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
