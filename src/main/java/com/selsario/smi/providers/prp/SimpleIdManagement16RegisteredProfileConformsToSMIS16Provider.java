/*
 * Links the Simple Identity Management 1.6 registered profile to SELSARIO_SMI16Profile through the
 * generic association base, passing ConformantStandard and ManagedElement in the same order as
 * those class names.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class SimpleIdManagement16RegisteredProfileConformsToSMIS16Provider extends
		GenericAssociationProvider {

	public SimpleIdManagement16RegisteredProfileConformsToSMIS16Provider() {
		super(
				"SELSARIO_SimpleIdManagement16RegisteredProfileConformsToSMIS16",
				"SELSARIO_SMI16Profile",
				"SELSARIO_SimpleIdManagement16RegisteredProfile",
				"ConformantStandard",
				"ManagedElement",
				null, true);
	}
}
