/*
 * Declares the association from the array (Antecedent) to its controller configuration service
 * (Dependent). The base class alone decides which pairs are linked.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class HostedControllerConfigServiceProvider extends BaseAssociationProvider {
	
	public HostedControllerConfigServiceProvider() {
		super("SELSARIO_Array", "SELSARIO_ControllerConfigurationService", "Antecedent", "Dependent",
				ArrayProvider.class, ControllerConfigurationServiceProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_HostedControllerConfigService";
	}
}
