/*
 * Declares the SELSARIO_EthernetPortiSCSIImplementation association of SELSARIO_EthernetPort with
 * SELSARIO_iSCSIProtocolEndpoint, with the roles Antecedent and Dependent, via
 * EthernetPortProvider and iSCSIProtocolEndpointProvider. It adds no matching rule of its own.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class EthernetPortiSCSIImplementationProvider extends BaseAssociationProvider {
	public EthernetPortiSCSIImplementationProvider() {
		super("SELSARIO_EthernetPort", "SELSARIO_iSCSIProtocolEndpoint", "Antecedent", "Dependent", 
				EthernetPortProvider.class, iSCSIProtocolEndpointProvider.class);
	}
	@Override
	protected String getClassName() {
		return "SELSARIO_EthernetPortiSCSIImplementation";
	}
}
