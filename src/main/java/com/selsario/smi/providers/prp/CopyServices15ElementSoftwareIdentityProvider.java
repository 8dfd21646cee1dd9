/*
 * Links the Software class and the CopyServices15RegisteredProfile class through the generic
 * association base, with the role names Antecedent and Dependent; nothing is added.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class CopyServices15ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {
	public CopyServices15ElementSoftwareIdentityProvider() {
		super("SELSARIO_CopyServices15ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_CopyServices15RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
