/*
 * Declares SELSARIO_RSAffectsReplicationEntity, with a replication service as AffectingElement and
 * a replication entity as AffectedElement.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The RSAffectsReplicationEntity provider 
 *
 */
public class RSAffectsReplicationEntityProvider extends BaseAssociationProvider {
	
	/**
	 * Constructor
	 */
	public RSAffectsReplicationEntityProvider() {
		
		// Class names, role names and provider classes line up by position, first for the service
		// end, second for the entity end.
		super("SELSARIO_ReplicationService", 
			  "SELSARIO_ReplicationEntity", 
			  "AffectingElement", 
			  "AffectedElement", 
			  ReplicationServiceProvider.class, 
			  ReplicationEntityProvider.class);
		
	}
	
	protected String getClassName() {
		
		return "SELSARIO_RSAffectsReplicationEntity";
		
	}
	
}
