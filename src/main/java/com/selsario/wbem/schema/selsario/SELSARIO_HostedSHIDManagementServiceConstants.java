package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedServiceConstants;

public class SELSARIO_HostedSHIDManagementServiceConstants extends
		CIM_HostedServiceConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedSHIDManagementService";

	/**
	 * Its antecedent matches the one in SELSARIO_HostedSHIDCollection. Both expect the array class
	 * string SELSARIO_Array.
	 */
	public final static String CCN_DEPENDENT = "SELSARIO_StorageHardwareIDManagementService";
	public final static String CCN_ANTECEDENT = "SELSARIO_Array";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
