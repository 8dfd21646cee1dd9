/*
 * Declares a dependency association from the storage hardware ID management service (Antecedent)
 * to each storage hardware ID (Dependent).
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class SHIDManagementServiceDependencyProvider extends BaseAssociationProvider{
    /**
     * No pair test is overridden here, so pair selection is left to BaseAssociationProvider.
     */
    public SHIDManagementServiceDependencyProvider() {
        super("SELSARIO_StorageHardwareIDManagementService",
                "SELSARIO_StorageHardwareID",
                "Antecedent",
                "Dependent",
                StorageHardwareIDManagementServiceProvider.class,
                StorageHardwareIDProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_SHIDManagementServiceDependency";
    }
}
