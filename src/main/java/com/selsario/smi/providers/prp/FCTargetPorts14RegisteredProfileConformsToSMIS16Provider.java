/*
 * Links the SMI16Profile class and the FCTargetPorts14RegisteredProfile class through the generic
 * association base, with the role names ConformantStandard and ManagedElement; nothing is added
 * here.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class FCTargetPorts14RegisteredProfileConformsToSMIS16Provider
		extends GenericAssociationProvider {
	public FCTargetPorts14RegisteredProfileConformsToSMIS16Provider() {
		super("SELSARIO_FCTargetPorts14RegisteredProfileConformsToSMIS16",
				"SELSARIO_SMI16Profile",
				"SELSARIO_FCTargetPorts14RegisteredProfile",
				"ConformantStandard",
				"ManagedElement",
				null,
				true);
	}
}
