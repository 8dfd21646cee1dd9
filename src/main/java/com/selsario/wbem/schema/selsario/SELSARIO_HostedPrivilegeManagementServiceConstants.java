/*
 * Names the SELSARIO_HostedPrivilegeManagementService association, which links the SELSARIO_Array
 * antecedent to its SELSARIO_PrivilegeManagementService dependent, and the Antecedent and
 * Dependent property names used to follow it.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedServiceConstants;

public class SELSARIO_HostedPrivilegeManagementServiceConstants extends
		CIM_HostedServiceConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedPrivilegeManagementService";

	public final static String CCN_DEPENDENT = "SELSARIO_PrivilegeManagementService";
	public final static String CCN_ANTECEDENT = "SELSARIO_Array";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
