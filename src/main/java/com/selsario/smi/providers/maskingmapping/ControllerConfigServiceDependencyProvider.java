/*
 * Declares the association from a controller configuration service (Antecedent) to a SCSI protocol
 * controller (Dependent). With no isInstanceAssociated override, the base class decides which
 * pairs are linked.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ControllerConfigServiceDependencyProvider extends BaseAssociationProvider {
	
	public ControllerConfigServiceDependencyProvider() {
		super("SELSARIO_ControllerConfigurationService", "SELSARIO_SCSIProtocolController", 
		    	"Antecedent", "Dependent",
				ControllerConfigurationServiceProvider.class, SCSIProtocolControllerProvider.class  );
		
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_ControllerConfigServiceDependency";
	}

}
