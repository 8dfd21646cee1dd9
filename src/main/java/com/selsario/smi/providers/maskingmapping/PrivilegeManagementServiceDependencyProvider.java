/*
 * Declares the association from the privilege management service (Antecedent) to authorized
 * privileges (Dependent). With no isInstanceAssociated override, the base class decides which
 * pairs are linked.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class PrivilegeManagementServiceDependencyProvider extends BaseAssociationProvider {
	
	public PrivilegeManagementServiceDependencyProvider() {
		super("SELSARIO_PrivilegeManagementService", "SELSARIO_AuthorizedPrivilege", 
				"Antecedent", "Dependent",
				PrivilegeManagementServiceProvider.class, AuthorizedPrivilegeProvider.class );
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_PrivilegeManagementServiceDependency";
	}
}
