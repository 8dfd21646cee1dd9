/*
 * Declares SELSARIO_OrderedReplicationEntityInReplicationGroup, making a replication group the
 * Collection and a replication entity its Member.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

import java.util.ArrayList;

import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class OrderedReplicationEntityInReplicationGroupProvider extends BaseAssociationProvider
{
	public OrderedReplicationEntityInReplicationGroupProvider()
	{
		// The group end comes from ReplicationGroupProvider and the entity end from
		// ReplicationEntityProvider, paired by argument position.
		super("SELSARIO_ReplicationGroup", 
			  "SELSARIO_ReplicationEntity", 
			  "Collection", 
			  "Member", 
			  ReplicationGroupProvider.class, 
			  ReplicationEntityProvider.class);
	}

	@Override
	protected String getClassName()
	{
		return "SELSARIO_OrderedReplicationEntityInReplicationGroup";
	}

	/**
	 * Leaves the list untouched, so this association adds no properties of its own.
	 */
	@Override
	public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> props) throws WBEMException
	{
		// no additional association properties
	}
}
