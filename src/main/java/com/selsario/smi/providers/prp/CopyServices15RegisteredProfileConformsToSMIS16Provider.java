/*
 * Links the SMI16Profile class and the CopyServices15RegisteredProfile class through the generic
 * association base, with the role names ConformantStandard and ManagedElement; nothing is added
 * here.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class CopyServices15RegisteredProfileConformsToSMIS16Provider
		extends GenericAssociationProvider {
	public CopyServices15RegisteredProfileConformsToSMIS16Provider() {
		super("SELSARIO_CopyServices15RegisteredProfileConformsToSMIS16",
				"SELSARIO_SMI16Profile",
				"SELSARIO_CopyServices15RegisteredProfile",
				"ConformantStandard",
				"ManagedElement",
				null,
				true);
	}
}
