/*
 * Declares SELSARIO_OrderedVolumeInReplicationGroup, making a replication group the Collection and
 * a storage volume, served from the block services package, its Member.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.blockservices.StorageVolumeProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

import java.util.ArrayList;

import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class OrderedVolumeInReplicationGroupProvider extends BaseAssociationProvider
{
	public OrderedVolumeInReplicationGroupProvider()
	{
		// The Collection end is resolved through ReplicationGroupProvider and the Member end
		// through StorageVolumeProvider, matched by position.
		super("SELSARIO_ReplicationGroup", 
			  "SELSARIO_StorageVolume", 
			  "Collection", 
			  "Member", 
			  ReplicationGroupProvider.class, 
			  StorageVolumeProvider.class);
	}

	@Override
	protected String getClassName()
	{
		return "SELSARIO_OrderedVolumeInReplicationGroup";
	}

	/**
	 * Adds nothing to the list, so the association carries no extra properties of its own.
	 */
	@Override
	public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> props) throws WBEMException
	{
		// no additional association properties
	}
}
