package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association from SELSARIO_Array (GroupComponent) to SELSARIO_PrimordialStoragePool (PartComponent).
 * All behaviour comes from the base class.
 */
public class HostedPrimordialPoolProvider extends BaseAssociationProvider 
{
	public HostedPrimordialPoolProvider()
	{
		super("SELSARIO_Array", "SELSARIO_PrimordialStoragePool", "GroupComponent", "PartComponent", 
				ArrayProvider.class, PrimordialStoragePoolProvider.class);
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_HostedPrimordialPool";
	}
}
