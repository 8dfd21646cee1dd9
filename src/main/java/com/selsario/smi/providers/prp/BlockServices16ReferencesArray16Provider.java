/*
 * Links the Array16RegisteredProfile class and the BlockServices16RegisteredProfile class through
 * the generic association base, with the role names Antecedent and Dependent; nothing is added.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class BlockServices16ReferencesArray16Provider extends
		GenericAssociationProvider {
	public BlockServices16ReferencesArray16Provider() {
		super("SELSARIO_BlockServices16ReferencesArray16",
				"SELSARIO_Array16RegisteredProfile",
				"SELSARIO_BlockServices16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
