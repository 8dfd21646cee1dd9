/*
 * Links the Software class and the BlockServices16RegisteredProfile class through the generic
 * association base, with the role names Antecedent and Dependent; nothing is added.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class BlockServices16ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {
	public BlockServices16ElementSoftwareIdentityProvider() {
		super("SELSARIO_BlockServices16ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_BlockServices16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
