/*
 * Links the Software class and the FCTargetPorts14RegisteredProfile class through the generic
 * association base, with the role names Antecedent and Dependent; nothing is added.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class FCTargetPorts14ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {
	public FCTargetPorts14ElementSoftwareIdentityProvider() {
		super("SELSARIO_FCTargetPorts14ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_FCTargetPorts14RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
