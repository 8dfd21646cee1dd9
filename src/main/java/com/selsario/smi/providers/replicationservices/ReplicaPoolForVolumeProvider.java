package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.blockservices.ConcreteStoragePoolProvider;
import com.selsario.smi.providers.blockservices.StorageVolumeProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/// <summary>
/// Provides association between a StorageVolume and a ConcreteStoragePool in which that StorageVolume can be replicated
/// </summary>
public class ReplicaPoolForVolumeProvider extends BaseAssociationProvider {

    
     /**
      * The volume is the Antecedent and the pool the Dependent. Class names, roles and provider
      * classes must stay in the same side order or the two ends mismatch.
      */
     public ReplicaPoolForVolumeProvider() {
        super("SELSARIO_StorageVolume",
                "SELSARIO_ConcreteStoragePool",
                "Antecedent",
                "Dependent",
                StorageVolumeProvider.class,
                ConcreteStoragePoolProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_ReplicaPoolForVolume";
    }
    
}
