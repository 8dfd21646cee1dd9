/*
 * Declares SELSARIO_RemoteEndpointAvailableForVolume, with a remote protocol endpoint as
 * AvailableSAP and a storage volume as ManagedElement.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.blockservices.StorageVolumeProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The RemoteEndpointAvailableForVolume provider 
 *
 */
public class RemoteEndpointAvailableForVolumeProvider extends BaseAssociationProvider
{
	/**
	 * Constructor
	 */
	public RemoteEndpointAvailableForVolumeProvider()
	{
		// Positionally paired: RemoteProtocolEndpointProvider serves the AvailableSAP end,
		// StorageVolumeProvider from block services the ManagedElement end.
		super("SELSARIO_RemoteProtocolEndpoint", 
			  "SELSARIO_StorageVolume", 
			  "AvailableSAP", 
			  "ManagedElement", 
			  RemoteProtocolEndpointProvider.class, 
			  StorageVolumeProvider.class);
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_RemoteEndpointAvailableForVolume";
	}
}
