/*
 * Declares the association between the primordial storage pool and the storage configuration
 * capabilities classes, with the ManagedElement and Capabilities roles, and leaves the work to the
 * base association provider.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class PrimordialPoolStorageConfigCapabilitiesProvider extends BaseAssociationProvider{ 
    
    public PrimordialPoolStorageConfigCapabilitiesProvider()
    {
        super("SELSARIO_PrimordialStoragePool", 
            "SELSARIO_StorageConfigurationCapabilities",
            "ManagedElement", "Capabilities", 
            PrimordialStoragePoolProvider.class,
            StorageConfigurationCapabilitiesProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_PrimordialPoolStorageConfigCapabilities";
    }
}
