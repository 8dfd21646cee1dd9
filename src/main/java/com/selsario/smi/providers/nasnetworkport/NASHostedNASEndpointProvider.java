/*
 * Declares the association that hosts SELSARIO_NASEndpoint instances on a SELSARIO_Array, with the
 * array as Antecedent and the endpoint as Dependent. Each side is backed by its provider class.
 */
package com.selsario.smi.providers.nasnetworkport;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Instrumentation class for SELSARIO_Array to SELSARIO_NASEndpoint
 */
public class NASHostedNASEndpointProvider extends BaseAssociationProvider {
	public NASHostedNASEndpointProvider() {
		super("SELSARIO_Array", "SELSARIO_NASEndpoint", "Antecedent", "Dependent",
				ArrayProvider.class, NASEndpointProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_NASHostedNASEndpoint";
	}
}
