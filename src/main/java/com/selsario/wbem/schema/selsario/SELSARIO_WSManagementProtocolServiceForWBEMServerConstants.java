/*
 * Names a service-to-service dependency association whose Dependent end is the protocol service
 * class and whose Antecedent end is a server class, with the two role names as property constants.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ServiceServiceDependencyConstants;

public class SELSARIO_WSManagementProtocolServiceForWBEMServerConstants extends CIM_ServiceServiceDependencyConstants {

	public SELSARIO_WSManagementProtocolServiceForWBEMServerConstants()
	{
	}

	public static final String	CCN_NAME = "SELSARIO_WSManagementProtocolServiceForWBEMServer";
	public static final String	CCN_DEPENDENT = "SELSARIO_WSManagementProtocolService";
	public static final String	CCN_ANTECEDENT = "SELSARIO_WBEMServer";

	public static final String	CPN_ANTECEDENT = "Antecedent";
	public static final String	CPN_DEPENDENT = "Dependent";
}
