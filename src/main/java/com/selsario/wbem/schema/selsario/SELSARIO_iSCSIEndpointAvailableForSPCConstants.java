package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SAPAvailableForElementConstants;

public class SELSARIO_iSCSIEndpointAvailableForSPCConstants extends CIM_SAPAvailableForElementConstants
{
	public final static String CCN_NAME = "SELSARIO_iSCSIEndpointAvailableForSPC";

	/**
	 * The managed element here is SELSARIO_SCSIProtocolController, not SELSARIO_iSCSINode. The
	 * node-to-endpoint link is the separate EndpointAvailableForNode association.
	 */
	public final static String CCN_MANAGEDELEMENT = "SELSARIO_SCSIProtocolController";
	public final static String CCN_AVAILABLESAP = "SELSARIO_iSCSIProtocolEndpoint";

	public final static String CPN_AVAILABLESAP = "AvailableSAP";
	public final static String CPN_MANAGEDELEMENT = "ManagedElement";
}
