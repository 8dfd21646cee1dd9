/*
 * Ties the Physical Package 1.5 registered profile to SELSARIO_SMI16Profile through the generic
 * association base, passing ConformantStandard and ManagedElement in the same order as those two
 * class names.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class PhysicalPackage15RegisteredProfileConformsToSMIS16Provider extends
		GenericAssociationProvider {

	public PhysicalPackage15RegisteredProfileConformsToSMIS16Provider() {
		super(
				"SELSARIO_PhysicalPackage15RegisteredProfileConformsToSMIS16",
				"SELSARIO_SMI16Profile",
				"SELSARIO_PhysicalPackage15RegisteredProfile",
				"ConformantStandard",
				"ManagedElement",
				null, true);
	}
}
