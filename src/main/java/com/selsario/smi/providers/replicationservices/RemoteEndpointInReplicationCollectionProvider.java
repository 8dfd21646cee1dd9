/*
 * Declares SELSARIO_RemoteEndpointInReplicationCollection, making a remote replication collection
 * the Collection and a remote protocol endpoint its Member.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The RemoteEndpointInReplicationCollection provider 
 *
 */
public class RemoteEndpointInReplicationCollectionProvider extends BaseAssociationProvider {
        
        /**
         * Constructor
         */
        public RemoteEndpointInReplicationCollectionProvider() {

            // The Collection end comes from RemoteReplicationCollectionProvider and the Member end
            // from RemoteProtocolEndpointProvider, paired by position.
            super("SELSARIO_RemoteReplicationCollection",
                    "SELSARIO_RemoteProtocolEndpoint",
                    "Collection",
                    "Member",
                    RemoteReplicationCollectionProvider.class,
                    RemoteProtocolEndpointProvider.class);

        }

        @Override
        protected String getClassName() {
            return "SELSARIO_RemoteEndpointInReplicationCollection";
        }
}
