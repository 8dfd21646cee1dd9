package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association from SELSARIO_Array (GroupComponent) to SELSARIO_ConcreteStoragePool (PartComponent).
 * All behaviour comes from the base class.
 */
public class HostedConcretePoolProvider extends BaseAssociationProvider 
{
	public HostedConcretePoolProvider()
	{
		super("SELSARIO_Array", "SELSARIO_ConcreteStoragePool", "GroupComponent", "PartComponent", 
				ArrayProvider.class, ConcreteStoragePoolProvider.class);
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_HostedConcretePool";
	}
}
