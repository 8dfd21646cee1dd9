/*
 * Declares the SELSARIO_ReplicaPoolForReplicationEntity association by passing the base class its
 * two end classes, their roles (the entity as Antecedent, the pool as Dependent) and the provider
 * class for each end, all in matching order.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.blockservices.ConcreteStoragePoolProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/// <summary>
/// Provides association between a ReplicationEntity and a ConcreteStoragePool
/// </summary>
public class ReplicaPoolForReplicationEntityProvider extends BaseAssociationProvider {

    
     public ReplicaPoolForReplicationEntityProvider() {
        super("SELSARIO_ReplicationEntity",
                "SELSARIO_ConcreteStoragePool",
                "Antecedent",
                "Dependent",
                ReplicationEntityProvider.class,
                ConcreteStoragePoolProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_ReplicaPoolForReplicationEntity";
    }
    
}
