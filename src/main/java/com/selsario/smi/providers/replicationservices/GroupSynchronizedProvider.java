/*
 * Declares the SELSARIO_GroupSynchronized association, whose two ends are both
 * SELSARIO_ReplicationGroup instances served by ReplicationGroupProvider.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

import java.util.ArrayList;

import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The GroupSynchronized provider 
 *
 */
public class GroupSynchronizedProvider extends BaseAssociationProvider
{
	/**
	 * Constructor
	 */
	public GroupSynchronizedProvider()
	{
		// Both class names and both provider classes are identical, so only the SystemElement and
		// SyncedElement role names tell the two ends apart.
		super("SELSARIO_ReplicationGroup", 
			  "SELSARIO_ReplicationGroup", 
			  "SystemElement", 
			  "SyncedElement", 
			  ReplicationGroupProvider.class, 
			  ReplicationGroupProvider.class);
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_GroupSynchronized";
	}

	@Override
	public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> props) throws WBEMException
	{
		// no additional association properties
	}
}
