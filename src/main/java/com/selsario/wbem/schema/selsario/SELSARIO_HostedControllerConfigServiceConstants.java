package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedServiceConstants;

public class SELSARIO_HostedControllerConfigServiceConstants extends
		CIM_HostedServiceConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedControllerConfigService";

	public final static String CCN_DEPENDENT = "SELSARIO_ControllerConfigurationService";
	/**
	 * Hosted by SELSARIO_Array. The FC, IP, SAS, TCP and iSCSI endpoint associations use
	 * SELSARIO_Controller instead.
	 */
	public final static String CCN_ANTECEDENT = "SELSARIO_Array";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
