/*
 * Links the SelfNAS 1.6 registered profile to SELSARIO_SMI16Profile via the generic association
 * base, passing ConformantStandard and ManagedElement in that class order.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class SelfNAS16RegisteredProfileConformsToSMIS16Provider extends
		GenericAssociationProvider {

	public SelfNAS16RegisteredProfileConformsToSMIS16Provider() {
		super("SELSARIO_SelfNAS16RegisteredProfileConformsToSMIS16",
				"SELSARIO_SMI16Profile",
				"SELSARIO_SelfNAS16RegisteredProfile",
				"ConformantStandard",
				"ManagedElement",
				null, true);
	}
}
