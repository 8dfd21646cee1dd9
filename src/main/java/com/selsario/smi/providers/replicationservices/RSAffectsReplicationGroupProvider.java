/*
 * Declares SELSARIO_RSAffectsReplicationGroup, with a replication service as AffectingElement and
 * a replication group as AffectedElement.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The RSAffectsReplicationGroup provider 
 *
 */
public class RSAffectsReplicationGroupProvider extends BaseAssociationProvider
{
	/**
	 * Constructor
	 */
	public RSAffectsReplicationGroupProvider()
	{
		// Positionally paired: ReplicationServiceProvider serves the affecting end,
		// ReplicationGroupProvider the affected end.
		super("SELSARIO_ReplicationService", 
			  "SELSARIO_ReplicationGroup", 
			  "AffectingElement", 
			  "AffectedElement", 
			  ReplicationServiceProvider.class, 
			  ReplicationGroupProvider.class);
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_RSAffectsReplicationGroup";
	}
}
