package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedCollectionConstants;

public class SELSARIO_HostediSCSIPortalGroupConstants extends
		CIM_HostedCollectionConstants
{
	public final static String CCN_NAME = "SELSARIO_HostediSCSIPortalGroup";

	/**
	 * A collection hosted by SELSARIO_Controller, whereas the other hosted collections shown use
	 * SELSARIO_Array.
	 */
	public final static String CCN_DEPENDENT = "SELSARIO_iSCSIPortalGroup";
	public final static String CCN_ANTECEDENT = "SELSARIO_Controller";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
