/*
 * Links the Array16RegisteredProfile class and the FCTargetPorts14RegisteredProfile class through
 * the generic association base, with the role names Antecedent and Dependent; nothing is added.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class FCTargetPorts14ReferencesArray16Provider extends
		GenericAssociationProvider {
	public FCTargetPorts14ReferencesArray16Provider() {
		super("SELSARIO_FCTargetPorts14ReferencesArray16",
				"SELSARIO_Array16RegisteredProfile",
				"SELSARIO_FCTargetPorts14RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
