/*
 * Only a constructor, which configures the generic association base with its class name,
 * SELSARIO_Software and the Simple Identity Management 1.6 profile as endpoints, and Antecedent
 * and Dependent roles.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

/**
 * Association between SELSARIO_Software and the Simple Identity Management 1.6 registered profile.
 */
public class SimpleIdManagement16ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {

	public SimpleIdManagement16ElementSoftwareIdentityProvider() {
		super("SELSARIO_SimpleIdManagement16ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_SimpleIdManagement16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null, true);
	}

}
