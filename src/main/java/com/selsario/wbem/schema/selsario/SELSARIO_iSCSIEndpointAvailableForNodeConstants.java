/*
 * Names the association from SELSARIO_iSCSINode as ManagedElement to
 * SELSARIO_iSCSIProtocolEndpoint as AvailableSAP. Both end class names repeat, as literals, the
 * CCN_NAME values of those classes' constant holders.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SAPAvailableForElementConstants;

public class SELSARIO_iSCSIEndpointAvailableForNodeConstants extends CIM_SAPAvailableForElementConstants
{
	public final static String CCN_NAME = "SELSARIO_iSCSIEndpointAvailableForNode";

	public final static String CCN_MANAGEDELEMENT = "SELSARIO_iSCSINode";
	public final static String CCN_AVAILABLESAP = "SELSARIO_iSCSIProtocolEndpoint";

	public final static String CPN_AVAILABLESAP = "AvailableSAP";
	public final static String CPN_MANAGEDELEMENT = "ManagedElement";
}
