/*
 * Links the SAS Target Ports 1.4 registered profile to SELSARIO_SMI16Profile through the generic
 * association base, with ConformantStandard and ManagedElement passed in that class order.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class SASTargetPorts14RegisteredProfileConformsToSMIS16Provider extends
		GenericAssociationProvider {

	public SASTargetPorts14RegisteredProfileConformsToSMIS16Provider() {
		super(
				"SELSARIO_SASTargetPorts14RegisteredProfileConformsToSMIS16",
				"SELSARIO_SMI16Profile",
				"SELSARIO_SASTargetPorts14RegisteredProfile",
				"ConformantStandard",
				"ManagedElement",
				null, true);
	}
}
