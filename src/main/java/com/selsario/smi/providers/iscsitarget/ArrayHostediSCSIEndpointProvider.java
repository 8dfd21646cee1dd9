/*
 * Declares the SELSARIO_ArrayHostediSCSIEndpoint association between SELSARIO_Array and
 * SELSARIO_iSCSIProtocolEndpoint, with the roles Antecedent and Dependent, through ArrayProvider
 * and iSCSIProtocolEndpointProvider. Matching is left wholly to BaseAssociationProvider.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayHostediSCSIEndpointProvider extends BaseAssociationProvider
{
	public ArrayHostediSCSIEndpointProvider() 
	{
		super("SELSARIO_Array", "SELSARIO_iSCSIProtocolEndpoint","Antecedent","Dependent", ArrayProvider.class, iSCSIProtocolEndpointProvider.class);
	}

	/*
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
	@Override
	protected String getClassName()
	{
		return "SELSARIO_ArrayHostediSCSIEndpoint";
	}
}
