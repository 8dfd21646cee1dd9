package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association from SELSARIO_Array (Antecedent) to SELSARIO_StorageConfigurationService (Dependent).
 * All behaviour comes from the base class.
 */
public class HostedSCSProvider extends BaseAssociationProvider 
{
	public HostedSCSProvider()
	{
		super("SELSARIO_Array", "SELSARIO_StorageConfigurationService", "Antecedent", "Dependent", 
				ArrayProvider.class, StorageConfigurationServiceProvider.class);
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_HostedSCS";
	}
}
