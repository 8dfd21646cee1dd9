/*
 * Names the SELSARIO_HostedReplicationGroup association and wires its Antecedent role to
 * ArrayProvider and its Dependent role to ReplicationGroupProvider.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The Hosted Replication Group Provider
 * 
 * This associates the Array to the Replication Group.
 *
 */
public class HostedReplicationGroupProvider extends BaseAssociationProvider {
    
    public HostedReplicationGroupProvider() {
        
        // Order matters: each class name, role name and provider class lines up with its
        // counterpart in the same position.
        super("SELSARIO_Array", 
              "SELSARIO_ReplicationGroup", 
              "Antecedent", 
              "Dependent", 
              ArrayProvider.class, 
              ReplicationGroupProvider.class);
        
    }
    
    /**
     * Supplies the association's own class name; the endpoint class names come only from the
     * constructor.
     */
    protected String getClassName() {
        
        return "SELSARIO_HostedReplicationGroup";
        
    }

}
