/*
 * Declares the SELSARIO_ArrayHostediSCSIPortalGroup association between SELSARIO_Array and
 * SELSARIO_iSCSIPortalGroup, with the roles Antecedent and Dependent, through ArrayProvider and
 * iSCSIPortalGroupProvider. Matching is left wholly to BaseAssociationProvider.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayHostediSCSIPortalGroupProvider extends BaseAssociationProvider
{
	public ArrayHostediSCSIPortalGroupProvider() 
	{
		super("SELSARIO_Array", "SELSARIO_iSCSIPortalGroup","Antecedent","Dependent", ArrayProvider.class, iSCSIPortalGroupProvider.class);
	}

	/*
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
	@Override
	protected String getClassName()
	{
		return "SELSARIO_ArrayHostediSCSIPortalGroup";
	}
}
