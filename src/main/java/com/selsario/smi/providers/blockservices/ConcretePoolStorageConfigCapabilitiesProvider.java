package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ConcretePoolStorageConfigCapabilitiesProvider extends BaseAssociationProvider {

	/**
	 * Links SELSARIO_ConcreteStoragePool in the ManagedElement role to
	 * SELSARIO_StorageConfigurationCapabilities in the Capabilities role. The provider classes are
	 * given in the same order.
	 */
	public ConcretePoolStorageConfigCapabilitiesProvider() {
		super("SELSARIO_ConcreteStoragePool", "SELSARIO_StorageConfigurationCapabilities", "ManagedElement", "Capabilities", 
		        ConcreteStoragePoolProvider.class, StorageConfigurationCapabilitiesProvider.class);
	}
	
    @Override
    protected String getClassName() {
        return "SELSARIO_ConcretePoolStorageConfigCapabilities";
    }    

}
