/*
 * Declares the association that binds a SELSARIO_TCPProtocolEndpoint, passed first as Antecedent,
 * to a SELSARIO_NASEndpoint as Dependent. Each side's provider class goes to
 * BaseAssociationProvider, and instances are named SELSARIO_NASEndpointBindsToTCP.
 */
package com.selsario.smi.providers.nasnetworkport;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.iscsitarget.TCPProtocolEndpointProvider;

/**
 * Instrumentation class for SELSARIO_NASEndpoint to TCPProtocolEndpoint
 */
public class NASEndpointBindsToTCPProvider extends BaseAssociationProvider {
	public NASEndpointBindsToTCPProvider() {
		super("SELSARIO_TCPProtocolEndpoint", "SELSARIO_NASEndpoint", "Antecedent", "Dependent",
				TCPProtocolEndpointProvider.class, NASEndpointProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_NASEndpointBindsToTCP";
	}
}
