package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The HostedRemoteReplicationCollection provider 
 *
 */
public class HostedRemoteReplicationCollectionProvider extends BaseAssociationProvider
{
	/**
	 * Constructor
	 */
	public HostedRemoteReplicationCollectionProvider()
	{
		// Pairs by position: SELSARIO_Array is the Antecedent via ArrayProvider, and the remote
		// replication collection is the Dependent via its own provider.
		super("SELSARIO_Array", 
			  "SELSARIO_RemoteReplicationCollection", 
			  "Antecedent", 
			  "Dependent", 
			  ArrayProvider.class, 
			  RemoteReplicationCollectionProvider.class);
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_HostedRemoteReplicationCollection";
	}
}
