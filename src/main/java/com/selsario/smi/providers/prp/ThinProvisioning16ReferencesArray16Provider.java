/*
 * Configures the generic association base to relate the Array 1.6 registered profile and the Thin
 * Provisioning 1.6 profile, with fixed class and role names.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class ThinProvisioning16ReferencesArray16Provider extends
		GenericAssociationProvider {

	public ThinProvisioning16ReferencesArray16Provider() {
		super("SELSARIO_ThinProvisioning16ReferencesArray16",
				"SELSARIO_Array16RegisteredProfile",
				"SELSARIO_ThinProvisioning16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null, true);
	}
}
