/*
 * Declares SELSARIO_RSAffectsRemoteReplicationCollection, with a replication service as
 * AffectingElement and a remote replication collection as AffectedElement.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The RSAffectsRemoteReplicationCollection provider 
 *
 */
public class RSAffectsRemoteReplicationCollectionProvider extends BaseAssociationProvider
{
	/**
	 * Constructor
	 */
	public RSAffectsRemoteReplicationCollectionProvider()
	{
		// The service end uses ReplicationServiceProvider and the collection end
		// RemoteReplicationCollectionProvider, paired by position.
		super("SELSARIO_ReplicationService", 
			  "SELSARIO_RemoteReplicationCollection", 
			  "AffectingElement", 
			  "AffectedElement", 
			  ReplicationServiceProvider.class, 
			  RemoteReplicationCollectionProvider.class);
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_RSAffectsRemoteReplicationCollection";
	}
}
