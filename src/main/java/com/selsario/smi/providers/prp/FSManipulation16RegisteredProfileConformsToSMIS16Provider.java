/*
 * Links the SMI16Profile class and the FSManipulation16RegisteredProfile class through the generic
 * association base, with the role names ConformantStandard and ManagedElement; nothing is added
 * here.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class FSManipulation16RegisteredProfileConformsToSMIS16Provider
		extends GenericAssociationProvider {
	public FSManipulation16RegisteredProfileConformsToSMIS16Provider() {
		super("SELSARIO_FSManipulation16RegisteredProfileConformsToSMIS16",
				"SELSARIO_SMI16Profile",
				"SELSARIO_FSManipulation16RegisteredProfile",
				"ConformantStandard",
				"ManagedElement",
				null,
				true);
	}
}
