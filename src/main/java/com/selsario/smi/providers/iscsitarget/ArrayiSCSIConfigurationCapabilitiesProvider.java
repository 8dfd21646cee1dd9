/*
 * Declares the SELSARIO_ArrayiSCSIConfigurationCapabilities association between SELSARIO_Array and
 * SELSARIO_iSCSIConfigurationCapabilities, with the roles ManagedElement and Capabilities, through
 * ArrayProvider and iSCSIConfigurationCapabilitiesProvider. No matching rule of its own is added;
 * BaseAssociationProvider decides.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayiSCSIConfigurationCapabilitiesProvider extends BaseAssociationProvider
{
	public ArrayiSCSIConfigurationCapabilitiesProvider()
	{
		super("SELSARIO_Array", "SELSARIO_iSCSIConfigurationCapabilities", "ManagedElement", "Capabilities", 
				ArrayProvider.class, iSCSIConfigurationCapabilitiesProvider.class);
	}

	/*
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
	@Override
	protected String getClassName()
	{
		return "SELSARIO_ArrayiSCSIConfigurationCapabilities";
	}
}
