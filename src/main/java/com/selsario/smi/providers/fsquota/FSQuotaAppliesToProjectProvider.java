/*
 * Passes SELSARIO_Project and SELSARIO_FSQuotaConfigEntry, the role names Antecedent and
 * Dependent, and their two providers to BaseAssociationProvider, under the class name
 * SELSARIO_FSQuotaAppliesToProject.
 */
package com.selsario.smi.providers.fsquota;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class FSQuotaAppliesToProjectProvider extends BaseAssociationProvider {

	 public FSQuotaAppliesToProjectProvider() {   
		 super(
				 "SELSARIO_Project",
				 "SELSARIO_FSQuotaConfigEntry",
				 "Antecedent",
				 "Dependent",
				 ProjectProvider.class, FSQuotaConfigEntryProvider.class);  
	 }

	@Override
	protected String getClassName() {

		return "SELSARIO_FSQuotaAppliesToProject";
	}
	 
}
