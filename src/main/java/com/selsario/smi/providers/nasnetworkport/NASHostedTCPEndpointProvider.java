/*
 * Declares the association that hosts SELSARIO_TCPProtocolEndpoint instances on a SELSARIO_Array,
 * with the array as Antecedent and the endpoint as Dependent. Each side is backed by its provider
 * class, and instances are named SELSARIO_NASHostedTCPEndpoint.
 */
package com.selsario.smi.providers.nasnetworkport;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.iscsitarget.TCPProtocolEndpointProvider;

/**
 * Instrumentation class for SELSARIO_Array to SELSARIO_TCPProtocolEndpoint
 */
public class NASHostedTCPEndpointProvider extends BaseAssociationProvider {
	public NASHostedTCPEndpointProvider() {
		super("SELSARIO_Array", "SELSARIO_TCPProtocolEndpoint", "Antecedent", "Dependent",
				ArrayProvider.class, TCPProtocolEndpointProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_NASHostedTCPEndpoint";
	}
}
