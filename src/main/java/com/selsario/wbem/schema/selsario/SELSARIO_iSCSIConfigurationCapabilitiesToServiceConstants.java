/*
 * Names the association that links SELSARIO_iSCSIConfigurationCapabilities to
 * SELSARIO_iSCSIConfigurationService. The CCN_ fields give the class at each end, and the CPN_
 * fields name the reference properties that point at them.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

public class SELSARIO_iSCSIConfigurationCapabilitiesToServiceConstants extends CIM_ElementCapabilitiesConstants
{
	public final static String CCN_NAME = "SELSARIO_iSCSIConfigurationCapabilitiesToService";

	public final static String CCN_CAPABILITIES = "SELSARIO_iSCSIConfigurationCapabilities";
	public final static String CCN_MANAGEDELEMENT = "SELSARIO_iSCSIConfigurationService";

	public final static String CPN_MANAGEDELEMENT = "ManagedElement";
	public final static String CPN_CAPABILITIES = "Capabilities";
}
