/*
 * Links the SMI16Profile class and the DiskDriveLite16RegisteredProfile class through the generic
 * association base, with the role names ConformantStandard and ManagedElement; nothing is added
 * here.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class DiskDriveLite16RegisteredProfileConformsToSMIS16Provider
		extends GenericAssociationProvider {
	public DiskDriveLite16RegisteredProfileConformsToSMIS16Provider() {
		super("SELSARIO_DiskDriveLite16RegisteredProfileConformsToSMIS16",
				"SELSARIO_SMI16Profile",
				"SELSARIO_DiskDriveLite16RegisteredProfile",
				"ConformantStandard",
				"ManagedElement",
				null,
				true);
	}
}
