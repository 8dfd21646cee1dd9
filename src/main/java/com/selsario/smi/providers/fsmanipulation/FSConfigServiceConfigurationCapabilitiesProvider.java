/*
 * Reuses the generic association logic, passing the ManagedElement and Capabilities role names and
 * the two provider classes in the same order as the linked class names; getClassName names the
 * association class.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Links SELSARIO_FSConfigService to SELSARIO_FSConfigServiceCapabilities.
 */
public class FSConfigServiceConfigurationCapabilitiesProvider extends BaseAssociationProvider {

	public FSConfigServiceConfigurationCapabilitiesProvider() {
		
		super("SELSARIO_FSConfigService", "SELSARIO_FSConfigServiceCapabilities","ManagedElement", "Capabilities", FSConfigServiceProvider.class, FSConfigServiceCapabilitiesProvider.class);
		
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_FSConfigServiceConfigurationCapabilities";
	}

}
