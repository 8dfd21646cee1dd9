package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * StorageHardwareIDToSettingProvider
 */
public class StorageHardwareIDToSettingProvider extends BaseAssociationProvider {

    /**
     * Constructor
     */
    public StorageHardwareIDToSettingProvider() {
        // SELSARIO_StorageHardwareID takes the ManagedElement role and
        // SELSARIO_StorageClientSettingData the SettingData role. Names, roles and provider classes
        // pair up by position.
        super("SELSARIO_StorageHardwareID", "SELSARIO_StorageClientSettingData",
            "ManagedElement", "SettingData",
            StorageHardwareIDProvider.class,
            StorageClientSettingDataProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_StorageHardwareIDToSetting";
    }
}
