/*
 * Configures the generic association base to relate the Array 1.6 registered profile and the
 * Physical Package 1.5 profile, using fixed class and role names.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class PhysicalPackage15ReferencesArray16Provider extends
		GenericAssociationProvider {

	public PhysicalPackage15ReferencesArray16Provider() {
		super("SELSARIO_PhysicalPackage15ReferencesArray16",
				"SELSARIO_Array16RegisteredProfile",
				"SELSARIO_PhysicalPackage15RegisteredProfile",
				"Antecedent",
				"Dependent", null,
				true);
	}
}
