/*
 * Declares the association from the array (Antecedent) to its privilege management service
 * (Dependent). Which pairs are linked is left entirely to the base class.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class HostedPrivilegeManagementServiceProvider extends BaseAssociationProvider {
	
	public HostedPrivilegeManagementServiceProvider() {
		super("SELSARIO_Array", "SELSARIO_PrivilegeManagementService", "Antecedent", "Dependent",
				ArrayProvider.class, PrivilegeManagementServiceProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_HostedPrivilegeManagementService";
	}
}
