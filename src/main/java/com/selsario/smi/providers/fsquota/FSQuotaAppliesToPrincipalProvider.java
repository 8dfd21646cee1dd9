/*
 * Passes SELSARIO_FSDomainIdentity and SELSARIO_FSQuotaConfigEntry, the role names Antecedent and
 * Dependent, and their two providers to BaseAssociationProvider, under the class name
 * SELSARIO_FSQuotaAppliesToPrincipal.
 */
package com.selsario.smi.providers.fsquota;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class FSQuotaAppliesToPrincipalProvider extends BaseAssociationProvider {

	public FSQuotaAppliesToPrincipalProvider() {   
	 super(
			 "SELSARIO_FSDomainIdentity",
			 "SELSARIO_FSQuotaConfigEntry",
			 "Antecedent",
			 "Dependent",
			 FSDomainIdentityProvider.class, FSQuotaConfigEntryProvider.class);  
	}

	@Override
	protected String getClassName() {

		return "SELSARIO_FSQuotaAppliesToPrincipal";
	}
	 
}
