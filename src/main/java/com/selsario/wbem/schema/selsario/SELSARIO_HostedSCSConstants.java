/*
 * Names the SELSARIO_HostedSCS association between a SELSARIO_Array antecedent and its
 * SELSARIO_StorageConfigurationService dependent, together with the Antecedent and Dependent
 * reference names.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedServiceConstants;

public class SELSARIO_HostedSCSConstants extends CIM_HostedServiceConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedSCS";

	public final static String CCN_DEPENDENT = "SELSARIO_StorageConfigurationService";
	public final static String CCN_ANTECEDENT = "SELSARIO_Array";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
