/*
 * Declares the SELSARIO_ArrayiSCSINode association of SELSARIO_Array with SELSARIO_iSCSINode, with
 * the roles GroupComponent and PartComponent, via ArrayProvider and iSCSINodeProvider. It adds no
 * matching rule of its own.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayiSCSINodeProvider extends BaseAssociationProvider
{
	public ArrayiSCSINodeProvider()
	{
		super("SELSARIO_Array", "SELSARIO_iSCSINode", "GroupComponent", "PartComponent", ArrayProvider.class,
				iSCSINodeProvider.class);
	}

	@Override
	protected String getClassName()
	{
		return "SELSARIO_ArrayiSCSINode";
	}
}
