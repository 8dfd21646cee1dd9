package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class FSManipulation16ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {
	public FSManipulation16ElementSoftwareIdentityProvider() {
		// The profile class name must match the SELSARIO_FSManipulation16RegisteredProfile name used
		// by the other FSManipulation16 associations.
		super("SELSARIO_FSManipulation16ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_FSManipulation16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
