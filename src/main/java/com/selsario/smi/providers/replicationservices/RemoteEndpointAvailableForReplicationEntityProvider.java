/*
 * Declares SELSARIO_RemoteEndpointAvailableForReplicationEntity, with a remote protocol endpoint
 * as AvailableSAP and a replication entity as ManagedElement.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The RemoteEndpointAvailableForReplicationEntity provider 
 *
 */
public class RemoteEndpointAvailableForReplicationEntityProvider extends BaseAssociationProvider
{
	/**
	 * Constructor
	 */
	public RemoteEndpointAvailableForReplicationEntityProvider()
	{
		// The endpoint end uses RemoteProtocolEndpointProvider and the entity end
		// ReplicationEntityProvider, paired by argument position.
		super("SELSARIO_RemoteProtocolEndpoint", 
			  "SELSARIO_ReplicationEntity", 
			  "AvailableSAP", 
			  "ManagedElement", 
			  RemoteProtocolEndpointProvider.class, 
			  ReplicationEntityProvider.class);
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_RemoteEndpointAvailableForReplicationEntity";
	}
}
