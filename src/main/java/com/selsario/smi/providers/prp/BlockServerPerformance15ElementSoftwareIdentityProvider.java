/*
 * Links the Software class and the BlockServerPerformance15RegisteredProfile class through the
 * generic association base, with the role names Antecedent and Dependent; nothing is added here.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class BlockServerPerformance15ElementSoftwareIdentityProvider
		extends GenericAssociationProvider {
	public BlockServerPerformance15ElementSoftwareIdentityProvider() {
		super("SELSARIO_BlockServerPerformance15ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_BlockServerPerformance15RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
