/*
 * Names the SELSARIO_HostediSCSIConfigurationService association, which links a SELSARIO_Array
 * antecedent to its SELSARIO_iSCSIConfigurationService dependent, and gives the reference property
 * name for each end.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedServiceConstants;

public class SELSARIO_HostediSCSIConfigurationServiceConstants extends
		CIM_HostedServiceConstants
{
	public final static String CCN_NAME = "SELSARIO_HostediSCSIConfigurationService";

	public final static String CCN_DEPENDENT = "SELSARIO_iSCSIConfigurationService";
	public final static String CCN_ANTECEDENT = "SELSARIO_Array";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
