/*
 * Links the Software class and the DiskDriveLite16RegisteredProfile class through the generic
 * association base, with the role names Antecedent and Dependent; nothing is added.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class DiskDriveLite16ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {
	public DiskDriveLite16ElementSoftwareIdentityProvider() {
		super("SELSARIO_DiskDriveLite16ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_DiskDriveLite16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
