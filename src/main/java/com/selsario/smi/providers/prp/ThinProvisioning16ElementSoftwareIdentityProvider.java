/*
 * All behaviour is inherited; the constructor configures the generic association base with its
 * class name, SELSARIO_Software and the Thin Provisioning 1.6 profile as endpoints, plus the
 * Antecedent and Dependent roles.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

/**
 * Association between SELSARIO_Software and the Thin Provisioning 1.6 registered profile.
 */
public class ThinProvisioning16ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {

	public ThinProvisioning16ElementSoftwareIdentityProvider() {
		super("SELSARIO_ThinProvisioning16ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_ThinProvisioning16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null, true);
	}

}
