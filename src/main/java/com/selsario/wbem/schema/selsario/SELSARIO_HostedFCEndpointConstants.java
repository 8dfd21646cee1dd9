/*
 * Names the SELSARIO_HostedFCEndpoint association between a SELSARIO_Controller antecedent and a
 * SELSARIO_FCProtocolEndpoint dependent, plus its two reference property names.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedAccessPointConstants;

public class SELSARIO_HostedFCEndpointConstants extends CIM_HostedAccessPointConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedFCEndpoint";

	public final static String CCN_DEPENDENT = "SELSARIO_FCProtocolEndpoint";
	/**
	 * The antecedent is SELSARIO_Controller, not SELSARIO_Array, unlike the hosted service
	 * associations.
	 */
	public final static String CCN_ANTECEDENT = "SELSARIO_Controller";

	/**
	 * These are the same role names that the other hosted endpoint and service associations use.
	 */
	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
