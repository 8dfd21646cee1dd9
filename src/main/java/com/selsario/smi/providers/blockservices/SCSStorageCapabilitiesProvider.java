/*
 * Defines the association class SELSARIO_SCSStorageCapabilities, which links
 * SELSARIO_StorageConfigurationService to SELSARIO_StorageCapabilities; all of its behaviour comes
 * from BaseAssociationProvider.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class SCSStorageCapabilitiesProvider extends BaseAssociationProvider {

	public SCSStorageCapabilitiesProvider() {
		// The two class names, the strings ManagedElement and Capabilities, and the two provider
		// classes are given in matching order.
		super("SELSARIO_StorageConfigurationService", "SELSARIO_StorageCapabilities",
				"ManagedElement","Capabilities", StorageConfigurationServiceProvider.class,
				StorageCapabilitiesProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_SCSStorageCapabilities";
	}
}
