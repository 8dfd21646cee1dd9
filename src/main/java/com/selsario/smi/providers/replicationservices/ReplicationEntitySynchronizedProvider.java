package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

import java.util.ArrayList;

import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ReplicationEntitySynchronizedProvider extends BaseAssociationProvider {

    
     public ReplicationEntitySynchronizedProvider() {
        // Both ends are SELSARIO_ReplicationEntity served by the same provider. Only the role names
        // SystemElement and SyncedElement tell them apart.
        super("SELSARIO_ReplicationEntity",
                "SELSARIO_ReplicationEntity",
                "SystemElement",
                "SyncedElement",
                ReplicationEntityProvider.class,
                ReplicationEntityProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_ReplicationEntitySynchronized";
    }

    /**
     * Adds no properties beyond those the base class builds.
     */
    @Override
    public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> properties) throws WBEMException {
    }

}
