/*
 * Declares the SELSARIO_ArrayHostedTCPEndpoint association between SELSARIO_Array and
 * SELSARIO_TCPProtocolEndpoint, with the roles Antecedent and Dependent, through ArrayProvider and
 * TCPProtocolEndpointProvider. Matching is left wholly to BaseAssociationProvider.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayHostedTCPEndpointProvider extends BaseAssociationProvider
{
	public ArrayHostedTCPEndpointProvider() 
	{
		super("SELSARIO_Array", "SELSARIO_TCPProtocolEndpoint","Antecedent","Dependent", ArrayProvider.class, TCPProtocolEndpointProvider.class);
	}

	/*
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
	@Override
	protected String getClassName()
	{
		return "SELSARIO_ArrayHostedTCPEndpoint";
	}
}
