/*
 * Defines the association class SELSARIO_SCSStorageConfigCapabilities, which links
 * SELSARIO_StorageConfigurationService to SELSARIO_StorageConfigurationCapabilities; all of its
 * behaviour comes from BaseAssociationProvider.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class SCSStorageConfigCapabilitiesProvider extends BaseAssociationProvider {

	public SCSStorageConfigCapabilitiesProvider() {
		// The arguments follow the same order as the sibling association, with the configuration
		// capabilities class and its provider in the second place.
		super("SELSARIO_StorageConfigurationService", "SELSARIO_StorageConfigurationCapabilities",
				"ManagedElement", "Capabilities", StorageConfigurationServiceProvider.class,
				StorageConfigurationCapabilitiesProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_SCSStorageConfigCapabilities";
	}
}
