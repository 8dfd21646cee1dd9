/*
 * Links the SMI16Profile class and the Array16RegisteredProfile class through the generic
 * association base, with the role names ConformantStandard and ManagedElement; nothing is added
 * here.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class Array16RegisteredProfileConformsToSMIS16Provider extends
		GenericAssociationProvider {
	public Array16RegisteredProfileConformsToSMIS16Provider() {
		super("SELSARIO_Array16RegisteredProfileConformsToSMIS16",
				"SELSARIO_SMI16Profile",
				"SELSARIO_Array16RegisteredProfile",
				"ConformantStandard",
				"ManagedElement",
				null,
				true);
	}
}
