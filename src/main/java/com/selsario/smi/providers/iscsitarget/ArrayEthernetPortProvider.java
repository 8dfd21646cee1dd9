/*
 * Declares the SELSARIO_ArrayEthernetPort association between SELSARIO_Array and
 * SELSARIO_EthernetPort, with the roles GroupComponent and PartComponent, through ArrayProvider
 * and EthernetPortProvider. All instance matching is left to BaseAssociationProvider.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayEthernetPortProvider extends BaseAssociationProvider
{
	public ArrayEthernetPortProvider()
	{
	    super("SELSARIO_Array", "SELSARIO_EthernetPort", "GroupComponent", "PartComponent", ArrayProvider.class,
	            EthernetPortProvider.class);
	}

	/*
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
	@Override
	protected String getClassName()
	{
		return "SELSARIO_ArrayEthernetPort";
	}
}
