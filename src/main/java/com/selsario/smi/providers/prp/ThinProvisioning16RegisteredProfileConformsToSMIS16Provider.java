/*
 * Links the Thin Provisioning 1.6 registered profile to SELSARIO_SMI16Profile through the generic
 * association base, passing ConformantStandard and ManagedElement in the same order as those two
 * class names.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class ThinProvisioning16RegisteredProfileConformsToSMIS16Provider extends
		GenericAssociationProvider {

	public ThinProvisioning16RegisteredProfileConformsToSMIS16Provider() {
		super(
				"SELSARIO_ThinProvisioning16RegisteredProfileConformsToSMIS16",
				"SELSARIO_SMI16Profile",
				"SELSARIO_ThinProvisioning16RegisteredProfile",
				"ConformantStandard",
				"ManagedElement",
				null, true);
	}
}
