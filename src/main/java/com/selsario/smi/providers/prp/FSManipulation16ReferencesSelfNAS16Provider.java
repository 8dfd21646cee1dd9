package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class FSManipulation16ReferencesSelfNAS16Provider extends
		GenericAssociationProvider {
	public FSManipulation16ReferencesSelfNAS16Provider() {
		// This references SELSARIO_SelfNAS16RegisteredProfile, unlike the other reference
		// associations here, which point at SELSARIO_Array16RegisteredProfile.
		super("SELSARIO_FSManipulation16ReferencesSelfNAS16",
				"SELSARIO_SelfNAS16RegisteredProfile",
				"SELSARIO_FSManipulation16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
