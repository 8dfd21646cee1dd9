/*
 * Declares SELSARIO_HostedRemoteProtocolEndpoint, linking a SELSARIO_Array as Antecedent to a
 * SELSARIO_RemoteServiceAccessPoint as Dependent.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The HostedRemoteProtocolEndpoint provider 
 *
 */
public class HostedRemoteProtocolEndpointProvider extends BaseAssociationProvider
{
	/**
	 * Constructor
	 */
	public HostedRemoteProtocolEndpointProvider()
	{
		// Arguments pair by position: the first class name, role and provider class describe one
		// end, the second ones the other.
		super("SELSARIO_Array", 
			  "SELSARIO_RemoteServiceAccessPoint", 
			  "Antecedent", 
			  "Dependent", 
			  ArrayProvider.class, 
			  RemoteServiceAccessPointProvider.class);
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_HostedRemoteProtocolEndpoint";
	}
}
