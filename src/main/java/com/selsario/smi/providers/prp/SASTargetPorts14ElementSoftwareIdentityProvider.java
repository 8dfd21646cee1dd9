/*
 * Only a constructor, which configures the inherited generic association with its class name,
 * SELSARIO_Software and the SAS Target Ports 1.4 profile as endpoints, plus Antecedent and
 * Dependent roles.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

/**
 * Association between SELSARIO_Software and the SAS Target Ports 1.4 registered profile.
 */
public class SASTargetPorts14ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {

	public SASTargetPorts14ElementSoftwareIdentityProvider() {
		super("SELSARIO_SASTargetPorts14ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_SASTargetPorts14RegisteredProfile",
				"Antecedent",
				"Dependent",
				null, true);
	}

}
