/*
 * Declares the association that hosts SELSARIO_IPProtocolEndpoint instances on a SELSARIO_Array,
 * with the array as Antecedent and the endpoint as Dependent. Each side is backed by its provider
 * class, and instances are named SELSARIO_NASHostedIPEndpoint.
 */
package com.selsario.smi.providers.nasnetworkport;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.iscsitarget.IPProtocolEndpointProvider;

/**
 * Instrumentation class for SELSARIO_Array to SELSARIO_IPProtocolEndpoint
 */
public class NASHostedIPEndpointProvider extends BaseAssociationProvider {
	public NASHostedIPEndpointProvider() {
		super("SELSARIO_Array", "SELSARIO_IPProtocolEndpoint", "Antecedent", "Dependent",
				ArrayProvider.class, IPProtocolEndpointProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_NASHostedIPEndpoint";
	}
}
