/*
 * Links the Software class and the Array16RegisteredProfile class through the generic association
 * base, with the role names Antecedent and Dependent; nothing is added here.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class Array16ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {
	public Array16ElementSoftwareIdentityProvider() {
		super("SELSARIO_Array16ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_Array16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
