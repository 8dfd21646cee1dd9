/*
 * Names an association class and pairs its Antecedent and Dependent roles with end classes; the
 * dependent end matches the protocol service class name declared elsewhere in this package.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedServiceConstants;

public class SELSARIO_WSManagementProtocolServiceForSystemConstants extends CIM_HostedServiceConstants {

	public SELSARIO_WSManagementProtocolServiceForSystemConstants()
	{
	}

	public static final String	CCN_NAME = "SELSARIO_WSManagementProtocolServiceForSystem";
	public static final String	CCN_DEPENDENT = "SELSARIO_WSManagementProtocolService";
	public static final String	CCN_ANTECEDENT = "SELSARIO_WBEMServerSystem";

	public static final String	CPN_ANTECEDENT = "Antecedent";
	public static final String	CPN_DEPENDENT = "Dependent";
}
