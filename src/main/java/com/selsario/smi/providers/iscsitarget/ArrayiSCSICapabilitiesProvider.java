/*
 * Declares the SELSARIO_ArrayiSCSICapabilities association between SELSARIO_Array and
 * SELSARIO_iSCSICapabilities, with the roles ManagedElement and Capabilities, through
 * ArrayProvider and iSCSICapabilitiesProvider. Matching is left to BaseAssociationProvider.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayiSCSICapabilitiesProvider extends BaseAssociationProvider
{
	public ArrayiSCSICapabilitiesProvider()
	{
		super("SELSARIO_Array", "SELSARIO_iSCSICapabilities", "ManagedElement", "Capabilities", 
				ArrayProvider.class, iSCSICapabilitiesProvider.class);
	}

	/*
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
	@Override
	protected String getClassName()
	{
		return "SELSARIO_ArrayiSCSICapabilities";
	}
}
