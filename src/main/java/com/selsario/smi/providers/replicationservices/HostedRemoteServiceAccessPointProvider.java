/*
 * Declares SELSARIO_HostedRemoteServiceAccessPoint, tying an array in the Antecedent role to a
 * remote service access point in the Dependent role.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The HostedRemoteServiceAccessPoint provider 
 *
 */
public class HostedRemoteServiceAccessPointProvider extends BaseAssociationProvider
{
	/**
	 * Constructor
	 */
	public HostedRemoteServiceAccessPointProvider()
	{
		// Arguments pair by position, so ArrayProvider serves the Antecedent end and
		// RemoteServiceAccessPointProvider the Dependent end.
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
		return "SELSARIO_HostedRemoteServiceAccessPoint";
	}
}
