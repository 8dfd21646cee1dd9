/*
 * Declares a dependency association from the storage hardware ID management service (Antecedent)
 * to each storage hardware ID collection (Dependent).
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class SHIDCollectionManagementServiceDependencyProvider extends BaseAssociationProvider{
    /**
     * No pair test is overridden here, so which pairs are linked is left to
     * BaseAssociationProvider.
     */
    public SHIDCollectionManagementServiceDependencyProvider() {
        super("SELSARIO_StorageHardwareIDManagementService",
                "SELSARIO_StorageHardwareIDCollection",
                "Antecedent",
                "Dependent",
                StorageHardwareIDManagementServiceProvider.class,
                StorageHardwareIDCollectionProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_SHIDCollectionManagementServiceDependency";
    }
}
