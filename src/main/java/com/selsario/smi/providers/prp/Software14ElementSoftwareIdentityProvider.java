/*
 * Has no logic of its own; the constructor configures the generic association base with its class
 * name, SELSARIO_Software and the Software 1.4 profile, and the Antecedent and Dependent roles.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

/**
 * Association between SELSARIO_Software and the Software 1.4 registered profile.
 */
public class Software14ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {

	public Software14ElementSoftwareIdentityProvider() {
		super("SELSARIO_Software14ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_Software14RegisteredProfile",
				"Antecedent",
				"Dependent", null,
				true);
	}

}
