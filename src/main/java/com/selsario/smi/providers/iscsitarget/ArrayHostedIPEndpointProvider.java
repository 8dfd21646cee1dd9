/*
 * Declares the SELSARIO_ArrayHostedIPEndpoint association between SELSARIO_Array and
 * SELSARIO_IPProtocolEndpoint, with the roles Antecedent and Dependent, through ArrayProvider and
 * IPProtocolEndpointProvider. Matching is left wholly to BaseAssociationProvider.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayHostedIPEndpointProvider extends BaseAssociationProvider
{
	public ArrayHostedIPEndpointProvider() 
	{
		super("SELSARIO_Array", "SELSARIO_IPProtocolEndpoint","Antecedent","Dependent", ArrayProvider.class, IPProtocolEndpointProvider.class);
	}

	/*
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
	@Override
	protected String getClassName()
	{
		return "SELSARIO_ArrayHostedIPEndpoint";
	}
}
