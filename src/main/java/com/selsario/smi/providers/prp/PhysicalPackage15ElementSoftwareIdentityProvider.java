/*
 * All behaviour is inherited from the generic association base; the only code is a constructor
 * that fixes the association class name, both endpoint classes and the Antecedent and Dependent
 * role names.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

/**
 * Association between SELSARIO_Software and the Physical Package 1.5 registered profile.
 */
public class PhysicalPackage15ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {

	public PhysicalPackage15ElementSoftwareIdentityProvider() {
		super("SELSARIO_PhysicalPackage15ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_PhysicalPackage15RegisteredProfile",
				"Antecedent",
				"Dependent",
				null, true);
	}

}
