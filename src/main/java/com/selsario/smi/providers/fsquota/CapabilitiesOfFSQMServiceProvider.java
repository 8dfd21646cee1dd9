/*
 * Passes the class names SELSARIO_FSQuotaManagementService and SELSARIO_FSQMServiceCapabilities,
 * the role names ManagedElement and Capabilities, and the two matching provider classes to
 * BaseAssociationProvider. It reports SELSARIO_CapabilitiesOfFSQMService as its own class name.
 */
package com.selsario.smi.providers.fsquota;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class CapabilitiesOfFSQMServiceProvider extends BaseAssociationProvider {

	 public CapabilitiesOfFSQMServiceProvider() {   
		 super(  
				 "SELSARIO_FSQuotaManagementService",
				 "SELSARIO_FSQMServiceCapabilities",
				 "ManagedElement",
				 "Capabilities",
	         FSQuotaManagementServiceProvider.class, FSQMServiceCapabilitiesProvider.class);  
	 }

	@Override
	protected String getClassName() {

		return "SELSARIO_CapabilitiesOfFSQMService";
	}
	 
}
