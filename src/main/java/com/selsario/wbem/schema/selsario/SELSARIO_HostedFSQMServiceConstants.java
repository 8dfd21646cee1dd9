/*
 * Names the SELSARIO_HostedFSQMService association, which ties a SELSARIO_FSQuotaManagementService
 * dependent to the SELSARIO_Array that hosts it, together with its Antecedent and Dependent
 * reference names.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedServiceConstants;

public class SELSARIO_HostedFSQMServiceConstants extends
		CIM_HostedServiceConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedFSQMService";

	public final static String CCN_DEPENDENT = "SELSARIO_FSQuotaManagementService";
	public final static String CCN_ANTECEDENT = "SELSARIO_Array";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
