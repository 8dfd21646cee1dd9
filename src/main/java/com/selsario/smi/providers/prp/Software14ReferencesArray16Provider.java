/*
 * Configures the generic association base to relate the Array 1.6 registered profile and the
 * Software 1.4 profile, with fixed class and role names.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class Software14ReferencesArray16Provider extends
		GenericAssociationProvider {

	public Software14ReferencesArray16Provider() {
		super("SELSARIO_Software14ReferencesArray16",
				"SELSARIO_Array16RegisteredProfile",
				"SELSARIO_Software14RegisteredProfile",
				"Antecedent",
				"Dependent", null, true);
	}
}
