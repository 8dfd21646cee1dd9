/*
 * Links the SMI16Profile class and the BlockServerPerformance15RegisteredProfile class through the
 * generic association base, with the role names ConformantStandard and ManagedElement; nothing is
 * added here.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class BlockServerPerformance15RegisteredProfileConformsToSMIS16Provider
		extends GenericAssociationProvider {
	public BlockServerPerformance15RegisteredProfileConformsToSMIS16Provider() {
		super("SELSARIO_BlockServerPerformance15RegisteredProfileConformsToSMIS16",
				"SELSARIO_SMI16Profile",
				"SELSARIO_BlockServerPerformance15RegisteredProfile",
				"ConformantStandard",
				"ManagedElement",
				null,
				true);
	}
}
