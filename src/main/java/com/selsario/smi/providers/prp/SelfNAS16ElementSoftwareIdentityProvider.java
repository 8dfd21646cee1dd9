/*
 * Has no logic of its own; the constructor configures the generic association base with its class
 * name, SELSARIO_Software and the SelfNAS 1.6 profile, and the Antecedent and Dependent roles.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

/**
 * Association between SELSARIO_Software and the SelfNAS 1.6 registered profile.
 */
public class SelfNAS16ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {

	public SelfNAS16ElementSoftwareIdentityProvider() {
		super("SELSARIO_SelfNAS16ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_SelfNAS16RegisteredProfile",
				"Antecedent",
				"Dependent", null,
				true);
	}

}
